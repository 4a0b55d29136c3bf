/*
 * Width-by-height alpha mask bytes with a version number.
 */
package com.calvovex.mobile.ai

/**
 * The generated equals compares alphaBytes by reference, not by content.
 */
data class SegmentationMaskData(
    val width: Int,
    val height: Int,
    val alphaBytes: ByteArray,
    val version: Long
)
