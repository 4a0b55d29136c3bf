/*
 * Immutable beam status: charging and firing flags, origin point, charge and fire-life levels.
 */
package com.calvovex.mobile.ai

data class BeamState(
    val charging: Boolean = false,
    val firing: Boolean = false,
    val originX: Float = 0.5f,
    val originY: Float = 0.5f,
    val charge: Float = 0f,
    val fireLife: Float = 0f
)
