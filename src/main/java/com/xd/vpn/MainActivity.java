/*
 * Drives the main VPN screen from start-up to disconnect. onCreate wires views, receivers and a
 * VPN state listener, then 2 s later posts an "initialize" request to a rotating API host; the
 * reply's settings and server list are stored, and a progress timer reveals the main layout. A
 * connect click runs through handleConnectClick, startConnecting and fetchServerConfig: a random
 * server is picked, its tunnel data decrypted and pinged, and the result reaches
 * startVpnWithConfig and startVpnService. The fields connectionState, lifecycleState, splashMode
 * and splashConnecting gate almost every step. The pendingAdAction / pendingHandlers /
 * pendingAdType trio lets an interstitial's show event cut a progress wait short.
 */
package com.xd.vpn;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import base.VpnBaseActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;
import com.bumptech.glide.Glide;
import com.fyber.FairBid;
import com.fyber.fairbid.ads.FairBidListener;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.mediation.MediatedNetwork;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.jetradarmobile.snowfall.SnowfallView;
import com.skydoves.progressview.ProgressView;
import com.squareup.picasso.Picasso;
import com.willy.ratingbar.ScaleRatingBar;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VPNLaunchHelper;
import de.blinkt.openvpn.core.VpnStatus;

import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import lifecycle.AppTracker;

import ne.virtuals.network.R;

import openvpn.security.traffic.Secrets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tunnel.TunnelManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import okhttp3.OkHttpClient;

import util.AdScreenHelper;
import util.CryptoHelper;

public class MainActivity extends VpnBaseActivity {

    /**
     * Moment the connect timeout loop first saw the "connecting" state. Null means not started
     * yet; startVpnService and onVpnConnected reset it, and secondsSince treats null as 900 s
     * elapsed.
     */
    public static Date connectStartTime;
    /**
     * Set to 2 in onCreate. Sent as "version" with every API request, and compared with the
     * store's version code in startUpdateFlow.
     */
    public static int appVersion;
    /**
     * Assigned in onCreate and not read within this class.
     */
    public static String appPackageName;
    /**
     * Set in onCreate and returned by getInstance. Static callbacks such as onRayStarted and the
     * V2Ray receiver reach the activity through it, so it points at the most recently created
     * MainActivity.
     */
    private static MainActivity instance;

    /**
     * Gives access to persisted settings and their editor, plus translate, applyLanguage,
     * randomInt and the crypto getters. Almost every decision in this class reads a
     * server-supplied value through it.
     */
    public MessageHelper prefs;

    /**
     * In-layout toast panel. showToast slides it in and hideToast slides it out; a click on it
     * calls hideSplashToast.
     */
    LinearLayout toastLayout;

    /**
     * Filled by requestConsentInfo and read again when the consent form result arrives.
     */
    private ConsentInformation consentInfo;

    BottomSheetDialog rewardDialog;
    /**
     * Always false here. When switched on, Toasts trace FairBid and connection steps on screen.
     */
    boolean debugMode = false;
    /**
     * True from an interstitial's onShow until its onHide. onPauseCleanup reads it so that an ad
     * taking the foreground is not treated as the user leaving, then resets it at the end of the
     * cleanup.
     */
    public boolean adShown = false;
    /**
     * True from onCreate and onResume until onDestroy. Every ad entry point returns at once while
     * it is false, so no ad is requested for a destroyed activity.
     */
    public boolean activityAlive = false;
    /**
     * Set when a system VPN-consent screen or the notification permission flow is opened. It stops
     * onPauseCleanup from killing a splash session or posting the "disconnected" notification
     * while that screen covers the activity.
     */
    private boolean permissionRequested = false;
    /**
     * Counts onResume calls for this instance; it is compared with maxResumeCount there.
     */
    private int resumeCount = 0;
    /**
     * Overwritten in onResume from max_count_run_onresume (default 8). When resumeCount reaches
     * it, restartApp relaunches the process.
     */
    private int maxResumeCount = 8;
    /**
     * Set before FairBid.start so that overlapping callers don't initialize twice. Cleared again
     * only when mediation fails to start.
     */
    private boolean fairBidStarted = false;

    /**
     * IP of the server last loaded in startVpnWithConfig. It is stored as real_ip when the checker
     * dialog opens and reported in the "err_ip" request when a connect times out.
     */
    String currentIp = "1.1.1.1";

    /**
     * Holds "connecting", "connected" or "disconnected", written by setConnecting, setConnected
     * and setDisconnected. The same string is passed to translate to fill the status text.
     */
    public String connectionState = "disconnect";
    /**
     * Set by onCheckerCompleted when a disconnect wait ends while the activity is paused. onResume
     * then runs handleDisconnectWhileResume 2 s later and clears it.
     */
    private boolean stopRequested = false;
    /**
     * "resume" or "pause". Each ping result handler checks it, and abandons the connect and stops
     * the tunnel if the user left the app meanwhile.
     */
    public String lifecycleState = "resume";

    /**
     * Full turn around the view's own center. Duration 1 s and infinite repeat are set in
     * onCreate; showConnectingUi starts it and the other two UI states cancel it.
     */
    private RotateAnimation spinAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

    /**
     * onPause posts runPauseCleanup on it 15 s ahead and onResume removes that post, so only a
     * pause lasting 15 s triggers the cleanup.
     */
    Handler pauseHandler = new Handler();

    /**
     * Copied in onCreate from the force_stop_other_vpn value that the previous initialize reply
     * stored. It enables the placeholder V2Ray session in startVpnFromCallback.
     */
    private boolean forceStopOtherVpn = false;

    /**
     * Kept so that showNotificationPermissionDialog can refuse to stack a second copy and
     * onNotificationContinue can dismiss it.
     */
    BottomSheetDialog notificationDialog;
    BottomSheetDialog disconnectDialog;
    BottomSheetDialog connectionCheckDialog;

    /**
     * hasInterstitialReady treats either of these two being non-null as an ad ready to show. The
     * interstitial listeners set them back to null on hide or on show failure.
     */
    Interstitial adInterstitial;
    Interstitial splashInterstitial;
    /**
     * The one deferred action an ad may cut short: onCheckerDone, onCheckerCompleted or the init
     * completion. It is set together with pendingHandlers and pendingAdType.
     */
    Runnable pendingAdAction = null;
    /**
     * Ad placement tied to pendingAdAction. The onShow handlers and the connect timeout only
     * reschedule when it is non-null.
     */
    String pendingAdType = null;
    /**
     * Handlers on which pendingAdAction is waiting. runPendingAdActions clears each one and
     * reposts the action with no delay, then replaces the list.
     */
    List<Handler> pendingHandlers = new ArrayList<>();

    /**
     * One of "xd_sh", "xd_tunnel", "xd_ray" or "openvpn". It picks the service path in
     * startVpnService and the section key in getProtocolKey.
     */
    private String vpnType = "xd_sh";
    /**
     * Set once a placeholder V2Ray session is started in startVpnFromCallback. While true,
     * onVpnConnected and onVpnDisconnected return immediately, so that session's events never
     * reach the UI.
     */
    boolean rayConfigImported = false;

    TextView rewardTitleText;
    ImageView rewardStatusIcon;
    Button rewardOkButton;
    Button rewardNoButton;

    /**
     * When non-null, onRewardClick shows the rewarded ad straight away instead of requesting one
     * and waiting.
     */
    private Rewarded rewardedAd;
    /**
     * Set when a splash-restart click showed an interstitial. The ad's onHide clears it and calls
     * stopVpn.
     */
    private boolean reconnectPending;

    /**
     * Line data drawn by pingChart; built in setupChartData and fed by addChartEntry.
     */
    private LineDataSet pingDataSet;
    private ImageView connectingIcon;
    private ImageView disconnectIcon;
    private ImageView connectIcon;

    private RadioGroup vpnTypeGroup;
    /**
     * Index of the highlighted card in the country strip. Only index 0 is free; other indexes need
     * the premium flag (see onCountryClick).
     */
    private int selectedCountry = 0;

    /**
     * Volley queue for the HTTP ping and for the post-connect reachability check. API calls go
     * through AndroidNetworking instead.
     */
    RequestQueue requestQueue;
    /**
     * Kept so that onDestroy can unregister the V2Ray state receiver.
     */
    private BroadcastReceiver v2rayReceiver;
    private AppUpdateManager updateManager;

    /**
     * X value for the next ping sample. It grows by one per sample and is never reset, so the
     * chart scrolls instead of redrawing from zero.
     */
    private int chartX = 0;
    private LineChart pingChart;

    /**
     * Main-thread handler for progress ticks and for Volley callbacks routed by runOnMain and
     * runWithLog.
     */
    Handler mainHandler = new Handler();

    /**
     * Set in startUpdateFlow when the store build is at least 10 version codes ahead. A cancelled
     * update flow then checks for updates again.
     */
    private boolean updateNeeded = false;
    /**
     * Retry limit for fetchServerConfig. Rewritten there to 5 in splash mode and 10 otherwise, and
     * shown as the denominator in updateFindingServer.
     */
    private int maxPingTries = 10;
    /**
     * Failed server tries in the current connect. Reset on a good ping, at connect start and when
     * the limit is reached.
     */
    private int pingAttempts = 0;

    /**
     * True while a VPN session is made during the splash screen. vibrate, showToast and the
     * connect timeout behave differently while it is set.
     */
    public boolean splashMode = false;
    /**
     * True while the tunnel started for the splash is still up behind a "disconnected" UI. stopVpn
     * then only updates the UI, and the next connect click first tears that tunnel down.
     */
    public boolean splashConnecting = false;
    /**
     * Drives the splash typewriter steps; initApp clears it before scheduling new steps.
     */
    Handler splashHandler = new Handler();
    /**
     * Holds the init completion; it is also registered in pendingHandlers so that a shown ad ends
     * the splash early.
     */
    Handler progressHandler = new Handler();

    /**
     * Encrypted API hosts used when no VPN is up. nextDomain decrypts them in turn.
     */
    private String[] normalDomains;
    /**
     * Encrypted API hosts used while this or another VPN is up.
     */
    private String[] vpnDomains;
    /**
     * Next position in normalDomains; the connect timeout resets it to 0.
     */
    int normalDomainIndex = 0;
    private int vpnDomainIndex = 0;
    /**
     * Host attempts allowed across both lists before nextDomain returns null. A successful API
     * response resets domainTries.
     */
    private int maxDomainTries = 6;
    int domainTries = 0;

    /**
     * Milliseconds added on each progress tick. It matches the 500 ms repost delay, so the bar
     * tracks real time.
     */
    private final int progressStep = 500;
    boolean backPressed = false;
    /**
     * Holds the 120 s forced splash disconnect. onConnectionButtonClick clears it so that a user
     * click replaces that timer.
     */
    Handler timeoutHandler = new Handler();
    /**
     * Holds checkRewardTimeout while a rewarded ad is loading.
     */
    Handler rewardTimeoutHandler = new Handler();
    /**
     * Shared by every startProgress run. Starting a new progress resets it, including for a bar
     * that is still ticking.
     */
    int progressElapsed = 0;
    /**
     * Drives ping chart sampling every 3 s; onDestroy removes its callbacks.
     */
    final Handler pingHandler = new Handler();
    /**
     * True while progress bars should keep advancing. Setting it false (ad shown, init done,
     * connect timeout) makes the next tick jump the bar to 100%.
     */
    boolean adProgressActive = false;

    private SnowfallView snowView;

    private Typewriter titleTypewriter;
    private LinearLayout splashLayout;
    private LinearLayout mainLayout;
    private TextView pingDetailsText;
    private ProgressView splashProgress;

