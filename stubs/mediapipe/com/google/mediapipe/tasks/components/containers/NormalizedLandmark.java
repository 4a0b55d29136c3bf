/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. It runs no model: a run or
 * a test hands it what it reports (see the feed methods of HandLandmarker, PoseLandmarker and
 * ImageSegmenter). Only the members that AnimeAiEngine calls exist.
 */
package com.google.mediapipe.tasks.components.containers;

/** A landmark in normalized image coordinates (0..1). */
public final class NormalizedLandmark {
    private final float x;
    private final float y;
    private final float z;

    private NormalizedLandmark(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static NormalizedLandmark create(float x, float y, float z) {
        return new NormalizedLandmark(x, y, z);
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public float z() {
        return z;
    }
}
