/*
 * Shows one image on the phone with pinch, pan and rotate gestures while the same item is also
 * shown on a remote renderer through IRenderControl. play() first sends the item through playto()
 * with a PreviewOption that carries the relative zoom, the quantized rotation and the visible part
 * of the image. After that, a one-second poll (runnableShowZoomedImage) calls playZoomedImage to
 * send a new option once a gesture has settled. The renderer reports back through stateUpdated.
 * When it reports PLAYING, the image is marked ready and checkRun schedules a MediaFinishEvent
 * after the photo duration. The timers and renderer callbacks all go through one Handler and share
 * the flags isPlaying and isImageReady, so setNode and setRenderer must come before play, and stop
 * cancels every timer.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.StateController;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.obtazo.commonandroid.SharedData;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;
import com.obtazo.nmh.streamingapp.common.Events;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.streaminglib.PreviewOption;
import com.obtazo.nmh.streaminglib.RenderCallback;
import com.obtazo.nmh.streaminglib.RenderState;
import com.obtazo.nmh.streaminglib.ResultState;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

import org.apache.log4j.Logger;

/**
 * A preview page that is also the renderer's callback: the page lifecycle methods drive sending,
 * and the RenderCallback methods report the remote result.
 */
public class ImageRemoteFragment extends LinearLayout implements MediaPreviewActivity.PreviewPage, RenderCallback {
    private static Logger Log4j = Logger.getLogger(ImageRemoteFragment.class);
    protected GestureImageView gestureView;
    protected View loading;
    protected MediaNode node;
    /**
     * Stays unset when setRenderer is given a renderer whose isSonos() is true; playto then sends
     * nothing.
     */
    protected IRenderControl renderControl;

    /**
     * Set by play and cleared by pause and stop; checkRun schedules the finish timer only while
     * this is true.
     */
    protected boolean isPlaying = false;
    /**
     * The pending photo-duration timer from checkRun; null means none is pending, which keeps at
     * most one scheduled.
     */
    protected Runnable runnable;
    /**
     * Becomes true on the handler thread when the renderer reports PLAYING; stop and playto clear
     * it so the next play sends the item again.
     */
    protected boolean isImageReady = false;

    /**
     * Snapshot of the quality and resolution settings taken in setNode and hide; show compares it
     * with the live settings to decide whether to restart, and currentResolution also decides
     * isNeedScaleImage.
     */
    protected RenderSettings.Quality currentQaulity = RenderSettings.Quality.High;
    protected RenderSettings.Resolution currentResolution = RenderSettings.Resolution.FullHD;

    /**
     * Poll interval in ms for runnableShowZoomedImage.
     */
    private int TIME = 1000;
    /**
     * Time the last gesture ended (onUpOrCancel) or the orientation changed on the current page;
     * the poll sends only when this is newer than mLastTimeMillis.
     */
    private long mCurrentTimeMillis = 0;
    /**
     * Time of the last send made by the poll; play resets both timestamps to 0 so the poll waits
     * for a fresh gesture.
     */
    private long mLastTimeMillis = 0;
    /**
     * Quiet period after a gesture before the poll sends. Example: finger lifted at t=10000, poll
     * at 11000 sees 1000 ≤ 1500 and skips, poll at 12000 sees 2000 > 1500 and sends, then sets
     * both stamps to 12000 so later polls skip until the next gesture.
     */
    private long MaxTimeMillis = 1500;
    /**
     * Last state reported by the renderer; play uses TRANSITIONING to avoid sending the item again
     * while the renderer is still switching.
     */
    private RenderState renderState = RenderState.STOPPED;
    /**
     * True between start and stop; only an orientation change on the current page triggers a
     * resend.
     */
    private boolean mIsCurrentPage = false;

