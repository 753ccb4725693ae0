// Stand-in for the Google Mobile Ads native templates, which are not served here: a style with
// nothing in it, as no native ad ever loads.
package com.google.android.ads.nativetemplates;

public class NativeTemplateStyle {

    private NativeTemplateStyle() {
    }

    public static class Builder {

        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
