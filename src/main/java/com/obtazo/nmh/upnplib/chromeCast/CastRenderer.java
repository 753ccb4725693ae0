/*
 * Drives a Cast receiver, selected through the AndroidX MediaRouter, as a playback target behind
 * the IRenderControl interface. Each renderer wraps one route. setItem clears the previous item's
 * listeners, selects that route if needed, and then either loads the media at once or leaves the
 * load to the session listener when a session starts or resumes. loadMedia builds a MediaInfo
 * through getUrlInfo, which asks the local media server for an HTTP url. It then registers a
 * status callback and a one-second progress listener, which map the receiver's player state and
 * position into renderState and position and forward them to the RenderCallback. The transport and
 * volume methods look up the shared CastContext's current session at call time and skip the remote
 * step when there is none.
 */
package com.obtazo.nmh.upnplib.chromeCast;

import android.content.Context;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Formatter;
import android.view.SurfaceHolder;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.Session;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.images.WebImage;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.streaminglib.PreviewOption;
import com.obtazo.nmh.streaminglib.RenderCallback;
import com.obtazo.nmh.streaminglib.RenderState;
import com.obtazo.nmh.streaminglib.ResultState;
import com.obtazo.nmh.streaminglib.Volume;
import com.obtazo.nmh.upnplib.localImp.LocalMediaServer;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpControlPoint;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class CastRenderer implements IRenderControl {
    private static Logger Log4j = Logger.getLogger(CastRenderer.class);
    /**
     * The route this renderer represents. setItem compares it by reference with the MediaRouter's
     * selected route and selects it when they differ.
     */
    private MediaRouter.RouteInfo routeInfo;
    private RenderCallback callback;
    /**
     * Last known playback state. setItem moves it to TRANSITIONING, and the status callback,
     * session failures and reset move it on from there.
     */
    private RenderState renderState = RenderState.STOPPED;
    /**
     * Playback position in milliseconds, as reported by the progress listener or set by seek.
     * reset zeroes it, and loadMedia uses it as the start position.
     */
    private long position = 0;
    /**
     * Kept by setItem so that loadMedia can run later from the session listener. play and the
     * status callback read item directly, so setItem must run before them.
     */
    private MediaItem item;
    private PreviewOption option;


    public CastRenderer(MediaRouter.RouteInfo rinfo) {
        routeInfo = rinfo;
    }

    public void setRouteInfo(MediaRouter.RouteInfo rinfo) {
        routeInfo = rinfo;
    }

    @Override
    public String getId() {
        return routeInfo.getId();
    }

    @Override
    public String getName() {
        return "ChromeCast - " + routeInfo.getName();
    }

    @Override
    public String getModelName() {
        return routeInfo.getDescription();
    }

    @Override
    public String getModelNumber() {
        return routeInfo.getDescription();
    }

    @Override
    public String getIcon() {
        return routeInfo.getIconUri().toString();
    }

    /**
     * Returns the IP address of the device in the current Cast session. It falls back to the
     * loopback address when there is no session or no device, or when the lookup throws.
     */
    @Override
    public String getRemote() {
        CastSession castSession = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext()).
                getSessionManager().getCurrentCastSession();
        if (castSession != null)
            try {
                CastDevice castDevice = castSession.getCastDevice();
                if (castDevice != null) {
                    return castDevice.getInetAddress().getHostAddress();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        return "127.0.0.1";
    }

    /**
     * Formats the Wi-Fi interface's int IPv4 address as dotted text. When Wi-Fi has no address the
     * int is 0, which yields 0.0.0.0.
     */
    @Override
    public String getLocal() {
        WifiManager wm = (WifiManager) MainApplication.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
    }

    /**
     * Renderers are equal when their route ids match, ignoring case. An instance whose own id is
     * null equals only itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;

        if (obj == null || getClass() != obj.getClass()) return false;

        CastRenderer item = (CastRenderer) obj;
        if (getId() == null) {
            return false;
        }

        if (!getId().equalsIgnoreCase(item.getId())) {
            return false;
        }

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Only the route id is written, and createFromParcel rebuilds the renderer from it.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getId());
    }

    public static final Parcelable.Creator<CastRenderer> CREATOR = new Parcelable.Creator<CastRenderer>() {
        public CastRenderer[] newArray(int size) {
            return new CastRenderer[size];
        }

        // Looks the id up among the routes the MediaRouter knows now, comparing exactly rather
        // than ignoring case as equals does. It yields null when that route is no longer listed,
        // so the unparcelled value can be null.
        public CastRenderer createFromParcel(Parcel in) {
            String id = in.readString();
            MediaRouter mediaRouter = MediaRouter.getInstance(MainApplication.getInstance().getApplicationContext());
            List<MediaRouter.RouteInfo> infos = mediaRouter.getRoutes();
            for (MediaRouter.RouteInfo info : infos) {
                if (info.getId().equals(id)) {
                    return new CastRenderer(info);
                }
            }
            return null;
        }
    };

    @Override
    public void setCallback(RenderCallback callback) {
        this.callback = callback;
    }

    /**
     * Rendering happens on the receiver, so no local surface is used.
     */
    @Override
    public void setHolder(SurfaceHolder holder) {
    }

    /**
     * Zeroes position, marks the state STOPPED, and detaches this renderer's session listener,
     * progress listener and status callback, so events for an earlier item stop updating state.
     * Any exception is swallowed, so callers always go on to their next step.
     */
    protected void reset() {
        position = 0;
        renderState = RenderState.STOPPED;
        try {
            CastContext context = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
            context.getSessionManager().removeSessionManagerListener(sessionManagerListener);

            CastSession castSession = context.getSessionManager().getCurrentCastSession();
            if (castSession != null) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    remoteMediaClient.removeProgressListener(progressListener);
                    remoteMediaClient.unregisterCallback(remoteCallback);
                }
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void setItem(MediaItem item, PreviewOption option) {

        // Must come first: it removes the previous item's listeners and zeroes position, so the
        // new load starts at 0.
        reset();

        this.item = item;
        this.option = option;

        MediaRouter mediaRouter = MediaRouter.getInstance(MainApplication.getInstance().getApplicationContext());
        MediaRouter.RouteInfo routeInfo = mediaRouter.getSelectedRoute();
        // A reference comparison of route objects. When this is true the route is selected here,
        // and the load waits for the session listener instead of using the current session.
        boolean routeChanged = routeInfo != this.routeInfo;
        if (routeChanged)
            mediaRouter.selectRoute(this.routeInfo);

        // Reported before any load so the caller sees a pending state. The status callback later
        // turns it into PLAYING, PAUSE or STOPPED.
        renderState = RenderState.TRANSITIONING;
        if (this.callback != null)
            callback.stateUpdated(renderState, ResultState.Success);

        CastContext context = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
        // With a live session on an already selected route the media is loaded at once. Otherwise
        // the session listener loads it once the session starts or resumes, and reports an error
        // stop if that fails.
        if (!routeChanged && context.getSessionManager().getCurrentCastSession() != null) {
            loadMedia();
        } else {
            // the media is loaded once the session has started or resumed
            context.getSessionManager().addSessionManagerListener(sessionManagerListener);
        }

        // play() runs even when loading is deferred, unless the route changed: the current session
        // is then still the old device's. With no session yet it does nothing beyond the
        // end-of-track check.
        if (!routeChanged)
            play();
    }

    /**
     * Registered only when setItem defers loading. Both a started and a resumed session lead to
     * loadMedia, and a failure of either reports STOPPED with an error. reset removes the listener
     * again.
     */
    private SessionManagerListener sessionManagerListener = new SessionManagerListener<Session>() {
        @Override
        public void onSessionStarting(Session session) {
        }

        @Override
        public void onSessionStarted(Session session, String s) {
            loadMedia();
        }

        @Override
        public void onSessionStartFailed(Session session, int i) {
            renderState = RenderState.STOPPED;
            if (callback != null)
                callback.stateUpdated(renderState, ResultState.Error);
        }

        @Override
        public void onSessionEnding(Session session) {
        }

        @Override
        public void onSessionEnded(Session session, int i) {
        }

        @Override
        public void onSessionResuming(Session session, String s) {
        }

        @Override
        public void onSessionResumed(Session session, boolean b) {
            loadMedia();
        }

        @Override
        public void onSessionResumeFailed(Session session, int i) {
            renderState = RenderState.STOPPED;
            if (callback != null)
                callback.stateUpdated(renderState, ResultState.Error);
        }

        @Override
        public void onSessionSuspended(Session session, int i) {
        }
    };

    /**
     * Copies the receiver's position into the field and passes it to the callback. It runs at the
     * interval given when it is added, which is 1000 ms in this class.
     */
    private RemoteMediaClient.ProgressListener progressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long position, long duration) {
            CastRenderer.this.position = position;
            if (callback != null)
                callback.positionChanged(CastRenderer.this.position);
        }
    };

    /**
     * Maps the receiver's player state to renderState on each status update and reports the
     * result, changed or not, whenever a session and a client exist.
     */
    private RemoteMediaClient.Callback remoteCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            super.onStatusUpdated();
            CastContext mCastContext = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
            CastSession castSession = mCastContext.getSessionManager()
                    .getCurrentCastSession();

            if (castSession != null) {
                RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
                if (remoteMediaClient != null) {
                    // Example: a video that goes from PLAYING to IDLE becomes STOPPED with
                    // Success, which is how the end of playback shows. Going to UNKNOWN from
                    // PLAYING or PAUSE becomes STOPPED with Error. IDLE while the state is still
                    // TRANSITIONING leaves a non-image item unchanged.
                    boolean isError = false;
                    if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED) {
                        renderState = RenderState.PAUSE;
                    } else if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                        renderState = RenderState.PLAYING;
                    } else if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE &&
                            (renderState == RenderState.PLAYING || renderState == RenderState.PAUSE) &&
                            item.type != ItemType.ImageItem) {
                        // Image items are excluded because a displayed photo leaves the receiver
                        // idle, and treating that as an end would report the photo as stopped.
                        renderState = RenderState.STOPPED;
                    } else if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_UNKNOWN &&
                            (renderState == RenderState.PLAYING || renderState == RenderState.PAUSE)) {
                        renderState = RenderState.STOPPED;
                        isError = true;
                    }

                    // an image is shown once the receiver goes idle after loading
                    if (remoteMediaClient.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE
                            && renderState == RenderState.TRANSITIONING && item.type == ItemType.ImageItem) {
                        renderState = RenderState.PLAYING;
                    }

                    if (callback != null)
                        callback.stateUpdated(renderState, isError ? ResultState.Error : ResultState.Success);
                }
            }
        }
    };

    /**
     * Sends the item to the current session and starts remote playback. It is reached either
     * directly from setItem or from the session listener. It reports STOPPED with an error when
     * there is no session or client, and returns silently when no item was set.
     */
    private void loadMedia() {
        if (item == null) {
            return;
        }

        CastContext mCastContext = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
        CastSession castSession = mCastContext.getSessionManager()
                .getCurrentCastSession();

        if (castSession != null) {
            MediaInfo mediaInfo = getUrlInfo(item, option);
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient == null) {
                renderState = RenderState.STOPPED;
                if (callback != null)
                    callback.stateUpdated(renderState, ResultState.Error);
                return;
            }

            // Autoplay is requested, and playback starts from the stored position. That is 0 after
            // reset unless seek ran before the session came up.
            remoteMediaClient.load(mediaInfo, true, position);
            // The status callback is attached after the load call. The progress listener is added
            // only for timed media, since images have no position.
            remoteMediaClient.registerCallback(remoteCallback);
            if (item.type == ItemType.AudioItem || item.type == ItemType.VideoItem || item.type == ItemType.YouTubeItem) {
                remoteMediaClient.addProgressListener(progressListener, 1000);
            }
            // The duration comes from the item's own metadata text rather than from the receiver,
            // and is skipped when absent.
            if (callback != null && item.duration != null)
                callback.durationAvailable(CommonUtils.durationToLong(item.duration));
        } else {
            renderState = RenderState.STOPPED;
            if (callback != null)
                callback.stateUpdated(renderState, ResultState.Error);
        }
    }

    /**
     * Chooses the url and mime type to send. Example: with the option changed and resIndex 1 of 3
     * resources, resource 1's url goes through getHttpUrl, and that HTTP url is used for every
     * type except YouTubeItem. With the option unchanged and a valid index, the resource's own url
     * and mime type replace both the HTTP url and item.mimeType.
     */
    private MediaInfo getUrlInfo(MediaItem item, PreviewOption option) {
        LocalMediaServer.mTvResolution = 2;
        String mimeType = item.mimeType;
        String mediaUrl = item.mediaUrl;
        int resIdx = option.resIndex;
        if (option.isOptionChanged() && item.resources != null && resIdx >= 0 && resIdx < item.resources.size()) {
            mediaUrl = item.resources.get(resIdx).mediaUrl;
        }

        String httpUrl = UpnpControlPoint.getInstance().mediaServer.getHttpUrl(this, item.serverId, mediaUrl, 0, option);

        // YouTube items keep their original url
        if (item.type != ItemType.YouTubeItem) {
            mediaUrl = httpUrl;
        }
        if (!option.isOptionChanged()
                && item.resources != null && resIdx >= 0 && resIdx < item.resources.size()) {
            MediaItem.MediaRes res = item.resources.get(resIdx);
            mediaUrl = res.mediaUrl;
            mimeType = res.mimeType;
            res.isConverted.booleanValue();
            String xml = res.xml;
        }

        // Movie is the default media type, so video and any other type keep it. Only audio gets a
        // thumbnail, and that too is served through the local server.
        int mediaType = MediaMetadata.MEDIA_TYPE_MOVIE;
        String thumbnailUrl = null;

        if (item.type == ItemType.AudioItem) {
            mediaType = MediaMetadata.MEDIA_TYPE_MUSIC_TRACK;
            thumbnailUrl = UpnpControlPoint.getInstance().mediaServer.getHttpUrl(this, item.serverId, item.thumbnailUrl, 0, option);
        } else if (item.type == ItemType.ImageItem) {
            mediaType = MediaMetadata.MEDIA_TYPE_PHOTO;
        }

        MediaMetadata movieMetadata = new MediaMetadata(mediaType);
        movieMetadata.putString(MediaMetadata.KEY_TITLE, item.title);
        if (item.album != null)
            movieMetadata.putString(MediaMetadata.KEY_ALBUM_TITLE, item.album);
        if (item.artist != null)
            movieMetadata.putString(MediaMetadata.KEY_ARTIST, item.artist);
        // The genre is stored under the series title key.
        if (item.genre != null)
            movieMetadata.putString(MediaMetadata.KEY_SERIES_TITLE, item.genre);
        if (thumbnailUrl != null)
            movieMetadata.addImage(new WebImage(Uri.parse(thumbnailUrl)));

        Log4j.debug("setItem " + mediaUrl);

        // Every item is sent as a buffered stream, with the duration parsed from the item's
        // metadata.
        long duration = CommonUtils.durationToLong(item.duration);
        MediaInfo mediaInfo = new MediaInfo.Builder(
                mediaUrl)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setContentType(mimeType)
                .setMetadata(movieMetadata)
                .setStreamDuration(duration)
                .build();
        return mediaInfo;
    }

    /**
     * Resumes the loaded media on the current session. Example: a position of 178500 against a
     * parsed duration of 180000 differs by 1500, which is under 2000, so audio or video first
     * seeks to 0 and plays from the start.
     */
    @Override
    public void play() {
        // restart from the beginning when playback has reached the end
        if ((item.type == ItemType.AudioItem || item.type == ItemType.VideoItem) && Math.abs(position - CommonUtils.durationToLong(item.duration)) < 2000) {
            seek(0);
        }

        Log4j.debug("play");
        CastContext mCastContext = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
        CastSession castSession = mCastContext.getSessionManager()
                .getCurrentCastSession();

        if (castSession != null) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.play();

                // Re-adds the progress listener that pause removed. Only audio and video get it
                // here.
                if (item.type == ItemType.AudioItem || item.type == ItemType.VideoItem) {
                    remoteMediaClient.addProgressListener(progressListener, 1000);
                }
            }
        }
    }

    /**
     * Pausing also detaches the progress listener, so position holds its last reported value until
     * play is called.
     */
    @Override
    public void pause() {
        CastContext mCastContext = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
        CastSession castSession = mCastContext.getSessionManager()
                .getCurrentCastSession();

        if (castSession != null) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.pause();
                remoteMediaClient.removeProgressListener(progressListener);
            }
        }
    }

    /**
     * reset runs first, so the listeners are gone and position is 0 before the receiver is told to
     * stop. The resulting status update is therefore not passed to the callback.
     */
    @Override
    public void stop() {
        reset();

        CastContext mCastContext = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
        CastSession castSession = mCastContext.getSessionManager()
                .getCurrentCastSession();

        if (castSession != null) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.stop();
            }
        }
    }

    @Override
    public long getPosition() {
        return position;
    }

    /**
     * The field is set before the session lookup, so getPosition and play's end-of-track check see
     * the new value even without a session.
     */
    @Override
    public void seek(long position) {
        this.position = position;

        CastContext mCastContext = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
        CastSession castSession = mCastContext.getSessionManager()
                .getCurrentCastSession();

        if (castSession != null) {
            RemoteMediaClient remoteMediaClient = castSession.getRemoteMediaClient();
            if (remoteMediaClient != null) {
                remoteMediaClient.seek(position);
            }
        }
    }

    /**
     * Scales the session's 0.0 to 1.0 level to percent with truncation, so 0.456 becomes 45, and
     * passes it with the constants 100 and 0. Without a session, or if reading fails, it reports
     * level 0 and not muted.
     */
    @Override
    public Volume getVolume() {
        CastContext mCastContext = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
        CastSession castSession = mCastContext.getSessionManager()
                .getCurrentCastSession();

        if (castSession != null) {
            try {
                return new Volume(100, 0, (int) (castSession.getVolume() * 100), castSession.isMute());
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return new Volume(100, 0, 0, false);
    }

    /**
     * Takes a percent and sends value / 100.0, so 35 becomes 0.35. Nothing happens without a
     * session.
     */
    @Override
    public void setVolume(int value) {
        CastContext mCastContext = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
        CastSession castSession = mCastContext.getSessionManager()
                .getCurrentCastSession();

        if (castSession != null) {
            double volume = value / 100.0;
            try {
                castSession.setVolume(volume);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setMute(boolean mute) {
        CastContext mCastContext = CastContext.getSharedInstance(MainApplication.getInstance().getApplicationContext());
        CastSession castSession = mCastContext.getSessionManager()
                .getCurrentCastSession();

        if (castSession != null) {
            try {
                castSession.setMute(mute);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The call has no effect for this renderer.
     */
    @Override
    public void setNextItem(MediaItem item, PreviewOption option) {
    }

    @Override
    public String getManufacturer() {
        return "Google Inc.";
    }

    /**
     * Lists, in UPnP protocolInfo form, the http-get mime types this renderer advertises.
     */
    @Override
    public String getProtocolInfo() {
        return "http-get:*:video/mp4:*,http-get:*:video/vnd.apple.mpegURL:*,http-get:*:application/vnd.apple.mpegURL:*,http-get:*:audio/mp3:*,http-get:*:audio/aac:*,http-get:*:audio/mpeg:*,http-get:*:audio/vnd.apple.mpegURL:*," +
                "http-get:*:image/jpg:*,http-get:*:image/jpeg:*,http-get:*:image/png:*,";
    }

    @Override
    public boolean isReady() {
        return false;
    }
    @Override
    public boolean isSonos() {
        return false;
    }
}
