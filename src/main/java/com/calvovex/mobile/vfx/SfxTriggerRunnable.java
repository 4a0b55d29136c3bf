package com.calvovex.mobile.vfx;

import com.calvovex.mobile.ai.SfxEvent;

/**
 * Runnable that AnimeSfxEngine.trigger starts on its own thread. Selector 11, the one trigger
 * passes, and any other value run runTrigger.
 */
public final class SfxTriggerRunnable implements Runnable {
    public final int selector;
    public final SfxEvent event;
    public final AnimeSfxEngine engine;

    public SfxTriggerRunnable(SfxEvent event, AnimeSfxEngine engine, int selector) {
        this.selector = selector;
        this.event = event;
        this.engine = engine;
    }

    @Override
    public void run() {
        switch (this.selector) {
            case 11:
            default:
                AnimeSfxEngine.runTrigger(this.event, this.engine);
        }
    }
}
