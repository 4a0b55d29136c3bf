/*
 * Holds one timestamped snapshot of tracked hands, eye points, body centre and segmentation mask.
 */
package com.calvovex.mobile.ai

data class AiFrameState(
    val timestampMs: Long = 0L,
    val hands: List<TrackedHand> = emptyList(),
    val leftEye: Vec2? = null,
    val rightEye: Vec2? = null,
    val bodyCenter: Vec2? = null,
    val mask: SegmentationMaskData? = null
)
