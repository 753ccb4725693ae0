package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of the token endpoint.
 */
public class TokenInfo {

    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("refresh_token")
    private String refreshToken;

    /** Lifetime of the access token in seconds. */
    @SerializedName("expires_in")
    private long expiresTime;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * A lifetime, not a timestamp: 3600 means one hour from issue; 0 when the server omits it.
     */
    public long getExpiresTime() {
        return expiresTime;
    }
}
