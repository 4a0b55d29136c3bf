/*
 * Turns camera frames into AiFrameState snapshots using MediaPipe hand, pose and segmentation
 * models. init creates the models once. processFrame then downscales and orients each bitmap and
 * runs the detectors in video mode. It smooths 21 landmarks per hand, derives palm velocity from
 * the previous frame and publishes a new snapshot, which getLatestState reads. The processing flag
 * lets only one frame run at a time, and release takes the same flag before closing the models.
 * Pose and mask results carry over from the previous snapshot when they are skipped.
 */
package com.calvovex.mobile.ai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.ByteBufferExtractor;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker;
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter;
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenterResult;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarker;
import com.google.mediapipe.tasks.vision.poselandmarker.PoseLandmarkerResult;

import kotlin.Pair;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.ranges.RangesKt;

public final class AnimeAiEngine {

    private final Context context;
    /**
     * Indexed by hand slot and landmark. A slot is the hand's position in the detector's result
     * list, not a fixed identity, so slot 0 follows whichever hand is listed first.
     */
    private final Point2DFilter[][] handFilters;
    private HandLandmarker handLandmarker;
    private ImageSegmenter imageSegmenter;
    private PoseLandmarker poseLandmarker;
    /**
     * Becomes true at the start of init, before any model exists, and false again at the end of
     * release. processFrame does nothing while it is false.
     */
    private final AtomicBoolean initialized;
    /**
     * Each processed frame replaces the snapshot with a new AiFrameState instead of changing the
     * old one.
     */
    private final AtomicReference<AiFrameState> latestState;
    /**
     * Held for the whole of one processFrame call or one release. A frame that finds the flag
     * already set is dropped, not queued.
     */
    private final AtomicBoolean processing;
    /**
     * Palm position per hand slot from the last frame, used to derive velocity. Null means there
     * is no previous position, which gives zero velocity.
     */
    private final Vec2[] prevPalm;
    /**
     * Starts at 0, so the first frame's time step is clamped to the 0.25 s ceiling.
     */
    private double prevTimeSec;
    private long frameCounter;
    /**
     * Incremented only when a new mask is built. Frames without a new mask keep the previous mask
     * and its number.
     */
    private long maskVersion;
    private volatile boolean needSegmentation;
    private volatile boolean needPose;

    public AnimeAiEngine(Context context) {
        this.context = context;
        this.initialized = new AtomicBoolean(false);
        this.processing = new AtomicBoolean(false);
        this.latestState = new AtomicReference<>(new AiFrameState());
        // One filter per landmark for each of the two tracked hands.
        Point2DFilter[][] filters = new Point2DFilter[2][];
        for (int hand = 0; hand < 2; hand++) {
            Point2DFilter[] handFilterRow = new Point2DFilter[21];

            for (int i = 0; i < 21; i++) {
                handFilterRow[i] = new Point2DFilter(1.8F, 0.08F);
            }
            filters[hand] = handFilterRow;
        }
        this.handFilters = filters;
        this.prevPalm = new Vec2[2];
        this.needSegmentation = true;
        this.needPose = true;
    }

    public final AiFrameState getLatestState() {
        return this.latestState.get();
    }

    public final boolean getNeedSegmentation() {
        return this.needSegmentation;
    }

    public final void setNeedSegmentation(boolean needSegmentation) {
        this.needSegmentation = needSegmentation;
    }

    public final boolean getNeedPose() {
        return this.needPose;
    }

    public final void setNeedPose(boolean needPose) {
        this.needPose = needPose;
    }

    /**
     * Returns null instead of throwing when creation fails, which lets init fall back to the CPU
     * delegate. Up to two hands are tracked, with 0.45 as every confidence threshold.
     */
    private final HandLandmarker createHandLandmarker(Delegate delegate) {
        try {
            HandLandmarker.HandLandmarkerOptions options = HandLandmarker.HandLandmarkerOptions.builder().setBaseOptions(BaseOptions.builder().setModelAssetPath("hand_landmarker.task").setDelegate(delegate).build()).setRunningMode(RunningMode.VIDEO).setNumHands(2).setMinHandDetectionConfidence(0.45F).setMinHandPresenceConfidence(0.45F).setMinTrackingConfidence(0.45F).build();
            return HandLandmarker.createFromOptions(this.context, options);
        }
        catch (Exception exception) {
            return null;
        }
    }

