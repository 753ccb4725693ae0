package com.obtazo.oauth.services.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.obtazo.oauth.AccountApplication;
import com.obtazo.oauth.utils.AppUtil;
import com.obtazo.oauth.utils.JsonConvert;

/**
 * Describes the app store the app was bought through, before it is encrypted and uploaded.
 */
public class AppStoreSubscriptionInfo {

    /**
     * Fixed store name; nothing here reads it from the device.
     */
    @SerializedName("store")
    private String store = "google_play";

    @SerializedName("package_name")
    private String packageName;

    @SerializedName("app_version")
    private String appVersion;

    /**
     * @return this app's description as JSON
     */
    public static String getInstanceWithJson() {
        AppStoreSubscriptionInfo info = new AppStoreSubscriptionInfo();
        Context context = AccountApplication.getInstance().getContext();
        // Without a context, package and version stay null and Gson leaves them out of the JSON.
        if (context != null) {
            info.packageName = context.getPackageName();
            info.appVersion = AppUtil.getVersionName(context);
        }
        return JsonConvert.toJson(info);
    }
}
