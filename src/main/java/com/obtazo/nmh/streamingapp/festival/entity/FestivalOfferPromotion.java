package com.obtazo.nmh.streamingapp.festival.entity;

import com.google.gson.annotations.SerializedName;

/**
 * One festival promotion from the config JSON. Dates use the pattern "yyyy-MM-dd HH:mm:ss". Width
 * and height are not sent by the server: they are the loaded background image's size, filled in
 * before the offer is cached, and zero until then.
 */
public class FestivalOfferPromotion {

    /**
     * The field defaults hold because Gson builds the object through its implicit no-argument
     * constructor; enable is false when the key is missing.
     */
    @SerializedName("enable")
    private boolean enable;

    /**
     * Text fields default to empty, so an offer that leaves one out still reads as a string.
     */
    @SerializedName("backgroundUrl")
    private String backgroundUrl = "";

    @SerializedName("startDate")
    private String startDate = "";

    @SerializedName("endDate")
    private String endDate = "";

    /**
     * Kept as the string sent, not parsed as a number.
     */
    @SerializedName("savedPercentage")
    private String savedPercentage = "";

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    public boolean isEnable() {
        return enable;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getSavedPercentage() {
        return savedPercentage;
    }

    public int getWidth() {
        return width;
    }

    /**
     * Set from the loaded background image before the offer is cached; zero means not measured
     * yet.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "FestivalOfferPromotion{enable=" + enable
                + ", backgroundUrl='" + backgroundUrl + '\''
                + ", startDate='" + startDate + '\''
                + ", endDate='" + endDate + '\''
                + ", savedPercentage='" + savedPercentage + '\''
                + ", width=" + width
                + ", height=" + height + '}';
    }
}
