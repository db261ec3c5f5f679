package dev.dev7.lib.v2ray;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES;

/**
 * Stand-in for the V2Ray library's controller, which no registry serves. A VPN engine is not
 * rebuilt: V2rayService connects to the server that the config names, and each change of state
 * is broadcast as the library does.
 */
public class V2rayController {
    private static volatile CONNECTION_STATES state = CONNECTION_STATES.DISCONNECTED;

    public static void init(Context context, int iconResId, String appName) {
    }

    public static void startV2ray(Context context, String remark, String routing, String config, ArrayList<String> blockedApps) {
        // Only the config is passed on; the remark, routing and blocked apps are ignored here,
        // though the library applies them.
        context.startService(new Intent(context, V2rayService.class).putExtra("config", config));
    }

    public static void stopV2ray(Context context) {
        context.stopService(new Intent(context, V2rayService.class));
    }

    public static CONNECTION_STATES getConnectionState() {
        return state;
    }

    static void setState(Context context, CONNECTION_STATES newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        context.sendBroadcast(new Intent("V2RAY_SERVICE_STATICS_INTENT").putExtra("CONNECTION_STATE_EXTRA", newState));
    }
}
