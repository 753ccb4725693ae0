/*
 * Shows one audio item's artist, album, thumbnail, target device and play-mode button, and drives
 * playback of that item on a remote renderer through IRenderControl. setNode, setNextNode and
 * setRenderer must be called before the view is attached, because onAttachedToWindow runs
 * setupView, which reads both the node and the renderer. play() either loads the item through
 * playto or resumes an item that is already loaded. The renderer reports back through the
 * RenderCallback methods, which update isAudioReady and renderState and post media events on
 * EventBus. Elapsed streaming time is measured from mTimeMillsWhenPlay and added to SharedData on
 * stop, detach and UPnP clear.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obtazo.commonandroid.SharedData;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;
import com.obtazo.nmh.streamingapp.common.Events;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.smb.SmbServerManager;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.PreviewOption;
import com.obtazo.nmh.streaminglib.RenderCallback;
import com.obtazo.nmh.streaminglib.RenderState;
import com.obtazo.nmh.streaminglib.ResultState;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpRenderer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.log4j.Logger;

public class AudioRemoteFragment extends LinearLayout implements MediaPreviewActivity.PreviewPage, RenderCallback {
    /**
     * Compared with raw MotionEvent coordinates, which are in pixels, so the swipe threshold does
     * not scale with screen density.
     */
    private static final float MaxDistance = 300; // Minimum upward swipe distance that starts a drag.

    private static Logger Log4j = Logger.getLogger(AudioRemoteFragment.class);
    protected TextView imageTextView;
    protected ImageView imageView;
    protected TextView titleTextView;
    protected View loading;
    /**
     * Item shown and played; setupView and playto do nothing while it is null.
     */
    protected MediaNode node;
    /**
     * Item queued on the renderer as the next track, at most once, by setNextItemToDevice.
     */
    MediaNode mNextNode;
    protected TextView musicDeviceTextview;
    protected ImageButton playModeButton;
    protected IRenderControl renderControl;
    /**
     * Whether playback is wanted; durationAvailable only posts a start event when this is true,
     * and show only restarts playback when it is true.
     */
    protected boolean isPlaying = false;
    /**
     * True once the renderer has the item loaded (set by durationAvailable or showNextView);
     * pause, seek, stop and position reporting are ignored until then.
     */
    protected boolean isAudioReady = false;
    /**
     * Start of the current streaming interval; each accounting point adds now minus this value to
     * SharedData and then resets it to now, so no interval is counted twice.
     */
    private long mTimeMillsWhenPlay = System.currentTimeMillis();
    /**
     * Duration reported with MediaStartEvent, taken from the renderer callback or parsed from the
     * item's metadata.
     */
    protected int audioDuration = 0;
    protected RenderSettings.PlayMode playMode = RenderSettings.PlayMode.NormalPlayback;
    /**
     * Transcoding setting captured by setNode and hide; show compares it with the current setting
     * to detect a change made while the page was hidden.
     */
    protected RenderSettings.Transcoding currentTrans = RenderSettings.Transcoding.Auto;
    /**
     * Last state from stateUpdated; play checks it so an item that is still TRANSITIONING is not
     * loaded a second time.
     */
    private RenderState renderState = RenderState.STOPPED;
    /**
     * Last position from positionChanged, included when a playback failure is logged.
     */
    private int currentPosition;

    // following variable is used by drag drop feature.
    protected Handler handler = new Handler();
    private float mStartY = 0;
    private float mStartX = 0;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or when the drag fires, so each gesture posts at
     * most one drag event.
     */
    private boolean mIsSendMoveEvent = false;

    /**
     * Posted through the handler by the touch listener, so the drag event goes out after the
     * current touch dispatch has returned.
     */
    protected Runnable longPress = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new Events.StartDragEvent(ItemType.AudioItem));
        }
    };
    /**
     * One-shot guard for setNextItemToDevice; it is cleared only after the auto-play check passes.
     */
    boolean isFirstSetNextItem = true;

    /**
     * Bitmap size cached by getDragDropThumbnail and read by getDragDropStartPoint; while either
     * is zero the start point stays at the origin.
     */
    private int thumbnailHeight = 0;
    private int thumbnailWidth = 0;
    Context mContext;

    public AudioRemoteFragment(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.fragment_audiopreview, this);

        loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        boolean isHD = false;

        Resources res = getResources();
        if (res != null) {
            Configuration cfg = res.getConfiguration();
            if (cfg != null) {
                isHD = cfg.screenWidthDp >= 600; // 7 inch tablet
            }
        }

        LinearLayout.LayoutParams lp;
        // 20dp converted to pixels for the current display density.
        int marginAboveMediaName = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        int screenWidth = MainApplication.getInstance().getScreenWidth();
        if (isHD) {
            // On screens at least 600dp wide, sizes are computed from two thirds of the screen
            // width.
            screenWidth = screenWidth * 2 / 3;
        }

        // The square thumbnail is three quarters of the width. For example, a width of 1080 gives
        // a box of 270, an 810x810 image and a 20dp top margin. An HD width of 1800 becomes 1200,
        // giving a box of 300, a 900x900 image and a top margin of 300.
        int musicBoxSize = screenWidth / 4;
        FrameLayout imageContainer = (FrameLayout) findViewById(R.id.thumbnailView);
        lp = new LinearLayout.LayoutParams(musicBoxSize * 3, musicBoxSize * 3);
        if (isHD) {
            lp.topMargin = musicBoxSize;
        } else {
            lp.topMargin = marginAboveMediaName;
        }
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        imageContainer.setLayoutParams(lp);

        // a single-finger upward swipe on the thumbnail starts drag and drop
        imageContainer.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP: {
                            mIsSendMoveEvent = false;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (mIsSendMoveEvent) {
                                float deltaY = mStartY - event.getY();
                                float deltaX = mStartX - event.getX();
                                // The move must be more than three times as vertical as
                                // horizontal. A pure vertical move divides by zero and gives
                                // Infinity, which passes; no movement at all gives NaN, which
                                // fails. For example, deltaY 320 and deltaX 50 give 6.4, and 320
                                // is above 300, so the drag fires.
                                if (Math.abs(deltaY) / Math.abs(deltaX) > 3) {
                                    // A positive deltaY means the finger moved up, because y grows
                                    // downward; a second finger on the screen blocks the drag.
                                    if (deltaY > MaxDistance && event.getPointerCount() == 1) {
                                        mIsSendMoveEvent = false;
                                        handler.postDelayed(longPress, 0);
                                    }
                                }
                            }
                            break;
                        }
                        case MotionEvent.ACTION_DOWN: {
                            mStartY = event.getY();
                            mStartX = event.getX();
                            mIsSendMoveEvent = true;
                            break;
                        }
                    }
                }

                // Consuming every event, including ACTION_DOWN, is what makes the container
                // receive the later MOVE and UP events of the gesture.
                return true;
            }
        });

        imageView = (ImageView) findViewById(R.id.musicThumbnail);
        imageTextView = (TextView) findViewById(R.id.musicTextViewNoThumbnail);
        titleTextView = (TextView) findViewById(R.id.musicTitleTextview);

        playModeButton = (ImageButton) findViewById(R.id.btnPlayMode);
        musicDeviceTextview = (TextView) findViewById(R.id.musicDeviceTextview);

        playModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cycles Normal, then RepeatOne, then Random, then back to Normal, updating the
                // icon, and then stores the new mode in RenderSettings.
                switch (playMode) {
                    case NormalPlayback:
                        playMode = RenderSettings.PlayMode.RepeatOnePlayback;
                        playModeButton.setBackgroundResource(R.drawable.tableview_music_repeatone);
                        break;
                    case RepeatOnePlayback:
                        playMode = RenderSettings.PlayMode.RandomPlayback;
                        playModeButton.setBackgroundResource(R.drawable.tableview_music_shuffle);
                        break;
                    case RandomPlayback:
                        playMode = RenderSettings.PlayMode.NormalPlayback;
                        playModeButton.setBackgroundResource(R.drawable.tableview_music_repeat);
                        break;
                }

                RenderSettings.getInstance().setPlayMode(playMode);
            }
        });

        currentPosition = 0;
    }

    /**
     * Runs on each PLAYING state. It hands mNextNode to the renderer only while the host activity
     * reports auto-play. When auto-play is off the flag stays set, so a later PLAYING state checks
     * again.
     */
    private void setNextItemToDevice() {
        if (!isFirstSetNextItem || mNextNode == null) {
            return;
        }

        boolean isAutoPlay = false;
        if (mContext instanceof MediaPreviewActivity) {
            isAutoPlay = ((MediaPreviewActivity) mContext).getIsAutoPlay();
        }
        if (!isAutoPlay) {
            return;
        }

        isFirstSetNextItem = false;

        PreviewOption option = new PreviewOption();
        // Picks the resource of the next item that matches the renderer's protocol info.
        option.resIndex = RenderSettings.getInstance().choosePlayableUrl(
                renderControl.getProtocolInfo(), mNextNode.mediaData);

        renderControl.setNextItem(mNextNode.mediaData, option);
    }

    @Override
    public void setNode(MediaNode node) {
        this.node = node;
        // The play mode and transcoding setting are refreshed per node, so show compares against
        // the transcoding value in effect when this node was assigned.
        playMode = RenderSettings.getInstance().getPlayMode();
        currentTrans = RenderSettings.getInstance().getTranscoding();
    }

    @Override
    public void setNextNode(MediaNode node) {
        mNextNode = node;
    }


    @Override
    public void setRenderer(IRenderControl renderControl) {
        this.renderControl = renderControl;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Requires node and renderer to be set already; setupView returns early only when node is
        // null.
        setupView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching ends the current streaming interval.
        SharedData.getInstance().AddStreamingDuration(System.currentTimeMillis() - mTimeMillsWhenPlay);
        mTimeMillsWhenPlay = System.currentTimeMillis();
        loading.setVisibility(View.GONE);
    }

    @Override
    public void play() {
        isPlaying = true;
        mTimeMillsWhenPlay = System.currentTimeMillis();

        SPUtility.logEvent4PlayStart(node, renderControl, "Music");

        // On the first play, or after stop cleared readiness, the item is loaded through playto.
        // While the renderer is TRANSITIONING, or once the item is ready, it only resumes and
        // announces the start.
        if (!isAudioReady && (renderState != RenderState.TRANSITIONING)) {
            playto();
        } else {
            renderControl.play();
            EventBus.getDefault().post(new Events.MediaStartEvent(node, audioDuration));
        }
    }

    @Override
    public void nextItemPrepared(String currentUri) {
        Log4j.debug("nextItemPrepared currentUri = " + currentUri);
        // Marks the finish event as a transition to the already queued next item, not as the end
        // of playback.
        Events.MediaFinishEvent event = new Events.MediaFinishEvent(node);
        event.mIsNextItemStarting = true;
        EventBus.getDefault().post(event);
    }

    @Override
    public void pause() {
        isPlaying = false;
        // A pause before the item is loaded only clears isPlaying; the renderer is not told.
        if (isAudioReady && renderControl != null) {
            renderControl.pause();
            EventBus.getDefault().post(new Events.MediaPauseEvent(node));
        }
    }

    @Override
    public void seek(int position) {
        if (isAudioReady && renderControl != null) {
            renderControl.seek(position);
        }
    }

    @Override
    public void showNextView() {

        // Treats the item as already loaded on the renderer: it re-registers this page for
        // callbacks and takes the duration from the metadata string without calling setItem.
        if (renderControl != null && node != null) {
            renderControl.setCallback(this);
        }

        isAudioReady = true;
        audioDuration = (int) CommonUtils.durationToLong(node.mediaData.duration);
    }

    @Override
    public void start() {
        // Restarts the timing interval, shows the global play mode on the button, and counts one
        // more remote streaming session.
        mTimeMillsWhenPlay = System.currentTimeMillis();
        playMode = RenderSettings.getInstance().getPlayMode();

        switch (playMode) {
            case NormalPlayback:
                playModeButton.setBackgroundResource(R.drawable.tableview_music_repeat);
                break;
            case RepeatOnePlayback:
                playModeButton.setBackgroundResource(R.drawable.tableview_music_repeatone);
                break;
            case RandomPlayback:
                playModeButton.setBackgroundResource(R.drawable.tableview_music_shuffle);
                break;
        }

        GlobalSettings.getInstance().increaseRemoteStreamingTimes();
    }

    @Override
    public void clear() {
        // Only UPnP renderers are reset here and have their time recorded; for any other renderer,
        // clear does nothing.
        if (renderControl != null && renderControl instanceof UpnpRenderer) {
            UpnpRenderer upnpRenderer = (UpnpRenderer) renderControl;
            upnpRenderer.stopTimerAndReset();
            SharedData.getInstance().AddStreamingDuration(System.currentTimeMillis() - mTimeMillsWhenPlay);
            mTimeMillsWhenPlay = System.currentTimeMillis();
        }


    }

    @Override
    public void stop() {
        isPlaying = false;
        SharedData.getInstance().AddStreamingDuration(System.currentTimeMillis() - mTimeMillsWhenPlay);
        mTimeMillsWhenPlay = System.currentTimeMillis();
        // Clearing isAudioReady makes the next play go through playto and load the item again.
        if (isAudioReady && renderControl != null) {
            renderControl.stop();
            isAudioReady = false;
        }
    }

    /**
     * Like stop, but UPnP renderers are not sent a stop command. It is used from stateUpdated on
     * errors and on STOPPED.
     */
    public void stopRender() {
        SharedData.getInstance().AddStreamingDuration(System.currentTimeMillis() - mTimeMillsWhenPlay);
        mTimeMillsWhenPlay = System.currentTimeMillis();
        isPlaying = false;
        if (isAudioReady && renderControl != null) {

            // UPnP renderers are not sent a stop command here
            boolean isNormalRenderer = !(renderControl instanceof UpnpRenderer);

            if (isNormalRenderer) {
                renderControl.stop();
            }

            isAudioReady = false;
        }
    }

    @Override
    public void show() {

        // When the transcoding setting changed while the page was hidden, playback restarts from
        // position 0. Because stop clears isAudioReady, play then reloads the item through playto
        // with a newly chosen resource, unless the renderer is TRANSITIONING.
        if (RenderSettings.getInstance().getTranscoding() != currentTrans
                && isPlaying) {
            EventBus.getDefault().post(new Events.MediaPauseEvent(node));
            EventBus.getDefault().post(new Events.MediaPositionEvent(node, 0));
            stop();
            play();
        }
        this.setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        currentTrans = RenderSettings.getInstance().getTranscoding();
        this.setVisibility(GONE);
    }


    protected void setupView() {
        if (node == null) {
            return;
        }

        String artist = null;
        String album = null;

        // A missing or empty artist or album falls back to the localized unknown string.
        if (node.mediaData.artist != null && !node.mediaData.artist.isEmpty()) {
            artist = node.mediaData.artist;
        } else {
            artist = getResources().getString(R.string.unknown);
        }

        if (node.mediaData.album != null && !node.mediaData.album.isEmpty()) {
            album = node.mediaData.album;
        } else {
            album = getResources().getString(R.string.unknown);
        }

        titleTextView.setText(artist + " - " + album);

        String thumbnailUrl = node.mediaData.thumbnailUrl;
        boolean isImage = (thumbnailUrl != null && !thumbnailUrl.isEmpty());

        if (isImage) {
            // Demo tracks use a bundled drawable instead of loading their URL.
            if (thumbnailUrl.startsWith("demoaudio://"))  // demo music
            {
                imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.thumb_demo_music));
            } else {
                // No memory or disk caching; RGB_565 halves bitmap memory compared with ARGB_8888.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .considerExifParams(true)
                        .cacheInMemory(false)
                        .cacheOnDisk(false)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();

                ImageLoader.getInstance().displayImage(thumbnailUrl, imageView, options);
            }

            imageTextView.setText("");
            imageView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the image's space in the layout while the text placeholder shows
            // artist and album on two lines.
            imageView.setVisibility(View.INVISIBLE);
            imageTextView.setText(artist + "\n" + album);
        }

        // set device name
        String deviceName = getResources().getString(R.string.starting_playback_on_device_name);
        // The escaped brackets make the regex match the literal [DEVICE_NAME] placeholder.
        deviceName = deviceName.replaceAll("\\[DEVICE_NAME\\]", renderControl.getName());
        musicDeviceTextview.setText(deviceName);
        musicDeviceTextview.setVisibility(View.VISIBLE);

        switch (playMode) {
            case NormalPlayback:
                playModeButton.setBackgroundResource(R.drawable.tableview_music_repeat);
                break;
            case RepeatOnePlayback:
                playModeButton.setBackgroundResource(R.drawable.tableview_music_repeatone);
                break;
            case RandomPlayback:
                playModeButton.setBackgroundResource(R.drawable.tableview_music_shuffle);
                break;
        }
    }

    /**
     * Clears readiness and registers this page for callbacks, then chooses the resource on the
     * calling thread. Metadata loading runs on the io scheduler and setItem runs on the main
     * thread. Readiness returns through durationAvailable or stateUpdated.
     */
    protected void playto() {
        if (renderControl != null && node != null) {
            isAudioReady = false;
            renderControl.setCallback(this);


            final PreviewOption option = new PreviewOption();
            // choose proper resource
            option.resIndex = RenderSettings.getInstance().choosePlayableUrl(
                    renderControl.getProtocolInfo(), node.mediaData);

            Observable.create(new ObservableOnSubscribe<Boolean>() {
                @Override
                public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                    // SMB items without a duration get their metadata filled in before setItem;
                    // every path emits true.
                    if (node.isSmbServer()) {
                        if (TextUtils.isEmpty(node.mediaData.duration)) {
                            SmbServerManager.getInstance().fillMusicMetadata(node.mediaData);
                        }
                        e.onNext(true);
                    } else {
                        e.onNext(true);
                    }
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Boolean>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Boolean aBoolean) {
                            if (aBoolean) {
                                renderControl.setItem(node.mediaData, option);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        }
    }

    @Override
    public Bitmap getDragDropThumbnail() {
        Drawable drawable = imageView.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap thumbnail = ((BitmapDrawable) drawable).getBitmap();
        if (thumbnail != null) {
            thumbnailHeight = thumbnail.getHeight();
            thumbnailWidth = thumbnail.getWidth();
        }
        return thumbnail;
    }

    @Override
    public PointF getDragDropStartPoint() {
        PointF startPoint = new PointF(0, 0);
        if (thumbnailHeight > 0 && thumbnailWidth > 0) {
            float frameWidth = imageView.getWidth();
            if (thumbnailHeight > thumbnailWidth) {
                float reduceRatio = (float) thumbnailWidth / thumbnailHeight;
                startPoint.x = frameWidth * (1 - reduceRatio) / 2;
            } else if (thumbnailHeight < thumbnailWidth) {
                float reduceRatio = (float) thumbnailHeight / thumbnailWidth;
                startPoint.y = frameWidth * (1 - reduceRatio) / 2;
            }
        }
        return startPoint;
    }

    @Override
    public void positionChanged(long currentTime) {
        // Positions that arrive before the item is ready are dropped.
        if (isAudioReady) {
            EventBus.getDefault().post(new Events.MediaPositionEvent(node, (int) currentTime));
            currentPosition = (int) currentTime;
        }
    }

    @Override
    public void stateUpdated(RenderState state, ResultState resultState) {
        renderState = state;
        // A null result also counts as an error; it is reported but not logged as a failure,
        // because it has no ordinal.
        boolean isError = (resultState != ResultState.Success);
        if (isError) {
            stopRender();
            if (resultState != null) {
                SPUtility.logEvent4PlayFailed(resultState.ordinal(), node, currentPosition);
            }
            Events.ErrorType errorType = Events.ErrorType.Unknow;
            // Only a render limitation gets its own error type; every other failure is reported as
            // Unknow.
            if (resultState == ResultState.Error_LimitationOfRender)
                errorType = Events.ErrorType.Error_LimitationOfRender;
            EventBus.getDefault().post(new Events.MediaErrorEvent(node, true, errorType, renderControl.getProtocolInfo()));
        } else {
            // PLAYING queues the next item once and announces the start. STOPPED is treated as the
            // natural end: success is logged, rendering stops and a finish event is posted.
            if (state == RenderState.PLAYING) {
                setNextItemToDevice();
                EventBus.getDefault().post(new Events.MediaStartEvent(node, audioDuration));
            } else if (state == RenderState.PAUSE) {
                EventBus.getDefault().post(new Events.MediaPauseEvent(node));
            } else if (state == RenderState.STOPPED) {
                SPUtility.logEvent4PlaySucceed(node);

                stopRender();
                EventBus.getDefault().post(new Events.MediaFinishEvent(node));
            }
        }
    }

    @Override
    public void durationAvailable(long duration) {
        // The item counts as loaded once a duration is known; a start event follows only if
        // playback was requested.
        isAudioReady = true;
        audioDuration = (int) duration;
        if (isPlaying) {
            EventBus.getDefault().post(new Events.MediaStartEvent(node, audioDuration));
        }
    }

    @Override
    public void setViewPager(ViewPager pager) {
    }

}
