/*
 * Retrofit interface for the offer JSON; the leading slash makes the path absolute from the host.
 */
package com.obtazo.nmh.streamingapp.festival.httpservice;

import com.obtazo.nmh.streamingapp.festival.entity.FestivalOfferInfo;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IFestivalOfferService extends BaseHttpService {
    @GET("/suite/mobile/nsp/android/google_play_config.json")
    Call<FestivalOfferInfo> getFestivalOffer();
}
