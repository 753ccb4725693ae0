/*
 * Gson bean filled from the data field of the user info answer; a getter returns null when the
 * JSON lacks that key, since Gson leaves absent fields at their default.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as the user info endpoint describes it.
 */
public class UserInfo {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("user_name")
    private String userName;

    /**
     * Kept as the server's raw string; no locale parsing happens here.
     */
    @SerializedName("language")
    private String language;

    @SerializedName("account")
    private String account;

    @SerializedName("email")
    private String email;

    @SerializedName("nickname")
    private String nickname;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getLanguage() {
        return language;
    }

    public String getAccount() {
        return account;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }
}
