package de.blinkt.openvpn.core;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the OpenVPN core's VpnStatus, under the names its callers use: it holds the status level. */
public class k_2 {
    /** ConnectionStatus */
    public enum c_2 {
        LEVEL_CONNECTED, LEVEL_VPNPAUSED, LEVEL_CONNECTING_SERVER_REPLIED, LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK, LEVEL_NOTCONNECTED, LEVEL_START, LEVEL_AUTH_FAILED, LEVEL_WAITING_FOR_USER_INPUT, UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String message, int resId, c_2 level);
    }

    private static volatile c_2 level = c_2.LEVEL_NOTCONNECTED;
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    /** updateStateString(state, message, resId, level): listeners hear of each change of level. */
    public static void H(String state, String message, int resId, c_2 newLevel) {
        c_2 old = level;
        level = newLevel;
        if (old != newLevel) {
            for (StateListener listener : listeners) {
                listener.updateState(state, message, resId, newLevel);
            }
        }
    }

    /** logError(resId) */
    public static void n(int resId) {
        Log.e("VpnStatus", "error, resource " + resId);
    }

    /** Connected. */
    public static boolean i() {
        return level == c_2.LEVEL_CONNECTED;
    }

    /** Connecting. */
    public static boolean h() {
        return level == c_2.LEVEL_START || level == c_2.LEVEL_CONNECTING_NO_SERVER_REPLY_YET
                || level == c_2.LEVEL_CONNECTING_SERVER_REPLIED;
    }

    /** Waiting for user input. */
    public static boolean k() {
        return level == c_2.LEVEL_WAITING_FOR_USER_INPUT;
    }

    /** Active: neither not connected nor failed to authenticate. */
    public static boolean j() {
        return level != c_2.LEVEL_NOTCONNECTED && level != c_2.LEVEL_AUTH_FAILED;
    }

    /** No network. */
    public static boolean l() {
        return level == c_2.LEVEL_NONETWORK;
    }
}
