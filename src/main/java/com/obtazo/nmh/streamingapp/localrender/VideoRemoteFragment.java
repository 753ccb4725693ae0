/*
 * Shows a video's thumbnail and a "starting playback on device" message while the video plays on a
 * remote renderer through IRenderControl, and relays that renderer's callbacks to the rest of the
 * app as EventBus events. The host sets the node and renderer first; attaching the view then fills
 * the text and thumbnail from both. play either sends the item to the renderer through playto or
 * resumes it, and the callbacks stateUpdated, positionChanged, durationAvailable and
 * nextItemPrepared update isVideoReady, renderState and currentPosition. Streaming time is summed
 * into SharedData from mTimeMillsWhenPlay, and the mark is reset each time time is added so no
 * span is counted twice.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.obtazo.commonandroid.SharedData;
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

/**
 * A preview page for one video node whose playback happens on another device, so the view only
 * holds a thumbnail plus tap, long-press and pager-scroll handling.
 */
public class VideoRemoteFragment extends LinearLayout implements MediaPreviewActivity.PreviewPage, RenderCallback {
    private static Logger Log4j = Logger.getLogger(VideoRemoteFragment.class);

    /**
     * Last position the renderer reported, kept to spot the first move away from zero.
     */
    private int currentPosition;
    /**
     * Set once the first positive position has been reported and never cleared again in this
     * class, so the "remote start" flag goes out only once per page.
     */
    private boolean isPlayingToRemote;

    public VideoRemoteFragment(Context context) {
        super(context);
        mContext = context;
        init();
    }

