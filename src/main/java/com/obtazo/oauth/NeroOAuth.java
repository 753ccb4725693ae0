package com.obtazo.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.util.HashMap;

import org.apache.log4j.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Entry point of the account package: sets up the OAuth client, keeps the session in step with
 * the sign-in and sign-out flows, and opens the web sign-out.
 */
public class NeroOAuth {

    private static Logger log4j = Logger.getLogger(NeroOAuth.class);

    /**
     * Tells onComplete which flow finished.
     */
    public static final int REQUEST_CODE_LOGIN = 2;

    public static final int REQUEST_CODE_LOGOUT = 3;

    public static final String CLIENT_ID = "YOUR_CLIENT_ID";

    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    /** Where the OAuth server sends the browser back to; the web views catch it. */
    public static final String REDIRECT_URI = "nmhstreaming://oauth/callback";

    private static final NeroOAuth sInstance = new NeroOAuth();

    private boolean mInitialized = false;

    private OAuthListener mLogoutListener = null;

    private final OAuthListener mSessionListener = new OAuthListener() {
        @Override
        public void onStart() {

        }

        @Override
        public void onComplete(int requestCode, HashMap<String, String> info) {
            if (requestCode == REQUEST_CODE_LOGIN) {
                AccountApplication.getInstance().setLogin(info);
            } else if (requestCode == REQUEST_CODE_LOGOUT) {
                // The token is read before setLogout clears it, so this order matters. The
                // revocation's outcome is only logged, and the local session is forgotten either
                // way.
                revokeToken(AccountApplication.getInstance().getAccessToken());
                AccountApplication.getInstance().setLogout();
                // Cleared before the call, so the listener is told once. A logoutThroughWeb
                // started from inside the callback keeps its new listener.
                OAuthListener listener = mLogoutListener;
                mLogoutListener = null;
                if (listener != null) {
                    listener.onComplete(requestCode, info);
                }
            }
        }

        @Override
        public void onError(int requestCode, Throwable error) {
            // Errors are only logged; the stored session is left unchanged.
            log4j.info("OAuth error " + requestCode + ": " + error);
        }

        @Override
        public void onCancel(int requestCode) {

        }
    };

    private NeroOAuth() {

    }

    public static NeroOAuth getInstance() {
        return sInstance;
    }

    /**
     * Sets up the session store and the OAuth client once; later calls do nothing.
     */
    public synchronized void init(Context context) {
        // Only the first call sets things up, so the first context given is the one kept.
        if (mInitialized) {
            return;
        }
        AccountApplication.getInstance().init(context);
        OAuthManager.getInstance().init(CLIENT_ID, CLIENT_SECRET);
        OAuthManager.getInstance().setOAuthListener(mSessionListener);
        mInitialized = true;
    }

    /**
     * Opens the web sign-out; once the server redirects back the session is forgotten and the
     * listener told with {@link #REQUEST_CODE_LOGOUT}.
     */
    public void logoutThroughWeb(Activity activity, OAuthListener listener) {
        // Makes sure the session listener is installed before the sign-out can complete.
        init(activity);
        // Only one sign-out listener is kept; a second call replaces the first.
        mLogoutListener = listener;

        Intent intent = new Intent(activity, SignOutActivity.class);
        intent.putExtra("client_id", CLIENT_ID);
        // The redirect uri is passed already url-encoded.
        intent.putExtra("redirect_uri", OAuthUtils.encode(REDIRECT_URI, null));
        activity.startActivity(intent);
    }

    private void revokeToken(String accessToken) {
        // No token stored means nothing to revoke on the server.
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }
        OAuthManager.getInstance().logout(accessToken, new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                log4j.info("logout onResponse " + response.code());
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                log4j.info("logout onFailure");
            }
        });
    }
}
