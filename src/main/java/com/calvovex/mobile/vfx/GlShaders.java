/*
 * Holds the GLSL ES 3.00 source for four vertex/fragment shader pairs and compiles any pair into a
 * linked GL program. The base pair draws a full-screen quad that samples an external camera
 * texture and layers optional effects chosen by uniforms: a colour split, cel shading, a
 * background replaced through a segmentation mask, a flame band around the mask, radial lines, eye
 * glows and a flash. The orb, particle and ribbon pairs draw translucent overlays whose alpha
 * comes from their own attributes or uniforms. Because every source declares version 300 es and
 * compileProgram makes only GLES20 calls, it needs a current OpenGL ES 3.0 context on the calling
 * thread.
 */
package com.calvovex.mobile.vfx;

import android.opengl.GLES20;

/**
 * Singleton holder whose shader strings are static constants, so callers only need INSTANCE to
 * reach compileProgram.
 */
public final class GlShaders {
    public static final GlShaders INSTANCE = new GlShaders();

    /**
     * Pass-through vertex stage for the full-screen pass. Attribute 0 is already in clip space, so
     * no matrix is applied, and attribute 1 is handed on unchanged as the UV the fragment stage
     * samples with.
     */
    public static final String BASE_VERTEX = "#version 300 es\n"
        + "        layout(location = 0) in vec2 aPos;\n"
        + "        layout(location = 1) in vec2 aTex;\n"
        + "        out vec2 vUv;\n"
        + "        void main() {\n"
        + "            vUv = aTex;\n"
        + "            gl_Position = vec4(aPos, 0.0, 1.0);\n"
        + "        }\n    ";

