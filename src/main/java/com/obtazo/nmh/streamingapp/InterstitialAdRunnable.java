/*
 * Shows the loaded interstitial ad on the splash activity, which also receives the ad's callbacks.
 * With no ad loaded, it zeroes the splash delay and opens MainActivity at once.
 */
package com.obtazo.nmh.streamingapp;

import com.obtazo.commonandroid.MobileAds.InterstitialMobileAdsManager;

class InterstitialAdRunnable implements Runnable {
    final SplashActivity splashActivity;

    InterstitialAdRunnable(SplashActivity activity) {
        splashActivity = activity;
    }

    @Override
    public void run() {
        if (InterstitialMobileAdsManager.getInstance().isLoaded()) {
            InterstitialMobileAdsManager.getInstance().show(splashActivity,
                    splashActivity);
        } else {
            splashActivity.ShowImageTime = 0;
            splashActivity.delayToOpenMainActivity();
        }
    }
}
