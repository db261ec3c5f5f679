/*
 * Drives MainActivity's screens under Robolectric against a local ApiServer. Each test gets a
 * fresh ApiServer and notification access in startApi, and stopApi ends the screens and services
 * before the server closes. Tests launch through AppHost, click views, let the looper run so the
 * click's work and any services it starts take effect, then read results from dialogs, toasts,
 * preferences and the next started intent. Whatever the app reads while starting, such as
 * api.data's initialize entry or preferences, must be set before start().
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import api.ApiServer;
import ne.virtuals.network.R;
import testing.AppHost;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * JUnit builds a new ScreensTest for every test method, so each test gets its own AppHost. Its
     * constructor has already written preferences and paused the Choreographer before any launch.
     */
    private final AppHost host = new AppHost();
    private ApiServer api;
    /**
     * Set by start() or by a test's own launch. nextStarted reads intents from this activity, so
     * it must be the screen that did the starting.
     */
    private MainActivity activity;

    @Before
    public void startApi() throws Exception {
        api = new ApiServer();
        // Granted by default so the notification-access dialog stays away unless a test denies the
        // permission again, as notificationAccessIsAskedBeforeConnecting does.
        shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @After
    public void stopApi() {
        host.shutdown();
        api.close();
    }

    private void start() {
        activity = host.launch();
        // Waits up to 30 seconds of wall time, with looper time moving 100 ms per step, for the
        // splash layout to give way to the main one.
        assertTrue(host.waitFor(host::mainScreenUp, 30));
    }

    private void click(View view, int id) {
        view.findViewById(id).performClick();
        // The 100 ms after the click runs the posted work and any service the click started, via
        // AppHost.advance, so callers can assert right after click returns.
        host.advance(Duration.ofMillis(100));
    }

    /** The latest shown dialog that holds the given view. */
    private Dialog dialogWith(int id) {
        Dialog found = null;
        // Later matches overwrite earlier ones, so with two showing dialogs holding the same id
        // the one shown last wins; the result is null when none is showing.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.findViewById(id) != null) {
                found = dialog;
            }
        }
        return found;
    }

    private Intent nextStarted() {
        // Robolectric hands each started intent out once, so every call returns the next one
        // started; two asserts on the same intent need a single call kept in a variable.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void languageChoiceIsKeptAndRestartsTheScreen() {
        start();
        click(activity.getWindow().getDecorView(), R.id.linearLayoutLanguage);
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 must be Farsi. Choosing it stores "fa" under lang, then the screen finishes and
        // starts MainActivity again.
        assertEquals("Farsi", shadowOf(list).getItems()[1].toString());
        shadowOf(list).clickOnItem(1);
        assertEquals("fa", activity.prefs.settings.getString("lang", ""));
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void premiumDialogShowsCodeCopiesSharesAndOpensPrivacy() {
        start();
        click(activity.getWindow().getDecorView(), R.id.linearMenu);
        // The premium dialog is found by the view that shows the code, since the menu click gives
        // no handle to it.
        Dialog premium = dialogWith(R.id.TXT_referral_code);
        assertEquals("XD-2024", ((TextView) premium.findViewById(R.id.TXT_referral_code)).getText().toString());
        assertEquals("1 / 5", ((TextView) premium.findViewById(R.id.txt_referral_count)).getText().toString());
        // Clicks start from the dialog's own parent view, because the activity's decor view does
        // not reach views in the dialog's separate window.
        click(premium.findViewById(R.id.parent), R.id.TXT_referral_code);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("XD-2024", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
        click(premium.findViewById(R.id.parent), R.id.BTN_share);
        // Sharing goes through a chooser intent rather than straight to one app.
        assertEquals(Intent.ACTION_CHOOSER, nextStarted().getAction());
        click(premium.findViewById(R.id.parent), R.id.BTN_privacy);
        assertEquals(AppHost.API + "/privacy", nextStarted().getData().toString());
    }

    /**
     * Opens the premium dialog afresh from the menu, types the code and presses send, then returns
     * that dialog still open; callers dismiss it before submitting again.
     */
    private Dialog submitReferral(String code) {
        click(activity.getWindow().getDecorView(), R.id.linearMenu);
        Dialog premium = dialogWith(R.id.edt_referral);
        ((EditText) premium.findViewById(R.id.edt_referral)).setText(code);
        click(premium.findViewById(R.id.parent), R.id.btn_send);
        // Waits up to 20 s for a submit_referral request to reach the server and for the latest
        // shown dialog to have closed. After the first call the request log is never empty again,
        // so later calls wait only on the dialog.
        assertTrue(host.waitFor(() -> !api.received("submit_referral").isEmpty()
                && !ShadowDialog.getLatestDialog().isShowing(), 20));
        return premium;
    }

    @Test
    public void referralSubmissionAcceptsKnownCodesOnly() throws Exception {
        start();
        // An answer without result and body is shown as an error.
        Object codes = api.data.remove("referral_codes");
        // With referral_codes removed, ApiServer.api hits a JSONException and answers {}. The
        // toast checked next is org.json's message for the missing result key.
        Dialog unreadable = submitReferral("FRIEND-42");
        assertTrue(host.waitFor(() -> "No value for result".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertTrue(unreadable.findViewById(R.id.edt_referral).isEnabled());
        unreadable.dismiss();
        // Put back under the same key so later submissions are checked against the list again.
        api.data.put("referral_codes", codes);

        Dialog refused = submitReferral("NOBODY");
        // Index 1 because the first, unreadable submission is in the request log too.
        assertEquals("NOBODY", api.received("submit_referral").get(1).get("referral"));
        assertEquals("Referral code not found", ShadowToast.getTextOfLatestToast());
        assertTrue(refused.findViewById(R.id.edt_referral).isEnabled());
        refused.dismiss();

        Dialog accepted = submitReferral("FRIEND-42");
        assertEquals("Referral code accepted", ShadowToast.getTextOfLatestToast());
        // Only an accepted code disables the field and the send button; refused and unreadable
        // answers leave both usable.
        assertFalse(accepted.findViewById(R.id.edt_referral).isEnabled());
        assertFalse(accepted.findViewById(R.id.btn_send).isEnabled());
    }

    @Test
    public void rulesShowOnFirstStartUntilAccepted() {
        start();
        // With no accept_rules stored, the rules dialog is showing on the first start.
        Dialog rules = dialogWith(R.id.BTN_submit);
        click(rules.findViewById(R.id.parent), R.id.BTN_submit);
        assertFalse(rules.isShowing());
        assertTrue(activity.prefs.settings.getBoolean("accept_rules", false));
        // A second launch in the same test keeps the stored accept_rules, so no rules dialog
        // appears. pump runs that launch's pending work without waiting for the main screen.
        host.launch();
        host.pump();
        assertNull(dialogWith(R.id.BTN_submit));
    }

    @Test
    public void openMessageAndUpdateDialogsFromInitialize() throws Exception {
        // Written into the "pref" file before launch, like the initialize fields below, since the
        // app reads both while starting.
        host.app.getSharedPreferences("pref", 0).edit().putInt("open_main_app", 2).commit();
        api.data.getJSONObject("initialize").put("open_message", "Welcome back").put("last_version", 3)
                .put("update_force", true);
        start();
        Dialog message = dialogWith(R.id.TXT_content);
        assertEquals("Welcome back", ((TextView) message.findViewById(R.id.TXT_content)).getText().toString());
        // The shown message is also stored as last_open_message.
        assertEquals("Welcome back", activity.prefs.settings.getString("last_open_message", ""));
        Dialog update = dialogWith(R.id.BTN_update);
        // last_version 3 with update_force true gives an update dialog that cannot be cancelled.
        assertFalse(shadowOf(update).isCancelable());
        click(update.findViewById(R.id.parent), R.id.BTN_update);
        // The update button opens the download link as a view intent at the API host.
        assertEquals(AppHost.API + "/download", nextStarted().getData().toString());
        // The in-app update check finds no store here; its failure is logged.
        assertTrue(ShadowLog.getLogsForTag("===========>").stream().anyMatch(log -> log.msg.contains("InstallException")));
    }

    @Test
    public void nativeAdCardOpensItsLinkAndCloses() throws Exception {
        // The top-level flag and the first admob_list entry's
        // ShowIn_OpenApp_AdmobNative_VpnDisabled flag are both turned on before start.
        api.data.getJSONObject("initialize").put("show_custom_ads_native", true).getJSONArray("admob_list")
                .getJSONObject(0).put("ShowIn_OpenApp_AdmobNative_VpnDisabled", true);
        start();
        View card = activity.findViewById(R.id.custom_native_ads);
        ImageView image = card.findViewById(R.id.custom_native_ads_image);
        // Waits up to 20 s for both the card's visibility and its image drawable, not only for the
        // card.
        assertTrue(host.waitFor(() -> card.getVisibility() == View.VISIBLE && image.getDrawable() != null, 20));
        card.performClick();
        assertEquals(AppHost.API + "/ad", nextStarted().getData().toString());
        // The close control inside the card hides it with GONE, not INVISIBLE.
        click(card, R.id.linearLayout_close_ads_custom);
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void countryListOffersOthersOnlyWithPremium() {
        start();
        // The country rows are the children of the scroll view's first child; eight rows are
        // expected.
        ViewGroup countries = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.horizontal_scrollview_country)).getChildAt(0);
        assertEquals(8, countries.getChildCount());
        View second = countries.getChildAt(1);
        assertEquals("Germany", ((TextView) second.findViewById(R.id.TXT_body)).getText().toString());
        // The ping text is one or more digits followed by " MS".
        assertTrue(((TextView) second.findViewById(R.id.TXT_ping_country)).getText().toString().matches("\\d+ MS"));
        assertTrue(host.waitFor(() -> ((ImageView) second.findViewById(R.id.IMG_icon)).getDrawable() != null, 10));

        // Without premium, choosing the second country opens the premium dialog and the first
        // country stays selected.
        click(second, R.id.cardView_country);
        assertNotNull(dialogWith(R.id.TXT_referral_code));
        assertEquals(View.VISIBLE, countries.getChildAt(0).findViewById(R.id.select_country).getVisibility());

        // apply updates the in-memory preferences at once, so the next click already sees premium.
        activity.prefs.editor.putBoolean("premium", true).apply();
        click(second, R.id.cardView_country);
        ViewGroup refreshed = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.horizontal_scrollview_country)).getChildAt(0);
        assertEquals(View.VISIBLE, refreshed.getChildAt(1).findViewById(R.id.select_country).getVisibility());
        // With premium the selection marker moves: the second row shows it and the first turns
        // INVISIBLE.
        assertEquals(View.INVISIBLE, refreshed.getChildAt(0).findViewById(R.id.select_country).getVisibility());
    }

    @Test
    public void pingChartKeepsTheLastFifteenResults() {
        start();
        com.github.mikephil.charting.charts.LineChart chart = activity.findViewById(R.id.lineChart);
        // Waits up to 60 s for 15 points. Then 5 more seconds pass (the condition is never true),
        // so a chart that kept growing past 15 would fail the next check.
        assertTrue(host.waitFor(() -> chart.getData().getEntryCount() >= 15, 60));
        host.waitFor(() -> false, 5);
        assertEquals(15, chart.getData().getDataSetByIndex(0).getEntryCount());
        // After destroy, the ping handler must hold no pending message 0, so the repeating ping
        // ends with the screen.
        host.controller.pause().stop().destroy();
        assertFalse(activity.pingHandler.hasMessages(0));
    }

    @Test
    public void titleShowsRealIpAndBackAsksAgain() {
        start();
        click(activity.getWindow().getDecorView(), R.id.linearLayout_title);
        assertEquals("::", ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        // A single back press only shows the warning toast.
        assertEquals("click back again to exit", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationAccessIsAskedBeforeConnecting() {
        // Denied before start(), so pressing connect first shows the access dialog.
        shadowOf(host.app).denyPermissions("android.permission.POST_NOTIFICATIONS");
        start();
        click(activity.getWindow().getDecorView(), R.id.Connection_VPN_Manager);
        Dialog access = dialogWith(R.id.bt_continue);
        click(access.findViewById(R.id.parent), R.id.bt_continue);
        // Continuing asks for the permission with request code 112. The denial is then fed back
        // with the same code.
        assertEquals(112, shadowOf(activity).getLastRequestedPermission().requestCode);
        // -1 is PackageManager.PERMISSION_DENIED. The denial is counted in
        // deny_POST_NOTIFICATIONS, and the state stays disconnected.
        activity.onRequestPermissionsResult(112, new String[]{"android.permission.POST_NOTIFICATIONS"}, new int[]{-1});
        assertEquals(1, activity.prefs.settings.getInt("deny_POST_NOTIFICATIONS", 0));
        assertEquals("disconnected", activity.connectionState);
    }

    @Test
    public void noInternetOffersRetry() {
        // Wifi and mobile are both reported down before launch, so the app starts with no
        // connection.
        host.setNetwork(ConnectivityManager.TYPE_WIFI, "WIFI", false);
        host.setNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE", false);
        // start() is not used: it waits for the main screen, while here the no-internet dialog is
        // the expected outcome.
        activity = host.launch();
        host.pump();
        Dialog noInternet = dialogWith(R.id.BTN_RetryVpn);
        click(noInternet.findViewById(R.id.parent), R.id.BTN_RetryVpn);
        // Retry finishes this screen and starts MainActivity afresh.
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void changedNetworkOffersRetry() {
        start();
        // A stored last_network different from the current network makes the connect button show
        // the retry dialog instead of connecting.
        activity.prefs.editor.putString("last_network", "1:another-network").apply();
        click(activity.getWindow().getDecorView(), R.id.Connection_VPN_Manager);
        Dialog changed = dialogWith(R.id.BTN_RetryVpn);
        click(changed.findViewById(R.id.parent), R.id.BTN_RetryVpn);
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
