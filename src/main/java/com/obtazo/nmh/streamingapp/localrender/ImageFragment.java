/*
 * Shows one photo as a zoomable, rotatable page and, during a slideshow, posts a MediaFinishEvent
 * once the photo's configured duration has passed. The image is loaded asynchronously through
 * ImageLoader into the gesture view. play() sets isPlaying, and the load callbacks set
 * isImageReady; each then calls checkRun(), so the countdown starts only once both hold, whichever
 * comes last. A single tap posts a FullScreenEvent after a 300 ms delay unless a double tap
 * cancels it, and a long press posts a StartDragEvent. A requested zoom, offset and rotation, and
 * the re-fit after an orientation change, are applied on the gesture view's next layout change.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.alexvasilkov.gestures.GestureController;
import com.alexvasilkov.gestures.State;
import com.alexvasilkov.gestures.StateController;
import com.alexvasilkov.gestures.views.GestureImageView;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;
import com.obtazo.nmh.streamingapp.common.Events;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.ItemType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import de.greenrobot.event.EventBus;

public class ImageFragment extends LinearLayout implements MediaPreviewActivity.PreviewPage {

    protected boolean isPlaying = false;
    protected boolean isImageReady = false;
    protected RenderSettings.Quality currentQaulity;
    protected MediaNode node;
    protected View loading;
    protected GestureImageView gestureView;

    protected Handler handler = new Handler();
    protected Runnable runnable;
    protected boolean isGestured = false;
    /**
     * Posted with a 300 ms delay by onSingleTapUp; onDoubleTap removes it, so a double tap never
     * also toggles full screen.
     */
    protected Runnable tap = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new Events.FullScreenEvent(node, false));
        }
    };

    /**
     * Posted through the handler with zero delay, so the drag event is sent on a later pass of the
     * main loop rather than inside the gesture callback.
     */
    protected Runnable longPress = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new Events.StartDragEvent(ItemType.ImageItem));
        }
    };

    public ImageFragment(Context context) {
        super(context);
        // Starts at High until setNode copies the global quality; show() compares against this
        // value to decide whether to reload.
        currentQaulity = RenderSettings.Quality.High;
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.fragment_imagepreview, this);
        loading = findViewById(R.id.loading);
        loading.setVisibility(GONE);
        gestureView = findViewById(R.id.gestureView);
        gestureView.getController().getSettings().setRotationEnabled(true).setRestrictRotation(true);
        gestureView.getController().getSettings().setMaxZoom(10.f);
        gestureView.getController().setOnGesturesListener(new GestureController.SimpleOnGestureListener() {
            public void onLongPress(MotionEvent e) {
                onMoveToDragAndDrop(e);
            }

            public void onMoveToDragAndDrop(MotionEvent e) {
                handler.postDelayed(longPress, 0);
            }

            @Override
            public void onDown(MotionEvent e) {
                isGestured = false;
            }

            @Override
            public void onUpOrCancel(MotionEvent e) {
                isGestured = true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The 300 ms delay gives a second tap time to arrive and cancel the pending
                // full-screen event.
                handler.postDelayed(tap, 300);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                handler.removeCallbacks(tap);
                return super.onDoubleTap(e);
            }
        });

        gestureView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The pending state is applied here, after layout, so that the view has its size;
                // the flag is cleared first so the state is applied once per request.
                if (mIsNeedSetZoomAndOffect) {
                    mIsNeedSetZoomAndOffect = false;
                    State state = new State();
                    state.set(mSetLeft, mSetTop, mSetZoom, mRotateAngle);
                    gestureView.getController().animateStateTo(state);
                }
                // After a rotation, an image that was fitted to the old window is re-zoomed to the
                // new minimum zoom, keeping its x, y and rotation; an image zoomed in by the user
                // keeps its zoom.
                if (mIsConfigurationChanged) {
                    mIsConfigurationChanged = false;
                    if (mIsFitWindow) {
                        if (gestureView != null) {
                            mIsFitWindow = false;
                            State state = gestureView.getController().getState();
                            state.set(state.getX(), state.getY(), getMinZoomValue(), state.getRotation());
                            gestureView.getController().animateStateTo(state);
                        }
                    }
                }
            }
        });
    }

    protected boolean isCanRun() {
        return isImageReady && isPlaying;
    }

    /**
     * Falls back to 1 when there is no gesture view or state controller; otherwise asks the
     * library for the smallest zoom allowed for the current state.
     */
    public float getMinZoomValue() {
        float minValue = 1;
        if (gestureView != null) {
            StateController stateController = gestureView.getController().getStateController();
            if (stateController != null) {
                minValue = stateController.getMinZoom(gestureView.getController().getState());
            }
        }
        return minValue;
    }

    /**
     * Clamps the current zoom up to the minimum, e.g. a state zoom of 0.8 with a minimum of 1.2
     * returns 1.2.
     */
    public float getZoomValue() {
        float zoomValue = 1;
        if (gestureView != null) {
            zoomValue = gestureView.getController().getState().getZoom();
        }
        float minZoomValue = getMinZoomValue();
        if (zoomValue < minZoomValue) {
            zoomValue = minZoomValue;
        }
        return zoomValue;
    }

    /**
     * Returns (0, 0) when there is no view or state; otherwise returns the state's translation.
     */
    public PointF getOffectValue() {
        PointF offsets = new PointF(0f, 0f);
        if (gestureView != null) {
            State state = gestureView.getController().getState();
            if (state != null) {
                offsets.set(state.getX(), state.getY());
            }
        }
        return offsets;
    }

    @Override
    public Bitmap getDragDropThumbnail() {
        return gestureView.crop();
    }

    /**
     * Set by onConfigurationChanged and consumed, then cleared, by the layout listener in init().
     */
    boolean mIsConfigurationChanged = false;
    boolean mIsFitWindow = true;

    /**
     * Set by setZoomAndOffectValue and consumed by the layout listener, which animates to the four
     * stored values.
     */
    private boolean mIsNeedSetZoomAndOffect = false;
    private float mSetZoom = 1.0f;
    private float mSetLeft = 0.0f;//scroll position
    private float mSetTop = 0.0f;
    private float mRotateAngle = 0.0f;

    /**
     * Only stores the request; the state is animated to on the gesture view's next layout change,
     * not immediately.
     */
    public void setZoomAndOffectValue(float zoom, float zoomLeft, float zoomTop, float rotate) {
        mIsNeedSetZoomAndOffect = true;
        mSetZoom = zoom;
        mSetLeft = zoomLeft;
        mSetTop = zoomTop;
        mRotateAngle = rotate;
    }

    public float getRotateAngle() {
        float rotate = 0.0f;
        if (gestureView != null) {
            rotate = gestureView.getController().getState().getRotation();
        }
        return rotate;
    }

    /**
     * Derives the image's top-left start point from the gesture state, allowing for rotation in
     * quarter turns, and returns (0, 0) when the drawing rect is empty or the image size is
     * unknown.
     */
    @Override
    public PointF getDragDropStartPoint() {
        PointF point = new PointF(0f, 0f);
        Rect rect = new Rect();
        gestureView.getDrawingRect(rect);
        int drawingRight = rect.right;
        int drawingLeft = rect.left;
        int drawingBottom = rect.bottom;
        int drawingTop = rect.top;
        if (drawingRight > drawingLeft && drawingBottom > drawingTop) {
            int drawingWidth = drawingRight - drawingLeft;
            int drawingHeight = drawingBottom - drawingTop;

            int imageH = gestureView.getController().getSettings().getImageH();
            int imageW = gestureView.getController().getSettings().getImageW();

            State state = gestureView.getController().getState();
            int angle = convertRotateAngle(state.getRotation());
            // At a quarter turn the image lies sideways, so its width and height are swapped
            // before scaling.
            if (angle == 90 || angle == 270) {
                imageH = gestureView.getController().getSettings().getImageW();
                imageW = gestureView.getController().getSettings().getImageH();
            }
            if (imageH > 0 && imageW > 0) {
                float zoom = getZoomValue();

                float viewH = imageH * zoom;
                float viewW = imageW * zoom;
                // Adding 0.5 before the int cast rounds non-negative translations to the nearest
                // pixel.
                int x = (int) (state.getX() + 0.5);
                int y = (int) (state.getY() + 0.5);

                // At 0 degrees the rounded translation is used as is. At other angles the
                // translation is measured from the far edge: if the scaled size overflows the
                // view, that size is subtracted, otherwise the value is mirrored across the view.
                // For example, at 180 degrees with a width of 1080, viewW 800 and x 140, x becomes
                // 940; at 90 degrees with viewW 1500 and x -200, x becomes -1700.
                switch (angle) {
                    case 90:
                        if (viewW > drawingWidth) {
                            x = (int) (x - viewW);
                        } else {
                            x = drawingWidth - x;
                        }
                        break;
                    case 180:
                        if (viewW > drawingWidth) {
                            x = (int) (x - viewW);
                        } else {
                            x = drawingWidth - x;
                        }
                        if (viewH > drawingHeight) {
                            y = (int) (y - viewH);
                        } else {
                            y = drawingHeight - y;
                        }
                        break;
                    case 270:
                        if (viewH > drawingHeight) {
                            y = (int) (y - viewH);
                        } else {
                            y = drawingHeight - y;
                        }
                        break;
                }
                point.x = x;
                point.y = y;
            }
        }
        return point;
    }

    @Override
    public void setRenderer(IRenderControl renderer) {
    }

    @Override
    public void setNode(MediaNode node) {
        // Records the quality in effect when the node is set, so show() can tell whether the
        // quality changed while the page was away.
        this.node = node;
        currentQaulity = RenderSettings.getInstance().getQuality();
    }


    @Override
    public void setViewPager(ViewPager viewPager) {
        gestureView.getController().enableScrollInViewPager(viewPager);
    }

    @Override
    public void setNextNode(MediaNode node) {
    }

    @Override
    public void show() {
        // Reloads the image only when the global quality differs from the one remembered at
        // setNode or hide.
        if (RenderSettings.getInstance().getQuality() != currentQaulity) {
            setupView();
        }
        // play() restarts the countdown from the full duration, because it cancels any pending
        // timer first.
        if (isPlaying)
            play();
    }

    @Override
    public void hide() {
        // Cancels the timer but leaves isPlaying set, so a later show() resumes the slideshow.
        if (isPlaying && runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        currentQaulity = RenderSettings.getInstance().getQuality();
    }

    @Override
    public void play() {
        // Cancelling first lets checkRun's runnable == null check pass, so the countdown starts
        // again rather than a second timer being added.
        pause();
        isPlaying = true;
        checkRun();
    }

    @Override
    public void pause() {
        isPlaying = false;
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    private void printInfo() {
        PointF point = getOffectValue();
    }

    @Override
    public void start() {
        // Counts a remote streaming use for media-home or third-party server nodes; node must
        // already be set.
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
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
    }

    protected void checkRun() {
        // Requires the image to be ready, playback to be on and no timer to be pending, so at most
        // one finish event is scheduled at a time.
        if (isImageReady && isPlaying && runnable == null) {
            // The setting is in seconds, so a value of 5 becomes 5000 ms.
            int duration = RenderSettings.getInstance().getPhotoDuration() * 1000;
            runnable = new Runnable() {
                @Override
                public void run() {
                    // Clears itself before posting, so a later play() or checkRun() can schedule a
                    // fresh timer.
                    runnable = null;
                    EventBus.getDefault().post(new Events.MediaFinishEvent(node));
                }
            };
            handler.postDelayed(runnable, duration);
        }
    }

    @Override
    public void showNextView() {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The image is loaded on every attach; because onDetachedFromWindow drops the drawable, a
        // re-attached page reloads, served from the memory or disk cache when possible.
        setupView();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        loading.setVisibility(GONE);
        gestureView.setImageDrawable(null);
    }


    public static final String localProtocolInfo = "http-get:*:video/mp4:*,http-get:*:video/vnd.apple.mpegURL:*,http-get:*:audio/mp3:*,http-get:*:audio/aac:*,http-get:*:audio/aiff:*,http-get:*:audio/wav:*,http-get:*:audio/mpeg:*,http-get:*:audio/vnd.apple.mpegURL:*,http-get:*:image/jpg:*,http-get:*:image/jpeg:*,http-get:*:image/png:*,";

    /**
     * Defaults to the node's URL. For media-home nodes, choosePlayableUrl picks a resource index
     * against the formats in localProtocolInfo, and that resource's URL is used only if the list
     * exists and the index is within range.
     */
    protected Uri getMediaUri() {
        Uri uri = Uri.parse(node.getMediaUrl());
        if (node.isMediahome()) {
            int index = RenderSettings.getInstance().choosePlayableUrl(localProtocolInfo, node.mediaData);
            if (node.mediaData.resources != null
                    && index >= 0 && index < node.mediaData.resources.size()) {

                uri = Uri.parse(node.mediaData.resources.get(index).mediaUrl);
            }
        }
        return uri;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (gestureView != null)
            {
                State state = gestureView.getController().getState();
                float currentZoom = getZoomValue();
                float minZoom = getMinZoomValue();
                // Treats the image as fitted when its zoom is within 0.05 of the minimum, e.g.
                // zoom 1.02 with minimum 1.0 counts as fitted; the re-fit itself waits for the
                // next layout change.
                mIsFitWindow = Math.abs(currentZoom - minZoom) < 0.05;
                mIsConfigurationChanged = true;
            }
        }
    }

    protected void setupView() {
        if (node == null) {
            return;
        }
        // EXIF orientation is applied, results are cached in memory and on disk, and RGB_565 uses
        // 2 bytes per pixel with no alpha.
        DisplayImageOptions options = new DisplayImageOptions
                .Builder()
                .considerExifParams(true)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // Cleared before loading, so the slideshow timer cannot start until this load finishes or
        // fails.
        isImageReady = false;

        Uri imageuri = getMediaUri();
        if (imageuri == null) {
            return;
        }

        String url = imageuri.toString();
        SPUtility.logEvent4PlayStart(node, null, "Photo");

        ImageLoader.getInstance().displayImage(url, gestureView, options,
                new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        loading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                                                FailReason failReason) {
                        SPUtility.logEvent4PlayFailed(-1001, node, 0);
                        // On failure a placeholder photo is shown and the page still counts as
                        // ready, so the slideshow moves on after the usual duration.
                        ImageLoader.getInstance().displayImage("drawable://" + R.drawable.tableview_defaul_photo, gestureView, options);
                        loading.setVisibility(View.GONE);
                        isImageReady = true;
                        checkRun();
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap bitmap) {
                        // For SMB photos stored at 90 or 270 degrees, the view is sized to the
                        // screen width with height = screenWidth × width / height, e.g. 1080 ×
                        // 4000 / 3000 = 1440, and the bitmap is rotated before display. The height
                        // > 0 check avoids dividing by zero.
                        if (node.isSmbServer() && (node.mediaData.orientation == 90 || node.mediaData.orientation == 270)) {
                            int width = node.mediaData.width;
                            int height = node.mediaData.height;
                            int screenWidth = getResources().getDisplayMetrics().widthPixels;

                            if (height > 0) {
                                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) gestureView.getLayoutParams();
                                params.height = (int) (screenWidth * ((float) width / (float) height));
                                params.width = screenWidth;
                                gestureView.setLayoutParams(params);

                                Bitmap bitmapCrop = adjustPhotoRotation(bitmap, node.mediaData.orientation);
                                // A null result from adjustPhotoRotation leaves the unrotated
                                // image that ImageLoader already displayed.
                                if (bitmapCrop != null) {
                                    gestureView.setImageBitmap(bitmapCrop);
                                }
                            }
                        }
                        loading.setVisibility(View.GONE);
                        isImageReady = true;
                        checkRun();
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                        // A cancelled load only hides the spinner; isImageReady stays false, so no
                        // timer is started.
                        loading.setVisibility(View.GONE);
                    }
                });
    }

    Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree) {

        Matrix m = new Matrix();

        // Rotates about the bitmap's centre; createBitmap with this matrix produces a bitmap sized
        // to the rotated bounds, so 90 or 270 degrees swaps width and height, and filtering
        // smooths the result.
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);

        Bitmap bm1 = null;
        try {
            // Returns null if allocating the rotated bitmap runs out of memory; the caller checks
            // for null.
            bm1 = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        } catch (OutOfMemoryError ex) {
        }
        return bm1;

    }

    // Snaps a free rotation angle to the nearest multiple of 90 degrees
    private int convertRotateAngle(float rotateAngle) {
        // Adding 360 before the remainder maps angles from -360 upward into 0..359, e.g. -100
        // becomes 260, which returns 270; boundary values go down, so exactly 45 gives 0 and
        // exactly 135 gives 90.
        float valueInUD = rotateAngle + 360;

        valueInUD = valueInUD % 360;
        if (valueInUD > 45 && valueInUD <= 135) {
            return 90;
        } else if (valueInUD > 135 && valueInUD <= 225) {
            return 180;
        } else if (valueInUD > 225 && valueInUD <= 315) {
            return 270;
        }
        return 0;
    }

    @Override
    public void seek(int msec) {

    }
}
