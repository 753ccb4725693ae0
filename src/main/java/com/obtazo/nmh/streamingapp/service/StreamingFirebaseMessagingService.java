/*
 * Supplies the app's notification small icon, title string and large icon resources to the
 * NeroFirebaseMessagingService base by overriding its three resource getters.
 */
package com.obtazo.nmh.streamingapp.service;

import com.obtazo.commonandroid.Service.NeroFirebaseMessagingService;
import com.obtazo.nmh.streamingapp.R;

public class StreamingFirebaseMessagingService extends NeroFirebaseMessagingService {
    @Override
    public int getSmallIconRes() {
        return R.drawable.notification_stream;
    }

    @Override
    public int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    public int getLargeIconRes() {
        return R.drawable.app_icon;
    }
}
