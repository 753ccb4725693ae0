package com.obtazo.commonandroid.MobileAds;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

/**
 * Keeps the user's ad consent and turns it into the AdMob network extras of each ad request.
 * Personalised ads are requested only when consent to them is stored; otherwise every request
 * carries "npa" = "1" (non-personalised ads). No consent service can be asked here, so
 * updateConsent reads the stored choice and an unknown choice counts as no consent.
 */
public class AdsConsentHelper {
    private static final String TAG = "AdsConsentHelper";

    /**
     * Package-private, so code in this package can store a choice under the same file and key.
     */
    static final String PREFS_NAME = "AdsConsent";
    static final String KEY_CONSENT_STATUS = "KEY_CONSENT_STATUS";

    public enum ConsentStatus {
        UNKNOWN, NON_PERSONALIZED, PERSONALIZED
    }

    private static volatile AdsConsentHelper instance = null;

    private ConsentStatus mConsentStatus = ConsentStatus.UNKNOWN;

    private AdsConsentHelper() {
    }

    public static AdsConsentHelper getInstance() {
        if (instance == null) {
            synchronized (AdsConsentHelper.class) {
                if (instance == null) {
                    instance = new AdsConsentHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Refreshes the consent status from what is stored for this app.
     */
    public void updateConsent(Activity activity) {
        if (activity == null) {
            return;
        }
        // The application context reads the same preferences file whichever activity is passed.
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(KEY_CONSENT_STATUS, ConsentStatus.UNKNOWN.name());
        ConsentStatus status;
        try {
            // A stored value that names no constant counts as UNKNOWN instead of throwing.
            status = ConsentStatus.valueOf(stored);
        } catch (IllegalArgumentException e) {
            status = ConsentStatus.UNKNOWN;
        }
        // Uses the same lock as getConsentStatus, so readers on other threads see the new status.
        synchronized (this) {
            mConsentStatus = status;
        }
        Log.d(TAG, "consent status: " + status);
    }

    public synchronized ConsentStatus getConsentStatus() {
        return mConsentStatus;
    }

    /**
     * Extras for AdRequest.Builder.addNetworkExtrasBundle(AdMobAdapter.class, ...): "npa" = "1"
     * unless the user consented to personalised ads. A new Bundle on every call.
     */
    public Bundle getAdRequestExtra() {
        Bundle extras = new Bundle();
        // Both UNKNOWN and NON_PERSONALIZED add "npa", so personalised ads need an explicit
        // consent.
        if (getConsentStatus() != ConsentStatus.PERSONALIZED) {
            extras.putString("npa", "1");
        }
        return extras;
    }
}
