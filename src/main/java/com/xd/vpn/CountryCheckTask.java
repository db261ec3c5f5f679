/*
 * Decides, with a single Volley GET, whether the app may go on, and passes that boolean to the
 * ReadyCallback. The "country_check_condition" setting picks the mode. In "web" mode, the default,
 * any answer counts as success and is only logged. In any other mode the body is read as a country
 * code, and "IR" or "ir" gives false. A request error gives false in both modes.
 */
package com.xd.vpn;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.StringRequest;

class CountryCheckTask implements Runnable {
    final MainActivity mainActivity;
    final MainActivity.ReadyCallback readyCallback;

    CountryCheckTask(MainActivity mainActivity, MainActivity.ReadyCallback readyCallback) {
        this.mainActivity = mainActivity;
        this.readyCallback = readyCallback;
    }

    private static void logAndReportSuccess(MainActivity.ReadyCallback readyCallback, String countryCode) {
        String tag = "====>";
        String msg = countryCode;
        Log.e(tag, msg);
        readyCallback.onReady(true);
    }

    private static void logAndReportFailure(MainActivity.ReadyCallback readyCallback, VolleyError error) {
        error.printStackTrace();
        readyCallback.onReady(false);
    }

    private static void reportNonIranCountry(MainActivity.ReadyCallback readyCallback, String countryCode) {
        // Only the exact strings "IR" and "ir" match: "DE" gives true and "IR" gives false.
        readyCallback.onReady(!countryCode.equals("IR") && !countryCode.equals("ir"));
    }

    private static void logAndReportError(MainActivity.ReadyCallback readyCallback, VolleyError error) {
        error.printStackTrace();
        readyCallback.onReady(false);
    }

    @Override
    public void run() {
        // Cleared at the start of every check, before any answer arrives.
        mainActivity.rayConfigImported = false;
        Request<String> request;
        if (mainActivity.prefs.settings.getString("country_check_condition", "web").equals("web")) {
            request = new StringRequest(
                    Request.Method.GET,
                    mainActivity.prefs.settings.getString("country_check_url", "https://ipinfo.io"),
                    (String countryCode) -> logAndReportSuccess(readyCallback, countryCode),
                    (VolleyError error) -> logAndReportFailure(readyCallback, error)
            );
        } else {
            request = new StringRequest(
                    Request.Method.GET,
                    mainActivity.prefs.settings.getString("country_check_url", "https://ipinfo.io/country"),
                    (String countryCode) -> reportNonIranCountry(readyCallback, countryCode),
                    (VolleyError error) -> logAndReportError(readyCallback, error)
            );
        }
        // Caching is off, so each check goes to the network. The policy is a 3000 ms timeout with
        // one retry and a backoff multiplier of 1.0, so at most two attempts of 3000 ms each.
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(3000, 1, 1.0f));
        mainActivity.requestQueue.add(request);
    }
}
