/*
 * Sets up process-wide state at startup. It keeps a static reference to itself and asks Google
 * Play services to update the security provider, only printing any error. It then records whether
 * the stored version marker differs from 2 and initializes MMKV.
 */
package com.xd.vpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.tencent.mmkv.MMKV;

public class MyApplication extends Application {
    private static MyApplication instance;
    boolean versionChanged = false;
    String prefKey = "pref_last_version";
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        int lastVersion = prefs.getInt(prefKey, 0);
        // A missing key reads as 0, so a first launch also counts as changed. The marker is then
        // written as 2, so later launches read false.
        versionChanged = lastVersion != 2;
        if (versionChanged) {
            prefs.edit().putInt(prefKey, 2).apply();
        }
        MMKV.initialize(this);
    }
}
