// Stand-in for the Google Cast SDK, which is not served here: no cast device is ever found, so no
// session ever starts.
// No CastSession is ever made.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

public class CastSession extends Session {
    private final CastDevice castDevice;
    private final RemoteMediaClient remoteMediaClient;
    private double volume;
    private boolean mute;

    private CastSession(CastDevice castDevice, RemoteMediaClient remoteMediaClient) {
        this.castDevice = castDevice;
        this.remoteMediaClient = remoteMediaClient;
    }

    public CastDevice getCastDevice() {
        return castDevice;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return remoteMediaClient;
    }

    public double getVolume() {
        return volume;
    }

    public void setVolume(double volume) throws IOException {
        this.volume = volume;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) throws IOException {
        this.mute = mute;
    }
}
