/*
 * Draws the camera preview with anime effects over it on the GL thread. onSurfaceCreated must run
 * first: it makes the camera and mask textures, compiles the four shader programs and hands a
 * fresh SurfaceTexture to MainActivityCallback. onSurfaceChanged records the view size used for
 * aspect correction. Each onDrawFrame latches the newest camera image, passes the clamped frame
 * step to activity.nextFrameState, draws the full-screen base pass with blending off, then draws
 * ribbons, orb and particles additively, and finally copies the finished frame to the video
 * encoder if one is running. The ribbon helpers share the strip scratch array: each resets
 * stripLen, appends points through addPoint and draws once, while effect positions arrive as 0..1
 * screen fractions with y growing downward.
 */
package com.calvovex.mobile.vfx

import android.graphics.SurfaceTexture
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.calvovex.mobile.MainActivity
import com.calvovex.mobile.MainActivityCallback
import com.calvovex.mobile.ai.SfxEvent
import com.calvovex.mobile.ai.TrailPoint
import com.calvovex.mobile.ai.VfxRenderState
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.hypot
import kotlin.random.Random

/**
 * OpenGL ES 3 renderer on previewSurface: the camera's external texture with the effects of each
 * frame's VfxRenderState drawn over it.
 */
class AnimeVfxRenderer(private val activity: MainActivity) : GLSurfaceView.Renderer {
    private var surfaceTexture: SurfaceTexture? = null
    /**
     * These start at 1 rather than 0 so the height-to-width ratios in addPoint and drawOrb have a
     * non-zero divisor before onSurfaceChanged.
     */
    private var viewWidth = 1
    private var viewHeight = 1
    /**
     * Readback buffer for feedEncoder, kept while its capacity still equals width times height
     * times 4.
     */
    private var pixels: ByteBuffer? = null

    private var camTex = 0
    private var maskTex = 0
    /**
     * Version of the mask last uploaded into maskTex; -1 means none yet, which keeps uHasMask at
     * 0.
     */
    private var maskVersion = -1L
    private var baseProgram = 0
    private var ribbonProgram = 0
    private var orbProgram = 0
    private var particleProgram = 0
    /**
     * Camera texture transform from the SurfaceTexture, refreshed every frame before the base pass
     * reads it.
     */
    private val stMatrix = FloatArray(16)
    private val particles = ParticleSystem()
    /**
     * 0 marks no previous frame, so the next frame uses a 1/60 s step instead of a measured gap.
     */
    private var lastFrameNs = 0L
    private var time = 0f
    /**
     * Last position of an active orb, kept so orb sound bursts still land there after the orb
     * stops being active; the centre until the first active orb.
     */
    private var orbX = 0.5f
    private var orbY = 0.5f

    // Fullscreen strip: clip-space x, y then texture u, v.
    private val quad = floats(floatArrayOf(-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f))
    /**
     * Four corner vertices of x, y, u, v, rewritten by each drawOrb call.
     */
    private val orbQuad = floats(FloatArray(16))
    // Ribbon vertices: x, y, edge, alpha; two per point.
    private val ribbon = floats(FloatArray(4 * 2 * 128))
    /**
     * CPU scratch for one strip: 1024 floats, room for 128 points of 8 floats each.
     */
    private val strip = FloatArray(4 * 2 * 128)
    /**
     * Count of floats written into strip, not of vertices.
     */
    private var stripLen = 0

