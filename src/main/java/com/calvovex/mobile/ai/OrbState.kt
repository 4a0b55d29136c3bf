/*
 * Immutable orb position, radius, charge and velocity, plus flags for active and thrown.
 */
package com.calvovex.mobile.ai

data class OrbState(
    val active: Boolean = false,
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val radius: Float = 0.10f,
    val charge: Float = 0f,
    val thrown: Boolean = false,
    val vx: Float = 0f,
    val vy: Float = 0f
)
