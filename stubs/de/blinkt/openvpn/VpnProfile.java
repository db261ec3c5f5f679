package de.blinkt.openvpn;

/**
 * Stand-in for the OpenVPN core's VpnProfile, which no registry serves, with the fields its callers
 * set, and the remote that the profile's config names.
 */
public class VpnProfile {
    public String mName;
    /** Flags the app sets; the stand-in engine carries no traffic, so it only keeps them. */
    public boolean d0;
    public boolean M;
    public boolean mBlockIPv4;
    public boolean mBlockIPv6;
    public String mServerName;
    public int mServerPort = 1194;
}
