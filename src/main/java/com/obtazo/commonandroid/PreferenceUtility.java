/*
 * Wraps the app's default SharedPreferences in static helpers that read, write and remove typed
 * values by key. init must run before any other method, because every other method dereferences
 * the cached preferences object and throws NullPointerException while it is null. Writers come in
 * pairs: the apply variants queue the write and return at once, while the commit variants write
 * synchronously and report whether it succeeded.
 */
package com.obtazo.commonandroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceUtility {

    /**
     * Set by the first init call and kept for the process; later init calls with another context
     * leave it unchanged.
     */
    private static SharedPreferences m_SharedPreferences = null;
    /**
     * Replaced by a fresh editor on every write call, so no call inherits pending edits from an
     * earlier one.
     */
    private static SharedPreferences.Editor m_Editor = null;

    public static void init(Context context) {
        if (m_SharedPreferences == null) {
            m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static void removeKey(String key) {
        m_Editor = m_SharedPreferences.edit();
        m_Editor.remove(key);
        m_Editor.apply();
    }

    public static void removeAll() {
        m_Editor = m_SharedPreferences.edit();
        m_Editor.clear();
        m_Editor.apply();
    }


    public static void applyString(String key, String value) {
        m_Editor = m_SharedPreferences.edit();
        m_Editor.putString(key, value);
        m_Editor.apply();
    }

    /**
     * Blocks the calling thread until the write finishes and returns false if storing it failed.
     */
    public static boolean commitString(String key, String value) {
        m_Editor = m_SharedPreferences.edit();
        m_Editor.putString(key, value);
        return m_Editor.commit();
    }

    public static String getString(String key, String defValue) {
        return m_SharedPreferences.getString(key, defValue);
    }

    public static void applyInt(String key, int value) {
        m_Editor = m_SharedPreferences.edit();
        m_Editor.putInt(key, value);
        m_Editor.apply();
    }

    public static boolean commitInt(String key, int value) {
        m_Editor = m_SharedPreferences.edit();
        m_Editor.putInt(key, value);
        return m_Editor.commit();
    }

    public static int getInt(String key, int defValue) {
        return m_SharedPreferences.getInt(key, defValue);
    }

    public static void applyLong(String key, long value) {
        m_Editor = m_SharedPreferences.edit();
        m_Editor.putLong(key, value);
        m_Editor.apply();
    }

    public static boolean commitLong(String key, long value) {
        m_Editor = m_SharedPreferences.edit();
        m_Editor.putLong(key, value);
        return m_Editor.commit();
    }

    public static long getLong(String key, long defValue) {
        return m_SharedPreferences.getLong(key, defValue);
    }

    public static void applyBoolean(String key, boolean value) {
        m_Editor = m_SharedPreferences.edit();
        m_Editor.putBoolean(key, value);
        m_Editor.apply();
    }

    public static boolean commitBoolean(String key, boolean value) {
        m_Editor = m_SharedPreferences.edit();
        m_Editor.putBoolean(key, value);
        return m_Editor.commit();
    }

    /**
     * The primitive from getBoolean is autoboxed, so the result is never null.
     */
    public static Boolean getBoolean(String key, boolean defValue) {
        return m_SharedPreferences.getBoolean(key, defValue);
    }
}
