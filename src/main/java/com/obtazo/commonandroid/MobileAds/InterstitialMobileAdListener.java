package com.obtazo.commonandroid.MobileAds;

import com.google.android.gms.ads.AdError;

/**
 * What a screen hears about the interstitial it asked InterstitialMobileAdsManager to show. Either
 * onAdDismissedFullScreenContent or onAdFailedToShowFullScreenContent ends every show request.
 */
public interface InterstitialMobileAdListener {
    void onAdFailedToShowFullScreenContent(AdError adError);

    /**
     * onAdShowedFullScreenContent and onAdImpression can come before the ending callback and do
     * not end the request.
     */
    void onAdShowedFullScreenContent();

    void onAdImpression();

    void onAdDismissedFullScreenContent();
}
