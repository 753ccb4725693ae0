/*
 * Drives an OAuth sign-in flow and the account calls that follow it. One eagerly created instance
 * holds the client id, the secret and the HTTP service that init builds, so init must run before
 * any call that reaches the service. setOAuthListener must run before processAccessToken, which
 * notifies that shared listener as well as the one passed in. processAccessToken pulls the
 * authorization code from a redirect URL and trades it for a token on an IO thread. It then
 * fetches user info and limitations and hands a flat string map to both listeners on the main
 * thread. Limitations and subscription data travel AES-CBC encrypted, with a key and IV derived
 * from the client credentials and a fresh per-request nonce.
 */
package com.obtazo.oauth;

import android.text.TextUtils;
import android.util.Base64;

import com.obtazo.oauth.services.model.AppStoreSubscriptionInfo;
import com.obtazo.oauth.services.model.LimitationsInfo;
import com.obtazo.oauth.services.model.ResponseInfo;
import com.obtazo.oauth.services.model.SubscriptionInfo;
import com.obtazo.oauth.services.model.TokenInfo;
import com.obtazo.oauth.services.model.UserInfo;
import com.obtazo.oauth.utils.AppUtil;
import com.obtazo.oauth.utils.CommonUtil;
import com.obtazo.oauth.utils.JsonConvert;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Handles the OAuth 2.0 authorization code flow with a PKCE code verifier.
 */

public class OAuthManager {

    private static Logger log4j = Logger.getLogger(OAuthManager.class);

    public static final String ALGORITHM = "AES";

    /**
     * Used by both encrypt and decrypt; with NoPadding the cipher accepts only whole 16-byte
     * blocks, so encrypt appends zeros itself and decrypt strips them by trimming.
     */
    public static final String TRANSFORMATION = "AES/CBC/NoPadding";

    /**
     * Created at class load; getInstance always returns this same object, so the fields below are
     * shared by every caller.
     */
    private static final OAuthManager sInstance = new OAuthManager();

