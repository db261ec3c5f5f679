/*
 * Drives MainActivity's ad flow from the interstitial SDK callbacks. onAvailable stores the shared
 * Interstitial.INSTANCE in the field for its placement and runs the matching setup method. When
 * "Max_Show_Ads" is on (default true), it also shows an ad at once. onUnavailable clears that
 * field and adShown. Both callbacks report the event through sendAdCondition and, when an ad
 * action is pending, clear adProgressActive and call scheduleAdAfterDelay. The other callbacks
 * only log.
 */
package com.xd.vpn;

import android.util.Log;
import android.widget.Toast;

import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.skydoves.progressview.ProgressView;

import ne.virtuals.network.R;

/**
 * Interstitial listener whose placement, fixed at construction, decides which MainActivity field
 * and setup method it drives. "Full_Spl" uses the splash pair.
 */
class InterstitialAdListener implements InterstitialListener {
    final MainActivity mainActivity;
    final String placement;

    InterstitialAdListener(MainActivity mainActivity, String placement) {
        this.mainActivity = mainActivity;
        this.placement = placement;
    }

    @Override
    public void onAvailable(String placementId) {
        Log.e("----------->ADS", "onAvailable");
        if (placement.equals("Full_Spl")) {
            mainActivity.splashInterstitial = Interstitial.INSTANCE;
            mainActivity.setupSplashInterstitialListener();
        } else {
            mainActivity.adInterstitial = Interstitial.INSTANCE;
            mainActivity.setupInterstitialListener();
        }
        if (mainActivity.debugMode) {
            Toast.makeText(mainActivity.getApplicationContext(), "+++> FairBid interstitial onAvailable", Toast.LENGTH_SHORT).show();
        }
        // The placement shown depends on which dialog is open, not on this listener's placement:
        // connection-check gives "Full_Ac", disconnect gives "Full_Dc", and neither gives
        // "Full_Spl".
        if (mainActivity.prefs.settings.getBoolean("Max_Show_Ads", true)) {
            if (mainActivity.connectionCheckDialog != null && mainActivity.connectionCheckDialog.isShowing()) {
                // Drops every pending callback and message on mainHandler, not only ad work,
                // before the bar is pinned at 99 percent; the same removal runs again after the
                // update.
                mainActivity.mainHandler.removeCallbacksAndMessages(null);
                ((ProgressView) mainActivity.connectionCheckDialog.findViewById(R.id.custom_progressbar)).setLabelText("%99");
                ((ProgressView) mainActivity.connectionCheckDialog.findViewById(R.id.custom_progressbar)).setProgress(99f);
                mainActivity.mainHandler.removeCallbacksAndMessages(null);
                // The pending action is rescheduled only when all three pending fields are set and
                // pendingHandlers is non-empty; the ad below is shown either way.
                if (mainActivity.pendingAdAction != null && mainActivity.pendingHandlers.size() > 0 && mainActivity.pendingAdType != null) {
                    mainActivity.adProgressActive = false;
                    mainActivity.scheduleAdAfterDelay();
                }
                mainActivity.showAdWithDelay(0, "Full_Ac", true);
            } else if (mainActivity.disconnectDialog != null && mainActivity.disconnectDialog.isShowing()) {
                // Same steps as the connection-check branch, applied to the disconnect dialog's
                // progress bar.
                mainActivity.mainHandler.removeCallbacksAndMessages(null);
                ((ProgressView) mainActivity.disconnectDialog.findViewById(R.id.custom_progressbar)).setLabelText("%99");
                ((ProgressView) mainActivity.disconnectDialog.findViewById(R.id.custom_progressbar)).setProgress(99f);
                mainActivity.mainHandler.removeCallbacksAndMessages(null);
                if (mainActivity.pendingAdAction != null && mainActivity.pendingHandlers.size() > 0 && mainActivity.pendingAdType != null) {
                    mainActivity.adProgressActive = false;
                    mainActivity.scheduleAdAfterDelay();
                }
                mainActivity.showAdWithDelay(0, "Full_Dc", true);
            } else {
                mainActivity.showAdWithDelay(0, "Full_Spl", true);
            }
        }
        // Logs the pending state after the branch above, whichever ad was shown.
        Log.e("==============>", String.valueOf(mainActivity.pendingAdAction) + " | " + String.valueOf(mainActivity.pendingHandlers) + " | " + mainActivity.pendingAdType);
        mainActivity.sendAdCondition("onAvailable");
    }

    @Override
    public void onRequestStart(String placementId, String auctionId) {
        Log.e("----------->ADS", "onRequestStart");
    }

    @Override
    public void onShow(String placementId, ImpressionData impressionData) {
        Log.e("----------->ADS", "onShow");
    }

    @Override
    public void onShowFailure(String placementId, ImpressionData impressionData) {
        Log.e("----------->ADS", "onShowFailure");
    }

    @Override
    public void onClick(String placementId) {
        Log.e("----------->ADS", "onClick");
    }

    @Override
    public void onHide(String placementId) {
        Log.e("----------->ADS", "onHide");
    }

    @Override
    public void onUnavailable(String placementId) {
        Log.e("----------->ADS", "onUnavailable");
        // Only the field for this listener's placement is cleared; the other field keeps its
        // interstitial.
        if (placement.equals("Full_Spl")) {
            mainActivity.splashInterstitial = null;
        } else {
            mainActivity.adInterstitial = null;
        }
        // adShown is reset whichever placement reports unavailable.
        mainActivity.adShown = false;
        if (mainActivity.debugMode) {
            Toast.makeText(mainActivity.getApplicationContext(), "+++> FairBid interstitial onUnavailable", Toast.LENGTH_SHORT).show();
        }
        mainActivity.sendAdCondition("onUnavailable");
        // Same pending-action check as in onAvailable, but it runs whether or not a dialog is
        // showing.
        if (mainActivity.pendingAdAction != null && mainActivity.pendingHandlers.size() > 0 && mainActivity.pendingAdType != null) {
            mainActivity.adProgressActive = false;
            mainActivity.scheduleAdAfterDelay();
        }
    }
}
