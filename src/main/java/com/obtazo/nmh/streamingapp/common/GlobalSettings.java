package com.obtazo.nmh.streamingapp.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.Constants;
import com.obtazo.nmh.streamingapp.LaunchNoTrialOfferingSubscriptionActivity;
import com.obtazo.nmh.streamingapp.LaunchOfferingSubscriptionActivity;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.festival.entity.FestivalOfferInfo;

import org.apache.log4j.Logger;

/**
 * App-wide preferences that are not render settings: the launch counter and the launch offers it
 * gates, the remote streaming counter behind the rating prompt, the 24-hour reward unlock,
 * reminder flags and the cached festival offer.
 * Values live in the default SharedPreferences, the same store PreferenceUtility writes to, so the
 * unlock time RewardedAdsDialog commits there is read here.
 */
public class GlobalSettings {
    private static Logger Log4j = Logger.getLogger(GlobalSettings.class);

    /**
     * Built when the class loads, before init runs; prefs() covers any use before then.
     */
    private static GlobalSettings s_inst = new GlobalSettings();

    private static final String KEY_REMOTE_STREAMING_TIMES = "KEY_REMOTE_STREAMING_TIMES";
    private static final String KEY_HAS_SHOW_RATE_FIRST_TIME = "KEY_HAS_SHOW_RATE_FIRST_TIME";
    private static final String KEY_SHOW_PROMOTION_REMIND = "KEY_SHOW_PROMOTION_REMIND";
    private static final String KEY_NEVER_SHOW_AGAIN_AUDIO = "KEY_NEVER_SHOW_AGAIN_AUDIO";
    private static final String KEY_NEVER_SHOW_AGAIN_VIDEO = "KEY_NEVER_SHOW_AGAIN_VIDEO";
    private static final String KEY_NEVER_SHOW_AGAIN_IMAGE = "KEY_NEVER_SHOW_AGAIN_IMAGE";
    private static final String KEY_FESTIVAL_OFFER_INFO = "KEY_FESTIVAL_OFFER_INFO";

    /**
     * A rewarded unlock lasts this long from the moment it was stored.
     */
    private static final long REWARD_DURATION_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * The no-trial offer follows the trial offer on the first launch only.
     */
    private static final int NO_TRIAL_LAUNCH_COUNT = 1;

    private SharedPreferences mPreferences;
    private int mLaunchCount;
    private long mUnlockMillis;
    /**
     * Set once the no-trial offer has been handed out in this process, so it is shown at most once.
     */
    private boolean mNoTrialLaunchShown = false;

    private GlobalSettings() {
    }

    public static GlobalSettings getInstance() {
        return s_inst;
    }

    /**
     * Called once per process from MainApplication.onCreate: counts this launch and loads the
     * reward unlock time.
     */
    public void init(Context context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // The stored count includes this launch, so the first launch ever gives 1, which is
        // NO_TRIAL_LAUNCH_COUNT.
        mLaunchCount = mPreferences.getInt(Constants.KEY_APP_LAUNCH_COUNT, 0) + 1;
        // apply writes in the background; the in-memory count is already current for this process.
        mPreferences.edit().putInt(Constants.KEY_APP_LAUNCH_COUNT, mLaunchCount).apply();
        mUnlockMillis = mPreferences.getLong(Constants.KEY_UNLOCK_MILLIS, 0);
        // The flag only covers this process; across processes the launch count alone keeps the
        // offer to the first launch.
        mNoTrialLaunchShown = false;
        Log4j.debug("app launch count: " + mLaunchCount);
    }

