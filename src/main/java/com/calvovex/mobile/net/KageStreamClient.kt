package com.calvovex.mobile.net

import com.calvovex.shared.KageProtocol
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * عميل يرسل حزم الفيديو والصوت والتحكم إلى التلفاز عبر KageProtocol.
 */
class KageStreamClient(
    private val onConnected: (String) -> Unit,
    private val onDisconnected: (String) -> Unit,
    private val onRemoteCommand: (cmd: String, value: String) -> Unit
) {

    data class OutgoingPacket(
        val type: Byte,
        val payload: ByteArray,
        val critical: Boolean
    )

    private val connected = AtomicBoolean(false)
    private var socket: Socket? = null
    /**
     * Bounded at 24, so a slow link drops non-critical packets instead of growing memory. A new
     * one per session, so a sender left from an earlier session takes none of its packets.
     */
    @Volatile private var sendQueue = ArrayBlockingQueue<OutgoingPacket>(24)
    /**
     * Kept across sessions and resent first on every connect.
     */
    @Volatile private var cachedVideoConfig: ByteArray? = null

    val isConnected: Boolean get() = connected.get()

    fun connect(ip: String, port: Int = KageProtocol.STREAM_PORT) {
        // Closes any previous session before a new socket is opened.
        disconnect()
        thread(name = "KageMobileSender") {
            val s = Socket()
            try {
                s.connect(InetSocketAddress(ip, port), 4000)
                s.tcpNoDelay = true
                s.sendBufferSize = 512 * 1024
                socket = s
                connected.set(true)
                // Fresh before the cached config is queued, so the config is the first packet
                // the TV gets.
                val queue = ArrayBlockingQueue<OutgoingPacket>(24)
                sendQueue = queue
                cachedVideoConfig?.let { enqueue(KageProtocol.TYPE_VIDEO_CONFIG, it, true) }
                onConnected(ip)
                thread(name = "KageMobileReader") { readLoop(s) }
                val out = DataOutputStream(BufferedOutputStream(s.getOutputStream(), 65536))
                // Polled, so the loop sees disconnect() close its socket and ends.
                while (connected.get() && !s.isClosed) {
                    val item = queue.poll(250, TimeUnit.MILLISECONDS) ?: continue
                    KageProtocol.writePacket(out, item.type, item.payload)
                }
            } catch (e: Exception) {
                if (s.isConnected && socket !== s) {
                    // disconnect() ended this session and said so; a newer one may be up.
                } else if (connected.getAndSet(false)) {
                    // True only if the session was up; false means the connect failed.
                    onDisconnected(e.message ?: "انقطع الاتصال بالتلفاز")
                } else {
                    onDisconnected("تعذر الاتصال بـ $ip:$port")
                }
            } finally {
                try { s.close() } catch (_: Exception) {}
                if (socket === s) socket = null
            }
        }
    }

    fun disconnect() {
        val wasConnected = connected.getAndSet(false)
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        sendQueue.clear()
        if (wasConnected) onDisconnected("تم قطع الاتصال")
    }

    private fun readLoop(s: Socket) {
        try {
            val input = DataInputStream(BufferedInputStream(s.getInputStream(), 8 * 1024))
            while (connected.get() && !s.isClosed) {
                // Null ends the reader; the sender loop handles teardown.
                val pkt = KageProtocol.readPacket(input) ?: break
                // Only control JSON with a non-empty cmd reaches onRemoteCommand; other types are
                // ignored.
                if (pkt.type == KageProtocol.TYPE_CONTROL_JSON) {
                    val json = JSONObject(String(pkt.payload, Charsets.UTF_8))
                    val cmd = json.optString("cmd", "")
                    val value = json.optString("value", "")
                    if (cmd.isNotEmpty()) {
                        onRemoteCommand(cmd, value)
                    }
                }
            }
        } catch (_: Exception) {
            // الانقطاع الفعلي يعالج في حلقة الإرسال.
        }
    }

    fun sendVideoConfig(width: Int, height: Int, csd: ByteArray) {
        // Width, height and csd length take 4 bytes each, then csd follows; a 30-byte csd gives 42
        // bytes.
        val payload = ByteBuffer.allocate(12 + csd.size)
            .putInt(width)
            .putInt(height)
            .putInt(csd.size)
            .put(csd)
            .array()
        cachedVideoConfig = payload
        if (connected.get()) enqueue(KageProtocol.TYPE_VIDEO_CONFIG, payload, true)
    }

    fun sendVideoFrame(ptsUs: Long, flags: Int, nalBytes: ByteArray, keyFrame: Boolean) {
        if (!connected.get()) return
        // 8-byte pts plus 4-byte flags, then NAL data; 1000 NAL bytes give 1012.
        val payload = ByteBuffer.allocate(12 + nalBytes.size)
            .putLong(ptsUs)
            .putInt(flags)
            .put(nalBytes)
            .array()
        // Key frames are critical, so they survive a full queue.
        enqueue(KageProtocol.TYPE_VIDEO_FRAME, payload, keyFrame)
    }

    fun sendAudioPcm(pcm: ByteArray) {
        if (!connected.get()) return
        enqueue(KageProtocol.TYPE_AUDIO_PCM, pcm, false)
    }

    fun sendHudText(text: String) {
        if (!connected.get()) return
        val j = JSONObject().put("hud", text).toString()
        enqueue(KageProtocol.TYPE_CONTROL_JSON, j.toByteArray(Charsets.UTF_8), true)
    }

    fun pushTvApk(apkFile: File, onDone: (Boolean) -> Unit) {
        if (!connected.get() || !apkFile.exists()) {
            onDone(false)
            return
        }
        thread {
            // This session's queue. Waiting for room as put() would, but the push fails once the
            // session ends, as then nothing drains the queue.
            val queue = sendQueue
            fun put(packet: OutgoingPacket) {
                while (!queue.offer(packet, 250, TimeUnit.MILLISECONDS)) check(connected.get() && sendQueue === queue)
            }
            try {
                // OTA start opens the transfer, chunks follow in file order, and OTA end closes it.
                enqueue(KageProtocol.TYPE_OTA_START, ByteArray(0), true)
                FileInputStream(apkFile).use { fis ->
                    val buf = ByteArray(32 * 1024)
                    while (true) {
                        val read = fis.read(buf)
                        if (read <= 0) break
                        // put() waits rather than dropping chunks. The copy is needed because buf
                        // is reused. A 100 KiB file gives chunks of 32, 32, 32 and 4 KiB.
                        put(OutgoingPacket(KageProtocol.TYPE_OTA_CHUNK, buf.copyOf(read), true))
                    }
                }
                put(OutgoingPacket(KageProtocol.TYPE_OTA_END, ByteArray(0), true))
                onDone(true)
            } catch (_: Exception) {
                onDone(false)
            }
        }
    }

    // Critical packets evict the oldest non-critical packet when the queue is full; with none, the
    // new packet is dropped, so a file chunk or another critical packet is never lost to it.
    private fun enqueue(type: Byte, payload: ByteArray, critical: Boolean) {
        val ok = sendQueue.offer(OutgoingPacket(type, payload, critical))
        if (!ok && critical) {
            sendQueue.firstOrNull { !it.critical }?.let { sendQueue.remove(it) }
            sendQueue.offer(OutgoingPacket(type, payload, true))
        }
    }
}
