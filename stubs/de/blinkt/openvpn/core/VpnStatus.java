package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the OpenVPN core's VpnStatus: it holds the status level. */
public class VpnStatus {
    public enum ConnectionStatus {
        LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_START, LEVEL_AUTH_FAILED, LEVEL_WAITING_FOR_USER_INPUT, UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String message, int resId, ConnectionStatus level);
    }

    private static volatile ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        // A new listener hears nothing until the next change of level here; the OpenVPN core
        // replays the last state to it at once.
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** Listeners hear of each change of level. */
    public static void updateStateString(String state, String message, int resId, ConnectionStatus newLevel) {
        ConnectionStatus old = level;
        level = newLevel;
        if (old != newLevel) {
            for (StateListener listener : listeners) {
                listener.updateState(state, message, resId, newLevel);
            }
        }
    }

    public static void logError(int resId) {
        // Written to Logcat here; the OpenVPN core adds it to its own in-app log.
        Log.e("VpnStatus", "error, resource " + resId);
    }

    public static boolean isConnected() {
        return level == ConnectionStatus.LEVEL_CONNECTED;
    }

    public static boolean isConnecting() {
        return level == ConnectionStatus.LEVEL_START || level == ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || level == ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
    }

    public static boolean isWaitingForUserInput() {
        return level == ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT;
    }

    /** Neither not connected nor failed to authenticate. */
    public static boolean isVPNActive() {
        return level != ConnectionStatus.LEVEL_NOTCONNECTED && level != ConnectionStatus.LEVEL_AUTH_FAILED;
    }

    public static boolean isNoNetwork() {
        return level == ConnectionStatus.LEVEL_NONETWORK;
    }
}
