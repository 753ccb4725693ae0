package com.obtazo.nmh.streamingapp.Utility;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson helpers. Transient fields are neither written nor read.
 */
public class JsonConvert {
    private static final Gson s_gson = new Gson();

    /**
     * Returns null for empty text; malformed JSON throws JsonSyntaxException.
     */
    public static <T> T fromJson(String json, Class<T> cls) {
        return s_gson.fromJson(json, cls);
    }

    /**
     * Reads a JSON array into a mutable list; empty or "null" text gives an empty list.
     */
    public static <T> List<T> fromJsonArray(String json, Class<T> cls) {
        // The parameterized type makes Gson build cls elements instead of LinkedTreeMap maps.
        List<T> list = s_gson.fromJson(json, TypeToken.getParameterized(ArrayList.class, cls).getType());
        // Gson returns null for empty text and for "null".
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public static String toJsonArray(List<?> list) {
        // A null list gives the text "null", which fromJsonArray reads back as an empty list.
        return s_gson.toJson(list);
    }
}
