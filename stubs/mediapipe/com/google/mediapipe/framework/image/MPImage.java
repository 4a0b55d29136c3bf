/*
 * Stand-in for MediaPipe tasks-vision, which no registry serves here. It runs no model: a run or
 * a test hands it what it reports (see the feed methods of HandLandmarker, PoseLandmarker and
 * ImageSegmenter). Only the members that AnimeAiEngine calls exist.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;
import java.nio.ByteBuffer;

/** An image: a camera Bitmap, or a float confidence mask of width x height values. */
public class MPImage {
    final Bitmap bitmap;
    final ByteBuffer buffer;
    private final int width;
    private final int height;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.buffer = null;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
    }

    /** A confidence mask; floats holds width * height values in row order. */
    public MPImage(int width, int height, float[] floats) {
        ByteBuffer b = ByteBuffer.allocate(floats.length * 4);
        b.asFloatBuffer().put(floats);
        this.bitmap = null;
        this.buffer = b;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
