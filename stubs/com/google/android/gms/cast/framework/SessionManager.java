// Stand-in for the Google Cast SDK, which is not served here: no cast device is ever found, so no
// session ever starts.
// Listeners are kept, but no session ever starts, so none is called.
package com.google.android.gms.cast.framework;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionManager {
    private final List<SessionManagerListener<Session>> listeners = new CopyOnWriteArrayList<>();

    SessionManager() {
    }

    /** Always null: there is never a cast session here. */
    public CastSession getCurrentCastSession() {
        return null;
    }

    public void addSessionManagerListener(SessionManagerListener<Session> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSessionManagerListener(SessionManagerListener<Session> listener) {
        listeners.remove(listener);
    }

    public void endCurrentSession(boolean stopCasting) {
    }
}
