package com.obtazo.oauth.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Facts about the installed app.
 */
public class AppUtil {

    /**
     * @return the version name of the app, or "" when it cannot be read
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        try {
            // Flags 0: no extra package data is needed for the version name.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A manifest without a version name gives null here, mapped to "".
            return info.versionName == null ? "" : info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
