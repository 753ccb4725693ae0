/*
 * Turns a YouTube watch URL into the JSON text of its stream formats. parse calls getBody, which
 * extracts the video id, fills it into a fixed player-request template and posts it to sPlayerUrl.
 * getResponseBody reads the whole reply as a string, and parse then pulls streamingData.formats
 * out of it. Failures along the way, from a URL without an id to missing JSON keys, yield null.
 */
package com.obtazo.nmh.streamingapp.youtube;

import android.text.TextUtils;

import com.obtazo.commonandroid.OkHttpClientManager;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Fetches the stream formats of a YouTube video as a JSON array string. */
public class VideoFormatsParser {

  /** The player API's address: system property youtube.playerUrl, which tests point at a local server. */
  public static String sPlayerUrl = System.getProperty("youtube.playerUrl", "https://youtubei.googleapis.com/youtubei/v1/player?key=YOUR_API_KEY");

  /**
   * Request template in which every {0} placeholder, in both graftUrl and videoId, is replaced by
   * the video id.
   */
  private static final String YOUTUBE_BODY = "{\n" +
      "    \"context\": {\n" +
      "        \"client\": {\n" +
      "            \"hl\": \"en\",\n" +
      "            \"clientName\": \"WEB\",\n" +
      "            \"clientVersion\": \"2.20210721.00.00\",\n" +
      "            \"clientFormFactor\": \"UNKNOWN_FORM_FACTOR\",\n" +
      "            \"clientScreen\": \"WATCH\",\n" +
      "            \"mainAppWebInfo\": {\n" +
      "                \"graftUrl\": \"/watch?v={0}\"\n" +
      "            }\n" +
      "        },\n" +
      "        \"user\": {\n" +
      "            \"lockedSafetyMode\": false\n" +
      "        },\n" +
      "        \"request\": {\n" +
      "            \"useSsl\": true,\n" +
      "            \"internalExperimentFlags\": [],\n" +
      "            \"consistencyTokenJars\": []\n" +
      "        }\n" +
      "    },\n" +
      "    \"videoId\": \"{0}\",\n" +
      "    \"playbackContext\": {\n" +
      "        \"contentPlaybackContext\": {\n" +
      "            \"vis\": 0,\n" +
      "            \"splay\": false,\n" +
      "            \"autoCaptionsDefaultOn\": false,\n" +
      "            \"autonavState\": \"STATE_NONE\",\n" +
      "            \"html5Preference\": \"HTML5_PREF_WANTS\",\n" +
      "            \"lactMilliseconds\": \"-1\"\n" +
      "        }\n" +
      "    },\n" +
      "    \"racyCheckOk\": false,\n" +
      "    \"contentCheckOk\": false\n" +
      "}";

  private static final String youtube_header = "Content-Type:application/json";

  /**
   * Returns the formats array serialized back to a string, or null. getJSONObject and getJSONArray
   * throw JSONException when a key is absent, so a reply without streamingData or formats lands in
   * the catch and returns null.
   */
  public static String parse(String url) {
    String formats = null;

    String body = getBody(url);
    if (TextUtils.isEmpty(body)) {
      return null;
    }

    try {
      JSONObject rootObject = new JSONObject(body);
      JSONObject streamingData = rootObject.getJSONObject("streamingData");

      if (streamingData != null) {
        JSONArray arrayFormats = streamingData.getJSONArray("formats");
        if (arrayFormats != null) {
          formats = arrayFormats.toString();
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return formats;
  }

  private static String getBody(String url) {
    String body;

    String videoId = parseVideoId(url);
    if (TextUtils.isEmpty(videoId)) {
      return null;
    }

    // The filled template is parsed and re-serialized before posting; an id that breaks the JSON,
    // such as one holding a quote, throws here, and getBody returns null.
    String requestBody = YOUTUBE_BODY.replace("{0}", videoId);
    try {

      JSONObject jsonObject = new JSONObject(requestBody);
      Response response = OkHttpClientManager.postSync(sPlayerUrl, youtube_header, jsonObject.toString());
      body = getResponseBody(response);
      if (TextUtils.isEmpty(body)) {
        return null;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
    return body;
  }

  /**
   * Reads the full body and decodes it with the charset from its Content-Type, keeping UTF-8 when
   * none is given or the named one is unsupported.
   */
  private static String getResponseBody(Response response) {
    Charset UTF8 = Charset.forName("UTF-8");
    String responseString = null;

    ResponseBody responseBody = response.body();
    BufferedSource source = responseBody.source();
    try {
      source.request(Long.MAX_VALUE); // Buffer the entire body.
    } catch (IOException e) {
      e.printStackTrace();
    }

    Buffer buffer = source.buffer();

    MediaType contentType = responseBody.contentType();
    Charset charset = UTF8;
    if (contentType != null) {
      try {
        charset = contentType.charset(UTF8);
      } catch (UnsupportedCharsetException e) {
        e.printStackTrace();
      }
    }

    // The string is read from a clone, so the bytes stay in the source's buffer after reading.
    Buffer clone = buffer.clone();
    responseString = clone.readString(charset);

    return responseString;
  }

  /**
   * Accepts only URLs containing youtube.com/watch? and v=. With several parameters the first one
   * containing v= supplies the id: watch?v=abc&t=10 gives abc. With one parameter the whole URL is
   * split on =, so watch?v=abc gives abc, but any further = in the URL makes the split length
   * other than 2 and the result null.
   */
  private static String parseVideoId(String url) {
    if (TextUtils.isEmpty(url)) {
      return null;
    }

    if (!url.contains("youtube.com/watch?") || !url.contains("v=")) {
      return null;
    }

    String id = null;
    int paramPosition = url.indexOf("?");
    if (paramPosition > 0) {
      String paramString = url.substring(paramPosition + 1);
      if (TextUtils.isEmpty(paramString)) {
        return null;
      }

      if (paramString.contains("&")) {
        String[] params = paramString.split("&");
        for (String param : params) {
          if (param.contains("v=")) {
            String[] e = param.split("=");
            if (e != null && e.length == 2) {
              id = e[1];
            }
            // The loop stops at the first match even when its split yields no id, which leaves the
            // result null.
            break;
          }
        }
      } else {
        String[] e = url.split("=");
        if (e != null && e.length == 2) {
          id = e[1];
        }
      }
    }

    return id;
  }
}