    /**
     * Needs the external-image extension because the camera frame is a samplerExternalOES texture,
     * read through uStMatrix after a uMirrorX of 1 flips x. Effects run in a fixed order, and each
     * is skipped below a small threshold: a camera read with red and blue shifted apart when ca
     * exceeds 0.0015 (uFlash 0.2 with no shake gives 0.0024), then cel shading with edges found at
     * a fixed 960x540 texel step, the mask background and rim, the flame band, lines, eyes and
     * flash. Mask and eye lookups use y-flipped coordinates, and both mask effects require
     * uHasMask above 0.5.
     */
    public static final String BASE_FRAGMENT = "#version 300 es\n"
        + "        #extension GL_OES_EGL_image_external_essl3 : require\n"
        + "        precision highp float;\n\n"
        + "        in vec2 vUv;\n"
        + "        out vec4 fragColor;\n\n"
        + "        uniform samplerExternalOES uCamTex;\n"
        + "        uniform sampler2D uMaskTex;\n"
        + "        uniform mat4 uStMatrix;\n"
        + "        uniform float uTime;\n"
        + "        uniform float uMirrorX;\n"
        + "        uniform vec2 uShake;\n"
        + "        uniform vec3 uPrimaryColor;\n"
        + "        uniform vec3 uSecondaryColor;\n"
        + "        uniform float uAuraIntensity;\n"
        + "        uniform float uDomainIntensity;\n"
        + "        uniform float uMangaIntensity;\n"
        + "        uniform float uSpeedLines;\n"
        + "        uniform float uFlash;\n"
        + "        uniform float uHasMask;\n"
        + "        uniform float uGlowEyes;\n"
        + "        uniform vec2 uLeftEye;\n"
        + "        uniform vec2 uRightEye;\n\n"
        + "        float hash21(vec2 p) {\n"
        + "            p = fract(p * vec2(234.34, 435.345));\n"
        + "            p += dot(p, p + 34.23);\n"
        + "            return fract(p.x * p.y);\n"
        + "        }\n\n"
        + "        float noise(vec2 p) {\n"
        + "            vec2 i = floor(p);\n"
        + "            vec2 f = fract(p);\n"
        + "            f = f * f * (3.0 - 2.0 * f);\n"
        + "            float a = hash21(i);\n"
        + "            float b = hash21(i + vec2(1.0, 0.0));\n"
        + "            float c = hash21(i + vec2(0.0, 1.0));\n"
        + "            float d = hash21(i + vec2(1.0, 1.0));\n"
        + "            return mix(mix(a, b, f.x), mix(c, d, f.x), f.y);\n"
        + "        }\n\n"
        + "        float fbm(vec2 p) {\n"
        + "            float v = 0.0;\n"
        + "            float a = 0.5;\n"
        + "            for (int i = 0; i < 4; i++) {\n"
        + "                v += a * noise(p);\n"
        + "                p *= 2.05;\n"
        + "                a *= 0.5;\n"
        + "            }\n"
        + "            return v;\n"
        + "        }\n\n"
        + "        vec3 sampleCam(vec2 uv) {\n"
        + "            vec2 mUv = vec2(mix(uv.x, 1.0 - uv.x, uMirrorX), uv.y);\n"
        + "            vec4 st = uStMatrix * vec4(mUv, 0.0, 1.0);\n"
        + "            return texture(uCamTex, st.xy).rgb;\n"
        + "        }\n\n"
        + "        vec3 domainBackground(vec2 uv) {\n"
        + "            vec2 c = uv - 0.5;\n"
        + "            float r = length(c);\n"
        + "            float ang = atan(c.y, c.x);\n"
        + "            float swirl = fbm(vec2(ang * 2.5 + uTime * 0.7, r * 6.0 - uTime * 1.4));\n"
        + "            float stars = pow(hash21(floor(uv * 160.0 + floor(uTime * 2.0) * 0.01)), 22.0);\n"
        + "            vec3 voidCol = mix(vec3(0.03, 0.02, 0.09), uPrimaryColor * 0.85, smoothstep(0.25, 0.85, swirl));\n"
        + "            float ring = smoothstep(0.06, 0.0, abs(r - (0.34 + 0.03 * sin(uTime * 3.0 + ang * 4.0))));\n"
        + "            voidCol += uSecondaryColor * ring * 1.4;\n"
        + "            voidCol += vec3(0.95, 0.98, 1.0) * stars * 2.2;\n"
        + "            return voidCol;\n"
        + "        }\n\n"
        + "        void main() {\n"
        + "            vec2 uv = clamp(vUv + uShake, 0.001, 0.999);\n"
        + "            // Screen-space top-left UV for mask & eyes\n"
        + "            vec2 topUv = vec2(uv.x, 1.0 - uv.y);\n\n"
        + "            // Chromatic aberration punch during high shake/flash\n"
        + "            float ca = (uFlash * 0.012 + length(uShake) * 0.45);\n"
        + "            vec3 cam;\n"
        + "            if (ca > 0.0015) {\n"
        + "                cam.r = sampleCam(clamp(uv + vec2(ca, 0.0), 0.001, 0.999)).r;\n"
        + "                cam.g = sampleCam(uv).g;\n"
        + "                cam.b = sampleCam(clamp(uv - vec2(ca, 0.0), 0.001, 0.999)).b;\n"
        + "            } else {\n"
        + "                cam = sampleCam(uv);\n"
        + "            }\n\n"
        + "            // Manga / Anime Cel-Shading filter\n"
        + "            if (uMangaIntensity > 0.01) {\n"
        + "                vec2 px = vec2(1.0 / 960.0, 1.0 / 540.0);\n"
        + "                float lumC = dot(cam, vec3(0.299, 0.587, 0.114));\n"
        + "                float lumR = dot(sampleCam(uv + vec2(px.x, 0.0)), vec3(0.299, 0.587, 0.114));\n"
        + "                float lumU = dot(sampleCam(uv + vec2(0.0, px.y)), vec3(0.299, 0.587, 0.114));\n"
        + "                float edge = smoothstep(0.06, 0.18, abs(lumC - lumR) + abs(lumC - lumU));\n"
        + "                vec3 cel = floor(cam * 5.5 + 0.3) / 5.5;\n"
        + "                cel = mix(cel, cel * 1.22, 0.5);\n"
        + "                cel = mix(cel, vec3(0.04, 0.04, 0.08), edge * 0.85);\n"
        + "                cam = mix(cam, cel, uMangaIntensity);\n"
        + "            }\n\n"
        + "            float mask = uHasMask > 0.5 ? texture(uMaskTex, topUv).r : 1.0;\n"
        + "            vec3 color = cam;\n\n"
        + "            // Domain Expansion background replacement + glowing silhouette rim\n"
        + "            if (uDomainIntensity > 0.01 && uHasMask > 0.5) {\n"
        + "                vec3 domBg = domainBackground(uv);\n"
        + "                float fg = smoothstep(0.32, 0.65, mask);\n"
        + "                float rim = smoothstep(0.18, 0.45, mask) * (1.0 - smoothstep(0.55, 0.85, mask));\n"
        + "                vec3 tintedFg = mix(color, color * (0.85 + 0.35 * uPrimaryColor), 0.25);\n"
        + "                vec3 combined = mix(domBg, tintedFg, fg) + uSecondaryColor * rim * 1.35;\n"
        + "                color = mix(color, combined, uDomainIntensity);\n"
        + "            }\n\n"
        + "            // Super Saiyan / Anime Power Aura rising behind segmented body\n"
        + "            if (uAuraIntensity > 0.01 && uHasMask > 0.5) {\n"
        + "                float m1 = texture(uMaskTex, clamp(topUv + vec2(0.0, 0.035), 0.0, 1.0)).r;\n"
        + "                float m2 = texture(uMaskTex, clamp(topUv + vec2(0.03, 0.015), 0.0, 1.0)).r;\n"
        + "                float m3 = texture(uMaskTex, clamp(topUv - vec2(0.03, -0.015), 0.0, 1.0)).r;\n"
        + "                float m4 = texture(uMaskTex, clamp(topUv + vec2(0.0, 0.075), 0.0, 1.0)).r;\n"
        + "                float dilated = max(max(m1, m2), max(m3, m4));\n"
        + "                float outerBand = clamp(dilated - smoothstep(0.45, 0.78, mask), 0.0, 1.0);\n"
        + "                float flame = fbm(vec2(topUv.x * 9.0, topUv.y * 7.5 + uTime * 5.2));\n"
        + "                float auraMask = smoothstep(0.12, 0.85, outerBand * (0.55 + flame * 1.15));\n"
        + "                vec3 auraCol = mix(uPrimaryColor, uSecondaryColor, smoothstep(0.35, 0.85, flame));\n"
        + "                color += auraCol * auraMask * uAuraIntensity * 1.55;\n"
        + "            }\n\n"
        + "            // Dynamic Anime Speed Lines around edges\n"
        + "            if (uSpeedLines > 0.02) {\n"
        + "                vec2 c = uv - 0.5;\n"
        + "                float dist = length(c);\n"
        + "                float ang = atan(c.y, c.x);\n"
        + "                float rays = pow(abs(sin(ang * 38.0 + sin(uTime * 18.0) * 2.0)), 14.0);\n"
        + "                float jitter = hash21(vec2(floor(ang * 24.0), floor(uTime * 20.0)));\n"
        + "                float edgeMask = smoothstep(0.28, 0.68, dist);\n"
        + "                float lineVal = rays * step(0.42, jitter) * edgeMask * uSpeedLines;\n"
        + "                color += mix(vec3(1.0), uSecondaryColor, 0.45) * lineVal * 0.95;\n"
        + "            }\n\n"
        + "            // Glowing Anime Eyes\n"
        + "            if (uGlowEyes > 0.5) {\n"
        + "                vec2 dL = (topUv - uLeftEye) * vec2(1.77, 1.0);\n"
        + "                vec2 dR = (topUv - uRightEye) * vec2(1.77, 1.0);\n"
        + "                float eL = exp(-dot(dL, dL) * 2800.0) + exp(-abs(dL.y) * 95.0) * exp(-abs(dL.x) * 18.0) * 0.65;\n"
        + "                float eR = exp(-dot(dR, dR) * 2800.0) + exp(-abs(dR.y) * 95.0) * exp(-abs(dR.x) * 18.0) * 0.65;\n"
        + "                color += (uSecondaryColor * 1.6 + vec3(0.5)) * (eL + eR) * 1.1;\n"
        + "            }\n\n"
        + "            // Impact Flash\n"
        + "            if (uFlash > 0.01) {\n"
        + "                color = mix(color, mix(vec3(1.0), uSecondaryColor, 0.35), uFlash * 0.65);\n"
        + "            }\n\n"
        + "            fragColor = vec4(clamp(color, 0.0, 1.0), 1.0);\n"
        + "        }\n    ";

