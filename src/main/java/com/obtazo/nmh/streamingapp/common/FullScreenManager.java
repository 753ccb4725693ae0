package com.obtazo.nmh.streamingapp.common;

import android.app.Activity;

/**
 * Full-screen state of one activity. It is created with the activity, before onCreate, so it only
 * keeps the activity and touches no window.
 */
public class FullScreenManager {
    /**
     * Set once at construction and never replaced.
     */
    private final Activity mActivity;

    public FullScreenManager(Activity activity) {
        mActivity = activity;
    }
}
