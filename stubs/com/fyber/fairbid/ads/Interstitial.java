package com.fyber.fairbid.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.ads.interstitial.InterstitialListener;

/**
 * Stand-in for the FairBid SDK's interstitial ads. Ad services are not rebuilt: every request is
 * answered as unavailable, unless a test's own call to setFill gives it a fill; then the request
 * is answered as available, and show reports the ad shown, then hidden.
 */
public class Interstitial {
    public static final Interstitial INSTANCE = new Interstitial();
    private static InterstitialListener listener;
    private static boolean fill;

    /** For tests only: whether requests are filled. */
    public static void setFill(boolean filled) {
        fill = filled;
    }

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    /**
     * Does nothing here; in the SDK it stops the automatic request for that placement.
     */
    public static void disableAutoRequesting(String placementId) {
    }

    public static void request(String placementId) {
        // onRequestStart and onClick are never called here; the SDK calls onRequestStart as a
        // request begins.
        post(() -> {
            if (fill) {
                listener.onAvailable(placementId);
            } else {
                listener.onUnavailable(placementId);
            }
        });
    }

    public static void show(String placementId, Activity activity) {
        post(() -> {
            if (!fill) {
                listener.onShowFailure(placementId, new ImpressionData());
                return;
            }
            listener.onShow(placementId, new ImpressionData());
            listener.onHide(placementId);
        });
    }

    private static void post(Runnable answer) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                answer.run();
            }
        });
    }
}
