/*
 * Runs sign-in, profile and sign-out through the real screens against a MockWebServer on loopback
 * that plays the OAuth server. The dispatcher records each request's path and form body, answers
 * authorize with a redirect carrying code c0de and the given state, and issues a token only when
 * the code is c0de, refuseCode is off and the SHA-256 of the posted code_verifier matches the
 * stored code_challenge. start points OAuthHttpService.sBaseUrl at this server, signs out and
 * opens home past the trial paywall; close restores the default base URL. follow gets the redirect
 * target of the page a screen loaded, and deliver hands that URL to the screen's WebViewClient as
 * a main-frame redirect.
 */
package com.obtazo.oauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.widget.PopupMenu;

import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.oauth.utils.CommonUtil;

import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in through the OAuth server's redirect, profile and sign out, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    private final Host host = new Host();
    private final MockWebServer server = new MockWebServer();
    /** Path and form/query of every request the server got. */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private volatile String challenge;
    private volatile boolean refuseCode;
    private MainActivity home;

    @Before
    public void start() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                HttpUrl url = request.getRequestUrl();
                // Parses the body as a query string on a dummy URL so form fields read like query
                // parameters; an empty body leaves the query null.
                HttpUrl form = HttpUrl.get("http://form/?" + request.getBody().readUtf8());
                // Kept in a form such as "/oauth/revoke token=t0ken", which later checks match by
                // prefix.
                requests.add(url.encodedPath() + " " + form.query());
                switch (url.encodedPath()) {
                    case "/oauth/authorize":
                        // Keeps the challenge for the token request that follows; volatile because
                        // MockWebServer dispatches on its own threads.
                        challenge = url.queryParameter("code_challenge");
                        return redirect(url.queryParameter("redirect_uri") + "?code=c0de&state=" + url.queryParameter("state"));
                    case "/oauth/logout":
                        return redirect(url.queryParameter("redirect_uri"));
                    case "/oauth/token":
                        // The S256 check: the unpadded URL-safe Base64 of SHA-256(code_verifier)
                        // must equal the challenge; with no earlier authorize, challenge is null
                        // and the token is refused.
                        boolean pkce = challenge != null && challenge.equals(sha256(form.queryParameter("code_verifier")));
                        if (refuseCode || !pkce || !"c0de".equals(form.queryParameter("code"))) {
                            return new MockResponse().setResponseCode(400);
                        }
                        return new MockResponse().setBody("{\"access_token\":\"t0ken\",\"expires_in\":3600}");
                    case "/api/user/info":
                        // Only the exact bearer token issued above is accepted; any other gets
                        // 401.
                        if (!"Bearer t0ken".equals(request.getHeader("Authorization"))) {
                            return new MockResponse().setResponseCode(401);
                        }
                        return new MockResponse().setBody("{\"code\":0,\"data\":{\"nickname\":\"Robin\",\"email\":\"r@example.org\"}}");
                    case "/api/user/limitations":
                        // The protocol's own encoding: AES keyed by the client and the request's nonce.
                        String key = CommonUtil.string2MD5(NeroOAuth.CLIENT_SECRET + NeroOAuth.CLIENT_ID + request.getHeader("X-Nonce"));
                        String data = OAuthManager.encrypt("{\"func_values\":{\"more_video\":{\"value\":true}}}",
                                key.getBytes(), CommonUtil.string2MD5(key).substring(0, 16));
                        return new MockResponse().setBody("{\"code\":0,\"data\":\"" + data + "\"}");
                    default:
                        // Any other path, such as the profile page, gets an empty HTML page.
                        return new MockResponse().setBody("<html></html>");
                }
            }
        });
        // Port 0 lets the system choose a free port, which server.url then reports.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        OAuthHttpService.sBaseUrl = server.url("/").toString();

        // Agreement given and the tutorial turned off, so home opens with no extra screen but the
        // paywall.
        SharedInfoService.getInstance(host.app).setIsAgree(true);
        RenderSettings.getInstance().setVideoTutorial(false);
        AccountApplication.getInstance().setLogout();
        host.start(new Intent(host.app, MainActivity.class)).run(300);
        // home is the first screen started; the one on top is the paywall, finished next.
        home = (MainActivity) host.history.get(0);
        host.top().finish(); // the trial paywall
        host.run(300);
    }

    @After
    public void close() throws Exception {
        host.close();
        AccountApplication.getInstance().setLogout();
        OAuthHttpService.sBaseUrl = OAuthHttpService.DEFAULT_BASE_URL;
        server.shutdown();
    }

    private static MockResponse redirect(String location) {
        return new MockResponse().setResponseCode(302).setHeader("Location", location);
    }

    private static String sha256(String text) {
        try {
            // A null text throws inside the try and gives null, so a request without code_verifier
            // never passes the challenge check.
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(MessageDigest.getInstance("SHA-256").digest(text.getBytes()));
        } catch (Exception e) {
            return null;
        }
    }

    private Activity menu(int item) {
        // Shows the popup first, as a user would, before the item is clicked.
        home.popUpMenu(home.findViewById(R.id.imgMenu));
        home.onMenuItemClick(new RoboMenuItem(item));
        host.run(300);
        return host.top();
    }

    /** What the screen's web view does: loads its page from the server, which redirects back. */
    private String follow(Activity screen) throws Exception {
        // The screen must have loaded a page of the mock server, not the default base URL.
        String url = shadowOf((WebView) screen.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.url("/").toString()));
        // Redirects are not followed, so the 302's Location, the app's redirect URI with code and
        // state, is returned; without a Location header this returns null.
        return new OkHttpClient.Builder().followRedirects(false).build()
                .newCall(new Request.Builder().url(url).build()).execute().header("Location");
    }

    private void deliver(Activity screen, String url) {
        WebView view = screen.findViewById(R.id.webView);
        // Presents the URL as a redirect of the main frame without a user gesture, as a web view
        // would after the server's 302.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test
    public void signInThroughTheRedirectThenProfileThenSignOut() throws Exception {
        Activity login = menu(R.id.menu_main_sign_in);
        assertEquals(LoginActivity.class, login.getClass());
        deliver(login, follow(login));
        // Waits until sign-in has finished and the login screen is gone.
        host.until(() -> host.top() == home);
        AccountApplication account = AccountApplication.getInstance();
        assertTrue(account.isLogin());
        assertEquals("Robin", account.getAccountName());
        assertTrue(account.isPlatinumAccount());

        // A fresh popup inflated from the same menu shows which account options the signed-in
        // state enables.
        PopupMenu popup = new PopupMenu(home, home.findViewById(R.id.imgMenu));
        home.getMenuInflater().inflate(R.menu.menu_main, popup.getMenu());
        home.showAccountOption(popup.getMenu(), home);
        assertFalse(popup.getMenu().findItem(R.id.menu_main_sign_in).isVisible());
        assertEquals("Robin", popup.getMenu().findItem(R.id.menu_main_account).getTitle().toString());

        // The profile is the server's page; leaving it checks the session with the server.
        Activity profile = menu(R.id.menu_main_account);
        assertEquals(ProfileActivity.class, profile.getClass());
        assertEquals(server.url("/oauth/profile").toString(),
                shadowOf((WebView) profile.findViewById(R.id.webView)).getLastLoadedUrl());
        // Leaving the profile checks the session; t0ken is still accepted, so the user stays
        // signed in.
        profile.onBackPressed();
        host.until(() -> host.top() == home);
        assertTrue(account.isLogin());

        Activity signOut = menu(R.id.menu_main_sign_out);
        assertEquals(SignOutActivity.class, signOut.getClass());
        deliver(signOut, follow(signOut));
        // Waits both for home and for the revoke request carrying the token, which sign-out sends
        // to the server.
        host.until(() -> host.top() == home && requests.stream().anyMatch(r -> r.startsWith("/oauth/revoke token=t0ken")));
        assertFalse(account.isLogin());
        assertEquals("", account.getAccountName());
    }

    @Test
    public void aForeignStateOrARefusedCodeLeavesTheUserSignedOutAndARevokedTokenEndsTheSession() throws Exception {
        String failed = host.app.getString(R.string.oauth_sign_in_failed);
        Activity login = menu(R.id.menu_main_sign_in);
        // Replacing "state=" with "state=forged" puts a prefix on the returned state, so it no
        // longer matches the one sent and no token is requested.
        deliver(login, follow(login).replace("state=", "state=forged"));
        host.until(() -> host.top() == home);
        assertEquals(failed, ShadowToast.getTextOfLatestToast());
        assertTrue(requests.stream().noneMatch(r -> r.startsWith("/oauth/token")));

        // From here the token endpoint answers 400 even for a valid code and verifier.
        refuseCode = true;
        login = menu(R.id.menu_main_sign_in);
        deliver(login, follow(login));
        host.until(() -> host.top() == home);
        assertFalse(AccountApplication.getInstance().isLogin());

        // A session whose token the server no longer takes is forgotten when the profile closes.
        java.util.HashMap<String, String> stale = new java.util.HashMap<>();
        stale.put("access_token", "stale");
        // Signs in with a token that user info rejects with 401, so the session check on leaving
        // the profile ends it.
        AccountApplication.getInstance().setLogin(stale);
        menu(R.id.menu_main_account).onBackPressed();
        host.until(() -> host.top() == home);
        assertFalse(AccountApplication.getInstance().isLogin());
    }
}
