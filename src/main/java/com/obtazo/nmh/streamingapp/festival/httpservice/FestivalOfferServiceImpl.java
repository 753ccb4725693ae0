/*
 * Forwards the offer request to the Retrofit proxy taken from HttpServiceManager at construction,
 * which is tied to the base URL current at that moment.
 */
package com.obtazo.nmh.streamingapp.festival.httpservice;

import com.obtazo.nmh.streamingapp.festival.entity.FestivalOfferInfo;

import retrofit2.Call;

public class FestivalOfferServiceImpl implements IFestivalOfferService {

    private IFestivalOfferService service;

    public FestivalOfferServiceImpl() {
        service = HttpServiceManager.getInstance().getService(IFestivalOfferService.class);
    }

    @Override
    public Call<FestivalOfferInfo> getFestivalOffer() {
        return service.getFestivalOffer();
    }
}