    private void init()
    {
        LayoutInflater mInflater = LayoutInflater.from(getContext());
        mInflater.inflate(R.layout.fragment_videoremotepreview, this);
        textView = (TextView) findViewById(R.id.textview);
        imageView = (ImageView) findViewById(R.id.imageView);
        parentView = findViewById(R.id.parentView);

        // Zoom and rotation are turned off, so the gesture view only handles taps, long presses
        // and the pager's horizontal scroll.
        gestureView = (GestureImageView) findViewById(R.id.gestureView);
        gestureView.getController().getSettings().setRotationEnabled(false);
        gestureView.getController().getSettings().setZoomEnabled(false);
        gestureView.getController().getSettings().setFillViewport(true);
        gestureView.getController().setOnGesturesListener(new GestureController.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                EventBus.getDefault().post(new Events.FullScreenEvent(node, false));
                return false;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // Posting with no delay queues the drag start on the handler's thread, so it runs
                // after this gesture callback has returned.
                handler.postDelayed(longPress, 0);
            }
        });
        currentPosition = 0;
        isPlayingToRemote = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupView();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Adds the time since the last mark to the streaming total and moves the mark: a mark at
        // 10000 ms and a detach at 25000 ms add 15000 ms and leave the mark at 25000.
        SharedData.getInstance().AddStreamingDuration(System.currentTimeMillis() - mTimeMillsWhenPlay);
        mTimeMillsWhenPlay = System.currentTimeMillis();

        super.onDetachedFromWindow();
        imageView.setImageResource(0);
    }

    protected MediaNode node;
    protected View parentView;
    protected ImageView imageView;
    protected GestureImageView gestureView;
    protected IRenderControl renderControl;
    protected TextView textView;
    /**
     * True after showNextView or durationAvailable; playto, stop and stopRender set it back to
     * false, which makes the next play send the item again.
     */
    protected boolean isPlaying = false;
    protected boolean isVideoReady = false;
    protected int videoDuration = 0;
    /**
     * A snapshot of the render settings, taken in setNode and hide, which show compares against to
     * decide whether playback must restart.
     */
    protected RenderSettings.Quality currentQuality = RenderSettings.Quality.High;
    protected RenderSettings.Transcoding currentTrans = RenderSettings.Transcoding.Auto;
    /**
     * The state from the latest stateUpdated callback; play reads it to avoid resending the item
     * while the renderer is TRANSITIONING.
     */
    private RenderState renderState = RenderState.STOPPED;
    private long mTimeMillsWhenPlay = System.currentTimeMillis();
    @Override
    public void setNode(MediaNode mediaNode)
    {
        this.node = mediaNode;
        currentQuality = RenderSettings.getInstance().getQuality();
        currentTrans = RenderSettings.getInstance().getTranscoding();
    }
    @Override
    public void setRenderer(IRenderControl renderControl)
    {
        // A Sonos renderer is never stored, so the earlier renderer (possibly null) stays, and the
        // null-guarded methods and playto then do nothing.
        if (renderControl != null && renderControl.isSonos()) return;

        this.renderControl = renderControl;
    }
    @Override
    public void setViewPager(ViewPager viewPager)
    {
        gestureView.getController().enableScrollInViewPager(viewPager);
    }

    @Override
    public void play() {
        isPlaying = true;

        mTimeMillsWhenPlay = System.currentTimeMillis();
        SPUtility.logEvent4PlayStart(node, renderControl, "Video");

        // When the item is not ready yet and the renderer is not mid-transition, the media is sent
        // fresh; otherwise the renderer is told to resume and a start event is posted at once.
        if(isVideoReady == false && renderState != RenderState.TRANSITIONING) {
            playto();
        }
        else {
            renderControl.play();
            EventBus.getDefault().post(new Events.MediaStartEvent(node, videoDuration));
        }
    }
    @Override
    public void showNextView()
    {
        // Registers this page for callbacks and marks the video ready, with its duration parsed
        // from the node's metadata rather than taken from the renderer.
        if(renderControl != null && node != null) {
            renderControl.setCallback(this);
        }
        isVideoReady = true;
        videoDuration = (int)CommonUtils.durationToLong(node.mediaData.duration);
    }
    @Override
    public void pause() {
        // The flag is cleared even when nothing can be paused, so a later durationAvailable will
        // not post a start event.
        isPlaying = false;
        if(isVideoReady == false || renderControl == null) return;

        renderControl.pause();

        EventBus.getDefault().post(new Events.MediaPauseEvent(node));
    }

    @Override
    public void seek(int position)
    {
        if(isVideoReady == false || renderControl == null) return;
        renderControl.seek(position);
    }

    @Override
    public void start() {
        mTimeMillsWhenPlay = System.currentTimeMillis();
        // Marks the start of timing and counts one more remote streaming session in the global
        // settings.
        GlobalSettings.getInstance().increaseRemoteStreamingTimes();
    }
    @Override
    public void clear() {
        // Only for a UPnP renderer is the elapsed time added to the streaming total here.
        if (renderControl != null && renderControl instanceof UpnpRenderer) {
            SharedData.getInstance().AddStreamingDuration(System.currentTimeMillis() - mTimeMillsWhenPlay);
            mTimeMillsWhenPlay = System.currentTimeMillis();
        }
    }

    @Override
    public void stop() {
        SharedData.getInstance().AddStreamingDuration(System.currentTimeMillis() - mTimeMillsWhenPlay);
        mTimeMillsWhenPlay = System.currentTimeMillis();

        isPlaying = false;
        if(isVideoReady == false || renderControl == null ) return;

        // After stopping, isVideoReady is false, so a later play goes through playto and picks the
        // playable URL again.
        renderControl.stop();
        isVideoReady = false;
    }

    /**
     * Same as stop, except that a UPnP renderer is not sent a stop command; stateUpdated calls
     * this on error and when playback has stopped.
     */
    public void stopRender() {
        SharedData.getInstance().AddStreamingDuration(System.currentTimeMillis() - mTimeMillsWhenPlay);
        mTimeMillsWhenPlay = System.currentTimeMillis();

        isPlaying = false;
        if(isVideoReady == false || renderControl == null ) return;

        if (!(renderControl instanceof UpnpRenderer)) {
            renderControl.stop();
        }
        isVideoReady = false;
    }

    /**
     * Bitmap size cached by getDragDropThumbnail and read by getDragDropStartPoint; while both are
     * zero the start point stays at (0,0).
     */
    private int thumbnailHeight = 0;
    private int thumbnailWidth = 0;
    @Override
    public Bitmap getDragDropThumbnail()
    {
        // Only a BitmapDrawable gives a thumbnail. A null drawable, or any other kind of
        // drawable, returns null.
        if (!(imageView.getDrawable() instanceof BitmapDrawable)) return null;
        BitmapDrawable drawable = ((BitmapDrawable)imageView.getDrawable());
        Bitmap bmp = drawable.getBitmap();

        if(bmp != null) {
            thumbnailHeight = bmp.getHeight();
            thumbnailWidth = bmp.getWidth();
        }
        return bmp;
    }

    @Override
    public PointF getDragDropStartPoint()
    {
        // Works out the top-left corner of the bitmap as if it were scaled to fit the image view
        // and centred, then adds how far the image view is centred inside parentView.
        PointF point = new PointF(0, 0);

        if ((thumbnailWidth > 0) && (thumbnailHeight > 0)) {
            float measureWidth = imageView.getWidth();
            float measureHeight = imageView.getHeight();

            // The axis with the larger scale gets the blank margin. For a 400x300 view and a
            // 200x100 bitmap: 2 < 3, so y = (300 - 400*100/200)/2 = 50. In a 500x300 parent, winX
            // = 50 is added, which gives (50, 50). Equal ratios leave both offsets at 0.
            if (measureWidth / thumbnailWidth < measureHeight / thumbnailHeight) {
                point.y = (measureHeight - (measureWidth * (float)thumbnailHeight / thumbnailWidth)) / 2;
            } else if (measureWidth / thumbnailWidth > measureHeight / thumbnailHeight) {
                point.x = (measureWidth - (measureHeight * (float)thumbnailWidth / thumbnailHeight)) / 2;
            }

            float width = (float)parentView.getWidth();
            float height = (float)parentView.getHeight();

            float winY = (height - measureHeight) / 2;
            if (winY > 0) {
                point.y += winY;
            }

            float winX = (width - measureWidth) / 2;
            if (winX > 0) {
                point.x += winX;
            }
        }

        return point;
    }

    /**
     * Created while the view is being built, so longPress runs on the looper of that thread.
     */
    protected Handler handler = new Handler();

    protected Runnable longPress = new Runnable() {
        public void run() {
            EventBus.getDefault().post(new Events.StartDragEvent(ItemType.VideoItem));
        }
    };

    @Override
    public void show()
    {
        // If settings changed while the page was hidden and it was playing, listeners see a pause
        // and a reset to position 0, then stop and play restart playback so the new quality and
        // transcoding choose the URL.
        if(isPlaying)
        {
            RenderSettings.Quality quality = RenderSettings.getInstance().getQuality();
            RenderSettings.Transcoding transcoding = RenderSettings.getInstance().getTranscoding();

            if(quality != currentQuality || transcoding != currentTrans)
            {
                EventBus.getDefault().post(new Events.MediaPauseEvent(node));
                EventBus.getDefault().post(new Events.MediaPositionEvent(node, 0));
                stop();
                play();
            }
        }
        setVisibility(View.VISIBLE);
    }

    @Override
    public void nextItemPrepared(String currentUri)
    {
        // The renderer has moved on to the queued next item, so a finish event flagged with
        // mIsNextItemStarting tells the host to advance; model names containing "yuntvplayer" in
        // any case are skipped.
        Log4j.debug("nextItemPrepared currentUri = " + currentUri);

        String modelName = renderControl.getModelName();
        if(modelName != null && modelName.toLowerCase().contains("yuntvplayer")) {
            return;
        }

        Events.MediaFinishEvent event = new Events.MediaFinishEvent(node);
        event.mIsNextItemStarting = true;
        EventBus.getDefault().post(event);
    }

    @Override
    public void hide()
    {
        currentQuality = RenderSettings.getInstance().getQuality();
        currentTrans = RenderSettings.getInstance().getTranscoding();
        setVisibility(View.GONE);
    }

    protected void setupView()
    {
        if(renderControl == null) return;
        Resources resources = getResources();
        String text = resources.getString(R.string.starting_playback_on_device_name);
        // The localized string carries a [DEVICE_NAME] placeholder, which is replaced with the
        // renderer's name.
        text = text.replace("[DEVICE_NAME]", renderControl.getName());
        textView.setText(text);

        if (node.isMediahome() && node.mediaData.thumbnailUrl != null) {
            //set the ImageView wider for mediahome video
            ViewGroup.LayoutParams params = imageView.getLayoutParams();
            int dimension = getResources().getDimensionPixelSize(R.dimen.mh_video_thumbnail_size);
            params.width = dimension;
            imageView.setLayoutParams(params);
        }

        // Demo items use a bundled drawable; every other thumbnail URL is handed to ImageLoader to
        // load into the view.
        if(node.mediaData.thumbnailUrl != null && node.mediaData.thumbnailUrl.startsWith("demovideo://")) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.thumb_demo_video));
        } else {
            ImageLoader.getInstance().displayImage(node.mediaData.thumbnailUrl, imageView);
        }
    }

    protected void playto()
    {
        // Clears readiness before sending so the page stays not ready until showNextView or
        // durationAvailable runs.
        if(renderControl == null || node == null) return;
        isVideoReady = false;
        renderControl.setCallback(this);

        final PreviewOption option = new PreviewOption();
        // The resource index is chosen by matching the renderer's protocol info against the node's
        // media entries.
        option.resIndex = RenderSettings.getInstance().choosePlayableUrl(renderControl.getProtocolInfo(), node.mediaData);

        // Retrieve the video metadata of SMB items on an IO thread before setting the item on the renderer.
        Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                if (node.isSmbServer()) {
                    SmbServerManager.getInstance().fillVideoMetadata(node.mediaData);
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
                    public void onNext(Boolean b) {
                        if(b) renderControl.setItem(node.mediaData, option);
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    @Override
    public void positionChanged(long position) {
        // Positions are ignored until the video is ready. For reports 0, 0, 1500, the third posts
        // with the start flag true and later ones post false.
        if(isVideoReady) {
            //first time, remote streaming start
            if (!isPlayingToRemote && currentPosition == 0 && position > 0) {
                isPlayingToRemote = true;
                EventBus.getDefault().post(new Events.MediaPositionEvent(node, (int) position, true));
            } else {
                EventBus.getDefault().post(new Events.MediaPositionEvent(node, (int) position, false));
            }

            currentPosition = (int) position;
        }
    }

    //set the next item to remote render device
    boolean isFirstSetNextItem = true;
    /**
     * Queues the next node on the renderer only when a next node is set and the hosting
     * MediaPreviewActivity has auto play on.
     */
    private void setNextItemToDevice() {
        String modelName = renderControl.getModelName();
        if(modelName != null && modelName.toLowerCase().contains("yuntvplayer")) {
            return;
        }

        boolean autoPlay = false;
        if(mContext instanceof MediaPreviewActivity) {
            autoPlay = ((MediaPreviewActivity)mContext).getIsAutoPlay();
        }
        if(isFirstSetNextItem && mNextNode != null && autoPlay) {
            isFirstSetNextItem = false;
            final PreviewOption option = new PreviewOption();
            option.resIndex = RenderSettings.getInstance().choosePlayableUrl(renderControl.getProtocolInfo(), mNextNode.mediaData);
            renderControl.setNextItem(mNextNode.mediaData, option);
        }
    }

    @Override
    public void stateUpdated(RenderState renderState, ResultState status) {
        this.renderState = renderState;
        // Any status other than Success, null included, counts as an error: playback stops, the
        // failure is logged with the status ordinal when there is one, and an error event is
        // posted.
        boolean isErrorState = (status != ResultState.Success);
        if (isErrorState) {
            stopRender();
            if(status != null) {
                SPUtility.logEvent4PlayFailed(status.ordinal(), node, currentPosition);
            }
            EventBus.getDefault().post(new Events.MediaErrorEvent(node, true, status == ResultState.Error_LimitationOfRender ? Events.ErrorType.Error_LimitationOfRender : Events.ErrorType.Unknow, renderControl.getProtocolInfo()));
        }
        else if (renderState == RenderState.PLAYING) {
            // When playback starts, the next item is queued first so the renderer can move to it
            // without a gap.
            setNextItemToDevice();
            EventBus.getDefault().post(new Events.MediaStartEvent(node, videoDuration));
        }
        else if (renderState == RenderState.PAUSE) {
            EventBus.getDefault().post(new Events.MediaPauseEvent(node));
        }
        else if (renderState == RenderState.STOPPED) {
            SPUtility.logEvent4PlaySucceed(node);

            // stopRender runs before the finish event, so the page is already marked not ready
            // when listeners react.
            stopRender();
            Events.MediaFinishEvent event = new Events.MediaFinishEvent(node);
            EventBus.getDefault().post(event);
        }
    }

    @Override
    public void durationAvailable(long duration)
    {
        // The duration comes from the renderer here; a start event is posted only if play was
        // requested and not paused since.
        isVideoReady = true;
        videoDuration = (int)duration;
        if(isPlaying) EventBus.getDefault().post(new Events.MediaStartEvent(node, videoDuration, true));
    }

    /**
     * Checked in setNextItemToDevice to read the auto-play setting when the host is a
     * MediaPreviewActivity.
     */
    Context mContext;
    MediaNode mNextNode;
    @Override
    public void setNextNode(MediaNode node) {
        this.mNextNode = node;
    }
}
