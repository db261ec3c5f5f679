package de.blinkt.openvpn;

/**
 * Stand-in for the OpenVPN core's VpnProfile, which no registry serves, with the field names its
 * callers use, and the remote that the profile's config names.
 */
public class VpnProfile {
    /** mName */
    public String d;
    /** Flags the app sets; the stand-in engine carries no traffic, so it only keeps them. */
    public boolean d0;
    public boolean M;
    public boolean A;
    public boolean z;
    public String mServerName;
    public int mServerPort = 1194;
}