    /**
     * Orb vertex stage. Position arrives in clip space, and attribute 1 is the quad-local
     * coordinate that the fragment stage turns into a radius and angle.
     */
    public static final String ORB_VERTEX = "#version 300 es\n"
        + "        layout(location = 0) in vec2 aPos;\n"
        + "        layout(location = 1) in vec2 aLocal; // -1..+1 quad\n"
        + "        out vec2 vLocal;\n"
        + "        void main() {\n"
        + "            vLocal = aLocal;\n"
        + "            gl_Position = vec4(aPos, 0.0, 1.0);\n"
        + "        }\n    ";

    /**
     * Draws a disc inside the quad: fragments whose local radius exceeds 1 are discarded, so the
     * quad corners stay empty. Colour blends from primary to secondary across a swirling shell,
     * with white added for a Gaussian core and for a ring that wobbles around radius 0.62. uCharge
     * scales alpha from 45% at 0 to 100% at 1. At the centre, core is 1 and shell is at least
     * 0.45, so alpha there is at least 0.62 even at zero charge. The colour is multiplied by 1.25
     * without clamping.
     */
    public static final String ORB_FRAGMENT = "#version 300 es\n"
        + "        precision highp float;\n"
        + "        in vec2 vLocal;\n"
        + "        out vec4 fragColor;\n"
        + "        uniform float uTime;\n"
        + "        uniform float uCharge;\n"
        + "        uniform vec3 uPrimaryColor;\n"
        + "        uniform vec3 uSecondaryColor;\n\n"
        + "        void main() {\n"
        + "            float r = length(vLocal);\n"
        + "            if (r > 1.0) discard;\n"
        + "            float ang = atan(vLocal.y, vLocal.x);\n"
        + "            float spiral1 = sin(ang * 5.0 + r * 16.0 - uTime * 14.0) * 0.5 + 0.5;\n"
        + "            float spiral2 = sin(ang * 3.0 - r * 12.0 + uTime * 11.0) * 0.5 + 0.5;\n"
        + "            float swirl = mix(spiral1, spiral2, 0.5);\n"
        + "            float core = exp(-r * r * 11.0);\n"
        + "            float shell = smoothstep(0.95, 0.35, r) * (0.45 + 0.65 * swirl);\n"
        + "            float ring = smoothstep(0.08, 0.0, abs(r - (0.62 + 0.06 * sin(uTime * 18.0 + ang * 4.0))));\n"
        + "            vec3 col = mix(uPrimaryColor, uSecondaryColor, shell) + vec3(1.0) * (core * 1.4 + ring * 0.8);\n"
        + "            float alpha = clamp((core + shell * 0.85 + ring * 0.7) * (0.45 + 0.55 * uCharge), 0.0, 1.0);\n"
        + "            fragColor = vec4(col * 1.25, alpha);\n"
        + "        }\n    ";

