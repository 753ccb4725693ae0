package com.obtazo.nmh.streamingapp.Utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Day/night theme over AppCompatDelegate's default night mode. The user's choice is stored; until
 * one is made the app follows the system setting.
 */
public class DarkModeUtils {
    private static final String PREFS_NAME = "dark_mode";
    private static final String KEY_NIGHT_MODE = "KEY_NIGHT_MODE";

    /**
     * Applies the stored mode; MainApplication calls it before any activity is created.
     */
    public static void init(Context context) {
        AppCompatDelegate.setDefaultNightMode(getStoredMode(context));
    }

    /**
     * True when the stored mode is night, or, while following the system, when the context's
     * configuration is in night mode.
     */
    public static boolean isDarkMode(Context context) {
        int mode = getStoredMode(context);
        if (mode == AppCompatDelegate.MODE_NIGHT_YES) {
            return true;
        }
        if (mode == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        }
        // uiMode also carries the device type bits; the mask keeps only the night bits.
        // UI_MODE_NIGHT_UNDEFINED counts as not dark.
        int uiMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Switches to the light theme; AppCompat recreates the running activities.
     */
    public static void applyDayMode(Context context) {
        applyMode(context, AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Switches to the dark theme; AppCompat recreates the running activities.
     */
    public static void applyNightMode(Context context) {
        applyMode(context, AppCompatDelegate.MODE_NIGHT_YES);
    }

    private static void applyMode(Context context, int mode) {
        // commit() writes before it returns, so the new mode is stored before setDefaultNightMode
        // starts recreating activities, and init reads it back if the process restarts.
        getPreferences(context).edit().putInt(KEY_NIGHT_MODE, mode).commit();
        AppCompatDelegate.setDefaultNightMode(mode);
        SPUtility.logEvent4SwitchTheme();
    }

    private static int getStoredMode(Context context) {
        // FOLLOW_SYSTEM until applyDayMode or applyNightMode has stored a value.
        return getPreferences(context).getInt(KEY_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    private static SharedPreferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        // Both contexts open the same preferences file by name; the given context is used only
        // when there is no application context.
        return (appContext != null ? appContext : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
