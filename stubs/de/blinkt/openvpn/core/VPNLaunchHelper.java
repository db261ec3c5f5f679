package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;

import de.blinkt.openvpn.VpnProfile;

/** Stand-in for the OpenVPN core's VPNLaunchHelper. */
public class VPNLaunchHelper {
    /** Hands the profile to the OpenVPN service and starts it. */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        OpenVPNService.pendingProfile = profile;
        VpnStatus.updateStateString("START", "", 0, VpnStatus.ConnectionStatus.LEVEL_START);
        context.startService(new Intent(context, OpenVPNService.class));
    }
}
