/*
 * Holds process-wide helpers for a set of Android apps. Static methods build Play Store and
 * product page addresses by filling placeholders in fixed templates. A singleton counts streaming
 * time in memory and decides when to ask the user for a rating, using a rated flag persisted
 * through PreferenceUtility. The singleton's init must run first: it sets up PreferenceUtility,
 * which getIsUserRated, setUserRated and getIsNeedShowRatingDialog rely on.
 */
package com.obtazo.commonandroid;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class SharedData {

    private static final String TAG = "Common SharedData";

    public static final String INTENT_KEY_NEED_FOREGROUND = "INTENT_KEY_NEED_FOREGROUND";

    private static volatile SharedData instance = null;

    private FirebaseAnalytics mFirebaseAnalytics;

    private String msTranslatorSubscriptionKey = "";

    private long mStreamingTimespanMills = 0;

    /**
     * Store templates, one per target app; each contains one [APP] token, inside utm_source, which
     * the matching getter replaces with the caller's package name.
     */
    private static final String GOOGLE_STORE_URL_FORMAT_AIRBURN = "https://play.google.com/store/apps/details?id=com.obtazo.airburn&referrer=utm_source=[APP]AdZone&utm_campaign=AirBurn";
    private static final String GOOGLE_STORE_URL_FORMAT_DRIVESPAN = "https://play.google.com/store/apps/details?id=com.obtazo.consolidator&referrer=utm_source=[APP]AdZone&utm_campaign=DS";
    private static final String GOOGLE_STORE_URL_FORMAT_BIU = "https://play.google.com/store/apps/details?id=com.obtazo.android.biu&referrer=utm_source=[APP]AdZone&utm_campaign=BIU";
    private static final String GOOGLE_STORE_URL_FORMAT_RECEIVER = "https://play.google.com/store/apps/details?id=com.obtazo.MediaHomeReceiver&referrer=&utm_source=[APP]AdZone&utm_campaign=Receiver";
    private static final String GOOGLE_STORE_URL_FORMAT_WIFITRANSFER = "https://play.google.com/store/apps/details?id=com.obtazo.android.kwiksync&referrer=utm_source=[APP]AdZone&utm_campaign=WiFiTransfer";
    private static final String GOOGLE_STORE_URL_FORMAT_NSP = "https://play.google.com/store/apps/details?id=com.obtazo.streamingplayer&referrer=utm_source=[APP]AdZone&utm_campaign=NSP";

    /**
     * Strips the store details prefix and keeps everything after it, query included; for example,
     * details?id=com.a.b&x=1 after the prefix gives com.a.b&x=1. An address without the prefix
     * comes back unchanged.
     */
    public static String getPackageNameForGoogleStore(String originalUrl) {
        return originalUrl.replace("https://play.google.com/store/apps/details?id=", "");
    }

    /**
     * String.replace substitutes the [APP] token, so packageName com.a.b yields
     * utm_source=com.a.bAdZone; a null packageName throws NullPointerException.
     */
    public static String getGoogleStoreUrlNsp(String packageName) {
        String url = GOOGLE_STORE_URL_FORMAT_NSP;
        url = url.replace("[APP]", packageName);
        return url;
    }

    public static String getGoogleStoreUrlWifitransfer(String packageName) {
        String url = GOOGLE_STORE_URL_FORMAT_WIFITRANSFER;
        url = url.replace("[APP]", packageName);
        return url;
    }

    public static String getGoogleStoreUrlReceiver(String packageName) {
        String url = GOOGLE_STORE_URL_FORMAT_RECEIVER;
        url = url.replace("[APP]", packageName);
        return url;
    }

    public static String getGoogleStoreUrlFormatBiu(String packageName) {
        String url = GOOGLE_STORE_URL_FORMAT_BIU;
        url = url.replace("[APP]", packageName);
        return url;
    }

    public static String getGoogleStoreUrlFormatDrivespan(String packageName) {
        String url = GOOGLE_STORE_URL_FORMAT_DRIVESPAN;
        url = url.replace("[APP]", packageName);
        return url;
    }

    public static String getGoogleStoreUrlFormatAirburn(String packageName) {
        String url = GOOGLE_STORE_URL_FORMAT_AIRBURN;
        url = url.replace("[APP]", packageName);
        return url;
    }

    /**
     * Same comparison as in NeroContract: country and language must both match, the variant is
     * ignored, and a null argument gives false.
     */
    private static boolean isEqual(Locale locale1, Locale locale2) {
        if (locale1 == null || locale2 == null) {
            return false;
        }
        return (locale1.getCountry().equals(locale2.getCountry())) && (locale1.getLanguage().equals(locale2.getLanguage()));
    }


    private static final String Nero_Stream_Stick_URL = "https://www.vendor.example/enu/products/easystream/?vlang=[LANGUAGE]&utm_source=[APP]AdZone&utm_campaign=NSS";

    /**
     * Picks a language code with the first locale test that passes and keeps enu when none does.
     * For example, fr_CA gives fr, while de_AT passes no test and keeps enu.
     */
    public static String getNeroStreamStickUrl(String packageName) {
        String languageCode = "enu";
        Locale currentLocale = Locale.getDefault();
        {
            if (isEqual(currentLocale, Locale.GERMANY)||isEqual(currentLocale, Locale.GERMAN)) {
                languageCode = "de";
            } else if (currentLocale.toString().startsWith("es_ES")) {
                languageCode = "es";
            } else if (isEqual(currentLocale, Locale.FRENCH) ||
                    isEqual(currentLocale, Locale.FRANCE) || currentLocale.equals(Locale.CANADA_FRENCH)) {
                languageCode = "fr";
            } else if (isEqual(currentLocale, Locale.ITALIAN) || isEqual(currentLocale, Locale.ITALY)) {
                languageCode = "it";
            } else if (isEqual(currentLocale, Locale.JAPANESE) || isEqual(currentLocale, Locale.JAPAN)) {
                languageCode = "jp";
            } else if (isEqual(currentLocale, Locale.KOREAN) || isEqual(currentLocale, Locale.KOREA)) {
                languageCode = "Kr";
            } else if (currentLocale.toString().startsWith("nl_NL") || currentLocale.toString().startsWith("nl_AW")) {
                languageCode = "nl";
            } else if (currentLocale.toString().startsWith("pl_PL")) {
                languageCode = "br";
            } else if (currentLocale.toString().startsWith("pt_BR")) {
                languageCode = "br";
            } else if (currentLocale.toString().startsWith("ru_RU")) {
                languageCode = "ru";
            } else if (isEqual(currentLocale, Locale.SIMPLIFIED_CHINESE)) {
                languageCode = "cn";
            } else if (isEqual(currentLocale, Locale.TAIWAN)) {
                languageCode = "tw";
            } else if (currentLocale.toString().startsWith("cs")) {
                languageCode = "cs";
            } else if (currentLocale.toString().startsWith("se")) {
                languageCode = "se";
            }
        }

        String url = Nero_Stream_Stick_URL;
        url = url.replace("[APP]", packageName);
        url = url.replace("[LANGUAGE]", languageCode);
        return url;
    }

    private SharedData() {
    }

    /**
     * Adds to the in-memory total that getIsNeedShowRatingDialog reads; zero and negative values
     * are ignored, so only resetStreamingTimespan lowers the total.
     */
    public void AddStreamingDuration(long millis) {
        if (millis > 0) {
            mStreamingTimespanMills += millis;
        }
    }

    /**
     * Double-checked locking: the volatile field lets callers that see a non-null instance skip
     * the lock, and the second check inside the lock keeps two threads from both constructing it.
     */
    public static SharedData getInstance() {
        if (instance == null) {
            synchronized (SharedData.class) {
                if (instance == null) {
                    instance = new SharedData();
                }
            }
        }
        return instance;
    }

    /**
     * FirebaseAnalytics is obtained first, so an exception there also skips
     * PreferenceUtility.init; exceptions are only logged at debug level and not rethrown.
     */
    public void init(Context context) {
        try {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            PreferenceUtility.init(context);
        } catch (Exception e) {
            Log.d(TAG, "init exception:" + e.getMessage());
        }
    }

    public void uninit() {

    }

    /**
     * Held in memory only; it is not written to preferences and is lost when the process ends.
     */
    public String getMsTranslatorSubscriptionKey() {
        return msTranslatorSubscriptionKey;
    }

    public void setMsTranslatorSubscriptionKey(String key) {
        msTranslatorSubscriptionKey = key;
    }

    public boolean getIsUserRated() {
        return PreferenceUtility.getBoolean("COMMON_PREFERENCE_KEY_IS_USER_RATED", false);
    }

    public void setUserRated(boolean isRated) {
        // Written with apply, so storage is updated in the background, but a getIsUserRated call
        // in the same process sees the new value at once.
        PreferenceUtility.applyBoolean("COMMON_PREFERENCE_KEY_IS_USER_RATED", isRated);
    }

    public void resetStreamingTimespan() {
        mStreamingTimespanMills = 0;
    }

    /**
     * A persisted rating always wins. Otherwise the result is true only when the accumulated time
     * is strictly greater than Configuration.ContinuousPlaybackMillsWithoutRating, so a total
     * exactly equal to it still returns false.
     */
    public boolean getIsNeedShowRatingDialog() {
        if (getIsUserRated()) {
            return false;
        }

        if (mStreamingTimespanMills > Configuration.ContinuousPlaybackMillsWithoutRating) {
            return true;
        } else {
            return false;
        }
    }
}
