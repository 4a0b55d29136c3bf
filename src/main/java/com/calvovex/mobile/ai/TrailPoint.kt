/*
 * A trail point with fixed position and width but a mutable life value.
 */
package com.calvovex.mobile.ai

data class TrailPoint(
    val x: Float,
    val y: Float,
    var life: Float,
    val width: Float
)
