package com.obtazo.oauth;

/**
 * A failed step of the OAuth flow; the action is the request code of the flow it broke.
 */
public class OAuthException extends Exception {

    /**
     * The request code handed to onError; every error raised by the HTTP calls here carries the
     * login code.
     */
    private final int mAction;

    public OAuthException(int action, String message) {
        super(message);
        mAction = action;
    }

    public OAuthException(int action, String message, Throwable cause) {
        super(message, cause);
        mAction = action;
    }

    public int getAction() {
        return mAction;
    }
}
