package com.obtazo.nmh.streamingapp.festival.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Root of the festival offer config JSON: {"promotion": {...}}. The same shape is cached by
 * GlobalSettings.
 */
public class FestivalOfferInfo {

    /**
     * Null when the JSON has no promotion key.
     */
    @SerializedName("promotion")
    private FestivalOfferPromotion promotion;

    public FestivalOfferPromotion getPromotion() {
        return promotion;
    }
}
