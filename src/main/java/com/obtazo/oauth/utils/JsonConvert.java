package com.obtazo.oauth.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Gson conversions of the account beans.
 */
public class JsonConvert {

    /**
     * Gson is thread-safe, so one shared instance serves every call.
     */
    private static final Gson sGson = new Gson();

    /**
     * @return the bean, or null when the text is empty or not valid JSON
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        // Only syntax errors become null; other Gson exceptions still reach the caller.
        try {
            return sGson.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public static String toJson(Object object) {
        return sGson.toJson(object);
    }
}
