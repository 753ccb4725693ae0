// Stand-in for the Google Mobile Ads SDK, which is not served here: no ad ever loads. The app
// builds no AdLoader with a listener, so a load has no one to report to.
package com.google.android.gms.ads;

public class AdLoader {

    public void loadAd(AdRequest adRequest) {
    }
}
