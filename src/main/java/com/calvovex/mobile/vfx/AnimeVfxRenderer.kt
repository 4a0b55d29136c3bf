package com.calvovex.mobile.vfx

import android.graphics.SurfaceTexture
import android.opengl.GLSurfaceView
import com.calvovex.mobile.MainActivity
import com.calvovex.mobile.MainActivityCallback
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * OpenGL ES 3 renderer on previewSurface: the camera's external texture with the effects of each
 * frame's VfxRenderState drawn over it.
 */
class AnimeVfxRenderer(private val activity: MainActivity) : GLSurfaceView.Renderer {
    private var surfaceTexture: SurfaceTexture? = null

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val st = SurfaceTexture(0)
        surfaceTexture = st
        MainActivityCallback(activity, 0).invoke(st)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
    }

    override fun onDrawFrame(gl: GL10?) {
        activity.nextFrameState(1f / 60f)
    }
}
