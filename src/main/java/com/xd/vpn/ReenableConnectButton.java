/*
 * Makes the Connection_VPN_Manager view clickable again and restores its full opacity when run,
 * the same steps as EnableConnectButton.
 */
package com.xd.vpn;

import ne.virtuals.network.R;

class ReenableConnectButton implements Runnable {
    final MainActivity mainActivity;

    ReenableConnectButton(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    @Override
    public void run() {
        mainActivity.findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        mainActivity.findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
    }
}
