/*
 * Wraps the OAuth server's HTTP endpoints in Retrofit calls against a base URL that can change at
 * run time. Each public method goes through api(), which rebuilds the Retrofit proxy whenever
 * getBaseUrl() differs from the URL the cached proxy was built for. The token exchange, user info
 * and limitations methods block the calling thread and go through execute(), which turns I/O
 * errors, runtime exceptions, non-2xx answers and empty bodies into an OAuthException. The other
 * methods enqueue the call and report through the given callback.
 */
package com.obtazo.oauth;

import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.SubscriptionInfo;
import com.obtazo.oauth.services.model.TokenInfo;
import com.obtazo.oauth.services.model.UserInfo;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;

/**
 * The HTTP calls of the OAuth server: token, user info, limitations, subscription upload,
 * token revocation and account deletion.
 */
public class OAuthHttpService {

    /**
     * Fallback that getBaseUrl returns when sBaseUrl has been set to null.
     */
    public static final String DEFAULT_BASE_URL = "https://login.account-service.example/";

    /** Base URL of the OAuth server; the system property "oauth.baseUrl" or this field changes it. */
    public static String sBaseUrl = System.getProperty("oauth.baseUrl", DEFAULT_BASE_URL);

    private interface Api {

        @FormUrlEncoded
        @POST("oauth/token")
        Call<TokenInfo> getAccessToken(@Field("grant_type") String grantType,
                                       @Field("code") String code,
                                       @Field("redirect_uri") String redirectUri,
                                       @Field("client_id") String clientId,
                                       @Field("client_secret") String clientSecret,
                                       @Field("code_verifier") String codeVerifier);

        @GET("api/user/info")
        Call<ResponseInfo<UserInfo>> getUserInfo(@Header("Authorization") String authorization);

        @GET("api/user/limitations")
        Call<ResponseInfo<String>> getLimitations(@Header("Authorization") String authorization,
                                                  @Header("X-Client-Id") String clientId,
                                                  @Header("X-App-Version") String versionName,
                                                  @Header("X-Nonce") String nonce);

        @POST("api/user/subscription")
        Call<ResponseInfo<SubscriptionResult>> sendSubscriptionInfo(@Header("Authorization") String authorization,
                                                                    @Header("X-Client-Id") String clientId,
                                                                    @Header("X-App-Version") String versionName,
                                                                    @Header("X-Nonce") String nonce,
                                                                    @Body SubscriptionInfo subscriptionInfo);

        /**
         * Revocation sends the token as a form field rather than an Authorization header, and the
         * answer body is ignored (Void).
         */
        @FormUrlEncoded
        @POST("oauth/revoke")
        Call<Void> logout(@Field("token") String token,
                          @Field("client_id") String clientId,
                          @Field("client_secret") String clientSecret);

        @FormUrlEncoded
        @POST("api/user/delete")
        Call<ResponseInfo> deleteAccount(@Header("Authorization") String authorization,
                                         @Field("account") String account);
    }

    private final String mClientId;

    private final String mClientSecret;

    /**
     * The proxy is cached together with the base URL it was built for; both are read and written
     * only inside the synchronized api().
     */
    private Api mApi = null;

    private String mApiBaseUrl = null;

    public OAuthHttpService(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
    }

    public static String getBaseUrl() {
        String baseUrl = sBaseUrl == null ? DEFAULT_BASE_URL : sBaseUrl;
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }

    private synchronized Api api() {
        String baseUrl = getBaseUrl();
        // Builds a new proxy when none exists yet or the base URL has changed since the last
        // build; otherwise the cached one is reused.
        if (mApi == null || !baseUrl.equals(mApiBaseUrl)) {
            mApi = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(Api.class);
            mApiBaseUrl = baseUrl;
        }
        return mApi;
    }

    /**
     * Runs the call synchronously on the current thread. Network and runtime failures become an
     * OAuthException tagged with the login request code and carrying the original as its cause;
     * what names the request in the message.
     */
    private static <T> T execute(Call<T> call, String what) throws OAuthException {
        Response<T> response;
        try {
            response = call.execute();
        } catch (IOException e) {
            throw new OAuthException(NeroOAuth.REQUEST_CODE_LOGIN, what + " failed", e);
        } catch (RuntimeException e) {
            throw new OAuthException(NeroOAuth.REQUEST_CODE_LOGIN, what + " failed", e);
        }
        // A non-2xx status or a missing body also fails, so a 401 from the token request gives
        // "token failed: HTTP 401" and a null result is never returned.
        if (!response.isSuccessful() || response.body() == null) {
            throw new OAuthException(NeroOAuth.REQUEST_CODE_LOGIN, what + " failed: HTTP " + response.code());
        }
        return response.body();
    }

    /**
     * Trades the authorization code and its PKCE code verifier for tokens.
     */
    public TokenInfo getAccessToken(String authorizationCode, String codeVerifier) throws OAuthException {
        // The grant type and redirect URI are fixed, so only the code and verifier vary from call
        // to call.
        return execute(api().getAccessToken("authorization_code", authorizationCode, NeroOAuth.REDIRECT_URI,
                mClientId, mClientSecret, codeVerifier), "token");
    }

    public UserInfo getUserInfo(String accessToken) throws OAuthException {
        // Returns the envelope's data, which is null if the server sent an envelope without it.
        return execute(api().getUserInfo("Bearer " + accessToken), "user info").getData();
    }

    public void getUserInfo(String accessToken, Callback<ResponseInfo<UserInfo>> callback) {
        api().getUserInfo("Bearer " + accessToken).enqueue(callback);
    }

    /**
     * @return the encrypted limitations payload
     */
    public String getLimitations(String authorization, String clientId, String versionName, String nonce)
            throws OAuthException {
        // Unlike getUserInfo, the authorization value is sent as given, so the caller must include
        // any scheme prefix.
        return execute(api().getLimitations(authorization, clientId, versionName, nonce), "limitations").getData();
    }

    public void sendSubscriptionInfo(String authorization, String clientId, String versionName, String nonce,
                                     SubscriptionInfo subscriptionInfo,
                                     Callback<ResponseInfo<SubscriptionResult>> callback) {
        api().sendSubscriptionInfo(authorization, clientId, versionName, nonce, subscriptionInfo).enqueue(callback);
    }

    /**
     * Revokes the access token at the server.
     */
    public void logout(String accessToken, Callback<Void> callback) {
        api().logout(accessToken, mClientId, mClientSecret).enqueue(callback);
    }

    public void deleteAccount(String accessToken, String account, Callback<ResponseInfo> callback) {
        api().deleteAccount("Bearer " + accessToken, account).enqueue(callback);
    }
}
