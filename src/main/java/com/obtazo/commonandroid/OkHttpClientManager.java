package com.obtazo.commonandroid;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Shared OkHttp client for plain blocking requests. The caller closes every returned Response.
 */
public class OkHttpClientManager {
    /**
     * Used when the headers give no Content-Type, or one that MediaType.parse rejects.
     */
    private static final MediaType DEFAULT_MEDIA_TYPE = MediaType.parse("application/octet-stream");

    /**
     * Volatile, so the double-checked lock in getInstance never hands out a half-built manager.
     */
    private static volatile OkHttpClientManager instance = null;

    private final OkHttpClient mClient;
    /** Same pool, but hands redirects back to the caller. */
    private final OkHttpClient mRawClient;

    private OkHttpClientManager() {
        mClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
        // newBuilder shares mClient's connection pool, dispatcher and timeouts, so both clients
        // reuse the same connections.
        mRawClient = mClient.newBuilder()
                .followRedirects(false)
                .followSslRedirects(false)
                .build();
    }

    public static OkHttpClientManager getInstance() {
        if (instance == null) {
            synchronized (OkHttpClientManager.class) {
                if (instance == null) {
                    instance = new OkHttpClientManager();
                }
            }
        }
        return instance;
    }

    /**
     * POSTs body to url and waits for the response. headers holds "Name:value" lines separated by
     * newlines, e.g. "Content-Type:application/json"; its Content-Type, if any, is the body's type.
     */
    public static Response postSync(String url, String headers, String body) throws IOException {
        Request.Builder builder = new Request.Builder().url(url);
        MediaType mediaType = DEFAULT_MEDIA_TYPE;
        if (headers != null) {
            // Each line is split at its first colon, so "Accept: text/html\r" gives the name
            // "Accept" and the value "text/html". Lines with no colon or an empty name are
            // skipped.
            for (String line : headers.split("\n")) {
                int colon = line.indexOf(':');
                if (colon <= 0) {
                    continue;
                }
                String name = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                // The body carries the type, so it is not added as a header as well.
                if (name.equalsIgnoreCase("Content-Type")) {
                    MediaType parsed = MediaType.parse(value);
                    if (parsed != null) {
                        mediaType = parsed;
                    }
                } else {
                    // addHeader keeps a repeated name as several values.
                    builder.addHeader(name, value);
                }
            }
        }
        // A null body is sent as an empty one.
        builder.post(RequestBody.create(mediaType, body == null ? "" : body));
        // Blocks the calling thread, so it is not for Android's main thread.
        return getInstance().mClient.newCall(builder.build()).execute();
    }

    /**
     * GETs url with the given headers and returns the response as it is: redirects are not
     * followed, and the body is left unread for streaming.
     */
    public static Response getRawSync(String url, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder().url(url).get();
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                // OkHttp rejects null names and values, so such entries are dropped. header()
                // keeps the last value for a name.
                if (entry.getKey() != null && entry.getValue() != null) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
        }
        // The caller must close the Response, or its connection never goes back to the pool.
        return getInstance().mRawClient.newCall(builder.build()).execute();
    }
}
