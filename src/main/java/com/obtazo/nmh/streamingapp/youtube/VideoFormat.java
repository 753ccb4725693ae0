package com.obtazo.nmh.streamingapp.youtube;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One entry of streamingData.formats (or adaptiveFormats) in the YouTube player response. Numbers
 * that the response sends as strings, such as approxDurationMs, are read by Gson as well; the
 * content length stays a string.
 */
public class VideoFormat implements Serializable {

    @SerializedName("itag")
    private int itag;

    @SerializedName("url")
    private String url;

    /**
     * For example: video/mp4; codecs="avc1.42001E, mp4a.40.2"
     */
    @SerializedName("mimeType")
    private String mimeType;

    /**
     * Gson leaves a field at its default when the key is absent: 0 for the numbers, null for the
     * strings.
     */
    @SerializedName("width")
    private int width;

    /**
     * Kept as the string the response sends; null when the key is absent.
     */
    @SerializedName("contentLength")
    private String contentLength;

    @SerializedName("approxDurationMs")
    private long approxDurationMs;

    public int getItag() {
        return itag;
    }

    public String getUrl() {
        return url;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * The mime type without its parameters, e.g. "video/mp4" for the example above; null when
     * there is no mime type.
     */
    public String getMimetypeUsable() {
        if (mimeType == null) {
            return null;
        }
        int index = mimeType.indexOf(';');
        // Without a ';' there are no parameters, so the whole type is kept. trim() drops the space
        // left before the ';'.
        String usable = index >= 0 ? mimeType.substring(0, index) : mimeType;
        return usable.trim();
    }

    public int getWidth() {
        return width;
    }

    public String getContentLength() {
        return contentLength;
    }

    public long getApproxDurationMs() {
        return approxDurationMs;
    }

    /**
     * A format is usable when it has a direct url and a mime type. Entries that only carry a
     * signatureCipher have no url and are not valid.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(url) && !TextUtils.isEmpty(mimeType);
    }
}
