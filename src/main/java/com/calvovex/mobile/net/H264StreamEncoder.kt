package com.calvovex.mobile.net

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Bundle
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

    private var codec: MediaCodec? = null
    private var outputFormat: MediaFormat? = null
    private var muxer: MediaMuxer? = null
    private var track = -1
    private var recordFile: File? = null
    private val info = MediaCodec.BufferInfo()
    private val yuv = ByteArray(quality.width * quality.height * 3 / 2)

    /**
     * Frames go in as NV12 ByteBuffers, since the renderer reads its pixels back rather than
     * drawing to an input surface.
     */
    @Synchronized fun start() {
        if (codec != null) return
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, quality.width, quality.height)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar)
        format.setInteger(MediaFormat.KEY_BIT_RATE, quality.bitrate)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, quality.fps)
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
        c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
        c.start()
        codec = c
    }

    @Synchronized fun stop() {
        stopRecording()
        val c = codec ?: return
        codec = null
        try { c.stop() } catch (_: Exception) {}
        c.release()
    }

    /** rgba is glReadPixels output (rows bottom-up), scaled to the quality's size by nearest pixel. */
    @Synchronized fun encodeRgbaFrame(rgba: ByteBuffer, width: Int, height: Int, ptsUs: Long) {
        val c = codec ?: return
        val index = c.dequeueInputBuffer(10_000)
        if (index >= 0) {
            toNv12(rgba, width, height)
            val input = c.getInputBuffer(index)!!
            input.clear()
            val size = minOf(yuv.size, input.remaining())
            input.put(yuv, 0, size)
            c.queueInputBuffer(index, 0, size, ptsUs, 0)
        }
        drain(c)
    }

    private fun toNv12(rgba: ByteBuffer, width: Int, height: Int) {
        val w = quality.width
        val h = quality.height
        var uv = w * h
        for (y in 0 until h) {
            val row = (height - 1 - y * height / h) * width * 4
            for (x in 0 until w) {
                val i = row + x * width / w * 4
                val r = rgba.get(i).toInt() and 255
                val g = rgba.get(i + 1).toInt() and 255
                val b = rgba.get(i + 2).toInt() and 255
                yuv[y * w + x] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).toByte()
                if (y and 1 == 0 && x and 1 == 0) {
                    yuv[uv++] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).toByte()
                    yuv[uv++] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).toByte()
                }
            }
        }
    }

    /**
     * The config goes out from the output format (csd-0 + csd-1, empty if the codec gives none);
     * codec-config buffers are not frames.
     */
    private fun drain(c: MediaCodec) {
        while (true) {
            val index = c.dequeueOutputBuffer(info, 0)
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) return
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                val format = c.outputFormat
                outputFormat = format
                val csd = listOf("csd-0", "csd-1").mapNotNull { format.getByteBuffer(it) }
                    .fold(ByteArray(0)) { all, b -> all + ByteArray(b.remaining()).also { b.duplicate().get(it) } }
                onConfig(quality.width, quality.height, csd)
                startMuxer()
            } else if (index >= 0) {
                val out = c.getOutputBuffer(index)!!
                if (info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                    val bytes = ByteArray(info.size)
                    out.position(info.offset)
                    out.get(bytes)
                    client.sendVideoFrame(info.presentationTimeUs, info.flags, bytes, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
                    if (track >= 0) {
                        out.position(info.offset)
                        muxer?.writeSampleData(track, out, info)
                    }
                }
                c.releaseOutputBuffer(index, false)
            }
        }
    }

    private fun startMuxer() {
        val m = muxer ?: return
        val format = outputFormat ?: return
        if (track >= 0) return
        track = m.addTrack(format)
        m.start()
    }

    @Synchronized fun startRecording(file: File): Boolean {
        val c = codec ?: return false
        if (muxer != null) return true
        return try {
            muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            recordFile = file
            isRecording = true
            startMuxer()
            // The file should open on a key frame.
            c.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) })
            true
        } catch (e: Exception) {
            muxer = null
            isRecording = false
            false
        }
    }

    @Synchronized fun stopRecording(): File? {
        val m = muxer ?: return null
        muxer = null
        isRecording = false
        // stop() throws when no sample was written.
        try { if (track >= 0) m.stop() } catch (_: Exception) {}
        track = -1
        try { m.release() } catch (_: Exception) {}
        return recordFile
    }
}
