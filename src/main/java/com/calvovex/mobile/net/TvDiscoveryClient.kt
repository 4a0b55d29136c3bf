/*
 * Finds TVs on the local network by broadcasting a UDP discovery request and parsing the replies,
 * and it queries a cloud server for version information and PIN resolution. resolvePinCode tries
 * the cloud lookup first. If that fails, it runs discoverLocalTvs up to twice and matches on the
 * PIN. cloudBaseUrl and broadcastAddress are volatile shared settings that each call reads fresh,
 * so they can be changed from another thread between calls. Every public method swallows
 * exceptions and reports failure as null or an empty list.
 */
package com.calvovex.mobile.net

import com.calvovex.shared.KageProtocol
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URL
import java.net.URLEncoder

object TvDiscoveryClient {
    @Volatile
    var cloudBaseUrl: String = KageProtocol.DEFAULT_CLOUD_URL

    /**
     * Where discovery probes go besides each interface's broadcast; runs and tests point it at
     * this machine (127.255.255.255).
     */
    @Volatile
    var broadcastAddress: String = "255.255.255.255"

    /**
     * Builds the list of probe targets. The configured broadcastAddress comes first, followed by
     * the broadcast address of each interface that is up and not loopback. A failure in either
     * step keeps whatever was gathered before it.
     */
    private fun collectBroadcastAddresses(): List<InetAddress> {
        val out = mutableListOf<InetAddress>()
        try {
            out += InetAddress.getByName(broadcastAddress)
        } catch (_: Exception) {
        }
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces() ?: return out
            while (ifaces.hasMoreElements()) {
                val iface = ifaces.nextElement()
                if (!iface.isUp || iface.isLoopback) continue
                for (ifaceAddr in iface.interfaceAddresses) {
                    // Addresses that have no broadcast address, such as IPv6 ones, return null and
                    // are skipped.
                    val b = ifaceAddr.broadcast ?: continue
                    out += b
                }
            }
        } catch (_: Exception) {
        }
        // Removes duplicates while keeping first-seen order, so an address that is both configured
        // and found on an interface is probed only once.
        return out.toSet().toList()
    }

    /**
     * Sends one request to each target, then listens until timeoutMs has elapsed. Results are
     * keyed by IP, so a TV that replies several times, or on several interfaces, appears once with
     * its latest reply. If the socket cannot be opened, the result is an empty list.
     */
    fun discoverLocalTvs(timeoutMs: Int = 1500): List<DiscoveredTv> {
        val found = mutableMapOf<String, DiscoveredTv>()
        try {
            val socket = DatagramSocket()
            socket.broadcast = true
            // A receive returns at the latest after 400 ms so the loop can check its deadline.
            // With timeoutMs 1500, listening can therefore run up to about 1.9 s.
            socket.soTimeout = 400
            val data = KageProtocol.DISCOVERY_REQUEST.toByteArray(Charsets.UTF_8)
            val addrs = collectBroadcastAddresses()
            for (addr in addrs) {
                try {
                    val p = DatagramPacket(data, data.size, addr, KageProtocol.DISCOVERY_PORT)
                    socket.send(p)
                } catch (_: Exception) {
                }
            }

            val end = System.currentTimeMillis() + timeoutMs
            // Replies longer than 256 bytes are truncated by receive before parsing.
            val buf = ByteArray(256)
            while (System.currentTimeMillis() < end) {
                try {
                    val packet = DatagramPacket(buf, buf.size)
                    socket.receive(packet)
                    // Expected reply: CALVOVEX_TV_V1|ip|port|pin with an optional |name field.
                    val text = String(packet.data, 0, packet.length, Charsets.UTF_8).trim()
                    val parts = text.split("|")
                    if (parts.size < 4 || parts[0] != KageProtocol.DISCOVERY_REPLY_PREFIX) continue
                    // A blank IP field falls back to the sender's address; if neither yields an
                    // IP, the reply is dropped.
                    val ip = if (parts[1].isNotBlank()) parts[1] else packet.address.hostAddress ?: ""
                    if (ip.isEmpty()) continue
                    // A missing or non-numeric port falls back to the stream port.
                    val port = parts[2].toIntOrNull() ?: KageProtocol.STREAM_PORT
                    val pin = parts[3]
                    val name = parts.getOrNull(4) ?: "Android TV"
                    found[ip] = DiscoveredTv(ip = ip, controlPort = port, pin = pin, deviceName = name)
                } catch (_: Exception) {
                    // ignore timeouts for this polling loop
                }
            }
            socket.close()
        } catch (_: Exception) {
        }
        return found.values.toList()
    }

    /**
     * Returns null on a non-2xx status or on any failure. A missing "mobile" or "tv" section, or a
     * missing field, defaults to version code 1, name "1.0.0" and an empty URL.
     */
    fun fetchCloudVersion(): CloudVersionManifest? {
        return try {
            val conn = (URL("$cloudBaseUrl/api/version").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3500
                readTimeout = 3500
            }
            val code = conn.responseCode
            if (code !in 200..299) return null
            val body = BufferedReader(InputStreamReader(conn.inputStream)).use { reader -> reader.readText() }
            val obj = JSONObject(body)
            val mobile = obj.optJSONObject("mobile")
            val tv = obj.optJSONObject("tv")
            CloudVersionManifest(
                mobileVersionCode = mobile?.optInt("versionCode", 1) ?: 1,
                mobileVersionName = mobile?.optString("versionName", "1.0.0") ?: "1.0.0",
                mobileApkUrl = mobile?.optString("apkUrl", "") ?: "",
                tvVersionCode = tv?.optInt("versionCode", 1) ?: 1,
                tvVersionName = tv?.optString("versionName", "1.0.0") ?: "1.0.0",
                tvApkUrl = tv?.optString("apkUrl", "") ?: "",
            )
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The PIN is trimmed before it is URL-encoded and before it is compared. A cloud reply counts
     * only if it is 2xx with "ok" true. A missing "tvIp" makes getString throw, which also falls
     * through to local discovery.
     */
    fun resolvePinCode(pin: String): DiscoveredTv? {
        try {
            val encodedPin = URLEncoder.encode(pin.trim(), "UTF-8")
            val conn = (URL("$cloudBaseUrl/api/pair/resolve?code=$encodedPin").openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 3500
                readTimeout = 3500
            }
            val code = conn.responseCode
            if (code in 200..299) {
                val body = BufferedReader(InputStreamReader(conn.inputStream)).use { reader -> reader.readText() }
                val obj = JSONObject(body)
                if (obj.optBoolean("ok", false)) {
                    return DiscoveredTv(
                        ip = obj.getString("tvIp"),
                        controlPort = obj.optInt("tvPort", KageProtocol.STREAM_PORT),
                        pin = pin.trim(),
                        deviceName = obj.optString("tvName", "Android TV"),
                    )
                }
            }
        } catch (_: Exception) {
        }
        // Cloud unreachable or code not resolved: attempt local UDP fallback chain.
        return discoverLocalTvs(1400).firstOrNull { it.pin == pin.trim() } ?: discoverLocalTvs(1200).firstOrNull { it.pin == pin.trim() }
    }
}
