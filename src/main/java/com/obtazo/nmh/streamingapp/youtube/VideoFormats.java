/*
 * Holds the list of stream formats parsed from the player JSON and picks the narrowest video
 * format among them.
 */
package com.obtazo.nmh.streamingapp.youtube;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * formats data中的json数据转成java对象
 */
public class VideoFormats implements Serializable
{
    @SerializedName("formats")
    private ArrayList<VideoFormat> formats = new ArrayList<>();

    public ArrayList<VideoFormat> getFormats()
    {
        return formats;
    }

    public void setFormats(ArrayList<VideoFormat> formats)
    {
        this.formats = formats;
    }

    /**
     * Returns the video format with the smallest width, or null when the list is null or empty or
     * no mime type contains "video". Ties keep the earlier item: widths 1280, 640 and 640 select
     * the first 640.
     */
    public VideoFormat getSuitable()
    {
        if (formats == null || formats.size() == 0) {
            return null;
        }

        VideoFormat selectedFormatItem = null;
        for (VideoFormat item : formats) {
            // An item without a mime type is skipped.
            if (item.getMimeType() != null && item.getMimeType().contains("video")) {
                if (selectedFormatItem == null || selectedFormatItem.getWidth() > item.getWidth())
                {
                    selectedFormatItem = item;
                }
            }
        }

        return selectedFormatItem != null ? selectedFormatItem : null;
    }
}
