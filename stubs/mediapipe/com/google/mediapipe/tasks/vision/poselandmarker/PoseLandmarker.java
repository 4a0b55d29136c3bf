/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. It runs no model: a run or
 * a test hands it what it reports (see the feed methods of HandLandmarker, PoseLandmarker and
 * ImageSegmenter). Only the members that AnimeAiEngine calls exist.
 */
package com.google.mediapipe.tasks.vision.poselandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.Collections;
import java.util.List;

public final class PoseLandmarker implements AutoCloseable {
    private static volatile List<NormalizedLandmark> fed = null;

    private PoseLandmarker() {}

    /** The one pose (33 landmarks) reported from the next frame on; null reports nobody. */
    public static void feed(List<NormalizedLandmark> pose) {
        fed = pose;
    }

    public static PoseLandmarker createFromOptions(Context context, PoseLandmarkerOptions options) {
        BaseOptions.checkCreatable(context, options.baseOptions);
        return new PoseLandmarker();
    }

    public PoseLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        List<NormalizedLandmark> pose = fed;
        return new PoseLandmarkerResult(pose == null ? Collections.emptyList() : Collections.singletonList(pose));
    }

    @Override
    public void close() {}

    public static final class PoseLandmarkerOptions {
        final BaseOptions baseOptions;

        private PoseLandmarkerOptions(BaseOptions baseOptions) {
            this.baseOptions = baseOptions;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;

            public Builder setBaseOptions(BaseOptions v) { baseOptions = v; return this; }
            public Builder setRunningMode(RunningMode v) { return this; }
            public Builder setNumPoses(int v) { return this; }
            public Builder setMinPoseDetectionConfidence(float v) { return this; }
            public Builder setMinTrackingConfidence(float v) { return this; }

            public PoseLandmarkerOptions build() {
                return new PoseLandmarkerOptions(baseOptions);
            }
        }
    }
}