    /**
     * Asks the consent platform for the current status. On success it loads the form if one is
     * needed; on failure it only logs. It runs at the end of every updateAdMobMetaData call.
     */
    private void requestConsentInfo() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInfo = UserMessagingPlatform.getConsentInformation(this);
        // The success and failure listeners are passed as method references; neither is called
        // synchronously here.
        consentInfo.requestConsentInfoUpdate(this, params,
                this::loadConsentForm,
                MainActivity::logFormError
        );
    }

    /**
     * Shows the consent form only when the platform reports one is required. The outcome, error or
     * not, arrives in onConsentFormResult.
     */
    private void loadConsentForm() {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                this, this::onConsentFormResult
        );
    }

    /**
     * Logs the code and message of a consent-info failure; nothing is retried.
     */
    private static void logFormError(FormError error) {
        Log.w("=======>",
                String.format("%s: %s",
                        error.getErrorCode(), error.getMessage()
                )
        );
    }

    /**
     * Logs any form error; the consent outcome is then read from consentInfo.
     */
    private void onConsentFormResult(FormError error) {
        if (error != null) {
            Log.w("=====>",
                    String.format("%s: %s",
                            error.getErrorCode(), error.getMessage()
                    )
            );
        }
        consentInfo.canRequestAds();
    }

    /**
     * Failure handler for the update-info query in requestInAppReview; it only logs.
     */
    private static void logConsentError(Exception e) {
        Log.e("===========>", e.toString());
    }

    private void dismissDisconnectDialog(View v) {
        disconnectDialog.dismiss();
    }

    /**
     * Installs a global interstitial listener. The FairBid listener slot is shared, so whichever
     * of this, setupSplashInterstitialListener or the InterstitialAdListener set in
     * showInterstitialRequest was installed last receives events.
     */
    final void setupInterstitialListener() {
        Interstitial.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onAvailable(String placement) {
            }

            @Override
            public void onUnavailable(String placement) {
            }

            @Override
            public void onRequestStart(String placement, String auctionId) {
            }

            // An impression means the user is watching an ad, so adShown suspends the pause
            // cleanup.
            @Override
            public void onShow(String placement, ImpressionData impressionData) {
                Log.d("===>", "Ad recorded an impression.");
                adShown = true;
                Log.e("==============>", pendingAdAction + " | " + pendingHandlers + " | " + pendingAdType);
                // All three pending fields set means a progress wait is running. Stopping the bar
                // and running the action 2 s later lets the ad replace the rest of the wait; for
                // example, a 60 s checker wait ends about 2 s after the ad appears.
                if (pendingAdAction != null && pendingHandlers.size() > 0 && pendingAdType != null) {
                    adProgressActive = false;
                    scheduleAdAfterDelay();
                }
                // Reports the ad event to the API with the device id and stored IP.
                sendAdCondition("onShow");
            }

            // Drops the ready ad so that hasInterstitialReady stops reporting it.
            @Override
            public void onShowFailure(String placement, ImpressionData impressionData) {
                Log.e("===>", "Ad failed to show fullscreen content.");
                adInterstitial = null;
                sendAdCondition("onShowFailure");
            }

            @Override
            public void onClick(String placement) {
                Log.d("===>", "Ad was clicked.");
            }

            // Runs when the ad closes. It ends a splash session by switching to splashConnecting
            // (stopVpn then only marks the UI disconnected) and finishes a reconnect started by
            // onConnectionButtonClick.
            @Override
            public void onHide(String placement) {
                Log.d("===>", "Ad dismissed fullscreen content.");
                adInterstitial = null;
                adShown = false;
                if (splashMode) {
                    splashMode = false;
                    splashConnecting = true;
                    stopVpn();
                }
                // reconnectPending comes from a splash-restart click that showed this ad. By now
                // splashConnecting was cleared, so this stopVpn really stops the engines.
                if (reconnectPending) {
                    reconnectPending = false;
                    stopVpn();
                }
            }
        });
    }

    /**
     * Fires the pending action early on every registered handler. removeCallbacksAndMessages drops
     * everything queued on each handler, including the delayed copy of the action and, for the
     * checker dialog, the 10 s close-button reveal.
     */
    private void runPendingAdActions() {
        for (int i = 0; i < pendingHandlers.size(); i++) {
            // Must run before the repost, or the original delayed copy would also fire later.
            pendingHandlers.get(i).removeCallbacksAndMessages(null);
            pendingHandlers.get(i).postDelayed(pendingAdAction, 0);
        }
        // Clearing the trio keeps a later onShow from rescheduling an action that has already run.
        pendingAdAction = null;
        pendingHandlers = new ArrayList<>();
        pendingAdType = null;
    }

    /**
     * Builds the disconnect prompt on the UI thread; it skips when the activity is finishing,
     * since a dialog can't attach to a closing window.
     */
    private void showDisconnectDialogSafe() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(this::showDisconnectDialog);
    }

    /**
     * Builds a new disconnect prompt each time and keeps it in disconnectDialog. OK starts the
     * timed disconnect in onDisconnectClick; close and No only dismiss it.
     */
    private void showDisconnectDialog() {
        (disconnectDialog = new BottomSheetDialog(this, R.style.SheetDialog)).requestWindowFeature(Window.FEATURE_NO_TITLE);
        disconnectDialog.setContentView(R.layout.dialog_disconnec_ask);
        disconnectDialog.setCancelable(true);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // Layout params start from the window's own attributes. Width is widened to the screen and
        // applied after show().
        lp.copyFrom(disconnectDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        disconnectDialog.findViewById(R.id.close_dialog).setOnClickListener(this::closeDisconnectDialog);
        disconnectDialog.findViewById(R.id.bt_ok).setOnClickListener(this::onDisconnectClick);
        disconnectDialog.findViewById(R.id.bt_no).setOnClickListener(this::dismissDisconnectDialog);
        prefs.applyLanguage((ViewGroup) disconnectDialog.findViewById(R.id.parent));
        disconnectDialog.show();
        disconnectDialog.getWindow().setAttributes(lp);
    }

    /**
     * Same behavior as setupInterstitialListener, except that show failure and hide clear
     * splashInterstitial.
     */
    final void setupSplashInterstitialListener() {
        Interstitial.setInterstitialListener(new InterstitialListener() {
            @Override
            public void onAvailable(String placement) {
            }

            @Override
            public void onUnavailable(String placement) {
            }

            @Override
            public void onRequestStart(String placement, String auctionId) {
            }

            @Override
            public void onShow(String placement, ImpressionData impressionData) {
                Log.d("===>", "Ad recorded an impression.");
                adShown = true;
                Log.e("==============>", pendingAdAction + " | " + pendingHandlers + " | " + pendingAdType);
                if (pendingAdAction != null && pendingHandlers.size() > 0 && pendingAdType != null) {
                    adProgressActive = false;
                    scheduleAdAfterDelay();
                }
                sendAdCondition("onShow");
            }

            @Override
            public void onShowFailure(String placement, ImpressionData impressionData) {
                Log.e("===>", "Ad failed to show fullscreen content.");
                splashInterstitial = null;
                sendAdCondition("onShowFailure");
            }

            @Override
            public void onClick(String placement) {
                Log.d("===>", "Ad was clicked.");
            }

            // Same splash and reconnect handling as the other listener's onHide.
            @Override
            public void onHide(String placement) {
                Log.d("===>", "Ad dismissed fullscreen content.");
                splashInterstitial = null;
                adShown = false;
                if (splashMode) {
                    splashMode = false;
                    splashConnecting = true;
                    stopVpn();
                }
                if (reconnectPending) {
                    reconnectPending = false;
                    stopVpn();
                }
            }
        });
    }

    /**
     * Ensures VPN consent, then starts the engine named by whichVpn. Request code 71 means V2Ray
     * and 70 means OpenVPN in onActivityResult; "rayvpn" and "ray_vpn" both select 71.
     */
    private void startVpnPermission(String whichVpn) {
        int requestCode;
        if (whichVpn.equals("rayvpn") || whichVpn.equals("ray_vpn")) {
            requestCode = 71;
        } else {
            requestCode = 70;
        }

        // A non-null intent means the user hasn't yet granted this app VPN rights, so the consent
        // screen opens and its result arrives in onActivityResult.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            permissionRequested = true;
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_permission, VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);

            try {
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException ane) {
                VpnStatus.logError(R.string.no_vpn_support_image);
            }
        } else {
            // Consent is already held, so onActivityResult is called directly with RESULT_OK and
            // both paths converge on the same start code.
            onActivityResult(requestCode, RESULT_OK, null);
        }
    }

    /**
     * Maps the checked radio to its type string; any button other than SH or RAY maps to
     * "xd_tunnel".
     */
    private String getSelectedVpnType(RadioGroup group) {
        RadioButton selected = (RadioButton) findViewById(group.getCheckedRadioButtonId());
        if (selected.getId() == R.id.XD_SH_RadioBtn) {
            return "xd_sh";
        }
        if (selected.getId() == R.id.XD_RAY_RadioBtn) {
            return "xd_ray";
        }
        return "xd_tunnel";
    }

    /**
     * Reconciles the protocol radios with the server's enable flags. Only enabled types get a
     * visible radio, a stored type that isn't enabled is replaced by default_protocol, and with
     * one or no choice every radio is hidden.
     */
    private void configureVpnTypeRadio() {
        findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
        findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        List<String> enabledTypes = new ArrayList<>();
        // Each enabled flag both reveals its radio and adds the type to the allowed list checked
        // below.
        if (prefs.settings.getBoolean("global_enable_xd_tunnel", false)) {
            enabledTypes.add("xd_tunnel");
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.VISIBLE);
        }
        if (prefs.settings.getBoolean("global_enable_xd_sh", false)) {
            enabledTypes.add("xd_sh");
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.VISIBLE);
        }
        if (prefs.settings.getBoolean("global_enable_xd_ray", false)) {
            enabledTypes.add("xd_ray");
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.VISIBLE);
        }
        // Example: only xd_ray enabled and VpnType "xd_sh". The stored type becomes
        // default_protocol; with default_protocol "xd_ray" the RAY radio is checked, then hidden
        // by the single-choice rule below.
        if (!enabledTypes.contains(prefs.settings.getString("VpnType", "xd_sh"))) {
            prefs.editor.putString("VpnType", prefs.settings.getString("default_protocol", "xd_tunnel")).apply();
        }
        // Re-checks the radio to match the possibly rewritten stored type.
        if (prefs.settings.getString("VpnType", "xd_sh").equals("xd_sh")) {
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        } else if (prefs.settings.getString("VpnType", "xd_sh").equals("xd_ray")) {
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        } else {
            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
        }
        // With a single enabled type there is nothing to choose, so the radios stay hidden even
        // though one is checked.
        if (enabledTypes.size() <= 1) {
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
        }
        // The field follows the stored choice; the default differs from the radio default but is
        // used only when nothing is stored.
        vpnType = prefs.settings.getString("VpnType", "xd_tunnel");
        // With all three xd_ protocols disabled, the app falls back to plain OpenVPN and unchecks
        // every radio.
        if (!prefs.settings.getBoolean("global_enable_xd_sh", false) && !prefs.settings.getBoolean("global_enable_xd_tunnel", false) && !prefs.settings.getBoolean("global_enable_xd_ray", false)) {
            vpnType = "openvpn";
            prefs.editor.putString("VpnType", "openvpn").apply();
            findViewById(R.id.XD_TUNNEL_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_SH_RadioBtn).setVisibility(View.GONE);
            findViewById(R.id.XD_RAY_RadioBtn).setVisibility(View.GONE);
            ((RadioButton) findViewById(R.id.XD_TUNNEL_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_SH_RadioBtn)).setChecked(false);
            ((RadioButton) findViewById(R.id.XD_RAY_RadioBtn)).setChecked(false);
        }
    }

    /**
     * Returns true when any Wi-Fi or mobile network reports connected. onCreate shows the
     * no-internet dialog only when this is false.
     */
    private boolean hasInternet() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean wifi = false;
            boolean mobile = false;
            for (NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
                // Type names are matched without case, and only connected networks count.
                if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnected()) {
                    wifi = true;
                }
                if (info.getTypeName().equalsIgnoreCase("MOBILE") && info.isConnected()) {
                    mobile = true;
                }
            }
            return wifi || mobile;
        } catch (Exception e) {
            Log.e("--->", "internet check");
            return true;
        }
    }

    /**
     * Retry button of the no-internet dialog: it closes this activity and starts a new one, which
     * repeats the whole start-up flow.
     */
    private void restartActivity(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Retry button of the network-changed dialog. A fresh activity re-runs initialize, which
     * stores the new network name as last_network.
     */
    private void restartActivityRetry(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        Intent intent = new Intent(this, MainActivity.class);
        finish();
        startActivity(intent);
    }

    /**
     * Starts the chosen protocol. The three xd_ types go to the XD_TUNNEL service with "type" and
     * "which_vpn" extras; a disabled flag or any other type goes through the consent path with
     * OpenVPN or V2Ray.
     */
    private void startVpnService() {
        if (vpnType.equals("xd_sh")) {
            // The enable flags default to true here, so a missing flag still uses the tunnel
            // service.
            if (prefs.settings.getBoolean("global_enable_xd_sh", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_sh");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            } else {
                startOpenVpnService("openvpn");
            }
        } else if (vpnType.equals("xd_tunnel")) {
            if (prefs.settings.getBoolean("global_enable_xd_tunnel", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "openvpn");
                startService(intent);
            } else {
                startOpenVpnService("openvpn");
            }
        } else if (vpnType.equals("xd_ray")) {
            if (prefs.settings.getBoolean("global_enable_xd_ray", true)) {
                Intent intent = new Intent(this, XD_TUNNEL.class);
                intent.putExtra("action", "start");
                // xd_ray runs through the tunnel service with type "xd_tunnel" and which_vpn
                // "rayvpn", matching getProtocolKey, which reads the xd_tunnel section for xd_ray.
                intent.putExtra("type", "xd_tunnel");
                intent.putExtra("which_vpn", "rayvpn");
                startService(intent);
            } else {
                startOpenVpnService("rayvpn");
            }
        } else {
            startOpenVpnService("openvpn");
        }
        // Clearing the start time lets the timeout loop below stamp the moment it first sees
        // "connecting".
        connectStartTime = null;
        // Starts the 2.5 s polling loop that aborts a connect taking more than 20 s (10 s in
        // splash mode).
        scheduleConnectTimeout();
    }

    /**
     * Main connect/disconnect decision after a click. It enforces notification permission and
     * network continuity, cancels an in-progress connect, opens the disconnect prompt when
     * connected, or shows a connect ad, obtains VPN consent and calls startConnecting.
     */
    private void handleConnectClick() {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        if (findViewById(R.id.Connection_VPN_Manager).getAlpha() < 1.0f) {
            return;
        }
        // On API 33+ the notification permission has to be granted first; the dialog leads to the
        // permission request and the click is otherwise dropped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            showNotificationPermissionDialog();
            return;
        }
        try {
            // last_network is saved by a successful initialize. If the active network changed
            // since then, the user must restart the screen so servers are fetched again. On first
            // run the default equals the current name, so the check passes.
            if (!prefs.settings.getString("last_network", getNetworkName()).equals(getNetworkName())) {
                BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_internet_change);
                // Not cancelable: the only way out is the retry button, which restarts the
                // activity.
                dialog.setCancelable(false);
                ((Button) dialog.findViewById(R.id.BTN_RetryVpn)).setOnClickListener(v ->
                        restartActivityRetry(dialog, v));
                prefs.applyLanguage((ViewGroup) dialog.findViewById(R.id.parent));
                dialog.show();
                return;
            }
        } catch (Exception ignored) {
        }
        // Dimming and disabling the button blocks double taps until a later step re-enables it.
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        // A click while connecting cancels the attempt: engines and tunnel stop, the UI shows
        // disconnected, and EnableConnectButton runs after 3 s.
        if (connectionState.equals("connecting")) {
            // A new Handler is created on each click; the 3 s runnable isn't tracked, so nothing
            // cancels it.
            new Handler().postDelayed(new EnableConnectButton(this), 3000);
            connectionState = "disconnected";
            vibrateAsync();
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            setDisconnected();
            return;
        }
        // Connected: the disconnect ad is requested if enabled and the confirm prompt is shown;
        // the button is handed to ReenableConnectButton after 3 s.
        if (isVpnRunning()) {
            new Handler().postDelayed(new ReenableConnectButton(this), 3000);
            if (prefs.settings.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", false)) {
                showAdWithDelay(0, "Full_Dc", false);
            }
            showDisconnectDialogSafe();
        } else {
            // With the connect-click ad on and an ad already loaded, the ad is shown and the click
            // ends here without connecting. With no ad loaded, one is requested and connecting
            // continues.
            if (prefs.settings.getBoolean("ShowIn_ClickConnect_AdmobInterstitial", false)) {
                if (hasInterstitialReady()) {
                    findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                    findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
                    showAdWithDelay(0, "Full_Bc", false);
                    // Runs any pending wait 2 s from now, which matters when a splash init
                    // completion is still registered.
                    scheduleAdAfterDelay();
                    return;
                } else {
                    showAdWithDelay(0, "Full_Bc", false);
                }
            }
            // The connect needs VPN consent first. If consent is missing, the system screen opens
            // with request code 85 and the button is re-enabled, so connecting stops at this
            // point.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                try {
                    startActivityForResult(intent, 85);
                    return;
                } catch (ActivityNotFoundException ane) {
                    VpnStatus.logError(R.string.no_vpn_support_image);
                    return;
                }
            }
            // Consent already held: the server search begins.
            startConnecting();
        }
    }

    private void acceptRulesClose(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        prefs.editor.putBoolean("accept_rules", true).apply();
    }

    private void acceptRulesSubmit(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
        prefs.editor.putBoolean("accept_rules", true).apply();
    }

    /**
     * Shows the rules sheet once. Both the close icon and the submit button record accept_rules,
     * so the sheet never reappears after either.
     */
    private void showRulesDialog() {
        if (prefs.settings.getBoolean("accept_rules", false)) {
            return;
        }
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rules);
        dialog.setCancelable(true);
        ((ImageView) dialog.findViewById(R.id.close_dialog)).setOnClickListener(v -> acceptRulesClose(dialog, v));
        ((Button) dialog.findViewById(R.id.BTN_submit)).setOnClickListener(v -> acceptRulesSubmit(dialog, v));
        try {
            ((TextView) dialog.findViewById(R.id.accept_rules)).setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception ignored) {
        }
        // design_bottom_sheet is the material sheet's container id; forcing STATE_EXPANDED shows
        // the whole rules text without a drag.
        BottomSheetBehavior.from((FrameLayout) dialog.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        dialog.show();
    }

    private static void dismissDialog(BottomSheetDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Copies the shown referral code to the clipboard and confirms with a translated message.
     */
    private void copyReferralCode(TextView codeText, View v) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Copied Text", codeText.getText().toString()));
        prefs.showMessage(prefs.translate("Copied"));
    }

    /**
     * Posts the typed referral code with the hourly auth token and device id; ResponseHandler
     * receives the reply. Any exception while building the request is swallowed and the submitting
     * state stays set.
     */
    private void submitReferral(EditText input, ImageView submitButton, View v) {
        try {
            prefs.setReferralSubmitting(true);
            // nextDomain(false) also consumes one of the domain tries.
            AndroidNetworking.post(nextDomain(false))
                    .addBodyParameter("auth", buildRequestToken())
                    .addBodyParameter("command", "submit_referral")
                    .addBodyParameter("package", getPackageName())
                    .addBodyParameter("version", String.valueOf(appVersion))
                    .addBodyParameter("username", getAndroidId())
                    .addBodyParameter("referral", input.getText().toString())
                    .setPriority(Priority.LOW)
                    .build()
                    .getAsJSONObject(new ResponseHandler(this, input, submitButton));
        } catch (Exception ignored) {
        }
    }

    /**
     * Shares the referral code with this app's store listing link through the system chooser.
     */
    private void shareReferral(View v) {
        Intent share = new Intent(Intent.ACTION_SEND);
        String shareContent = "Please Enter My Ref Code: " + prefs.settings.getString("referral_code", "") + "\n===\n" + "https://play.google.com/store/apps/details?id=" + getPackageName();
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, shareContent);
        startActivity(Intent.createChooser(share, getString(R.string.app_name)));
    }

    /**
     * Opens the server-supplied privacy link; the fallback is a generic search page.
     */
    private void openPrivacy(View v) {
        startActivity(new Intent("android.intent.action.VIEW", Uri.parse(prefs.settings.getString("privacy_url", "https://google.com"))));
    }

    /**
     * Tapping the title shows real_ip, which showConnectionChecker sets to the connected server's
     * IP.
     */
    private void showRealIp(View view) {
        Toast.makeText(getApplicationContext(), prefs.settings.getString("real_ip", "::"), Toast.LENGTH_LONG).show();
    }

    /**
     * Reads this app's manifest meta-data and writes the server-sent AppUnitId into the returned
     * bundle, logging the value before and after. A missing package or meta-data is only logged;
     * the consent request always follows.
     */
    private void updateAdMobMetaData() {
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            String myApiKey = bundle.getString("com.google.android.gms.ads.APPLICATION_ID");
            Log.e("****>", "Name Found: " + myApiKey);
            // The value defaults to the string "null" when initialize hasn't stored an id.
            ai.metaData.putString("com.google.android.gms.ads.APPLICATION_ID", prefs.settings.getString("AppUnitId", "null"));
            Log.e("****>", "ReNamed Found: " + bundle.getString("com.google.android.gms.ads.APPLICATION_ID"));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("****>", "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Log.e("****>", "Failed to load meta-data, NullPointer: " + e.getMessage());
        }
        // Runs on every call, so each initialize reply and each FairBid initialization also
        // refreshes consent.
        requestConsentInfo();
    }

    /**
     * Click handler on the connect button. It cancels the forced splash disconnect and, if a
     * splash tunnel is still up, first shows an ad or tears the tunnel down before running
     * handleConnectClick.
     */
    private void onConnectionButtonClick(View view) {
        try {
            // The 120 s forced splash disconnect must not fire after the user takes over.
            timeoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        int delay;
        // Trace: splash left the tunnel up with splashConnecting true. The flag is cleared, an ad
        // is requested, and if one was ready the click ends and the ad's onHide stops the VPN via
        // reconnectPending. Otherwise stopVpn now fully stops and handleConnectClick runs 2 s
        // later.
        if (splashConnecting) {
            splashConnecting = false;
            // Read before showAdWithDelay so the decision reflects ads loaded before this click.
            boolean hasAd = hasInterstitialReady();
            Log.e("------>", adInterstitial + "::" + splashInterstitial + ":");
            Log.e("------>", hasAd + ":");
            showAdWithDelay(0, "All", false);
            pingDetailsText.setText(prefs.translate("Authing ..."));
            if (hasAd) {
                reconnectPending = true;
                findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
                findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
                return;
            }
            // splashConnecting is already false, so this stopVpn really stops the engines.
            stopVpn();
            delay = 2000;
        } else {
            delay = 0;
        }
        // The delay is 0 for normal clicks and 2000 ms after tearing down a splash tunnel, which
        // lets the engines stop before reconnecting.
        new Handler().postDelayed(this::handleConnectClick, delay);
    }

    /**
     * Begins start-up 2 s after onCreate. The callback given here is passed on to CountryCheckTask
     * by startVpnFromCallback.
     */
    public void startVpnWithDelay(Context context, ReadyCallback readyCallback) {
        new Handler().postDelayed(() -> startVpnFromCallback(readyCallback), 2000);
    }

    private void openMenu(View view) {
        showPremiumDialog();
    }

    /**
     * Fades the splash out over 500 ms and only then removes it from layout, so it doesn't vanish
     * abruptly.
     */
    private void setupSplash(LinearLayout splashLayout) {
        splashLayout.animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator ao) {
                splashLayout.setVisibility(View.GONE);
            }
        });
        updateStatusBar();
    }

    /**
     * Static look of the ping chart: no touch, zoom or legend, no x labels, and only the left y
     * axis starting at 0.
     */
    private void setupChart() {
        pingChart.setBackgroundColor(Color.TRANSPARENT);
        pingChart.setDrawGridBackground(false);
        pingChart.setTouchEnabled(false);
        pingChart.setDragEnabled(false);
        pingChart.setScaleEnabled(false);
        pingChart.setPinchZoom(false);
        pingChart.setDoubleTapToZoomEnabled(false);
        Description description = new Description();
        description.setText("");
        pingChart.setDescription(description);
        pingChart.getLegend().setEnabled(false);
        XAxis xAxis = pingChart.getXAxis();
        xAxis.setTextColor(Color.DKGRAY);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(true);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        YAxis yAxisLeft = pingChart.getAxisLeft();
        yAxisLeft.setTextColor(Color.DKGRAY);
        yAxisLeft.setDrawGridLines(false);
        yAxisLeft.setDrawAxisLine(true);
        yAxisLeft.setAxisMinimum(0f);
        xAxis.setDrawLabels(false);
        pingChart.getAxisRight().setEnabled(false);
    }

    /**
     * Starts with an empty, filled cubic line; addChartEntry adds points as samples arrive.
     */
    private void setupChartData() {
        List<Entry> entries = new ArrayList<>();
        pingDataSet = new LineDataSet(entries, "");
        pingDataSet.setColor(Color.parseColor("#00BCD4"));
        pingDataSet.setLineWidth(2f);
        pingDataSet.setCircleRadius(4f);
        pingDataSet.setCircleColor(Color.parseColor("#00BCD4"));
        pingDataSet.setValueTextColor(Color.DKGRAY);
        pingDataSet.setValueTextSize(10f);
        pingDataSet.setMode(LineDataSet.Mode.CUBIC_BEZIER);
        pingDataSet.setDrawValues(false);
        // The fill uses the fade_gradient drawable under the line.
        pingDataSet.setDrawFilled(true);
        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.fade_gradient);
        pingDataSet.setFillDrawable(drawable);
        LineData lineData = new LineData(pingDataSet);
        pingChart.setData(lineData);
        pingChart.invalidate();
    }

    /**
     * Samples ping every 3 s, starting 1 s after the call. Each sample runs on its own thread
     * because the ping process blocks, and the result is posted to the UI thread.
     */
    private void startPingChart() {
        pingHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new thread per tick; the next tick is scheduled without waiting, so a slow
                // ping can overlap the next one.
                new Thread(() -> {
                    int realPing = measurePing();
                    final float pingMs = transformPing(realPing);
                    Log.d("PingResult", "Raw Ping: " + realPing + " ms | Transformed: " + pingMs);
                    runOnUiThread(() -> addChartEntry(pingMs));
                }).start();
                // Reposting the same runnable keeps the loop running until onDestroy clears
                // pingHandler.
                pingHandler.postDelayed(this, 3000);
            }
        }, 1000);
    }

    /**
     * Runs one system ping and returns its round-trip time in ms, rounded, or -1 if no reply line
     * was found or the command failed.
     */
    private int measurePing() {
        int pingTime = -1;
        try {
            // The host is fixed; the sample reflects general reachability rather than the selected
            // server.
            java.lang.Process process = Runtime.getRuntime().exec("ping -c 1 google.com");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Trace: a reply line "… time=23.6 ms" has "time=" found, the text up to " ms" is
                // "23.6", and rounding gives 24.
                if (line.contains("time=")) {
                    int startIndex = line.indexOf("time=");
                    int endIndex = line.indexOf(" ms", startIndex);
                    if (startIndex != -1 && endIndex != -1) {
                        // The offset 5 skips the "time=" text itself.
                        String timeValue = line.substring(startIndex + 5, endIndex).trim();
                        float realPing = Float.parseFloat(timeValue);
                        // Math.round of a float gives an int, matching pingTime.
                        pingTime = Math.round(realPing);
                        break;
                    }
                }
            }
            process.waitFor();
            reader.close();
            process.destroy();
        } catch (Exception e) {
            Log.e("PingError", "خطا در اجرای پینگ", e);
        }
        return pingTime;
    }

    /**
     * Adds 1 ms to the measured value, so a failed sample (-1) is plotted as 0.
     */
    private float transformPing(int pingMs) {
        return pingMs + 1;
    }

    /**
     * Appends a sample and keeps only the last 15 points. When the 16th arrives, the oldest entry
     * is removed before the chart refreshes and scrolls to the end.
     */
    private void addChartEntry(float pingMs) {
        int visibleEntries = 15;
        ChartData data = pingChart.getData();
        if (data != null) {
            // chartX++ gives each point a new x even after old points are removed.
            data.addEntry(new Entry(chartX++, pingMs), 0);
            // Trims one entry per add, so the count settles at 15.
            if (data.getDataSetByIndex(0).getEntryCount() > visibleEntries) {
                data.removeEntry(data.getDataSetByIndex(0).getEntryForIndex(0), 0);
            }
            data.notifyDataChanged();
            pingChart.notifyDataSetChanged();
            pingChart.setVisibleXRangeMaximum(visibleEntries);
            // Keeps the newest sample in view.
            pingChart.moveViewToX(data.getEntryCount());
        }
    }

    private void openLanguageDialog(View view) {
        prefs.showLanguageList();
    }

    /**
     * Picks status bar styling from the splash layout's visibility, stores that visibility in the
     * view's tag, and registers a layout listener that restyles when it changes.
     */
    private void updateStatusBar() {
        View splashView = findViewById(R.id.linear_splash);
        if (splashView.getVisibility() == View.VISIBLE) {
            setStatusBarLight();
        } else {
            setStatusBarStyleDark();
        }
        // The tag holds the last seen visibility so that checkStatusBarVisibility acts only on a
        // real change.
        splashView.setTag(splashView.getVisibility());
        // A new listener is added on every call; this method runs at start, on resume and when
        // layouts switch.
        splashView.getViewTreeObserver().addOnGlobalLayoutListener(() -> checkStatusBarVisibility(splashView));
    }

    /**
     * Called on each layout pass; it restyles only when the splash view's visibility differs from
     * the tag.
     */
    private void checkStatusBarVisibility(View view) {
        int currentVisibility = view.getVisibility();
        // The tag is an Integer boxed from getVisibility, so it is unboxed for the comparison.
        if ((Integer) view.getTag() != currentVisibility) {
            view.setTag(view.getVisibility());
            if (view.getVisibility() == View.VISIBLE) {
                hideSystemUi();
            } else {
                setStatusBarStyleDark();
            }
        }
    }

    /**
     * Fullscreen with a white status bar; on API 23+ the light-status-bar flag switches icons to
     * dark so they stay visible on white.
     */
    private void hideSystemUi() {
        try {
            showSystemUi();
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setStatusBarColor(Color.WHITE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears fullscreen and any system UI flags before a new style is applied, so styles don't
     * stack.
     */
    private void showSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Style while the splash is visible: content drawn under a transparent status bar with light
     * icons.
     */
    private void setStatusBarLight() {
        showSystemUi();
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Style for the main screen: same layout flags, plus dark status bar icons.
     */
    private void setStatusBarStyleDark() {
        showSystemUi();
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Shows progress of the server search; pingAttempts 2 with limit 10 shows "( 3 / 10 )". It
     * also forces the connecting UI if it isn't shown yet.
     */
    private void updateFindingServer() {
        pingDetailsText.setText(prefs.translate("finding server") + " ( " + (pingAttempts + 1) + " / " + maxPingTries + " )");
        if (!connectionState.equals("connecting")) setConnecting();
    }

    private void hideCustomAd(View view) {
        findViewById(R.id.custom_native_ads).setVisibility(View.GONE);
    }

    /**
     * Shows the server-configured banner card that opens its URL on click, or hides it when
     * disabled. The image is loaded from the img URL by Picasso.
     */
    private void showNativeAd(boolean isEnabled, final String URL, String img, final String id) {
        CardView nativeAdsLayout = (CardView) findViewById(R.id.custom_native_ads);
        if (isEnabled) {
            nativeAdsLayout.setVisibility(View.VISIBLE);
            // The URL is captured per call, so a later call replaces both the image and the link.
            nativeAdsLayout.setOnClickListener(v -> openUrl(URL, v));
            ImageView nativeAdsImage = (ImageView) findViewById(R.id.custom_native_ads_image);
            Picasso.get().load(img).into(nativeAdsImage);
        } else {
            nativeAdsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a URL with the default viewer; no handler for the URL leads to an exception from
     * startActivity.
     */
    private void openUrl(String url, View view) {
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Restores the connect button after it was dimmed and disabled during a connect step.
     */
    private void enableConnectButton() {
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
    }

    private void showSuccessText() {
        titleTypewriter.animateText(prefs.translate("Success"));
    }

    /**
     * Second splash step: shows "Initializing", then "Success" after the same delay.
     */
    private void showInitText(int delay) {
        titleTypewriter.animateText(prefs.translate("Initializing") + " . . .");
        splashHandler.postDelayed(this::showSuccessText, delay);
    }

    /**
     * First splash step. With delay d the text sequence is Getting Servers, then Initializing
     * after d, then Success after 2d. initApp passes apiDelay / 3, so for 9000 ms the steps land
     * at 3 s and 6 s after this call.
     */
    private void showGettingServers(int delay) {
        titleTypewriter.animateText(prefs.translate("Getting Servers") + " . . .");
        splashHandler.postDelayed(() -> showInitText(delay), delay);
    }

    /**
     * Selects a country card. Index 0 is always allowed and other indexes need the stored premium
     * flag; otherwise the premium/referral dialog opens.
     */
    private void onCountryClick(int index, HorizontalScrollView scrollView, JSONArray countryList, boolean useLocalFlags, View view) {
        // On selection the whole strip is rebuilt so that only the new index shows its marker.
        if (index == 0 || prefs.settings.getBoolean("premium", false)) {
            selectedCountry = index;
            populateCountryList(scrollView, countryList, useLocalFlags);
        } else {
            showPremiumDialog();
        }
    }

    /**
     * Rebuilds the horizontal country strip from a JSON array of name, img and ping. Each card
     * shows translated name, "<ping> MS", flag and a selection marker, and selecting a card
     * rebuilds the strip.
     */
    private void populateCountryList(HorizontalScrollView scrollView, JSONArray countryList, boolean useLocalFlags) {
        // Uses the static instance as the Context; this is the same activity after onCreate.
        LinearLayout layout = new LinearLayout(getInstance());
        scrollView.removeAllViews();
        layout.setOrientation(LinearLayout.HORIZONTAL);
        try {
            for (int i = 0; i < countryList.length(); i++) {
                View item = getLayoutInflater().inflate(R.layout.item_country, null);
                CardView card = (CardView) item.findViewById(R.id.cardView_country);
                TextView nameText = (TextView) item.findViewById(R.id.TXT_body);
                ImageView icon = (ImageView) item.findViewById(R.id.IMG_icon);
                ((TextView) item.findViewById(R.id.TXT_ping_country)).setText(countryList.getJSONObject(i).getInt("ping") + " MS");
                nameText.setText(getInstance().prefs.translate(countryList.getJSONObject(i).getString("name")));
                // With local flags, the text after the last '.' of img is looked up as a drawable
                // name, so "R.drawable.us" resolves to "us". Otherwise img is treated as a URL.
                if (useLocalFlags) {
                    String img = countryList.getJSONObject(i).getString("img");
                    String resourceName = img.substring(img.lastIndexOf('.') + 1);
                    int identifier = getResources().getIdentifier(resourceName, "drawable", getPackageName());
                    Glide.with(getApplicationContext()).load(identifier).into(icon);
                } else {
                    // Remote flags are cropped to 100x100 to keep card sizes even.
                    Picasso.get().load(countryList.getJSONObject(i).getString("img")).resize(100, 100).centerCrop()
                            .into((ImageView) item.findViewById(R.id.IMG_icon));
                }
                // Only the card at selectedCountry shows its marker; the others keep their space
                // as INVISIBLE.
                if (i == selectedCountry) {
                    item.findViewById(R.id.select_country).setVisibility(View.VISIBLE);
                } else {
                    item.findViewById(R.id.select_country).setVisibility(View.INVISIBLE);
                }
                int index = i;
                card.setOnClickListener(v -> onCountryClick(index, scrollView, countryList, useLocalFlags, v));
                layout.addView(item);
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop, but the cards built so far are still added below.
            e.printStackTrace();
        }
        scrollView.addView(layout);
    }

    /**
     * Returns the activity stored by the latest onCreate; it is null before any onCreate.
     */
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Whole seconds between two dates, truncated. Null start returns 900 so a missing start counts
     * as long past; 20 700 ms between dates gives 20.
     */
    public static int secondsSince(Date start, Date end) {
        if (start == null) {
            // 900 s passes both the 20 s and 10 s thresholds in scheduleConnectTimeout.
            return 900;
        }
        long elapsed = end.getTime() - start.getTime();
        return (int) TimeUnit.MILLISECONDS.toSeconds(elapsed);
    }

    /**
     * Finds the flag image of the current language in lang_list. Returns the string "null" when
     * nothing matches or the list can't be parsed.
     */
    private String getFlagUrl() {
        try {
            JSONArray languages = new JSONArray(prefs.settings.getString("lang_list", ""));
            for (int i = 0; i < languages.length(); i++) {
                JSONObject language = languages.getJSONObject(i);
                if (language.getString("symbol").equals(prefs.settings.getString("lang", "en"))) {
                    return language.getString("img");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Picasso receives "null" in that case and loads no flag.
        return "null";
    }

    /**
     * The device's ANDROID_ID, sent as "username" in every API request.
     */
    public String getAndroidId() {
        return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * State is recorded immediately, while the views are changed on the UI thread so that
     * background callers can use it.
     */
    public void setConnecting() {
        connectionState = "connecting";
        runOnUiThread(this::showConnectingUi);
    }

    public void setDisconnected() {
        connectionState = "disconnected";
        runOnUiThread(this::showDisconnectedUi);
    }

    /**
     * The state string is set even when the UI isn't updated, so isVpnRunning-based checks still
     * see the connection.
     */
    public void setConnected() {
        connectionState = "connected";
        // A splash tunnel must keep looking disconnected, so the connected UI is suppressed while
        // splashConnecting is set.
        if (splashConnecting) return;
        runOnUiThread(this::showConnectedUi);
    }

    /**
     * Shows the disconnected icon with the spinning connecting ring over it and the translated
     * state text.
     */
    private void showConnectingUi() {
        disconnectIcon.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        connectingIcon.setVisibility(View.VISIBLE);
        connectingIcon.startAnimation(spinAnimation);
        pingDetailsText.setText(prefs.translate(connectionState));
    }

    /**
     * Shows the disconnected icon and stops the spinner.
     */
    private void showDisconnectedUi() {
        disconnectIcon.setVisibility(View.VISIBLE);
        connectIcon.setVisibility(View.INVISIBLE);
        spinAnimation.cancel();
        connectingIcon.setVisibility(View.INVISIBLE);
        pingDetailsText.setText(prefs.translate(connectionState));
    }

    /**
     * Swaps to the connected icon and stops the spinner.
     */
    private void showConnectedUi() {
        disconnectIcon.setVisibility(View.INVISIBLE);
        connectIcon.setVisibility(View.VISIBLE);
        spinAnimation.cancel();
        connectingIcon.setVisibility(View.INVISIBLE);
        pingDetailsText.setText(prefs.translate(connectionState));
    }

    /**
     * Callback from initFairBid: the ad request runs 2 s later whether or not mediation started.
     */
    private static void postDelayedRunnable(Runnable action, boolean success) {
        new Handler().postDelayed(action, 2000);
    }

    private static void ignoreResult(boolean result) {
    }

    /**
     * Runs 1.5 s after V2Ray was started from onActivityResult and reports the connection as made.
     */
    private static void onRayStarted() {
        MainActivity.getInstance().onVpnConnected();
    }

    /**
     * Shows or hides the custom native card from stored settings; any failure leaves the card as
     * it is.
     */
    private void loadNativeAds() {
        try {
            boolean nativeAdsEnabled = prefs.settings.getBoolean(
                    "show_custom_ads_native",
                    false
            );
            String nativeAdsUrl = prefs.settings.getString(
                    "CustomAds_native_url",
                    ""
            );
            String nativeAdsImage = prefs.settings.getString(
                    "CustomAds_native_img",
                    ""
            );
            String nativeUnitId = prefs.settings.getString(
                    "NativeUnitId",
                    "null"
            );
            showNativeAd(nativeAdsEnabled, nativeAdsUrl, nativeAdsImage, nativeUnitId);
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests an interstitial for the placement. If FairBid hasn't started, it initializes first
     * and the request runs 2 s after mediation reports; otherwise the request runs after 500 ms.
     */
    private void requestAdThenShow(String adUnit) {
        if (!activityAlive) {
            Log.e("========>", "returned");
            return;
        }
        Runnable task = () -> showInterstitialRequest(adUnit);
        // initFairBid returns without calling back when no FairBid app id is stored, so in that
        // case no request is made.
        if (!fairBidStarted) {
            initFairBid(result -> postDelayedRunnable(task, result));
        } else {
            // The short delay lets the caller's UI change finish before the SDK call.
            new Handler().postDelayed(task, 500);
        }
    }

    /**
     * Configures and starts FairBid with the stored app id, reporting success or failure once
     * through the callback, then turns off auto-requesting for every known placement so ads load
     * only when requested here.
     */
    private void initFairBid(FairBidCallback callback) {
        // "empty" means initialize never supplied an id; the callback is not called.
        if (prefs.settings.getString("FairBidUnitId", "empty").equals("empty")) {
            return;
        }
        if (debugMode) {
            Toast.makeText(getApplicationContext(), "+++> FairBid initialize ...", Toast.LENGTH_SHORT).show();
        }
        // Set before starting so a second caller during startup doesn't start mediation again.
        fairBidStarted = true;
        // Also triggers a consent refresh through requestConsentInfo.
        updateAdMobMetaData();
        FairBid.configureForAppId(prefs.settings.getString("FairBidUnitId", "empty")).enableLogs().withFairBidListener(new FairBidListener() {
            @Override
            public void mediationFailedToStart(String errorMessage, int errorCode) {
                // Clearing the flag makes the next ad request try initialization again.
                fairBidStarted = false;
                callback.onResult(false);
            }

            @Override
            public void mediationStarted() {
                if (debugMode) {
                    Toast.makeText(getApplicationContext(), "+++> FairBid InitialiZED", Toast.LENGTH_SHORT).show();
                }
                // The true result lets requestAdThenShow go ahead with its request.
                callback.onResult(true);
            }

            @Override
            public void onNetworkFailedToStart(MediatedNetwork network, String errorMessage) {
            }

            @Override
            public void onNetworkStarted(MediatedNetwork network) {
            }
        }).start(this);
        // Inneractive settings: log level 2, GDPR consent marked as given, and the audience marked
        // as a child.
        InneractiveAdManager.setLogLevel(2);
        InneractiveAdManager.setGdprConsent(true);
        InneractiveAdManager.currentAudienceIsAChild();
        try {
            // Ids come from getFairBidUnitId; "null" is used for placements the server didn't
            // send. Failures are ignored.
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Ac"));
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Bc"));
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Dc"));
            Interstitial.disableAutoRequesting(getFairBidUnitId("Full_Spl"));
            Rewarded.disableAutoRequesting(prefs.settings.getString("FairBidUnitId_reward", "null"));
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the loaded rewarded ad for the stored placement; a missing ad or id raises nothing to
     * the caller.
     */
    public void showRewardAd() {
        try {
            if (debugMode) {
                Toast.makeText(getApplicationContext(), "+++> FairBid Reward SHOW", Toast.LENGTH_SHORT).show();
            }
            Rewarded.show(prefs.settings.getString("FairBidUnitId_reward", "null"), this);
        } catch (Exception ignored) {
        }
    }

    /**
     * Requests an interstitial for the placement if ads are allowed. They are allowed when
     * ShowAds_WhenVpnDisabled is set (default true) or any VPN is up; the connect and disconnect
     * placements also need their own flags.
     */
    private void showInterstitialRequest(String adUnit) {
        if (!activityAlive) {
            Log.e("========>", "returned");
            return;
        }
        // isVpnConnected covers connecting and waiting states, so ads can load during a connect.
        if (prefs.settings.getBoolean("ShowAds_WhenVpnDisabled", true) || isVpnConnected() || isVpnRunning()) {
            Log.e("---->", "ads continue");
            // Full_Dc needs ShowIn_DisConnecting and Full_Ac needs ShowIn_Connecting; other
            // placements skip these checks.
            if (adUnit.equals("Full_Dc") && !prefs.settings.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false)) {
                Log.e("------>", "don't allow");
                return;
            }
            if (adUnit.equals("Full_Ac") && !prefs.settings.getBoolean("ShowIn_Connecting_AdmobInterstitial", false)) {
                Log.e("------>", "don't allow");
                return;
            }
            String unitId = getFairBidUnitId(adUnit);
            if (debugMode) {
                Toast.makeText(getApplicationContext(), "+++> FairBid REQUEST INTERSTITIAL : " + adUnit, Toast.LENGTH_SHORT).show();
                Toast.makeText(getApplicationContext(), "+++> FairBid REQUEST INTERSTITIAL : " + unitId, Toast.LENGTH_SHORT).show();
            }
            Log.e("------>", "FairBid REQUEST Interstitial");
            try {
                // Auto-requesting is turned off again for this id in case initFairBid didn't cover
                // it.
                Interstitial.disableAutoRequesting(unitId);
            } catch (Exception ignored) {
            }
            // Only requests; showing happens later through showInterstitialIfAllowed.
            Interstitial.request(unitId);
            // Replaces any listener installed earlier.
            Interstitial.setInterstitialListener(new InterstitialAdListener(this, adUnit));
            // Reports the request to the API.
            sendAdCondition("onRequestStart");
        } else {
            Log.e("---->", "ads return");
        }
    }

    /**
     * Maps the four known placement names to their stored FairBid ids, defaulting to "null".
     */
    private String getFairBidUnitId(String adUnit) {
        if (adUnit.equals("Full_Bc")) {
            return prefs.settings.getString("FairBidUnitId_bc", "null");
        }
        if (adUnit.equals("Full_Ac")) {
            return prefs.settings.getString("FairBidUnitId_ac", "null");
        }
        if (adUnit.equals("Full_Dc")) {
            return prefs.settings.getString("FairBidUnitId_dc", "null");
        }
        if (adUnit.equals("Full_Spl")) {
            return prefs.settings.getString("FairBidUnitId_spl", "null");
        }
        // Any other name, such as "All", is passed through unchanged as the id.
        return adUnit;
    }

    private void resetBackPressed() {
        backPressed = false;
    }

    /**
     * UI step after a connection is made. A splash session requests the splash and before-connect
     * ads and arms the 120 s forced disconnect; a normal connect opens the connection checker
     * unless the splash is still visible.
     */
    private void onVpnConnectedUi() {
        vibrateAsync();
        // In splash mode the tunnel exists only for the splash; the checker dialog is skipped.
        if (splashMode) {
            showFullAdSafe("Full_Spl");
            showFullAdSafe("Full_Bc");
            scheduleForceDisconnect();
        } else {
            // While the splash is still visible the checker is skipped; the main layout appears
            // later from onInitSuccess.
            if (splashLayout.getVisibility() != View.VISIBLE) {
                MainActivity.getInstance().showConnectionCheckerSafe();
            }
        }
        findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
        findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
        MainActivity.getInstance().setConnected();
    }

    /**
     * Entry point when OpenVPN or V2Ray reports connected. It ignores the placeholder V2Ray
     * session and destroyed activities, and otherwise runs the UI step on the main thread.
     */
    public void onVpnConnected() {
        // Events from the placeholder session started by startVpnFromCallback must not change the
        // UI.
        if (rayConfigImported) {
            return;
        }
        connectStartTime = null;
        Log.e("========>", "CONNECTED");
        if (!activityAlive) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(this::onVpnConnectedUi);
    }

    /**
     * Arms a single 120 s timer that ends the splash session; clearing first replaces any earlier
     * timer.
     */
    private void scheduleForceDisconnect() {
        try {
            timeoutHandler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }
        // onConnectionButtonClick clears this timer when the user clicks first.
        timeoutHandler.postDelayed(this::stopSplashVpn, 120000);
    }

    /**
     * Ends a splash session that outlived its timer: clears both splash flags so stopVpn really
     * stops engines, stops the tunnel, then runs ExitTask 2 s later.
     */
    private void stopSplashVpn() {
        splashMode = false;
        splashConnecting = false;
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {
        }
        // The 2 s gap lets stopVpn and stopTunnel complete before ExitTask runs.
        new Handler().postDelayed(new ExitTask(this), 2000);
    }

    /**
     * Runs on auth failure, close, unknown state or a V2Ray disconnect broadcast.
     * Placeholder-session events are ignored; otherwise all engines and the tunnel are stopped.
     */
    public void onVpnDisconnected() {
        if (rayConfigImported) {
            return;
        }
        Log.e("----->", "onConnectClose");
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {
        }
        connectionState.equals("connecting");
    }

    /**
     * Background-thread ping with the system binary. A skipped check or exit code 0 leads to
     * connecting on the UI thread; a failed ping makes onPingError fetch another server.
     */
    private void pingAndConnect(boolean ping, JSONObject config, JSONObject serverJson) {
        try {
            if (!ping) {
                pingAttempts = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");
                runOnUiThread(() -> handleConfigResume(config));
                return;
            }
            String pingHost;
            try {
                // The host comes from the protocol's section of the decrypted tunnel data; a
                // missing key relaunches the app.
                pingHost = serverJson.getJSONObject(getProtocolKey()).getString("host_ping");
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }
            // A host starting with "-" is treated as a failed ping, and it is never passed to the
            // ping command.
            if (pingHost.startsWith("-")) {
                runOnUiThread(this::onPingError);
                return;
            }
            // Two probes with a 2 s timeout each; exit code 0 means at least one reply arrived.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/bin/ping", "-c", "2", "-W", "2", pingHost});
            int exitCode = process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Output is drained only so the stream is consumed; the exit code decides the result.
            while (reader.readLine() != null) {
            }
            // A reply resets pingAttempts so the next connect starts with a fresh retry budget.
            if (exitCode == 0) {
                pingAttempts = 0;
                Log.e("===========>", "Success Ping");
                runOnUiThread(() -> onPingSuccess(config));
            } else {
                runOnUiThread(this::onPingError);
            }
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * HTTP variant of the server check. It GETs a URL built from ping_pattern and treats any
     * response as success; on the non-skip path it updates the "finding server" counter.
     */
    private void httpPing(boolean ping, JSONObject config, JSONObject serverJson) {
        try {
            if (!ping) {
                pingAttempts = 0;
                Log.e("===========>", "Success Ping (Don't Need Ping)");
                runOnUiThread(() -> onPingSkipped(config));
                return;
            }
            String pingUrl;
            try {
                String pingHost = serverJson.getJSONObject(getProtocolKey()).getString("host_ping");
                pingUrl = prefs.settings.getString("ping_pattern", "http://HOST_PING/ping.jpg").replace("HOST_PING", pingHost);
            } catch (JSONException e) {
                restartApp();
                e.printStackTrace();
                return;
            }
            // Volley delivers both callbacks on the main thread; they still post through
            // runOnUiThread.
            Request<String> request = new StringRequest(Request.Method.GET, pingUrl, response -> onPingHttpSuccess(config, response), error -> onHttpPingError(error));
            // Timeout wait_ping (default 2500 ms) with one retry and no backoff growth, so a dead
            // server costs about two timeouts.
            request.setRetryPolicy(new DefaultRetryPolicy(prefs.settings.getInt("wait_ping", 2500), 1, 1f));
            requestQueue.add(request);
            // Only reached when a request was queued; a skipped check returns earlier.
            runOnUiThread(this::updateFindingServer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a server search when a non-empty server list is stored. An empty or invalid list
     * makes the click do nothing here.
     */
    public void startConnecting() {
        // An empty stored string means initialize never succeeded.
        if (!prefs.settings.getString("server_list", "").equals("")) {
            try {
                // Parsing again rejects both "[]" and invalid JSON before the button is disabled.
                if (new JSONArray(prefs.settings.getString("server_list", "")).length() <= 0) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            // The button stays disabled until a later step re-enables it, such as
            // startVpnWithConfig after 2 s.
            findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
            setConnecting();
            pingDetailsText.setText(prefs.translate("finding server"));
            // A 1 s pause before fetching; the retry counter is reset at that point so every
            // connect gets the full budget.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pingAttempts = 0;
                    fetchServerConfig();
                }
            }, 1000);
        }
    }

    /**
     * Failed system ping. If the user left the app the connect is abandoned and the tunnel
     * stopped; otherwise the attempt is counted and another random server is tried.
     */
    private void onPingError() {
        Log.e("===========>", "Error Ping - Getting new Config 1");
        // Leaving the app during the search aborts it rather than connecting in the background.
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        // fetchServerConfig stops at maxPingTries and shows "Try Again".
        pingAttempts++;
        fetchServerConfig();
    }

    /**
     * Successful system ping: connects unless the user left meanwhile, in which case everything is
     * stopped and the button re-enabled.
     */
    private void onPingSuccess(JSONObject serverConfig) {
        pingDetailsText.setText(prefs.translate(connectionState));
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        // The same pause guard appears in each ping result handler before connecting.
        startVpnWithConfig(serverConfig);
    }

    /**
     * Successful HTTP ping, after onPingHttpSuccess reset the retry counter; the pause guard
     * applies here too.
     */
    private void onHttpPingSuccess(JSONObject serverConfig) {
        pingDetailsText.setText(prefs.translate(connectionState));
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        startVpnWithConfig(serverConfig);
    }

    /**
     * Ping skipped because the server's CheckPing is false; connects with the same pause guard.
     */
    private void onPingSkipped(JSONObject serverConfig) {
        pingDetailsText.setText(prefs.translate(connectionState));
        Log.e("===========>", "Disconnected Because Closed APP");
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            return;
        }
        startVpnWithConfig(serverConfig);
    }

    /**
     * Volley success callback: any response body counts, and the retry counter resets before
     * switching to the UI thread.
     */
    private void onPingHttpSuccess(JSONObject config, String response) {
        pingAttempts = 0;
        Log.e("===========>", "Success Ping [http]");
        runOnUiThread(() -> onHttpPingSuccess(config));
    }

    /**
     * Volley error callback; it logs and hands over to onPingFailure on the UI thread.
     */
    private void onHttpPingError(VolleyError error) {
        Log.e("000000000000000000>", error + ":");
        runOnUiThread(this::onPingFailure);
    }

    /**
     * Failed HTTP ping; same handling as onPingError.
     */
    private void onPingFailure() {
        Log.e("===========>", "Error Ping - Getting new Config 2");
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
            return;
        }
        pingAttempts++;
        fetchServerConfig();
    }

    /**
     * Runs the system ping off the main thread, because the process wait blocks.
     */
    public void startOpenVpn(JSONObject config, JSONObject serverJson, boolean ping) {
        new Thread(() -> pingAndConnect(ping, config, serverJson)).start();
    }

    /**
     * Builds and queues the HTTP ping off the main thread.
     */
    public void startHttpPing(JSONObject config, JSONObject serverJson, boolean ping) {
        new Thread(() -> httpPing(ping, config, serverJson)).start();
    }

    /**
     * Marks the UI disconnected and stops V2Ray, every tunnel from TunnelManager and OpenVPN.
     * While splashConnecting is set it stops after the UI update, so a splash tunnel keeps running
     * behind a disconnected screen.
     */
    public void stopVpn() {
        try {
            MainActivity.getInstance().setDisconnected();
        } catch (Exception ignored) {
        }
        // This early return is why splash hand-offs set splashConnecting to true before calling
        // stopVpn.
        if (splashConnecting) {
            return;
        }
        try {
            // V2Ray stop failures are logged and the remaining engines are still stopped.
            V2rayController.stopV2ray(this);
        } catch (Exception e) {
            Log.e("=========>", e + ":::");
        }
        // Stops every tunnel TunnelManager holds.
        TunnelManager.stopAll(this);
        // OpenVPN is stopped through its management interface only when the service is bound and
        // has one.
        OpenVPNService service = VpnBaseActivity.openVpnService;
        if (service != null && service.getManagement() != null) {
            VpnBaseActivity.openVpnService.getManagement().stopVPN(false);
        }
    }

    /**
     * Relaunches the app. It schedules MainActivity 100 ms ahead with the alarm manager, then
     * kills the process with System.exit so all static state starts fresh.
     */
    public void restartApp() {
        try {
            // FLAG_CANCEL_CURRENT replaces any earlier relaunch with the same request code 123456;
            // FLAG_IMMUTABLE is required on recent Android versions.
            PendingIntent mPendingIntent = PendingIntent.getActivity(
                    this,
                    123456,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            ((AlarmManager) getSystemService(ALARM_SERVICE)).set(
                    AlarmManager.RTC,
                    System.currentTimeMillis() + 100,
                    mPendingIntent
            );
            // Anything after this line in callers doesn't run, since the process ends here.
            System.exit(0);
        } catch (Exception e) {
            Log.e("==========>", e + "::");
        }
    }

    /**
     * End of the post-connect wait. Dismissing the checker triggers onCheckerDismiss (rate or
     * reward prompt), a success toast shows if still connected, and the pending trio is cleared.
     */
    private void onCheckerDone() {
        // Dismissal fires the listener set in showConnectionChecker.
        connectionCheckDialog.dismiss();
        if (isVpnRunning()) {
            showToast("success", 5000, prefs.translate("CONNECTED"), prefs.translate("Connected WorldWide"));
        }
        pendingAdAction = null;
        pendingHandlers = new ArrayList<>();
        pendingAdType = null;
    }

    /**
     * Close icon of the checker dialog, revealed after 10 s. It disconnects, drops the handler's
     * pending wait and reveal tasks, and closes the dialog.
     */
    private void onCheckerClose(Handler handler, View v) {
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {
        }
        // Removes the delayed onCheckerDone so it can't run after the user cancelled.
        handler.removeCallbacksAndMessages(null);
        connectionCheckDialog.dismiss();
    }

    private void onRetryClick(View view) {
        restartApp();
    }

    /**
     * Splash wait finished: the bar jumps to 100% on its next tick and onInitSuccess runs 1 s
     * later, after the user has seen the full bar.
     */
    private void onInitCompleted(boolean isAfterRetry) {
        adProgressActive = false;
        new Handler().postDelayed(() -> onInitSuccess(isAfterRetry), 1000);
    }

    /**
     * Premium/referral sheet: shows the user's code and progress count, lets them copy or share
     * it, open the privacy page, or submit someone else's code once.
     */
    private void showPremiumDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_premium);
        dialog.setCancelable(true);

        TextView codeText = (TextView) dialog.findViewById(R.id.TXT_referral_code);
        codeText.setText(prefs.settings.getString("referral_code", "try again later"));

        TextView countText = (TextView) dialog.findViewById(R.id.txt_referral_count);
        countText.setText(prefs.settings.getString("referral_count", "0") + " / " + prefs.settings.getString("referral_need", "0"));

        codeText.setOnClickListener(v -> copyReferralCode(codeText, v));

        ImageView submitButton = (ImageView) dialog.findViewById(R.id.btn_send);
        EditText input = (EditText) dialog.findViewById(R.id.edt_referral);

        // An already-used referral is shown read-only with its referrer and the submit button
        // disabled.
        if (prefs.settings.getBoolean("is_referral", false)) {
            input.setText(prefs.settings.getString("is_referral_by", ""));
            input.setEnabled(false);
            input.setAlpha(0.7f);
            submitButton.setEnabled(false);
            submitButton.setAlpha(0.7f);
        }

        dialog.findViewById(R.id.BTN_share).setOnClickListener(v -> shareReferral(v));
        dialog.findViewById(R.id.BTN_privacy).setOnClickListener(v -> openPrivacy(v));
        submitButton.setOnClickListener(v -> submitReferral(input, submitButton, v));

        prefs.applyLanguage((ViewGroup) dialog.findViewById(R.id.parent));
        dialog.show();
    }

    /**
     * Queries the update manager for update info; results go to handleUpdateResult and failures
     * are only logged.
     */
    private void requestInAppReview() {
        updateManager.getAppUpdateInfo().addOnSuccessListener(result -> handleUpdateResult(result)).addOnFailureListener(e -> logConsentError(e));
    }

    /**
     * Starts a flexible update when one is available and allowed, or resumes one already in
     * progress.
     */
    private void handleUpdateResult(AppUpdateInfo result) {
        result.availableVersionCode();
        // availableVersionCode is read but ignored here; startUpdateFlow compares it itself.
        if (result.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && result.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
            startUpdateFlow(result);
        } else if (result.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdateFlow(result);
        }
    }

    /**
     * Handles the rating submit. A rating above 4 marks the app rated and opens its store page, 0
     * asks the user to pick stars, and anything else thanks and closes.
     */
    private void onRateSubmit(ScaleRatingBar ratingBar, BottomSheetDialog dialog, View v) {
        // Rating above 4.0 is the store case; with whole stars only 5 qualifies. The dialog stays
        // open in this case.
        if (ratingBar.getRating() > 4.0f) {
            prefs.editor.putBoolean("rate", true).apply();
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
        } else if (ratingBar.getRating() == 0.0f) {
            Toast.makeText(this, "Choose Rate On Stars Between 1 to 5", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Thanks :(", Toast.LENGTH_SHORT).show();
            dialog.dismiss();
        }
    }

    /**
     * Builds the rating sheet; it skips showing if the activity is finishing or destroyed, since a
     * dialog can't attach then. Show errors are swallowed.
     */
    private void showRateDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_rate_us);
        dialog.setCancelable(true);
        ScaleRatingBar ratingBar = (ScaleRatingBar) dialog.findViewById(R.id.ratingBar);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.findViewById(R.id.close_dialog).setOnClickListener(v -> dismissDialog(dialog, v));
        ((AppCompatButton) dialog.findViewById(R.id.bt_send_review)).setOnClickListener(v -> onRateSubmit(ratingBar, dialog, v));
        prefs.applyLanguage((ViewGroup) dialog.findViewById(R.id.parent));
        // Checked after building but before show, since show is what needs a live window.
        if (isFinishing()) {
            return;
        }
        if (isDestroyed()) {
            return;
        }
        try {
            dialog.show();
            dialog.getWindow().setAttributes(lp);
        } catch (Exception ignored) {
        }
    }

    /**
     * Deferred disconnect run from onResume: clears stopRequested, stops engines and tunnel, marks
     * disconnected and closes the prompt.
     */
    private void handleDisconnectWhileResume() {
        stopRequested = false;
        stopVpn();
        try {
            XD_TUNNEL.getInstance().stopTunnel();
        } catch (Exception ignored) {
        }
        setDisconnected();
        disconnectDialog.dismiss();
    }

    /**
     * End of the disconnect wait started in onDisconnectClick. It disconnects now if the activity
     * is in front, otherwise sets stopRequested so onResume disconnects 2 s after return. The
     * pending trio is cleared either way.
     */
    private void onCheckerCompleted() {
        // Disconnecting while paused is deferred, so the prompt and UI change happen where the
        // user can see them.
        if (lifecycleState.equals("resume")) {
            stopRequested = false;
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            setDisconnected();
            disconnectDialog.dismiss();
        } else {
            // onResume picks this up and runs handleDisconnectWhileResume.
            stopRequested = true;
        }
        pendingAdAction = null;
        pendingHandlers = new ArrayList<>();
        pendingAdType = null;
    }

    /**
     * Drives a ProgressView in 500 ms steps toward duration ms, showing "%n". It stops at 99%,
     * past the duration, when the dialog is gone, or jumps to 100% once adProgressActive becomes
     * false.
     */
    private void startProgress(int duration, ProgressView progressView, final BottomSheetDialog dialog, final boolean checkDialog) {
        progressElapsed = 0;
        adProgressActive = true;
        try {
            progressView.setProgress(0);
            progressView.setLabelText("%0");
            progressView.setVisibility(View.VISIBLE);
        } catch (Exception ignored) {
        }
        Runnable updateRunnable = new Runnable() {
            @Override
            public void run() {
                // With checkDialog the bar belongs to a dialog, and a null dialog stops the loop
                // at once.
                if (checkDialog && dialog == null) return;
                if (progressView != null && progressView.getVisibility() != View.GONE) {
                    if (checkDialog && !dialog.isShowing()) return;
                    // Another step cleared the flag, such as an ad shown, init done or a timeout,
                    // so the bar is completed and the loop ends.
                    if (!adProgressActive) {
                        progressView.setLabelText("%100");
                        progressView.setProgress(100.0F);
                        return;
                    } else {
                        // Integer math: with duration 60000, tick 1 gives 500*100/60000 = 0%, tick
                        // 2 gives 1%, and 99% is reached after 119 ticks (59.5 s).
                        progressElapsed += progressStep;
                        // The product stays within int range for durations up to about 21 million
                        // ms.
                        progressView.setLabelText("%" + (progressElapsed * 100 / duration));
                        progressView.setProgress((progressElapsed * 100 / duration));
                        // Past the duration nothing is reposted; the bar keeps its last value.
                        if (progressElapsed > duration) return;
                        // Stopping at 99% leaves the final 100% to the adProgressActive path.
                        if (progressView.getProgress() >= 99) return;
                        mainHandler.postDelayed(this, 500);
                    }
                }
            }
        };
        mainHandler.post(updateRunnable);
    }

    /**
     * Runs runPendingAdActions 2 s from now on a fresh handler, so the pending action fires
     * shortly after an ad appears or on a connect timeout.
     */
    final void scheduleAdAfterDelay() {
        final Handler delayHandler = new Handler();
        delayHandler.postDelayed(this::runPendingAdActions, 2000);
    }

    /**
     * Reports an ad event ("onShow", "onShowFailure", "onRequestStart") to the API with the auth
     * token, device id and stored IP. It is fire-and-forget: errors are ignored, and a response
     * only resets domainTries.
     */
    final void sendAdCondition(final String condition) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.e("222222>", "req ...");
                    AndroidNetworking.post(MainActivity.this.nextDomain(false))
                            .addBodyParameter("auth", MainActivity.this.buildRequestToken())
                            .addBodyParameter("command", "ads_condition")
                            .addBodyParameter("condition", condition)
                            .addBodyParameter("package", MainActivity.this.getPackageName())
                            .addBodyParameter("version", String.valueOf(appVersion))
                            .addBodyParameter("username", MainActivity.this.getAndroidId())
                            .addBodyParameter("ip", MainActivity.this.prefs.settings.getString("real_ip", "::"))
                            .setPriority(Priority.HIGH)
                            .build()
                            .getAsString(new StringRequestListener() {
                                @Override
                                public void onError(ANError anError) {
                                }

                                @Override
                                public void onResponse(String response) {
                                    // A successful post restores the full host budget for
                                    // nextDomain.
                                    MainActivity.this.domainTries = 0;
                                    Log.e("222222>", response);
                                }
                            });
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Volley success path of checkRealConnection; the response body is not used.
     */
    private void runOnMain(Runnable action, String response) {
        mainHandler.post(action);
    }

    /**
     * Volley error path of checkRealConnection: runs the error task on the main thread and logs
     * the error.
     */
    private void runWithLog(Runnable action, VolleyError error) {
        mainHandler.post(action);
        Log.e("000000000000000000>", error + ":");
    }

    /**
     * Runs 15 s after pause (or at once from onDestroy) unless resumed. It stops a connect still
     * in progress after the first few opens, cancels an unfinished post-connect check, kills the
     * process for an abandoned splash session, and posts a "disconnected" notification when no VPN
     * runs.
     */
    final void onPauseCleanup() {
        if (lifecycleState.equals("resume")) {
            return;
        }
        // The open_app counter is raised in onCheckerDismiss; during the first two opens an
        // in-progress connect survives a pause.
        if (connectionState.equals("connecting") && prefs.settings.getInt("open_app", 0) > 2) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
        }
        // The checker dialog still showing means the post-connect wait never finished. Without an
        // ad in front, leaving cancels the connection.
        if (connectionCheckDialog != null && connectionCheckDialog.isShowing()) {
            Log.e("------>", adShown + "::::");
            if (!adShown) {
                stopVpn();
                try {
                    XD_TUNNEL.getInstance().stopTunnel();
                } catch (Exception ignored) {
                }
                try {
                    connectionCheckDialog.dismiss();
                } catch (Exception ignored) {
                }
                hideSplashToast();
            }
        }
        // A splash session with the user gone and no ad or permission screen in front exits the
        // process outright.
        if ((splashMode || splashConnecting) && !adShown && !permissionRequested) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            // Runtime.exit ends the process, so the steps below don't run in this case.
            Runtime.getRuntime().exit(0);
        }
        // The notification comes from the OpenVPN service instance; when the service isn't running
        // the exception is only logged.
        if (!isVpnRunning() && !permissionRequested && !adShown) {
            try {
                VpnBaseActivity.openVpnService.showNotification(prefs.translate("title notification disconnected"), prefs.translate("body notification disconnected"), this);
            } catch (Exception e) {
                Log.e("888888>", e + ":");
            }
        }
        // adShown is consumed here, so the next pause is judged afresh.
        if (adShown) {
            adShown = false;
        }
    }

    /**
     * Runs the pause cleanup through VpnRunnable on the UI thread.
     */
    private void runPauseCleanup() {
        runOnUiThread(new VpnRunnable(this));
    }

    /**
     * Opens the server's update link; if no app can handle it, the app's store web page is opened
     * instead.
     */
    private void openStoreLink(String link, View view) {
        String packageName = getPackageName();
        try {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            // Falls back to this package's own listing.
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Update prompt whose only button opens the download link; when dismissible is false the sheet
     * can't be closed without updating.
     */
    private void showUpdateDialog(boolean dismissible, String downloadUrl) {
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.update_dialog_mini);
        // checkAppVersion passes !update_force, so a forced update makes this false.
        dialog.setCancelable(dismissible);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.findViewById(R.id.BTN_update).setOnClickListener(v -> openStoreLink(downloadUrl, v));
        prefs.applyLanguage((ViewGroup) dialog.findViewById(R.id.parent));
        dialog.show();
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Launches the flexible in-app update flow with request code 124; its result returns in
     * onActivityResult.
     */
    private void startUpdateFlow(AppUpdateInfo result) {
        try {
            // Marks the update as needed when the store build is 10 or more codes ahead:
            // availableVersionCode 12 gives 12 - 10 = 2 >= appVersion 2.
            if (result.availableVersionCode() - 10 >= appVersion) {
                updateNeeded = true;
            }
            updateManager.startUpdateFlowForResult(result, AppUpdateType.FLEXIBLE, this, 124);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the update prompt when the installed versionCode is below last_version from
     * initialize. isDismissible carries update_force, so it is negated for the dialog.
     */
    private void checkAppVersion(int serverVersion, Boolean isDismissible, String downloadUrl) {
        try {
            if (getPackageManager().getPackageInfo(getPackageName(), 0).versionCode < serverVersion) {
                // Example: last_version 5 with installed 4 shows the prompt, and update_force true
                // makes it non-cancelable.
                showUpdateDialogSafe(!isDismissible, downloadUrl);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the update prompt on the UI thread; it skips when the activity is finishing.
     */
    private void showUpdateDialogSafe(boolean dismissible, String downloadUrl) {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(() -> showUpdateDialog(dismissible, downloadUrl));
    }

    /**
     * One-time server message sheet, translated before display.
     */
    private void showOpenMessage(String message) {
        BottomSheetDialog dialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_text_mini);
        ((TextView) dialog.findViewById(R.id.TXT_content)).setText(prefs.translate(message));
        prefs.applyLanguage((ViewGroup) dialog.findViewById(R.id.parent));
        dialog.show();
    }

    /**
     * True when either interstitial field holds an ad.
     */
    private boolean hasInterstitialReady() {
        return adInterstitial != null || splashInterstitial != null;
    }

    private void onToastClick(View v) {
        hideSplashToast();
    }

    /**
     * Runs whenever the checker dialog closes. If the VPN is really up it counts the open, and on
     * every 5th open offers the rating sheet (unless already rated); otherwise it offers the
     * rewarded ad.
     */
    private void onCheckerDismiss(DialogInterface dialog) {
        // Both the engine state and the system VPN network must be up, so a cancelled or failed
        // connect gets no prompt.
        if (!isVpnRunning() || !isVpnNetworkConnected()) {
            return;
        }

        // open_app is incremented only after a confirmed connection, and other steps read it.
        prefs.editor.putInt("open_app", prefs.settings.getInt("open_app", 0) + 1).apply();
        // Example: open_app goes 4 to 5, 5 % 5 == 0 and not yet rated, so the rating sheet shows
        // when allowed; open 6 shows the reward offer.
        if (prefs.settings.getInt("open_app", 0) % 5 == 0 && !prefs.settings.getBoolean("rate", false)) {
            if (prefs.settings.getBoolean("show_rate_dialog", true)) {
                showRateDialog();
            } else {
                showRewardDialogSafe();
            }
        } else {
            showRewardDialogSafe();
        }
    }

    /**
     * Starts a timed disconnect: shows the disconnect ad, schedules onCheckerCompleted after
     * time_wait_progress_new_dc ms (default 60000), requests another ad 500 ms before that, and
     * turns the prompt into a non-cancelable progress sheet.
     */
    private void onDisconnectClick(View view) {
        if (isVpnRunning()) {
            showFullAdSafe("Full_Dc");
            Handler handler = new Handler();
            Runnable action = () -> onCheckerCompleted();
            // The same wait value drives the delayed disconnect, the second ad and the progress
            // bar, so all three stay aligned.
            handler.postDelayed(action, prefs.settings.getInt("time_wait_progress_new_dc", 60000));
            // Scheduled 500 ms before the disconnect, so the second ad shows just before the wait
            // ends.
            showAdWithDelay(prefs.settings.getInt("time_wait_progress_new_dc", 60000) - 500, "Full_Dc", false);
            // Registering the trio lets an ad's onShow bring the disconnect forward to about 2 s
            // later.
            pendingAdAction = action;
            pendingHandlers.add(handler);
            pendingAdType = "Full_Dc";
            // Locks the sheet and hides its buttons, so the user can't dismiss it and leave the
            // delayed disconnect running unseen.
            disconnectDialog.setCancelable(false);
            disconnectDialog.findViewById(R.id.bt_ok).setVisibility(View.GONE);
            disconnectDialog.findViewById(R.id.bt_no).setVisibility(View.GONE);
            ((TextView) disconnectDialog.findViewById(R.id.del_title_txt)).setText(prefs.translate("Disconnecting"));
            disconnectDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
            startProgress(prefs.settings.getInt("time_wait_progress_new_dc", 60000), (ProgressView) disconnectDialog.findViewById(R.id.custom_progressbar), disconnectDialog, true);
            disconnectDialog.findViewById(R.id.disconnect_alert).setVisibility(View.GONE);
        }
    }

    /**
     * Slides the toast up to -100, then down to 500 off-screen, and hides it when the second
     * animation ends.
     */
    private void hideToast() {
        toastLayout.animate().translationY(-100).setDuration(300).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                toastLayout.animate().translationY(500).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toastLayout.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    private void closeDisconnectDialog(View view) {
        disconnectDialog.dismiss();
    }

    /**
     * Hides the toast, disabling clicks first; the 1 s post hides it even if the animation
     * listener never runs.
     */
    private void hideSplashToast() {
        toastLayout.setEnabled(false);
        hideToast();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toastLayout.setVisibility(View.GONE);
            }
        }, 1000);
    }

    /**
     * Reveals the checker's close icon, 10 s after the dialog opens.
     */
    private void showConnectionCheckerClose() {
        connectionCheckDialog.findViewById(R.id.close_dialog).setVisibility(View.VISIBLE);
    }

    /**
     * Post-connect sheet. It replaces any open one, schedules the close icon after 10 s, registers
     * onCheckerDone as the pending Full_Ac action, stores the server IP as real_ip and starts the
     * progress bar; then it checks reachability, or assumes success after 1 s.
     */
    private void showConnectionChecker() {
        if (isFinishing()) return;
        try {
            if (connectionCheckDialog != null && connectionCheckDialog.isShowing()) {
                connectionCheckDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        Runnable action;
        (connectionCheckDialog = new BottomSheetDialog(this, R.style.SheetDialog)).requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectionCheckDialog.setContentView(R.layout.connection_checker_dialog_bottom);
        connectionCheckDialog.setCancelable(false);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(connectionCheckDialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        Handler handler = new Handler();
        // The reveal shares the handler with the wait, so the close icon appears only if the wait
        // hasn't been cut short first.
        handler.postDelayed(() -> showConnectionCheckerClose(), 10000);
        // The pending action is registered before any ad can show, so an early impression already
        // finds it.
        action = pendingAdAction = this::onCheckerDone;
        pendingHandlers.add(handler);
        pendingAdType = "Full_Ac";
        // real_ip becomes the server IP shown when the title is tapped.
        prefs.editor.putString("real_ip", currentIp).apply();
        // The close icon receives this handler so it can cancel the wait it holds.
        connectionCheckDialog.findViewById(R.id.close_dialog).setOnClickListener(view -> onCheckerClose(handler, view));
        // The dismiss listener runs for every close path: done, close icon, or a dismiss during
        // pause.
        connectionCheckDialog.setOnDismissListener(this::onCheckerDismiss);
        prefs.applyLanguage((ViewGroup) connectionCheckDialog.findViewById(R.id.parent));
        connectionCheckDialog.show();
        connectionCheckDialog.getWindow().setAttributes(lp);
        // The bar runs for time_wait_progress_new_ac ms (default 60000), the same length as the
        // wait scheduled in onConnectionSuccessAd.
        startProgress(prefs.settings.getInt("time_wait_progress_new_ac", 60000),
                (ProgressView) connectionCheckDialog.findViewById(R.id.custom_progressbar),
                connectionCheckDialog, true);
        Runnable onSuccess = () -> onConnectionSuccessAd(handler, action);
        Runnable onError = new ConnectionErrorTask(this);
        // With the server's check enabled, a real GET runs after 2 s; success leads to the ad and
        // wait, and failure runs ConnectionErrorTask.
        if (prefs.settings.getBoolean("check_connection_after_connect", false)) {
            new Handler().postDelayed(() -> checkRealConnection(onSuccess, onError), 2000);
        } else {
            mainHandler.postDelayed(onSuccess, 1000);
        }
    }

    public void showConnectionCheckerSafe() {
        if (isFinishing()) {
            return;
        }
        runOnUiThread(this::showConnectionChecker);
    }

    /**
     * Connection confirmed: requests the after-connect ad, schedules onCheckerDone after
     * time_wait_progress_new_ac ms, asks for a second ad 500 ms before the end, and re-registers
     * the pending trio.
     */
    private void onConnectionSuccessAd(Handler handler, Runnable action) {
        if (debugMode) {
            Toast.makeText(getApplicationContext(), "+++> connection success", Toast.LENGTH_SHORT).show();
        }
        showFullAdSafe("Full_Ac");
        // Example: with 60000 ms, onCheckerDone runs at 60 s unless an ad shows first, which
        // brings it to about 2 s after the impression.
        handler.postDelayed(action, prefs.settings.getInt("time_wait_progress_new_ac", 60000));
        // 60000 - 500 = 59500 ms, just before the wait ends.
        showAdWithDelay(prefs.settings.getInt("time_wait_progress_new_ac", 60000) - 500, "Full_Ac", false);
        pendingAdAction = action;
        pendingHandlers.add(handler);
        pendingAdType = "Full_Ac";
    }

    /**
     * GETs the server-chosen URL through the tunnel; any response counts as success. Routing both
     * outcomes through mainHandler keeps the tasks on the main thread.
     */
    private void checkRealConnection(Runnable onSuccess, Runnable onError) {
        try {
            String checkUrl = prefs.settings.getString("url_connection_after_connect", "https://google.com");
            if (debugMode) {
                Toast.makeText(getApplicationContext(), "+++> check real connection ...", Toast.LENGTH_SHORT).show();
            }
            Request<String> request = new StringRequest(Request.Method.GET, checkUrl, response -> runOnMain(onSuccess, response), error -> runWithLog(onError, error));
            // 5 s timeout with one retry, so a dead link fails after about 10 s.
            request.setRetryPolicy(new DefaultRetryPolicy(5000, 1, 1f));
            requestQueue.add(request);
        } catch (Exception e) {
            mainHandler.post(onError);
        }
    }

    /**
     * Requests an interstitial on the UI thread; FairBid is initialized first if needed.
     */
    private void showFullAdSafe(String condition) {
        runOnUiThread(() -> requestAdThenShow(condition));
    }

    /**
     * Reward offer accepted. A loaded reward is shown directly; otherwise the button is locked, a
     * timeout check is armed, a progress bar runs for time_wait_progress_new_rw ms (default
     * 60000), and a rewarded ad is requested.
     */
    private void onRewardClick(View view) {
        rewardOkButton.setEnabled(false);
        rewardOkButton.setAlpha(0.5f);
        // Returns after showing, so no timeout or progress is started for an ad that is already
        // loaded.
        if (rewardedAd != null) {
            Toast.makeText(getApplicationContext(), prefs.translate("Wait until Ads Finished"), Toast.LENGTH_LONG).show();
            showRewardAd();
            return;
        }
        // checkRewardTimeout closes the sheet if it still says "Loading" when the wait ends.
        rewardTimeoutHandler.postDelayed(this::checkRewardTimeout, prefs.settings.getInt("time_wait_progress_new_rw", 60000));
        rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.VISIBLE);
        startProgress(prefs.settings.getInt("time_wait_progress_new_rw", 60000),
                (ProgressView) rewardDialog.findViewById(R.id.custom_progressbar), rewardDialog, true);
        rewardTitleText.setText(prefs.translate("Loading"));
        // The title "Loading" set above is what checkRewardTimeout looks for.
        if (prefs.settings.getBoolean("enable_FairBid_reward", true)) {
            Log.e("------>", "FairBid REQUEST Reward");
            try {
                // Turning off auto-requesting before the request keeps loads explicit, as in
                // initFairBid.
                Rewarded.disableAutoRequesting(prefs.settings.getString("FairBidUnitId_reward", "null"));
            } catch (Exception ignored) {
            }
            Rewarded.request(prefs.settings.getString("FairBidUnitId_reward", "null"));
        }
    }

    private void dismissRewardDialog(View view) {
        if (rewardDialog != null && rewardDialog.isShowing()) {
            rewardDialog.dismiss();
        }
    }

    /**
     * Loads the chosen server into both engines and starts the service. It passes the OpenVPN text
     * to loadConfig, copies ray_config_options into settings, decrypts ray_config, tunes the
     * profile and records the server IP, then vibrates, starts the protocol and shows connecting.
     */
    private void startVpnWithConfig(JSONObject serverConfig) {
        // A null config outside splash mode relaunches the app. In splash mode it falls into the
        // catch below, so the service starts with whatever profile and ray config are already
        // loaded.
        if (!splashMode && serverConfig == null) {
            restartApp();
            return;
        }
        // Re-enables the connect button 2 s later, whatever the outcome below.
        new Handler().postDelayed(this::enableConnectButton, 2000);
        try {
            // The OpenVPN text is handed to loadConfig, which fills the profile that getProfile
            // returns below.
            loadConfig(serverConfig.getString("config"));
            final Iterator<String> keys = serverConfig.getJSONObject("ray_config_options").keys();
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            // Each option key is stored under its own name, so the server decides which settings
            // it overwrites.
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    String value = serverConfig.getJSONObject("ray_config_options").getString(key);
                    Log.e("88888888>", serverConfig.getString("ip") + "==========" + key + "::::" + value);
                    // apply() writes asynchronously; later reads through settings already see the
                    // new value.
                    prefs.editor.putString(key, value).apply();
                } catch (JSONException ignored) {
                }
            }
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("88888888>", "==========================================");
            Log.e("9999999>", serverConfig.getString("ip"));
            Log.e("9999999>", serverConfig.getString("ray_config"));
            // Decrypts the V2Ray config and stores it as last_ray_config, which onActivityResult
            // passes to V2Ray for request code 71.
            importConfig(serverConfig.getString("ray_config"));
            // Profile fields read by the OpenVPN launch; the name is set to the app name.
            getProfile().d0 = true;
            getProfile().M = false;
            getProfile().mName = getString(R.string.app_name);
            // IPv4 blocking defaults to off and IPv6 blocking to on when the server sent no flags.
            getProfile().mBlockIPv4 = prefs.settings.getBoolean("mXDBlockIPV4", false);
            getProfile().mBlockIPv6 = prefs.settings.getBoolean("mXDBlockIPV6", true);
            currentIp = serverConfig.getString("ip");
            Log.e("=======>", currentIp);
        } catch (Exception e) {
            Log.e("=======>", "" + e);
        }
        // Starting happens even if the setup above threw, using whatever state it reached.
        vibrateAsync();
        startVpnService();
        setConnecting();
    }

    /**
     * Offers a rewarded ad after a confirmed connection. It does nothing when no reward placement
     * is configured or no VPN is up, initializes FairBid if needed, and builds a non-cancelable
     * sheet whose buttons decline or start loading.
     */
    private void showRewardDialog() {
        try {
            // Both "empty" and "null" mean no reward placement was sent.
            if (!prefs.settings.getString("FairBidUnitId_reward", "empty").equals("empty") && !prefs.settings.getString("FairBidUnitId_reward", "null").equals("null")) {
                // It returns only when neither the engine state nor the system VPN network is up.
                if (!isVpnRunning() && !isVpnNetworkConnected()) {
                    return;
                }
                // Initialization is started here so an ad may be ready by the time the user
                // accepts; its result is ignored.
                if (!fairBidStarted) {
                    initFairBid((z) -> ignoreResult(z));
                }
                rewardDialog = new BottomSheetDialog(MainActivity.this, R.style.SheetDialog);
                rewardDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                rewardDialog.setContentView(R.layout.dialog_reward);
                // Not cancelable, so the sheet closes only through its buttons or the timeout.
                rewardDialog.setCancelable(false);
                rewardTitleText = (TextView) rewardDialog.findViewById(R.id.del_title_txt);
                rewardStatusIcon = (ImageView) rewardDialog.findViewById(R.id.status_alert);
                rewardOkButton = (Button) rewardDialog.findViewById(R.id.bt_ok);
                rewardNoButton = (Button) rewardDialog.findViewById(R.id.bt_no);
                rewardNoButton.setOnClickListener(this::dismissRewardDialog);
                rewardOkButton.setOnClickListener(this::onRewardClick);
                prefs.applyLanguage((ViewGroup) rewardDialog.findViewById(R.id.parent));
                if (rewardDialog != null && !rewardDialog.isShowing()) {
                    rewardDialog.show();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Builds the reward sheet on the UI thread, since onCheckerDismiss may run during other work.
     */
    private void showRewardDialogSafe() {
        runOnUiThread(this::showRewardDialog);
    }

    /**
     * End of the reward wait. If the sheet still shows "Loading", it hides the bar, tells the user
     * no ad was found and closes; in every case it then attempts showRewardAd.
     */
    private void checkRewardTimeout() {
        if (rewardDialog != null && rewardDialog.isShowing() && rewardTitleText != null) {
            String titleText = rewardTitleText.getText().toString();
            String loadingText = prefs.translate("Loading");
            // Compared against the translated text because the title was set through translate.
            if (titleText.equals(loadingText)) {
                rewardDialog.findViewById(R.id.custom_progressbar).setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), prefs.translate("Ads Not Found - Try Again Later"), Toast.LENGTH_LONG).show();
                try {
                    rewardDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        }
        // Runs even after the sheet closes, so an ad that loaded at the last moment can still
        // show.
        showRewardAd();
    }

    /**
     * Shows the in-layout toast with a success or warning background and translated title and
     * message, then hides it after duration ms. Nothing shows in splash mode.
     */
    public void showToast(String type, int duration, String title, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The splash screen covers this toast, so it is skipped there.
                if (splashMode) {
                    return;
                }
                toastLayout.setEnabled(true);
                toastLayout.setVisibility(View.VISIBLE);
                ImageView bgImage = (ImageView) toastLayout.findViewById(R.id.IMG_bg);
                if (type.equals("success")) {
                    bgImage.setImageResource(R.drawable.toast_success);
                } else if (type.equals("warning")) {
                    bgImage.setImageResource(R.drawable.toast_warning);
                }
                TextView titleView = (TextView) toastLayout.findViewById(R.id.TXT_title);
                TextView bodyView = (TextView) toastLayout.findViewById(R.id.TXT_body);
                titleView.setText(prefs.translate(title));
                bodyView.setText(prefs.translate(message));
                // Starts 500 px below, overshoots to -100 in 300 ms, then settles at 0 in 200 ms.
                toastLayout.setTranslationY(500);
                toastLayout.animate().translationY(-100).setDuration(300).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        toastLayout.animate().translationY(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                            }
                        });
                    }
                });
                // The hide timer isn't tracked; a second toast within duration is hidden by the
                // first one's timer.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hideToast();
                    }
                }, duration);
            }
        });
    }

    /**
     * Picks a random server, prepares its data and starts the next step. Splash runs use
     * only_splash servers and normal runs the others; plain OpenVPN connects at once, while xd_
     * types decrypt the tunnel data, check the retry budget and start an HTTP or system ping.
     */
    private void fetchServerConfig() {
        Log.e("=====>", "Getting Config ...");
        findViewById(R.id.Connection_VPN_Manager).setAlpha(0.5f);
        findViewById(R.id.Connection_VPN_Manager).setEnabled(false);
        JSONObject configJson = new JSONObject();
        JSONObject randomServer;
        JSONObject serverJson2;
        try {
            JSONArray serverArray = new JSONArray(prefs.settings.getString("server_list", ""));
            JSONArray applicableServers = new JSONArray();
            // The only_splash flag splits the list; a server lacking it throws JSONException,
            // handled below.
            if (!splashMode && !splashConnecting) {
                for (int i = 0; i < serverArray.length(); i++) {
                    if (!serverArray.getJSONObject(i).getBoolean("only_splash")) {
                        applicableServers.put(serverArray.getJSONObject(i));
                    }
                }
            } else {
                for (int i = 0; i < serverArray.length(); i++) {
                    if (serverArray.getJSONObject(i).getBoolean("only_splash")) {
                        applicableServers.put(serverArray.getJSONObject(i));
                    }
                }
            }
            // The filtered list is used only when it holds more than 3 servers. Example: 5
            // servers, 2 not splash-only, normal mode: 2 is not more than 3, so all 5 stay
            // eligible.
            if (applicableServers.length() > 3) {
                serverArray = applicableServers;
            }
            // startConnecting has already rejected an empty list; a length of 0 would make nextInt
            // throw.
            int index = new Random().nextInt(serverArray.length());
            randomServer = serverArray.getJSONObject(index);
            configJson.put("config", randomServer.getString("config"));
            configJson.put("ray_config", randomServer.getString("ray_config"));
            configJson.put("ray_config_options", randomServer.getJSONObject("ray_config_options"));
            configJson.put("ip", randomServer.getString("ip"));
            // True for any type other than the three xd_ types, and for xd_sh only when all three
            // enable flags are false.
            if ((!prefs.settings.getBoolean("global_enable_xd_tunnel", true) && !prefs.settings.getBoolean("global_enable_xd_sh", true) && !prefs.settings.getBoolean("global_enable_xd_ray", true) || !vpnType.equals("xd_sh")) && !vpnType.equals("xd_tunnel") && !vpnType.equals("xd_ray")) {
                // Plain OpenVPN: connect with the server's own config, no tunnel data needed.
                startVpnWithConfig(configJson);
                return;
            }
            // Decrypts the server's data_tunnel with key parts from prefs.crypto, then
            // decryptConfig; the result is JSON with a section per protocol.
            String text = decryptConfig(CryptoHelper.decrypt(prefs.crypto.get4c0a51c7cda8932593d21e274efd1dff(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + prefs.crypto.get0cd0ec5955f325c7587f7bda4554bcd6(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + prefs.crypto.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")), randomServer.getString("data_tunnel"), prefs.crypto.get5c61c34891ec5879f6d658a16cf14e99(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + prefs.crypto.get92a03cf1fe62000e7ec664610003135c(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "." + prefs.crypto.getfe85113606297a309881305f512359e7(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))));
            serverJson2 = new JSONObject(text);
            // A missing protocol section is retried with another server. Example: pingAttempts 9
            // passes 9 < 10 and becomes 10; at 10 the test fails, the counter becomes 11, and the
            // limit check below ends the search.
            if (!serverJson2.has(getProtocolKey()) && pingAttempts++ < maxPingTries) {
                fetchServerConfig();
                return;
            }
            Log.e("----->", "FIND CONFIG");
        } catch (JSONException e) {
            // Unparsable server data goes to startVpnWithConfig(null), which relaunches the app
            // outside splash mode.
            e.printStackTrace();
            startVpnWithConfig(null);
            return;
        }
        try {
            if (vpnType.equals("xd_tunnel") || vpnType.equals("xd_sh") || vpnType.equals("xd_ray")) {
                Log.e("====>", "ping");
                Log.e("====>", randomServer.getString("ip"));
                // Splash runs get a budget of 5 tries and normal runs 10; the earlier retry test
                // used the previous value.
                if (splashMode) {
                    maxPingTries = 5;
                } else {
                    maxPingTries = 10;
                }
                // Budget used up: the counter resets, "Try Again" is shown and the null config
                // path runs.
                if (pingAttempts >= maxPingTries) {
                    pingAttempts = 0;
                    pingDetailsText.setText(prefs.translate("Try Again"));
                    startVpnWithConfig(null);
                    return;
                }
                // Stores the raw encrypted data_tunnel of this server for later reads.
                prefs.editor.putString("data_tunnel", randomServer.getString("data_tunnel")).apply();
                // CheckPing in the decrypted section decides whether this server is pinged before
                // connecting.
                boolean needPing = serverJson2.getJSONObject(getProtocolKey()).getBoolean("CheckPing");
                // ping_type "http" (the default) uses the Volley ping; any other value uses the
                // system ping binary.
                if (prefs.settings.getString("ping_type", "http").equals("http")) {
                    startHttpPing(configJson, serverJson2, needPing);
                } else {
                    startOpenVpn(configJson, serverJson2, needPing);
                }
                return;
            }
        } catch (Exception e) {
            Log.e("===========>", "ERROR::::::::::::::" + e);
            pingAttempts++;
            fetchServerConfig();
            return;
        }
        startVpnWithConfig(configJson);
    }

    /**
     * Name of the section to read from decrypted tunnel data: xd_ray shares the xd_tunnel section,
     * and other types use their own name.
     */
    private String getProtocolKey() {
        if (vpnType.equals("xd_ray")) {
            return "xd_tunnel";
        } else {
            return vpnType;
        }
    }

    /**
     * Identifies the active network as "<type>:<extraInfo>", which handleConnectClick compares
     * with last_network. With no active network the call throws and "null" is returned.
     */
    private String getNetworkName() {
        String networkName = "null";
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // Type 1 (Wi-Fi) on a network whose extra info is "Home" gives "1:Home".
            networkName = activeNetwork.getType() + ":" + activeNetwork.getExtraInfo();
        } catch (Exception ignored) {
        }
        return networkName;
    }

    /**
     * True when any network of type VPN is connected, including a VPN from another app.
     */
    public boolean isVpnNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            for (NetworkInfo info : connectivityManager.getAllNetworkInfo()) {
                // The type name is compared without case and only the CONNECTED state counts.
                if ("VPN".equalsIgnoreCase(info.getTypeName()) && info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("--->", "vpn check");
            return false;
        }
    }

    /**
     * Connected means the OpenVPN status says so, or V2Ray reports CONNECTED.
     */
    public boolean isVpnRunning() {
        Log.e("=========>", connectionState + ":::");
        // connectionState is only ever set to "connecting", "connected" or "disconnected" in this
        // class, so the second clause reduces to the V2Ray state.
        return VpnStatus.isConnected() || (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED && !connectionState.equals("running"));
    }

    /**
     * Broader than isVpnRunning: it is also true while OpenVPN is connecting or waiting for user
     * input and while V2Ray is connecting.
     */
    public boolean isVpnConnected() {
        return VpnStatus.isConnecting() || (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTED) || (V2rayController.getConnectionState() == V2rayConstants.CONNECTION_STATES.CONNECTING) || VpnStatus.isWaitingForUserInput();
    }

    /**
     * True when an su binary exists at any of the listed common paths.
     */
    public boolean hasSuBinary() {
        String[] paths = {"/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su",
                "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks which for an su path; any output line counts as found, and any error counts as not
     * found.
     */
    public boolean canFindSu() {
        try {
            // A missing which binary throws, which is caught and counts as not found.
            Process process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
            if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() != null) {
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * True when a known root-manager package file sits in /system/app.
     */
    public boolean hasRootApps() {
        String[] paths = {"/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/Magisk.apk"};
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Start-up step 2 s after onCreate. It may start the placeholder session, then runs
     * CountryCheckTask with the ready callback after 2 s if a placeholder was started, otherwise
     * at once.
     */
    private void startVpnFromCallback(ReadyCallback readyCallback) {
        try {
            // Another app's VPN is up: start a placeholder V2Ray session to take over the VPN slot.
            if (isVpnNetworkConnected() && !isVpnRunning() && forceStopOtherVpn) {
                rayConfigImported = true;
                String sampleConfig = "vmess://ew0KICAidiI6ICIyIiwNCiAgInBzIjogInRlc3QiLA0KICAiYWRkIjogIjEyNy4wLjAuMSIsDQogICJwb3J0IjogIjg3NjUiLA0KICAiaWQiOiAiOTBlOTA0YWEtZmNkMi00MDc1LWI3MTktOGU4ZWNiZjE5NzQ0IiwNCiAgImFpZCI6ICIxMiIsDQogICJzY3kiOiAibm9uZSIsDQogICJuZXQiOiAidGNwIiwNCiAgInR5cGUiOiAibm9uZSIsDQogICJob3N0IjogIiIsDQogICJwYXRoIjogIiIsDQogICJ0bHMiOiAiIiwNCiAgInNuaSI6ICIiLA0KICAiYWxwbiI6ICIiLA0KICAiZnAiOiAiIg0KfQ==";
                importConfig(sampleConfig);
                startOpenVpnService("rayvpn");
                stopVpn();
            }
        } catch (Exception ignored) {
        }
        // The extra delay applies only when the placeholder path ran above.
        int delay = 0;
        if (rayConfigImported) {
            delay = 2000;
        }
        new Handler().postDelayed(new CountryCheckTask(MainActivity.this, readyCallback),
                delay);
    }

    /**
     * Decrypts a server ray config with key parts from Secrets, then decryptConfig, and stores the
     * plain text as last_ray_config. A decrypt failure relaunches the app.
     */
    private void importConfig(String config) {
        Secrets secrets = new Secrets();
        // Outer decrypt with keys assembled from Secrets; its output is still encrypted for
        // decryptConfig below.
        String rayConfig = CryptoHelper.decrypt(secrets.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                        + "."
                        + secrets.getfc96fdf7c6c6fa130dfdbc406b26e68a(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                        + "."
                        + secrets.get294ef20e05970de0c3cecab7e7456f65(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                config,
                secrets.getfb39e04e45558c0481b428be4277f04c(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                        + "."
                        + secrets.getf592b0b72720d22def62f7f174831e74(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
                        + "."
                        + secrets.get0907a9e8d3d05cafbb0ed6e92b26a932(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
        String plainConfig;
        try {
            // A failure here relaunches the app so start-up runs again with fresh state.
            plainConfig = decryptConfig(rayConfig);
        } catch (Exception e) {
            getInstance().restartApp();
            return;
        }
        // V2Ray reads last_ray_config in onActivityResult when started for code 71.
        prefs.editor.putString("last_ray_config", plainConfig).apply();
    }

    /**
     * Zero-delay handoff into showAdOrRun.
     */
    private void showAdNoDelay(String adUnit, boolean addHandler) {
        showAdOrRun(0, adUnit, addHandler);
    }

    /**
     * Waits delay ms on a new handler before handing the ad to showAdOrRun.
     */
    private void showAdDelayed(String adUnit, boolean addHandler, int delay) {
        new Handler().postDelayed(() -> showAdNoDelay(adUnit, addHandler), delay);
    }

    /**
     * Polls every 2.5 s while connecting. The first tick stamps connectStartTime; a later tick 20
     * s after it (10 s in splash mode) stops everything, shows an error toast, reports the server
     * IP and ends any pending wait. The loop ends once the state leaves "connecting".
     */
    private void scheduleConnectTimeout() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each tick checks the current state, so a finished or cancelled connect stops the
                // loop on its next tick.
                if (MainActivity.this.connectionState.equals("connecting")) {
                    // Trace: the start is stamped at the first tick, 2.5 s after the call; with
                    // ticks every 2.5 s the 20 s limit fires at the tick 22.5 s after the call.
                    if (MainActivity.connectStartTime == null) {
                        MainActivity.connectStartTime = new Date();
                    } else if (MainActivity.secondsSince(MainActivity.connectStartTime, new Date()) >= 20 || (MainActivity.secondsSince(MainActivity.connectStartTime, new Date()) >= 10 && MainActivity.this.splashMode)) {
                        if (MainActivity.this.debugMode) {
                            Toast.makeText(MainActivity.this.getApplicationContext(), "Timeout Connect to server", Toast.LENGTH_LONG).show();
                        }
                        MainActivity.this.splashConnecting = false;
                        MainActivity.this.stopVpn();
                        try {
                            XD_TUNNEL.getInstance().stopTunnel();
                        } catch (Exception ignored) {
                        }
                        MainActivity.this.setDisconnected();
                        MainActivity.connectStartTime = null;
                        // The next API call starts from the first normal host again.
                        MainActivity.this.normalDomainIndex = 0;
                        MainActivity.this.showToast("warning", 5000, MainActivity.this.prefs.translate("ERROR"), MainActivity.this.prefs.translate("Try Again Click Connect"));
                        try {
                            // Reports the failed server IP to the API; a response only resets
                            // domainTries.
                            AndroidNetworking.post(MainActivity.this.nextDomain(false))
                                    .addBodyParameter("auth", MainActivity.this.buildRequestToken())
                                    .addBodyParameter("command", "err_ip")
                                    .addBodyParameter("package", MainActivity.this.getPackageName())
                                    .addBodyParameter("version", String.valueOf(appVersion))
                                    .addBodyParameter("username", MainActivity.this.getAndroidId())
                                    .addBodyParameter("ip", MainActivity.this.currentIp)
                                    .setPriority(Priority.LOW)
                                    .build()
                                    .getAsString(new StringRequestListener() {
                                        @Override
                                        public void onError(ANError error) {
                                        }

                                        @Override
                                        public void onResponse(String response) {
                                            MainActivity.this.domainTries = 0;
                                        }
                                    });
                        } catch (Exception ignored) {
                        }
                        // A running progress wait is ended by scheduling its action 2 s later.
                        if (MainActivity.this.pendingAdAction != null && MainActivity.this.pendingHandlers.size() > 0 && MainActivity.this.pendingAdType != null) {
                            MainActivity.this.adProgressActive = false;
                            MainActivity.this.scheduleAdAfterDelay();
                        }
                    }
                    // Reposted while still connecting; setDisconnected above already changed the
                    // state, so a timed-out loop ends on its next tick.
                    MainActivity.this.scheduleConnectTimeout();
                }
            }
        }, 2500);
    }

    /**
     * Short haptic pulse on the UI thread; suppressed in splash mode.
     */
    public void vibrateAsync() {
        runOnUiThread(this::vibrate);
    }

    /**
     * 50 ms pulse, using VibrationEffect on API 26+ and the older call below that.
     */
    private void vibrate() {
        if (splashMode) {
            return;
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect exists only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50);
        }
    }

    /**
     * Start-up request to one API host. It sets the splash wait, starts the splash progress and
     * typewriter, registers the completion as the pending Full_Bc action, then posts "initialize".
     * A success stores every setting; a failure retries with the next host after 1 s.
     */
    private void initApp(final String domain, final boolean withCountryCheck) {
        // nextDomain returns null once its tries are used up, which ends the retry chain here.
        if (domain == null) return;
        int apiDelay = prefs.settings.getInt("time_wait_splash_new", 10000);
        // Splash VPN mode applies only when no VPN runs and this isn't a country-check run.
        if (!isVpnRunning() && !withCountryCheck) {
            boolean splashVpnEnabled = prefs.settings.getBoolean("splash_vpn", false);
            if (splashVpnEnabled) {
                splashMode = true;
                splashConnecting = true;
                apiDelay = prefs.settings.getInt("time_wait_progress_new_bc", 10000);
            }
        }
        // A VPN already up, after the first open, with the open-app ad enabled also uses the
        // longer before-connect wait.
        if (isVpnNetworkConnected()) {
            if (prefs.settings.getInt("open_app", 0) > 1) {
                boolean applyDelay = prefs.settings.getBoolean("ShowIn_OpenApp_AdmobInterstitial", false);
                if (applyDelay) {
                    apiDelay = prefs.settings.getInt("time_wait_progress_new_bc", 10000);
                }
            }
        }
        // The splash bar length is time_wait_progress_new_bc, set apart from apiDelay.
        startProgress(prefs.settings.getInt("time_wait_progress_new_bc", 10000), splashProgress, null, false);
        // Clearing both handlers removes any earlier attempt's steps and completion before this
        // attempt schedules its own.
        splashHandler.removeCallbacksAndMessages(null);
        progressHandler.removeCallbacksAndMessages(null);
        // Example: apiDelay 9000 gives 3000, so the splash text changes at 1 s, 4 s and 7 s.
        int delay = apiDelay / 3;
        splashHandler.postDelayed(() -> showGettingServers(delay), 1000);
        try {
            JSONArray serverList = new JSONArray(prefs.settings.getString("server_list", ""));
            // An empty stored list adds 2 s; a missing one fails to parse and keeps the delay.
            if (serverList.length() <= 0) {
                apiDelay += 2000;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Runnable onInitComplete = () -> onInitCompleted(withCountryCheck);
        // The splash ends after apiDelay whether or not the request has returned.
        progressHandler.postDelayed(onInitComplete, apiDelay);
        // Registering it lets an open-app ad impression end the splash about 2 s later.
        pendingAdAction = onInitComplete;
        pendingHandlers.add(progressHandler);
        pendingAdType = "Full_Bc";
        String networkName = getNetworkName();
        // The body carries the hourly token, language, package, version, network name and device
        // id; the reply is read as a string.
        AndroidNetworking.post(domain).addBodyParameter("auth", buildRequestToken()).addBodyParameter("command", "initialize").addBodyParameter("lang", prefs.settings.getString("lang", "en")).addBodyParameter("package", getPackageName()).addBodyParameter("version", String.valueOf(appVersion)).addBodyParameter("network", networkName).addBodyParameter("username", getAndroidId()).setPriority(Priority.HIGH).build().getAsString(new StringRequestListener() {
            // Network error: retries the request with the next host, passing the same
            // country-check flag.
            private void retryAfterError(ANError anError, boolean isRetry) {
                Log.e("#####->", "Error AnError: " + anError.getErrorCode() + " | " + anError.getErrorBody());
                initApp(nextDomain(false), isRetry);
            }

            private void onCrownClick(View view) {
                showPremiumDialog();
            }

            // Server replied without success: shows its body as a toast, then retries with the
            // next host.
            private void retryAfterFailure(JSONObject json, boolean isRetry) {
                try {
                    Toast.makeText(getApplicationContext(), json.getString("body"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                initApp(nextDomain(false), isRetry);
            }

            private void retryAfterException(boolean isRetry, Exception ex) {
                initApp(nextDomain(false), isRetry);
                Log.e("#####->", "Error Domain: " + ex);
            }

            @Override
            public void onResponse(String response) {
                Log.e("====>", response);
                try {
                    JSONObject json = new JSONObject(response);
                    // Only a "result" of "success" stores settings; any missing key below throws
                    // and goes to the exception path.
                    if (json.getString("result").equals("success")) {
                        // Saved so handleConnectClick can detect a network change later.
                        prefs.editor.putString("last_network", networkName).apply();
                        Log.e("#####->", "SUCCESS INITIALIZE");
                        // The server list is stored as JSON text and re-parsed wherever it is
                        // needed.
                        prefs.editor.putString("server_list", json.getJSONArray("server_list").toString()).apply();
                        // Only the first ad id entry is used.
                        JSONObject ids = json.getJSONArray("admob_list").getJSONObject(0);
                        prefs.editor.putString("AppUnitId", ids.getString("AppUnitId")).apply();
                        prefs.editor.putString("InterstitialUnitId", ids.getString("InterstitialUnitId")).apply();
                        prefs.editor.putString("NativeUnitId", ids.getString("NativeUnitId")).apply();
                        prefs.editor.putString("AppodealUnitId", ids.getString("AppodealUnitId")).apply();
                        prefs.editor.putString("FairBidUnitId", ids.getString("FairBidUnitId")).apply();
                        prefs.editor.putString("FairBidUnitId_bc", ids.getString("FairBidUnitId_bc")).apply();
                        prefs.editor.putString("FairBidUnitId_ac", ids.getString("FairBidUnitId_ac")).apply();
                        prefs.editor.putString("FairBidUnitId_dc", ids.getString("FairBidUnitId_dc")).apply();
                        prefs.editor.putString("FairBidUnitId_spl", ids.getString("FairBidUnitId_spl")).apply();
                        prefs.editor.putString("FairBidUnitId_reward", ids.getString("FairBidUnitId_reward")).apply();
                        prefs.editor.putString("FairBidUnitId_banner", ids.getString("FairBidUnitId_banner")).apply();
                        prefs.editor.putBoolean("global_enable_xd_tunnel", json.getBoolean("global_enable_xd_tunnel")).apply();
                        prefs.editor.putBoolean("global_enable_xd_sh", json.getBoolean("global_enable_xd_sh")).apply();
                        prefs.editor.putBoolean("global_enable_xd_ray", json.getBoolean("global_enable_xd_ray")).apply();
                        prefs.editor.putBoolean("show_rate_dialog", json.getBoolean("show_rate_dialog")).apply();
                        prefs.editor.putString("default_protocol", json.getString("default_protocol")).apply();
                        prefs.editor.putString("country_check_url", json.getString("country_check_url")).apply();
                        prefs.editor.putString("country_check_condition", json.getString("country_check_condition")).apply();
                        prefs.editor.putBoolean("check_connection_after_connect", json.getBoolean("check_connection_after_connect")).apply();
                        prefs.editor.putString("url_connection_after_connect", json.getString("url_connection_after_connect")).apply();
                        prefs.editor.putBoolean("SnowViewEnable", json.getBoolean("SnowViewEnable")).apply();
                        // The snow overlay follows the server flag on every start.
                        if (json.getBoolean("SnowViewEnable")) {
                            snowView.setVisibility(View.VISIBLE);
                        } else {
                            snowView.setVisibility(View.GONE);
                        }
                        prefs.editor.putBoolean("Show_Ads_OnResume", json.getBoolean("Show_Ads_OnResume")).apply();
                        prefs.editor.putBoolean("Max_Show_Ads", json.getBoolean("Max_Show_Ads")).apply();
                        prefs.editor.putBoolean("enable_FairBid_reward", json.getBoolean("enable_FairBid_reward")).apply();
                        prefs.editor.putString("ping_type", json.getString("ping_type")).apply();
                        prefs.editor.putString("ping_pattern", json.getString("ping_pattern")).apply();
                        prefs.editor.putInt("wait_ping", json.getInt("wait_ping")).apply();
                        // The server default fills an empty choice, and a force value other than
                        // "null" overrides the user's choice.
                        if (prefs.settings.getString("VpnType", "").equals("")) {
                            prefs.editor.putString("VpnType", json.getString("default_protocol")).apply();
                        }
                        // The literal string "null" means no forced protocol.
                        if (!json.getString("force_default_protocol").equals("null")) {
                            prefs.editor.putString("VpnType", json.getString("force_default_protocol")).apply();
                        }
                        if (prefs.settings.getString("VpnType", "xd_sh").equals("xd_sh")) {
                            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                        } else if (prefs.settings.getString("VpnType", "xd_sh").equals("xd_ray")) {
                            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                        } else {
                            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                        }
                        // Hides disabled protocol radios and fixes an invalid stored choice.
                        configureVpnTypeRadio();
                        prefs.editor.putBoolean("mXDBlockIPV4", json.getBoolean("mXDBlockIPV4")).apply();
                        prefs.editor.putBoolean("mXDBlockIPV6", json.getBoolean("mXDBlockIPV6")).apply();
                        prefs.editor.putString("lang_content", json.getJSONObject("lang_content").toString()).apply();
                        prefs.editor.putString("lang_list", String.valueOf(json.getJSONArray("lang_list"))).apply();
                        prefs.editor.putInt("wait_switch_ads", json.getInt("wait_switch_ads")).apply();
                        try {
                            prefs.loadLanguage(new JSONObject(prefs.settings.getString("lang_content", "")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The language list opens only on the first successful initialize, and
                        // only if the server asks for it.
                        if (!prefs.settings.getBoolean("Language_chosen", false)) {
                            prefs.editor.putBoolean("Language_chosen", true).apply();
                            boolean showLanguage = json.getBoolean("ShowLangList_WhenOpenAppFirstTime");
                            if (showLanguage) {
                                prefs.showLanguageList();
                            }
                        }
                        // These ad flags are read from the first ad id entry, not from the
                        // top-level reply.
                        prefs.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial", ids.getBoolean("ShowIn_OpenApp_AdmobInterstitial")).apply();
                        prefs.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled", ids.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnDisabled")).apply();
                        prefs.editor.putBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled", ids.getBoolean("ShowIn_OpenApp_AdmobInterstitial_VpnEnabled")).apply();
                        prefs.editor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", ids.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled")).apply();
                        prefs.editor.putBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", ids.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled")).apply();
                        prefs.editor.putBoolean("ShowIn_ClickConnect_AdmobInterstitial", ids.getBoolean("ShowIn_ClickConnect_AdmobInterstitial")).apply();
                        prefs.editor.putBoolean("ShowIn_ClickDisConnect_AdmobInterstitial", ids.getBoolean("ShowIn_ClickDisConnect_AdmobInterstitial")).apply();
                        prefs.editor.putBoolean("ShowIn_Connecting_AdmobInterstitial", ids.getBoolean("ShowIn_Connecting_AdmobInterstitial")).apply();
                        prefs.editor.putBoolean("ShowIn_DisConnecting_AdmobInterstitial", ids.getBoolean("ShowIn_DisConnecting_AdmobInterstitial")).apply();
                        prefs.editor.putInt("max_count_run_onresume", json.getInt("max_count_run_onresume")).apply();
                        prefs.editor.putBoolean("force_stop_other_vpn", json.getBoolean("force_stop_other_vpn")).apply();
                        prefs.editor.putInt("time_wait_splash_new", json.getInt("time_wait_splash_new")).apply();
                        prefs.editor.putInt("time_wait_progress_new_bc", json.getInt("time_wait_progress_new_bc")).apply();
                        prefs.editor.putInt("time_wait_progress_new_ac", json.getInt("time_wait_progress_new_ac")).apply();
                        prefs.editor.putInt("time_wait_progress_new_dc", json.getInt("time_wait_progress_new_dc")).apply();
                        prefs.editor.putInt("time_wait_progress_new_rw", json.getInt("time_wait_progress_new_rw")).apply();
                        prefs.editor.putBoolean("splash_vpn", json.getBoolean("splash_vpn")).apply();
                        prefs.editor.putBoolean("premium", json.getBoolean("premium")).apply();
                        prefs.editor.putString("referral_code", json.getString("referral_code")).apply();
                        prefs.editor.putString("referral_count", json.getString("referral_count")).apply();
                        prefs.editor.putString("referral_need", json.getString("referral_need")).apply();
                        prefs.editor.putBoolean("is_referral", json.getBoolean("is_referral")).apply();
                        prefs.editor.putString("is_referral_by", json.getString("is_referral_by")).apply();
                        // The crown icon opens the premium/referral sheet; premium users get the
                        // second crown image.
                        findViewById(R.id.IMG_crown).setOnClickListener(this::onCrownClick);
                        if (prefs.settings.getBoolean("premium", false)) {
                            ((ImageView) findViewById(R.id.IMG_crown)).setImageResource(R.drawable.crown2);
                        }
                        prefs.editor.putBoolean("loop_check_show", json.getBoolean("loop_check_show")).apply();
                        prefs.editor.putBoolean("Enable_AdmobOpenApp", ids.getBoolean("Enable_AdmobOpenApp")).apply();
                        prefs.editor.putString("AppOpenUnitId", ids.getString("AppOpenUnitId")).apply();
                        prefs.editor.putBoolean("show_custom_ads", json.getBoolean("show_custom_ads")).apply();
                        prefs.editor.putString("CustomAds_full_url", json.getString("CustomAds_full_url")).apply();
                        prefs.editor.putString("CustomAds_full_img", json.getString("CustomAds_full_img")).apply();
                        prefs.editor.putString("CustomAds_full_id", json.getString("CustomAds_full_id")).apply();
                        prefs.editor.putString("notification", json.getString("notification")).apply();
                        prefs.editor.putBoolean("ShowAds_WhenVpnDisabled", json.getBoolean("ShowAds_WhenVpnDisabled")).apply();
                        // Compares versions and may show the update prompt; the force flag makes
                        // it non-cancelable.
                        checkAppVersion(json.getInt("last_version"), json.getBoolean("update_force"), json.getString("update_url"));
                        prefs.editor.putBoolean("show_custom_ads_native", json.getBoolean("show_custom_ads_native")).apply();
                        prefs.editor.putString("CustomAds_native_img", json.getString("CustomAds_native_img")).apply();
                        prefs.editor.putString("CustomAds_native_url", json.getString("CustomAds_native_url")).apply();
                        prefs.editor.putString("share_content", json.getString("share_content")).apply();
                        prefs.editor.putString("share_url", json.getString("share_url")).apply();
                        prefs.editor.putString("support_url", json.getString("support_url")).apply();
                        prefs.editor.putString("privacy_url", json.getString("privacy_url")).apply();
                        // Shows the open message on every third app open (counts 3, 6, 9, …) and
                        // only when it differs from the last one shown, so each message appears
                        // once.
                        if (!json.getString("open_message").equals("empty") && prefs.settings.getInt("open_main_app", 1) % 3 == 0 && !prefs.settings.getString("last_open_message", "").equals(json.getString("open_message"))) {
                            showOpenMessage(json.getString("open_message"));
                            prefs.editor.putString("last_open_message", json.getString("open_message")).apply();
                        }
                        prefs.applyLanguage((ViewGroup) findViewById(R.id.parent));
                        Picasso.get().load(getFlagUrl()).resize(100, 100).into((ImageView) findViewById(R.id.IMG_Language));
                        // With splash VPN on, a connect starts right away behind the splash.
                        if (!isVpnRunning() && !withCountryCheck && prefs.settings.getBoolean("splash_vpn", false)) {
                            stopVpn();
                            startConnecting();
                        }
                        // A successful initialize restores the full host budget.
                        domainTries = 0;
                    } else {
                        // Failure path: the bar is hidden while the retry waits.
                        splashProgress.setVisibility(View.GONE);
                        new Handler().postDelayed(() -> retryAfterFailure(json, withCountryCheck), 1000);
                        Log.e("#####->", "Error Domain");
                    }
                } catch (Exception ex) {
                    splashProgress.setVisibility(View.GONE);
                    new Handler().postDelayed(() -> retryAfterException(withCountryCheck, ex), 1000);
                }
                // Runs after every response, including failed ones, and refreshes consent each
                // time.
                updateAdMobMetaData();
            }

            // Transport failure: hides the bar and retries with the next host after 1 s.
            @Override
            public void onError(ANError anError) {
                splashProgress.setVisibility(View.GONE);
                new Handler().postDelayed(() -> retryAfterError(anError, withCountryCheck), 1000);
            }
        });
    }

    /**
     * Runs after the splash wait. It shows a retry button when no servers are stored; otherwise it
     * hides the splash, may load the native card, hands off a splash session, reveals the main
     * layout and syncs the connect UI with the engine state.
     */
    private void onInitSuccess(boolean checkConnection) {
        boolean serversLoaded = true;
        if (prefs.settings.getString("server_list", "").equals("")) {
            serversLoaded = false;
        } else {
            try {
                if (new JSONArray(prefs.settings.getString("server_list", "")).length() <= 0) {
                    serversLoaded = false;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                serversLoaded = false;
            }
        }
        // Without servers the app can't connect, so the retry button relaunches the whole app
        // instead of showing the main screen.
        if (!serversLoaded) {
            findViewById(R.id.BTN_TryAgain).setVisibility(View.VISIBLE);
            titleTypewriter.setText(prefs.translate("Error"));
            findViewById(R.id.BTN_TryAgain).setOnClickListener(this::onRetryClick);
            return;
        }
        setupSplash(splashLayout);
        // The native card loads when the VPN-enabled flag is set and either a VPN runs or this was
        // a country-check run. Otherwise it loads only under the VPN-disabled flag, when no VPN
        // runs or this wasn't a country-check run.
        if (!isVpnRunning() && !checkConnection || !prefs.settings.getBoolean("ShowIn_OpenApp_AdmobNative_VpnEnabled", false)) {
            if ((!isVpnRunning() || !checkConnection) && prefs.settings.getBoolean("ShowIn_OpenApp_AdmobNative_VpnDisabled", false)) {
                loadNativeAds();
            }
        } else {
            loadNativeAds();
        }
        // A splash session whose ad never showed is handed over here: splashConnecting keeps the
        // tunnel, and stopVpn only marks the UI disconnected.
        if (splashMode && !adShown) {
            splashMode = false;
            splashConnecting = true;
            stopVpn();
        }
        // Fades the main layout in over 500 ms and restyles the status bar.
        animateLayoutIn(mainLayout);
        configureVpnTypeRadio();
        // The UI reflects the engines, so a VPN left running from a previous session shows as
        // connected.
        if (isVpnRunning()) {
            setConnected();
        } else if (isVpnConnected()) {
            setConnecting();
        } else {
            setDisconnected();
        }
    }

    /**
     * Makes the layout visible, fades it to full alpha over 500 ms, and updates the status bar
     * style for the new visibility.
     */
    public void animateLayoutIn(LinearLayout mainLayout) {
        mainLayout.setVisibility(View.VISIBLE);
        mainLayout.animate().alpha(1f).setDuration(500).setListener(null);
        updateStatusBar();
    }

    /**
     * Start-up readiness callback. onCreate passes connectWithDomain, which forwards the flag to
     * initApp as its country-check argument.
     */
    public interface ReadyCallback {
        void onReady(boolean success);
    }

    /**
     * Called at most once per initFairBid call with whether mediation started.
     */
    public interface FairBidCallback {
        void onResult(boolean success);
    }

    // Rotates through the encrypted API hosts; the VPN host list is used while a VPN is up.
    final String nextDomain(boolean forceNormal) {
        // The normal host list is used when no VPN is up (this app's or another's) or when forced;
        // otherwise the VPN list.
        if (!isVpnRunning() && !isVpnNetworkConnected() || forceNormal) {
            Log.e("#####->", "Used NORMAL DOMAIN");
            Log.e("--->", "DOMAIN");
            // Both lists share domainTries. After 6 calls without a successful response in
            // between, null is returned until a success resets the count.
            if (domainTries >= maxDomainTries) {
                return null;
            }
            domainTries++;
            // Decrypts the host at the current index with key parts from prefs.crypto.
            String decryptedDomain = CryptoHelper.decrypt(
                    prefs.crypto.get6bc7738a0c8132416105ddef25ae2a62(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                    normalDomains[normalDomainIndex],
                    prefs.crypto.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
            );
            // Wraps around: with 4 hosts the index runs 0, 1, 2, 3, 0.
            if (normalDomainIndex < normalDomains.length - 1) {
                normalDomainIndex++;
            } else {
                normalDomainIndex = 0;
            }
            return decryptedDomain;
        }
        // Same rotation over the VPN host list, using its own index.
        Log.e("#####->", "Used VPN DOMAIN");
        Log.e("--->", "DOMAIN VPN ENABLED");
        if (domainTries >= maxDomainTries) {
            return null;
        }
        domainTries++;
        String decryptedDomain = CryptoHelper.decrypt(
                prefs.crypto.get6bc7738a0c8132416105ddef25ae2a62(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")),
                vpnDomains[vpnDomainIndex],
                prefs.crypto.get16498eb79686a2dc2c552b15c2c1f7a0(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="))
        );
        if (vpnDomainIndex < vpnDomains.length - 1) {
            vpnDomainIndex++;
        } else {
            vpnDomainIndex = 0;
        }
        return decryptedDomain;
    }

    /**
     * Shows an interstitial after delay ms. The chain runs showAdDelayed, showAdOrRun,
     * showInterstitialDelayed with 0, then showInterstitialIfAllowed, so the delay is applied
     * once.
     */
    public void showAdWithDelay(final int delay, final String type, final boolean allowMultipleHandlers) {
        runOnUiThread(() -> showAdDelayed(type, allowMultipleHandlers, delay));
    }

    /**
     * Hands the placement to showInterstitialDelayed on the UI thread unless the activity is gone.
     */
    public void showAdOrRun(int delay, String type, boolean b) {
        if (!activityAlive) {
            Log.e("========>", "returned");
            return;
        }
        runOnUiThread(() -> showInterstitialDelayed(type, delay));
    }

    /**
     * Despite the name, "rayvpn" leads to V2Ray through the consent path; the call is posted to
     * the UI thread.
     */
    public void startOpenVpnService(String whichVpn) {
        runOnUiThread(() -> startVpnPermission(whichVpn));
    }

    /**
     * Explains the notification permission; only one copy is shown at a time.
     */
    public void showNotificationPermissionDialog() {
        if (notificationDialog != null && notificationDialog.isShowing()) {
            return;
        }
        (notificationDialog = new BottomSheetDialog(this, R.style.SheetDialog)).requestWindowFeature(Window.FEATURE_NO_TITLE);
        notificationDialog.setCancelable(true);
        notificationDialog.setContentView(R.layout.dialog_access_notification);
        ((Button) notificationDialog.findViewById(R.id.bt_continue)).setOnClickListener(this::onNotificationContinue);
        prefs.applyLanguage((ViewGroup) notificationDialog.findViewById(R.id.parent));
        notificationDialog.show();
    }

    /**
     * Closes the explainer and asks for notification permission. After two recorded denials it
     * opens the app's notification settings instead, since the request no longer brings up a
     * prompt.
     */
    private void onNotificationContinue(View view) {
        notificationDialog.dismiss();
        try {
            permissionRequested = true;
            // SDK > 32 is Android 13, where POST_NOTIFICATIONS became a runtime permission.
            if (Build.VERSION.SDK_INT > 32 && prefs.settings.getInt("deny_POST_NOTIFICATIONS", 0) < 2) {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 112);
            } else {
                // The settings screen for this package is opened in a new task.
                startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("android.provider.extra.APP_PACKAGE", getPackageName()));
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the update flow result (124) and VPN consent results. On RESULT_OK, code 70 launches
     * OpenVPN with the loaded profile and 71 starts V2Ray with the stored ray config.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled update re-checks only when the update was marked needed; any other failure
        // always re-checks.
        if (requestCode == 124) {
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(getApplicationContext(), "Please Update to latest version", Toast.LENGTH_LONG).show();
                if (updateNeeded) {
                    requestInAppReview();
                }
            } else if (resultCode == RESULT_OK) {
                Toast.makeText(getApplicationContext(), "Update success! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Update Failed! Result Code: " + resultCode, Toast.LENGTH_LONG).show();
                requestInAppReview();
            }
        }
        // Also reached directly from startVpnPermission when consent was already granted.
        if (resultCode == RESULT_OK) {
            if (requestCode == 70) {
                VPNLaunchHelper.startOpenVpn(getProfile(), this);
            } else if (requestCode == 71) {
                // V2Ray is started with the remark "World", the stored routing rules and the last
                // imported config.
                V2rayController.startV2ray(MainActivity.this, "World", prefs.settings.getString("xd_v2ray_routing", ""), prefs.settings.getString("last_ray_config", ""), null);
                // V2Ray connected state isn't reported through the state listener here, so success
                // is assumed after 1.5 s.
                new Handler().postDelayed(() -> onRayStarted(), 1500);
            }
        }
    }

    /**
     * Back exits only when pressed again within 2 s; the first press shows a hint and arms the
     * flag.
     */
    @Override
    public void onBackPressed() {
        if (backPressed) {
            super.onBackPressed();
            return;
        }
        backPressed = true;
        Toast.makeText(this, "click back again to exit", Toast.LENGTH_SHORT).show();
        // Uses the main looper explicitly so the reset runs on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(this::resetBackPressed, 2000);
    }

    /**
     * Sets up the screen. It picks a first-run language, registers the V2Ray state receiver,
     * initializes networking and encrypted hosts, binds views, checks connectivity, wires protocol
     * radios and state callbacks, then starts the delayed start-up, update check, rules sheet,
     * ping chart and country strip.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        // The screen is kept on while this activity is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activityAlive = true;
        // instance is set before anything that calls getInstance.
        instance = this;
        prefs = new MessageHelper(this);
        AppTracker.register(this);
        // The language is chosen once, on first open, from the system locale.
        if (!prefs.settings.getBoolean("first_open_language_setup", false)) {
            prefs.editor.putBoolean("first_open_language_setup", true).apply();
            String language = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Resources.getSystem().getConfiguration().getLocales().get(0)
                    : Resources.getSystem().getConfiguration().locale).getLanguage();
            Locale locale = Locale.ROOT;
            // Persian-related language codes, or either of the two escaped strings, select "fa";
            // everything else selects "en".
            if (!language.toLowerCase(locale).equals("fa") && !language.toLowerCase(locale).equals("ir")
                    && !language.toLowerCase(locale).equals("iran") && !language.toLowerCase(locale).equals("persian")
                    && !language.equals("\u0641\u0627\u0631\u0633\u06cc")
                    && !language.equals("\u0627\u06cc\u0631\u0627\u0646")) {
                prefs.editor.putString("lang", "en").apply();
            } else {
                prefs.editor.putString("lang", "fa").apply();
            }
        }
        forceStopOtherVpn = prefs.settings.getBoolean("force_stop_other_vpn", false);
        // V2Ray is initialized only on a fresh create, not when the activity is recreated from
        // saved state.
        if (bundle == null) {
            V2rayController.init(this, R.drawable.icon, getString(R.string.app_name));
        }
        findViewById(R.id.linearLayout_title).setOnClickListener(this::showRealIp);
        // Receives V2Ray status broadcasts; only DISCONNECTED acts, triggering the full stop in
        // onVpnDisconnected.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            private void handleState(Intent intent) {
                Serializable state = intent.getExtras().getSerializable("CONNECTION_STATE_EXTRA");
                Objects.requireNonNull(state);
                // A missing state extra fails requireNonNull before this switch.
                switch ((V2rayConstants.CONNECTION_STATES) state) {
                    case DISCONNECTED:
                        MainActivity.getInstance().onVpnDisconnected();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                runOnUiThread(() -> handleState(intent));
            }
        };
        v2rayReceiver = receiver;
        // API 33+ requires the exported flag, and RECEIVER_NOT_EXPORTED limits senders to this
        // app; older versions restrict senders with a permission name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, new IntentFilter("V2RAY_SERVICE_STATICS_INTENT"),
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        // The version sent to the API is fixed here, not read from the package.
        appVersion = 2;
        appPackageName = "ne.virtuals.network";
        requestQueue = Volley.newRequestQueue(this);
        snowView = (SnowfallView) findViewById(R.id.SnowView_);
        // No network at start: any leftover engines and tunnel are stopped.
        if (VpnStatus.isNoNetwork()) {
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
        }
        stopRequested = false;
        // Counts app opens for the every-third-open message check in initApp.
        prefs.editor.putInt("open_main_app", prefs.settings.getInt("open_main_app", 0) + 1).apply();
        // Encrypted API hosts; nextDomain decrypts them one per call.
        normalDomains = new String[]{"YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD"};
        vpnDomains = new String[]{"bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ",
                "bp+2RwsPOYb8imueN0bG89BBlmGD/dgws/Z3AGMezKnledAT0eQz+IMApkUKXSKD",
                "YLVC5udggnxSy14hMppv5Zk0PXKmQA+cLuW0vNma9YDFJ+LrQUUreZlLm0mG7qBZ"};
        // Cached translations from the last initialize are applied before the network reply, so
        // the UI opens in the right language.
        if (!prefs.settings.getString("lang_content", "").equals("")) {
            try {
                prefs.loadLanguage(new JSONObject(prefs.settings.getString("lang_content", "")));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            prefs.applyLanguage((ViewGroup) findViewById(R.id.parent));
        }
        splashLayout = (LinearLayout) findViewById(R.id.linear_splash);
        mainLayout = (LinearLayout) findViewById(R.id.linear_main);
        pingDetailsText = (TextView) findViewById(R.id.TXT_ping_details);
        splashProgress = (ProgressView) findViewById(R.id.custom_progressbar);
        (titleTypewriter = (Typewriter) findViewById(R.id.TXT_circleView)).setCharacterDelay(300L);
        disconnectIcon = (ImageView) findViewById(R.id.IMG_BT_N_disconnect_vpn);
        connectIcon = (ImageView) findViewById(R.id.IMG_BT_N_connect_vpn);
        connectingIcon = (ImageView) findViewById(R.id.IMG_BT_N_connecting_vpn);
        spinAnimation.setDuration(1000L);
        spinAnimation.setRepeatCount(Animation.INFINITE);
        // No network: a blocking dialog whose button restarts the activity. The return skips
        // everything below, so no listeners or start-up run.
        if (!hasInternet()) {
            BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.SheetDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_wifi_not_found);
            dialog.setCancelable(false);
            ((Button) dialog.findViewById(R.id.BTN_RetryVpn)).setOnClickListener(v -> restartActivity(dialog, v));
            prefs.applyLanguage((ViewGroup) dialog.findViewById(R.id.parent));
            dialog.show();
            return;
        }
        vpnTypeGroup = (RadioGroup) findViewById(R.id.Choose_VpnType);
        if (prefs.settings.getString("VpnType", "xd_sh").equals("xd_sh")) {
            vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
        } else if (prefs.settings.getString("VpnType", "xd_sh").equals("xd_ray")) {
            vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
        } else {
            vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
        }
        // The field follows the stored choice before initialize may change it.
        vpnType = prefs.settings.getString("VpnType", "xd_sh");
        // Changing protocol is allowed only with no VPN active. Otherwise a toast is shown and the
        // radio is reset to the stored type.
        vpnTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // All three checks must be false: no engine connecting or running and no active
                // OpenVPN.
                if (!isVpnConnected() && !isVpnRunning() && !VpnStatus.isVPNActive()) {
                    prefs.editor.putString("VpnType", getSelectedVpnType(group).toLowerCase()).apply();
                    vpnType = prefs.settings.getString("VpnType", "xd_sh");
                    return;
                }
                // The radio is put back to the stored type so it can't show a protocol that isn't
                // in use.
                Toast.makeText(getApplicationContext(), prefs.translate("Disconnect VPN and Try Again"), Toast.LENGTH_LONG).show();
                if (prefs.settings.getString("VpnType", "xd_sh").equals("xd_sh")) {
                    vpnTypeGroup.check(R.id.XD_SH_RadioBtn);
                } else if (prefs.settings.getString("VpnType", "xd_sh").equals("xd_ray")) {
                    vpnTypeGroup.check(R.id.XD_RAY_RadioBtn);
                } else {
                    vpnTypeGroup.check(R.id.XD_TUNNEL_RadioBtn);
                }
            }
        });
        (toastLayout = (LinearLayout) findViewById(R.id.xd_toast)).setOnClickListener(this::onToastClick);
        // Every connect click goes through onConnectionButtonClick first.
        findViewById(R.id.Connection_VPN_Manager).setOnClickListener(this::onConnectionButtonClick);
        // OpenVPN state callbacks. Auth failure, close and unknown all lead to the full stop;
        // connecting updates the UI once; connected goes to onVpnConnected.
        setStateListener(new VpnBaseActivity.StateListener() {
            @Override
            public void onWaiting() {
            }

            // An auth failure is handled like a close, so the connect UI resets.
            @Override
            public void onAuthFailed() {
                Log.e("----->", "onAuthFailed");
                MainActivity.this.onVpnDisconnected();
            }

            @Override
            public void onConnectClose() {
                Log.e("----->", "onConnectClose");
                MainActivity.this.onVpnDisconnected();
            }

            @Override
            public void onUnknown() {
                Log.e("----->", "onUnknown");
                MainActivity.this.onVpnDisconnected();
            }

            @Override
            public void onIdle() {
            }

            // The check avoids restarting the spinner when already connecting.
            @Override
            public void onConnecting() {
                if (!MainActivity.this.connectionState.equals("connecting")) {
                    MainActivity.this.setConnecting();
                }
            }

            @Override
            public void onConnected() {
                MainActivity.this.onVpnConnected();
            }
        });
        findViewById(R.id.linearLayout_close_ads_custom).setOnClickListener(this::hideCustomAd);
        findViewById(R.id.linearLayoutLanguage).setOnClickListener(this::openLanguageDialog);
        findViewById(R.id.linearMenu).setOnClickListener(this::openMenu);
        // All AndroidNetworking calls time out after 5 s for connect, read and write, so a dead
        // host fails quickly and the next one is tried.
        OkHttpClient.Builder clientBuilder = new OkHttpClient().newBuilder();
        TimeUnit unit = TimeUnit.SECONDS;
        AndroidNetworking.initialize(this, clientBuilder.connectTimeout(5L, unit).readTimeout(5L, unit).writeTimeout(5L, unit).build());
        // Start-up continues in startVpnFromCallback 2 s from now, then connectWithDomain.
        startVpnWithDelay(this, this::connectWithDomain);
        updateManager = AppUpdateManagerFactory.create(getApplicationContext());
        // Despite the name, this checks for an app update.
        requestInAppReview();
        showRulesDialog();
        pingChart = (LineChart) findViewById(R.id.lineChart);
        setupChart();
        setupChartData();
        // The chart starts sampling once its data set exists.
        startPingChart();
        // Static country list with names and local flag ids; the pings come from
        // prefs.randomInt(50, 300) rather than a measurement.
        JSONArray countries = new JSONArray();
        new JSONObject();
        try {
            countries.put(new JSONObject().put("name", "United States").put("img", R.drawable.us)
                    .put("ping", prefs.randomInt(50, 300)));
            countries.put(new JSONObject().put("name", "Germany").put("img", R.drawable.de)
                    .put("ping", prefs.randomInt(50, 300)));
            countries.put(new JSONObject().put("name", "Canada").put("img", R.drawable.ca)
                    .put("ping", prefs.randomInt(50, 300)));
            countries.put(new JSONObject().put("name", "China").put("img", R.drawable.cn)
                    .put("ping", prefs.randomInt(50, 300)));
            countries.put(new JSONObject().put("name", "United Kingdom").put("img", R.drawable.gb)
                    .put("ping", prefs.randomInt(50, 300)));
            countries.put(new JSONObject().put("name", "Saudi Arabia ").put("img", R.drawable.sa)
                    .put("ping", prefs.randomInt(50, 300)));
            countries.put(new JSONObject().put("name", "Israel").put("img", R.drawable.il)
                    .put("ping", prefs.randomInt(50, 300)));
            countries.put(new JSONObject().put("name", "New Zealand").put("img", R.drawable.nz)
                    .put("ping", prefs.randomInt(50, 300)));
            // Local flags mode: each img is a drawable id stored in the JSON.
            populateCountryList((HorizontalScrollView) findViewById(R.id.horizontal_scrollview_country), countries,
                    true);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Marks the activity gone and paused, runs the pause cleanup at once instead of waiting 15 s,
     * and unregisters the receiver, chart loop, tracker and state listener. It also closes open
     * dialogs and clears the pending trio.
     */
    @Override
    protected void onDestroy() {
        activityAlive = false;
        lifecycleState = "pause";
        // lifecycleState is set to "pause" first, so the cleanup doesn't return early.
        onPauseCleanup();
        BroadcastReceiver receiver = v2rayReceiver;
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
        Log.e("========>", "onDestroy");
        // Stops the ping loop so it doesn't post to a dead activity.
        pingHandler.removeCallbacksAndMessages(null);
        AppTracker.unregister(this);
        clearStateListener();
        try {
            if (connectionCheckDialog != null && connectionCheckDialog.isShowing()) {
                connectionCheckDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        try {
            if (disconnectDialog != null && disconnectDialog.isShowing()) {
                disconnectDialog.dismiss();
            }
        } catch (Exception ignored) {
        }
        try {
            pendingAdAction = null;
            pendingHandlers = new ArrayList<>();
            pendingAdType = null;
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    /**
     * The cleanup runs 15 s later only if onResume hasn't cleared it first.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lifecycleState = "pause";
        // 15 s leaves time for short trips such as permission screens.
        pauseHandler.postDelayed(this::runPauseCleanup, 15000L);
    }

    /**
     * Tracks notification permission denials for request code 112: a grant resets the count and a
     * denial adds one. onNotificationContinue switches to the settings screen after two.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 112) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                prefs.editor.putInt("deny_POST_NOTIFICATIONS", 0).apply();
            } else {
                // grantResults can be empty when the request was interrupted, which also counts as
                // a denial.
                prefs.editor.putInt("deny_POST_NOTIFICATIONS", prefs.settings.getInt("deny_POST_NOTIFICATIONS", 0) + 1).apply();
            }
        }
    }

    /**
     * On each return it cancels the pending cleanup, exits on a rooted device, runs a deferred
     * disconnect, syncs the UI with the engines, counts resumes toward a relaunch and may request
     * an ad.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateStatusBar();
        activityAlive = true;
        // Cancels the 15 s pause cleanup so a short absence has no effect.
        pauseHandler.removeCallbacksAndMessages(null);
        try {
            // Refuses to run on rooted devices.
            if (hasSuBinary() || canFindSu() || hasRootApps()) {
                Runtime.getRuntime().exit(0);
                finish();
            }
        } catch (Exception ignored) {
        }
        Log.e("========>", "onResume");
        lifecycleState = "resume";
        // A disconnect that finished while paused completes 2 s after return.
        if (stopRequested) {
            new Handler().postDelayed(this::handleDisconnectWhileResume, 2000L);
        }
        // The UI follows the actual engine state in case it changed while away.
        if (isVpnRunning()) {
            setConnected();
        } else if (isVpnConnected()) {
            setConnecting();
        } else {
            setDisconnected();
        }
        // The limit is reloaded on every resume. With 8, the eighth resume of this instance
        // (counting the first after onCreate) relaunches the app.
        int maxCount = maxResumeCount = prefs.settings.getInt("max_count_run_onresume", 8);
        if (++resumeCount >= maxCount) {
            restartApp();
        }
        // A new MessageHelper is made here instead of using prefs; it reads the same stored flag.
        if (new MessageHelper(this).settings.getBoolean("Show_Ads_OnResume", false)) {
            showAdWithDelay(0, "All", false);
        }
    }

    /**
     * Decrypts server data with a key and IV built from prefs.crypto values and fixed text; used
     * for tunnel data and ray configs.
     */
    @Override
    public String decryptConfig(String data) {
        return CryptoHelper.decrypt(prefs.crypto.get6cf9409a3d91e55057d28a9114b6747a(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + "openvpnMainActivity", data, "thisToast" + prefs.crypto.getb65b9f0ca59ce4652474c1aa7e0f15ba(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")));
    }

    /**
     * Intent back to this activity; SINGLE_TOP reuses the running instance instead of stacking a
     * new one.
     */
    @Override
    public Intent getMainIntent() {
        Intent intent = new Intent();
        intent.setClassName(getPackageName(), MainActivity.class.getName());
        // SINGLE_TOP delivers to an existing top instance instead of creating another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * Auth value for API requests: SHA-256 over a secret prefix, the current UTC hour and a secret
     * suffix, as 64 lowercase hex characters. It changes every hour.
     */
    public String buildRequestToken() {
        String baseString;

        // Hour precision, so every request in the same UTC hour sends the same token.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH'Z'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        // Both key parts come from prefs.crypto; only the time part varies.
        baseString = prefs.crypto.getc5c3b6f1606c45e7462a4fb4babec5f1(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0=")) + sdf.format(date) + prefs.crypto.get4b01a51dee9e3a205824aea188bb4a02(CryptoHelper.decodeKey("5SnbDQJz4cFnt4m1HnsYwk1c35kBXYAwfZidZvwiER0="));
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            byte[] digest = messageDigest.digest(baseString.getBytes());
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : digest) {
                // b & 255 makes the byte unsigned, and single digits get a leading 0: byte 0x0A
                // becomes "0a".
                String str = Integer.toHexString(b & 255);
                if (str.length() == 1) {
                    stringBuilder.append('0');
                }
                stringBuilder.append(str);
            }
            return stringBuilder.toString();
        } catch (Exception unused) {
            // SHA-256 missing is handled by closing the activity and returning a placeholder
            // token.
            finish();
            return "xxxx";
        }
    }

    /**
     * Prepares the ad screen through AdScreenHelper, 250 ms after a show call.
     */
    private void showPendingAd() {
        new AdScreenHelper().prepare(this);
    }

    /**
     * Shows a loaded interstitial for the placement if still allowed; the connect and disconnect
     * placements need their own flags.
     */
    private void showInterstitialIfAllowed(String adUnit) {
        if (!activityAlive) {
            Log.e("========>", "returned");
            return;
        }
        if (adUnit.equals("Full_Dc") && !prefs.settings.getBoolean("ShowIn_DisConnecting_AdmobInterstitial", false)) {
            Log.e("------>", "don't allow");
            return;
        }
        if (adUnit.equals("Full_Ac") && !prefs.settings.getBoolean("ShowIn_Connecting_AdmobInterstitial", false)) {
            Log.e("------>", "don't allow");
            return;
        }
        // Scheduled before the show call, so it runs 250 ms after the ad is requested to show.
        new Handler().postDelayed(()

                -> showPendingAd(), 250);
        try {
            if (adUnit.equals("Full_Spl")) {
                Interstitial.show(getFairBidUnitId(adUnit), this);
            } else {
                Interstitial.show(getFairBidUnitId(adUnit), this);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Waits delay ms, then runs the allowed-check and show.
     */
    private void showInterstitialDelayed(String adUnit, int delay) {
        if (!activityAlive) {
            Log.e("========>", "returned");
            return;
        }
        new Handler().postDelayed(() -> showInterstitialIfAllowed(adUnit), delay);
    }

    /**
     * ReadyCallback target: starts initialize with the next host, passing the flag on as the
     * country-check argument.
     */
    private void connectWithDomain(boolean isRetry) {
        Log.e("========>", isRetry + ":::");
        initApp(nextDomain(false), isRetry);
    }

    /**
     * Connects after a skipped system ping unless the user left meanwhile, in which case
     * everything is stopped and the button re-enabled.
     */
    private void handleConfigResume(JSONObject serverConfig) {
        pingDetailsText.setText(prefs.translate(connectionState));
        if (!lifecycleState.equals("resume")) {
            findViewById(R.id.Connection_VPN_Manager).setAlpha(1f);
            findViewById(R.id.Connection_VPN_Manager).setEnabled(true);
            stopVpn();
            try {
                XD_TUNNEL.getInstance().stopTunnel();
            } catch (Exception ignored) {
            }
            try {
                connectionCheckDialog.dismiss();
            } catch (Exception ignored) {
            }
            Log.e("===========>", "Disconnected Because Closed APP");
        } else {
            startVpnWithConfig(serverConfig);
        }
    }
}
