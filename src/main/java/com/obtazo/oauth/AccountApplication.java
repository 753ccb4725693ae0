package com.obtazo.oauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * The signed-in session: the token and account values of the last sign-in, kept in
 * SharedPreferences until sign-out. Without a context (before {@link #init}) nobody is signed in.
 */
public class AccountApplication {

    private static final String PREFS_NAME = "oauth_account";

    /**
     * These names are both preference keys and the keys read from the sign-in result in setLogin.
     * Renaming one changes both.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_MORE_VIDEO = "more_video";

    private static final AccountApplication sInstance = new AccountApplication();

    private Context mContext = null;

    private AccountApplication() {

    }

    public static AccountApplication getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context) {
        // The first non-null context wins; later calls are ignored, even with another context.
        if (mContext != null || context == null) {
            return;
        }
        // The application context is kept so the singleton holds no activity. The given context is
        // used if it has none.
        Context appContext = context.getApplicationContext();
        mContext = appContext != null ? appContext : context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Null before init. Every reader then reports no value or not signed in.
     */
    private SharedPreferences getPreferences() {
        if (mContext == null) {
            return null;
        }
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String getString(String key) {
        SharedPreferences preferences = getPreferences();
        return preferences == null ? null : preferences.getString(key, null);
    }

    public String getAccessToken() {
        return getString(KEY_ACCESS_TOKEN);
    }

    /**
     * Signed in: an access token is kept and has not expired.
     */
    public boolean isLogin() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null || TextUtils.isEmpty(preferences.getString(KEY_ACCESS_TOKEN, null))) {
            return false;
        }
        // 0 means no lifetime was given; the token counts until sign-out.
        long expiresAt = preferences.getLong(KEY_EXPIRES_AT, 0);
        return expiresAt <= 0 || System.currentTimeMillis() < expiresAt;
    }

    /**
     * The name shown for the account: nickname, else user name, account or email.
     */
    public String getAccountName() {
        // Order of preference. Returns "" when none is set or before init.
        String[] keys = {KEY_NICKNAME, KEY_USER_NAME, KEY_ACCOUNT, KEY_EMAIL};
        for (String key : keys) {
            String value = getString(key);
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }

    /**
     * A signed-in account the server granted the "more video" function at sign-in.
     */
    public boolean isPlatinumAccount() {
        SharedPreferences preferences = getPreferences();
        // The stored flag counts only while the token is valid, so an expired session hides it.
        return preferences != null && isLogin() && preferences.getBoolean(KEY_MORE_VIDEO, false);
    }

    /**
     * Keeps the values of a finished sign-in. A result without an access token changes nothing.
     */
    public void setLogin(HashMap<String, String> info) {
        SharedPreferences preferences = getPreferences();
        // Without an access token the previous session stays as it was.
        if (preferences == null || info == null || TextUtils.isEmpty(info.get(KEY_ACCESS_TOKEN))) {
            return;
        }

        long expiresAt = 0;
        try {
            // A missing expires_in makes parseLong(null) throw NumberFormatException too. Example:
            // "3600" gives expiresAt = now + 3,600,000 ms.
            long expiresIn = Long.parseLong(info.get("expires_in"));
            // A zero or negative lifetime is treated like none.
            if (expiresIn > 0) {
                expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
            }
        } catch (NumberFormatException e) {
            // no lifetime given: the token is kept until sign-out
        }

        // Cleared first so no value of the previous account survives. A key missing from info is
        // stored as null, which removes it. more_video is true only for the exact string "true".
        preferences.edit()
                .clear()
                .putString(KEY_ACCESS_TOKEN, info.get(KEY_ACCESS_TOKEN))
                .putString(KEY_REFRESH_TOKEN, info.get(KEY_REFRESH_TOKEN))
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .putString(KEY_USER_ID, info.get(KEY_USER_ID))
                .putString(KEY_USER_NAME, info.get(KEY_USER_NAME))
                .putString(KEY_LANGUAGE, info.get(KEY_LANGUAGE))
                .putString(KEY_ACCOUNT, info.get(KEY_ACCOUNT))
                .putString(KEY_EMAIL, info.get(KEY_EMAIL))
                .putString(KEY_NICKNAME, info.get(KEY_NICKNAME))
                .putBoolean(KEY_MORE_VIDEO, "true".equals(info.get(KEY_MORE_VIDEO)))
                .apply();
    }

    /**
     * Forgets the session.
     */
    public void setLogout() {
        SharedPreferences preferences = getPreferences();
        if (preferences != null) {
            preferences.edit().clear().apply();
        }
    }
}
