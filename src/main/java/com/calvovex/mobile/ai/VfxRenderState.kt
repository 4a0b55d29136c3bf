/*
 * Bundles one snapshot of effect data: mode and theme, katana, orb and beam states, trail and line
 * geometry, intensity levels, optional eye positions and queued sound events.
 */
package com.calvovex.mobile.ai

import com.calvovex.shared.AnimeEffect
import com.calvovex.shared.ElementTheme
import kotlin.Pair

/**
 * Defaults give empty lists, zero intensities and null eyes, and the fields are read-only, so
 * changes go through copy, yet TrailPoint.life inside the trails stays mutable.
 */
data class VfxRenderState(
    val activeMode: AnimeEffect = AnimeEffect.AUTO_GESTURE,
    val detectedLabel: String = "",
    val theme: ElementTheme = ElementTheme.FIRE,
    val katana: KatanaState = KatanaState(),
    val slashTrail: List<TrailPoint> = emptyList(),
    val fingerTrail: List<TrailPoint> = emptyList(),
    val cutLines: List<SlashCutLine> = emptyList(),
    val lightningPoints: List<Pair<Vec2, Vec2>> = emptyList(),
    val orb: OrbState = OrbState(),
    val beam: BeamState = BeamState(),
    val auraIntensity: Float = 0f,
    val domainIntensity: Float = 0f,
    val mangaIntensity: Float = 0f,
    val speedLinesIntensity: Float = 0f,
    val screenShake: Float = 0f,
    val flashIntensity: Float = 0f,
    val leftEye: Vec2? = null,
    val rightEye: Vec2? = null,
    val glowEyes: Boolean = false,
    val pendingSfx: List<SfxEvent> = emptyList()
)
