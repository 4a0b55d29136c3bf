package com.calvovex.mobile.ai

/**
 * A point in normalized image coordinates: 0..1 across, 0..1 down.
 */
data class Vec2(
    val x: Float,
    val y: Float
)