    /**
     * Posted 300 ms after a single tap; onDoubleTap removes it, so a double tap zooms without also
     * posting the full-screen event.
     */
    protected Runnable tap = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new Events.FullScreenEvent(node, false));
        }
    };

    /**
     * Posted when a long press is detected; starts an image drag through the event bus.
     */
    protected Runnable longPress = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new Events.StartDragEvent(ItemType.ImageItem));
        }
    };

    /**
     * Set by onConfigurationChanged and consumed once by the next layout change of gestureView,
     * when the new size is available.
     */
    boolean mIsConfigurationChanged = false;

    /**
     * Whether the image sat at its fit (minimum) zoom before the rotation; if so, the layout
     * listener zooms it to the new minimum so it still fits the window.
     */
    boolean mIsFitWindow = true;
    /**
     * Rotation applied together with the pending zoom and offset from setZoomAndOffectValue.
     */
    private float mRotateAngle = 0;
    /**
     * Last quantized rotation seen by playZoomedImage; -1 can never equal a result of
     * convertRotateAngle, so the next call treats the rotation as changed.
     */
    private int mLastRotateAngle = 0;
    private boolean mIsRotateImage = false;
    /**
     * Minimum gap in ms between two setItem calls from playZoomedImage.
     */
    private final long TimeUpdateImage = 1500;

    public ImageRemoteFragment(Context context) {
        super(context);
        init();
    }

    /**
     * Inflates the layout, hides the spinner and configures the gesture controller with rotation
     * enabled, restricted rotation and a maximum zoom of 10×. Tap, double-tap and long-press are
     * turned into delayed handler posts.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_imagepreview, this);
        loading = findViewById(R.id.loading);
        loading.setVisibility(View.GONE);
        gestureView = (GestureImageView) findViewById(R.id.gestureView);

        gestureView.getController().getSettings().setRotationEnabled(true);
        gestureView.getController().getSettings().setRestrictRotation(true);
        gestureView.getController().getSettings().setMaxZoom(10.0f);
        gestureView.getController().setOnGesturesListener(new GestureController.SimpleOnGestureListener() {

            @Override
            public void onDown(MotionEvent event) {
            }

            @Override
            public void onLongPress(MotionEvent event) {
                // A delay of 0 still defers the event post until after the current gesture
                // callback returns.
                handler.postDelayed(longPress, 0);
            }

            @Override
            public void onUpOrCancel(MotionEvent event) {
                // Marks the end of a gesture; the poll in play uses this to know when to send the
                // new view to the renderer.
                mCurrentTimeMillis = System.currentTimeMillis();
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                handler.postDelayed(tap, 300);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                handler.removeCallbacks(tap);
                return super.onDoubleTap(event);
            }
        });

        gestureView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {

                // The pending state from setZoomAndOffectValue is applied at the first layout
                // change after the call and then cleared, so it is animated only once.
                if (mIsNeedSetZoomAndOffect) {
                    mIsNeedSetZoomAndOffect = false;
                    State state = new State();
                    state.set(mSetLeft, mSetTop, mSetZoom, mRotateAngle);
                    gestureView.getController().animateStateTo(state);

                }
                // After an orientation change, the image keeps its x, y and rotation but animates
                // to the new minimum zoom, but only if it was at fit zoom before.
                if (mIsConfigurationChanged) {
                    mIsConfigurationChanged = false;

                    if (mIsFitWindow && gestureView != null) {
                        mIsFitWindow = false;
                        State state = gestureView.getController().getState();
                        state.set(state.getX(), state.getY(), getMinZoomValue(), state.getRotation());
                        gestureView.getController().animateStateTo(state);
                    }
                }
            }

        });

    }

    @Override
    public void setNode(MediaNode node) {
        this.node = node;
        currentQaulity = RenderSettings.getInstance().getQuality();
        currentResolution = RenderSettings.getInstance().getResolution();
    }

    @Override
    public void setRenderer(IRenderControl renderControl) {
        if (renderControl != null && renderControl.isSonos())
            return;
        this.renderControl = renderControl;
    }

    @Override
    public void setViewPager(ViewPager pager) {
        gestureView.getController().enableScrollInViewPager(pager);
    }

    @Override
    public void play() {
        pause();
        isPlaying = true;
        mTimeMillsWhenPlay = System.currentTimeMillis();
        SPUtility.logEvent4PlayStart(node, renderControl, "Photo");
        mLastTimeMillis = 0;
        mCurrentTimeMillis = 0;

        // The poll runnable is created once and reused until stop sets it to null.
        if (null == runnableShowZoomedImage) {
            runnableShowZoomedImage = new Runnable() {

                @Override
                public void run() {
                    try {
                        // Reposts itself before doing any work, so the poll keeps running even if
                        // playZoomedImage throws.
                        handler.postDelayed(this, TIME);
                        // Sends only when at least 1500 ms have passed since the last gesture
                        // ended and that gesture came after the previous send.
                        if (System.currentTimeMillis() - mCurrentTimeMillis > MaxTimeMillis && mCurrentTimeMillis > mLastTimeMillis) {
                            mLastTimeMillis = System.currentTimeMillis();
                            mCurrentTimeMillis = mLastTimeMillis;
                            playZoomedImage();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
        }

        handler.postDelayed(runnableShowZoomedImage, TIME);


        if (isImageReady || renderState == RenderState.TRANSITIONING) {
            checkRun();
        } else {
            playto();
        }
    }

    @Override
    public void show() {
        RenderSettings.Quality quality = RenderSettings.getInstance().getQuality();
        RenderSettings.Resolution resolution = RenderSettings.getInstance().getResolution();
        if (quality != currentQaulity || resolution != currentResolution) {
            if (isPlaying) {
                renderControl.stop();

                // stop clears isImageReady, so the following play goes through playto unless the
                // renderer is in TRANSITIONING.
                this.stop();
                this.play();
            }
        }
        this.setVisibility(VISIBLE);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (mIsCurrentPage) {
                // Marks a change on the current page so the poll resends the new visible area
                // after the quiet period.
                mCurrentTimeMillis = System.currentTimeMillis();
            }

            if (gestureView != null) {
                State state = gestureView.getController().getState();
                // Uses a tolerance of 0.05. Example: zoom 1.03 with a minimum of 1.0 counts as
                // fitted; zoom 1.06 does not.
                mIsFitWindow = (Math.abs(getZoomValue() - getMinZoomValue()) < 0.05) ? true : false;

                mIsConfigurationChanged = true;
            }
        }

    }

    @Override
    public void hide() {
        currentQaulity = RenderSettings.getInstance().getQuality();
        currentResolution = RenderSettings.getInstance().getResolution();
        this.setVisibility(GONE);
    }

    @Override
    public void pause() {
        SharedData.getInstance().AddStreamingDuration(System.currentTimeMillis() - mTimeMillsWhenPlay);
        mTimeMillsWhenPlay = System.currentTimeMillis();
        isPlaying = false;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    public float getRotateAngle() {
        // Raw rotation in degrees from the gesture state, or 0 when there is no view.
        float rotateAngle = 0f;
        if (gestureView != null) {
            rotateAngle = gestureView.getController().getState().getRotation();
        }
        return rotateAngle;
    }

    @Override
    public void start() {
        mIsCurrentPage = true;
        mTimeMillsWhenPlay = System.currentTimeMillis();

        GlobalSettings.getInstance().increaseRemoteStreamingTimes();
    }

    @Override
    public void stop() {
        SharedData.getInstance().AddStreamingDuration(System.currentTimeMillis() - mTimeMillsWhenPlay);
        mTimeMillsWhenPlay = System.currentTimeMillis();
        mIsCurrentPage = false;
        isPlaying = false;
        isImageReady = false;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        if (runnableShowZoomedImage != null) {
            handler.removeCallbacks(runnableShowZoomedImage);
            runnableShowZoomedImage = null;
        }
    }

    @Override
    public void clear() {
        stop();
    }

    @Override
    public void seek(int pos) {

    }

    @Override
    public void showNextView() {

    }

    protected void checkRun() {
        // Schedules the finish event only when the remote image is ready and the page is playing,
        // and only if no timer is pending. The photo duration is in seconds: a setting of 5 gives
        // 5000 ms. The runnable clears the field when it fires, so a later call can schedule
        // again.
        if (isImageReady && isPlaying) {
            if (runnable == null) {
                final int duration = RenderSettings.getInstance().getPhotoDuration() * 1000;
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        runnable = null;
                        EventBus.getDefault().post(new Events.MediaFinishEvent(node));
                    }
                };
                handler.postDelayed(runnable, duration);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupView();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Hides the spinner and drops the drawable; setupView loads the image again on the next
        // attach.
        super.onDetachedFromWindow();
        this.loading.setVisibility(View.GONE);
        gestureView.setImageDrawable(null);
    }

    protected Uri getMediaUri() {
        // Starts from the node's own URL. For media-home items it uses the resource index that the
        // renderer's protocol info selects, and keeps the default URL if that index is negative or
        // out of range.
        Uri uri = Uri.parse(node.getMediaUrl());
        if (node.isMediahome()) {
            final int ret = RenderSettings.getInstance().choosePlayableUrl(renderControl.getProtocolInfo(), node.mediaData);
            if (node.mediaData.resources != null && ret >= 0 && ret < node.mediaData.resources.size()) {
                uri = Uri.parse(node.mediaData.resources.get(ret).mediaUrl);
            }
        }
        return uri;
    }

    protected void setupView() {
        // Does nothing without a node. Loads the image with EXIF handling, memory and disk caching
        // and RGB_565 pixels (2 bytes per pixel). The spinner shows while loading and is hidden on
        // success, failure or cancel.
        if (node == null) {
            return;
        }
        final DisplayImageOptions options =
                new DisplayImageOptions.Builder().considerExifParams(true).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        Uri uri = getMediaUri();
        if (uri == null) return;
        ImageLoader.getInstance().displayImage(uri.toString(), gestureView, options, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // On failure the view shows the bundled default photo drawable instead.
                ImageLoader.getInstance().displayImage("drawable://" + R.drawable.tableview_defaul_photo, gestureView, options);

                loading.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // considerExifParams applies EXIF orientation to the phone's own files; as in
                // ImageFragment, only SMB images are turned here by the item's orientation.
                if (node.isSmbServer()) {
                    gestureView.setRotation(node.mediaData.orientation);
                }

                loading.setVisibility(View.GONE);            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                loading.setVisibility(View.GONE);
            }
        });
    }

    public float getZoomValue() {
        // Current zoom, raised to at least the minimum zoom; 1 when there is no view. Example: a
        // zoom of 0.8 with a minimum of 1.2 returns 1.2.
        float zoomValue = 1f;
        if (gestureView != null) {
            State state = gestureView.getController().getState();
            zoomValue = state.getZoom();
        }
        float minZoom = getMinZoomValue();
        zoomValue = zoomValue < minZoom ? minZoom : zoomValue;
        return zoomValue;
    }

    public float getMinZoomValue() {
        // Minimum zoom that the state controller gives for the current state, with 1 as the
        // fallback.
        float minZoom = 1f;
        if (gestureView != null) {
            StateController stateController = gestureView.getController().getStateController();
            if (stateController != null) {
                minZoom = stateController.getMinZoom(gestureView.getController().getState());
            }
        }
        return minZoom;
    }

    public PointF getOffectValue() {
        // The x and y offset of the current gesture state, or (0, 0) when there is no view or
        // state.
        PointF pt = new PointF(0f, 0f);
        if (gestureView != null) {
            State state = gestureView.getController().getState();
            if (state != null) {
                pt.set(state.getX(), state.getY());
            }
        }
        return pt;
    }

    /**
     * Start mark for streaming-time accounting; pause and stop add the time since this mark to
     * SharedData and then reset it.
     */
    private long mTimeMillsWhenPlay = System.currentTimeMillis();

    /**
     * Created on the constructing thread; every timer and renderer callback runs through it, so
     * the flags are changed on that thread.
     */
    protected Handler handler = new Handler();

    /**
     * Time of the last setItem from playZoomedImage, used for the TimeUpdateImage throttle.
     */
    private long mLastPlayingTimeMillis = 0;
    Runnable runnableShowZoomedImage;
    private float mCacheZoomValue = -1;
    private RectF mCacheRectF = new RectF(-1, -1, 0, 0);

    /**
     * Zoom and visible rectangle last sent to the renderer, used as the baseline for detecting
     * changes; they start as the whole image (0, 0, 1, 1).
     */
    private float mLastZoomValue = 1f;
    private RectF mLastRectF = new RectF(0f, 0f, 1f, 1f);
    /**
     * Pending target state written by setZoomAndOffectValue and read by the layout listener.
     */
    private boolean mIsNeedSetZoomAndOffect = false;
    private float mSetZoom = 1f;
    private float mSetLeft = 0;
    private float mSetTop = 0;

    public void setZoomAndOffectValue(float newZoom, float newLeft, float newTop, float rotateAngle) {
        // Stores a target zoom, offset and rotation for the next layout change of gestureView.
        // Setting mLastRotateAngle to -1 makes the next playZoomedImage treat the rotation as
        // changed.
        mIsNeedSetZoomAndOffect = true;
        mSetZoom = newZoom;
        mSetLeft = newLeft;
        mSetTop = newTop;
        mRotateAngle = rotateAngle;
        mLastRotateAngle = -1;
    }


    private void playZoomedImage() {
        // Reads the current zoom and visible rectangle and passes them on to the overload below.
        if (gestureView != null) {
            float zoomValue = getZoomValue();
            RectF rectF = new RectF();
            boolean isFullOfWidth = getOffectRectF(rectF);
            playZoomedImage(zoomValue, rectF, isFullOfWidth, false);
        }
    }

    private void playZoomedImage(float zoomValue, RectF rectDisplay, boolean isFullOfWidth, boolean isCalZoomRect) {
        // Sends a new option only if the zoom moved more than 0.1, any edge of the rectangle
        // changed, or the quantized rotation changed. Even then it sends only if more than 1500 ms
        // have passed since the last send. The zoom sent is relative to the fit zoom and at least
        // 1: a minimum of 0.5 with a current zoom of 1.5 sends 3.0.
        int rotateAngle = convertRotateAngle(getRotateAngle());
        if (Math.abs(zoomValue - mLastZoomValue) > 0.1 || rectDisplay.left != mLastRectF.left
                || rectDisplay.top != mLastRectF.top || rectDisplay.right != mLastRectF.right
                || rectDisplay.bottom != mLastRectF.bottom || mLastRotateAngle != rotateAngle) {
            mLastRotateAngle = rotateAngle;
            if ((System.currentTimeMillis() - mLastPlayingTimeMillis) > TimeUpdateImage) {
                mLastZoomValue = zoomValue;
                mLastRectF.set(rectDisplay.left, rectDisplay.top, rectDisplay.right, rectDisplay.bottom);
                PreviewOption option = new PreviewOption();
                float minZoomValue = getMinZoomValue();
                float currentZoom = getZoomValue();
                float relativeZoom = currentZoom / minZoomValue;
                relativeZoom = relativeZoom < 1.0 ? 1.0f : relativeZoom;

                option.zoom = relativeZoom;
                option.rotateAngle = rotateAngle;
                option.rectDisplay = mLastRectF;
                option.isFullOfWidth = isFullOfWidth;
                option.resIndex = RenderSettings.getInstance().choosePlayableUrl(renderControl.getProtocolInfo(), node.mediaData);
                // A negative index from choosePlayableUrl falls back to the first resource when
                // there is one.
                if (option.resIndex < 0 && node.mediaData.resources.size() > 0) {
                    option.resIndex = 0;
                }

                // Scaling depends on the chosen resource's width and height against the current
                // resolution; with no resources it is false.
                if (node.mediaData.resources.size() > 0) {
                    MediaItem.MediaRes res = node.mediaData.resources.get(option.resIndex);
                    if (res != null) {
                        option.isNeedScaleImage = PreviewOption.isNeedScaleImage(res.width, res.height, currentResolution);
                    }
                } else {
                    option.isNeedScaleImage = false;
                }
                mLastPlayingTimeMillis = System.currentTimeMillis();
                renderControl.setItem(node.mediaData, option);
            } else {
                mCacheZoomValue = zoomValue;
                mCacheRectF.set(rectDisplay.left, rectDisplay.top, rectDisplay.right, rectDisplay.bottom);
                isCalZoomRect = false;
            }
        }

        if (isCalZoomRect) {
            mCacheZoomValue = -1;
            mCacheRectF.set(-1, -1, 0, 0);
        }
    }

    private int convertRotateAngle(float rawRotate) {
        // Quantizes any angle to 0, 90, 180 or 270, with each bucket closed at its upper bound.
        // Examples: 45 gives 0, 46 gives 90, -100 becomes 260 and gives 270, 316 gives 0. Java's
        // float % keeps the sign, so -400 becomes -40 and gives 0.
        int rotateAngle = 0;
        rawRotate = (rawRotate + 360) % 360;
        if (rawRotate > 45 && rawRotate <= 135) {
            rotateAngle = 90;
        } else if (rawRotate > 135 && rawRotate <= 225) {
            rotateAngle = 180;
        } else if (rawRotate > 225 && rawRotate <= 315) {
            rotateAngle = 270;
        } else {
            rotateAngle = 0;
        }

        return rotateAngle;
    }

    /**
     * This method calculate the rect of photo which is displaying.
     */
    private boolean getOffectRectF(RectF rectDisplay) {
        // Fills rectDisplay with the visible part of the zoomed image as fractions of its size. It
        // returns whether the image fills the view's width at fit zoom.
        boolean isFullOfWidth = true;

        //获得图片显示区域
        Rect rectDrawable = new Rect();
        gestureView.getDrawingRect(rectDrawable);

        int drawableWidth;
        int drawableHeight;

        // An empty drawing rectangle means there is nothing to measure, so the whole image (0, 0,
        // 1, 1) is reported.
        if (rectDrawable.right <= rectDrawable.left || rectDrawable.bottom <= rectDrawable.top) {
            //异常处理
            rectDisplay.set(0, 0, 1, 1);
            return isFullOfWidth;
        } else {
            drawableWidth = rectDrawable.right - rectDrawable.left;
            drawableHeight = rectDrawable.bottom - rectDrawable.top;
        }

        // The image size comes from the gesture settings; at 90 and 270 degrees width and height
        // are swapped so they match the on-screen axes.
        int imageWidth = gestureView.getController().getSettings().getImageW();
        int imageHeight = gestureView.getController().getSettings().getImageH();

        State currentState = gestureView.getController().getState();
        int rawRotateAngle = convertRotateAngle(currentState.getRotation());
        if (rawRotateAngle == 90 || rawRotateAngle == 270) {
            int tmp = imageHeight;
            imageHeight = imageWidth;
            imageWidth = tmp;
        }

        float currentZoom = getZoomValue();
        float minZoomValue = getMinZoomValue();
        // If the image size is not known yet, the whole image is reported.
        if (imageWidth <= 0 || imageHeight <= 0) {
            rectDisplay.set(0, 0, 1, 1);
            return isFullOfWidth;
        }

        // Image size at fit zoom, used for isFullOfWidth, and at the current zoom, used for the
        // fractions.
        float oldMinImageWidth = imageWidth * minZoomValue;
        float oldMinImageHeight = imageHeight * minZoomValue;
        float oldMaxImageWidth = imageWidth * currentZoom;
        float oldMaxImageHeight = imageHeight * currentZoom;
        // Adding 0.5 rounds positive offsets; negative ones are truncated toward zero, so -3.7
        // becomes -3.
        int offectX = (int) (currentState.getX() + 0.5);//+0.5 四舍五入
        int offectY = (int) (currentState.getY() + 0.5);
        int startPointX;
        int startPointY;

        // Turns the state offset into the screen position of the rotated image's left and top
        // edges. Along an axis where the scaled image is larger than the view, the edge is the
        // offset minus the scaled size; otherwise it is measured back from the view's far side.
        // Example at 180 degrees: scaled width 2000, view 1080, x offset 1500 gives startPointX
        // -500.
        switch (rawRotateAngle) {
            case 0:
                startPointX = offectX;
                startPointY = offectY;
                break;
            case 90:
                startPointY = offectY;
                if (oldMaxImageWidth > drawableWidth) {
                    startPointX = (int) (offectX - oldMaxImageWidth);
                } else {
                    startPointX = drawableWidth - offectX;
                }
                break;
            case 180:
                if (oldMaxImageWidth > drawableWidth) {
                    startPointX = (int) (offectX - oldMaxImageWidth);
                } else {
                    startPointX = drawableWidth - offectX;
                }
                if (oldMaxImageHeight > drawableHeight) {
                    startPointY = (int) (offectY - oldMaxImageHeight);
                } else {
                    startPointY = drawableHeight - offectY;
                }
                break;
            case 270:
                startPointX = offectX;
                if (oldMaxImageHeight > drawableHeight) {
                    startPointY = (int) (offectY - oldMaxImageHeight);
                } else {
                    startPointY = drawableHeight - offectY;
                }
                break;
            default:
                startPointX = offectX;
                startPointY = offectY;
                break;
        }

        Log4j.debug("x = " + startPointX + "; y = " + startPointY + "; imageW = " + imageWidth + "; imageH = " + imageHeight
                + "; drawWidth = " + drawableWidth + "; drawHeight = " + drawableHeight + "; rotateAngle = "
                + rawRotateAngle + "; minZoom = " + minZoomValue + "; zoom = " + currentZoom);

        // The start fraction is the part of the image left of or above the view. The end is the
        // full size when the image begins inside the view, otherwise the view size minus the start
        // point, both divided by the scaled size. Example: scaled width 2000, startPointX -500,
        // view width 1080 gives 0.25 to 0.79.
        float defaultStartPointX = startPointX < rectDrawable.left ? rectDrawable.left - startPointX : 0f;
        defaultStartPointX = defaultStartPointX / oldMaxImageWidth;
        float defaultEndPointX = startPointX > 0 ? oldMaxImageWidth : drawableWidth - startPointX;
        defaultEndPointX = defaultEndPointX / oldMaxImageWidth;
        float defaultStartPointY = startPointY < rectDrawable.top ? rectDrawable.top - startPointY : 0f;
        defaultStartPointY = defaultStartPointY / oldMaxImageHeight;
        float defaultEndPointY = startPointY > 0 ? oldMaxImageHeight : drawableHeight - startPointY;
        defaultEndPointY = defaultEndPointY / oldMaxImageHeight;

        rectDisplay.set(defaultStartPointX, defaultStartPointY, defaultEndPointX, defaultEndPointY);
        // True when the horizontal slack at fit zoom is at most the vertical slack. Example: view
        // 1080×1920 and image 1080×720 at fit zoom give 0 ≤ 1200, so true.
        isFullOfWidth = (drawableWidth - oldMinImageWidth) <= (drawableHeight - oldMinImageHeight) ? true : false;
        Log4j.debug("defaultStartPointX = " + defaultStartPointX + "; defaultStartPointY = " + defaultStartPointY
                + "; defaultEndPointX = " + defaultEndPointX + "; defaultEndPointY = " + defaultEndPointY + "; zoom = " + currentZoom
                + "; isFullOfWidth = " + isFullOfWidth);
        return isFullOfWidth;
    }

    @Override
    public Bitmap getDragDropThumbnail() {
        return gestureView.crop();
    }

    @Override
    public PointF getDragDropStartPoint() {
        PointF drawOffset = new PointF(0f, 0f);

        //获得图片显示区域
        Rect rectDrawable = new Rect();
        gestureView.getDrawingRect(rectDrawable);
        int drawableWidth;
        int drawableHeight;
        if (rectDrawable.right <= rectDrawable.left || rectDrawable.bottom <= rectDrawable.top) {
            //异常处理
            return drawOffset;
        } else {
            drawableWidth = rectDrawable.right - rectDrawable.left;
            drawableHeight = rectDrawable.bottom - rectDrawable.top;
        }

        int imageWidth = gestureView.getController().getSettings().getImageW();
        int imageHeight = gestureView.getController().getSettings().getImageH();

        State currentState = gestureView.getController().getState();
        int rawRotateAngle = convertRotateAngle(currentState.getRotation());
        if (rawRotateAngle == 90 || rawRotateAngle == 270) {
            int tmp = imageHeight;
            imageHeight = imageWidth;
            imageWidth = tmp;
        }

        if (imageWidth <= 0 || imageHeight <= 0) {
            return drawOffset;
        }

        float currentZoom = getZoomValue();
        float oldMaxImageWidth = imageWidth * currentZoom;
        float oldMaxImageHeight = imageHeight * currentZoom;
        int offectX = (int) (currentState.getX() + 0.5);//+0.5 四舍五入
        int offectY = (int) (currentState.getY() + 0.5);
        int startPointX;
        int startPointY;

        switch (rawRotateAngle) {
            case 0:
                startPointX = offectX;
                startPointY = offectY;
                break;
            case 90:
                startPointY = offectY;
                if (oldMaxImageWidth > drawableWidth) {
                    startPointX = (int) (offectX - oldMaxImageWidth);
                } else {
                    startPointX = drawableWidth - offectX;
                }
                break;
            case 180:
                startPointX = oldMaxImageWidth > drawableWidth ? (int) (offectX - oldMaxImageWidth) : drawableWidth - offectX;
                if (oldMaxImageHeight > drawableHeight) {
                    startPointY = (int) (offectY - oldMaxImageHeight);
                } else {
                    startPointY = drawableHeight - offectY;
                }
                break;
            case 270:
                startPointX = offectX;
                if (oldMaxImageHeight > drawableHeight) {
                    startPointY = (int) (offectY - oldMaxImageHeight);
                } else {
                    startPointY = drawableHeight - offectY;
                }
                break;
            default:
                startPointX = offectX;
                startPointY = offectY;
                break;
        }

        drawOffset.x = startPointX;
        drawOffset.y = startPointY;
        return drawOffset;
    }

    protected void playto() {
        // Sends the item for the first time. It registers this page for renderer state updates,
        // clears readiness, and builds the same option as playZoomedImage, without the change
        // check or throttle. It also stores the zoom and rectangle as the baseline for later
        // change checks. Nothing is sent without a renderer or node.
        if (null != renderControl && null != node) {
            isImageReady = false;
            renderControl.setCallback(this);
            PreviewOption option = new PreviewOption();
            RectF rectDisplay = new RectF(0f, 0f, 1f, 1f);
            boolean isRotationIsFullOfWindow = getOffectRectF(rectDisplay);
            float zoom = (mLastZoomValue = getZoomValue());
            float minZoomValue = getMinZoomValue();
            float relativeZoom = zoom / minZoomValue;
            zoom = relativeZoom < 1.0 ? 1.0f : relativeZoom;
            mLastRectF.set(rectDisplay.left, rectDisplay.top, rectDisplay.right, rectDisplay.bottom);
            option.rotateAngle = convertRotateAngle(getRotateAngle());
            option.zoom = zoom;
            option.rectDisplay = mLastRectF;
            option.isFullOfWidth = isRotationIsFullOfWindow;
            option.resIndex = RenderSettings.getInstance().choosePlayableUrl(this.renderControl.getProtocolInfo(),
                    node.mediaData);
            if (option.resIndex < 0 && node.mediaData.resources.size() > 0) {
                option.resIndex = 0;
            }

            if (node.mediaData.resources.size() > 0) {
                MediaItem.MediaRes res = node.mediaData.resources.get(option.resIndex);
                if (res != null) {
                    option.isNeedScaleImage = PreviewOption.isNeedScaleImage(res.width, res.height, currentResolution);
                }
            } else {
                option.isNeedScaleImage = false;
            }
            this.renderControl.setItem(this.node.mediaData, option);
        }
    }

    @Override
    public void setNextNode(MediaNode node) {

    }

    @Override
    public void stateUpdated(final RenderState newState, ResultState resultState) {
        renderState = newState;
        if (resultState != ResultState.Success) {
            stop();
            if (resultState != null)
                SPUtility.logEvent4PlayFailed(resultState.ordinal(), node, 0);
            EventBus.getDefault().post(
                    new Events.MediaErrorEvent(node, true, (resultState == ResultState.Error_LimitationOfRender ? Events.ErrorType.Error_LimitationOfRender
                            : Events.ErrorType.Unknow), renderControl.getProtocolInfo()));
            return;
        }
        if (isImageReady) {
            return;
        }
        // The rest runs on the handler thread. PLAYING marks the image ready and starts the finish
        // timer; STOPPED logs a success and posts the finish event directly.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (newState == RenderState.PLAYING && !isImageReady) {
                    isImageReady = true;
                    checkRun();
                }

                if (newState == RenderState.STOPPED) {
                    SPUtility.logEvent4PlaySucceed(node);
                    EventBus.getDefault().post(new Events.MediaFinishEvent(node));
                }

            }
        });
    }

    @Override
    public void positionChanged(long newPosition) {
    }

    @Override
    public void durationAvailable(long newDuration) {

    }

    @Override
    public void nextItemPrepared(String nextItemTitle) {
    }
}
