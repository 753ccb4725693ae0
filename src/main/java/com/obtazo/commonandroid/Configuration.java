package com.obtazo.commonandroid;

/**
 * Switches and limits shared by the apps built on this library.
 */
public class Configuration {
    /**
     * Turned on by the hidden gesture in AboutFragment; enables extra logging for the rest of the
     * process.
     */
    public static boolean IsDebugMode = false;

    /**
     * When true, free users get more ads instead of the selection/playlist limits. Off, so the
     * limits of the free version stay in force.
     */
    public static boolean NSPShowMoreAds = false;

    /**
     * Number of rewarded videos a user has to watch to unlock the rewarded feature.
     */
    public static int RewardAdCount = 3;

    /**
     * Minutes on the preview screen after which leaving it shows an interstitial.
     */
    public static long previewOnCloseAdsWaitMin = 5;

    /**
     * Streaming time, in milliseconds, after which a user who has not rated is asked to rate.
     */
    public static long ContinuousPlaybackMillsWithoutRating = 30 * 60 * 1000L;
}
