/*
 * Gson bean of the account API's answer envelope; T is the type Gson gives the data field, taken
 * from the Retrofit method's declared return type.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

/**
 * Envelope of the account API's answers.
 */
public class ResponseInfo<T> {

    @SerializedName("code")
    private int code;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private T data;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
