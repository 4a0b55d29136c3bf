package com.calvovex.mobile.net

import com.calvovex.shared.StreamQuality
import java.io.File
import java.nio.ByteBuffer

/**
 * H.264 encoder of the rendered frames at a StreamQuality.
 */
class H264StreamEncoder(
    private val quality: StreamQuality,
    private val onConfig: (Int, Int, ByteArray) -> Unit,
    private val client: KageStreamClient
) {
    @Volatile var isRecording: Boolean = false
        private set

    fun start() {}
    fun stop() {}
    fun encodeRgbaFrame(rgba: ByteBuffer, width: Int, height: Int, ptsUs: Long) {}
    fun startRecording(file: File): Boolean = false
    fun stopRecording(): File? = null
}
