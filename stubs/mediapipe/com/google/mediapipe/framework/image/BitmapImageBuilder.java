/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. It runs no model: a run or
 * a test hands it what it reports (see the feed methods of HandLandmarker, PoseLandmarker and
 * ImageSegmenter). Only the members that AnimeAiEngine calls exist.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class BitmapImageBuilder {
    private final Bitmap bitmap;

    public BitmapImageBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public MPImage build() {
        return new MPImage(bitmap);
    }
}