    /**
     * Each vertex is one point sprite whose pixel size is set from aSize through gl_PointSize.
     * Life and colour are passed through unchanged to the fragment stage.
     */
    public static final String PARTICLE_VERTEX = "#version 300 es\n"
        + "        layout(location = 0) in vec2 aPos;\n"
        + "        layout(location = 1) in float aSize;\n"
        + "        layout(location = 2) in float aLife;\n"
        + "        layout(location = 3) in vec3 aColor;\n"
        + "        out float vLife;\n"
        + "        out vec3 vColor;\n"
        + "        void main() {\n"
        + "            vLife = aLife;\n"
        + "            vColor = aColor;\n"
        + "            gl_PointSize = aSize;\n"
        + "            gl_Position = vec4(aPos, 0.0, 1.0);\n"
        + "        }\n    ";

    /**
     * Turns each point sprite into a round glow. d is 0 at the sprite centre and 1 at its
     * inscribed circle, and the square corners beyond that circle are discarded. Alpha is glow
     * times vLife, so a particle fades as its life value falls toward 0. For example, at d = 0.5
     * the glow is exp(-1.125), about 0.32.
     */
    public static final String PARTICLE_FRAGMENT = "#version 300 es\n"
        + "        precision highp float;\n"
        + "        in float vLife;\n"
        + "        in vec3 vColor;\n"
        + "        out vec4 fragColor;\n"
        + "        void main() {\n"
        + "            vec2 c = gl_PointCoord - 0.5;\n"
        + "            float d = length(c) * 2.0;\n"
        + "            if (d > 1.0) discard;\n"
        + "            float glow = exp(-d * d * 4.5);\n"
        + "            vec3 col = mix(vColor, vec3(1.0), glow * 0.65);\n"
        + "            fragColor = vec4(col * 1.4, glow * vLife);\n"
        + "        }\n    ";

