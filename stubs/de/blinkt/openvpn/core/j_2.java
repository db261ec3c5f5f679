package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

/** Stand-in for the OpenVPN core's VPNLaunchHelper, under the names its callers use. */
public class j_2 {
    /** startOpenVpn(profile, context): hands the profile to the OpenVPN service and starts it. */
    public static void f(VpnProfile profile, Context context) {
        OpenVPNService.pendingProfile = profile;
        k_2.H("START", "", 0, k_2.c_2.LEVEL_START);
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
