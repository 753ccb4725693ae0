// Stand-in for the Google Cast SDK, which is not served here: no cast device is ever found, so no
// session ever starts.
// No RemoteMediaClient is ever made, as no session exists.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }
    }

    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Long> progressListeners = new ConcurrentHashMap<>();

    private RemoteMediaClient() {
    }

    /** Nothing ever plays on a receiver here. */
    public int getPlayerState() {
        return MediaStatus.PLAYER_STATE_IDLE;
    }

    public void load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
    }

    public void play() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void seek(long position) {
    }

    public void registerCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        if (listener == null) {
            return false;
        }
        progressListeners.put(listener, periodMs);
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        if (listener != null) {
            progressListeners.remove(listener);
        }
    }
}
