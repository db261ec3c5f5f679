/*
 * Robolectric tests of the app's start. Each test launches MainActivity through AppHost against a
 * local ApiServer, whose canned answers a test may edit first. They cover the initialize request
 * and stored settings, language texts, repeated API calls, the retry and Try Again path on
 * failures, and the title's typewriter effect.
 */
package com.xd.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Locale;

import api.ApiServer;
import ne.virtuals.network.R;
import testing.AppHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ApiServer api;
    private final AppHost host = new AppHost();

    @Before
    public void startApi() throws Exception {
        api = new ApiServer();
    }

    @After
    public void stopApi() {
        host.shutdown();
        api.close();
    }

    @Test
    public void startFetchesSettingsAndShowsMainScreen() throws Exception {
        // With XD-Ray disabled in the initialize answer, its radio button must end up gone while
        // the other two stay visible.
        api.data.getJSONObject("initialize").put("global_enable_xd_ray", false);
        MainActivity activity = host.launch();
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(activity).getInt("pref_last_version", 0));
        assertTrue(host.waitFor(host::mainScreenUp, 30));
        assertFalse(api.received("/country").isEmpty());
        // On a default setup the first initialize request carries lang "en". The referral code and
        // the server list from the answer are then stored in "pref".
        assertEquals("en", api.received("initialize").get(0).get("lang"));
        assertEquals("XD-2024", activity.prefs.settings.getString("referral_code", ""));
        assertTrue(activity.prefs.settings.getString("server_list", "").contains("data_tunnel"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.XD_SH_RadioBtn).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.XD_TUNNEL_RadioBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.XD_RAY_RadioBtn).getVisibility());
        assertEquals("disconnected", ((TextView) activity.findViewById(R.id.TXT_ping_details)).getText().toString());
    }

    @Test
    public void languageTextsFromInitializeAreApplied() {
        // Stores "fa" as the chosen language and marks first-open language setup as done before
        // launch.
        host.app.getSharedPreferences("pref", 0).edit().putBoolean("first_open_language_setup", true)
                .putString("lang", "fa").commit();
        Locale deviceLocale = Locale.getDefault();
        Locale.setDefault(new Locale("fa", "IR"));
        try {
            MainActivity activity = host.launch();
            assertTrue(host.waitFor(host::mainScreenUp, 30));
            assertEquals("fa", api.received("initialize").get(0).get("lang"));
            // Both the layout text and translate use the texts that the initialize answer returned
            // for "fa".
            assertEquals("قطع", ((TextView) activity.findViewById(R.id.TXT_ping_details)).getText().toString());
            assertEquals("اتصال", activity.prefs.translate("Connect"));
            // The request token is the same as on a device with Latin digits.
            Locale.setDefault(Locale.US);
            assertEquals(activity.buildRequestToken(), api.received("initialize").get(0).get("auth"));
        } finally {
            // Restores the device locale even when an assertion fails, so later tests see their
            // usual default.
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void apiCallsGoOnAfterSixAnswers() {
        MainActivity activity = host.launch();
        assertTrue(host.waitFor(host::mainScreenUp, 30));
        long answered = answers();
        // Sends seven conditions one at a time and waits for each answer in turn, so a stop after
        // the sixth call would fail the seventh wait.
        for (int sent = 1; sent <= 7; sent++) {
            activity.sendAdCondition("test");
            long expected = answered + sent;
            assertTrue(host.waitFor(() -> answers() >= expected, 10));
        }
    }

    private static long answers() {
        // Counts log lines under tag "222222>" that contain "success", one per answered call.
        return ShadowLog.getLogsForTag("222222>").stream().filter(log -> log.msg.contains("success")).count();
    }

    private void assertTryAgainShown(MainActivity activity) {
        View tryAgain = activity.findViewById(R.id.BTN_TryAgain);
        // The button appears only after the start gives up, and the circle title then reads
        // "Error".
        assertTrue(host.waitFor(() -> tryAgain.getVisibility() == View.VISIBLE, 30));
        assertEquals("Error", ((TextView) activity.findViewById(R.id.TXT_circleView)).getText().toString());
        // Its click restarts the app through restartApp, which ends the process: the test stops here.
        assertNotNull(shadowOf(tryAgain).getOnClickListener());
        assertFalse(host.mainScreenUp());
    }

    @Test
    public void apiErrorShowsTryAgain() throws Exception {
        api.data.getJSONObject("initialize").put("result", "error").put("body", "Server busy");
        assertTryAgainShown(host.launch());
        // An error answer is retried until six initialize requests have gone out, and then Try
        // Again shows.
        assertEquals(6, api.received("initialize").size());
    }

    @Test
    public void initializeAnswerThatBreaksPartWayGivesUpAfterSixTries() throws Exception {
        // Without privacy_url the answer breaks part way through. Initialize is still tried six
        // times, yet the main screen comes up.
        api.data.getJSONObject("initialize").remove("privacy_url");
        host.launch();
        assertTrue(host.waitFor(host::mainScreenUp, 30));
        assertEquals(6, api.received("initialize").size());
    }

    @Test
    public void unreachableApiShowsTryAgain() {
        // Closing the server before launch makes every request fail to connect.
        api.close();
        assertTryAgainShown(host.launch());
    }

    @Test
    public void typewriterRevealsOneCharacterAStep() {
        MainActivity activity = host.launch();
        TextView title = activity.findViewById(R.id.TXT_circleView);
        assertTrue(host.waitFor(() -> title.getText().length() > 0, 30));
        // The first visible step is one character, and 300 ms later one more shows.
        assertEquals("G", title.getText().toString());
        host.advance(Duration.ofMillis(300));
        assertEquals("Ge", title.getText().toString());
    }
}
