/*
 * Defines a framed wire format for the stream socket and picks this device's LAN IPv4 address.
 * Each frame is a two-byte marker, a one-byte type, a four-byte big-endian length, then that many
 * payload bytes. writePacket emits exactly the layout readPacket consumes, so frames must be read
 * in order.
 */
package com.calvovex.shared

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Inet4Address
import java.net.NetworkInterface

object KageProtocol {
    const val STREAM_PORT = 9455
    const val DISCOVERY_PORT = 9456

    const val DISCOVERY_REQUEST = "CALVOVEX_DISCOVER_V1"
    const val DISCOVERY_REPLY_PREFIX = "CALVOVEX_TV_V1"

    const val TYPE_VIDEO_CONFIG: Byte = 0x01
    const val TYPE_VIDEO_FRAME: Byte = 0x02
    const val TYPE_AUDIO_PCM: Byte = 0x03
    const val TYPE_CONTROL_JSON: Byte = 0x04
    const val TYPE_PING: Byte = 0x05
    const val TYPE_PONG: Byte = 0x06
    const val TYPE_OTA_START: Byte = 0x07
    const val TYPE_OTA_CHUNK: Byte = 0x08
    const val TYPE_OTA_END: Byte = 0x09

    const val MAX_PACKET_BYTES = 4 * 1024 * 1024
    const val MAGIC_SHORT: Short = 0x4B47 // KG

    const val DEFAULT_CLOUD_URL = "https://cloud-service.example"

    data class Packet(val type: Byte, val payload: ByteArray)

    fun readPacket(input: DataInputStream): Packet? {
        val magic = input.readShort()
        if (magic != MAGIC_SHORT) return null
        val type = input.readByte()
        val length = input.readInt()
        /**
         * Rejects negative lengths and anything over 4 MiB (4,194,304 bytes) before allocating, so
         * a corrupt header cannot force a huge array.
         */
        if (length < 0 || length > MAX_PACKET_BYTES) return null
        val payload = ByteArray(length)
        /**
         * readFully blocks until all bytes arrive and throws EOFException if the stream ends
         * first; an ended stream also makes readShort throw rather than return null.
         */
        if (length > 0) input.readFully(payload)
        return Packet(type, payload)
    }

    /**
     * length lets a caller send only the first bytes of a reused buffer and must not exceed
     * payload.size; flushing sends each frame at once.
     */
    fun writePacket(out: DataOutputStream, type: Byte, payload: ByteArray, length: Int = payload.size) {
        out.writeShort(MAGIC_SHORT.toInt())
        out.writeByte(type.toInt())
        out.writeInt(length)
        if (length > 0) out.write(payload, 0, length)
        out.flush()
    }

    fun getLocalIpv4Address(): String {
        var fallback = "127.0.0.1"
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces() ?: return fallback
            while (interfaces.hasMoreElements()) {
                val nic = interfaces.nextElement()
                if (!nic.isUp || nic.isLoopback) continue
                val name = nic.name.lowercase()
                // The first IPv4 address on a matching interface is returned immediately; other
                // interfaces only replace the fallback, so the last one seen wins.
                val preferWifi = name.startsWith("wlan") || name.startsWith("ap") || name.startsWith("swlan") || name.startsWith("eth") || name.startsWith("en")
                val addresses = nic.inetAddresses
                while (addresses.hasMoreElements()) {
                    val addr = addresses.nextElement()
                    if (addr is Inet4Address && !addr.isLoopbackAddress) {
                        val host = addr.hostAddress ?: continue
                        if (preferWifi) return host
                        fallback = host
                    }
                }
            }
        } catch (e: Exception) {
            // Keep the last address found, or the loopback default
        }
        return fallback
    }
}
