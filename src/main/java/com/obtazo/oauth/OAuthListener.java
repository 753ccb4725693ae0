package com.obtazo.oauth;

import java.util.HashMap;

/**
 * Callbacks of a sign-in or sign-out flow. The request code tells the flow apart:
 * {@link NeroOAuth#REQUEST_CODE_LOGIN} or {@link NeroOAuth#REQUEST_CODE_LOGOUT}.
 */
public interface OAuthListener {

    /**
     * Every callback but onStart carries the request code, so one listener can serve both flows.
     */
    void onStart();

    /**
     * @param info the account values of a sign-in (access_token, user_name, ...), or null
     */
    void onComplete(int requestCode, HashMap<String, String> info);

    void onError(int requestCode, Throwable error);

    void onCancel(int requestCode);
}