    /**
     * GLSurfaceView calls this again whenever the GL context is recreated, so every GL name is
     * made afresh here rather than kept from an earlier surface.
     */
    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val tex = IntArray(2)
        GLES20.glGenTextures(2, tex, 0)
        camTex = tex[0]
        maskTex = tex[1]
        bindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTex)
        bindTexture(GLES20.GL_TEXTURE_2D, maskTex)
        // The new mask texture holds no image, so the version is reset to force an upload of the
        // next mask.
        maskVersion = -1L
        lastFrameNs = 0L
        baseProgram = GlShaders.INSTANCE.compileProgram(GlShaders.BASE_VERTEX, GlShaders.BASE_FRAGMENT)
        ribbonProgram = GlShaders.INSTANCE.compileProgram(GlShaders.RIBBON_VERTEX, GlShaders.RIBBON_FRAGMENT)
        orbProgram = GlShaders.INSTANCE.compileProgram(GlShaders.ORB_VERTEX, GlShaders.ORB_FRAGMENT)
        particleProgram = GlShaders.INSTANCE.compileProgram(GlShaders.PARTICLE_VERTEX, GlShaders.PARTICLE_FRAGMENT)
        // Releases the SurfaceTexture bound to the previous camera texture before it is replaced.
        surfaceTexture?.release()
        val st = SurfaceTexture(camTex)
        surfaceTexture = st
        MainActivityCallback(activity, 0).invoke(st)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        val now = System.nanoTime()
        // Frame step in seconds, clamped: frames 16.7 ms apart give 0.0167, a 2 s stall gives 0.1,
        // and two frames in the same millisecond give 0.001.
        val dt = if (lastFrameNs == 0L) 1f / 60f else ((now - lastFrameNs) / 1e9f).coerceIn(0.001f, 0.1f)
        lastFrameNs = now
        // Wraps the shader clock every 3600 s so uTime stays a small float.
        time = (time + dt) % 3600f
        surfaceTexture?.let {
            // Latches the newest camera image into camTex; this must come before drawBase, which
            // samples it.
            it.updateTexImage()
            it.getTransformMatrix(stMatrix)
        }
        val s = activity.nextFrameState(dt)
        // The theme colours are shared by every pass this frame.
        val primary = s.theme.primaryRgb
        val secondary = s.theme.secondaryRgb

        // The base pass covers the whole viewport with the camera image, so blending stays off and
        // it replaces the previous frame.
        GLES20.glDisable(GLES20.GL_BLEND)
        drawBase(s, primary, secondary)

        // Effects add light over the camera.
        GLES20.glEnable(GLES20.GL_BLEND)
        // Additive: each effect adds its colour times its alpha to what is already drawn, so
        // overlaps brighten.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE)
        drawRibbons(s, primary, secondary)
        // The orb's position is stored only while it is active, for drawParticles to reuse.
        if (s.orb.active) {
            orbX = s.orb.x
            orbY = s.orb.y
            drawOrb(s, primary, secondary)
        }
        drawParticles(s, primary, secondary, dt)
        GLES20.glDisable(GLES20.GL_BLEND)
        // Runs after all passes with blending off, so the encoder gets the finished composite.
        feedEncoder()
    }

    /**
     * Binds the camera image to texture unit 0 and the mask to unit 1, sets every effect uniform
     * and draws one full-screen strip.
     */
    private fun drawBase(s: VfxRenderState, primary: FloatArray, secondary: FloatArray) {
        val p = baseProgram
        GLES20.glUseProgram(p)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, camTex)
        GLES20.glUniform1i(loc(p, "uCamTex"), 0)
        GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTex)
        val mask = activity.aiEngine?.latestState?.mask
        // The mask is uploaded only when its version changes, so an unchanged mask costs no upload
        // per frame.
        if (mask != null && mask.version != maskVersion) {
            maskVersion = mask.version
            // One-byte luminance rows need alignment 1; with the default of 4, a mask 257 pixels
            // wide would be read with a row stride of 260.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1)
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, mask.width, mask.height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(mask.alphaBytes))
        }
        GLES20.glUniform1i(loc(p, "uMaskTex"), 1)
        // Once any mask has been uploaded on this surface the flag stays 1, so the last mask keeps
        // being used when latestState has none.
        GLES20.glUniform1f(loc(p, "uHasMask"), if (maskVersion >= 0L) 1f else 0f)
        GLES20.glUniformMatrix4fv(loc(p, "uStMatrix"), 1, false, stMatrix, 0)
        GLES20.glUniform1f(loc(p, "uTime"), time)
        GLES20.glUniform1f(loc(p, "uMirrorX"), if (activity.isMirror) 1f else 0f)
        // Shake amplitude: screenShake 1 gives a fresh random offset of up to ±0.012 on each axis
        // every frame.
        val shake = s.screenShake * 0.012f
        GLES20.glUniform2f(loc(p, "uShake"), (Random.nextFloat() * 2f - 1f) * shake, (Random.nextFloat() * 2f - 1f) * shake)
        GLES20.glUniform3fv(loc(p, "uPrimaryColor"), 1, primary, 0)
        GLES20.glUniform3fv(loc(p, "uSecondaryColor"), 1, secondary, 0)
        GLES20.glUniform1f(loc(p, "uAuraIntensity"), s.auraIntensity)
        GLES20.glUniform1f(loc(p, "uDomainIntensity"), s.domainIntensity)
        GLES20.glUniform1f(loc(p, "uMangaIntensity"), s.mangaIntensity)
        GLES20.glUniform1f(loc(p, "uSpeedLines"), s.speedLinesIntensity)
        GLES20.glUniform1f(loc(p, "uFlash"), s.flashIntensity)
        val le = s.leftEye
        val re = s.rightEye
        // Eye glow needs both eyes; a missing eye sends (0, 0), and the flag is 0 then.
        GLES20.glUniform1f(loc(p, "uGlowEyes"), if (s.glowEyes && le != null && re != null) 1f else 0f)
        GLES20.glUniform2f(loc(p, "uLeftEye"), le?.x ?: 0f, le?.y ?: 0f)
        GLES20.glUniform2f(loc(p, "uRightEye"), re?.x ?: 0f, re?.y ?: 0f)
        // The quad's stride is 4 floats: position at offset 0, texture coordinates at offset 2.
        attrib(0, 2, 4, quad, 0)
        attrib(1, 2, 4, quad, 2)
        draw(GLES20.GL_TRIANGLE_STRIP, 4, 2)
    }

    /**
     * Sets the theme colours once for the ribbon program; each strip below sets only its own
     * uCoreWhite, drawn in order slash trail, finger trail, cut lines, katana, lightning, beam.
     */
    private fun drawRibbons(s: VfxRenderState, primary: FloatArray, secondary: FloatArray) {
        GLES20.glUseProgram(ribbonProgram)
        GLES20.glUniform3fv(loc(ribbonProgram, "uPrimaryColor"), 1, primary, 0)
        GLES20.glUniform3fv(loc(ribbonProgram, "uSecondaryColor"), 1, secondary, 0)
        trail(s.slashTrail, 0.9f)
        trail(s.fingerTrail, 0.6f)
        // A cut line's alpha follows its life, capped at 1.
        for (c in s.cutLines) segment(c.x1, c.y1, c.x2, c.y2, c.thickness, c.life.coerceAtMost(1f), 1f)
        val k = s.katana
        // Katana half-width grows with the swing: swingPower 0 gives 0.016, swingPower 1 gives
        // 0.026 screen heights.
        if (k.active) segment(k.hiltX, k.hiltY, k.tipX, k.tipY, 0.016f + k.swingPower * 0.01f, 1f, 0.8f)
        for ((a, b) in s.lightningPoints) lightning(a.x, a.y, b.x, b.y)
        val beam = s.beam
        if (beam.firing) {
            // The beam crosses the screen through the point between the hands.
            segment(-0.1f, beam.originY, 1.1f, beam.originY, 0.1f * beam.fireLife.coerceAtMost(1f), 1f, 1f)
        } else if (beam.charging) {
            // While charging, a short bar whose half-length and half-width both equal r: charge
            // 0.5 gives r 0.025.
            val r = 0.05f * beam.charge
            segment(beam.originX - r, beam.originY, beam.originX + r, beam.originY, r, 1f, 1f)
        }
    }

    /**
     * Builds one strip through all trail points; each point's width times its life, clamped to
     * 0..1, is its half-width, so old points taper as they fade.
     */
    private fun trail(points: List<TrailPoint>, coreWhite: Float) {
        // A single point has no direction to draw along.
        if (points.size < 2) return
        stripLen = 0
        for (i in points.indices) {
            // Direction from neighbours: inner points use the previous and next points, while the
            // ends use themselves; with 3 points, index 0 uses points 0 and 1.
            val a = points[maxOf(i - 1, 0)]
            val b = points[minOf(i + 1, points.size - 1)]
            val p = points[i]
            val life = p.life.coerceIn(0f, 1f)
            addPoint(p.x, p.y, b.x - a.x, b.y - a.y, p.width * life, life)
        }
        drawStrip(coreWhite)
    }

    /**
     * A straight ribbon: two points sharing the segment's direction make a 4-vertex quad.
     */
    private fun segment(x1: Float, y1: Float, x2: Float, y2: Float, width: Float, alpha: Float, coreWhite: Float) {
        stripLen = 0
        addPoint(x1, y1, x2 - x1, y2 - y1, width, alpha)
        addPoint(x2, y2, x2 - x1, y2 - y1, width, alpha)
        drawStrip(coreWhite)
    }

    // A jagged bolt: the segment split in six with sideways jitter that changes every frame.
    private fun lightning(x1: Float, y1: Float, x2: Float, y2: Float) {
        stripLen = 0
        val dx = x2 - x1
        val dy = y2 - y1
        for (i in 0..6) {
            val t = i / 6f
            // End points are not jittered, so the bolt meets both ends; inner points move along
            // (-dy, dx) by up to an eighth of the segment's length either way.
            val j = if (i == 0 || i == 6) 0f else (Random.nextFloat() - 0.5f) * 0.25f
            addPoint(x1 + dx * t - dy * j, y1 + dy * t + dx * j, dx, dy, 0.008f, 1f)
        }
        drawStrip(1f)
    }

    // Two vertices across the direction (dx, dy) at a half-width measured in screen heights.
    private fun addPoint(x: Float, y: Float, dx: Float, dy: Float, halfWidth: Float, alpha: Float) {
        // A full strip silently drops further points, so points after the 128th are not drawn.
        if (stripLen + 8 > strip.size) return
        // Direction is measured in pixels so the offset is perpendicular on screen. On a 64x36
        // view a horizontal direction gives nx 0 and ny halfWidth; a vertical one gives ny 0 and
        // nx halfWidth times 36/64, the same number of pixels.
        val px = dx * viewWidth
        val py = dy * viewHeight
        // The floor keeps a zero direction from dividing by zero; both vertices then land on the
        // point.
        val len = hypot(px, py).coerceAtLeast(1e-6f)
        val nx = -py / len * halfWidth * viewHeight / viewWidth
        val ny = px / len * halfWidth
        for (e in intArrayOf(1, -1)) {
            // Maps 0..1 to clip space, flipping y so 0 is the top.
            strip[stripLen++] = (x + nx * e) * 2f - 1f
            strip[stripLen++] = 1f - (y + ny * e) * 2f
            // Edge +1 or -1 marks the side of the strip; alpha is the point's fade.
            strip[stripLen++] = e.toFloat()
            strip[stripLen++] = alpha
        }
    }

    private fun drawStrip(coreWhite: Float) {
        // Fewer than 16 floats means fewer than two points, which cannot make a triangle.
        if (stripLen < 16) return
        GLES20.glUniform1f(loc(ribbonProgram, "uCoreWhite"), coreWhite)
        ribbon.clear()
        ribbon.put(strip, 0, stripLen)
        // Stride of 4 floats: position at 0, edge at 2, alpha at 3; stripLen / 4 is the vertex
        // count.
        attrib(0, 2, 4, ribbon, 0)
        attrib(1, 1, 4, ribbon, 2)
        attrib(2, 1, 4, ribbon, 3)
        draw(GLES20.GL_TRIANGLE_STRIP, stripLen / 4, 3)
    }

    private fun drawOrb(s: VfxRenderState, primary: FloatArray, secondary: FloatArray) {
        val o = s.orb
        // The centre goes to clip space, and the radius is doubled because clip space spans 2. The
        // x radius is scaled by height over width so the orb is round in pixels: on 64x36 a radius
        // of 0.1 gives ry 0.2 and rx 0.1125.
        val cx = o.x * 2f - 1f
        val cy = 1f - o.y * 2f
        val ry = o.radius * 2f
        val rx = ry * viewHeight / viewWidth
        orbQuad.clear()
        // The last two floats of each corner run from -1 to 1 across the quad.
        orbQuad.put(floatArrayOf(cx - rx, cy - ry, -1f, -1f, cx + rx, cy - ry, 1f, -1f, cx - rx, cy + ry, -1f, 1f, cx + rx, cy + ry, 1f, 1f))
        GLES20.glUseProgram(orbProgram)
        GLES20.glUniform1f(loc(orbProgram, "uTime"), time)
        GLES20.glUniform1f(loc(orbProgram, "uCharge"), o.charge)
        GLES20.glUniform3fv(loc(orbProgram, "uPrimaryColor"), 1, primary, 0)
        GLES20.glUniform3fv(loc(orbProgram, "uSecondaryColor"), 1, secondary, 0)
        attrib(0, 2, 4, orbQuad, 0)
        attrib(1, 2, 4, orbQuad, 2)
        draw(GLES20.GL_TRIANGLE_STRIP, 4, 2)
    }

    private fun drawParticles(s: VfxRenderState, primary: FloatArray, secondary: FloatArray, dt: Float) {
        // Aura motes per frame are 1 plus the truncated intensity times 3: intensity 0.5 gives 2,
        // and 1.0 gives 4.
        if (s.auraIntensity > 0f) particles.emitAuraMotes(1 + (s.auraIntensity * 3f).toInt(), primary)
        for (e in s.pendingSfx) {
            // Burst position by event: orb events at the last orb position, beam blasts at the
            // beam origin, then the katana tip, then the second point of the first lightning pair,
            // else the centre.
            val (x, y) = when {
                e == SfxEvent.ORB_CHARGE || e == SfxEvent.ORB_EXPLODE -> orbX to orbY
                e == SfxEvent.BEAM_BLAST -> s.beam.originX to s.beam.originY
                s.katana.active -> s.katana.tipX to s.katana.tipY
                s.lightningPoints.isNotEmpty() -> s.lightningPoints[0].second.x to s.lightningPoints[0].second.y
                else -> 0.5f to 0.5f
            }
            // Orb charge gets a 10-particle burst, every other event 48.
            particles.emitBurst(x, y, if (e == SfxEvent.ORB_CHARGE) 10 else 48, 0.2f, 1.1f, 22f, secondary)
        }
        // Sparks fly off the blade's tip while it swings.
        val k = s.katana
        // Sparks come 3 per frame once swingPower exceeds 0.35.
        if (k.active && k.swingPower > 0.35f) particles.emitBurst(k.tipX, k.tipY, 3, 0.05f, 0.35f, 14f, primary, -0.2f)
        particles.updateAndPack(dt)
        val n = particles.activeCount
        if (n == 0) return
        val fb = particles.floatBuffer
        GLES20.glUseProgram(particleProgram)
        // Stride of 7 floats per particle: 2, 1, 1 and 3 components at offsets 0, 2, 3 and 4.
        attrib(0, 2, 7, fb, 0)
        attrib(1, 1, 7, fb, 2)
        attrib(2, 1, 7, fb, 3)
        attrib(3, 3, 7, fb, 4)
        draw(GLES20.GL_POINTS, n, 4)
        // attrib left the buffer at offset 4; this puts it back at 0.
        fb.position(0)
    }

    /**
     * The client-side buffer's position chooses the attribute's first float; the stride is given
     * in bytes, hence floats times 4.
     */
    private fun attrib(index: Int, size: Int, stride: Int, buf: FloatBuffer, offset: Int) {
        buf.position(offset)
        GLES20.glVertexAttribPointer(index, size, GLES20.GL_FLOAT, false, stride * 4, buf)
        GLES20.glEnableVertexAttribArray(index)
    }

    /**
     * Turns off attributes 0 up to attribs after each draw, so a later pass using fewer attributes
     * does not leave extra arrays enabled with pointers into another buffer.
     */
    private fun draw(mode: Int, count: Int, attribs: Int) {
        GLES20.glDrawArrays(mode, 0, count)
        for (i in 0 until attribs) GLES20.glDisableVertexAttribArray(i)
    }

    /**
     * Looked up by name on each call; a name the program lacks gives -1, and GL ignores uniform
     * calls at -1.
     */
    private fun loc(program: Int, name: String) = GLES20.glGetUniformLocation(program, name)

    /**
     * Linear filtering and edge clamping for both the camera and mask textures.
     */
    private fun bindTexture(target: Int, id: Int) {
        GLES20.glBindTexture(target, id)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    }

    /**
     * GL reads client arrays from direct, native-order memory; position 0 makes the buffer
     * readable from its start.
     */
    private fun floats(data: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(data.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(data); position(0) }

    /** While the video encoder runs, the drawn frame is read back and handed to it. */
    private fun feedEncoder() {
        // Without an encoder there is no readback.
        val encoder = activity.videoEncoder ?: return
        val size = viewWidth * viewHeight * 4
        // The buffer is reallocated only when the size changes: a 64x36 view needs 9216 bytes.
        val buf = pixels?.takeIf { it.capacity() == size }
            ?: ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).also { pixels = it }
        buf.clear()
        // GL returns rows from the bottom of the frame upward.
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        buf.rewind()
        // Presentation time in microseconds from the monotonic clock.
        encoder.encodeRgbaFrame(buf, viewWidth, viewHeight, System.nanoTime() / 1000L)
    }
}
