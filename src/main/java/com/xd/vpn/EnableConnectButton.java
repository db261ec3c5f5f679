/*
 * Re-enables the Connection_VPN_Manager view and sets its alpha back to 1 when run, so it is
 * clickable and fully opaque.
 */
package com.xd.vpn;

import ne.virtuals.network.R;

class EnableConnectButton implements Runnable {
    final MainActivity mainActivity;

    EnableConnectButton(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        mainActivity.findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
    }
}
