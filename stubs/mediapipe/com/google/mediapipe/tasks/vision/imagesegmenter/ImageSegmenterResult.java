/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. It runs no model: a run or
 * a test hands it what it reports (see the feed methods of HandLandmarker, PoseLandmarker and
 * ImageSegmenter). Only the members that AnimeAiEngine calls exist.
 */
package com.google.mediapipe.tasks.vision.imagesegmenter;

import com.google.mediapipe.framework.image.MPImage;
import java.util.List;
import java.util.Optional;

public final class ImageSegmenterResult {
    private final Optional<List<MPImage>> confidenceMasks;

    ImageSegmenterResult(Optional<List<MPImage>> confidenceMasks) {
        this.confidenceMasks = confidenceMasks;
    }

    public Optional<List<MPImage>> confidenceMasks() {
        return confidenceMasks;
    }
}
