/*
 * Shows one audio item as a page in a media preview: a square cover image or artist and album
 * text, a title line, a play-mode button, and an upward-swipe gesture that starts a drag. Playback
 * runs through a single Android MediaPlayer built lazily by setupMediaPlayer, whose data source is
 * set on an IO thread and which is prepared asynchronously on the main thread. play, pause, stop
 * and the audio-focus listener share the isPlaying, isAudioReady and focus-request flags, so a
 * play call made before preparation finishes is carried out by the prepared callback. Progress,
 * start, pause, finish and error states are posted to the EventBus, with a position event about
 * once a second while playing.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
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

import com.google.android.gms.ads.AdView;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.Events;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.smb.SmbServer;
import com.obtazo.nmh.streamingapp.smb.SmbServerManager;
import com.obtazo.nmh.streamingapp.smb.iobridge.bmds.BufferedMediaDataSource;
import com.obtazo.nmh.streamingapp.smb.iobridge.bmds.SmbUtil;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.ItemType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

public class AudioFragment extends LinearLayout implements MediaPreviewActivity.PreviewPage {
    /**
     * log4j logger; here it records each data source URL and each playlist stop notice.
     */
    private static Logger Log4j = Logger.getLogger(AudioFragment.class);
    protected TextView titleTextView;
    protected ImageView imageView;
    protected TextView imageTextView;
    protected View loading;
    protected ImageButton playModeButton;
    protected boolean isPlaying = false;
    protected boolean isAudioReady = false;
    protected MediaPlayer mediaPlayer;
    /**
     * Last polled playback position in whole seconds; it is passed to the failure log when the
     * player reports an error.
     */
    private int currentPosition;
    protected String playUrl;
    protected MediaNode node;
    protected Handler handler = new Handler();
    protected Runnable runnable;
    protected RenderSettings.PlayMode playMode = RenderSettings.PlayMode.NormalPlayback;
    protected RenderSettings.Transcoding currentTrans = RenderSettings.Transcoding.Auto;
    /**
     * Minimum upward travel, in touch pixels, before a swipe on the cover counts as a drag start.
     */
    private final static float MaxDistance = 300;
    /**
     * Posted to the handler by the swipe gesture so the drag-start event goes out from the
     * handler's queue rather than inside the touch callback.
     */
    protected Runnable longPress = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new Events.StartDragEvent(ItemType.AudioItem));
        }
    };
    private float mStartY = 0.0f;
    private float mStartX = 0.0f;
    private boolean mIsSendMoveEvent = false;
    /**
     * True while no focus request is pending or held; initAudioManager asks for focus only when it
     * is set and then clears it, and abandonAudioFocus and a permanent loss set it again.
     */
    boolean isNeedToAddFocusChangeListener = true;
    AudioManager mAudioManager = null;
    /**
     * Set only on a transient focus loss, so that regaining focus resumes playback; a permanent
     * loss clears it.
     */
    boolean canResumePlayback = false;
    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // A transient loss pauses and remembers to resume, a permanent loss pauses and gives
            // focus up for good until the next play request, and a duck request leaves playback
            // unchanged.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (canResumePlayback)
                        play();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (mAudioManager != null)
                        mAudioManager.abandonAudioFocus(audioFocusChangeListener);
                    canResumePlayback = false;
                    pause();
                    isNeedToAddFocusChangeListener = true;
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    canResumePlayback = true;
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Pixel size of the last bitmap returned by getDragDropThumbnail; both stay zero until a
     * bitmap has been seen, and getDragDropStartPoint then returns the origin.
     */
    private int thumbnailHeight = 0;
    private int thumbnailWidth = 0;

    public AudioFragment(Context context) {
        super(context);

        init();
    }

    /**
     * Inflates the layout, sizes the cover frame as a square, and wires the swipe gesture and the
     * play-mode button.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_audiopreview, this);

        loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        // A screen at least 600dp wide is treated as a tablet, where the cover is based on two
        // thirds of the screen width instead of the full width.
        boolean isTablet = false;
        Resources res = getResources();
        if (res != null) {
            Configuration config = res.getConfiguration();
            if (config != null) {
                if (config.screenWidthDp >= 600) {
                    isTablet = true;
                }
            }
        }
        int width = MainApplication.getInstance().getScreenWidth();

        width = isTablet ? width * 2 / 3 : width;

        FrameLayout thumbnailView = (FrameLayout) findViewById(R.id.thumbnailView);
        // Records where a touch starts, then checks each move against it; the listener returns
        // true for every event so the frame consumes the whole gesture.
        thumbnailView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            mStartY = event.getY();
                            mStartX = event.getX();
                            mIsSendMoveEvent = true;
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            if (mIsSendMoveEvent) {
                                float yDistance = mStartY - event.getY();
                                float xDistance = mStartX - event.getX();
                                // Example: start y 800 and current y 450 give yDistance 350; with
                                // x moving by 50 the ratio is 7, so the move counts as a mostly
                                // vertical upward swipe past 300 and posts the drag start once. A
                                // purely vertical move divides by a zero float and gives Infinity,
                                // which also passes the ratio test.
                                float ratio = Math.abs(yDistance) / Math.abs(xDistance);
                                if (ratio > 3 && yDistance > MaxDistance && event.getPointerCount() == 1) {
                                    // Cleared before posting so the same gesture cannot fire the
                                    // drag start twice; only a new ACTION_DOWN arms it again.
                                    mIsSendMoveEvent = false;
                                    handler.postDelayed(longPress, 0);
                                }
                            }
                            break;
                        }
                        case MotionEvent.ACTION_UP: {
                            mIsSendMoveEvent = false;
                        }
                        default:
                            break;
                    }
                }
                return true;
            }
        });


        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, getResources().getDisplayMetrics());

        // Integer division runs first: a 1080 px phone gets a 810 px square (1080/4*3) 20dp below
        // the top, and a 1200 px tablet uses 800, giving a 600 px square with a 200 px top margin.
        LayoutParams params = new LayoutParams(width / 4 * 3, width / 4 * 3);
        params.topMargin = isTablet ? width / 4 : (int) dp;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        thumbnailView.setLayoutParams(params);

        imageView = (ImageView) findViewById(R.id.musicThumbnail);

        imageTextView = (TextView) findViewById(R.id.musicTextViewNoThumbnail);

        titleTextView = ((TextView) findViewById(R.id.musicTitleTextview));

        playModeButton = (ImageButton) findViewById(R.id.btnPlayMode);
        // Each tap moves through Normal, RepeatOne and Random and back to Normal, swaps the icon
        // to match, and writes the new mode into the shared RenderSettings so other screens see
        // it.
        playModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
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
        AdView mAdView = findViewById(R.id.previewAd);
        mAdView.setVisibility(View.GONE);
    }

    /**
     * Stores the node, starts the background metadata fill, and copies the shared play mode and
     * transcoding setting so setupView and show compare against current values.
     */
    public void setNode(MediaNode node) {
        this.node = node;
        // Fill missing SMB music metadata in the background, then refresh the title
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                // Metadata is fetched only for SMB nodes whose duration string is empty; the
                // emitter then sends true, and false is sent in every case, which the consumer
                // ignores.
                if (AudioFragment.this.node != null && AudioFragment.this.node.isSmbServer()) {
                    if (TextUtils.isEmpty(AudioFragment.this.node.mediaData.duration)) {
                        SmbServerManager.getInstance().fillMusicMetadata(AudioFragment.this.node.mediaData);
                        e.onNext(true);
                    }
                }
                e.onNext(false);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        if (aBoolean) {
                            MediaNode node = AudioFragment.this.node;
                            String artist = node.mediaData.artist != null && !node.mediaData.artist
                                    .isEmpty() ? node.mediaData.artist : getResources().getString(R.string.unknown);
                            String album = node.mediaData.album != null && !node.mediaData.album.isEmpty()
                                    ? node.mediaData.album
                                    : getResources().getString(R.string.unknown);
                            titleTextView.setText(artist + " - " + album);
                        }
                    }
                });

        // currentTrans taken here is the baseline that show compares against to decide whether to
        // restart playback after the transcoding setting changes.
        playMode = RenderSettings.getInstance().getPlayMode();
        currentTrans = RenderSettings.getInstance().getTranscoding();
    }

    /**
     * These preview-page hooks accept their arguments and do nothing for audio pages.
     */
    public void setViewPager(ViewPager pager) {
    }

    public void setRenderer(IRenderControl renderer) {
    }

    public void setNextNode(MediaNode node) {
    }

    public void showNextView() {

    }

    /**
     * Labels and cover are filled when the view joins a window, so setNode must be called before
     * attaching for the title and image to appear.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setupView();
    }

    /**
     * Gives up audio focus and stops the position timer before releasing the player, so no focus
     * callback or timed poll touches a released player.
     */
    @Override
    protected void onDetachedFromWindow() {
        abandonAudioFocus();
        stopPosition();
        super.onDetachedFromWindow();

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        loading.setVisibility(GONE);
    }

    @Override
    public void play() {
        isPlaying = true;

        setupMediaPlayer();

        SPUtility.logEvent4PlayStart(node, null, "Music");

        if (isAudioReady) {
            EventBus.getDefault().post(new Events.MediaStartEvent(node, getAudioDuration(), true));
            if (initAudioManager()) {
                mediaPlayer.start();
                startPosition();
            }
        }
    }

    /**
     * Fetches the system audio service once and requests music-stream focus only when no request
     * is outstanding. When the request is skipped, result keeps its starting value 1, which equals
     * AUDIOFOCUS_REQUEST_GRANTED, so later calls while focus is held report success.
     */
    private boolean initAudioManager() {
        if (mAudioManager == null && getContext() != null) {
            mAudioManager = (AudioManager) getContext().getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
        }
        int result = 1;
        if (isNeedToAddFocusChangeListener) {
            isNeedToAddFocusChangeListener = false;
            result = mAudioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void pause() {
        isPlaying = false;

        if (isAudioReady && mediaPlayer != null) {
            mediaPlayer.pause();
            stopPosition();
            EventBus.getDefault().post(new Events.MediaPauseEvent(node));
        }
    }

    @Override
    public void seek(int position) {
        if (isAudioReady && mediaPlayer != null) {
            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Called when the page becomes the active one: it refreshes the play-mode icon from the shared
     * settings and counts a remote stream for media-home and third-party server nodes.
     */
    @Override
    public void start() {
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
        if (node.isMediahome() || node.isThirdPartyMediaServer()) {
            GlobalSettings.getInstance().increaseRemoteStreamingTimes();
        }
    }

    @Override
    public void clear() {
        stop();
    }

    @Override
    public Bitmap getDragDropThumbnail() {
        // Only a BitmapDrawable yields a bitmap; any other drawable, or none, gives null. The
        // bitmap size is cached for getDragDropStartPoint.
        Bitmap dragDropThumbnail = (imageView.getDrawable() instanceof BitmapDrawable)
                ? ((BitmapDrawable) imageView.getDrawable()).getBitmap() : null;
        if (dragDropThumbnail != null) {
            thumbnailHeight = dragDropThumbnail.getHeight();
            thumbnailWidth = dragDropThumbnail.getWidth();
        }
        return dragDropThumbnail;
    }

    @Override
    public PointF getDragDropStartPoint() {
        PointF pointF = new PointF(0, 0);
        if (thumbnailHeight > 0 && thumbnailWidth > 0) {
            float imageWidth = imageView.getWidth();
            if (thumbnailHeight > thumbnailWidth) {
                pointF.x = imageWidth * (1 - (float) thumbnailWidth / thumbnailHeight) / 2;
            } else if (thumbnailHeight < thumbnailWidth) {
                pointF.y = imageWidth * (1 - (float) thumbnailHeight / thumbnailWidth) / 2;
            }

        }
        return pointF;
    }

    @Override
    public void stop() {
        abandonAudioFocus();
        isPlaying = false;
        isAudioReady = false;

        stopPosition();

        if (mediaPlayer != null) {
            sendStopM3U8();

            mediaPlayer.release();
            mediaPlayer = null;
        }

        loading.setVisibility(GONE);
    }

    @Override
    public void show() {
        if (RenderSettings.getInstance().getTranscoding() != currentTrans) {
            if (isPlaying) {
                EventBus.getDefault().post(new Events.MediaPauseEvent(node));
                EventBus.getDefault().post(new Events.MediaPositionEvent(node, 0));
                stop();
                play();
            }
        }
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        // Remembers the transcoding setting at the moment the page is hidden, for the comparison
        // in show.
        currentTrans = RenderSettings.getInstance().getTranscoding();
        setVisibility(GONE);
    }

    /**
     * Resets the request flag even when no audio manager exists, so the next play call asks for
     * focus again.
     */
    private void abandonAudioFocus() {
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(audioFocusChangeListener);
        }
        isNeedToAddFocusChangeListener = true;
    }

    protected void setupView() {
        if (node == null)
            return;

        // Null or empty artist and album each fall back to the localized unknown string, giving
        // titles such as "Unknown - Album".
        String artist = (node.mediaData.artist != null && !node.mediaData.artist.isEmpty()) ?
                node.mediaData.artist : getResources().getString(R.string.unknown);
        String album = (node.mediaData.album != null && !node.mediaData.album.isEmpty()) ?
                node.mediaData.album : getResources().getString(R.string.unknown);
        titleTextView.setText(artist + " - " + album);

        String thumbnailUrl = node.mediaData.thumbnailUrl;
        if (thumbnailUrl != null && !thumbnailUrl.isEmpty()) {
            // The demo scheme uses a bundled drawable; any other URL is loaded by Universal Image
            // Loader with memory and disk caching off and RGB_565 bitmaps, which use two bytes per
            // pixel.
            if (thumbnailUrl.startsWith("demoaudio://")) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.thumb_demo_music));
            } else {
                DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                        .considerExifParams(true)
                        .cacheInMemory(false)
                        .cacheOnDisk(false)
                        .bitmapConfig(Bitmap.Config.RGB_565)
                        .build();
                ImageLoader.getInstance().displayImage(thumbnailUrl, imageView, defaultOptions);
            }
            imageTextView.setText("");
            imageView.setVisibility(View.VISIBLE);
        } else {
            // Without a thumbnail URL the image view is hidden but keeps its space, and the artist
            // and album are shown on two lines in its place.
            imageView.setVisibility(View.INVISIBLE);
            imageTextView.setText(artist + "\n" + album);
        }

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
     * Starts from the node's own URL; for media-home nodes, RenderSettings picks an index into the
     * node's resources using the formats in localProtocolInfo, and a missing resource list or an
     * out-of-range index keeps the original URL.
     */
    protected Uri getMediaUri() {
        Uri currentURI = Uri.parse(node.getMediaUrl());
        if (node.isMediahome()) {
            int index = RenderSettings.getInstance().choosePlayableUrl(localProtocolInfo, node.mediaData);
            if (node.mediaData.resources != null && index >= 0 && index < node.mediaData.resources.size()) {
                String streamingUrl = node.mediaData.resources.get(index).mediaUrl;
                currentURI = Uri.parse(streamingUrl);
            }
        }
        return currentURI;
    }

    /**
     * Opens the node's SMB path with the CIFS context of the server registered under its serverId;
     * any other kind of browser or any exception while opening yields null.
     */
    private BufferedMediaDataSource getSmbMediaDataSource() {
        IBrowsing broswer = DeviceManager.getBrowser(node.mediaData.serverId);
        if (broswer instanceof SmbServer) {
            SmbFile file = null;
            try {
                file = new SmbFile(node.mediaData.mediaUrl, ((SmbServer) broswer).getCIFSContext());
                return SmbUtil.createBufferedMediaDataSource(file, true);
            } catch (Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Returns at once when a player exists, so repeated play calls reuse the same prepared player;
     * stop and detaching are what clear it.
     */
    protected void setupMediaPlayer() {
        if (mediaPlayer != null)
            return;

        isAudioReady = false;
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {

            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // stop clears isAudioReady, so the duration posted as the final position comes
                // from the stored duration string rather than from the released player.
                stop();

                SPUtility.logEvent4PlaySucceed(node);
                EventBus.getDefault().post(new Events.MediaPositionEvent(node, getAudioDuration()));
                EventBus.getDefault().post(new Events.MediaFinishEvent(node));
            }
        });

        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                stop();
                SPUtility.logEvent4PlayFailed(what, node, currentPosition);
                String url = localProtocolInfo;
                EventBus.getDefault().post(new Events.MediaErrorEvent(node, false,
                        Events.ErrorType.Unknow, url));
                return true;
            }
        });

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Marks readiness and starts playback only when play was requested meanwhile;
                // otherwise listeners are told the item is paused.
                isAudioReady = true;
                loading.setVisibility(GONE);
                if (isPlaying) {
                    EventBus.getDefault().post(new Events.MediaStartEvent(node, getAudioDuration(), true));
                    if (initAudioManager()) {
                        mediaPlayer.start();
                        startPosition();
                    }
                } else {
                    EventBus.getDefault().post(new Events.MediaPauseEvent(node));
                }
            }
        });

        loading.setVisibility(VISIBLE);
        // Resolving the URI and setting the data source, including opening SMB files, run on an IO
        // thread; prepareAsync and the error reporting run on the main thread.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    Uri currentURI = getMediaUri();
                    playUrl = currentURI.toString();
                    Log4j.debug("setDataSource " + playUrl);
                    if (playUrl.toLowerCase().startsWith("smb://")) {
                        mediaPlayer.setDataSource(getSmbMediaDataSource());
                    } else {
                        mediaPlayer.setDataSource(getContext().getApplicationContext(), currentURI);
                    }
                    e.onNext(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    e.onError(ex);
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
                            try {
                                mediaPlayer.prepareAsync();
                            } catch (Exception e) {
                                e.printStackTrace();

                                // Every error event carries localProtocolInfo in its URL slot
                                // rather than the URL that failed.
                                String url = localProtocolInfo;
                                EventBus.getDefault().post(new Events.MediaErrorEvent(node,
                                        false, Events.ErrorType.Unknow, url));
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // The spinner is hidden here because no prepared callback will follow a
                        // failed data-source setup.
                        loading.setVisibility(GONE);

                        String url = localProtocolInfo;
                        EventBus.getDefault().post(new Events.MediaErrorEvent(node,
                                false, Events.ErrorType.Unknow, url));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Cancels any pending poll, then schedules a new one a second later that calls this method
     * again, making a one-second loop that only stopPosition ends. Each run stores the position in
     * seconds but posts it in milliseconds.
     */
    protected void startPosition() {
        stopPosition();

        runnable = new Runnable() {
            @Override
            public void run() {
                // Clearing the field before re-entering means stopPosition at the top of the next
                // run has nothing to cancel.
                runnable = null;
                startPosition();
            }
        };

        if (isAudioReady && mediaPlayer != null) {
            currentPosition = mediaPlayer.getCurrentPosition() / 1000;
            EventBus.getDefault().post(new Events.MediaPositionEvent(node, mediaPlayer.getCurrentPosition()));
        }
        handler.postDelayed(runnable, 1000);
    }

    protected void stopPosition() {
        if (this.runnable != null) {
            handler.removeCallbacks(this.runnable);
            this.runnable = null;
        }
    }

    /**
     * Returns the player's duration in milliseconds when prepared, and also writes it into the
     * node as an unpadded h:m:s string if the stored one is missing, for example 3,725,000 ms
     * gives "1:2:5". When the player is not ready or reports no positive duration, the stored
     * string is converted with CommonUtils instead.
     */
    protected int getAudioDuration() {
        int duration = 0;
        if (isAudioReady && mediaPlayer != null) {
            duration = mediaPlayer.getDuration();
            int durationStored = (int) CommonUtils.durationToLong(node.mediaData.duration);
            if (durationStored <= 0) {
                int hour = (duration / 1000) / 3600;
                int minute = (duration / 1000) % 3600 / 60;
                int second = (duration / 1000) % 60;
                node.mediaData.duration = hour + ":" + minute + ":" + second;
            }
        }

        if (duration <= 0) {
            duration = (int) CommonUtils.durationToLong(node.mediaData.duration);
        }
        return duration;
    }

    /**
     * Only URLs ending in .m3u8, in any letter case, trigger the stop notice through
     * MediaPreviewActivity.
     */
    protected void sendStopM3U8() {
        if (playUrl != null && playUrl.toLowerCase().endsWith(".m3u8")) {
            Log4j.debug("sendStopM3U8 : " + playUrl);
            MediaPreviewActivity.sendStopUrl(playUrl);
        }
    }

    /**
     * Comma-separated UPnP protocolInfo entries listing the MP4, HLS, audio and image formats this
     * player accepts; getMediaUri passes it to choosePlayableUrl when choosing among a media-home
     * node's resources.
     */
    public static final String localProtocolInfo = "http-get:*:video/mp4:*,"
            + "http-get:*:video/vnd.apple.mpegURL:*,"
            +
            "http-get:*:audio/mp3:*,"
            + "http-get:*:audio/aac:*,"
            + "http-get:*:audio/aiff:*,"
            + "http-get:*:audio/wav:*,"
            + "http-get:*:audio/mpeg:*,"
            + "http-get:*:audio/vnd.apple.mpegURL:*,"
            +
            "http-get:*:image/jpg:*,"
            + "http-get:*:image/jpeg:*,"
            + "http-get:*:image/png:*,";
}
