package com.obtazo.uicommon.fragment.model;

import java.io.Serializable;

/**
 * What AboutFragment shows: the app icon, name and version. Serializable, as it travels in the
 * fragment's arguments.
 */
public class AboutInfo implements Serializable {
    /**
     * Keep this value while the fields stay compatible; changing it makes earlier serialized
     * arguments fail to read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * A resource id, so it is only valid within the app that built this object.
     */
    private final int iconResId;
    private final String appName;
    private final String appVersion;

    public AboutInfo(int iconResId, String appName, String appVersion) {
        this.iconResId = iconResId;
        this.appName = appName;
        this.appVersion = appVersion;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
