/*
 * Holds shared constants: preference keys, advertising unit identifiers, a package name, a limit
 * on third-party server URLs and an HTML page shown when a web view fails to load.
 */
package com.obtazo.nmh.streamingapp;

public class Constants {
    /**
     * The values of these four keys equal their constant names, so stored data can be read by the
     * same text.
     */
    public final static String KEY_ADS_SHOW_COUNT = "KEY_ADS_SHOW_COUNT";
    public final static String KEY_PLAY_FROM_REMOTE = "KEY_PLAY_FROM_REMOTE";
    public final static String KEY_APP_LAUNCH_COUNT = "KEY_APP_LAUNCH_COUNT";
    public final static String KEY_UNLOCK_MILLIS = "KEY_UNLOCK_MILLIS";

    /**
     * The advertising identifiers are non-final, so code can reassign them at runtime.
     */
    public static String Mobile_APP_ID = "YOUR_ADMOB_APP_ID";

    public static String Mobile_UNIT_ID = "YOUR_ADMOB_UNIT_ID";
    public static String Mobile_UNIT_ID_YouTube_RewardedAds = "YOUR_ADMOB_YOUTUBE_REWARDED_UNIT_ID";
    public static String Mobile_UNIT_ID_RewardedAds = "YOUR_ADMOB_REWARDED_UNIT_ID";
    public static String Mobile_UNIT_ID_Test = "ca-app-pub-3940256099942544/4411468910";
    public static String BANNER_UNIT_ID = "YOUR_ADMOB_BANNER_UNIT_ID";
    public static String NATIVE_ADS_UNIT_ID = "YOUR_ADMOB_NATIVE_UNIT_ID";
    public static String ON_CLOSE_INT_UNIT_ID = "YOUR_ADMOB_ON_CLOSE_INTERSTITIAL_UNIT_ID";
    public static String Mobile_UNIT_ID_INT_ON_PAUSE = "YOUR_ADMOB_ON_PAUSE_INTERSTITIAL_UNIT_ID";


    public static final String PACKAGENAME_STREAMING_PRO = "com.obtazo.streamingplayer.pro";
    public static final int s_max_third_party_sever_file_count = 10; //10 is the max of thrid url count;
    /**
     * The stored key text differs from the constant name; data saved under it uses
     * "KEY_ISSHOW_SAMPLE".
     */
    public static final String KEY_SHOW_SAMPLE = "KEY_ISSHOW_SAMPLE";
    public static String WEB_VIEW_LOAD_ERROR_PAGE
            = "<!DOCTYPE html>"
            + "<html>"
            + "<head>"
            + "    <meta charset=\"UTF-8\">"
            + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\" />"
            + "    <title></title>"
            + "</head>"
            + "<body>"
            + "<center>"
            + "    <img style=\"margin-top:40px\" height=\"188\" width=\"204\" src=\"file:///android_asset/webview_load_error.png\"/>"
            + "    <h1 id=\"h\" style=\"color:#333333;font-size:22px\">[title]</h1>"
            + "    <h1 id=\"h1\" style=\"color:#6C7B8A;font-size:19px;margin-left:10px;margin-right:10px\">[body]</h1>"
            + "</center>"
            + "</body>"
            + "</html>";

}
