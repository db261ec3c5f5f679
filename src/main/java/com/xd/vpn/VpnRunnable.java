/*
 * Runs MainActivity.onPauseCleanup, so that cleanup can be passed anywhere a Runnable is accepted.
 */
package com.xd.vpn;

class VpnRunnable implements Runnable {
    final MainActivity mainActivity;

    VpnRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.onPauseCleanup();
    }
}
