package com.fyber.inneractive.sdk.external;

/** Stand-in for the DT Exchange (Inneractive) SDK's settings; ad services are not rebuilt. */
public class InneractiveAdManager {
    public static void setLogLevel(int level) {
    }

    /**
     * Ignored here; the SDK records the consent.
     */
    public static void setGdprConsent(boolean consent) {
    }

    public static void currentAudienceIsAChild() {
    }
}
