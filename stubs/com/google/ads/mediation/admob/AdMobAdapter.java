// Stand-in for the Google Mobile Ads SDK, which is not served here: no ad ever loads.
// Only its class names the AdMob network extras of an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
