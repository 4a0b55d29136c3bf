/*
 * Holds a TV's IP address, control port, PIN and device name.
 */
package com.calvovex.mobile.net

data class DiscoveredTv(
    val ip: String,
    val controlPort: Int,
    val pin: String,
    val deviceName: String
)
