/*
 * Serves MainActivity's settings, texts and user feedback. The "pref" preferences and one shared
 * editor are opened once in the constructor. loadLanguage fills a key-to-text map, which translate
 * reads and applyLanguage applies across the view tree. showLanguageList saves the chosen language
 * and restarts MainActivity. Toasts, a blocking progress dialog and a bounded random number
 * complete the set.
 */
package com.xd.vpn;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import openvpn.security.traffic.Secrets;

/**
 * The screen's settings (the preferences file "pref"), its texts in the chosen language, and its
 * short messages.
 */
public class MessageHelper {
    private final MainActivity activity;
    public final SharedPreferences settings;
    /**
     * One editor is shared by all callers, and puts take effect only when a caller runs apply or
     * commit.
     */
    public final SharedPreferences.Editor editor;
    public final Secrets crypto = new Secrets();
    /**
     * Empty until loadLanguage runs, so until then translate returns every key unchanged.
     */
    private final Map<String, String> texts = new HashMap<>();
    private ProgressDialog progress;

    public MessageHelper(MainActivity activity) {
        this.activity = activity;
        settings = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
        editor = settings.edit();
    }

    /** The loaded language's text for an English key, else the key. */
    public String translate(String key) {
        String text = texts.get(key);
        return text == null ? key : text;
    }

    public void loadLanguage(JSONObject content) {
        // Replaces rather than merges, so keys of an earlier language are gone. Each value is
        // coerced to a string, so a number 5 becomes "5".
        texts.clear();
        Iterator<String> keys = content.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            texts.put(key, content.optString(key, key));
        }
    }

    /** Translates the texts of the views under the given one. */
    public void applyLanguage(ViewGroup group) {
        if (group == null) {
            return;
        }
        // Child groups are walked recursively. EditText is also a TextView, so it is excluded
        // explicitly to leave typed input alone; buttons are TextViews and get translated.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyLanguage((ViewGroup) child);
            } else if (child instanceof TextView && !(child instanceof EditText)) {
                TextView textView = (TextView) child;
                textView.setText(translate(textView.getText().toString()));
            }
        }
    }

    /** Lists the languages; the chosen one is kept, and the screen starts again to fetch its texts. */
    public void showLanguageList() {
        try {
            // With no lang_list the list is simply empty. A malformed list or an entry without
            // symbol ends in an error toast, and an entry without name shows its symbol.
            JSONArray languages = new JSONArray(settings.getString("lang_list", "[]"));
            String[] names = new String[languages.length()];
            String[] symbols = new String[languages.length()];
            for (int i = 0; i < languages.length(); i++) {
                symbols[i] = languages.getJSONObject(i).getString("symbol");
                names[i] = languages.getJSONObject(i).optString("name", symbols[i]);
            }
            new AlertDialog.Builder(activity).setTitle(translate("Language")).setItems(names, (dialog, which) -> {
                // The choice is saved with apply before the restart. The index which selects from
                // both arrays, so each name stays paired with its symbol.
                editor.putString("lang", symbols[which]).apply();
                activity.finish();
                activity.startActivity(new Intent(activity, MainActivity.class));
            }).show();
        } catch (JSONException e) {
            showError(e.getMessage());
        }
    }

    public void showMessage(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    public void showSuccess(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    public void showError(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    /** Shows a progress while the referral request runs. */
    public void setReferralSubmitting(boolean submitting) {
        if (submitting) {
            // Indeterminate and not cancelable by the user, so it stays up until dismissProgress.
            // A false argument does nothing.
            progress = ProgressDialog.show(activity, null, translate("Loading"), true, false);
        }
    }

    public void dismissProgress() {
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
        progress = null;
    }

    public int randomInt(int min, int max) {
        // Both ends are included, and max must be at least min or nextInt throws. For example, (3,
        // 5) draws nextInt(3), giving 0 to 2 and so 3 to 5.
        return min + new Random().nextInt(max - min + 1);
    }
}
