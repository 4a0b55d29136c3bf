/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. It runs no model: a run or
 * a test hands it what it reports (see the feed methods of HandLandmarker, PoseLandmarker and
 * ImageSegmenter). Only the members that AnimeAiEngine calls exist.
 */
package com.google.mediapipe.tasks.core;

import android.content.Context;

public final class BaseOptions {
    final String modelAssetPath;
    final Delegate delegate;

    private BaseOptions(String modelAssetPath, Delegate delegate) {
        this.modelAssetPath = modelAssetPath;
        this.delegate = delegate;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * What creating a task with these options checks: this machine has no GPU, so the GPU
     * delegate fails as it does on a device without one; a missing model name fails too.
     */
    public static void checkCreatable(Context context, BaseOptions options) {
        if (options == null || options.modelAssetPath == null) {
            throw new IllegalArgumentException("no model asset path");
        }
        if (options.delegate == Delegate.GPU) {
            throw new IllegalStateException("GPU delegate unavailable on this machine");
        }
    }

    public static final class Builder {
        private String modelAssetPath;
        private Delegate delegate = Delegate.CPU;

        public Builder setModelAssetPath(String path) {
            this.modelAssetPath = path;
            return this;
        }

        public Builder setDelegate(Delegate delegate) {
            this.delegate = delegate;
            return this;
        }

        public BaseOptions build() {
            return new BaseOptions(modelAssetPath, delegate);
        }
    }
}
