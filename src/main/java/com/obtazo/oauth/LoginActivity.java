/*
 * Makes a new PKCE verifier and state for each screen and loads the authorize URL into a WebView
 * whose cookies were cleared. It checks every navigation for the redirect URI. The first redirect
 * is checked against the state and then passed with the verifier to processAccessToken. The
 * outcome is judged by whether AccountApplication then reports a login, not by the callback's
 * data. mRedirected makes sure only one exchange starts and stops back from reporting a cancel
 * after it.
 */
package com.obtazo.oauth;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obtazo.oauth.activity.ToolbarActivity;

import java.security.SecureRandom;
import java.util.HashMap;

/**
 * Sign in screen: the OAuth server's authorization page (authorization code flow with PKCE).
 * The redirect back to {@link NeroOAuth#REDIRECT_URI} carries the code that
 * {@link OAuthManager#processAccessToken} trades for the session.
 */
public class LoginActivity extends ToolbarActivity {

    private static final String TAG = "LoginActivity";

    private WebView mWebView;

    private View waitProgress;

    private String mCodeVerifier;

    private String mState;

    /**
     * Set on the first redirect; the three WebViewClient hooks may report the same redirect, and
     * the later reports are swallowed.
     */
    private boolean mRedirected = false;

    @Override
    protected void initView(Bundle savedInstanceState) {
        super.initView(savedInstanceState);
        setContentLayout(R.layout.oauth_activity_login);

        waitProgress = findViewById(R.id.waitProgress);

        // 32 random bytes become a 43-character unpadded base64url string (256 bits / 6 bits per
        // character, rounded up), within the 43 to 128 characters PKCE allows for a verifier.
        mCodeVerifier = randomUrlSafe(32);
        // 16 bytes give a 22-character state value that can go into the query as it is.
        mState = randomUrlSafe(16);

        handleWebView();

        setSubTitle(R.string.oauth_sign_in);
        setBackArrow(new IOnBackPress() {
            @Override
            public void onBackPress() {
                LoginActivity.this.onBackPressed();
            }
        });
    }

    private static String randomUrlSafe(int byteCount) {
        byte[] bytes = new byte[byteCount];
        new SecureRandom().nextBytes(bytes);
        // URL_SAFE uses '-' and '_', and NO_PADDING drops '=', so the result needs no
        // percent-encoding.
        return Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }

    private String getAuthorizeUrl() {
        // Only the SHA-256 challenge of the verifier goes into this URL; the verifier itself is
        // passed to processAccessToken with the redirect.
        return OAuthHttpService.getBaseUrl() + "oauth/authorize"
                + "?response_type=code"
                + "&client_id=" + OAuthUtils.encode(NeroOAuth.CLIENT_ID, null)
                + "&redirect_uri=" + OAuthUtils.encode(NeroOAuth.REDIRECT_URI, null)
                + "&state=" + mState
                + "&code_challenge=" + OAuthUtils.string2SHA256WithBASE64URL(mCodeVerifier)
                + "&code_challenge_method=S256";
    }

    private void handleWebView() {
        mWebView = (WebView) findViewById(R.id.webView);

        try {
            // Clears cookies so that no cookie from an earlier session is sent with the authorize
            // page.
            CookieManager.getInstance().removeAllCookies(null);
        } catch (Exception e) {
            Log.d(TAG, "Clear cookie failed");
        }

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            // The String overload covers older WebView versions that do not call the request
            // overload.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Catches a redirect that reaches page loading without going through
                // shouldOverrideUrlLoading; stopping the load keeps the WebView from trying to
                // open the custom scheme.
                if (handleUrl(url)) {
                    view.stopLoading();
                }
            }
        });
        mWebView.loadUrl(getAuthorizeUrl());
    }

    /**
     * @return true when the url is the redirect back to the app, which is then handled here
     */
    private boolean handleUrl(String url) {
        if (url == null || !url.toLowerCase().startsWith(NeroOAuth.REDIRECT_URI.toLowerCase())) {
            return false;
        }
        if (mRedirected) {
            return true;
        }
        mRedirected = true;

        // A missing state parameter gives null, which never equals mState, so it also counts as a
        // failure.
        if (!mState.equals(Uri.parse(url).getQueryParameter("state"))) {
            onSignInFailed();
            return true;
        }

        waitProgress.setVisibility(View.VISIBLE);
        OAuthManager.getInstance().processAccessToken(url, mCodeVerifier, new OAuthListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onComplete(int requestCode, HashMap<String, String> info) {
                // Success is read from the stored session and not from info, so a completion that
                // left no unexpired token counts as a failure.
                if (!AccountApplication.getInstance().isLogin()) {
                    onSignInFailed();
                    return;
                }
                finish();
            }

            @Override
            public void onError(int requestCode, Throwable error) {
                onSignInFailed();
            }

            @Override
            public void onCancel(int requestCode) {

            }
        });
        return true;
    }

    private void onSignInFailed() {
        if (waitProgress != null) {
            waitProgress.setVisibility(View.GONE);
        }
        Toast.makeText(getApplicationContext(), R.string.oauth_sign_in_failed, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back first steps back through the server's pages and leaves the screen only from the
        // first page.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return;
        }
        OAuthListener listener = OAuthManager.getInstance().getOAuthListener();
        // No cancel is sent after a redirect, because an exchange is then under way and reports
        // its own result.
        if (listener != null && !mRedirected) {
            listener.onCancel(NeroOAuth.REQUEST_CODE_LOGIN);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Detached and stripped of its client before destroy, so no later callback reaches
        // handleUrl on a finishing activity.
        if (mWebView != null) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.stopLoading();
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }
}
