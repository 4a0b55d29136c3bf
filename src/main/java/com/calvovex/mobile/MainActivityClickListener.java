/*
 * Routes a view click to one of thirteen static MainActivity handlers, chosen by the selector
 * fixed at construction, so one listener class serves every button. The clicked view is passed
 * through unchanged, along with the stored activity.
 */
package com.calvovex.mobile;

import android.view.View;

public final class MainActivityClickListener implements View.OnClickListener {
    /**
     * Set once in the constructor, so a given instance always dispatches to the same handler.
     */
    public final int selector;
    public final MainActivity activity;

    public MainActivityClickListener(MainActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selectors 0 to 11 map one to one to their handlers. Any other value, for example 12 or a
        // negative number, falls to the default, so an unexpected selector becomes a sound toggle.
        switch (this.selector) {
            case 0:
                MainActivity.onConnectToggleClick(this.activity, view);
                return;
            case 1:
                MainActivity.onBatteryDimClick(this.activity, view);
                return;
            case 2:
                MainActivity.onBatteryRestoreClick(this.activity, view);
                return;
            case 3:
                MainActivity.onCheckUpdateClick(this.activity, view);
                return;
            case 4:
                MainActivity.onConnectPanelClick(this.activity, view);
                return;
            case 5:
                MainActivity.onDiscoverClick(this.activity, view);
                return;
            case 6:
                MainActivity.onQrScanClick(this.activity, view);
                return;
            case 7:
                MainActivity.onBurstClick(this.activity, view);
                return;
            case 8:
                MainActivity.toggleFrontCamera(this.activity, view);
                return;
            case 9:
                MainActivity.onMirrorClick(this.activity, view);
                return;
            case 10:
                MainActivity.onQualityClick(this.activity, view);
                return;
            case 11:
                MainActivity.onRecordClick(this.activity, view);
                return;
            default:
                MainActivity.toggleSound(this.activity, view);
        }
    }
}
