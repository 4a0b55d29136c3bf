package com.calvovex.mobile.ai;

import kotlin.Pair;

// Convenience wrapper for filtering a 2D point
public final class Point2DFilter {
    private final OneEuroFilter fx;
    private final OneEuroFilter fy;

    public Point2DFilter(float minCutoff, float beta) {
        // dCutoff keeps OneEuroFilter's default of 1.0.
        fx = new OneEuroFilter(minCutoff, beta, 1.0f);
        fy = new OneEuroFilter(minCutoff, beta, 1.0f);
    }

    /**
     * The defaults: minCutoff 1.6 and beta 0.06.
     */
    public Point2DFilter() {
        this(1.6f, 0.06f);
    }

    /**
     * Both axes get the same time value, so x and y stay in step.
     */
    public final Pair<Float, Float> filter(float x, float y, double timeSec) {
        return new Pair<>(fx.filter(x, timeSec), fy.filter(y, timeSec));
    }

    public final void reset() {
        fx.reset();
        fy.reset();
    }
}
