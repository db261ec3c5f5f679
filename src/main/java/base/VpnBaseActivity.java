/*
 * Ties this activity's lifetime to the OpenVPN service and its status feed. onCreate binds the
 * service and adds a status listener, and onDestroy removes the listener and then unbinds. Each
 * status change moves to the UI thread and becomes one call on whichever StateListener is set at
 * that moment. loadConfig fills the one VpnProfile from the first remote line of the text that
 * decryptConfig returns.
 */
package base;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.appcompat.app.AppCompatActivity;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

/**
 * Base of the VPN screen: binds the OpenVPN service while the activity lives, makes the profile
 * from the server's config, and tells its StateListener of each OpenVPN status level.
 */
public abstract class VpnBaseActivity extends AppCompatActivity {
    /**
     * Static, so every instance and other classes share it. It stays null until the bind completes
     * in onServiceConnected, which happens after bindService returns, so callers must check it.
     */
    public static OpenVPNService openVpnService;

    public interface StateListener {
        void onWaiting();

        void onAuthFailed();

        void onConnectClose();

        void onUnknown();

        void onIdle();

        void onConnecting();

        void onConnected();
    }

    private final VpnProfile profile = new VpnProfile();
    private StateListener stateListener;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            openVpnService = ((OpenVPNService.LocalBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            openVpnService = null;
        }
    };

    /**
     * Kept in a field so that onDestroy removes the same instance onCreate added; a new lambda
     * would not match. Status callbacks can arrive off the main thread, so they hop through
     * runOnUiThread before any listener runs.
     */
    private final VpnStatus.StateListener statusListener = (state, message, resId, level) -> runOnUiThread(() -> onStatus(level));

    /**
     * Must return plain config text with one directive per line, because loadConfig splits it on
     * newlines.
     */
    public abstract String decryptConfig(String data);

    public abstract Intent getMainIntent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindService(new Intent(this, OpenVPNService.class), connection, Context.BIND_AUTO_CREATE);
        VpnStatus.addStateListener(statusListener);
    }

    @Override
    protected void onDestroy() {
        VpnStatus.removeStateListener(statusListener);
        unbindService(connection);
        super.onDestroy();
    }

    public VpnProfile getProfile() {
        return profile;
    }

    /** Decrypts the server's OpenVPN config and takes its remote into the profile. */
    public void loadConfig(String config) {
        for (String line : decryptConfig(config).split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 2 && words[0].equals("remote")) {
                profile.mServerName = words[1];
                if (words.length >= 3) {
                    profile.mServerPort = Integer.parseInt(words[2]);
                }
                return;
            }
        }
        throw new IllegalArgumentException("The config names no remote");
    }

    public void setStateListener(StateListener listener) {
        stateListener = listener;
    }

    public void clearStateListener() {
        stateListener = null;
    }

    private void onStatus(VpnStatus.ConnectionStatus level) {
        // Read once so the check and the call see the same listener. When no listener is set,
        // status changes are dropped.
        StateListener listener = stateListener;
        if (listener == null) {
            return;
        }
        // The start level and both connecting levels map to onConnecting, and no network and
        // paused both map to onIdle. Any level not listed here goes to onUnknown.
        switch (level) {
            case LEVEL_CONNECTED:
                listener.onConnected();
                break;
            case LEVEL_START:
            case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
            case LEVEL_CONNECTING_SERVER_REPLIED:
                listener.onConnecting();
                break;
            case LEVEL_WAITING_FOR_USER_INPUT:
                listener.onWaiting();
                break;
            case LEVEL_AUTH_FAILED:
                listener.onAuthFailed();
                break;
            case LEVEL_NOTCONNECTED:
                listener.onConnectClose();
                break;
            case LEVEL_NONETWORK:
            case LEVEL_VPNPAUSED:
                listener.onIdle();
                break;
            default:
                listener.onUnknown();
        }
    }
}
