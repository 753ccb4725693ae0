package com.obtazo.nmh.streamingapp.localrender;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import androidx.viewpager.widget.ViewPager;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.obtazo.ijkmediaplayer.IjkVideoView;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.Events;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.smb.SmbServer;
import com.obtazo.nmh.streamingapp.smb.iobridge.IjkMediaDataSource;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.ItemType;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class IjkVideoFragment extends LinearLayout implements MediaPreviewActivity.PreviewPage {

    protected View parentView;
    protected IjkVideoView mediaPlayer;
    protected GestureImageView gestureView;
    protected ImageView imageView;
    protected ImageButton playButton;
    /**
     * True once playback was asked for by play() or resumed in show(); cleared by pause(), stop()
     * and detach, and read by the prepared listener.
     */
    protected boolean isPlaying = false;
    /**
     * Set only by the prepared listener; gates seek, duration and position reads, and makes
     * setupMediaPlayer() just restart instead of loading the source again.
     */
    protected boolean isVideoReady = false;
    /**
     * Set by hide() only when it paused a playing video, so that show() knows to resume; cleared
     * at the end of show() and by stop().
     */
    protected boolean isPausePlaying = false;
    protected View loading;
    /**
     * Last size seen by the layout listener; both stay 0 until the first layout.
     */
    protected int viewWidth = 0;
    protected int viewHeight = 0;
    protected Handler handler = new Handler();
    /**
     * The pending position tick, or null when none is scheduled.
     */
    protected Runnable runnable;
    protected MediaNode node;
    /**
     * Settings snapshot taken in setNode() and hide(), compared in show() to decide between
     * resuming and reloading.
     */
    protected RenderSettings.Quality currentQuality = RenderSettings.Quality.High;
    protected RenderSettings.Transcoding currentTrans = RenderSettings.Transcoding.Auto;
    /**
     * URL last handed to the player, used by sendStopM3U8().
     */
    protected String playUrl;
    /**
     * Posted through the handler with zero delay, so the drag-start event goes out after the
     * gesture callback has returned.
     */
    protected Runnable longPress = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new Events.StartDragEvent(ItemType.VideoItem));
        }
    };
    private static Logger Log4j = Logger.getLogger(IjkVideoFragment.class);
    /**
     * Filled by getDragDropThumbnail() and read by getDragDropStartPoint(); while they are zero
     * the start point stays at the origin.
     */
    private int thumbnailHeight = 0;
    private int thumbnailWidth = 0;

    /**
     * UPnP-style protocolInfo list (protocol:network:mime:extra) of formats this player accepts.
     * It is passed to choosePlayableUrl() to pick a resource and is attached to every error event.
     */
    public static final String localProtocolInfo =
            "http-get:*:video/mp4:*," +
                    "http-get:*:video/vnd.apple.mpegURL:*," +
                    "http-get:*:audio/mp3:*," +
                    "http-get:*:audio/aac:*," +
                    "http-get:*:audio/aiff:*," +
                    "http-get:*:audio/wav:*," +
                    "http-get:*:audio/mpeg:*," +
                    "http-get:*:audio/vnd.apple.mpegURL:*," +
                    "http-get:*:image/jpg:*," +
                    "http-get:*:image/jpeg:*," +
                    "http-get:*:image/png:*,";

    public IjkVideoFragment(Context context) {
        super(context);
        init();
    }

    /**
     * Loads the IjkPlayer native libraries and begins native profiling; failures are only logged,
     * never rethrown.
     */
    public static void load() {
        try {
            IjkMediaPlayer.loadLibrariesOnce(null);
            IjkMediaPlayer.native_profileBegin("libijkplayer.so");
        } catch (Exception e) {
            e.printStackTrace();
            Log4j.error(e.toString());
        }
    }

    public static void unLoad() {
        try {
            IjkMediaPlayer.native_profileEnd();
        } catch (Exception e) {
            e.printStackTrace();
            Log4j.error(e.toString());
        }
    }

    /**
     * Inflates the layout into this view, looks up the child views and wires the layout, click and
     * gesture listeners; the loading spinner starts hidden.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.fragment_ijkvideopreview, this);
        loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        mediaPlayer = (IjkVideoView) findViewById(R.id.surfaceView);
        imageView = (ImageView) findViewById(R.id.imageView);
        parentView = findViewById(R.id.parentView);
        playButton = (ImageButton) findViewById(R.id.btnPlay);;
        // Both branches end the same way: the size is re-read on every layout while either stored
        // dimension is zero, and afterwards only when the view's size actually changes.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (viewWidth == 0 || viewHeight == 0) {
                    viewWidth = IjkVideoFragment.this.getWidth();
                    viewHeight = IjkVideoFragment.this.getHeight();
                    setSurfaceSize(viewWidth, viewHeight);
                } else {
                    if (viewWidth != IjkVideoFragment.this.getWidth() || viewHeight != IjkVideoFragment.this.getHeight()) {
                        viewWidth = IjkVideoFragment.this.getWidth();
                        viewHeight = IjkVideoFragment.this.getHeight();
                        setSurfaceSize(viewWidth, viewHeight);
                    }
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });

        gestureView = (GestureImageView) findViewById(R.id.gestureView);

        // With rotation and zoom off, the gesture view only serves taps, long presses and
        // ViewPager scrolling.
        gestureView.getController().getSettings()
                .setRotationEnabled(false)
                .setZoomEnabled(false)
                .setFillViewport(true);

        gestureView.getController().setOnGesturesListener(new GestureController.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                EventBus.getDefault().post(new Events.FullScreenEvent(node, false));
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                handler.postDelayed(longPress, 0);
            }
        });

        TableLayout tableLayout = (TableLayout) findViewById(R.id.tableLayout);
    }

    @Override
    public void setNextNode(MediaNode nextNode) {
    }

    @Override
    public Bitmap getDragDropThumbnail() {
        // Only a BitmapDrawable yields a bitmap. Any other drawable, or none, gives null.
        Bitmap bitmap = (imageView.getDrawable() instanceof BitmapDrawable)
                ? ((BitmapDrawable)imageView.getDrawable()).getBitmap() : null;
        if (bitmap != null) {
            thumbnailHeight = bitmap.getHeight();
            thumbnailWidth = bitmap.getWidth();
        }
        return bitmap;
    }

    /**
     * Returns where the thumbnail's top-left corner lies within parentView, working as if the
     * bitmap were scaled to fit and centred in imageView, and imageView were centred in
     * parentView.
     */
    @Override
    public PointF getDragDropStartPoint() {
        PointF pointF = new PointF(0, 0);
        if (thumbnailWidth > 0 && thumbnailHeight > 0){
            float viewWidth = imageView.getWidth();
            float viewHeight = imageView.getHeight();
            // Example: imageView 400x300 with a 200x200 thumbnail gives ratios 2 and 1.5, so the
            // else branch sets x = (400 - 200*300/200)/2 = 50; a 500-wide parent then adds
            // (500-400)/2, giving x = 100.
            if ((viewWidth / thumbnailWidth) < (viewHeight / thumbnailHeight)) {
                pointF.y = (viewHeight - (thumbnailHeight * viewWidth / thumbnailWidth)) / 2;
            } else if ((viewWidth / thumbnailWidth) > (viewHeight / thumbnailHeight)) {
                pointF.x = (viewWidth - (thumbnailWidth * viewHeight / thumbnailHeight)) / 2;
            }
            float parentFragmentW = parentView.getWidth();
            float parentFragmentH = parentView.getHeight();
            // A margin turns negative when imageView is larger than the parent; the adds below
            // treat that as zero.
            float marginLeftRight = (parentFragmentW - viewWidth) / 2;
            float marginTopBottom = (parentFragmentH - viewHeight) / 2;
            pointF.y += marginTopBottom > 0 ? marginTopBottom : 0;
            pointF.x += marginLeftRight > 0 ? marginLeftRight : 0;
        }
        return pointF;
    }

    @Override
    public void setNode(MediaNode node) {
        this.node = node;
        currentQuality = RenderSettings.getInstance().getQuality();
        currentTrans = RenderSettings.getInstance().getTranscoding();
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        gestureView.getController().enableScrollInViewPager(viewPager);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isPlaying = false;
        isVideoReady = false;
        stopPosition();
        playButton.setVisibility(View.VISIBLE);
        if (mediaPlayer != null) {
            mediaPlayer.stopPlayback();
            mediaPlayer.release(true);
            mediaPlayer.stopBackgroundPlay();
            mediaPlayer.setVisibility(View.GONE);
        }
        loading.setVisibility(View.GONE);
        imageView.setImageResource(0);
    }

    @Override
    public void play() {
        isPlaying = true;
        playButton.setVisibility(View.GONE);
        setupMediaPlayer();

        if (isVideoReady)
        {
            EventBus.getDefault().post(new Events.MediaStartEvent(node, getVideoDuration(), true));
            startPosition();
        }
    }

    @Override
    public void pause() {
        isPlaying = false;
        // Before preparation the player is only told to pause, so it does not start once prepared.
        // Clearing isPlaying makes the prepared listener post the pause event.
        if (isVideoReady) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
                stopPosition();
                EventBus.getDefault().post(new Events.MediaPauseEvent(node));
            }
        } else if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void seek(int time) {
        if (isVideoReady) {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(time);
                loading.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void start() {
        if (node.isMediahome() || node.isThirdPartyMediaServer())
            GlobalSettings.getInstance().increaseRemoteStreamingTimes();
    }

    @Override
    public void clear() {
        stop();
    }

    @Override
    public void stop() {
        isPlaying = false;
        isPausePlaying = false;
        isVideoReady = false;
        stopPosition();
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stopPlayback();
                mediaPlayer.release(true);
                mediaPlayer.stopBackgroundPlay();
                mediaPlayer.setVisibility(View.GONE);
                sendStopM3U8();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loading.setVisibility(View.GONE);
        playButton.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void show() {
        if (isVideoReady) {
            if (isPausePlaying) {
                RenderSettings.Quality newQuality = RenderSettings.getInstance().getQuality();
                RenderSettings.Transcoding newTrans = RenderSettings.getInstance().getTranscoding();
                if (newQuality == currentQuality && newTrans == currentTrans) {
                    play();
                } else {
                    EventBus.getDefault().post(new Events.MediaPauseEvent(node));
                    EventBus.getDefault().post(new Events.MediaPositionEvent(node, 0));
                    stop();
                    play();
                }
            }
        } else if (isPausePlaying && mediaPlayer != null) {
            // Paused by hide() before preparation: the player is told to start again.
            isPlaying = true;
            mediaPlayer.start();
        }
        isPausePlaying = false;
    }

    @Override
    public void hide() {
        if (isPlaying){
            pause();
            isPausePlaying = true;
        }
        currentQuality = RenderSettings.getInstance().getQuality();
        currentTrans = RenderSettings.getInstance().getTranscoding();
    }

    @Override
    public void showNextView() {

    }

    /**
     * Does nothing until setNode() has run; media-home nodes with a thumbnail URL get a fixed
     * thumbnail width.
     */
    protected void setupView(){
        if (node == null) return;
        if (node.isMediahome() && node.mediaData.thumbnailUrl != null)
        {
            ViewGroup.LayoutParams lp = imageView.getLayoutParams();
            lp.width = getResources().getDimensionPixelSize(R.dimen.mh_video_thumbnail_size);
            imageView.setLayoutParams(lp);
        }
        ImageLoader.getInstance().displayImage(node.mediaData.thumbnailUrl, imageView);
    }

    @Override
    public void setRenderer(IRenderControl render) {
    }
    /**
     * Starts from the node's own URL. For media-home and third-party server nodes,
     * choosePlayableUrl() picks a resource matching localProtocolInfo; a null list or an index out
     * of range, such as -1, keeps the default URL.
     */
    protected Uri getMediaUri() {
        Uri uri = Uri.parse(node.getMediaUrl());
        if (node.isMediahome()|| node.isThirdPartyMediaServer()) {
            int index = RenderSettings.getInstance().choosePlayableUrl(localProtocolInfo, node.mediaData);
            if (node.mediaData.resources != null && index >= 0 && index < node.mediaData.resources.size())
                uri = Uri.parse(node.mediaData.resources.get(index).mediaUrl);
        }
        return uri;
    }

    /**
     * Returns null when the node's server is not an SmbServer or when building the SmbFile throws.
     */
    private IjkMediaDataSource getSmbMediaDataSource() {
        IBrowsing ibrowser = DeviceManager.getBrowser(node.mediaData.serverId);
        if (ibrowser instanceof SmbServer) {
            try {
                SmbServer smbServer = (SmbServer) ibrowser;
                SmbFile smbFile = new SmbFile(node.mediaData.mediaUrl, smbServer.getCIFSContext());
                return new IjkMediaDataSource(smbFile);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * A prepared player is simply restarted. Otherwise this sets the source, installs the
     * completion, error, prepared and seek listeners, requests start and shows the spinner until
     * preparation finishes.
     */
    protected void setupMediaPlayer(){

        if (isVideoReady) {
            try {
                mediaPlayer.start();
            } catch (Exception ex) {
                ex.printStackTrace();
                EventBus.getDefault().post(new Events.MediaErrorEvent(node, false, Events.ErrorType.Unknow, localProtocolInfo));
            }
            return;
        }
        isVideoReady = false;
        try {
            Uri uri = getMediaUri();
            playUrl = uri.toString();
            Log4j.debug("setDataSource " + playUrl);
            // The prefix check ignores case; smb URLs are read through an IjkMediaDataSource over
            // the server's CIFS context, and all others go to the player by URI.
            if (playUrl.toLowerCase().startsWith("smb://")) {
                mediaPlayer.setDataSource(uri, getSmbMediaDataSource());
            } else {
                mediaPlayer.setVideoURI(uri);
            }
        }
        catch (Exception ex){
            ex.printStackTrace();
            EventBus.getDefault().post(new Events.MediaErrorEvent(node, false, Events.ErrorType.Unknow, localProtocolInfo));
            return;
        }

        mediaPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            public void onCompletion(IMediaPlayer mp) {
                // stop() has already cleared isVideoReady, so getVideoDuration() here falls back
                // to the duration string stored on the node, which an earlier call may have filled
                // from the player.
                stop();
                EventBus.getDefault().post(new Events.MediaPositionEvent(node, getVideoDuration()));
                EventBus.getDefault().post(new Events.MediaFinishEvent(node));
            }
        });

        mediaPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            public boolean onError(IMediaPlayer mediaPlayer, int framework_err, int impl_err) {
                stop();
                Events.ErrorType type = Events.ErrorType.Unknow;
                // Only these two code pairs are reported as I/O errors; every other pair is
                // reported as Unknow. Returning true marks the error as handled.
                if ((framework_err == 1 && impl_err == -1004)
                        || (framework_err == 261 && impl_err == -1003))
                    type = Events.ErrorType.Error_IO;
                EventBus.getDefault().post(new Events.MediaErrorEvent(node, false, type, localProtocolInfo));
                return true;
            }
        });

        mediaPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            public void onPrepared(IMediaPlayer mp) {
                isVideoReady = true;
                loading.setVisibility(View.GONE);
                setSurfaceSize(viewWidth, viewHeight);
                mediaPlayer.setVisibility(View.VISIBLE);
                // The thumbnail stays visible for one second after preparation before the video
                // surface is left uncovered.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imageView.setVisibility(View.GONE);
                    }
                }, 1000);
                // When pause() ran before preparation, isPlaying is false here, so a pause event
                // is posted instead of a start event.
                if (isPlaying) {
                    EventBus.getDefault().post(new Events.MediaStartEvent(node, getVideoDuration(), true));
                    EventBus.getDefault().post(new Events.MediaPositionEvent(node, mediaPlayer.getCurrentPosition(), true));
                    startPosition();
                }
                else {
                    EventBus.getDefault().post(new Events.MediaPauseEvent(node));
                }
            }
        });

        mediaPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            public void onSeekComplete(IMediaPlayer mp) {
                loading.setVisibility(View.GONE);
            }
        });
        try {
            // Start is requested before the prepared callback, which is why pause() and show()
            // also act on the player while isVideoReady is still false.
            mediaPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            EventBus.getDefault().post(new Events.MediaErrorEvent(node, false, Events.ErrorType.Unknow, localProtocolInfo));
            return;
        }
        loading.setVisibility(View.VISIBLE);
        // Media-home nodes show the surface at once instead of waiting for the prepared listener.
        if (node.isMediahome()){ // for media home
            setSurfaceSize(viewWidth, viewHeight);
            mediaPlayer.setVisibility(View.VISIBLE);
        }
    }

    private void setSurfaceSize(int w, int h) {

    }

    /**
     * Keeps at most one tick pending: any earlier one is cancelled first. Each tick clears the
     * field before calling back in, so stopPosition() does not try to remove the runnable that is
     * currently running.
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

        if (isVideoReady && mediaPlayer != null) {
            EventBus.getDefault().post(new Events.MediaPositionEvent(node, mediaPlayer.getCurrentPosition()));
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
     * When the node has no positive duration, the player's millisecond duration is written back as
     * unpadded h:m:s; for example, 3723500 ms gives 3723 s and "1:2:3". A positive player duration
     * is returned, otherwise the parsed node duration.
     */
    protected int getVideoDuration() {
        int duration = 0;
        if (isVideoReady && mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
            if ((int)CommonUtils.durationToLong(node.mediaData.duration) <= 0) {
                int totalSecs = duration / 1000;
                int hours = totalSecs / 3600;
                int mins = (totalSecs % 3600) / 60;
                int secs = (totalSecs % 60);
                node.mediaData.duration = hours + ":" + mins + ":" + secs;
            }
        }
        return (duration > 0) ? duration : (int)CommonUtils.durationToLong(node.mediaData.duration);
    }

    protected float getVideoProportion(){
        int actualVideoWidth =  node.mediaData.width;
        int actualVideoHeight = node.mediaData.height;
        // The drawable's size is used only when both metadata dimensions are non-positive; a zero
        // height then leaves the ratio at 1, while 1920x1080 gives about 1.78.
        if (actualVideoHeight <= 0 && actualVideoWidth <= 0 && imageView.getDrawable() != null) {
            actualVideoWidth = imageView.getDrawable().getIntrinsicWidth();
            actualVideoHeight =  imageView.getDrawable().getIntrinsicHeight();
        }
        float videoProportion = 1;
        if (actualVideoHeight != 0)
            videoProportion = (float) actualVideoWidth / (float) actualVideoHeight;
        return videoProportion;
    }

    protected void sendStopM3U8() {
        // Only URLs ending in .m3u8, in any case, trigger the stop request; stop() calls this
        // while the player is non-null.
        if (playUrl != null && playUrl.toLowerCase().endsWith(".m3u8")) {
            Log4j.debug("sendStopM3U8 : " + playUrl);
            MediaPreviewActivity.sendStopUrl(playUrl);
        }
    }
}
