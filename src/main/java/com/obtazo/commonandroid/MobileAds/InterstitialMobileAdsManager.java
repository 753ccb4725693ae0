package com.obtazo.commonandroid.MobileAds;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.obtazo.commonandroid.FRRemoteConfig.FRRemoteConfig;

/**
 * Keeps one interstitial ad loaded for the app. initWithContext starts the first load; each ad is
 * shown once and the next one is loaded when it closes or fails to show. The ad unit and the
 * on/off switch come from FRRemoteConfig, so it must be set up first. Call on the main thread.
 */
public class InterstitialMobileAdsManager {
    private static final String TAG = "InterstitialAdsManager";

    /** Error codes of the AdError handed to a listener when there is nothing to show. */
    public static final int ERROR_CODE_NOT_READY = 1;
    public static final int ERROR_CODE_NO_ACTIVITY = 2;
    public static final String ERROR_DOMAIN = "com.obtazo.commonandroid.MobileAds";

    /**
     * volatile lets other threads see the instance only once it is fully built, which the unlocked
     * check relies on.
     */
    private static volatile InterstitialMobileAdsManager instance = null;

    /**
     * The application context is kept so the singleton never holds an activity.
     */
    private Context mContext;
    private InterstitialAd mInterstitialAd;
    /**
     * Stops a second load from starting while one is running. All access is on the main thread.
     */
    private boolean mIsLoading = false;

    private InterstitialMobileAdsManager() {
    }

    public static InterstitialMobileAdsManager getInstance() {
        if (instance == null) {
            synchronized (InterstitialMobileAdsManager.class) {
                if (instance == null) {
                    instance = new InterstitialMobileAdsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Initialises the ads SDK and loads the first ad, unless remote config turns interstitials
     * off. Later calls only load again when no ad is loaded or loading.
     */
    public void initWithContext(Context context) {
        if (context == null) {
            return;
        }
        // Read before mContext is set. On a later call, mContext is already set.
        boolean firstCall = mContext == null;
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (!isEnabled()) {
            Log.d(TAG, "interstitial ads are switched off");
            return;
        }
        if (firstCall) {
            // MobileAds.initialize is called only on the first call, and only if ads are on at
            // that time.
            MobileAds.initialize(mContext);
        }
        loadAd();
    }

    public boolean isLoaded() {
        return mInterstitialAd != null;
    }

    /**
     * Shows the loaded ad over the activity and reports to the listener. Without a loaded ad, or
     * without an activity, the listener hears onAdFailedToShowFullScreenContent at once and a new
     * load starts.
     */
    public void show(Activity activity, final InterstitialMobileAdListener listener) {
        final InterstitialAd ad = mInterstitialAd;
        // If only the activity is missing, the loaded ad is kept, and the loadAd below returns at
        // once.
        if (ad == null || activity == null) {
            if (listener != null) {
                listener.onAdFailedToShowFullScreenContent(ad == null
                        ? new AdError(ERROR_CODE_NOT_READY, "The interstitial ad is not loaded.", ERROR_DOMAIN)
                        : new AdError(ERROR_CODE_NO_ACTIVITY, "No activity to show the ad over.", ERROR_DOMAIN));
            }
            loadAd();
            return;
        }

        // An interstitial can be shown only once.
        mInterstitialAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                if (listener != null) {
                    listener.onAdDismissedFullScreenContent();
                }
                // The next ad is loaded only after this one closes, so two ads are never held at
                // once.
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                if (listener != null) {
                    listener.onAdFailedToShowFullScreenContent(adError);
                }
                loadAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                if (listener != null) {
                    listener.onAdShowedFullScreenContent();
                }
            }

            @Override
            public void onAdImpression() {
                if (listener != null) {
                    listener.onAdImpression();
                }
            }
        });
        ad.show(activity);
    }

    private boolean isEnabled() {
        return FRRemoteConfig.getInstance().getBoolean(FRRemoteConfig.KEY_INTERSTITIAL_ADS_ENABLED);
    }

    /**
     * Starts a load unless one is running, an ad is waiting, initWithContext has not run, ads are
     * switched off or no unit id is configured. The request carries the consent extras.
     */
    private void loadAd() {
        // A waiting ad is never replaced, and nothing loads before initWithContext has stored a
        // context.
        if (mContext == null || mIsLoading || mInterstitialAd != null || !isEnabled()) {
            return;
        }
        String unitId = FRRemoteConfig.getInstance().getString(FRRemoteConfig.KEY_INTERSTITIAL_AD_UNIT_ID);
        // The unit id is empty until FRRemoteConfig.setupWithContext has run.
        if (unitId.isEmpty()) {
            Log.d(TAG, "no interstitial ad unit configured");
            return;
        }
        mIsLoading = true;
        // Consent is read at each load, so a change applies from the next ad onwards.
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class,
                AdsConsentHelper.getInstance().getAdRequestExtra()).build();
        InterstitialAd.load(mContext, unitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mIsLoading = false;
                mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // No retry here: the next show request starts a new load.
                mIsLoading = false;
                mInterstitialAd = null;
                Log.d(TAG, "interstitial failed to load: " + loadAdError);
            }
        });
    }
}
