// Stand-in for the Google Cast SDK, which is not served here: no cast device is ever found, so no
// session ever starts.
package com.google.android.gms.cast;

public class MediaStatus {
    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;

    private MediaStatus() {
    }
}
