package dev.dev7.lib.v2ray.utils;

/** Stand-in for the V2Ray library's constants. */
public class V2rayConstants {
    public enum CONNECTION_STATES {
        CONNECTED, CONNECTING, DISCONNECTED
    }
}
