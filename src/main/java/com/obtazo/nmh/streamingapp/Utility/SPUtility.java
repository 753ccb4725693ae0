/*
 * Shared app utilities: quote stripping, image loader options, Firebase Analytics event logging,
 * and building a playback list from a browsed media node. Event and screen names are string
 * constants, and the logging methods put source, target, type, duration or error fields into a
 * Bundle and send it through the app-wide FirebaseAnalytics instance. Several overloads accept
 * either ready strings or MediaNode and IRenderControl objects, which are first reduced to names
 * and media types. makePlayList turns selected flat indices into the matching MediaNode list in
 * the caller's order.
 */
package com.obtazo.nmh.streamingapp.Utility;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SPUtility {

    /**
     * Mutable static strings shared across the app, starting empty.
     */
    public static String s_sonos_unbought_name = "";

    public static String s_sonos_price = "";

    public static String s_wifi_changed_filter_identier = "com.app.nsp.wifi.changed";

    public static final String s_event_play_start = "PlayStart";

    public static final String s_event_play_failed = "PlayFailed";

    public static final String s_event_play_error = "Error";

    public static final String s_event_play_succeed = "PlaySucceed";

    public static final String s_event_type_Photo = "Photo";

    public static final String s_event_type_Video = "Video";

    public static final String s_event_type_Music = "Music";

    public static final String s_event_type_YouTube_Video = "YouTubeVideo";

    public static final String s_event_source_Local = "Local(Android)";

    public static final String s_event_source_NMH = "NMH";

    public static final String s_event_source_YouTube = "YouTube";


    public static final String s_event_found_render = "FoundRender";


    public static final String s_event_start_light_theme = "StartLightTheme";

    public static final String s_event_start_dark_theme = "StartDarkTheme";

    public static final String s_event_switch_light_theme = "SwitchLightTheme";

    public static final String s_event_switch_dark_theme = "SwitchDarkTheme";


    public static final String s_event_screen_StartScreen = "StartScreen";

    public static final String s_event_screen_NMHLibrary = "NMHLibrary";

    public static final String s_event_screen_ServerLibrary = "ServerLibrary";

    public static final String s_event_screen_locallibrary = "LocalLibrary";

    public static final String s_event_screen_SettingsView = "SettingsView";

    public static final String s_event_screen_MusicView = "MusicView";

    public static final String s_event_screen_VideoView = "VideoView";

    public static final String s_event_screen_PhotoView = "PhotoView";

    public static final String s_event_screen_CheckNetworkView = "CheckNetworkView";




    /**
     * Strips one surrounding pair of double quotes, so "\"HomeNet\"" becomes "HomeNet"; text
     * lacking either quote is returned unchanged. Input must be non-null.
     */
    public static String whetherToRemoveTheDoubleQuotationMarks(String sSelName) {

        if (sSelName.startsWith("\"") && sSelName.endsWith("\"")) {
            sSelName = sSelName.substring(1, sSelName.length() - 1);
        }

        return sSelName;
    }

    /**
     * One drawable serves for loading, empty URI and failure; images are cached in memory and on
     * disk, decoded as RGB_565 with EXIF orientation applied, and faded in over 200 ms only when
     * loaded from the network.
     */
    public static DisplayImageOptions buildOPtionsWithResourceId(int imageResourceId) {
        int pathResourceId = imageResourceId;
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(pathResourceId).showImageForEmptyUri(pathResourceId).showImageOnFail(pathResourceId).resetViewBeforeLoading(true).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).displayer(new FadeInBitmapDisplayer(200, true, false, false)).build();
    }

    /**
     * Sends PlayStart with Source, Target and Type taken verbatim.
     */
    public static void logEvent4PlayStart(String source, String target, String type) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Source", source);
        bundle.putString("Target", target);
        bundle.putString("Type", type);
        mFirebaseAnalytics.logEvent(s_event_play_start, bundle);
    }

    /**
     * Resolves names, then delegates to the string overload: the source is "Local(Android)" for a
     * null or local node, "NMH" when isMediahome() is true, and otherwise the model name or, if
     * that is empty, the device name.
     */
    public static void logEvent4PlayStart(MediaNode node, IRenderControl render, String type) {
        String deviceName = s_event_source_Local;
        String rendererName = s_event_source_Local;

        if (null != node && !node.isLocal()) {
            if (node.isMediahome()) {
                deviceName = s_event_source_NMH;
            } else {

                String nodeModelName = node.getModelName();

                if (TextUtils.isEmpty(nodeModelName)) {
                    nodeModelName = node.getDeviceName();
                }

                deviceName = nodeModelName;
            }
        }

        // The renderer name joins manufacturer and model with "_": "Maker" and "X1" give
        // "Maker_X1", a model alone gives "X1", a manufacturer alone gives "Maker_", and neither
        // gives "".
        if (null != render) {
            String m = render.getManufacturer();
            String mN = render.getModelName();
            String fN = "";


            if (!TextUtils.isEmpty(m)) {
                fN += m + "_";
            }

            if (!TextUtils.isEmpty(mN)) {
                fN += mN;
            }

            rendererName = fN;
        }

        logEvent4PlayStart(deviceName, rendererName, type);
    }

    /**
     * Same event as the first overload with a prebuilt source; the renderer name follows the same
     * joining rule, and a null render is reported as "Local(Android)".
     */
    public static void logEvent4PlayStart(String source, IRenderControl render, String type) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance());
        Bundle bundle = new Bundle();
        bundle.putString("Source", source);
        bundle.putString("Type", type);


        String rendererName = s_event_source_Local;

        if (null != render) {
            String m = render.getManufacturer();
            String mN = render.getModelName();
            String fN = "";


            if (!TextUtils.isEmpty(m)) {
                fN += m + "_";
            }

            if (!TextUtils.isEmpty(mN)) {
                fN += mN;
            }

            rendererName = fN;
        }


        bundle.putString("Target", rendererName);
        mFirebaseAnalytics.logEvent(s_event_play_start, bundle);
    }

    /**
     * Type defaults to Photo, also for a null node; video and audio nodes report Video or Music
     * and, when mediaData exists, an int Duration.
     */
    public static void logEvent4PlaySucceed(MediaNode node) {
        String type = s_event_type_Photo;
        Bundle bundle = new Bundle();

        if (null != node) {
            if (node.isVideo()) {
                type = s_event_type_Video;

                if (null != node.mediaData) {
                    // The value from durationToLong is cast to int before the division by 1000, so
                    // 125400 gives 125, with any remainder truncated.
                    int time = (int) CommonUtils.durationToLong(node.mediaData.duration) / 1000;
                    bundle.putInt("Duration", time);
                }
            } else if (node.isAudio()) {

                type = s_event_type_Music;
                if (null != node.mediaData) {
                    int time = (int) CommonUtils.durationToLong(node.mediaData.duration) / 1000;
                    bundle.putInt("Duration", time);
                }

            } else {
                type = s_event_type_Photo;
            }
        }

        bundle.putString("Type", type);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance());

        mFirebaseAnalytics.logEvent(s_event_play_succeed, bundle);
    }

    /**
     * Duration is sent as an int here, while the failure events send it as a string.
     */
    public static void logEvent4PlaySucceed(String type, int duration) {
        Bundle bundle = new Bundle();

        bundle.putInt("Duration", duration);

        bundle.putString("Type", type);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance());

        mFirebaseAnalytics.logEvent(s_event_play_succeed, bundle);
    }


    /**
     * Type is chosen as in logEvent4PlaySucceed; Duration and Error go out as strings, so error -3
     * becomes "-3".
     */
    public static void logEvent4PlayFailed(int error, MediaNode node, int duration) {


        String type = s_event_type_Photo;

        if (null != node) {
            if (node.isVideo()) {
                type = s_event_type_Video;
            } else if (node.isAudio()) {
                type = s_event_type_Music;
            } else {
                type = s_event_type_Photo;
            }
        }

        Bundle bundle = new Bundle();

        bundle.putString("Type", (!TextUtils.isEmpty(type)) ? type : s_event_type_Photo);

        bundle.putString("Duration", "" + duration);

        bundle.putString("Error", "" + error);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance());

        mFirebaseAnalytics.logEvent(s_event_play_failed, bundle);
    }

    /**
     * A null or empty type is reported as Photo.
     */
    public static void logEvent4PlayFailed(int error, String type, int duration) {

        Bundle bundle = new Bundle();

        bundle.putString("Type", (!TextUtils.isEmpty(type)) ? type : s_event_type_Photo);

        bundle.putString("Duration", "" + duration);

        bundle.putString("Error", "" + error);

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance());

        mFirebaseAnalytics.logEvent(s_event_play_failed, bundle);
    }

    /**
     * Sends FoundRender at most once per process: the static flag is set before logging, so every
     * later call does nothing.
     */
    public static void logEvent4RenderFound() {
        if (!s_render_already_found) {

            s_render_already_found = true;

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance());
            mFirebaseAnalytics.logEvent(s_event_found_render, null);
        }
    }

    private static boolean s_render_already_found = false;


    /**
     * Picks the event from the mode DarkModeUtils reports at call time, SwitchDarkTheme when dark
     * and SwitchLightTheme otherwise, with no parameters.
     */
    public static void logEvent4SwitchTheme() {

        boolean isDarkMode = DarkModeUtils.isDarkMode(MainApplication.getInstance().getApplicationContext());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance());

        if (isDarkMode) {
            mFirebaseAnalytics.logEvent(s_event_switch_dark_theme, null);
        } else {
            mFirebaseAnalytics.logEvent(s_event_switch_light_theme, null);
        }
    }

    /**
     * Same mode check as logEvent4SwitchTheme, reporting StartDarkTheme or StartLightTheme.
     */
    public static void logEvent4StartTheme() {

        boolean isDarkMode = DarkModeUtils.isDarkMode(MainApplication.getInstance().getApplicationContext());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MainApplication.getInstance());

        if (isDarkMode) {
            mFirebaseAnalytics.logEvent(s_event_start_dark_theme, null);
        } else {
            mFirebaseAnalytics.logEvent(s_event_start_light_theme, null);
        }
    }

    /**
     * Pairs a collected node with its flat index so the results can be put back into the caller's
     * order.
     */
    private static class Node4Sort {
        public int index;
        public MediaNode node;
    }

    /**
     * Builds a playlist from browser's children. Without a selection it returns the playable
     * nodes; with one, each index names either a position directly in children (folder or
     * third-party browser) or a position in a flattened count of playable nodes. A null browser or
     * null children gives an empty list.
     */
    public static List<MediaNode> makePlayList(MediaNode browser, int[] arrays) {
        ArrayList<MediaNode> list = new ArrayList<MediaNode>();

        if (null == browser || null == browser.children) {
            return list;
        }

        if (null != arrays && arrays.length > 0) {

            int len = arrays.length;

            // The sorted copy lets one pass match indices in increasing order, while arrays keeps
            // the caller's order for the final list.
            int[] values = arrays.clone();

            Arrays.sort(values);

            ArrayList<Node4Sort> sortList = new ArrayList<Node4Sort>();

            // Here each index goes straight into children in the given order, so it must lie
            // within children's range, and no container check is applied.
            if (browser.isBrowser4Folder() || browser.isThirdPartyMediaServer()) {
                for (int i = 0; i < arrays.length; ++i) {
                    list.add(browser.children.get(arrays[i]));
                }

                return list;
            } else {
                // index counts playable nodes seen so far, starting at -1 so the first becomes 0;
                // selected_index points at the next sorted value still to be found.
                int index = -1;

                int selected_index = 0;

                Node4Sort s = null;

                // Collect the selected playable items, indexed across direct children and one level of sub-containers
                browser_fetch:
                for (MediaNode at : browser.children) {
                    // Flattening counts non-container children of the browser and non-container
                    // children of each sub-container, one level deep: for children A, F{x, y}, B
                    // the indices are A=0, x=1, y=2, B=3.
                    if (at.isContainer()) {

                        if (null != at.children) {
                            for (MediaNode play_list : at.children) {
                                if (!play_list.isContainer()) {

                                    ++index;

                                    // Each sorted value is matched once as index advances, so the
                                    // selection is expected to hold distinct indices; values
                                    // beyond the last playable index are never found.
                                    if (values[selected_index] == index) {
                                        ++selected_index;

                                        s = new Node4Sort();

                                        s.index = index;

                                        s.node = play_list;

                                        sortList.add(s);

                                        // Stops the walk once every selection is found, so values
                                        // is never read past its end; the check after each outer
                                        // step does the same for matches on direct children.
                                        if (selected_index >= len) {
                                            break browser_fetch;
                                        }

                                    }
                                }
                            }
                        }

                    } else {
                        if (!at.isContainer()) {

                            ++index;

                            if (values[selected_index] == index) {
                                ++selected_index;

                                s = new Node4Sort();

                                s.index = index;

                                s.node = at;

                                sortList.add(s);
                            }
                        }
                    }

                    if (selected_index >= len) {
                        break browser_fetch;
                    }
                }

                // Restore the caller's selection order
                for (int i = 0; i < len; ++i) {
                    // Continuing the example, arrays {3, 0} sorts to {0, 3}, collecting A and B,
                    // and this loop emits B then A.
                    for (Node4Sort es : sortList) {
                        if (es.index == arrays[i]) {
                            list.add(es.node);
                        }
                    }
                }
            }

        } else {
            // Without a selection, a folder or third-party browser yields only its direct playable
            // children.
            if (browser.isBrowser4Folder() || browser.isThirdPartyMediaServer()) {
                for (MediaNode at : browser.children) {
                    if (!at.isContainer()) {
                        if (!at.isContainer()) {
                            list.add(at);
                        }
                    }
                }

                return list;
            }

            // Otherwise the same one-level flattening as above is used, in browsing order.
            for (MediaNode at : browser.children) {
                if (at.isContainer()) {

                    if (null != at.children) {
                        for (MediaNode play_list : at.children) {
                            if (!play_list.isContainer()) {
                                list.add(play_list);
                            }
                        }
                    }

                } else {
                    if (!at.isContainer()) {
                        list.add(at);
                    }
                }
            }
        }

        return list;
    }
}
