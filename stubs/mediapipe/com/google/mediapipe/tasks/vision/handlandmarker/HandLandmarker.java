/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. It runs no model: a run or
 * a test hands it what it reports (see the feed methods of HandLandmarker, PoseLandmarker and
 * ImageSegmenter). Only the members that AnimeAiEngine calls exist.
 */
package com.google.mediapipe.tasks.vision.handlandmarker;

import android.content.Context;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class HandLandmarker implements AutoCloseable {
    private static volatile List<List<NormalizedLandmark>> fed = Collections.emptyList();
    private final int numHands;

    private HandLandmarker(int numHands) {
        this.numHands = numHands;
    }

    /** The hands (21 landmarks each) that every landmarker reports from the next frame on. */
    public static void feed(List<List<NormalizedLandmark>> hands) {
        fed = hands == null ? Collections.emptyList() : new ArrayList<>(hands);
    }

    public static HandLandmarker createFromOptions(Context context, HandLandmarkerOptions options) {
        BaseOptions.checkCreatable(context, options.baseOptions);
        return new HandLandmarker(options.numHands);
    }

    public HandLandmarkerResult detectForVideo(MPImage image, long timestampMs) {
        List<List<NormalizedLandmark>> hands = fed;
        return new HandLandmarkerResult(hands.subList(0, Math.min(numHands, hands.size())), timestampMs);
    }

    @Override
    public void close() {}

    public static final class HandLandmarkerOptions {
        final BaseOptions baseOptions;
        final int numHands;

        private HandLandmarkerOptions(Builder b) {
            this.baseOptions = b.baseOptions;
            this.numHands = b.numHands;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private BaseOptions baseOptions;
            private int numHands = 1;

            public Builder setBaseOptions(BaseOptions v) { baseOptions = v; return this; }
            public Builder setRunningMode(RunningMode v) { return this; }
            public Builder setNumHands(int v) { numHands = v; return this; }
            public Builder setMinHandDetectionConfidence(float v) { return this; }
            public Builder setMinHandPresenceConfidence(float v) { return this; }
            public Builder setMinTrackingConfidence(float v) { return this; }

            public HandLandmarkerOptions build() {
                return new HandLandmarkerOptions(this);
            }
        }
    }
}
