/*
 * Click handler for the pause-ad area: it first closes the pause-ad overlay on the activity, then
 * asks the AdLoader for a fresh ad, with the consent extras from AdsConsentHelper attached for the
 * AdMob adapter.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.obtazo.commonandroid.MobileAds.AdsConsentHelper;

class OnPauseAdClickListener implements View.OnClickListener {
    final MediaPreviewActivity activity;
    final AdLoader adLoader;

    OnPauseAdClickListener(MediaPreviewActivity activity, AdLoader adLoader) {
        this.activity = activity;
        this.adLoader = adLoader;
    }

    @Override
    public void onClick(View view) {
        activity.closeOnPauseAds();
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,
                AdsConsentHelper.getInstance().getAdRequestExtra()).build();
        adLoader.loadAd(adRequest);
    }
}
