/*
 * Bundles one hand's landmark points, three key positions and its motion values.
 */
package com.calvovex.mobile.ai

data class TrackedHand(
    val landmarks: List<Vec2>,
    val palmCenter: Vec2,
    val wrist: Vec2,
    val indexTip: Vec2,
    val velocityX: Float,
    val velocityY: Float,
    val speed: Float
)
