/*
 * This service extends Service, not VpnService as the OpenVPN core's service does, so no tunnel
 * interface is set up.
 */
package de.blinkt.openvpn.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import de.blinkt.openvpn.VpnProfile;

/**
 * Stand-in for the OpenVPN core's service, which no registry serves. A VPN engine is not rebuilt:
 * it opens a TCP connection to the profile's remote and reports connected if it opens, not
 * connected if not; it carries no traffic.
 */
public class OpenVPNService extends Service {
    static volatile VpnProfile pendingProfile;
    private Socket remote;

    /** The management interface. */
    public class Management {
        public void stopVPN(boolean replaceConnection) {
            closeRemote();
            VpnStatus.updateStateString("NOPROCESS", "", 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final Management management = new Management();

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = pendingProfile;
        pendingProfile = null;
        if (profile == null) {
            return START_NOT_STICKY;
        }
        closeRemote();
        new Thread(() -> connect(profile)).start();
        return START_NOT_STICKY;
    }

    private void connect(VpnProfile profile) {
        // Only CONNECTING, CONNECTED and NOPROCESS are reported here, while the OpenVPN core
        // passes through more states, such as AUTH and GET_CONFIG, before CONNECTED.
        VpnStatus.updateStateString("CONNECTING", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(profile.mServerName, profile.mServerPort), 5000);
            synchronized (this) {
                remote = socket;
            }
            VpnStatus.updateStateString("CONNECTED", profile.mServerName, 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        } catch (IOException | RuntimeException e) {
            VpnStatus.updateStateString("NOPROCESS", String.valueOf(e.getMessage()), 0, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
    }

    private synchronized void closeRemote() {
        if (remote != null) {
            try {
                remote.close();
            } catch (IOException ignored) {
            }
            remote = null;
        }
    }

    public Management getManagement() {
        return management;
    }

    /** Posts a notification with the given title and text. */
    public void showNotification(String title, String body, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("openvpn_bg", "VPN", NotificationManager.IMPORTANCE_LOW));
        manager.notify(1, new Notification.Builder(context, "openvpn_bg").setContentTitle(title).setContentText(body)
                .setSmallIcon(android.R.drawable.stat_sys_warning).build());
    }

    @Override
    public void onDestroy() {
        closeRemote();
        super.onDestroy();
    }
}
