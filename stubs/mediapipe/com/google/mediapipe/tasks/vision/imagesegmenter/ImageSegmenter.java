/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. It runs no model: a run or
 * a test hands it what it reports (see the feed methods of HandLandmarker, PoseLandmarker and
 * ImageSegmenter). Only the members that AnimeAiEngine calls exist.
 */
package com.google.mediapipe.tasks.vision.imagesegmenter;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class ImageSegmenter implements AutoCloseable {
    private static volatile List<MPImage> fed = new ArrayList<>();
    private final boolean confidenceMasks;

    private ImageSegmenter(boolean confidenceMasks) {
        this.confidenceMasks = confidenceMasks;
    }

    /** The confidence masks (MPImage of floats) reported from the next frame on. */
    public static void feed(List<MPImage> masks) {
        fed = masks == null ? new ArrayList<>() : new ArrayList<>(masks);
    }

    public static ImageSegmenter createFromOptions(Context context, ImageSegmenterOptions options) {
        BaseOptions.checkCreatable(context, options.baseOptions);
        return new ImageSegmenter(options.confidenceMasks);
    }

    public ImageSegmenterResult segmentForVideo(MPImage image, long timestampMs) {
        return new ImageSegmenterResult(confidenceMasks ? Optional.of(fed) : Optional.empty());
    }

    @Override
    public void close() {}

    public static final class ImageSegmenterOptions {
        final BaseOptions baseOptions;
        final boolean confidenceMasks;

        private ImageSegmenterOptions(Builder b) {
            this.baseOptions = b.baseOptions;
            this.confidenceMasks = b.confidenceMasks;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private boolean confidenceMasks = true;

            public Builder setBaseOptions(BaseOptions v) { baseOptions = v; return this; }
            public Builder setRunningMode(RunningMode v) { return this; }
            public Builder setOutputConfidenceMasks(boolean v) { confidenceMasks = v; return this; }
            public Builder setOutputCategoryMask(boolean v) { return this; }

            public ImageSegmenterOptions build() {
                return new ImageSegmenterOptions(this);
            }
        }
    }
}
