/*
 * Helpers for HTTP work: one opens and configures an HttpURLConnection and can send a request
 * body, and two copy response headers from either HttpURLConnection or OkHttp into an
 * insertion-ordered name-to-value map.
 */
package com.obtazo.nmh.streamingapp.Utility;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Response;

public class HttpUtils {

    /**
     * Used for both the connect and read timeouts, in milliseconds, so 100 seconds each.
     */
    private static final int HTTP_TIMEOUT = 100000;


    /**
     * Request properties are applied before any body is written because getOutputStream starts the
     * connection, after which properties can no longer be set; the connect() call at the end
     * covers requests sent without a body.
     */
    public static HttpURLConnection openConnection(String stringUrl, Map<String, String> sendHeader, byte[] sendData, int offset, int length, String requestMethod)
            throws IOException {

        URL url = new URL(stringUrl);
        HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
        urlConn.setRequestMethod(requestMethod);
        urlConn.setUseCaches(true);
        urlConn.setConnectTimeout(HTTP_TIMEOUT);
        urlConn.setReadTimeout(HTTP_TIMEOUT);
        urlConn.setInstanceFollowRedirects(true);

        if (sendHeader != null && !sendHeader.isEmpty()) {
            Iterator<String> keys = sendHeader.keySet().iterator();
            String key = null;
            while (keys.hasNext()) {
                key = keys.next();
                urlConn.setRequestProperty(key, sendHeader.get(key));
            }
        }
        // The body is sent only when data is non-empty, length is positive and offset lies in [0,
        // length); for example offset 0 and length 10 writes sendData[0..9] with Content-Length
        // 10.
        if (sendData != null && sendData.length > 0 && length > 0 && (offset >= 0 && offset < length)) {
            urlConn.setDoOutput(true);
            urlConn.setRequestProperty("Content-Length", String.valueOf(length));

            OutputStream out = urlConn.getOutputStream();
            out.write(sendData, offset, length);

            out.flush();
            out.close();
        }
        urlConn.connect();
        return urlConn;
    }

    /**
     * The loop stops at the first null value; a repeated header name keeps only its last value,
     * and on common implementations index 0 is the status line, stored under a null key.
     */
    public static Map<String, String> getHttpResponseHeader(HttpURLConnection urlConn) throws UnsupportedEncodingException {
        Map<String, String> header = new LinkedHashMap<String, String>();
        for (int Index = 0; ; Index++) {
            String fieldValue = urlConn.getHeaderField(Index);
            if (fieldValue == null) {
                break;
            }
            header.put(urlConn.getHeaderFieldKey(Index), fieldValue);
        }
        return header;
    }

    public static Map<String, String> getOkHttpResponseHeader(Response res) {
        Map<String, String> header = new LinkedHashMap<String, String>();
        for (int Index = 0; Index < res.headers().size(); Index++) {
            header.put(res.headers().name(Index), res.headers().value(Index));
        }
        return header;
    }

}
