// Stand-in for the Google Cast SDK, which is not served here: no cast device is ever found, so no
// session ever starts.
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

public class CastContext {
    private static volatile CastContext sharedInstance;

    private final SessionManager sessionManager = new SessionManager();

    private CastContext() {
    }

    public static CastContext getSharedInstance(Context context) {
        if (sharedInstance == null) {
            synchronized (CastContext.class) {
                if (sharedInstance == null) {
                    sharedInstance = new CastContext();
                }
            }
        }
        return sharedInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /** Selects no route: no cast receiver is known here. */
    public MediaRouteSelector getMergedSelector() {
        return MediaRouteSelector.EMPTY;
    }
}
