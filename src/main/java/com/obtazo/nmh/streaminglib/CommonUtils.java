/*
 * Static helpers that convert between "H:M:S" text and milliseconds, format a packed IPv4 int as
 * dotted text, build a fixed advertisement list and a language-dependent video link, and parse a
 * renderer's DLNA protocol-info string into either a flat list of content types or a nested map of
 * main type, subtype and profile names. None of the methods keep state. Each works only on its
 * arguments, resources and the default locale.
 */
package com.obtazo.nmh.streaminglib;

import android.content.Context;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;
import com.pierfrancescosoffritti.youtubeplayer.ui.nero.YouTubeLinker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommonUtils {

    /**
     * Parses "H:M:S" or "M:S" into milliseconds, dropping anything after the last dot. For example
     * "01:02:05.500" becomes 3600+120+5 = 3725 seconds, which is 3725000, and "02:05" becomes
     * 125000. Null, empty, any other field count, or a field that fails to parse all yield 0.
     */
    public static long durationToLong(String time) {
        if (time == null || time.isEmpty()) {
            return 0;
        }
        try {
            int indexPoint = time.lastIndexOf(".");

            if (indexPoint != -1) {
                time = time.substring(0, indexPoint);
            }
            String[] info = time.split(":");
            long duration;

            if (info.length == 3) {
                duration = Long.parseLong(info[0]) * 60 * 60 + Long.parseLong(info[1]) * 60 + Long.parseLong(info[2]);
            } else if (info.length == 2) {
                duration = Long.parseLong(info[0]) * 60 + Long.parseLong(info[1]);
            } else {
                return 0L;
            }
            duration *= 1000;
            return duration;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * Formats milliseconds as zero-padded "HH:MM:SS", truncating to whole seconds; negative input
     * returns "00:00:00". Example: 3725000 ms gives time 3725 and s 5, then t 62 splits into h 1
     * and m 2, so the result is "01:02:05".
     */
    public static String durationToString(long timeMs) {
        String strET = "00:00:00";
        if (timeMs < 0) {
            return strET;
        }
        try {
            int time = (int) (timeMs / 1000);
            int s = time % 60;
            int t = time / 60;
            int h = 0, m = 0;
            // The hour split only happens from 60 minutes up, and hours do not wrap at 24. For
            // example 90000000 ms gives t 1500 and "25:00:00".
            if (t > 59) {
                h = t / 60;
                m = t % 60;
            } else {
                m = t;
            }
            strET = String.format("%02d:%02d:%02d", h, m, s);
        } catch (Exception e) {
            e.printStackTrace();
            strET = "00:00:00";
        }

        return strET;
    }

    public static String ipToString(int ipAddress) {
        String ipAddressStr = "";
        ipAddressStr += (ipAddress & 0xFF) + ".";
        ipAddressStr += ((ipAddress >> 8) & 0xFF) + ".";
        ipAddressStr += ((ipAddress >> 16) & 0xFF) + ".";
        ipAddressStr += ((ipAddress >> 24) & 0xFF);

        return ipAddressStr;
    }

    /**
     * Returns a new list of six advertisement entries in a fixed order, each labelled with this
     * app's name from resources.
     */
    public static ArrayList<NeroAdvEntity> getAdvertisments(Context context) {
        ArrayList<NeroAdvEntity> advertisments = new ArrayList<>();
        advertisments.add(NeroAdvEntity.createNeroAdvertisement(context, NeroAdvEntity.UserCase.NERO_STREAM_STICK, context.getString(R.string.app_name)));
        advertisments.add(NeroAdvEntity.createNeroAdvertisement(context, NeroAdvEntity.UserCase.WiFiTransfer_Consolidate_From_Mobile_Device, context.getString(R.string.app_name)));
        advertisments.add(NeroAdvEntity.createNeroAdvertisement(context, NeroAdvEntity.UserCase.WiFiTransfer_Transfer_To_PC, context.getString(R.string.app_name)));
        advertisments.add(NeroAdvEntity.createNeroAdvertisement(context, NeroAdvEntity.UserCase.AirBurn_BurnOnPC, context.getString(R.string.app_name)));
        advertisments.add(NeroAdvEntity.createNeroAdvertisement(context, NeroAdvEntity.UserCase.BIU_Backup_To_PC, context.getString(R.string.app_name)));
        advertisments.add(NeroAdvEntity.createNeroAdvertisement(context, NeroAdvEntity.UserCase.DriveSpan_Consolidate_All_Your_Devices, context.getString(R.string.app_name)));
        return advertisments;
    }

    /**
     * Chooses a video id by the default locale's language code (Spanish, French, German, or a
     * default for any other) and pairs it with that same language code.
     */
    public static YouTubeLinker getYouTubeLinker() {
        String videoId;
        Locale locale = Locale.getDefault();
        switch (locale.getLanguage()) {
            case "es":
                videoId = "uMkY9P66J8Y";
                break;
            case "fr":
                videoId = "VcFZfGefRpQ";
                break;
            case "de":
                videoId = "rCr3IoIRKTc";
                break;
            default:
                videoId = "2kwxJLuL06E";
        }
        return new YouTubeLinker(locale.getLanguage(), videoId);
    }

    /**
     * Splits a comma-separated protocol-info string into entries of the form
     * protocol:network:contentFormat:additionalInfo and collects the lowercased third field.
     * Entries without exactly four colon-separated parts are ignored. For "http-get:*:video/MP4:*"
     * the list gets "video/mp4". Null input yields an empty list.
     */
    public static List<String> getDLNADeviceSupportedTypleList(String info) {
        List<String> info_list = new ArrayList<>();
        String[] pro_info = null;
        if (info != null) {
            pro_info = info.split(",");
            for (int i = 0; i < pro_info.length; i++) {
                String[] pro_item = pro_info[i].split(":");
                if (pro_item.length == 4) {
                    String pro_type = pro_item[2];
                    if (!info_list.contains(pro_type)) {
                        info_list.add(pro_type.toLowerCase());
                    }
                }
            }
        }
        return info_list;
    }

    /**
     * Builds a map from main type to subtype to the list of DLNA.ORG_PN values, using the same
     * protocol-info format. For "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM,http-get:*:image/png:*"
     * the result is {image: {jpeg: [JPEG_SM], png: []}}. An entry needs exactly four colon parts
     * and a content format with exactly one slash. Null input gives an empty map.
     */
    public static Map<String, Map<String, ArrayList<String>>> getDLNADeviceSupportedTypeMap(String info) {
        Map<String, Map<String, ArrayList<String>>> pic_map = new HashMap<>();
        String[] pro_info = null;
        if (info != null) {
            pro_info = info.split(",");
        }

        if (pro_info != null) {
            for (int i = 0; i < pro_info.length; i++) {
                String[] pro_item = pro_info[i].split(":");
                if (pro_item.length == 4) {
                    String pro_type = pro_item[2];
                    String pro_opt = pro_item[3];

                    String[] pro_type_items = pro_type.split("/");
                    String pn_item = null;
                    // Only the first semicolon-separated option is examined for a profile name. If
                    // it lacks DLNA.ORG_PN=, the entry gets the wildcard "*".
                    String[] pro_opt_items = pro_opt.split(";");
                    if (pro_opt_items.length > 0) {
                        String pn_opt_item = pro_opt_items[0];
                        if (pn_opt_item.contains("DLNA.ORG_PN=")) {
                            String[] itemArrays = pn_opt_item.split("=");
                            // A value after "=" is taken as the profile. A bare "DLNA.ORG_PN="
                            // splits into a single element, so the key name itself is used
                            // instead.
                            if (itemArrays.length > 1) {
                                pn_item = itemArrays[1];
                            } else if (itemArrays.length > 0) {
                                pn_item = itemArrays[0];
                            }
                        }
                    }
                    // The wildcard means no profile: it still creates the subtype entry but is
                    // never added to a profile list.
                    if (pn_item == null) {
                        pn_item = "*";
                    }
                    if (pro_type_items.length == 2) {
                        boolean main_type_is_having = false;
                        // Main types are matched case-insensitively against existing keys, so
                        // "IMAGE/png" joins an existing "image" entry; the key keeps the case of
                        // its first occurrence.
                        for (String main_key : pic_map.keySet()) {
                            if (main_key.equalsIgnoreCase(pro_type_items[0])) {
                                main_type_is_having = true;
                                Map<String, ArrayList<String>> sub_type_list = pic_map.get(main_key);
                                if (sub_type_list == null) {
                                    sub_type_list = new HashMap<>();

                                    pic_map.put(main_key, sub_type_list);
                                }
                                boolean pro_pn_is_having = false;
                                // Subtypes are also matched case-insensitively. A matching profile
                                // is appended even when the list already holds it.
                                for (String sub_key : sub_type_list.keySet()) {
                                    ArrayList<String> pn_value_list = sub_type_list.get(sub_key);
                                    if (sub_key.equalsIgnoreCase(pro_type_items[1])) {
                                        pro_pn_is_having = true;
                                        if (!pn_item.equalsIgnoreCase("*")) {
                                            pn_value_list.add(pn_item);
                                        }
                                        break;
                                    }
                                }
                                // An unseen subtype under a known main type gets a new list,
                                // seeded with the profile unless it is the wildcard.
                                if (!pro_pn_is_having) {
                                    sub_type_list.put(pro_type_items[1], new ArrayList<String>());
                                    ArrayList<String> pn_value_list = sub_type_list.get(pro_type_items[1]);

                                    if (!pn_item.equalsIgnoreCase("*")) {
                                        pn_value_list.add(pn_item);
                                    }
                                }
                                break;
                            }
                        }
                        // This is the first entry for this main type, so both map levels are
                        // created at once.
                        if (!main_type_is_having) {
                            ArrayList<String> pn_value_list = new ArrayList<>();
                            Map<String, ArrayList<String>> sub_type_list = new HashMap<>();
                            if (!pn_item.equalsIgnoreCase("*")) {
                                pn_value_list.add(pn_item);
                            }
                            sub_type_list.put(pro_type_items[1], pn_value_list);
                            pic_map.put(pro_type_items[0], sub_type_list);
                        }
                    }
                }
            }
        }
        return pic_map;
    }
}
