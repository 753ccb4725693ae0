package com.obtazo.nmh.streamingapp.localrender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.Events.ErrorType;
import com.obtazo.nmh.streamingapp.common.Events.FullScreenEvent;
import com.obtazo.nmh.streamingapp.common.Events.MediaErrorEvent;
import com.obtazo.nmh.streamingapp.common.Events.MediaFinishEvent;
import com.obtazo.nmh.streamingapp.common.Events.MediaPauseEvent;
import com.obtazo.nmh.streamingapp.common.Events.MediaPositionEvent;
import com.obtazo.nmh.streamingapp.common.Events.MediaStartEvent;
import com.obtazo.nmh.streamingapp.common.Events.StartDragEvent;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.smb.SmbServer;
import com.obtazo.nmh.streamingapp.smb.iobridge.bmds.BufferedMediaDataSource;
import com.obtazo.nmh.streamingapp.smb.iobridge.bmds.SmbUtil;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.ItemType;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

public class VideoFragment extends LinearLayout implements MediaPreviewActivity.PreviewPage {
    protected MediaNode node;
    protected View loading;
    protected GestureImageView gestureView;
    protected ImageView imageView;
    protected ImageButton playButton;
    protected SurfaceView surfaceView;
    protected View parentView;
    protected String playUrl;
    protected MediaPlayer mediaPlayer;
    /**
     * User intent to play, set before the player may be ready; onPrepared reads it to choose
     * between starting and reporting a pause.
     */
    protected boolean isPlaying = false;
    /**
     * True only from onPrepared until stop() or detach; every call that needs a prepared player
     * checks it first.
     */
    protected boolean isVideoReady = false;
    /**
     * Set by hide() only when it paused a playing video, so show() resumes just that case.
     */
    protected boolean isPausePlaying = false;
    /**
     * Last measured size of this layout, kept by the global layout listener and used as the bounds
     * in setSurfaceSize.
     */
    protected int viewWidth = 0;
    protected int viewHeight = 0;
    /**
     * Playback position in whole seconds, sampled by the position loop and passed to failure
     * logging.
     */
    private int currentPosition;
    protected Handler handler = new Handler();
    /**
     * Pending tick of the position loop, or null when no tick is scheduled.
     */
    protected Runnable runnable;
    /**
     * Snapshot of render settings taken in setNode and hide(); show() compares against the current
     * values to detect a change.
     */
    protected RenderSettings.Quality currentQuality = RenderSettings.Quality.High;
    protected RenderSettings.Transcoding currentTrans = RenderSettings.Transcoding.Auto;
    private static Logger Log4j = Logger.getLogger(VideoFragment.class);
    /**
     * Queued through the handler with zero delay, so the drag event is posted on a later looper
     * pass rather than inside the gesture callback.
     */
    protected Runnable longPress = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new StartDragEvent(ItemType.VideoItem));
        }
    };
    /**
     * Thumbnail bitmap size recorded by getDragDropThumbnail; stays zero until a bitmap thumbnail
     * was fetched, which makes getDragDropStartPoint return (0,0).
     */
    private int thumbnailHeight = 0;
    private int thumbnailWidth = 0;
    /**
     * Comma-separated protocol-info list, with a trailing comma, given to choosePlayableUrl to
     * pick a resource and attached to error events.
     */
    public static final String localProtocolInfo = "http-get:*:video/mp4:*,http-get:*:video/vnd.apple.mpegURL:*"+
            ",http-get:*:audio/mp3:*,http-get:*:audio/aac:*,http-get:*:audio/aiff:*,http-get:*:audio/wav:*,http-get:*:audio/mpeg:*"+
            ",http-get:*:audio/vnd.apple.mpegURL:*"+
            ",http-get:*:image/jpg:*,http-get:*:image/jpeg:*,http-get:*:image/png:*"+
            ",";

    public VideoFragment(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the layout, caches its views and wires the play button, layout listener and
     * gestures; runs once from the constructor.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_videopreview, this);

        loading = findViewById(R.id.loading);
        loading.setVisibility(GONE);
        surfaceView = findViewById(R.id.surfaceView);
        imageView = findViewById(R.id.imageView);
        parentView = findViewById(R.id.parentView);
        playButton = findViewById(R.id.btnPlay);

        // The first layout pass only records the size; a later pass with a different size resizes
        // the surface, e.g. rotating from 1080x1920 to 1920x1080 calls setSurfaceSize(1920, 1080).
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (viewWidth == 0 || viewHeight == 0) {
                    viewWidth = getWidth();
                    viewHeight = getHeight();
                } else if (viewWidth != getWidth() || viewHeight != getHeight()){
                    viewWidth = getWidth();
                    viewHeight = getHeight();
                    setSurfaceSize(viewWidth, viewHeight);
                }
            }
        });
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        gestureView = findViewById(R.id.gestureView);
        // Zoom and rotation are off, so the gesture view is used only for taps, long presses and
        // pager scrolling.
        gestureView.getController().getSettings().setRotationEnabled(false);
        gestureView.getController().getSettings().setZoomEnabled(false);
        gestureView.getController().getSettings().setFillViewport(true);

        gestureView.getController().setOnGesturesListener(new GestureController.SimpleOnGestureListener() {
            public boolean onSingleTapUp(MotionEvent e) {
                // A single tap requests full screen for this node; returning false leaves the tap
                // unconsumed.
                EventBus.getDefault().post(new FullScreenEvent(node, false));
                return false;
            }

            public void onLongPress(MotionEvent e) {
                handler.postDelayed(longPress, 0);
            }
        });
        currentPosition = 0;
    }


    /**
     * Besides returning the bitmap, records its size in thumbnailWidth/Height, which
     * getDragDropStartPoint needs, so this must be called first.
     */
    public Bitmap getDragDropThumbnail() {
        Bitmap oneThumbnail = null;
        // Only a BitmapDrawable gives a thumbnail. With no drawable or any other drawable type,
        // null is returned.
        if (!(imageView.getDrawable() instanceof BitmapDrawable)) {
            return oneThumbnail;
        }
        BitmapDrawable d = (BitmapDrawable) imageView.getDrawable();
        oneThumbnail = d.getBitmap();
        if (oneThumbnail != null) {
            thumbnailHeight = oneThumbnail.getHeight();
            thumbnailWidth = oneThumbnail.getWidth();
        }
        return oneThumbnail;
    }

    /**
     * Finds where the thumbnail starts when scaled uniformly to fit imageView and centred, then
     * adds half of any extra space parentView has around imageView. Example: imageView 1000x800,
     * thumbnail 400x200 gives ratios 2.5 and 4, so width limits; drawn height 500, top (800-500)/2
     * = 150; with parent 1000x1000 another 100 is added, giving (0, 250).
     */
    public PointF getDragDropStartPoint() {
        PointF point = new PointF(0, 0);
        if (thumbnailWidth > 0 && thumbnailHeight > 0) {
            float imageViewHeight = imageView.getHeight();
            float imageViewWidth = imageView.getWidth();
            // The smaller ratio is the limiting axis; equal ratios leave the offset at zero on
            // both axes.
            if (imageViewWidth / thumbnailWidth < imageViewHeight / thumbnailHeight) {
                float newPicHeight = thumbnailHeight * imageViewWidth / thumbnailWidth;
                float top = (imageViewHeight - newPicHeight) / 2;
                point.y = top;
            } else if (imageViewWidth / thumbnailWidth > imageViewHeight / thumbnailHeight) {
                float newPicWidth = thumbnailWidth * imageViewHeight / thumbnailHeight;
                float left = (imageViewWidth - newPicWidth) / 2;
                point.x = left;
            }
            float parentWidth = parentView.getWidth();
            float parentHeight = parentView.getHeight();
            float excessWidth = (parentWidth - imageViewWidth) / 2;
            float excessHeight = (parentHeight - imageViewHeight) / 2;
            // A parent smaller than imageView gives negative excess, which is clamped to zero.
            point.y +=  (excessHeight > 0 ? excessHeight : 0);
            point.x +=  (excessWidth > 0 ? excessWidth : 0);

        }
        return point;
    }

    /**
     * Takes the settings snapshot now so a later show() compares against the values in force when
     * the node was set.
     */
    public void setNode(MediaNode node) {
        this.node = node;
        currentQuality = RenderSettings.getInstance().getQuality();
        currentTrans = RenderSettings.getInstance().getTranscoding();
    }

    public void setNextNode(MediaNode node) {
    }

    public void setRenderer(IRenderControl renderer) {
    }

    public void showNextView() {
    }

    public void setViewPager(ViewPager viewPager) {
        gestureView.getController().enableScrollInViewPager(viewPager);
    }

    /**
     * The thumbnail is loaded on every attach because detaching clears the image.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupView();
    }

    /**
     * Releases the player and returns the views to the thumbnail state; clearing the image with
     * resource 0 makes the next attach reload it through setupView.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopPosition();
        isPlaying = false;
        isVideoReady = false;

        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }

        loading.setVisibility(GONE);
        surfaceView.setVisibility(GONE);
        playButton.setVisibility(VISIBLE);
        imageView.setVisibility(VISIBLE);
        imageView.setImageResource(0);
    }


    /**
     * If the player is already prepared, as after pause(), playback starts at once; otherwise
     * setupMediaPlayer starts preparing and onPrepared starts it because isPlaying is already
     * true.
     */
    public void play() {
        isPlaying = true;
        playButton.setVisibility(GONE);
        imageView.setVisibility(GONE);
        setupMediaPlayer();
        SPUtility.logEvent4PlayStart(node, null, "Video");
        if (isVideoReady) {
            EventBus.getDefault().post(new MediaStartEvent(node, getVideoDuration(), true));
            mediaPlayer.start();
            startPosition();
        }
    }

    /**
     * Before preparation only the intent flag is cleared, so onPrepared will report a pause
     * instead of starting.
     */
    public void pause() {
        isPlaying = false;
        if (isVideoReady && mediaPlayer != null) {
            mediaPlayer.pause();
            stopPosition();
            EventBus.getDefault().post(new MediaPauseEvent(node));
        }
    }

    @Override
    public void seek(int pos) {
        if (isVideoReady && mediaPlayer != null) {
            mediaPlayer.seekTo(pos);
            loading.setVisibility(VISIBLE);
        }
    }

    /**
     * Registers a surface callback that binds the player to the surface on create and change and
     * unbinds it on destroy; for media-home or third-party nodes it also counts one remote stream.
     */
    public void start() {
        if (surfaceView != null) {
            surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    mediaPlayer.setDisplay(surfaceHolder);
                    mediaPlayer.setScreenOnWhilePlaying(true);
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
                    mediaPlayer.setDisplay(surfaceHolder);
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    //释放其占用的资源
                    if (surfaceHolder != null && surfaceHolder.getSurface() != null) {
                        try {
                            surfaceHolder.getSurface().release();
                        } catch (Exception e) {
                        }

                    }
                    if (mediaPlayer != null) {
                        mediaPlayer.setDisplay(null);
                    }
                }
            });
            //streaming count
            if (node.isMediahome() || node.isThirdPartyMediaServer()) {
                GlobalSettings.getInstance().increaseRemoteStreamingTimes();
            }
        }
    }

    @Override
    public void clear() {
        stop();
    }

    /**
     * Flags and the position loop are cleared first; the outer try makes sure the views below are
     * reset even if release or sendStopM3U8 throws.
     */
    public void stop() {
        isPlaying = false;
        isPausePlaying = false;
        isVideoReady = false;
        stopPosition();
        try {
            if (mediaPlayer != null) {
                // The player is paused first if it is playing, then stopped. Any exception from
                // the player's state checks is caught so the player is still released and the
                // views below are still reset.
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    mediaPlayer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaPlayer.release();
                mediaPlayer = null;
                // The HLS stop request is only sent when a player existed to be stopped.
                sendStopM3U8();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loading.setVisibility(GONE);
        playButton.setVisibility(VISIBLE);
        imageView.setVisibility(VISIBLE);
        surfaceView.setVisibility(GONE);
    }

    /**
     * Resumes only when hide() paused a prepared, playing video. If settings changed while hidden,
     * e.g. High to Low, it posts pause and position 0, then stop() and play() build a new player
     * with a freshly chosen URL; otherwise play() resumes from the paused spot.
     */
    public void show() {
        if (isVideoReady && isPausePlaying) {
            RenderSettings.Quality quality = RenderSettings.getInstance().getQuality();
            RenderSettings.Transcoding trans = RenderSettings.getInstance().getTranscoding();
            if (quality != currentQuality || trans != currentTrans) {
                EventBus.getDefault().post(new MediaPauseEvent(node));
                EventBus.getDefault().post(new MediaPositionEvent(node, 0));
                stop();
                play();
            } else {
                play();
            }
        }
        // Cleared in every case so a later show() does not resume a stale pause.
        isPausePlaying = false;
    }

    /**
     * The snapshot is refreshed even when nothing was playing, so show() only reacts to changes
     * made while hidden.
     */
    public void hide() {
        if (isPlaying) {
            pause();
            isPausePlaying = true;
        }
        currentQuality = RenderSettings.getInstance().getQuality();
        currentTrans = RenderSettings.getInstance().getTranscoding();
    }

    protected void setupView() {
        if (node == null) {
            return;
        }
        if (node.isMediahome() && node.mediaData.thumbnailUrl != null) {
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = getResources().getDimensionPixelSize(R.dimen.mh_video_thumbnail_size);
            imageView.setLayoutParams(layoutParams);
        }
        if (node.mediaData.thumbnailUrl != null && node.mediaData.thumbnailUrl.startsWith("demovideo://")) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.thumb_demo_video));
        } else {
            ImageLoader.getInstance().displayImage(node.mediaData.thumbnailUrl, imageView);
        }
    }

    /**
     * Starts from the node's own URL; for media-home or third-party server nodes, a chosen
     * resource index replaces it only when resources exist and the index is in range.
     */
    protected Uri getMediaUri() {
        Uri uri = Uri.parse(node.getMediaUrl());
        if (node.isMediahome() || node.isThirdPartyMediaServer()) {
            int index = RenderSettings.getInstance().choosePlayableUrl(VideoFragment.localProtocolInfo, node.mediaData);
            if (node.mediaData.resources != null && index >= 0 && index < node.mediaData.resources.size()) {
                uri = Uri.parse(node.mediaData.resources.get(index).mediaUrl);
            }
        }
        return uri;
    }

    /**
     * Returns null when the browser for the node's server is not an SmbServer or when opening the
     * file throws.
     */
    private BufferedMediaDataSource getSmbMediaDataSource() {
        IBrowsing mediaServer = DeviceManager.getBrowser(node.mediaData.serverId);
        if (mediaServer != null && mediaServer instanceof SmbServer) {
            try {
                SmbFile file = new SmbFile(node.mediaData.mediaUrl, ((SmbServer) mediaServer).getCIFSContext());
                return SmbUtil.createBufferedMediaDataSource(file, true);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Does nothing if a player already exists, so repeated play() calls reuse one player; a
     * data-source or prepare failure posts an Unknow error and returns.
     */
    protected void setupMediaPlayer() {
        if (mediaPlayer != null) {
            return;
        }
        isVideoReady = false;
        mediaPlayer = new MediaPlayer();
        try {
            Uri uri = getMediaUri();
            playUrl = uri.toString();
            Log4j.debug("setDataSource " + playUrl);
            if (playUrl.toLowerCase().startsWith("smb://")) {
                mediaPlayer.setDataSource(getSmbMediaDataSource());
            } else {
                mediaPlayer.setDataSource(getContext().getApplicationContext(), uri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new MediaErrorEvent(node, false, ErrorType.Unknow,
                    VideoFragment.localProtocolInfo));
            return;
        }

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Log4j.info("");
            }
        });

        // stop() runs first and clears isVideoReady, so the final position comes from
        // node.mediaData.duration, which getVideoDuration may have filled in earlier.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                stop();
                SPUtility.logEvent4PlaySucceed(node);
                EventBus.getDefault().post(new MediaPositionEvent(node, getVideoDuration()));
                EventBus.getDefault().post(new MediaFinishEvent(node));
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                stop();
                ErrorType errorType = ErrorType.Unknow;
                // Either of two what/extra pairs is classified as Error_IO, anything else as
                // Unknow; returning true marks the error handled, so MediaPlayer does not also
                // call the completion listener.
                if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_IO) || (what == 261 && extra == -1003)) {
                    errorType = ErrorType.Error_IO;
                }
                SPUtility.logEvent4PlayFailed(what, node, currentPosition);
                EventBus.getDefault().post(new MediaErrorEvent(node, false, errorType,
                        VideoFragment.localProtocolInfo));
                return true;
            }
        });

        // Sizes and shows the surface, then starts from position zero and begins the position loop
        // if play was requested, otherwise reports a pause.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                isVideoReady = true;
                loading.setVisibility(GONE);
                setSurfaceSize(viewWidth, viewHeight);
                surfaceView.setVisibility(View.VISIBLE);

                if (isPlaying) {
                    EventBus.getDefault().post(new MediaStartEvent(node, getVideoDuration(), true));
                    mediaPlayer.start();
                    mediaPlayer.seekTo(0);
                    EventBus.getDefault().post(new MediaPositionEvent(node, mediaPlayer.getCurrentPosition(), true));
                    startPosition();
                } else {
                    EventBus.getDefault().post(new MediaPauseEvent(node));
                }
            }
        });

        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {

            @Override
            public void onSeekComplete(MediaPlayer mediaPlayer) {
                loading.setVisibility(GONE);
            }

        });

        // The listener's own width and height are not used; getVideoProportion reads the new size
        // from the player.
        mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                setSurfaceSize(viewWidth, viewHeight);
            }
        });

        try {
            // The loading view shown below stays visible until onPrepared hides it.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            EventBus.getDefault().post(new MediaErrorEvent(node, false, ErrorType.Unknow,
                    VideoFragment.localProtocolInfo));
            return;
        }
        loading.setVisibility(VISIBLE);
        // Media-home nodes show the sized surface before preparation finishes; other nodes wait
        // for onPrepared.
        if (node.isMediahome()) {
            setSurfaceSize(viewWidth, viewHeight);
            surfaceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Self-rescheduling loop: each tick clears runnable and calls this method again, which queues
     * the next tick 1000 ms later, until stopPosition removes it. The event carries milliseconds
     * while currentPosition keeps seconds.
     */
    protected void startPosition() {
        stopPosition();

        runnable = new Runnable() {
            @Override
            public void run() {
                runnable = null;
                startPosition();
            }
        };

        // Before preparation the loop keeps ticking but publishes nothing.
        if (isVideoReady && mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition() / 1000;
            EventBus.getDefault().post(new MediaPositionEvent(node, mediaPlayer.getCurrentPosition()));
        }
        handler.postDelayed(runnable, 1000);
    }

    protected void stopPosition() {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    /**
     * Prefers the player's duration in milliseconds; if the node has no duration, it writes one
     * back as unpadded H:M:S, e.g. 3725000 ms gives 3725 s, 1 hour, 2 minutes, 5 seconds, "1:2:5".
     */
    protected int getVideoDuration() {
        int duration = 0;
        if (isVideoReady && mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
            int mediaDuration = (int) CommonUtils.durationToLong(node.mediaData.duration);
            // when there is no duration info from server, need to retrieve it from content
            if (mediaDuration <= 0) {
                int seconds = duration / 1000;
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                seconds = seconds % 60;
                node.mediaData.duration = hours + ":" + minutes + ":" + seconds;
            }
        }

        // When the player is not ready or reports no duration, the node's duration string is
        // parsed instead.
        if (duration <= 0) {
            duration = (int) CommonUtils.durationToLong(node.mediaData.duration);
        }
        return duration;
    }

    /**
     * Aspect ratio taken from the player's video size, then the thumbnail's intrinsic size, then
     * node metadata; a height of zero gives 1.
     */
    protected float getVideoProportion() {
        int width = 0;
        int height = 0;
        if (isVideoReady && mediaPlayer != null &&
                mediaPlayer.getVideoWidth() > 0 && mediaPlayer.getVideoHeight() > 0) {
            width = mediaPlayer.getVideoWidth();
            height = mediaPlayer.getVideoHeight();
        }

        if (height <= 0 && width <= 0 && imageView.getDrawable() != null) {
            width = imageView.getDrawable().getIntrinsicWidth();
            height = imageView.getDrawable().getIntrinsicHeight();
        }

        if (height <= 0 && width <= 0) {
            width = node.mediaData.width;
            height = node.mediaData.height;
        }

        float proportion = height == 0 ? 1 : (float) width / height;
        return proportion;
    }

    /**
     * Fits the video inside width by height while keeping its ratio. View 1080x1920 (0.5625) with
     * a 16:9 video (1.78) gives 1080x607; view 1920x1080 (1.78) with a 4:3 video (1.33) gives
     * 1440x1080.
     */
    private void setSurfaceSize(int width, int height) {
        float proportion = getVideoProportion();
        float viewProportion = (float) width / height;
        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();

        if (proportion > viewProportion) {
            layoutParams.width = width;
            layoutParams.height = (int) ((float) width / proportion);
        } else {
            layoutParams.width = (int) ((float) height * proportion);
            layoutParams.height = height;
        }

        surfaceView.setLayoutParams(layoutParams);
        // The surface buffer is fixed to the same size as the layout.
        if (surfaceView.getHolder() != null) {
            surfaceView.getHolder().setFixedSize(layoutParams.width, layoutParams.height);
        }
    }

    /**
     * Acts only when the last URL ends in .m3u8, ignoring case, and asks MediaPreviewActivity to
     * send the stop request for it.
     */
    protected void sendStopM3U8() {
        if (playUrl != null && playUrl.toLowerCase().endsWith(".m3u8")) {
            Log4j.debug("sendStopM3U8 : " + playUrl);
            MediaPreviewActivity.sendStopUrl(playUrl);
        }
    }
}
