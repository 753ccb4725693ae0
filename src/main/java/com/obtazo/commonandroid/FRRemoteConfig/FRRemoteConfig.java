package com.obtazo.commonandroid.FRRemoteConfig;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * App-wide switches that Firebase Remote Config serves. No remote fetch is possible here, so
 * setupWithContext activates the in-app defaults below and they stay in force. Before setup every
 * string reads "" and every boolean false, as Remote Config answers for unknown keys.
 */
public class FRRemoteConfig {
    private static final String TAG = "FRRemoteConfig";

    /** Whether interstitial ads are loaded and shown at all ("true"/"false"). */
    public static final String KEY_INTERSTITIAL_ADS_ENABLED = "interstitial_ads_enabled";
    /** AdMob unit of the interstitial ad. The default is a placeholder for the real unit id. */
    public static final String KEY_INTERSTITIAL_AD_UNIT_ID = "interstitial_ad_unit_id";

    /**
     * volatile lets other threads see the instance only once it is fully built, which the unlocked
     * first check relies on.
     */
    private static volatile FRRemoteConfig instance = null;

    private final Map<String, String> mValues = new HashMap<>();
    private boolean mIsSetup = false;

    private FRRemoteConfig() {
    }

    public static FRRemoteConfig getInstance() {
        if (instance == null) {
            synchronized (FRRemoteConfig.class) {
                if (instance == null) {
                    instance = new FRRemoteConfig();
                }
            }
        }
        return instance;
    }

    private static Map<String, String> defaults() {
        Map<String, String> defaults = new HashMap<>();
        defaults.put(KEY_INTERSTITIAL_ADS_ENABLED, "true");
        defaults.put(KEY_INTERSTITIAL_AD_UNIT_ID, "YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        return defaults;
    }

    /**
     * Activates the defaults. Only the first call does anything.
     */
    public synchronized void setupWithContext(Context context) {
        if (mIsSetup) {
            return;
        }
        // The defaults are the only values this class ever holds, and a second setup call never
        // replaces them.
        mValues.putAll(defaults());
        mIsSetup = true;
        Log.d(TAG, "setup with local defaults, no remote fetch: " + mValues.keySet());
    }

    public synchronized String getString(String key) {
        String value = mValues.get(key);
        // An unknown key, or any key before setup, gives "" instead of null, so callers can call
        // isEmpty or trim right away.
        return value != null ? value : "";
    }

    /**
     * "true", "1", "yes" and "on" read as true, ignoring case; anything else, or a missing key,
     * reads as false.
     */
    public synchronized boolean getBoolean(String key) {
        // trim lets a value such as " Yes " count as true.
        String value = getString(key).trim().toLowerCase();
        return value.equals("true") || value.equals("1") || value.equals("yes") || value.equals("on");
    }
}
