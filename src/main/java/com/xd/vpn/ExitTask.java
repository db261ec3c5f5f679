/*
 * Finishes the activity, then ends the process with status 0; any exception thrown on the way is
 * ignored.
 */
package com.xd.vpn;

class ExitTask implements Runnable {
    final MainActivity mainActivity;

    ExitTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        try {
            mainActivity.finish();
            System.exit(0);
        } catch (Exception e) {
        }
    }
}
