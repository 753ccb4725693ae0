package com.obtazo.commonandroid;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

public class Utility {
    private static final String TAG = "Common Utility";

    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final String MARKET_URL = "market://details?id=";
    private static final String GOOGLE_STORE_URL = "https://play.google.com/store/apps/details?id=";
    /**
     * Renaming this key makes every existing install report a first run once more.
     */
    private static final String PREFERENCE_KEY_FIRST_TIME_RUNNING = "COMMON_PREFERENCE_KEY_FIRST_TIME_RUNNING";

    /**
     * Decided once per process, so every caller in the first run sees the same answer.
     */
    private static Boolean sFirstTimeRunning = null;

    public static boolean isNull(Object object) {
        return object == null;
    }

    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * True while this process is the first run of the app since it was installed (or its data was
     * cleared). The answer is kept in the default preferences, so PreferenceUtility must be
     * initialised (SharedData.init); without it every call reports a first run.
     */
    public static synchronized boolean isFirstTimeRunning() {
        // Cached only on success. When the preferences throw, true is returned uncached, so a
        // later call after init still reads and marks the flag.
        if (sFirstTimeRunning == null) {
            try {
                sFirstTimeRunning = PreferenceUtility.getBoolean(PREFERENCE_KEY_FIRST_TIME_RUNNING, true);
                if (sFirstTimeRunning) {
                    // Written at once, so the next process reads false even if this one ends soon
                    // after.
                    PreferenceUtility.applyBoolean(PREFERENCE_KEY_FIRST_TIME_RUNNING, false);
                }
            } catch (RuntimeException e) {
                Log.d(TAG, "isFirstTimeRunning: preferences not ready: " + e.getMessage());
                return true;
            }
        }
        return sFirstTimeRunning;
    }

    /**
     * True when Google Play services is installed and enabled. When it is not and an activity and
     * a request code other than Integer.MIN_VALUE are given, the store page of Play services is
     * opened for a result with that request code.
     */
    public static boolean checkGooglePlayServices(Context context, Activity activity, int requestCode) {
        boolean available = false;
        try {
            // Flags 0, as only presence and the enabled bit are needed. A missing package throws
            // NameNotFoundException.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            available = info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            available = false;
        }

        // Integer.MIN_VALUE means check only, without opening the store.
        if (!available && activity != null && requestCode != Integer.MIN_VALUE) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + GOOGLE_PLAY_SERVICES_PACKAGE));
                // The outcome comes back through the activity's onActivityResult with this request
                // code.
                activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "no store to install Google Play services");
            }
        }
        return available;
    }

    /**
     * Opens the store page of the app. bundle is the package name, optionally followed by a
     * "&referrer=..." query as SharedData.getPackageNameForGoogleStore builds it.
     */
    public static void navigateToGoogleStore(Context context, String bundle) {
        // The referrer query is passed through to the store URL unchanged.
        gotoMarket(context, bundle);
    }

    /**
     * Opens the store app on the package's page; without a store app, the web page in a browser.
     * Without either, nothing happens.
     */
    public static void gotoMarket(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET_URL + packageName));
        // Starting an activity from a non-Activity context needs a new task, or startActivity
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Same id on the web store: "a.b&referrer=c" gives ".../details?id=a.b&referrer=c".
            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_STORE_URL + packageName));
            if (!(context instanceof Activity)) {
                web.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(web);
            } catch (ActivityNotFoundException ex) {
                Log.d(TAG, "gotoMarket: nothing can open " + packageName);
            }
        }
    }

    /**
     * Starts the installed app; when it is not installed, opens its store page. packageName may
     * carry a "&referrer=..." query for the store, which is not part of the installed name.
     */
    public static void openApp(Context context, String packageName) {
        if (packageName == null) {
            return;
        }
        String installedName = packageName;
        // Everything from the first '&' is the store query, so "a.b&referrer=c" launches "a.b".
        int query = installedName.indexOf('&');
        if (query >= 0) {
            installedName = installedName.substring(0, query);
        }

        // Null when the package is not installed or has no launcher activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(installedName);
        if (launch != null) {
            if (!(context instanceof Activity)) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(launch);
                return;
            } catch (ActivityNotFoundException e) {
                Log.d(TAG, "openApp: cannot start " + installedName);
            }
        }
        // The full name goes to the store, so the referrer survives.
        gotoMarket(context, packageName);
    }
}
