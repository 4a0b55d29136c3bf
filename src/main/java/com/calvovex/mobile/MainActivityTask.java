/*
 * Carries one string and, when run, passes it with the stored activity to one of seven
 * MainActivity routines. The selector fixed at construction picks which routine runs.
 */
package com.calvovex.mobile;

public final class MainActivityTask implements Runnable {
    public final int selector;
    public final String text;
    public final MainActivity activity;

    public MainActivityTask(MainActivity activity, String text, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        // Selectors 0 to 5 name their routines. Selector 6 and every other value reach the
        // default, connectWithPinOrIp.
        switch (this.selector) {
            case 0:
                MainActivity.showPinNotFound(this.activity, this.text);
                return;
            case 1:
                MainActivity.connectFromQr(this.activity, this.text);
                return;
            case 2:
                MainActivity.showActiveMove(this.activity, this.text);
                return;
            case 3:
                MainActivity.showConnectedStatus(this.activity, this.text);
                return;
            case 4:
                MainActivity.handleTvRemoteCommand(this.activity, this.text);
                return;
            case 5:
                MainActivity.showDisconnectedStatus(this.activity, this.text);
                return;
            default:
                MainActivity.connectWithPinOrIp(this.activity, this.text);
        }
    }

    /**
     * Selector 6 has no case of its own, so a task built with this constructor always runs
     * connectWithPinOrIp.
     */
    public MainActivityTask(MainActivity activity, String text) {
        this.selector = 6;
        this.text = text;
        this.activity = activity;
    }
}
