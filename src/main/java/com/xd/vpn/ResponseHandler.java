/*
 * Handles the JSON reply to a request tied to an EditText and ImageView pair, closing the progress
 * display first on every path. A "success" result disables and dims both views and shows the
 * translated "body". Any other result, a request error or a malformed reply is shown as an error.
 */
package com.xd.vpn;

import android.widget.EditText;
import android.widget.ImageView;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONException;
import org.json.JSONObject;

class ResponseHandler implements JSONObjectRequestListener {
    final MainActivity mainActivity;
    final EditText editText;
    final ImageView imageView;

    ResponseHandler(MainActivity mainActivity, EditText editText, ImageView imageView) {
        this.mainActivity = mainActivity;
        this.editText = editText;
        this.imageView = imageView;
    }

    @Override
    public void onError(ANError error) {
        mainActivity.prefs.dismissProgress();
        mainActivity.prefs.showError(error.getErrorBody());
    }

    @Override
    public void onResponse(JSONObject jsonObject) {
        // Reset before parsing, so any reply counts as reaching the host, even one whose JSON
        // lacks the expected keys.
        mainActivity.domainTries = 0;
        try {
            mainActivity.prefs.dismissProgress();
            if (jsonObject.getString("result").equals("success")) {
                // Leaves both views disabled at 0.7 alpha; nothing in this handler enables them
                // again.
                editText.setEnabled(false);
                editText.setAlpha(0.7f);
                imageView.setEnabled(false);
                imageView.setAlpha(0.7f);
                mainActivity.prefs.showSuccess(mainActivity.prefs.translate(jsonObject.getString("body")));
            } else {
                mainActivity.prefs.showError(mainActivity.prefs.translate(jsonObject.getString("body")));
            }
        } catch (JSONException e) {
            mainActivity.prefs.showError(e.getMessage());
        }
    }
}
