/*
 * Binds each loaded native ad into the activity's ads_on_pause TemplateView with default template
 * styles; the view is looked up on every load, so the activity's layout has to contain that id
 * when the callback runs.
 */
package com.obtazo.nmh.streamingapp.localrender;

import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.obtazo.nmh.streamingapp.R;

class OnPauseNativeAdListener implements NativeAd.OnNativeAdLoadedListener {
    final MediaPreviewActivity activity;

    OnPauseNativeAdListener(MediaPreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNativeAdLoaded(NativeAd nativeAd) {
        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

        TemplateView template = activity.findViewById(R.id.ads_on_pause);
        template.setStyles(styles);
        template.setNativeAd(nativeAd);
    }
}