    /**
     * Falls back to the application's default preferences when init has not run yet.
     */
    private SharedPreferences prefs() {
        if (mPreferences == null) {
            mPreferences = PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance().getApplicationContext());
            // No +1 here: a fallback read does not count a launch, it only sees what init stored
            // last.
            mLaunchCount = mPreferences.getInt(Constants.KEY_APP_LAUNCH_COUNT, 0);
            mUnlockMillis = mPreferences.getLong(Constants.KEY_UNLOCK_MILLIS, 0);
        }
        return mPreferences;
    }

    /**
     * The paywall with the free-trial plan that MainActivity opens for users without all features.
     */
    public Intent getTrialLaunchOfferingIntent(Context context) {
        return new Intent(context, LaunchOfferingSubscriptionActivity.class);
    }

    /**
     * True while the no-trial offer is still due: only for users without all features, on the
     * first launch, and until it has been handed out once.
     */
    public boolean needShowNoTrialLaunch() {
        prefs();
        // Users who already have all features never get the no-trial offer.
        if (InAppBillingStateManager.getInstance().isAllFeaturesAllowed()) {
            return false;
        }
        // Example: stored 0, init makes 1, so the offer is due; in the next process init makes 2
        // and it never is again.
        return mLaunchCount == NO_TRIAL_LAUNCH_COUNT && !mNoTrialLaunchShown;
    }

    /**
     * The no-trial paywall that follows the trial paywall, or null when it is not due. Handing it
     * out marks it as shown.
     */
    public Intent getNoTrialLaunchOfferingIntent(Context context) {
        if (!needShowNoTrialLaunch()) {
            return null;
        }
        // Marked before returning, so a second call in the same process gets null.
        mNoTrialLaunchShown = true;
        return new Intent(context, LaunchNoTrialOfferingSubscriptionActivity.class);
    }

    /**
     * Whether a rewarded-ads unlock is still within its 24 hours. Passing true reloads the unlock
     * time that RewardedAdsDialog stored; false uses the time loaded last.
     */
    public boolean getIsRewardedFor24H(boolean reload) {
        SharedPreferences preferences = prefs();
        if (reload) {
            // The unlock time is written by RewardedAdsDialog after init has cached it, so only a
            // reload sees a new unlock.
            mUnlockMillis = preferences.getLong(Constants.KEY_UNLOCK_MILLIS, 0);
        }
        // 0 is the default when no unlock was ever stored.
        if (mUnlockMillis <= 0) {
            return false;
        }
        long elapsed = System.currentTimeMillis() - mUnlockMillis;
        // Unlocked from the stored time up to 86,400,000 ms later, end excluded; a stored time
        // later than now gives a negative elapsed value and counts as locked.
        return elapsed >= 0 && elapsed < REWARD_DURATION_MILLIS;
    }

    /**
     * Number of media started on a remote server or renderer; RateManager asks for a rating by it.
     */
    public long getRemoteStreamingTimes() {
        return prefs().getLong(KEY_REMOTE_STREAMING_TIMES, 0);
    }

    public void increaseRemoteStreamingTimes() {
        SharedPreferences preferences = prefs();
        // Missing key reads as 0, so the first call stores 1.
        long times = preferences.getLong(KEY_REMOTE_STREAMING_TIMES, 0) + 1;
        preferences.edit().putLong(KEY_REMOTE_STREAMING_TIMES, times).apply();
    }

    public boolean hasShowRateFirstTime() {
        return prefs().getBoolean(KEY_HAS_SHOW_RATE_FIRST_TIME, false);
    }

    public void setHasShowRateFirstTime(boolean value) {
        prefs().edit().putBoolean(KEY_HAS_SHOW_RATE_FIRST_TIME, value).apply();
    }

    /**
     * The upgrade reminder in the preview screen shows until the user closes it or buys.
     */
    public boolean isShowPromotionRemind() {
        // Defaults to true, so the reminder shows until false is stored.
        return prefs().getBoolean(KEY_SHOW_PROMOTION_REMIND, true);
    }

    public void setShowPromotionRemind(boolean value) {
        prefs().edit().putBoolean(KEY_SHOW_PROMOTION_REMIND, value).apply();
    }

    public boolean getIsNeverShowAgainForAudio(boolean defValue) {
        return prefs().getBoolean(KEY_NEVER_SHOW_AGAIN_AUDIO, defValue);
    }

    public boolean getIsNeverShowAgainForVideo(boolean defValue) {
        return prefs().getBoolean(KEY_NEVER_SHOW_AGAIN_VIDEO, defValue);
    }

    public boolean getIsNeverShowAgainForImage(boolean defValue) {
        return prefs().getBoolean(KEY_NEVER_SHOW_AGAIN_IMAGE, defValue);
    }

    /**
     * Stores the unsupported-format "never show again" choice for "audio", "video" or "image";
     * any other type is ignored.
     */
    public void setNeverShowAgainForMediaType(String mediaType, boolean value) {
        String key;
        // Matching ignores case, so "Audio" counts; a null type matches nothing and is ignored.
        if ("audio".equalsIgnoreCase(mediaType)) {
            key = KEY_NEVER_SHOW_AGAIN_AUDIO;
        } else if ("video".equalsIgnoreCase(mediaType)) {
            key = KEY_NEVER_SHOW_AGAIN_VIDEO;
        } else if ("image".equalsIgnoreCase(mediaType)) {
            key = KEY_NEVER_SHOW_AGAIN_IMAGE;
        } else {
            return;
        }
        prefs().edit().putBoolean(key, value).apply();
    }

    /**
     * The last festival offer that was downloaded with its image size, or null when none is stored
     * or the stored text cannot be read.
     */
    public FestivalOfferInfo getFestivalOfferInfo() {
        String json = prefs().getString(KEY_FESTIVAL_OFFER_INFO, null);
        // Covers both a missing key and an empty string.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            // Malformed stored text makes fromJson throw; it is logged and read as absent, but
            // left in the store.
            return new Gson().fromJson(json, FestivalOfferInfo.class);
        } catch (Exception e) {
            Log4j.error("cached festival offer unreadable: " + e.getMessage());
            return null;
        }
    }

    public void setFestivalOfferInfo(FestivalOfferInfo info) {
        SharedPreferences.Editor editor = prefs().edit();
        // Null removes the key, so the getter then answers null.
        if (info == null) {
            editor.remove(KEY_FESTIVAL_OFFER_INFO);
        } else {
            editor.putString(KEY_FESTIVAL_OFFER_INFO, new Gson().toJson(info));
        }
        editor.apply();
    }
}
