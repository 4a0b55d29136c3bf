package com.calvovex.mobile.ai;

import kotlin.jvm.internal.DefaultConstructorMarker;

import kotlin.Pair;

// Convenience wrapper for filtering a 2D point
public final class Point2DFilter {
    private final OneEuroFilter fx;
    private final OneEuroFilter fy;

    public Point2DFilter(float minCutoff, float beta) {
        fx = new OneEuroFilter(minCutoff, beta, 0.0f, 4, null);
        fy = new OneEuroFilter(minCutoff, beta, 0.0f, 4, null);
    }

    public Point2DFilter() {
        this(0, 0, 3, null);
    }

    /**
     * Bit 0 of n swaps in minCutoff 1.6 and bit 1 swaps in beta 0.06. The no-argument constructor
     * passes 3, so it takes both defaults.
     */
    public Point2DFilter(final float minCutoff, final float beta, final int n, final DefaultConstructorMarker defaultConstructorMarker) {
        this((n & 0x1) != 0 ? 1.6f : minCutoff, (n & 0x2) != 0 ? 0.06f : beta);
    }

    /**
     * Both axes get the same time value, so x and y stay in step.
     */
    public final Pair<Float, Float> filter(final float n, final float n2, final double n3) {
        return new Pair<Float, Float>(fx.filter(n, n3), fy.filter(n2, n3));
    }

    public final void reset() {
        fx.reset();
        fy.reset();
    }
}
