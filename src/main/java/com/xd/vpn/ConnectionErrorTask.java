/*
 * Tears down a failed connection when run: an optional debug toast, stopping the VPN and tunnel,
 * the disconnected state and a warning toast, and resetting the start time and domain index. It
 * then sends a low-priority "err_ip" POST with the current IP and finally dismisses the
 * connection-check dialog.
 */
package com.xd.vpn;

import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;

class ConnectionErrorTask implements Runnable{
    final MainActivity mainActivity;

    ConnectionErrorTask(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
    @Override
    public void run() {
        if (mainActivity.debugMode) {
            Toast.makeText(mainActivity.getApplicationContext(), "+++> connection error", Toast.LENGTH_SHORT).show();
        }
        mainActivity.stopVpn();
        // A failure to stop the tunnel is swallowed, so the UI is still set to disconnected.
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception e) {
        }
        mainActivity.setDisconnected();
        mainActivity.showToast("warning", 5000, mainActivity.prefs.translate("ERROR"), mainActivity.prefs.translate("Try Again Click Connect"));
        MainActivity.connectStartTime = null;
        // This is reset before nextDomain(false) is called below, and that call picks the host for
        // the report.
        mainActivity.normalDomainIndex = 0;
        // Any exception while building the report is swallowed, so the dialog below is still
        // dismissed.
        try {
            AndroidNetworking.post(mainActivity.nextDomain(false))
                    .addBodyParameter("auth", mainActivity.buildRequestToken())
                    .addBodyParameter("command", "err_ip")
                    .addBodyParameter("package", mainActivity.getPackageName())
                    .addBodyParameter("version", String.valueOf(MainActivity.appVersion))
                    .addBodyParameter("username", mainActivity.getAndroidId())
                    .addBodyParameter("ip", mainActivity.currentIp)
                    .setPriority(Priority.LOW)
                    .build()
                    .getAsString(new EmptyResultListener(this));
        } catch (Exception e2) {
        }
        mainActivity.connectionCheckDialog.dismiss();
    }
}
