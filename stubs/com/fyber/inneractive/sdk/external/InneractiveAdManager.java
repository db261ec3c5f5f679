package com.fyber.inneractive.sdk.external;

/** Stand-in for the DT Exchange (Inneractive) SDK's settings; ad services are not rebuilt. */
public class InneractiveAdManager {
    private static int logLevel;
    private static boolean gdprConsent;
    private static boolean child;

    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void setGdprConsent(boolean consent) {
        gdprConsent = consent;
    }

    public static void currentAudienceIsAChild() {
        child = true;
    }
}
