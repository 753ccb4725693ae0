package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a subscription upload: the encrypted subscription description.
 */
public class SubscriptionInfo {

    /**
     * Sent as {"info": "..."}; the value is the encrypted string itself.
     */
    @SerializedName("info")
    private String info;

    public void setInfo(String info) {
        this.info = info;
    }
}
