// Stand-in for the Google Mobile Ads native templates, which are not served here: an empty
// FrameLayout; no native ad ever loads, so it has nothing to show.
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context) {
        super(context);
    }

    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TemplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStyles(NativeTemplateStyle styles) {
    }

    /**
     * Ignores the ad; the real TemplateView fills its views from it.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
