/*
 * Runs the shared ads consent helper's consent update for the splash activity it was built with.
 */
package com.obtazo.nmh.streamingapp;

import com.obtazo.commonandroid.MobileAds.AdsConsentHelper;

class ConsentUpdateRunnable implements Runnable {

    final SplashActivity splashActivity;

    ConsentUpdateRunnable(SplashActivity activity) {
        splashActivity = activity;
    }

    @Override
    public void run() {
        AdsConsentHelper.getInstance().updateConsent(splashActivity);
    }
}
