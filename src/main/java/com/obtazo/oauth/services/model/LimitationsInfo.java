/*
 * Gson bean for the decrypted limitations JSON, read as func_values.more_video.value; Gson skips
 * JSON keys that have no member here.
 */
package com.obtazo.oauth.services.model;

import com.google.gson.annotations.SerializedName;

/**
 * The functions the server grants the account (decrypted limitations payload).
 */
public class LimitationsInfo {

    /**
     * Null when the JSON has no func_values, so callers check each level before reading the flag.
     */
    @SerializedName("func_values")
    private FuncValues funcValues;

    public FuncValues getFuncValues() {
        return funcValues;
    }

    public static class FuncValues {

        @SerializedName("more_video")
        private FuncValue moreVideoInfo;

        public FuncValue getMoreVideoInfo() {
            return moreVideoInfo;
        }
    }

    public static class FuncValue {

        @SerializedName("value")
        private boolean value;

        public boolean isValue() {
            return value;
        }
    }
}
