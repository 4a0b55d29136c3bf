package com.calvovex.mobile.vfx;

import kotlin.jvm.functions.Function2;

/**
 * Two-argument sampler (sample index, elapsed seconds) that AnimeSfxEngine.buildPcm reads. The
 * selector picks the AnimeSfxEngine sample method.
 */
public final class SfxSampler implements Function2 {
    public final int selector;

    public SfxSampler(int selector) {
        this.selector = selector;
    }

    @Override
    public final Object invoke(Object index, Object seconds) {
        int n = ((Number) index).intValue();
        double d = ((Number) seconds).doubleValue();
        switch (this.selector) {
            case 16:
                return AnimeSfxEngine.sampleKatanaSlash(n, d);
            case 17:
                return AnimeSfxEngine.sampleOrbHum(n, d);
            case 18:
                return AnimeSfxEngine.sampleDomainShatter(n, d);
            case 19:
                return AnimeSfxEngine.sampleChidori(n, d);
            case 20:
                return AnimeSfxEngine.sampleIaidoFlash(n, d);
            case 21:
                return AnimeSfxEngine.sampleJudgementCut(n, d);
            case 22:
                return AnimeSfxEngine.sampleExplosion(n, d);
            // Selector 23 and any value not listed above end here.
            default:
                return AnimeSfxEngine.sampleMegaBeam(n, d);
        }
    }
}
