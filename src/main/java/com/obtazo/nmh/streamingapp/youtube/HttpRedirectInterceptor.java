/*
 * Serves media requests from a local async HTTP server by fetching the same bytes from a remote
 * URL and streaming them back, in two variants: one over HttpURLConnection and one over OkHttp.
 * Both forward the client's Range header, follow at most one 302 to its Location, and on a 200 or
 * 206 copy every upstream header and add DLNA streaming headers and a video/mp4 content type. They
 * then hand the body to the shared DataPumpManager with the upstream Content-Length. The pump's
 * completion callback ends the local response, so a successful call returns before any body has
 * been sent.
 */
package com.obtazo.nmh.streamingapp.youtube;

import android.text.TextUtils;

import com.koushikdutta.async.DataPumpManager;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.obtazo.commonandroid.OkHttpClientManager;
import com.obtazo.nmh.streamingapp.Utility.HttpUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Response;

import org.apache.log4j.Logger;

/**
 * 拦截http请求，获取到重定向的url，然后发送请求，获取数据流
 */
public class HttpRedirectInterceptor {
    private static Logger Log4j = Logger.getLogger(HttpRedirectInterceptor.class);

    private static HashMap<String, HttpURLConnection> cachedConnections = new HashMap<>();

    /**
     * Proxies a media request to the given url and copies the upstream headers and body into the
     * local server response. The response is always ended before returning, except on the early
     * return for an empty Location inside the try block.
     */
    public static void redirectStream(String url, String referer, AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
        try {

            HashMap<String, String> requestHeaders = new HashMap<>();

            // A missing Range becomes bytes=0-, so upstream always receives a range request; a
            // client that sends one, for example when seeking, gets exactly the part it asked for.
            String range = request.getHeaders().get("Range");

            if (range == null) {
                range = "bytes=0-";
                requestHeaders.put("range", range);
            } else {
                requestHeaders.put("range", range);
                Log4j.debug("------redirectStream request range: " + range);
            }

            requestHeaders.put("Connection", "Keep-Alive");

            HttpURLConnection conn = HttpUtils.openConnection(url, requestHeaders, null, 0, 0, referer);

            int statusCode = conn.getResponseCode();

            // Only one temporary redirect is followed, and the second request reuses the same
            // headers, Range included. A reply that is again a redirect, or any status other than
            // 200 or 206, skips the streaming block and ends the response with no body.
            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                Map<String, String> headers = HttpUtils.getHttpResponseHeader(conn);
                // The first connection is closed before the Location request opens, so only one
                // upstream connection is held at a time.
                conn.disconnect();

                String locationUrl = headers.get("Location");

                if (TextUtils.isEmpty(locationUrl)) {
                    return;
                }

                conn = HttpUtils.openConnection(locationUrl, requestHeaders, null, 0, 0, referer);

                statusCode = conn.getResponseCode();

            }

            if (statusCode == HttpURLConnection.HTTP_PARTIAL || statusCode == HttpURLConnection.HTTP_OK) {

                long contentLength = 0;

                Map<String, String> headers = HttpUtils.getHttpResponseHeader(conn);
                // Every upstream header is copied as it is, so Content-Length and any range
                // headers reach the client unchanged; Content-Length is also kept to tell the pump
                // how many bytes to copy. Example: Range bytes=1000- on a 5000-byte file gives a
                // 206 with Content-Length 4000, and the pump copies 4000 bytes. A non-numeric
                // value throws NumberFormatException, which the catch below turns into a 404.
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    if (entry.getKey().equalsIgnoreCase("Content-Length")) {
                        contentLength = Long.valueOf(entry.getValue());
                    }
                    response.getHeaders().add(entry.getKey(), entry.getValue());
                }
                // The DLNA headers mark the reply as streamable video for DLNA renderers; they and
                // the content type are added after the copied headers.
                response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                response.getHeaders().add("CONTENT-TYPE", "video/mp4");

                Log4j.debug("------redirectStream response headers: " + response.getHeaders().toString());


                // Without a positive Content-Length, for example a chunked reply, no body is sent,
                // and the response is ended at once.
                if (contentLength <= 0) {
                    Log4j.debug("------AsyncHttpServer:error: ");
                    conn.disconnect();
                    response.end();
                    return;
                } else {
                    InputStream is = conn.getInputStream();
                    if (is != null) {
                        // The upstream status is set before pumping so a 206 stays a 206 for the
                        // client. The pump runs asynchronously and its callback ends the response
                        // whether or not it reports an error, so returning here must not also call
                        // end().
                        response.code(statusCode);
                        DataPumpManager.getInstance().pump(new BufferedInputStream(is), contentLength, response, ex -> response.end());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a failed connection, an unreadable status or a bad
            // Content-Length, is reported as 404 and then falls through to end().
            response.code(404);
            e.printStackTrace();
        }

        // Reached for statuses other than 200 and 206, for a null input stream and after the
        // catch; in each case the client gets headers only.
        response.end();

    }

    /**
     * Same flow as redirectStream, but through OkHttp. It has the same single-302 limit, the same
     * early return that skips response.end(), and the same 404 on error.
     */
    public static void redirectStreamOkHttp(String url, String referer, AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {

            Response rawResponse;
            HashMap<String, String> requestHeaders = new HashMap<>();

            String range = request.getHeaders().get("Range");

            if (range == null) {
                range = "bytes=0-";
                requestHeaders.put("range", range);
            } else {
                requestHeaders.put("range", range);
            }

            requestHeaders.put("Connection", "Keep-Alive");

            rawResponse = OkHttpClientManager.getRawSync(url, requestHeaders);

            int statusCode = rawResponse.code();

            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                Map<String, String> headers = HttpUtils.getOkHttpResponseHeader(rawResponse);

                // The 302 response is closed before the Location request so its connection is
                // released first.
                rawResponse.close();

                String locationUrl = headers.get("Location");

                if (TextUtils.isEmpty(locationUrl)) {
                    return;
                }

                rawResponse = OkHttpClientManager.getRawSync(locationUrl, requestHeaders);

                statusCode = rawResponse.code();

            }

            if (statusCode == HttpURLConnection.HTTP_PARTIAL || statusCode == HttpURLConnection.HTTP_OK) {

                long contentLength = 0;

                Map<String, String> headers = HttpUtils.getOkHttpResponseHeader(rawResponse);
                for (Map.Entry<String, String> entry : headers.entrySet()) {

                    if (entry.getKey().equalsIgnoreCase("Content-Length")) {
                        contentLength = Long.valueOf(entry.getValue());
                    }
                    response.getHeaders().add(entry.getKey(), entry.getValue());
                }
                response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                response.getHeaders().add("Content-Type", "video/mp4");

                if (contentLength <= 0) {
                    Log4j.debug("------AsyncHttpServer:error: ");
                    rawResponse.close();
                    response.end();
                    return;
                } else {
                    // The body is read from OkHttp's byte stream, which stays open while the pump
                    // copies contentLength bytes; the pump's callback ends the local response.
                    InputStream is = rawResponse.body().byteStream();
                    if (is != null) {
                        response.code(statusCode);
                        DataPumpManager.getInstance().pump(new BufferedInputStream(is), contentLength, response, ex -> response.end());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // As in redirectStream, any exception ends up as a 404 with no body.
            response.code(404);
            e.printStackTrace();
        }

        response.end();

    }

}
