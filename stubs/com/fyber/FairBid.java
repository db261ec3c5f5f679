package com.fyber;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.FairBidListener;

/**
 * Stand-in for the FairBid SDK entry point. Ad services are not rebuilt: starting always succeeds,
 * and the ads answer as the stand-in Interstitial says.
 */
public class FairBid {
    private FairBidListener listener;

    public static FairBid configureForAppId(String appId) {
        return new FairBid();
    }

    public FairBid enableLogs() {
        return this;
    }

    public FairBid withFairBidListener(FairBidListener listener) {
        this.listener = listener;
        return this;
    }

    public void start(Activity activity) {
        if (listener != null) {
            // No mediated network is started here, so onNetworkStarted and onNetworkFailedToStart
            // are never called, unlike the SDK.
            new Handler(Looper.getMainLooper()).post(listener::mediationStarted);
        }
    }
}