    private static final String[] consult = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E",
            "F"};

    /**
     * These stay null until init; sendAppStoreSubscription and getLimitations build their keys
     * from them.
     */
    private String mClientId = null;

    private String mClientSecret = null;

    private OAuthHttpService mOAuthHttpService = null;

    /**
     * processAccessToken calls this listener first thing and before the per-call listener, so it
     * must be set beforehand.
     */
    private OAuthListener mListener = null;

    private OAuthManager() {

    }

    public static OAuthManager getInstance() {
        return sInstance;
    }

    public void init(String clientId, String clientSecret) {
        mClientId = clientId;
        mClientSecret = clientSecret;
        // Each init replaces the service, so later calls use the newest credentials.
        mOAuthHttpService = new OAuthHttpService(clientId, clientSecret);
    }

    public void processAccessToken(String url, String codeVerifier, OAuthListener listener) {

        // Runs on the calling thread, before any network work starts.
        mListener.onStart();

        Observable.create(new ObservableOnSubscribe<HashMap<String, String>>() {
            @Override
            public void subscribe(ObservableEmitter<HashMap<String, String>> emitter) throws Exception {
                HashMap<String, String> parameters = getUrlParameters(url);
                // getUrlParameters never returns null, so in practice only a missing code
                // parameter leads here; the error carries action 0.
                if (parameters == null || !parameters.containsKey("code")) {
                    emitter.onError(new OAuthException(0,"no code error"));
                    return;
                }
                String authorizationCode = null;
                TokenInfo tokenInfo = null;
                UserInfo userInfo = null;
                LimitationsInfo limitationsInfo = null;
                try {
                    authorizationCode = parameters.get("code");
                    // These are blocking calls, which is why the whole body runs on the IO
                    // scheduler set below.
                    tokenInfo = mOAuthHttpService.getAccessToken(authorizationCode, codeVerifier);
                    if (tokenInfo != null) {
                        userInfo = mOAuthHttpService.getUserInfo(tokenInfo.getAccessToken());
                        // Reached only with a token; if getUserInfo throws, limitations are not
                        // fetched.
                        limitationsInfo = getLimitations(tokenInfo.getAccessToken());
                    }
                } catch (OAuthException oAuthException) {
                    // Once a token exists, a later failure is swallowed and the map is sent with
                    // whatever was fetched, e.g. token fields only if user info failed;
                    // getAccessToken returning null without throwing yields an empty map.
                    if (tokenInfo == null) {
                        emitter.onError(oAuthException);
                        return;
                    }
                }
                emitter.onNext(storeToMap(tokenInfo, userInfo, limitationsInfo));
                emitter.onComplete();

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<HashMap<String, String>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(HashMap<String, String> userInfo) {
                        // Action 2 is reported both on success and for errors that are not
                        // OAuthException.
                        mListener.onComplete(2, userInfo);
                        listener.onComplete(2, userInfo);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any other exception thrown inside subscribe is routed here by
                        // Observable.create and reported with action 2.
                        if (e instanceof OAuthException) {
                            mListener.onError(((OAuthException) e).getAction(), e);
                            listener.onError(((OAuthException) e).getAction(), e);
                        } else {
                            mListener.onError(2, e);
                            listener.onError(2, e);
                        }
                    }

                    @Override
                    public void onComplete() {

                    }
                });


    }

    /**
     * A null result leaves its keys out, and more_video is added only when its value is true, so
     * callers must treat a missing key as false.
     */
    private static HashMap<String, String> storeToMap(TokenInfo tokenInfo, UserInfo userInfo, LimitationsInfo limitationsInfo) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (tokenInfo != null) {
            map.put("expires_in", "" + tokenInfo.getExpiresTime());
            map.put("access_token", tokenInfo.getAccessToken());
            map.put("refresh_token", tokenInfo.getRefreshToken());
        }
        if (userInfo != null) {
            map.put("user_id", userInfo.getUserId());
            map.put("user_name", userInfo.getUserName());
            map.put("language", userInfo.getLanguage());
            map.put("account", userInfo.getAccount());
            map.put("email", userInfo.getEmail());
            map.put("nickname", userInfo.getNickname());
        }

        if (limitationsInfo != null && limitationsInfo.getFuncValues() != null) {
            if (limitationsInfo.getFuncValues().getMoreVideoInfo() != null) {
                if (limitationsInfo.getFuncValues().getMoreVideoInfo().isValue()) {
                    map.put("more_video", "true");
                }
            }
        }
        return map;
    }

    /**
     * Parses the query parameters of the redirect url into a name/value map.
     */
    private HashMap<String, String> getUrlParameters(String responseUrl) {
        HashMap<String, String> parametersMap = new HashMap<String, String>();
        if (!TextUtils.isEmpty(responseUrl)) {
            String[] urlArray = responseUrl.split("\\?");
            if (urlArray != null && urlArray.length == 2) {
                String params = urlArray[1];
                String[] parameterArray = params.split("\\&");
                if (parameterArray != null) {
                    for (String parameter : parameterArray) {
                        String[] nameValue = parameter.split("=");
                        // Pairs that do not split into exactly two parts are dropped, so 'flag',
                        // 'code=' (split discards the trailing empty piece) and 'a=b=c' are
                        // skipped. Values are kept as written without URL decoding, and a repeated
                        // name keeps its last value.
                        if (nameValue != null && nameValue.length == 2) {
                            parametersMap.put(nameValue[0], nameValue[1]);
                        }
                    }
                }
            }
        }
        return parametersMap;
    }

    public void setOAuthListener(OAuthListener listener) {
        this.mListener = listener;
    }

    public OAuthListener getOAuthListener(){
        return mListener;
    }

    public void logout(String accessToken, Callback<Void> callback) {
        mOAuthHttpService.logout(accessToken, callback);
    }

    public void deleteAccount(String accessToken, String account, Callback<ResponseInfo> callback){
        mOAuthHttpService.deleteAccount(accessToken,account,callback);
    }

    /**
     * Sends nothing and throws nothing when no access token is stored.
     */
    public void sendAppStoreSubscription() throws OAuthException {
        String accessToken = AccountApplication.getInstance().getAccessToken();
        if (TextUtils.isEmpty(accessToken)) {
            return;
        }

        String info = AppStoreSubscriptionInfo.getInstanceWithJson();

        // The nonce is the first 16 hex characters of a random UUID, fresh per call, and is sent
        // as a request parameter beside the encrypted body.
        String lmcNonce = ((UUID.randomUUID()).toString().replace("-", "")).substring(0, 16);
        String md5 = CommonUtil.string2MD5(mClientSecret + mClientId + lmcNonce);

        // The key is the digest string itself and the IV is the first 16 characters of the digest
        // of that digest, so both depend only on the client id, secret and nonce.
        String key = md5;
        String lmiv = CommonUtil.string2MD5(md5).substring(0, 16);

        String content = encrypt(info, key.getBytes(), lmiv);

        SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
        subscriptionInfo.setInfo(content);


        // Asynchronous; the outcome is only logged and the caller receives no result.
        mOAuthHttpService.sendSubscriptionInfo("Bearer " + accessToken, mClientId, AppUtil.getVersionName(AccountApplication.getInstance().getContext()), lmcNonce, subscriptionInfo, new Callback<ResponseInfo<SubscriptionResult>>() {
            @Override
            public void onResponse(Call<ResponseInfo<SubscriptionResult>> call, Response<ResponseInfo<SubscriptionResult>> response) {
                log4j.info("sendSubscriptionInfo onResponse" + response.message());
            }

            @Override
            public void onFailure(Call<ResponseInfo<SubscriptionResult>> call, Throwable t) {
                log4j.info("sendSubscriptionInfo onFailure ");
            }
        });
    }

    public LimitationsInfo getLimitations(String accessToken) throws OAuthException {
        // Same nonce, key and IV derivation as sendAppStoreSubscription, so the response decrypts
        // only with this call's nonce.
        String lmcNonce = ((UUID.randomUUID()).toString().replace("-", "")).substring(0, 16);
        String md5 = CommonUtil.string2MD5(mClientSecret + mClientId + lmcNonce);

        String key = md5;
        String lmiv = CommonUtil.string2MD5(md5).substring(0, 16);

        LimitationsInfo limitationsInfo ;
        // A synchronous call whose Base64 body decrypt reverses before JSON parsing.
        String content =mOAuthHttpService.getLimitations("Bearer "+accessToken, mClientId, AppUtil.getVersionName(AccountApplication.getInstance().getContext()), lmcNonce);

        String info = decrypt(content, key.getBytes(), lmiv);
        limitationsInfo = JsonConvert.fromJson(info,LimitationsInfo.class);

        return limitationsInfo;
    }

    public void checkLoginStatus(){
        String accessToken = AccountApplication.getInstance().getAccessToken();
        // Without a stored token no request is made.
        if(TextUtils.isEmpty(accessToken)){
            return;
        }

        Callback<ResponseInfo<UserInfo>> callback = new Callback<ResponseInfo<UserInfo>>() {
            @Override
            public void onResponse(Call<ResponseInfo<UserInfo>> call, Response<ResponseInfo<UserInfo>> response) {

            }

            @Override
            public void onFailure(Call<ResponseInfo<UserInfo>> call, Throwable t) {

            }
        };

        mOAuthHttpService.getUserInfo(accessToken,callback);
    }

    public static String encrypt(String text, byte[] key, String iv) {

        try {

            String cipherText = "";

            // CBC needs a 16-byte IV; any other length makes init throw, which the catch turns
            // into a null return.
            byte[] ivBytes = iv.getBytes(Charset.forName("UTF-8"));

            Cipher cipher = Cipher.getInstance(TRANSFORMATION);

            int blockSize = cipher.getBlockSize();

            // NoPadding: zero-pad the plaintext up to a whole block
            byte[] dataBytes = text.getBytes();
            // Example: 20 bytes gives 20 % 16 = 4, so the length grows by 12 to 32, while 32 stays
            // 32. The added bytes are zero because new arrays are zero-filled.
            int plaintextLength = dataBytes.length;
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }

            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);

            IvParameterSpec ivspec = new IvParameterSpec(ivBytes);
            ivspec.getIV();

            // getSecretKey zero-pads the key to a whole number of 16-byte blocks before use.
            SecretKeySpec keyspec = getSecretKey(key);


            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);

            byte[] encrypted = cipher.doFinal(plaintext);
            // NO_WRAP keeps the Base64 output on a single line.
            cipherText = Base64.encodeToString((encrypted), Base64.NO_WRAP);

            return cipherText;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String decrypt(String encrypted, byte[] key, String iv) {
        try {
            // Expects Base64 of whole 16-byte blocks, as encrypt produces; anything else makes
            // doFinal throw.
            byte[] encdata = Base64.decode(encrypted, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            SecretKeySpec keyspec = new SecretKeySpec(key, ALGORITHM);
            IvParameterSpec ivspec = new IvParameterSpec(iv.getBytes());

            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] original = cipher.doFinal(encdata);

            // trim removes the zero bytes that encrypt appended, because it strips every char at
            // or below a space; it would also strip real leading or trailing whitespace.
            return new String(original).trim();
        } catch (Exception ex) {
        }

        // Any failure in decrypt returns null with nothing logged.
        return null;
    }


    /**
     * Example: a 20-byte key becomes 32 bytes with 12 trailing zeros, and a 32-byte key is used as
     * is. AES accepts only 16, 24 or 32 bytes, so a padded length of 48 or more fails at cipher
     * init.
     */
    private static SecretKeySpec getSecretKey(byte[] key) {
        {
            // zero-pad the key up to a multiple of 16 bytes
            int blockSize = 16;
            int plaintextLength = key.length;
            if (plaintextLength % blockSize != 0) {
                plaintextLength = plaintextLength + (blockSize - (plaintextLength % blockSize));
            }

            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(key, 0, plaintext, 0, key.length);
            SecretKeySpec keyspec = new SecretKeySpec(plaintext, ALGORITHM);
            return keyspec;
        }
    }


    public void getUserInfo(Callback<ResponseInfo<UserInfo>> callback){
        // Reads the stored token at call time and passes the caller's callback straight to the
        // service.
        mOAuthHttpService.getUserInfo(AccountApplication.getInstance().getAccessToken(),callback);
    }

}
