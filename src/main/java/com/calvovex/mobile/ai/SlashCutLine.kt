/*
 * Describes a segment from (x1, y1) to (x2, y2) with thickness; only life is mutable.
 */
package com.calvovex.mobile.ai

data class SlashCutLine(
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    var life: Float,
    val thickness: Float
)
