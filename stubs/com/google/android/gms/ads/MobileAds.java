// Stand-in for the Google Mobile Ads SDK, which is not served here: no ad ever loads.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    public static final String ERROR_DOMAIN = "com.google.android.gms.ads";

    private MobileAds() {
    }

    /**
     * Only logs; the real SDK starts its ad service here.
     */
    public static void initialize(Context context) {
        Log.d("MobileAds", "initialize: no ad service here, every load reports no fill");
    }
}
