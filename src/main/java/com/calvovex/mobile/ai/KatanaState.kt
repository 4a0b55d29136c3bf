/*
 * Immutable katana pose: active flag, hilt and tip points, and swing power.
 */
package com.calvovex.mobile.ai

data class KatanaState(
    val active: Boolean = false,
    val hiltX: Float = 0.5f,
    val hiltY: Float = 0.5f,
    val tipX: Float = 0.5f,
    val tipY: Float = 0.2f,
    val swingPower: Float = 0f
)
