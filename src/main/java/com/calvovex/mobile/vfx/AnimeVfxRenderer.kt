package com.calvovex.mobile.vfx

import android.graphics.SurfaceTexture
import android.opengl.GLES20
import android.opengl.GLSurfaceView
import com.calvovex.mobile.MainActivity
import com.calvovex.mobile.MainActivityCallback
import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * OpenGL ES 3 renderer on previewSurface: the camera's external texture with the effects of each
 * frame's VfxRenderState drawn over it.
 */
class AnimeVfxRenderer(private val activity: MainActivity) : GLSurfaceView.Renderer {
    private var surfaceTexture: SurfaceTexture? = null
    private var viewWidth = 1
    private var viewHeight = 1
    private var pixels: ByteBuffer? = null

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        val st = SurfaceTexture(0)
        surfaceTexture = st
        MainActivityCallback(activity, 0).invoke(st)
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        viewWidth = width
        viewHeight = height
        GLES20.glViewport(0, 0, width, height)
    }

    override fun onDrawFrame(gl: GL10?) {
        activity.nextFrameState(1f / 60f)
        feedEncoder()
    }

    /** While the video encoder runs, the drawn frame is read back and handed to it. */
    private fun feedEncoder() {
        val encoder = activity.videoEncoder ?: return
        val size = viewWidth * viewHeight * 4
        val buf = pixels?.takeIf { it.capacity() == size }
            ?: ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).also { pixels = it }
        buf.clear()
        GLES20.glReadPixels(0, 0, viewWidth, viewHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf)
        buf.rewind()
        encoder.encodeRgbaFrame(buf, viewWidth, viewHeight, System.nanoTime() / 1000L)
    }
}
