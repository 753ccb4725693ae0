/*
 * Runs the mobile YouTube site in a WebView and sends the video of the current page to a render
 * device that the user picks from a popup list. Pressing Play, or the WebView seeing a video
 * request on a video page, goes through play(), which checks the device and the free-video counter
 * before playto() resolves a MediaItem through YouTubeDetector and hands it to the selected
 * IRenderControl. The renderer reports back through the RenderCallback methods, which drive the
 * PreviewBar on the UI thread. The shared state is mRenderControl (null means the phone itself is
 * selected), mIsMirrorVideo (true once the renderer reports a duration) and mVideoWatchedCount,
 * which is persisted through ExternalStorageSettings.
 */
package com.obtazo.nmh.streamingapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;
import com.obtazo.nmh.streamingapp.Utility.ToastUtil;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.ExternalStorageSettings;
import com.obtazo.nmh.streamingapp.localrender.DevicePopupMenuItem;
import com.obtazo.nmh.streamingapp.localrender.PreviewBar;
import com.obtazo.nmh.streamingapp.widget.DevicePopupMenu;
import com.obtazo.nmh.streamingapp.widget.LocalVolumePopupWindow;
import com.obtazo.nmh.streamingapp.widget.VolumePopupWindow;
import com.obtazo.nmh.streamingapp.youtube.YouTubeDetector;
import com.obtazo.nmh.streamingapp.youtube.YouTubeRewardedUpgradeDialog;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.streaminglib.PreviewOption;
import com.obtazo.nmh.streaminglib.RenderCallback;
import com.obtazo.nmh.streaminglib.RenderState;
import com.obtazo.nmh.streaminglib.ResultState;
import com.obtazo.nmh.upnplib.chromeCast.CastRenderer;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class YouTubeActivity extends AppCompatActivity implements RenderCallback {
    private Logger log4j = Logger.getLogger(YouTubeActivity.class);
    /**
     * Number of videos that a user without all features may send to a non-CastRenderer device. For
     * example, with a count of 9 playto is allowed and its callback raises the count to 10, so the
     * next press of Play shows the upgrade dialog instead.
     */
    private static final int PRO_FREE_COUNT = 10;
    /**
     * Static, so it is shared by every instance; chooseNewRenderControl sets it to the matched
     * device name, or to an empty string when no renderer matches.
     */
    public static String mLastSelectedDeviceName = "";
    private Toolbar mToolbar;

    private View mLayoutMirroring;
    private TextView mTxtDeviceName;
    private ImageButton mBtnClose;
    private View mWaitingView;
    private WebView mWebView;
    /**
     * Last state from stateUpdated; play() starts a new cast only when the state is not
     * TRANSITIONING and otherwise just calls play on the renderer.
     */
    private RenderState mRenderState = RenderState.STOPPED;
    protected PreviewBar mPreviewBar;
    /**
     * Selected remote renderer; null means the phone is selected, which makes Play open the device
     * menu and Volume control the local music stream.
     */
    private IRenderControl mRenderControl;
    /**
     * Duration from durationAvailable, cut to int, reused by processStart when playback restarts
     * or resumes.
     */
    protected int mVideoDuration = 0;
    /**
     * True between onResume and onPause; processError shows its dialog only while this is set.
     */
    private boolean mIsResumed;
    /**
     * Keeps a second limitation dialog from stacking on an open one; it is cleared when the OK
     * button is pressed.
     */
    private boolean mIsShowingDialog;
    /**
     * Becomes true only when the renderer reports a duration, and false in stopRender and at the
     * start of each playto callback; pause, seek, stop and back all depend on it.
     */
    private boolean mIsMirrorVideo = false;
    private DevicePopupMenu mDevicePopupMenu;
    private VolumePopupWindow mVolumePopupWindow;
    private LocalVolumePopupWindow mLocalVolumePopupWindow;
    /**
     * Last reported position, sent with the play-failed and play-succeeded events.
     */
    private int mCurrentPosition = 0;
    /**
     * Built once, on the first invalid video, and reused for later toasts.
     */
    private String mCannotPlayHint = null;
    /**
     * Error page built once, on the first network failure, and cached here.
     */
    private String mHtml = null;
    private int mVideoWatchedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must be looked up before the setup calls below, because handleControlBar uses
        // mPreviewBar and handleWebView uses mWebView and mWaitingView.
        setContentView(R.layout.activity_youtube);
        mWaitingView = findViewById(R.id.waitingView);
        mWebView = (WebView) findViewById(R.id.webView);
        mLayoutMirroring = findViewById(R.id.layoutMirroring);
        mTxtDeviceName = (TextView) findViewById(R.id.txtDeviceName);
        mPreviewBar = (PreviewBar) findViewById(R.id.previewbar);

        setupToolbar();
        // Loads the persisted count before any play can happen, so the free limit includes videos
        // sent in earlier sessions.
        mVideoWatchedCount = ExternalStorageSettings.getWatchVideoCounts();
        handleControlBar();
        handleWebView();
    }

    /**
     * Handles the Control bar when user wants to click.
     */
    protected void handleControlBar() {
        //filter the next song and previous song btn.
        mPreviewBar.setButtonVisible(PreviewBar.ButtonType.Next, false);
        mPreviewBar.setButtonVisible(PreviewBar.ButtonType.Previous, false);
        mPreviewBar.setButtonVisible(PreviewBar.ButtonType.Setting, false);
        // Stop is visible but disabled until a cast starts; playto and processStart enable it and
        // processStop disables it again.
        mPreviewBar.setButtonVisible(PreviewBar.ButtonType.Stop, true);
        mPreviewBar.setButtonEnabled(PreviewBar.ButtonType.Stop, false);
        // No duration is shown until durationAvailable supplies the real one.
        mPreviewBar.updateSeekBarDuration(false, 0);

        mPreviewBar.setOnSeekListener(new PreviewBar.OnSeekListener() {

            @Override
            public void onSeek(View view, int pos) {

                // Has an effect only while a remote video is playing and a device is selected; see
                // seek().
                YouTubeActivity.this.seek(pos);
            }
        });
        mPreviewBar.setOnButtonListener(new PreviewBar.OnButtonListener() {

            public void onButton(View view, PreviewBar.ButtonType buttonType) {
                switch (buttonType) {
                    // play() decides whether to start a new cast or resume the current one on the
                    // renderer.
                    case Play:
                        YouTubeActivity.this.play();
                        break;
                    case Pause:
                        // Pause acts only on remote playback; the bar is updated at once, without
                        // waiting for the PAUSE state from the renderer.
                        if (mIsMirrorVideo && mRenderControl != null) {
                            mRenderControl.pause();
                            processPause();
                        }
                        break;
                    case Stop:
                        processStop();
                        break;
                    case Playto:
                        showPlaytoMenu(view);
                        break;
                    case Volume:
                        // With no device selected, the volume popup controls the phone; otherwise
                        // it controls the renderer.
                        if (mRenderControl == null) {
                            showLocalVolumeWindow(view);
                        } else {
                            showVolumeWindow(view);
                        }
                        break;
                    default:
                        break;
                }
            }

        });
    }

    /**
     * init the webview
     */
    protected void handleWebView() {
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is needed both by the site and by jsVideoController, which runs script
        // through evaluateJavascript.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowFileAccess(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // http and https links stay inside the WebView; any other scheme goes to the
                // system as ACTION_VIEW. If startActivity throws, for example because no app
                // handles the scheme, false lets the WebView process the URL itself.
                String url = request.getUrl().toString();
                try {
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        YouTubeActivity.this.startActivity(intent);
                    }
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                // WebView calls shouldInterceptRequest on a background thread, and WebView methods
                // such as getUrl must run on the UI thread, so the check is posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (view != null && request != null) {
                            String url = view.getUrl();
                            String requestUrl = request.getUrl().toString();
                            // When both the page URL and the requested resource count as videos,
                            // any current cast is stopped and play() runs again; this happens once
                            // for each matching request.
                            if (!TextUtils.isEmpty(url) && !TextUtils.isEmpty(requestUrl) && YouTubeDetector.isVideo(url) && YouTubeDetector.isVideo(requestUrl)) {
                                stopRender();
                                play();
                            }
                        }
                    }
                });

                // Returns the default response, so the resource loads normally and interception
                // only watches the traffic.
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Hides the waiting view as soon as any navigation starts, so the spinner shown at
                // startup covers only the first load.
                showProgress(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only these four connection errors replace the page with the local error page;
                // for any other code the WebView keeps its own content.
                if (errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP ||
                        errorCode == ERROR_CONNECT || errorCode == ERROR_PROXY_AUTHENTICATION) {
                    // Fills the [title] and [body] placeholders of the template once and caches
                    // the result in mHtml.
                    if (TextUtils.isEmpty(mHtml)) {
                        mHtml = Constants.WEB_VIEW_LOAD_ERROR_PAGE.replace("[title]", getString(R.string.Network_Problem))
                                .replace("[body]", getString(R.string.check_network_problem));
                    }
                    mWebView.loadDataWithBaseURL(null, mHtml, "text/html", "UTF-8", null);
                }
            }
        });
        showProgress(true);
        Intent intent = getIntent();
        if (intent != null && intent.getExtras() != null) {
            String url = intent.getExtras().getString(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(url) && url.startsWith("https://youtu.be")) {
                mWebView.loadUrl(url);
            } else {
                mWebView.loadUrl("https://m.youtube.com/");
            }
        } else {
            mWebView.loadUrl("https://m.youtube.com/");
        }
    }

    /**
     * Resolves the video of the current page and sends it to the selected device.
     */
    final void playto() {
        // playto works only on a video page as judged by YouTubeDetector; otherwise it shows a
        // toast and sets the play button back to paused.
        String url = mWebView.getUrl();
        if (!YouTubeDetector.isVideo(url)) {
            ToastUtil.getInstance().showLongToast(R.string.not_youtube_video_page);
            mPreviewBar.updatePlayPauseButton(false);
            return;
        }
        // The local copy is used only for the null check; the code below reads the field again.
        IRenderControl renderControl = mRenderControl;
        if (renderControl == null) {//no devices
            showPlaytoMenu(mPreviewBar.getPlayToButton());
            mPreviewBar.updatePlayPauseButton(false);
            return;
        }

        // Registers this activity before setItem, so state, position and duration reports reach
        // the bar.
        mRenderControl.setCallback(this);
        showProgress(true);

        // The lookup completes later, and by then chooseNewRenderControl or stopRender may have
        // changed or cleared mRenderControl, so the callback checks it again.
        YouTubeDetector.getVideoUri(url, new YouTubeDetector.OnVideoUrlCallback() {

            @Override
            public void callback(MediaItem videoItem) {
                if (videoItem != null && videoItem.isValid() && mRenderControl != null) {
                    // Only free users casting to a non-CastRenderer device use up the allowance;
                    // the count is saved at once, so it carries across restarts.
                    if (!InAppBillingStateManager.getInstance().isAllFeaturesAllowed() && !(mRenderControl instanceof CastRenderer)) {
                        log4j.info("----record mVideoWatchedCount" + mVideoWatchedCount);
                        mVideoWatchedCount++;
                        ExternalStorageSettings.setWatchVideoCounts(mVideoWatchedCount);
                    }
                    SPUtility.logEvent4PlayStart("YouTube", mRenderControl, "YouTubeVideo");
                    // Stays false until the renderer calls durationAvailable, so seek and pause
                    // are ignored until then.
                    mIsMirrorVideo = false;

                    mRenderControl.setItem(videoItem, new PreviewOption());

                    mPreviewBar.setButtonEnabled(PreviewBar.ButtonType.Stop, true);
                    showProgress(false);
                    // Switches the page into cast mode by cycling the WebView's pause and resume;
                    // unlike the false branch, it sends nothing to the page's video element.
                    showMirroring(true);
                } else {
                    showProgress(false);
                    // An invalid item gives a toast whose [device] placeholder is replaced with
                    // the phone's model name.
                    if (videoItem == null || !videoItem.isValid()) {
                        mPreviewBar.updatePlayPauseButton(false);
                        if (TextUtils.isEmpty(mCannotPlayHint)) {
                            mCannotPlayHint = getString(R.string.cannot_play_this_video).replace("[device]", android.os.Build.MODEL);
                        }
                        ToastUtil.getInstance().showLongToast(mCannotPlayHint);
                    } else {
                        // The item was valid but the device is gone, so the device menu opens
                        // again for a new choice.
                        if (mRenderControl == null) {
                            showPlaytoMenu(mPreviewBar.getPlayToButton());
                            mPreviewBar.updatePlayPauseButton(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Start to play. If not selected any devices, show devices list to user. If a video is already being rendered, resume it.
     */
    protected void play() {
        // A new cast starts only when no remote video is active and the renderer is not
        // TRANSITIONING. For example, a free user with a count of 10 on a non-Cast device gets the
        // upgrade dialog, while a count of 9 goes on to playto.
        if (!mIsMirrorVideo && mRenderState != RenderState.TRANSITIONING) {
            if (mRenderControl == null) {//no devices
                showPlaytoMenu(mPreviewBar.getPlayToButton());
                mPreviewBar.updatePlayPauseButton(false);
                return;
            }
            // The button stays paused until the renderer reports PLAYING.
            mPreviewBar.updatePlayPauseButton(false);
            if (!InAppBillingStateManager.getInstance().isAllFeaturesAllowed() && (mVideoWatchedCount >= PRO_FREE_COUNT)
                    && !(mRenderControl instanceof CastRenderer)) {
                showUpgrade(null);
            } else {
                playto();
            }
        } else if (mRenderControl != null) {
            // Resume path: the renderer continues the current video and the bar is restored with
            // the stored duration.
            mRenderControl.play();
            processStart(mVideoDuration);
        }
    }

    private void showMirroring(boolean mirror) {
        // true is used when a cast begins; false, used when a cast ends or fails, starts the
        // page's own video again through injected script.
        if (mirror) {
            mWebView.onPause();
            mWebView.onResume();
        } else {
            jsVideoController("play");
        }
    }

    private void showPlaytoMenu(View view) {
        // Index 0 of the list is the phone itself, and renderers follow at 1..n, so a popup
        // position equals an index in listMenuItem. selectedPosition stays 0, marking the phone,
        // when no renderer equals mRenderControl.
        final ArrayList<DevicePopupMenuItem> listMenuItem = new ArrayList<>();
        DevicePopupMenuItem deviceItem = new DevicePopupMenuItem();
        deviceItem.name = android.os.Build.MODEL;
        listMenuItem.add(deviceItem);
        int position = 0;
        int selectedPosition = 0;
        for (IRenderControl renderControl : DeviceManager.getMediaRenderList()) {
            String deviceName = renderControl.getName();
            position++;
            if (renderControl.equals(mRenderControl))
                selectedPosition = position;

            deviceItem = new DevicePopupMenuItem();
            deviceItem.name = deviceName;
            deviceItem.showCart = false;
            listMenuItem.add(deviceItem);
        }
        // A size of 1 means no renderers were found, so a check-connection entry is added at index
        // 1.
        if (listMenuItem.size() == 1) {
            deviceItem = new DevicePopupMenuItem();
            deviceItem.name = getResources().getString(R.string.check_connection);
            listMenuItem.add(deviceItem);
        }
        mDevicePopupMenu = new DevicePopupMenu(YouTubeActivity.this);
        mDevicePopupMenu.setCheckedPosition(selectedPosition);
        mDevicePopupMenu.changeData(listMenuItem);
        mDevicePopupMenu.setOnPopupWindowClickListener(new DevicePopupMenu.OnPopupWindowClickListener() {

            @Override
            public void onPopupWindowItemClick(int position) {
                // Items are told apart by their names: the check-connection label opens
                // CheckConnectionActivity, and the phone's model name matches no renderer, so
                // choosing it leaves mRenderControl null and leads to processStop.
                String deviceName = listMenuItem.get(position).name;
                if (deviceName.equalsIgnoreCase(getResources().getString(R.string.check_connection))) {
                    Intent intent = new Intent(YouTubeActivity.this, CheckConnectionActivity.class);
                    startActivity(intent);
                } else {
                    boolean deviceChanged = chooseNewRenderControl(deviceName);
                    if (mRenderControl == null) {
                        processStop();
                        return;
                    } else if (deviceChanged) {
                        // Choosing a new device checks the free limit again; when it is reached,
                        // the device is dropped so the next Play opens the menu once more.
                        if (!InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                                && (mVideoWatchedCount >= PRO_FREE_COUNT)
                                && !(mRenderControl instanceof CastRenderer)) {
                            mRenderControl = null;
                            showUpgrade(null);
                            return;
                        }
                        // Choosing the device that is already selected does nothing.
                        playto();
                    }
                }
            }
        });
        // Registers the popup with the preview bar as its current popup window.
        mPreviewBar.mCurrentPopupWindow = mDevicePopupMenu;
        mDevicePopupMenu.showMenu(view);
    }

    /**
     * Takes the first renderer whose name is exactly equal (case-sensitive). Returns true only
     * when the selected object changes; for example, going from A to B stops A, resets the bar and
     * returns true, while choosing A again returns false and stops nothing.
     */
    private boolean chooseNewRenderControl(String selectedDeviceName) {
        IRenderControl renderControlPrev = mRenderControl;
        Iterator<IRenderControl> it = DeviceManager.getMediaRenderList().iterator();
        boolean found = false;
        while (it.hasNext()) {
            IRenderControl renderControl = it.next();
            if (renderControl.getName().equals(selectedDeviceName)) {
                found = true;
                mRenderControl = renderControl;
                mLastSelectedDeviceName = selectedDeviceName;
                break;
            }
        }
        if (!found) {
            mRenderControl = null;
            mLastSelectedDeviceName = "";
        }
        // The choice is published to DeviceManager even when it is null.
        DeviceManager.setCurrentRenderControl(mRenderControl);
        // 如果播放Device有变化，停止之前的device播放。
        if (renderControlPrev != mRenderControl) {
            if (renderControlPrev != null) {
                renderControlPrev.stop();
            }
            mPreviewBar.updateSeekBarPosition(0);
            mPreviewBar.updateSeekBarDuration(false, 0);
            mPreviewBar.updatePlayPauseButton(false);
            return true;
        }
        return false;
    }

    private void showProgress(boolean b) {
        // Does nothing when the layout has no waiting view.
        if (mWaitingView == null)
            return;
        mWaitingView.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        mIsResumed = true;
        mWebView.onResume();
        // resumeTimers applies to JavaScript timers of every WebView in the process, not only this
        // one.
        mWebView.resumeTimers();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mIsResumed = false;
        mWebView.onPause();

    }

    @Override
    protected void onDestroy() {
        // Dismisses a popup that is still open before the activity goes away.
        if (mDevicePopupMenu != null && mDevicePopupMenu.isShowing()) {
            mDevicePopupMenu.dismiss();
        }
        if (mDevicePopupMenu != null && mDevicePopupMenu.isShowing()) {
            mDevicePopupMenu.dismiss();
        }
        if (mWebView != null) {
            // Detaches the WebView from its parent, blanks it, stops loading and clears its
            // clients before destroy; the field is then nulled so jsVideoController skips later
            // calls.
            mWebView.clearHistory();
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
            mWebView.loadUrl("about:blank");
            mWebView.stopLoading();
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
            mWebView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a remote video is active, back first stops the cast; next it steps back through
        // page history, and only then leaves the screen.
        if (mIsMirrorVideo) {
            processStop();
        } else if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    protected void setupToolbar() {
        mToolbar = (Toolbar) this.findViewById(R.id.toolbar);
        if (mToolbar != null) {
            try {
                // Any failure while setting the action bar is ignored.
                setSupportActionBar(mToolbar);
            } catch (Exception e) {
            }
        }
        getSupportActionBar().setTitle(R.string.YouTube);
        mToolbar.setNavigationIcon(R.drawable.nav_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same three steps as onBackPressed, except that the last step calls finish().
                if (mIsMirrorVideo) {
                    processStop();
                } else if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
        });

        mBtnClose = (ImageButton) findViewById(R.id.btnClose);
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Close stops any active cast before finishing.
                processStop();
                finish();
            }
        });

    }

    /**
     * May be called off the UI thread; the field is stored at once, but the seek bar moves only
     * while a remote video is active.
     */
    public void positionChanged(long position) {
        log4j.debug("positionChanged:" + position);
        mCurrentPosition = (int) position;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mIsMirrorVideo) {
                    mPreviewBar.updateSeekBarPosition((int) position);
                }
            }
        });
    }

    public void durationAvailable(long duration) {
        // This callback is the point where remote playback counts as active, which enables pause,
        // seek, stop and the back-to-stop behavior.
        mIsMirrorVideo = true;
        mVideoDuration = (int) duration;
        mPreviewBar.updatePlayPauseButton(true);
        mPreviewBar.updateSeekBarDuration(true, mVideoDuration);
    }

    /**
     * The state is stored at once for play() to read. Any result other than Success is handled as
     * an error whatever the state is; otherwise PLAYING, PAUSE and STOPPED each update the bar,
     * and other states change nothing.
     */
    public void stateUpdated(RenderState state, final ResultState result) {
        mRenderState = state;
        final boolean isError = (result != ResultState.Success);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isError) {
                    SPUtility.logEvent4PlayFailed(result.ordinal(), "YouTubeVideo", mCurrentPosition);
                    processError(result);
                } else if (state == RenderState.PLAYING) {
                    processStart(mVideoDuration);
                } else if (state == RenderState.PAUSE) {
                    processPause();
                } else if (state == RenderState.STOPPED) {
                    SPUtility.logEvent4PlaySucceed("YouTubeVideo", mCurrentPosition);
                    processStop();
                }
            }
        });
    }

    /**
     * Empty; this screen reacts only to position, duration and state.
     */
    public void nextItemPrepared(String nextURIString) {
    }

    private void processError(ResultState result) {
        // stopRender runs first, which clears mIsMirrorVideo and may drop the device, before the
        // bar is reset and the page video started again.
        stopRender();
        try {
            mPreviewBar.showHidePreviewBar(true, false);
            mPreviewBar.updateSeekBarDuration(false, 0);
            showMirroring(false);
            // A dialog appears only for Error_LimitationOfRender while the screen is in front and
            // no dialog is open; other errors only reset the play button.
            if (mIsResumed && !mIsShowingDialog) {
                if (result == ResultState.Error_LimitationOfRender) {
                    String str1 = getResources().getString(R.string.error_limitation_of_render_title);
                    String str2 = getResources().getString(R.string.error_limitation_of_render_content);
                    // The device name is empty when stopRender has just dropped the device because
                    // the free limit was reached.
                    String msg = (str1 + "\n" + str2).replace("[DEVICE_NAME]", mRenderControl == null ? "" : mRenderControl.getName());
                    String cancel = getResources().getString(R.string.app_name);
                    AlertDialog.Builder builder = new AlertDialog.Builder(YouTubeActivity.this);
                    builder.setMessage(msg);
                    // The dialog title is the app name.
                    builder.setTitle(cancel);
                    builder.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            mIsShowingDialog = false;
                        }
                    });
                    builder.create().show();
                    mIsShowingDialog = true;
                }
                mPreviewBar.updatePlayPauseButton(false);

            }
        } catch (Exception e) {
            // Any failure while resetting the UI is printed and swallowed, so the error callback
            // never throws.
            e.printStackTrace();
        }
    }

    private void processStart(int videoDuration) {
        // Enables Stop, shows the playing state and sets the seek bar to the given duration.
        mPreviewBar.setButtonEnabled(PreviewBar.ButtonType.Stop, true);
        mPreviewBar.updatePlayPauseButton(true);
        mPreviewBar.updateSeekBarDuration(true, videoDuration);
    }

    private void processPause() {
        mPreviewBar.updatePlayPauseButton(false);
        // Keeps the preview bar visible while paused.
        mPreviewBar.showHidePreviewBar(true, false);
    }

    private void processStop() {
        // Does nothing unless a remote video is active, so choosing the phone while idle leaves
        // the UI as it is. The bar is reset and the page video started again before the renderer
        // is stopped.
        if (mIsMirrorVideo) {
            mPreviewBar.setButtonEnabled(PreviewBar.ButtonType.Stop, false);
            mPreviewBar.showHidePreviewBar(true, false);
            mPreviewBar.updatePlayPauseButton(false);
            mPreviewBar.updateSeekBarPosition(0);
            mPreviewBar.updateSeekBarDuration(false, 0);
            showMirroring(false);
            stopRender();
        }
    }

    public void seek(int pos) {
        // Seeks are passed on only during active remote playback with a device selected.
        if (mIsMirrorVideo && mRenderControl != null) {
            mRenderControl.seek(pos);
        }
    }

    public void stopRender() {
        // The flag is cleared even when no device is selected.
        mIsMirrorVideo = false;
        if (mRenderControl != null) {
            mRenderControl.stop();
            // Drop the device once the free video limit is used up.
            if (!InAppBillingStateManager.getInstance().isAllFeaturesAllowed() && (mVideoWatchedCount >= PRO_FREE_COUNT)
                    && !(mRenderControl instanceof CastRenderer)) {
                mRenderControl = null;
            }
        }
    }

    private void showLocalVolumeWindow(View view) {
        mLocalVolumePopupWindow = new LocalVolumePopupWindow(this);
        // Sends the hardware volume keys to the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        mPreviewBar.mCurrentPopupWindow = mLocalVolumePopupWindow;
        mLocalVolumePopupWindow.showMenu(view);
    }

    private void showVolumeWindow(View view) {
        if (mRenderControl != null) {
            mVolumePopupWindow = new VolumePopupWindow(YouTubeActivity.this, mRenderControl);
            // The popup starts at the renderer's current volume.
            mVolumePopupWindow.setProgressBarValue(mRenderControl.getVolume());
            mPreviewBar.mCurrentPopupWindow = mVolumePopupWindow;
            mVolumePopupWindow.showMenu(view);
        }
    }

    private void showUpgrade(final YouTubeRewardedUpgradeDialog.OnRewardDismissListener onRewardDismissListener) {
        // The upgrade dialog is offered only on a video page; otherwise it shows the same toast as
        // playto.
        String url = mWebView.getUrl();
        if (!YouTubeDetector.isVideo(url)) {
            ToastUtil.getInstance().showLongToast(R.string.not_youtube_video_page);
            mPreviewBar.updatePlayPauseButton(false);
            return;
        }

        YouTubeRewardedUpgradeDialog.showDefault(this, onRewardDismissListener);
    }

    private void jsVideoController(String functionName) {
        // Builds a self-contained script that finds the first video element on the page and calls
        // the named method on it with no arguments, because functionVideo passes only the name. A
        // page without a video element is left unchanged. The only caller passes "play".
        StringBuilder source = new StringBuilder();
        source.append("(function() { var myVideoController = {};")
                .append("myVideoController = (function() {")
                .append("\"use strict\";")
                .append("var muted = false;")
                .append("var module = {")
                .append("getVideoElement : function() {")
                .append("var videoElements = document.getElementsByTagName('video');")
                .append("var videoElement = null;")
                .append("if(videoElements[0]) {")
                .append("videoElement = videoElements[0]; }")
                .append("return videoElement;},")
                .append("callVideoFunction : function(functionName) { ")
                .append("var videoElement = module.getVideoElement();")
                .append("var functionArguments = [];")
                .append("if(videoElement !== null) {")
                .append("functionArguments = module.getSubArguments(arguments, 1);")
                .append("if(functionArguments.length > 0) {")
                .append("videoElement[functionName](functionArguments);")
                .append("} else {")
                .append("videoElement[functionName]();")
                .append("}}},")
                .append("setVideoProperty : function(propertyName, propertyValue) {")
                .append("var videoElement = module.getVideoElement(); ")
                .append("if(videoElement !== null) {")
                .append("videoElement[propertyName] = propertyValue;}},")
                .append("getSubArguments : function (args, indexFrom) {")
                .append("var subArguments = [];")
                .append("for(var i = indexFrom; i < args.length; i++) {")
                .append("subArguments.push(args[i]);}")
                .append("return subArguments;},")
                .append("functionVideo : function(functionName) {")
                .append("module.callVideoFunction(functionName);},")
                .append("};return module;})();myVideoController.functionVideo('").append(functionName).append("'); })();");

        if (mWebView != null) {
            // The script's result is not needed, so no result callback is given.
            mWebView.evaluateJavascript(source.toString(), null);
        }

    }

    /**
     * Calls playto again after the rewarded dialog closes, and only when the reward was granted.
     */
    private class PlaytoAfterRewardListener implements YouTubeRewardedUpgradeDialog.OnRewardDismissListener {
        YouTubeActivity activity;

        PlaytoAfterRewardListener(YouTubeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDismiss(boolean rewarded) {
            if (rewarded)
                activity.playto();
        }
    }
}
