/*
 * Robolectric tests of connecting and disconnecting from MainActivity against local servers.
 * ApiServer answers the app's API, an SSH server listens on 18474, and a PSK stunnel server on
 * 18475 forwards to a plain listener on 18476 that plays the VPN server. vpnServer.connections
 * shows whether traffic reached the far end. The tests cover each tunnel type and plain OpenVPN,
 * disconnecting, the connection check, timeouts, leaving the screen, ads and rewards, the rate
 * dialog and the splash VPN.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.apache.sshd.server.SshServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ApiServer;
import com.fyber.fairbid.ads.Interstitial;
import com.skydoves.progressview.ProgressView;
import com.willy.ratingbar.ScaleRatingBar;
import de.blinkt.openvpn.core.VpnStatus;
import dev.dev7.lib.v2ray.V2rayController;
import dev.dev7.lib.v2ray.utils.V2rayConstants;
import ne.virtuals.network.R;
import testing.AppHost;
import link.infra.sslsockspro.service.StunnelService;
import testing.LocalServers;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final AppHost host = new AppHost();
    private ApiServer api;
    private LocalServers.Listener vpnServer;
    private SshServer ssh;
    private StunnelService tlsServer;
    private MainActivity activity;

    @Before
    public void startServers() throws Exception {
        api = new ApiServer();
        vpnServer = new LocalServers.Listener(18476);
        ssh = LocalServers.sshServer(18474, "vpn", "vpn-password");
        tlsServer = LocalServers.stunnelServer(18475, 18476, "vpn", "shared-secret-for-the-tunnel");
        shadowOf(host.app).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    @After
    public void stopServers() throws Exception {
        // Interstitial fill is static, so it is reset here for the next test. The app is shut down
        // before the servers it may still be using.
        Interstitial.setFill(false);
        host.shutdown();
        ssh.stop(true);
        tlsServer.close();
        vpnServer.close();
        api.close();
    }

    private JSONObject server() throws Exception {
        return api.data.getJSONObject("initialize").getJSONArray("server_list").getJSONObject(0);
    }

    private JSONObject tunnelData(String protocol) throws Exception {
        // data_tunnel is a JSON object kept as a string, keyed by protocol name such as xd_sh.
        return new JSONObject(server().getString("data_tunnel")).getJSONObject(protocol);
    }

    private void setTunnelData(String protocol, JSONObject value) throws Exception {
        // Parses the string, replaces one protocol's object and stores the result back as a
        // string, keeping its form.
        server().put("data_tunnel", new JSONObject(server().getString("data_tunnel")).put(protocol, value).toString());
    }

    private void start() {
        activity = host.launch();
        assertTrue(host.waitFor(host::mainScreenUp, 30));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // pump lets the work the click queued run before the next assertion.
        host.pump();
    }

    private String details() {
        return ((TextView) activity.findViewById(R.id.TXT_ping_details)).getText().toString();
    }

    private boolean toastShows(String title) {
        View toast = activity.findViewById(R.id.xd_toast);
        // True only while the custom toast view is visible and its title matches exactly,
        // including case.
        return toast.getVisibility() == View.VISIBLE
                && title.equals(((TextView) toast.findViewById(R.id.TXT_title)).getText().toString());
    }

    private void connect() {
        click(R.id.Connection_VPN_Manager);
        // Connected means the activity's state field and the details text both read "connected".
        assertTrue(host.waitFor(() -> activity.connectionState.equals("connected"), 60));
        assertEquals("connected", details());
    }

    @Test
    public void sshTunnelConnectsShowsCheckAndRefusesProtocolChange() {
        start();
        connect();
        // The check dialog shows right after connecting. About 12 s later it closes and the
        // CONNECTED toast appears, and 6 s after that the toast hides.
        assertTrue(activity.connectionCheckDialog.isShowing());
        assertTrue(host.waitFor(() -> vpnServer.connections > 0, 10));
        host.advance(Duration.ofSeconds(12));
        assertFalse(activity.connectionCheckDialog.isShowing());
        assertTrue(toastShows("CONNECTED"));
        host.advance(Duration.ofSeconds(6));
        assertEquals(View.GONE, activity.findViewById(R.id.xd_toast).getVisibility());

        // Changing protocol while connected is refused with a toast. The SSH choice stays checked
        // and stays stored as VpnType.
        click(R.id.XD_RAY_RadioBtn);
        assertEquals("Disconnect VPN and Try Again", ShadowToast.getTextOfLatestToast());
        assertTrue(((RadioButton) activity.findViewById(R.id.XD_SH_RadioBtn)).isChecked());
        assertEquals("xd_sh", activity.prefs.settings.getString("VpnType", ""));
    }

    @Test
    public void chosenTlsTunnelCarriesTheConnection() {
        start();
        // Choosing the TLS tunnel is stored as xd_tunnel before connecting.
        click(R.id.XD_TUNNEL_RadioBtn);
        assertEquals("xd_tunnel", activity.prefs.settings.getString("VpnType", ""));
        connect();
        assertTrue(host.waitFor(() -> vpnServer.connections > 0, 10));
    }

    @Test
    public void rayConnectsOverTheTunnel() {
        start();
        click(R.id.XD_RAY_RadioBtn);
        connect();
        // V2Ray must report connected, and the VPN server must still see a connection through the
        // tunnel.
        assertEquals(V2rayConstants.CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState());
        assertTrue(host.waitFor(() -> vpnServer.connections > 0, 10));
        // V2Ray's state reaches the screen from this app alone.
        ShadowApplication.Wrapper stateReceiver = shadowOf(host.app).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("V2RAY_SERVICE_STATICS_INTENT")).findFirst().get();
        // Masking the receiver's flags checks that RECEIVER_NOT_EXPORTED was set at registration.
        assertEquals(Context.RECEIVER_NOT_EXPORTED, stateReceiver.flags & Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void plainOpenVpnWhenNoProtocolIsEnabled() throws Exception {
        // With every protocol disabled, the radio buttons hide and the server's config is used
        // directly.
        api.data.getJSONObject("initialize").put("global_enable_xd_sh", false).put("global_enable_xd_tunnel", false)
                .put("global_enable_xd_ray", false);
        server().put("config", "client\nremote 127.0.0.1 18476\n");
        start();
        assertEquals(View.GONE, activity.findViewById(R.id.Choose_VpnType).findViewById(R.id.XD_SH_RadioBtn).getVisibility());
        connect();
        // The config's remote is the VPN server itself: no tunnel in between.
        assertTrue(host.waitFor(() -> vpnServer.connections == 1, 10));
    }

    @Test
    public void disconnectAsksAndStopsOnYesOnly() {
        start();
        connect();
        host.advance(Duration.ofSeconds(12));
        click(R.id.Connection_VPN_Manager);
        assertTrue(host.waitFor(() -> activity.disconnectDialog != null && activity.disconnectDialog.isShowing(), 10));
        // No closes the dialog and leaves the VPN running.
        activity.disconnectDialog.findViewById(R.id.bt_no).performClick();
        host.advance(Duration.ofSeconds(1));
        assertFalse(activity.disconnectDialog.isShowing());
        assertTrue(activity.isVpnRunning());

        // Another 3 s pass before the second click. Yes then shows the dialog's progress bar until
        // the stop completes and the dialog closes.
        host.advance(Duration.ofSeconds(3));
        click(R.id.Connection_VPN_Manager);
        assertTrue(host.waitFor(() -> activity.disconnectDialog.isShowing(), 10));
        activity.disconnectDialog.findViewById(R.id.bt_ok).performClick();
        host.pump();
        assertEquals(View.VISIBLE, activity.disconnectDialog.findViewById(R.id.custom_progressbar).getVisibility());
        assertTrue(host.waitFor(() -> !activity.disconnectDialog.isShowing(), 20));
        assertFalse(activity.isVpnRunning());
        assertEquals("disconnected", details());
        // Afterwards, local port 18477 must stop accepting connections within the wait.
        assertTrue(host.waitFor(() -> {
            try (java.net.Socket ignored = new java.net.Socket("127.0.0.1", 18477)) {
                return false;
            } catch (java.io.IOException closed) {
                return true;
            }
        }, 10));
    }

    @Test
    public void failedConnectionCheckStopsAndReportsIp() throws Exception {
        // The check URL points at a port where nothing listens, so the check fails. The app then
        // reports its IP through err_ip, shows ERROR and disconnects.
        api.data.getJSONObject("initialize").put("check_connection_after_connect", true)
                .put("url_connection_after_connect", "http://127.0.0.1:18479/unreachable");
        start();
        connect();
        assertTrue(host.waitFor(() -> !api.received("err_ip").isEmpty(), 30));
        assertEquals("127.0.0.1", api.received("err_ip").get(0).get("ip"));
        assertTrue(toastShows("ERROR"));
        assertEquals("disconnected", activity.connectionState);
        assertFalse(activity.connectionCheckDialog.isShowing());
    }

    @Test
    public void passedConnectionCheckKeepsTheConnection() throws Exception {
        // With the check on and the fixture's URL, a /check request goes out, the CONNECTED toast
        // shows, and no IP is reported.
        api.data.getJSONObject("initialize").put("check_connection_after_connect", true);
        start();
        connect();
        assertTrue(host.waitFor(() -> toastShows("CONNECTED"), 40));
        assertFalse(api.received("/check").isEmpty());
        assertTrue(api.received("err_ip").isEmpty());
    }

    @Test
    public void unansweredConnectTimesOutAndReportsIp() {
        start();
        click(R.id.Connection_VPN_Manager);
        assertTrue(host.waitFor(() -> activity.connectionState.equals("connecting"), 10));
        // The VPN permission is asked now and never answered: nothing connects.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PERMISSION"));
        // A non-null prepare result means VPN consent is still needed. The finally resets it so
        // later tests connect normally.
        try {
            assertTrue(host.waitFor(() -> !api.received("err_ip").isEmpty(), 60));
        } finally {
            ShadowVpnService.setPrepareResult(null);
        }
        assertEquals("disconnected", activity.connectionState);
        // The timeout ends in the disconnected state, with the ERROR toast shown after the IP
        // report.
        assertTrue(toastShows("ERROR"));
    }

    @Test
    public void tunnelThatCannotComeUpTimesOut() throws Exception {
        // A wrong SSH password keeps the tunnel down. Here the toast title is "Error", not
        // "ERROR", and the VPN server never sees a connection.
        setTunnelData("xd_sh", tunnelData("xd_sh").put("password", "wrong-password"));
        start();
        click(R.id.Connection_VPN_Manager);
        assertTrue(host.waitFor(() -> toastShows("Error"), 60));
        assertEquals("disconnected", activity.connectionState);
        assertEquals(0, vpnServer.connections);
    }

    @Test
    public void tunnelServiceEndedWhileConnectingStartsNoVpn() {
        start();
        click(R.id.XD_TUNNEL_RadioBtn);
        click(R.id.Connection_VPN_Manager);
        // Waits until the tunnel service's task is actually running, then stops the service in the
        // middle of connecting.
        assertTrue(host.waitFor(() -> XD_TUNNEL.getInstance() != null && XD_TUNNEL.getInstance().tunnelTask != null
                && ((AsyncTask<?, ?, ?>) XD_TUNNEL.getInstance().tunnelTask).getStatus() == AsyncTask.Status.RUNNING, 30));
        host.app.stopService(new Intent(host.app, XD_TUNNEL.class));
        host.pump();
        // waitFor returning false means neither a VPN server connection nor the connected state
        // appeared within the wait.
        assertFalse(host.waitFor(() -> vpnServer.connections > 0 || activity.connectionState.equals("connected"), 5));
    }

    @Test
    public void leavingWhileConnectingStopsTheAttempt() {
        start();
        click(R.id.Connection_VPN_Manager);
        // Pausing the activity while it connects must drop the state to disconnected and start
        // nothing.
        host.controller.pause();
        assertTrue(host.waitFor(() -> activity.connectionState.equals("disconnected"), 30));
        assertFalse(host.waitFor(() -> vpnServer.connections > 0, 3));
    }

    @Test
    public void leavingDisconnectedPostsTheNotification() {
        start();
        host.controller.pause();
        // 16 s after leaving while disconnected, the first posted notification carries the
        // disconnected title.
        host.advance(Duration.ofSeconds(16));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("title notification disconnected",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());
    }

    private JSONObject adIds() throws Exception {
        // Gives the first ad entry a FairBid unit and turns on the interstitial shown while
        // connecting.
        return api.data.getJSONObject("initialize").getJSONArray("admob_list").getJSONObject(0)
                .put("FairBidUnitId", "fairbid-app").put("ShowIn_Connecting_AdmobInterstitial", true);
    }

    private List<String> adConditions() {
        List<String> conditions = new ArrayList<>();
        for (Map<String, String> request : api.received("ads_condition")) {
            conditions.add(request.get("condition"));
        }
        return conditions;
    }

    @Test
    public void adRequestsAreReportedUnavailableByDefault() throws Exception {
        adIds();
        start();
        connect();
        // With no fill, onRequestStart and onUnavailable are reported to ads_condition, and the
        // unit id is stored in "pref".
        assertTrue(host.waitFor(() -> adConditions().contains("onUnavailable"), 30));
        assertTrue(adConditions().contains("onRequestStart"));
        assertEquals("fairbid-app", activity.prefs.settings.getString("FairBidUnitId", ""));
    }

    @Test
    public void filledInterstitialShowsThenRunsThePendingCheck() throws Exception {
        adIds();
        Interstitial.setFill(true);
        start();
        connect();
        ProgressView progress = activity.connectionCheckDialog.findViewById(R.id.custom_progressbar);
        assertTrue(host.waitFor(() -> adConditions().contains("onAvailable"), 30));
        // While the interstitial is available, the check's progress holds at 99. About 3 s later
        // the ad shows, and then the check finishes: the dialog closes and the CONNECTED toast
        // appears.
        assertEquals(99f, progress.getProgress(), 0f);
        host.advance(Duration.ofSeconds(3));
        assertTrue(host.waitFor(() -> adConditions().contains("onShow"), 10));
        assertFalse(activity.connectionCheckDialog.isShowing());
        assertTrue(toastShows("CONNECTED"));
    }

    @Test
    public void rewardDialogTimesOutWhenNoAdComes() throws Exception {
        api.data.getJSONObject("initialize").getJSONArray("admob_list").getJSONObject(0)
                .put("FairBidUnitId_reward", "reward-placement");
        start();
        connect();
        // Marks the active network as a VPN. The reward dialog follows the check about 12 s later.
        host.setNetwork(ConnectivityManager.TYPE_VPN, "VPN", true);
        host.advance(Duration.ofSeconds(12));
        assertTrue(activity.rewardDialog.isShowing());
        activity.rewardDialog.findViewById(R.id.bt_ok).performClick();
        host.advance(Duration.ofSeconds(1));
        // After OK the title reads Loading. With no ad within 5 s, a toast says none was found and
        // the dialog closes.
        assertEquals("Loading", activity.rewardTitleText.getText().toString());
        host.advance(Duration.ofSeconds(5));
        assertEquals("Ads Not Found - Try Again Later", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.rewardDialog.isShowing());
    }

    @Test
    public void rateDialogOnFifthCheckAnswersEachRating() {
        // The stored counter starts at 4. After this run's check it reads 5 and the rate dialog
        // shows.
        host.app.getSharedPreferences("pref", 0).edit().putInt("open_app", 4).commit();
        start();
        connect();
        host.setNetwork(ConnectivityManager.TYPE_VPN, "VPN", true);
        host.advance(Duration.ofSeconds(12));
        assertEquals(5, activity.prefs.settings.getInt("open_app", 0));
        android.app.Dialog rate = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ScaleRatingBar stars = rate.findViewById(R.id.ratingBar);
        View send = rate.findViewById(R.id.bt_send_review);
        // Sending with no stars only asks for a rating.
        send.performClick();
        assertEquals("Choose Rate On Stars Between 1 to 5", ShadowToast.getTextOfLatestToast());
        // Five stars opens the app's store page and sets rate to true. Three stars shows a
        // thank-you toast and closes the dialog.
        stars.setRating(5);
        send.performClick();
        assertEquals("https://play.google.com/store/apps/details?id=ne.virtuals.network",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        assertTrue(activity.prefs.settings.getBoolean("rate", false));
        stars.setRating(3);
        send.performClick();
        assertEquals("Thanks :(", ShadowToast.getTextOfLatestToast());
        assertFalse(rate.isShowing());
    }

    @Test
    public void splashVpnConnectsByItselfAndStopsAfterItsTime() throws Exception {
        // As stored by an earlier initialize: splash VPN on, and a country check that wants a country code.
        host.app.getSharedPreferences("pref", 0).edit().putBoolean("splash_vpn", true)
                .putString("country_check_condition", "country").commit();
        // The API answers the country request with IR and repeats the splash settings, so the app
        // connects without a click.
        api.data.put("country", "IR");
        api.data.getJSONObject("initialize").put("splash_vpn", true).put("country_check_condition", "country");
        activity = host.launch();
        assertTrue(host.waitFor(() -> activity.connectionState.equals("connected"), 60));
        // splashMode stays on while connected, and VpnStatus reports connected.
        assertTrue(activity.splashMode);
        assertTrue(VpnStatus.isConnected());
        // After 120 s it disconnects; ExitTask then ends the process 2 s later: the test stops before it.
        host.advance(Duration.ofSeconds(120));
        // All three views of the connection then agree that it is down.
        assertFalse(VpnStatus.isConnected());
        assertFalse(activity.splashMode);
        assertEquals("disconnected", activity.connectionState);
    }
}
