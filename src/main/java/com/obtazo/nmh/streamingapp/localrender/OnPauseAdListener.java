/*
 * Ad callbacks for the pause ad: closing the ad closes the activity's overlay, and a failed load
 * clears onPauseAdsLayout, which makes the show runnable and closeOnPauseAds skip the overlay.
 */
package com.obtazo.nmh.streamingapp.localrender;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.LoadAdError;

class OnPauseAdListener extends AdListener {
    final MediaPreviewActivity activity;

    OnPauseAdListener(MediaPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        activity.closeOnPauseAds();
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        super.onAdFailedToLoad(loadAdError);
        activity.onPauseAdsLayout = null;
    }
}
