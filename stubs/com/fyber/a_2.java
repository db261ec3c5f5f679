package com.fyber;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.FairBidListener;

/**
 * Stand-in for the FairBid SDK entry point, under the name its callers use. Ad services are not
 * rebuilt: starting always succeeds, and the ads answer as the stand-in Interstitial says.
 */
public class a_2 {
    private FairBidListener listener;

    /** configureForAppId(appId) */
    public static a_2 b(String appId) {
        return new a_2();
    }

    /** enableLogs() */
    public a_2 d() {
        return this;
    }

    /** withFairBidListener(listener) */
    public a_2 k(FairBidListener listener) {
        this.listener = listener;
        return this;
    }

    /** start(activity) */
    public void j(Activity activity) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::mediationStarted);
        }
    }
}
