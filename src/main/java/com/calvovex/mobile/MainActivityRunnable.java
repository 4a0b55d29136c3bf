/*
 * Lets code that accepts a Runnable start one of six argument-free MainActivity routines. The
 * selector given at construction picks the routine, and the stored activity is its only argument.
 */
package com.calvovex.mobile;

public final class MainActivityRunnable implements Runnable {
    public final int selector;
    public final MainActivity activity;

    public MainActivityRunnable(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Selectors 0 to 4 name their routines, and any other value runs showAlreadyLatest.
        switch (this.selector) {
            case 0:
                MainActivity.showTvConfirmation(this.activity);
                return;
            case 1:
                MainActivity.initAiEngine(this.activity);
                return;
            case 2:
                MainActivity.bindCameraFromStart(this.activity);
                return;
            case 3:
                MainActivity.discoverTvsOnLan(this.activity);
                return;
            case 4:
                MainActivity.runUpdateCheck(this.activity);
                return;
            default:
                MainActivity.showAlreadyLatest(this.activity);
        }
    }
}