    private final PoseLandmarker createPoseLandmarker(Delegate delegate) {
        try {
            PoseLandmarker.PoseLandmarkerOptions options = PoseLandmarker.PoseLandmarkerOptions.builder().setBaseOptions(BaseOptions.builder().setModelAssetPath("pose_landmarker_lite.task").setDelegate(delegate).build()).setRunningMode(RunningMode.VIDEO).setNumPoses(1).setMinPoseDetectionConfidence(0.45F).setMinTrackingConfidence(0.45F).build();
            return PoseLandmarker.createFromOptions(this.context, options);
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns null on failure, like the other factories. It asks only for float confidence masks,
     * with no category mask, and processFrame converts them to bytes.
     */
    private final ImageSegmenter createImageSegmenter(Delegate delegate) {
        try {
            ImageSegmenter.ImageSegmenterOptions options = ImageSegmenter.ImageSegmenterOptions.builder().setBaseOptions(BaseOptions.builder().setModelAssetPath("selfie_segmenter.tflite").setDelegate(delegate).build()).setRunningMode(RunningMode.VIDEO).setOutputConfidenceMasks(true).setOutputCategoryMask(false).build();
            return ImageSegmenter.createFromOptions(this.context, options);
        }
        catch (Exception exception) {
            return null;
        }
    }

    public final void init() {
        // compareAndSet turns a second call into a no-op until release clears the flag. Because
        // the flag is set before the models exist, a frame arriving during init finds null models,
        // and processFrame tolerates that.
        if (!this.initialized.compareAndSet(false, true)) {
            return;
        }
        // Prefer the GPU delegate and fall back to the CPU when it cannot be created.
        HandLandmarker gpuHandLandmarker = this.createHandLandmarker(Delegate.GPU);
        this.handLandmarker = gpuHandLandmarker != null ? gpuHandLandmarker : this.createHandLandmarker(Delegate.CPU);
        PoseLandmarker gpuPoseLandmarker = this.createPoseLandmarker(Delegate.GPU);
        this.poseLandmarker = gpuPoseLandmarker != null ? gpuPoseLandmarker : this.createPoseLandmarker(Delegate.CPU);
        ImageSegmenter gpuImageSegmenter = this.createImageSegmenter(Delegate.GPU);
        // If both delegates fail, the field stays null and processFrame skips that model on every
        // frame.
        this.imageSegmenter = gpuImageSegmenter != null ? gpuImageSegmenter : this.createImageSegmenter(Delegate.CPU);
    }

    private final Bitmap transformBitmap(Bitmap bitmap, int rotationDegrees, boolean mirror) {
        // Downscale to a width of 320 pixels before rotating and mirroring.
        float scale = 320.0F / Math.max(bitmap.getWidth(), 1);
        // Example: a 1280x720 frame gives scale 0.25, so 320x180, and a 90-degree rotation then
        // yields 180x320. Math.max avoids dividing by a zero width.
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        if (rotationDegrees != 0) {
            matrix.postRotate(rotationDegrees);
        }

        // Mirroring comes after rotation, so it flips the already rotated image horizontally.
        if (mirror) {
            matrix.postScale(-1.0F, 1.0F);
        }

        // With a matrix, createBitmap moves the transformed bounds back to the origin, and true
        // asks for the source to be filtered while scaling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public final void processFrame(Bitmap frameBitmap, int rotationDegrees, boolean mirror, long timestampMs) {
        // Frames are dropped while the engine is not initialised or while another frame is still
        // in progress.
        if (this.initialized.get() && this.processing.compareAndSet(false, true)) {
            try {
                Bitmap normalized = this.transformBitmap(frameBitmap, rotationDegrees, mirror);
                MPImage mpImage = new BitmapImageBuilder(normalized).build();
                double t = timestampMs / 1000.0D;
                // Example: timestamps of 1000 and 1033 ms give dt 0.033. Frames 5 ms apart clamp
                // to 0.010, and a 2 s gap clamps to 0.25, which keeps velocities from spiking
                // through division by a near-zero step.
                float dt = RangesKt.coerceIn((float) (t - this.prevTimeSec), 0.010F, 0.25F);
                ++this.frameCounter;
                List<TrackedHand> hands = new ArrayList<>();
                List<List<NormalizedLandmark>> rawHandLandmarks = null;
                HandLandmarkerResult handLandmarkerResult = this.handLandmarker != null ? this.handLandmarker.detectForVideo(mpImage, timestampMs) : null;
                if (handLandmarkerResult != null) {
                    rawHandLandmarks = handLandmarkerResult.landmarks();
                }

                if (rawHandLandmarks == null) {
                    rawHandLandmarks = Collections.emptyList();
                }

                for (int i = 0; i < rawHandLandmarks.size(); i++) {
                    List<NormalizedLandmark> handRaw = rawHandLandmarks.get(i);
                    // Results with fewer than 21 landmarks are skipped, and their slot's previous
                    // palm is left unchanged.
                    if (handRaw.size() >= 21) {
                        List<Vec2> landmarks = new ArrayList<>(21);

                        for (int index = 0; index < 21; ++index) {
                            // handFilters[i] requires at most two results, which matches the
                            // two-hand limit set on the detector.
                            Pair<Float, Float> filtered = this.handFilters[i][index].filter(handRaw.get(index).x(), handRaw.get(index).y(), t);
                            landmarks.add(new Vec2(filtered.getFirst(), filtered.getSecond()));
                        }

                        Vec2 wrist = landmarks.get(0);
                        // Palm centre lies between the wrist and the middle finger base.
                        Vec2 palm = new Vec2((wrist.getX() + landmarks.get(9).getX()) * 0.5F, (wrist.getY() + landmarks.get(9).getY()) * 0.5F);
                        // Velocity is in normalized image units per second. For example, a palm
                        // moving 0.02 in x over dt 0.04 gives dx 0.5. With no previous palm, both
                        // components are 0.
                        float dx = this.prevPalm[i] != null ? (palm.getX() - this.prevPalm[i].getX()) / dt : 0.0F;
                        float dy = this.prevPalm[i] != null ? (palm.getY() - this.prevPalm[i].getY()) / dt : 0.0F;
                        float speed = (float) Math.hypot(dx, dy);
                        this.prevPalm[i] = palm;
                        hands.add(new TrackedHand(landmarks, palm, wrist, landmarks.get(8), dx, dy, speed));
                    }
                }

                // Only a completely empty result clears both slots. If two hands drop to one, slot
                // 1 keeps its old palm, and its next velocity is measured from that position.
                if (rawHandLandmarks.isEmpty()) {
                    this.prevPalm[0] = null;
                    this.prevPalm[1] = null;
                }

                // Starts from the previous snapshot's values, so they carry over on frames where
                // pose is skipped or not found.
                Vec2 leftEye = this.latestState.get().getLeftEye();
                Vec2 rightEye = this.latestState.get().getRightEye();
                Vec2 bodyCenter = this.latestState.get().getBodyCenter();
                // Pose is refreshed only on every second frame.
                if (this.needPose && this.frameCounter % 2L == 0L) {
                    // frameCounter is incremented before this test, so the first processed frame
                    // (count 1) skips pose and frames 2, 4, 6 and so on run it.
                    PoseLandmarker poseLandmarker = this.poseLandmarker;
                    PoseLandmarkerResult poseLandmarkerResult = poseLandmarker != null ? poseLandmarker.detectForVideo(mpImage, timestampMs) : null;
                    List<NormalizedLandmark> poseList = null;
                    if (poseLandmarkerResult != null) {
                        List<List<NormalizedLandmark>> poses = poseLandmarkerResult.landmarks();
                        if (poses != null) {
                            poseList = poses.isEmpty() ? null : poses.get(0);
                        }
                    }

                    // At least 25 points are needed because index 24 is the highest one read.
                    // Fewer points, or no pose at all, keeps the carried-over values.
                    if (poseList != null && poseList.size() >= 25) {
                        leftEye = new Vec2(poseList.get(2).x(), poseList.get(2).y());
                        rightEye = new Vec2(poseList.get(5).x(), poseList.get(5).y());
                        // Average of both shoulders and both hips.
                        bodyCenter = new Vec2((poseList.get(11).x() + poseList.get(12).x() + poseList.get(23).x() + poseList.get(24).x()) * 0.25F, (poseList.get(11).y() + poseList.get(12).y() + poseList.get(23).y() + poseList.get(24).y()) * 0.25F);
                    }
                }

                SegmentationMaskData mask = this.latestState.get().getMask();
                // With no segmenter, or while segmentation is switched off, the previous mask is
                // reused unchanged.
                if (this.needSegmentation && this.imageSegmenter != null) {
                    ImageSegmenterResult imageSegmenterResult = this.imageSegmenter.segmentForVideo(mpImage, timestampMs);
                    Optional<List<MPImage>> confidenceMasks = imageSegmenterResult != null ? imageSegmenterResult.confidenceMasks() : null;
                    if (confidenceMasks != null && confidenceMasks.isPresent() && !confidenceMasks.get().isEmpty()) {
                        List<MPImage> masks = confidenceMasks.get();
                        MPImage maskImage = masks.size() > 1 ? masks.get(1) : masks.get(0);
                        int width = maskImage.getWidth();
                        int height = maskImage.getHeight();
                        FloatBuffer floatBuffer = ByteBufferExtractor.extract(maskImage).asFloatBuffer();
                        byte[] rgba = new byte[width * height];

                        for (int idx = 0; idx < width * height; ++idx) {
                            // Each confidence is clamped to 0..1 and scaled to 0..255 with
                            // truncation, so 0.5 becomes 127. Values above 127 are stored as
                            // negative Java bytes (255 reads as -1), so readers must apply & 0xFF.
                            rgba[idx] = (byte) ((int) (RangesKt.coerceIn(floatBuffer.get(idx), 0.0F, 1.0F) * 255.0F));
                        }

                        ++this.maskVersion;
                        mask = new SegmentationMaskData(width, height, rgba, this.maskVersion);
                    }
                }

                // Runs only after every earlier step succeeds. An exception skips this update and
                // the published state, although palm positions already updated in this frame
                // remain.
                this.prevTimeSec = t;
                this.latestState.set(new AiFrameState(timestampMs, hands, leftEye, rightEye, bodyCenter, mask));
                // The transformed copy is recycled only when it is a separate bitmap, because
                // recycling the caller's frame would break it.
                if (normalized != frameBitmap) {
                    normalized.recycle();
                }
            }
            catch (Exception e) {
            }
            finally {
                // Cleared in finally so that an exception cannot leave the engine refusing every
                // later frame.
                this.processing.set(false);
            }
        }
    }

    /**
     * Waits for a frame still being processed and holds the processing flag, so no frame runs on
     * closed models. Each close is guarded separately so one failure does not skip the others.
     * Clearing initialized lets init run again.
     */
    public final void release() {
        while (!this.processing.compareAndSet(false, true)) {
            Thread.yield();
        }
        try {
            HandLandmarker handLandmarker = this.handLandmarker;
            if (handLandmarker != null) {
                handLandmarker.close();
            }
        }
        catch (Exception e) {
        }

        try {
            PoseLandmarker poseLandmarker = this.poseLandmarker;
            if (poseLandmarker != null) {
                poseLandmarker.close();
            }
        }
        catch (Exception e) {
        }

        try {
            ImageSegmenter imageSegmenter = this.imageSegmenter;
            if (imageSegmenter != null) {
                imageSegmenter.close();
            }
        }
        catch (Exception e) {
        }

        // The closed models stay in their fields until init replaces them, and processFrame does
        // not touch them while initialized is false.
        this.initialized.set(false);
        this.processing.set(false);
    }
}
