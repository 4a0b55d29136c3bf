/*
 * Smooths one noisy scalar stream with an adaptive low-pass filter. It estimates the signal's rate
 * of change, smooths that estimate, and raises the cutoff frequency as the rate grows, so fast
 * motion lags less and slow motion is smoothed more. Its state is the last time, value and
 * derivative.
 */
package com.calvovex.mobile.ai;

import kotlin.ranges.RangesKt;

public final class OneEuroFilter {

    private final float minCutoff;
    private final float beta;
    private final float dCutoff;
    private double lastTimeSec;
    private float lastX;
    private float lastDx;

    // The defaults: minCutoff 1.4, beta 0.045 and dCutoff 1.0.
    public OneEuroFilter() {
        this(1.4F, 0.045F, 1.0F);
    }

    public OneEuroFilter(float minCutoff, float beta, float dCutoff) {
        this.minCutoff = minCutoff;
        this.beta = beta;
        this.dCutoff = dCutoff;
        this.lastTimeSec = -1.0D;
    }

    // Smoothing factor of a low-pass filter with the given cutoff frequency.
    private final float alpha(float cutoff, float dt) {
        // Example: cutoff 1.4 and dt 0.033 give tau of about 0.114 and alpha of about 0.225, so a
        // new sample gets about 22.5% of the weight.
        float tau = 1.0F / (cutoff * 6.2831855F);
        return 1.0F / (tau / dt + 1.0F);
    }

    public final float filter(float value, double timeSec) {
        // The first sample, or one that is not newer than the last, restarts the filter.
        if (!(this.lastTimeSec < 0.0D) && !(timeSec <= this.lastTimeSec)) {
            float dt = RangesKt.coerceIn((float) (timeSec - this.lastTimeSec), 0.001F, 0.250F);
            this.lastTimeSec = timeSec;
            float dx = (value - this.lastX) / dt;
            float ad = this.alpha(this.dCutoff, dt);
            this.lastDx = ad * dx + (1.0F - ad) * this.lastDx;
            // With the defaults, a smoothed rate of 10 units per second raises the cutoff from 1.4
            // to 1.85.
            float cutoff = this.minCutoff + this.beta * Math.abs(this.lastDx);
            float ax = this.alpha(cutoff, dt);
            this.lastX = ax * value + (1.0F - ax) * this.lastX;
            return this.lastX;
        } else {
            this.lastX = value;
            this.lastDx = 0.0F;
            this.lastTimeSec = timeSec;
            return value;
        }
    }

    /**
     * Only the time is cleared, and the next filter call takes the restart branch, which
     * overwrites the old value and derivative.
     */
    public final void reset() {
        this.lastTimeSec = -1.0D;
    }
}
