package com.fyber.fairbid.ads;

import android.app.Activity;

/**
 * Stand-in for the FairBid SDK's rewarded ads. Ad services are not rebuilt, and no rewarded
 * listener is ever set by the app, so requests and shows have nothing to answer.
 */
public class Rewarded {
    public static void disableAutoRequesting(String placementId) {
    }

    /**
     * Does nothing here; the SDK requests a rewarded ad.
     */
    public static void request(String placementId) {
    }

    public static void show(String placementId, Activity activity) {
    }
}
