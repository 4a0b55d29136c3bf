/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. It runs no model: a run or
 * a test hands it what it reports (see the feed methods of HandLandmarker, PoseLandmarker and
 * ImageSegmenter). Only the members that AnimeAiEngine calls exist.
 */
package com.google.mediapipe.framework.image;

import java.nio.ByteBuffer;

public final class ByteBufferExtractor {
    private ByteBufferExtractor() {}

    /** The mask's float values; a Bitmap image has none to give. */
    public static ByteBuffer extract(MPImage image) {
        if (image.buffer == null) throw new IllegalArgumentException("not a buffer image");
        return image.buffer.duplicate();
    }
}