    /**
     * aEdge marks which side of the strip each vertex lies on. Interpolation then gives the
     * fragment stage a value across the ribbon width that is 0 on the centre line.
     */
    public static final String RIBBON_VERTEX = "#version 300 es\n"
        + "        layout(location = 0) in vec2 aPos;\n"
        + "        layout(location = 1) in float aEdge;   // -1..+1 across ribbon thickness\n"
        + "        layout(location = 2) in float aAlpha;\n"
        + "        out float vEdge;\n"
        + "        out float vAlpha;\n"
        + "        void main() {\n"
        + "            vEdge = aEdge;\n"
        + "            vAlpha = aAlpha;\n"
        + "            gl_Position = vec4(aPos, 0.0, 1.0);\n"
        + "        }\n    ";

    /**
     * Shades a ribbon by its distance from the centre line. Core falls off faster than halo, so
     * the alpha, which is halo times vAlpha, reaches further out than the bright centre. At the
     * edge, where d is 1, core is about exp(-12), effectively 0, and halo is about exp(-2.6),
     * roughly 0.074, which gives a faint rim. uCoreWhite between 0 and 1 pushes the centre toward
     * white.
     */
    public static final String RIBBON_FRAGMENT = "#version 300 es\n"
        + "        precision highp float;\n"
        + "        in float vEdge;\n"
        + "        in float vAlpha;\n"
        + "        out vec4 fragColor;\n"
        + "        uniform vec3 uPrimaryColor;\n"
        + "        uniform vec3 uSecondaryColor;\n"
        + "        uniform float uCoreWhite;\n\n"
        + "        void main() {\n"
        + "            float d = abs(vEdge);\n"
        + "            float core = exp(-d * d * 12.0);\n"
        + "            float halo = exp(-d * d * 2.6);\n"
        + "            vec3 col = mix(uPrimaryColor, uSecondaryColor, core);\n"
        + "            col = mix(col, vec3(1.0), core * uCoreWhite);\n"
        + "            float a = clamp(halo * vAlpha, 0.0, 1.0);\n"
        + "            fragColor = vec4(col * (1.2 + core * 0.8), a);\n"
        + "        }\n    ";

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private GlShaders() {
    }

    /**
     * Compiles one shader stage and returns its GL name. On failure the shader object is deleted
     * before throwing, and the exception message carries the driver's info log.
     */
    private final int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        // The GLES20 query writes its result into an array at the given offset, so a one-element
        // array is used; a value of 0 means compilation failed.
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            // The log is read before deletion, because deleting an unattached shader frees it
            // together with its info log.
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("GL Shader compile error: " + log);
        }
        return shader;
    }

    /**
     * Shaders are deleted once linked, and also when the program fails. GL defers deleting a
     * shader while it is attached, so the returned program keeps working. Any compile or link
     * failure throws a RuntimeException carrying the GL info log instead of returning an id.
     */
    public final int compileProgram(String vsSrc, String fsSrc) {
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, vsSrc);
        int fs;
        // If the fragment stage fails, the vertex shader that already compiled is deleted before
        // the exception is rethrown, so a bad fragment source leaves no shader object behind.
        try {
            fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fsSrc);
        } catch (RuntimeException e) {
            GLES20.glDeleteShader(vs);
            throw e;
        }
        // Both stages must be attached before linking. The layout(location) qualifiers in the
        // sources fix the attribute indices, so no glBindAttribLocation calls are needed.
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // Deleting the failed program, which is not in use, detaches both shaders, so the two
        // glDeleteShader calls that follow free them at once.
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteShader(vs);
            GLES20.glDeleteShader(fs);
            throw new RuntimeException("GL Program link error: " + log);
        }
        // The returned program name belongs to the caller. Deleting that program later also
        // releases these two shaders, since here they are only flagged for deletion.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);
        return program;
    }
}
