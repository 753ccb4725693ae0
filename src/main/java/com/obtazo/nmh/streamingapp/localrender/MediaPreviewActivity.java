/*
 * Full-screen preview screen that shows a selection of media items in a ViewPager and plays them
 * on the phone or on a chosen remote renderer. onCreate takes the items from SelectionNodeManager
 * and the start position from the Intent or saved state. It then wires the pager, the PreviewBar
 * controls, EventBus, a phone-state receiver and the drag-to-device overlay. Each page is a
 * PreviewPage that ViewPagerAdapter builds from the item type and from whether renderControl is
 * null, and switching renderer through the Play-to menu or a drag drop rebuilds every page. Start,
 * pause, position, finish and error events come back over EventBus to update the bar, advance the
 * list or show dialogs. Around this sit a pause-ad overlay, a banner for remote playback, a
 * promotion strip, an upgrade dialog for remote-server items and an interstitial allowed on close
 * after a timer.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.koushikdutta.async.http.callback.HttpConnectCallback;
import com.obtazo.commonandroid.Configuration;
import com.obtazo.commonandroid.MobileAds.InterstitialMobileAdListener;
import com.obtazo.commonandroid.MobileAds.InterstitialMobileAdsManager;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.CheckConnectionActivity;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.SettingsActivity;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.Utility.Utility;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.Events;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.PhoneReceiver;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.widget.DevicePopupMenu;
import com.obtazo.nmh.streamingapp.widget.LocalVolumePopupWindow;
import com.obtazo.nmh.streamingapp.widget.PlaylistPopupMenu;
import com.obtazo.nmh.streamingapp.widget.UpgradeDialog;
import com.obtazo.nmh.streamingapp.widget.VolumePopupWindow;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IDevice;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpControlPoint;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class MediaPreviewActivity extends AppCompatActivity implements PhoneReceiver.DoTelePhonyWorkListener, InterstitialMobileAdListener {
    private static Logger Log4j =  Logger.getLogger(MediaPreviewActivity.class);
    /**
     * Volume broadcast action listened for while resumed; RemoteControlReceiver turns it into a
     * VolumeChangedEvent.
     */
    private static String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

    /**
     * Items shown by the pager, in pager order; filled once in onCreate from SelectionNodeManager
     * and indexed by startIndex and by adapter positions.
     */
    protected ArrayList<MediaNode> items = new ArrayList<>();
    protected PreviewBar previewBar;
    protected ViewPager viewPager;
    protected ViewPagerAdapter pagerAdapter;
    protected Toolbar mActionBarToolbar;

    /**
     * Pending delayed play posted by setPrimaryItem; kept so a later page change or a back press
     * can cancel it before it fires.
     */
    protected Runnable playRunnable = null;
    protected Handler handler = new Handler();
    /**
     * In the code below this is the index of the current page for every item type: onCreate sets
     * it, and onPageSelected, the Previous/Next handlers, the playlist menu and MediaFinishEvent
     * keep it in step with the pager.
     */
    protected int startIndex = 0; //for play video only
    protected int origIndex = startIndex;
    protected int position = 0;
    /**
     * When true, a finished item moves the pager on and setPrimaryItem schedules play on each new
     * page; Play sets it, while Pause, reaching the last item and render-limitation errors clear
     * it.
     */
    private boolean isAutoPlay = false;
    public Boolean isUseOwnPlayer = false;

    protected PhoneReceiver phoneReceiver;
    /**
     * True between onResume and onPause; error dialogs and the resume dialog are only shown while
     * it is set.
     */
    protected boolean isResumed = false;
    /**
     * Keeps error dialogs from stacking: set when one is shown, cleared by its OK button and by
     * every preview-bar button press.
     */
    protected boolean isShowingDialog = false;
    /**
     * One-shot request to start the first page when opened with a playlist; the delayed play in
     * setPrimaryItem consumes it and flips the play button.
     */
    private boolean mIsNeedToPlay = false;

    private boolean isPlayList = false;
    /**
     * Weak, so the static finishActivity can reach the live instance without holding a destroyed
     * activity in memory.
     */
    private static WeakReference<MediaPreviewActivity> sActivityRef;
    private boolean fromRemoteServer;

    /**
     * Set once the free period on a remote-server item has run out; after that checkFromRemote
     * shows the upgrade dialog again instead of re-arming the timer.
     */
    private boolean fromRemoteServerTimeout = false;
    private ScheduledThreadPoolExecutor scheduledExecutor;
    private ScheduledFuture<?> fromRemoteFutureTask;
    private Runnable fromRemoteRunnable;
    private UpgradeDialog upgradeDialog;

    /**
     * Finishes whichever instance is currently referenced; does nothing if none was created or it
     * has been collected.
     */
    public static void finishActivity(){
        if (sActivityRef != null && sActivityRef.get() != null)
        ((MediaPreviewActivity)sActivityRef.get()).finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_mediapreview);
        if (RenderSettings.getInstance().getKeepDeviceAwake()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        sActivityRef = new WeakReference<>(this);

        // Read once per screen: the advanced player setting makes local video pages use
        // IjkVideoFragment.
        isUseOwnPlayer = RenderSettings.getInstance().getPlayerType() == RenderSettings.PlayerType.AdvancePlayer;
        isAutoPlay = false;

        // A restored instance takes the index and playlist positions from saved state but leaves
        // isAutoPlay, mIsNeedToPlay and isPlayList false, so playback does not restart by itself;
        // mDeviceID is read only from a fresh Intent.
        if (savedInstanceState != null) {
            startIndex = savedInstanceState.getInt("ItemIndex");
            int[] positions = savedInstanceState.getIntArray("PositionList");
            if (positions != null && positions.length > 0) {
                mArrayCheckedPositions = positions;
            }
            items.addAll(SelectionNodeManager.getInstance().getPlaylist());
        } else if (getIntent() != null) {
            startIndex = getIntent().getIntExtra("ItemIndex", 0);
            mDeviceID = getIntent().getStringExtra("DeviceIdentifier");
            int[] positions = getIntent().getIntArrayExtra("PositionList");
            // A non-empty PositionList marks playlist mode: the pager starts at the first item and
            // auto-play is requested, whatever ItemIndex said.
            if (positions != null && positions.length > 0) {
                mArrayCheckedPositions = positions;
                startIndex = 0;
            }

            isAutoPlay = mArrayCheckedPositions != null && mArrayCheckedPositions.length > 0;
            mIsNeedToPlay = isAutoPlay;
            isPlayList = isAutoPlay;

            items.addAll(SelectionNodeManager.getInstance().getPlaylist());
        }

        origIndex = startIndex;

        setupToolbar();

        // With nothing to show the activity finishes and skips the rest of setup, which reads
        // items.get(0).
        if (items.size() <= 0) {
            finishActivity();
            return;
        }

        // The first item decides orientation: a list that starts with audio is locked to portrait.
        if (items.get(0).isAudio()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // The pager has to exist before previewBar receives it as backView and before
        // handleControlBar checks startIndex against items.
        setupViewpager();
        previewBar = findViewById(R.id.previewbar);
        previewBar.actionBar = mActionBarToolbar;
        previewBar.backView = viewPager;
        handleControlBar();
        // Registration makes the onEventMainThread handlers below receive media events on the main
        // thread; onBackPressed or onDestroy unregisters.
        EventBus.getDefault().register(this);

        if (phoneReceiver == null) {
            phoneReceiver = new PhoneReceiver();
        }
        // Phone-state broadcasts reach callStateRinging, callStateOffHook and callStateIdle
        // through this receiver until unregisterPhoneReceiver runs.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        phoneReceiver.setTelePhonyWorkListener(this);
        this.registerReceiver(phoneReceiver, intentFilter);

        // Restores the renderer from the Intent's device id or from the last choice, so playback
        // may begin on a remote device.
        initSelectedDeviceState();
        initDragDropView();
        initTipsView();
        initPromotionInfo();

        // The analytics screen name follows the first item's type: video, audio, otherwise photo.
        if (items.size()>0) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            MediaNode node = items.get(0);
            if (node.isVideo()) {
                mFirebaseAnalytics.setCurrentScreen(this, "VideoView", null);
            } else if (node.isAudio()) {
                mFirebaseAnalytics.setCurrentScreen(this, "MusicView", null);
            } else {
                mFirebaseAnalytics.setCurrentScreen(this, "PhotoView", null);
            }
        }

        // The own player's library is loaded here and unloaded in onStop.
        if (isUseOwnPlayer) {
            IjkVideoFragment.load();
        }

        // One background thread runs the on-close timer; cancelled tasks are removed from its
        // queue, and onDestroy shuts it down.
        scheduledExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
        scheduledExecutor.setRemoveOnCancelPolicy(true);
        cover = findViewById(R.id.cover);

        if (getIntent() != null) {
            // Read before initFromRemote below, which depends on it.
            fromRemoteServer = getIntent().getBooleanExtra("KEY_PLAY_FROM_REMOTE", false);
        }

        initBannerAndOnCloseAds();
        initOnPauseAds();

        showBannerOnRemote();

        // Arms the timer after which leaving the screen may show an interstitial.
        initOnCloseTimer();

        initFromRemote();

        // Runs after the delay in showOnPauseAds: it shows the pause-ad layout, if one exists, and
        // hides the current page behind it.
        onPauseAdsRunnable = new Runnable() {
            @Override
            public void run() {
                if (onPauseAdsLayout != null) {
                    onPauseAdsLayout.setVisibility(View.VISIBLE);
                    getCurrentPage().hide();
                }
            }
        };
    }

    /**
     * An incoming or active call pauses the current page; callStateIdle does not resume it, so
     * playback stays paused after the call.
     */
    @Override
    public void callStateRinging() {
        if (getCurrentPage() != null) {
            getCurrentPage().pause();
        }
    }

    @Override
    public void callStateOffHook() {
        if (getCurrentPage() != null) {
            getCurrentPage().pause();
        }
    }

    @Override
    public void callStateIdle() {

    }

    /**
     * Only for items opened from a remote server while not every feature is allowed. The dialog
     * shows at once; when it is dismissed for an image list, fromRemoteRunnable is armed for 60000
     * ms, while for video or audio MediaPositionEvent runs it once playback passes
     * FROM_REMOTE_LIMIT_MILLIS.
     */
    public void initFromRemote() {
        if (fromRemoteServer && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()) {
            upgradeDialog = new UpgradeDialog(this,
                    "", getString(R.string.remote_server_dialog_pro));
            // Ends the free period: from now on dismissing the dialog finishes the activity, and
            // its negative button instead disables local playback and opens the Play-to menu so
            // the user can move to a remote device.
            fromRemoteRunnable = new Runnable() {
                @Override
                public void run() {
                    fromRemoteServerTimeout = true;
                    upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finishActivity();
                        }
                    });
                    upgradeDialog.setNegativeButton("Play to Remote", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setPlaybackEnabled(false);
                            previewBar.getPlayToButton().performClick();
                            // Clearing the finishing listener before dismiss keeps the activity
                            // open while the user picks a device.
                            upgradeDialog.setOnDismissListener(null);
                            dialog.dismiss();
                        }
                    });
                    // Shown only while playing locally; if a renderer is already selected the
                    // timeout flag is still set but nothing appears. The show is posted to the UI
                    // thread and the current page is paused behind it.
                    if (!upgradeDialog.isShowing() && renderControl == null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                upgradeDialog.show();
                                getCurrentPage().pause();
                            }
                        });
                    }
                }
            };

            upgradeDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (items.get(0).isImage()) {
                        handler.postDelayed(fromRemoteRunnable, 60000);
                    }
                }
            });

            upgradeDialog.show();
        }
    }

    /**
     * Called on resume and after every renderer change. The pending timer is cancelled first so at
     * most one is queued. For local playback of a remote-server item with a dialog that is not
     * showing, it either re-shows the dialog after the timeout or, for images, restarts the full
     * 60000 ms wait; when a renderer is selected or the item is not from a remote server, playback
     * controls are re-enabled.
     */
    private void checkFromRemote() {
        handler.removeCallbacks(fromRemoteRunnable);
        if (fromRemoteServer && renderControl == null) {
            if (upgradeDialog != null && !upgradeDialog.isShowing()) {
                if (fromRemoteServerTimeout) {
                    upgradeDialog.show();
                } else {
                    if (items.get(0).isImage()) {
                        handler.postDelayed(fromRemoteRunnable, 60000);
                    }
                }
            }
        } else {
            setPlaybackEnabled(true);
        }
    }

    /**
     * Toggles play, stop, next and previous together; disabling also pauses the current page and
     * shows the cover over it, enabling hides the cover. The seek bar is reset with zero duration
     * only for video or audio items.
     */
    private void setPlaybackEnabled(boolean enabled) {
        previewBar.setButtonEnabled(PreviewBar.ButtonType.Play, enabled);
        previewBar.setButtonEnabled(PreviewBar.ButtonType.Stop, enabled);
        previewBar.setButtonEnabled(PreviewBar.ButtonType.Next, enabled);
        previewBar.setButtonEnabled(PreviewBar.ButtonType.Previous, enabled);
        if (items.get(startIndex).isVideoAudio()) {
            previewBar.updateSeekBarDuration(enabled, 0);
        }
        if (enabled) {
            cover.setVisibility(View.GONE);
        } else {
            getCurrentPage().pause();
            cover.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Delay between a pause and the pause-ad overlay appearing: 2 * 1000 = 2000 ms.
     */
    private static final long ON_PAUSE_DELAY_MILLIS = 2 * 1000;

    private Handler onPauseAdsHandler = new Handler();
    View onPauseAdsLayout;
    private Runnable onPauseAdsRunnable;
    private LinearLayout mWrapperPromotion;
    /**
     * Limits showOnPauseAds to one queued post until Play or a media start resets it.
     */
    private boolean showPauseAdsCalled = false;

    /**
     * Posts the overlay after ON_PAUSE_DELAY_MILLIS; repeat calls before the reset are ignored, so
     * several pause events queue only one post.
     */
    private void showOnPauseAds() {
        if (!showPauseAdsCalled) {
            onPauseAdsHandler.postDelayed(onPauseAdsRunnable, ON_PAUSE_DELAY_MILLIS);
            showPauseAdsCalled = true;
        }
    }

    /**
     * Cancels a pending overlay post and, if the layout exists, hides it and shows the page again;
     * package-private so the ad listener classes can call it.
     */
    final void closeOnPauseAds() {
        onPauseAdsHandler.removeCallbacks(onPauseAdsRunnable);
        if (onPauseAdsLayout != null) {
            onPauseAdsLayout.setVisibility(View.GONE);
            getCurrentPage().show();
        }
    }

    /**
     * Playback position at which a remote-server video or audio item ends its free period: 60 *
     * 1000 = 60000.
     */
    private static final long FROM_REMOTE_LIMIT_MILLIS = 60 * 1000;
    protected View mTipsViewForFirst;
    protected ImageView mImgDragThumb;
    protected View mViewDragDrop;

    protected View viewParent;
    protected View mViewTipsNoDevice;
    protected ImageButton btnRotate;
    protected ImageButton btnRotateReverse;
    protected ListView mListViewDevices;
    private ArrayList<String> mListDeviceNames;

    private String mDeviceID;

    private DeviceListAdapter mAdapterDevices;
    protected int[] mArrayCheckedPositions;
    DevicePopupMenu mDevicePopupMenu;
    LocalVolumePopupWindow mLocalVolumePopupWindow;
    VolumePopupWindow mVolumePopupWindow;
    View mPlayToView;
    View mVolumeSettingView;
    View mLocalVolumeSettingView;
    DragAndDropListener mDragAndDropListener;
    private IRenderControl renderControl;
    /**
     * Static, so the last chosen renderer name carries over to the next preview screen; an empty
     * string means local playback.
     */
    public static String mLastSelectedDeviceName = "";

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;

        // Re-evaluated on each resume so a purchase or a closed reminder hides the strip.
        initPromotionInfo();

        // The page is shown again unless the pause-ad overlay is covering it.
        if (getCurrentPage() != null && (onPauseAdsLayout == null || onPauseAdsLayout.getVisibility()==View.GONE)) {
            getCurrentPage().show();
        }

        // for check from remote
        checkFromRemote();
        // Registered on each resume and unregistered in onPause, so volume changes only refresh
        // the UI while the screen is in front.
        remoteControlReceiver = new RemoteControlReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(VOLUME_CHANGED_ACTION);
        registerReceiver(remoteControlReceiver, filter);

        showBannerOnRemote();
    }

    @Override
    protected void onPause() {
        isResumed = false;
        if (getCurrentPage() != null) {
            getCurrentPage().hide();
        }
        if (remoteControlReceiver != null) {
            unregisterReceiver(remoteControlReceiver);
            remoteControlReceiver = null;
        }

        // Stops the free-period timer while in the background; checkFromRemote re-arms it on
        // resume.
        handler.removeCallbacks(fromRemoteRunnable);

        super.onPause();
    }

    /**
     * Cleanup runs here: the bus, the pending play, the phone receiver, any cast session and the
     * shared playlist are all released. onDestroy also releases the bus and the phone receiver if
     * the activity finishes another way. An interstitial may be shown
     * before leaving, and its dismiss or failure callbacks call finish.
     */
    @Override
    public void onBackPressed() {
        EventBus.getDefault().unregister(this);
        if (playRunnable != null) {
            handler.removeCallbacks(playRunnable);
            playRunnable = null;
        }

        if (pagerAdapter != null)
            pagerAdapter.clear();

        unregisterPhoneReceiver();

        // CastContext.getSharedInstance needs Google Play services, so the cast session is ended
        // only when they report SUCCESS; passing true also stops casting on the receiver.
        final GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        final int result = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            CastContext
                    .getSharedInstance(
                            MainApplication.getInstance().getApplicationContext())
                    .getSessionManager().endCurrentSession(true);
        }

        SelectionNodeManager.getInstance().clear();

        // showAdsOnClose only becomes true after the on-close timer has run.
        if (showAdsOnClose) {
            InterstitialMobileAdsManager.getInstance().show(this, this);
        }

        // If the superclass throws IllegalStateException while handling back, the activity is
        // finished through supportFinishAfterTransition instead.
        try {
            super.onBackPressed();
        } catch (IllegalStateException e) {
            super.supportFinishAfterTransition();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (isUseOwnPlayer) {
            IjkVideoFragment.unLoad();
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow drops the pending on-close timer task.
        if (scheduledExecutor != null) {
            scheduledExecutor.shutdownNow();
        }

        // Open popups are dismissed so they do not outlive the window they are anchored to.
        if (mDevicePopupMenu != null && mDevicePopupMenu.isShowing()) {
            mDevicePopupMenu.dismiss();
        }

        if (mVolumePopupWindow != null && mVolumePopupWindow.isShowing()) {
            mVolumePopupWindow.dismiss();
        }

        if (mLocalVolumePopupWindow != null) {
            mLocalVolumePopupWindow.exit();
            if (mLocalVolumePopupWindow.isShowing()) {
                mLocalVolumePopupWindow.dismiss();
            }
            mLocalVolumePopupWindow = null;
        }

        fromRemoteServer = false;

        // Guarded because onBackPressed may already have unregistered; unregisterPhoneReceiver
        // does nothing once its field is null.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        unregisterPhoneReceiver();

        // The control point's foreground service is stopped whenever this screen is destroyed.
        UpnpControlPoint.getInstance().stopForegroundService();

        super.onDestroy();
    }

    /**
     * Nulls the field after unregistering, so calls from both onBackPressed and onDestroy do no
     * harm; an unregister failure is only logged.
     */
    private void unregisterPhoneReceiver() {
        try {
            if (phoneReceiver != null) {
                this.unregisterReceiver(phoneReceiver);
                phoneReceiver = null;
            }
        } catch (Exception e) {
            Log4j.warn(e.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the index and playlist positions are saved; the items themselves are read back from
        // SelectionNodeManager in onCreate.
        savedInstanceState.putInt("ItemIndex", startIndex);
        savedInstanceState.putIntArray("PositionList", mArrayCheckedPositions);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        try {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.menu_playvideo, menu);

            final MenuItem item = menu.findItem(R.id.menuitem_playlist);
            if (item != null) {
                // The playlist entry appears only in playlist mode and only when there is more
                // than one item to pick from.
                item.setVisible(mArrayCheckedPositions != null &&
                        mArrayCheckedPositions.length > 0 &&
                        (items.size() > 1));
            }
        } catch (NoClassDefFoundError e) {
        }

        return true;
    }

    public boolean getIsAutoPlay() {
        return isAutoPlay;
    }

    protected void setupToolbar() {
        mActionBarToolbar = findViewById(R.id.toolbar);
        try {
            setSupportActionBar(mActionBarToolbar);
            // The bounds check keeps an empty or short list from throwing; any failure while
            // setting the action bar is ignored and the toolbar is still configured below.
            if (items != null && items.size() > startIndex)
                getSupportActionBar().setTitle(items.get(startIndex).mediaData.title);
        } catch (Exception e) {

        }

        mActionBarToolbar.setNavigationIcon(R.drawable.nav_back);
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation goes through onBackPressed so its cleanup and close ad run.
                onBackPressed();
            }
        });
        // Set an OnMenuItemClickListener to handle menu item clicks
        mActionBarToolbar.setOnMenuItemClickListener(
                new Toolbar.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Handle the menu item
                        switch (item.getItemId()) {
                            case R.id.menuitem_playlist:
                                // The toolbar's own menu item view is used as the popup anchor.
                                View anchor = MediaPreviewActivity.this.findViewById(R.id.menuitem_playlist);
                                showPlaylistMenu(anchor);
                                break;
                            default:
                        }
                        return true;
                    }
                });
    }

    protected void setupViewpager() {
        pagerAdapter = new ViewPagerAdapter();
        viewPager = findViewById(R.id.viewPager);
        // Keeps two pages alive on each side of the current one, so up to five PreviewPages can
        // exist at once.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(startIndex);
        viewPager.setPageMargin(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Every page change, by swipe or by code, lands here and keeps startIndex, the
                // title and the bar in step; the seek bar stays empty until a MediaStartEvent
                // reports a duration.
                startIndex = i;
                getSupportActionBar().setTitle(pagerAdapter.getPageTitle(startIndex));
                previewBar.updateButtonEnabled(startIndex, items);
                previewBar.updateSeekBarPosition(0);
                previewBar.updateSeekBarDuration(false, 0);

                // The first-use tip follows the page: shown for image items while the setting
                // still asks for it.
                if(RenderSettings.getInstance().getIsNeedShowTips() &&  items.get(startIndex)!=null && items.get(startIndex).isImage()) {
                    mTipsViewForFirst.setVisibility(View.VISIBLE);
                } else{
                    mTipsViewForFirst.setVisibility(View.GONE);
                }

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    protected void handleControlBar() {
        previewBar.updateButtonEnabled(startIndex, items);
        previewBar.updateSeekBarDuration(false, 0);
        // Seeking is forwarded only when a primary page exists.
        previewBar.setOnSeekListener(new PreviewBar.OnSeekListener() {
            @Override
            public void onSeek(View playbutton, int progress) {
                if (getCurrentPage() != null) {
                    getCurrentPage().seek(progress);
                }
            }
        });
        previewBar.setOnButtonListener(new PreviewBar.OnButtonListener() {
            @Override
            public void onButton(View view, PreviewBar.ButtonType button) {
                isShowingDialog = false;
                switch (button) {
                    case Play:
                        // Play turns auto-play on, so finished items advance, and clears the error
                        // flag that blocks audio auto-advance.
                        isAutoPlay = true;
                        mIsErrorOccur=false;
                        // At the last item of a list with more than one item that ends in an
                        // image, Play wraps back to the first page, e.g. index 4 of 5 goes to 0.
                        if (startIndex == items.size() - 1 && items.get(startIndex).isImage()&&items.size()>1){
                            viewPager.setCurrentItem(0,true);
                        }

                        if (getCurrentPage() != null)
                            getCurrentPage().play();

                        // Pressing Play removes a visible pause-ad overlay and lets the next pause
                        // queue it again.
                        if (onPauseAdsLayout != null && onPauseAdsLayout.getVisibility() == View.VISIBLE) {
                            closeOnPauseAds();
                            showPauseAdsCalled = false;
                        }
                        break;

                    case Pause:
                        isAutoPlay = false;
                        if (getCurrentPage() != null)
                            getCurrentPage().pause();

                        // From the button, the pause ad is only queued when the list starts with
                        // an image; MediaPauseEvent queues it for any item.
                        if (items.get(0).isImage()) {
                            showOnPauseAds();
                        }
                        break;

                    case Previous: {
                        // Wraps around: with 5 items, previous of 0 is (0 + 5 - 1) % 5 = 4. With
                        // one item the result equals startIndex and nothing changes.
                        int previous = (startIndex + items.size() - 1) % items.size();
                        if (startIndex != previous) {
                            startIndex = previous;
                            viewPager.setCurrentItem(startIndex);
                        }
                        break;
                    }

                    case Next: {
                        // With 5 items, next of 4 is (4 + 5 + 1) % 5 = 0, wrapping to the start;
                        // with one item nothing changes.
                        int next = (startIndex + items.size() + 1) % items.size();
                        if (startIndex != next) {
                            startIndex = next;
                            viewPager.setCurrentItem(startIndex);
                        }
                        break;
                    }
                    case Playto: {
                        showPlaytoMenu(view);
                        break;
                    }
                    // Local playback gets the system volume window, a selected renderer gets its
                    // own.
                    case Volume: {
                        if (renderControl == null) {
                            showLocalVolumeWindow(view);
                        } else {
                            showVolumeWindow(view);
                        }
                        break;
                    }
                    case Setting:
                        if (startIndex >= 0 && startIndex < items.size()) {
                            Intent intent = new Intent(MediaPreviewActivity.this, SettingsActivity.class);
                            MediaPreviewActivity.this.startActivity(intent);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // After a rotation each open popup is closed and reopened 300 ms later on its saved anchor
        // view, so it is laid out against the new configuration.
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                || newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            if (mDevicePopupMenu != null && mDevicePopupMenu.isShowing() && mPlayToView != null) {
                mDevicePopupMenu.dismiss();
                Handler playToHandler = new Handler();
                playToHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPlaytoMenu(mPlayToView);
                    }
                }, 300);
            }

            if (mVolumePopupWindow != null && mVolumePopupWindow.isShowing() && mVolumeSettingView != null) {
                mVolumePopupWindow.dismiss();
                Handler playToHandler = new Handler();
                playToHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showVolumeWindow(mVolumeSettingView);
                    }
                }, 300);
            }

            if (mLocalVolumePopupWindow != null
                    && mLocalVolumePopupWindow.isShowing()
                    && mLocalVolumeSettingView != null) {
                mLocalVolumePopupWindow.dismiss();
                Handler playToHandler = new Handler();
                playToHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showLocalVolumeWindow(mLocalVolumeSettingView);
                    }
                }, 300);
            }
        }
    }

    /**
     * Row 0 is always this phone (Build.MODEL); one row follows per renderer, skipping renderers
     * whose isSonos() is true when the current item is video or image. checkedPosition counts
     * these rows from 1, so it stays 0, the phone, when no row matches renderControl. If no
     * renderer row was added, a check-connection row is appended instead.
     */
    private void showPlaytoMenu(View view) {
        mPlayToView = view;
        final ArrayList<DevicePopupMenuItem> listMenuItem = new ArrayList<DevicePopupMenuItem>();
        int checkedPosition = 0;
        int itemCount = 0;
        DevicePopupMenuItem devicePopupMenuItem = new DevicePopupMenuItem();
        devicePopupMenuItem.name = Build.MODEL;
        listMenuItem.add(devicePopupMenuItem);
        for (IRenderControl renderControlItem : DeviceManager.getMediaRenderList()) {
            String strName = renderControlItem.getName();

            MediaNode mediaNode = null;
            if (startIndex < items.size()) {
                mediaNode = items.get(startIndex);
            } else if (items.size() > 0) {
                mediaNode = items.get(0);
            }
            if (mediaNode == null) {
                continue;
            }
            if (mediaNode.isVideo() || mediaNode.isImage()) {
                if (renderControlItem.isSonos()) {
                    continue;
                }
            }

            itemCount++;
            if (renderControlItem.equals(renderControl)) {
                checkedPosition = itemCount;
            }
            devicePopupMenuItem = new DevicePopupMenuItem();
            devicePopupMenuItem.name = strName;
            listMenuItem.add(devicePopupMenuItem);
        }
        if (listMenuItem.size() == 1) {
            devicePopupMenuItem = new DevicePopupMenuItem();
            devicePopupMenuItem.name = getResources().getString(R.string.check_connection);
            listMenuItem.add(devicePopupMenuItem);
        }

        mDevicePopupMenu = new DevicePopupMenu(this);
        mDevicePopupMenu.setCheckedPosition(checkedPosition);
        mDevicePopupMenu.changeData(listMenuItem);
        mDevicePopupMenu.setOnPopupWindowClickListener(new DevicePopupMenu.OnPopupWindowClickListener() {
            @Override
            public void onPopupWindowItemClick(int position) {
                // Rows are matched by name: the check-connection text opens
                // CheckConnectionActivity, any other name goes to chooseNewRenderControl, where a
                // name that matches no renderer selects local playback.
                String strName = listMenuItem.get(position).name;
                if (strName.equalsIgnoreCase(getResources().getString(R.string.check_connection))) {
                    Intent intent = new Intent(MediaPreviewActivity.this, CheckConnectionActivity.class);
                    MediaPreviewActivity.this.startActivity(intent);
                }
                else {
                    chooseNewRenderControl(strName);
                }

            }
        });
        previewBar.mCurrentPopupWindow = mDevicePopupMenu;
        mDevicePopupMenu.showMenu(view);
    }

    /**
     * Overlay shown over the pages while setPlaybackEnabled(false) is in effect.
     */
    private View cover;

    /**
     * Selects the first renderer whose name equals newRenderName, or local playback when none
     * does, and publishes the choice to DeviceManager. Returns true only when the selection
     * actually changed, which the drop handler uses to decide whether to resume a paused page.
     */
    public boolean chooseNewRenderControl(String newRenderName) {
        IRenderControl oldRenderControl = renderControl;
        boolean bFoundRanderControl = false;
        for (IRenderControl renderControlItem : DeviceManager.getMediaRenderList()) {
            if (renderControlItem.getName().equals(newRenderName)) {
                renderControl = renderControlItem;
                mLastSelectedDeviceName = newRenderName;
                bFoundRanderControl = true;
                break;
            }
        }

        if (!bFoundRanderControl) {
            // change device to local
            renderControl = null;
            MediaPreviewActivity.mLastSelectedDeviceName = "";
        }

        DeviceManager.setCurrentRenderControl(renderControl);

        // Reference comparison: picking the renderer already in use skips the rebuild.
        boolean bNotify = oldRenderControl != renderControl;
        if (bNotify) {
            if (oldRenderControl != null) {
                oldRenderControl.stop();
            }
            // For image pages the zoom, rotation and offset are captured so setPrimaryItem can
            // apply them to the rebuilt page.
            boolean isImagePage = false;
            PreviewPage currentPage = getCurrentPage();
            if (currentPage instanceof ImageFragment){
                isImagePage = true;
                mIsNeedToSetValue = true;
                mZoomValue = ((ImageFragment)currentPage).getZoomValue();
                mRotateAngle = ((ImageFragment)currentPage).getRotateAngle();
                PointF pt = ((ImageFragment)currentPage).getOffectValue();
                mOffectLeftValue = pt.x;
                mOffectTopValue = pt.y;
            } else if (currentPage instanceof ImageRemoteFragment){
                isImagePage = true;
                mIsNeedToSetValue = true;
                mZoomValue = ((ImageRemoteFragment)currentPage).getZoomValue();
                mRotateAngle = ((ImageRemoteFragment)currentPage).getRotateAngle();
                PointF pt = ((ImageRemoteFragment)currentPage).getOffectValue();
                mOffectLeftValue = pt.x;
                mOffectTopValue = pt.y;
            }

            // getItemPosition returns POSITION_NONE, so this destroys and recreates every page,
            // swapping local fragments for remote ones or back.
            pagerAdapter.notifyDataSetChanged();

            previewBar.updateSeekBarPosition(0);
            previewBar.updateSeekBarDuration(false, 0);
            // The play button shows playing only for an image page in auto-play; otherwise it
            // shows paused until a MediaStartEvent arrives.
            if (isAutoPlay && isImagePage) {
                previewBar.updatePlayPauseButton(true);
            } else {
                previewBar.updatePlayPauseButton(false);
            }
            MediaNode mediaNode = null;
            if (items.size() > 0) {
                mediaNode = items.get(0);
            }
            // Auto-hide is allowed only for image pages when the first list item is not a
            // mediahome item.
            setPreviewBarVisibility(true, isImagePage && mediaNode != null && !mediaNode.isMediahome());
        }

        // These run on every call, even when nothing changed, so the banner, the pause ads and the
        // free-period check follow the current renderer.
        showBannerOnRemote();
        initOnPauseAds();
        checkFromRemote();

        return bNotify;
    }

    private void showLocalVolumeWindow(View view) {
        mLocalVolumeSettingView = view;
        mLocalVolumePopupWindow = new LocalVolumePopupWindow(this);
        // Routes hardware volume keys to the music stream while this screen is focused.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        previewBar.mCurrentPopupWindow = mLocalVolumePopupWindow;
        mLocalVolumePopupWindow.showMenu(view);
    }

    /**
     * Does nothing during local playback; the bar starts at the renderer's reported volume.
     */
    private void showVolumeWindow(View view) {
        if (renderControl != null) {
            mVolumeSettingView = view;
            mVolumePopupWindow = new VolumePopupWindow(this, renderControl);
            mVolumePopupWindow.setProgressBarValue(renderControl.getVolume());
            previewBar.mCurrentPopupWindow = mVolumePopupWindow;
            mVolumePopupWindow.showMenu(view);
        }
    }

    /**
     * Lists item titles in pager order with the current one checked; the listener's parameter
     * shadows the field, so the field is written through MediaPreviewActivity.this.
     */
    private void showPlaylistMenu(View view) {
        final ArrayList<String> listItemString = new ArrayList<>();
        for (MediaNode mediaNode : items) {
            listItemString.add(mediaNode.mediaData.title);
        }

        final PlaylistPopupMenu playlistPopupMenu = new PlaylistPopupMenu(this);
        playlistPopupMenu.setCheckedPosition(startIndex);
        playlistPopupMenu.changeData(listItemString);
        playlistPopupMenu.setOnPopupWindowClickListener(new PlaylistPopupMenu.OnPopupWindowClickListener() {
            @Override
            public void onPopupWindowItemClick(int startIndex) {
                if (MediaPreviewActivity.this.startIndex != startIndex) {
                    MediaPreviewActivity.this.startIndex = startIndex;
                    MediaPreviewActivity.this.viewPager.setCurrentItem(MediaPreviewActivity.this.startIndex, true);
                }
            }
        });
        playlistPopupMenu.showMenu(view);
    }

    /**
     * Set from MediaFinishEvent when the next item is already starting; setPrimaryItem then leaves
     * the previous page running and calls showNextView instead of scheduling a play.
     */
    boolean mIsNextItemPlaying = false;
    /**
     * Set by a render-limitation error and cleared by Play; while set, a finished audio item
     * advances only if auto-play is on.
     */
    boolean mIsErrorOccur = false;

    /**
     * Event handlers compare by reference with items.get(startIndex), so events from pages that
     * are no longer current only touch shared state such as the pause ads.
     */
    public void onEventMainThread(Events.MediaStartEvent event) {
        if (items.get(startIndex) == event.node) {
            previewBar.updatePlayPauseButton(true);
            // Only video and audio get a real duration on the seek bar.
            if (event.node.isVideoAudio()) {
                previewBar.updateSeekBarDuration(true, event.duration);
            }
        }
        closeOnPauseAds();
        showPauseAdsCalled = false;
    }

    public void onEventMainThread(Events.MediaPauseEvent event) {
        if (items.get(startIndex) == event.node) {
            previewBar.updatePlayPauseButton(false);

            setPreviewBarVisibility(true, event.node != null && !event.node.isMediahome() && event.node.isImage());
        }
        // Queued for any item type, unlike the Pause button path.
        showOnPauseAds();
    }

    public void onEventMainThread(Events.MediaPositionEvent event) {
        if (event.node.isVideoAudio()) {
            // The first position report of a video or audio item while resumed opens
            // PlayHistoryManager's resume dialog for the current page.
            if (event.isFirstStart && isResumed) {
                PlayHistoryManager.getInstance().showResumeDialog(this, getCurrentPage(), previewBar);
            }
            else {
                Log4j.info("event.isFirstStart && isResumed == false" + event.isFirstStart + isResumed);
            }
        }
        if (items.get(startIndex) == event.node) {
            previewBar.updateSeekBarPosition(event.position);
        }
        // Ends the free period of a remote-server video or audio item once playback reaches
        // FROM_REMOTE_LIMIT_MILLIS; the runnable sets fromRemoteServerTimeout, so this triggers
        // only once.
        if (fromRemoteServer && !fromRemoteServerTimeout && fromRemoteRunnable != null
                && event.node.isVideoAudio() && event.position >= FROM_REMOTE_LIMIT_MILLIS) {
            fromRemoteRunnable.run();
        }
    }

    /**
     * Registered in onResume and unregistered in onPause; it re-posts the volume broadcast on
     * EventBus so the UI refresh runs in onEventMainThread.
     */
    public class RemoteControlReceiver extends BroadcastReceiver {

        public RemoteControlReceiver() {

        }
        /**
         * Volume changed from system(physical key or others), refresh UI
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (VOLUME_CHANGED_ACTION.equals(action)) {
                EventBus.getDefault().post(new Events.VolumeChangedEvent());
            }
        }
    }

    /**
     * Only the local volume window is refreshed; the remote window is left alone.
     */
    public void onEventMainThread(Events.VolumeChangedEvent event) {

        if (mLocalVolumePopupWindow != null) {
            mLocalVolumePopupWindow.updateVolumeUI();
        }

    }

    /**
     * Audio honours the play mode first: repeat-one replays the page, random jumps to a uniformly
     * chosen index that may be the current one, in which case the page is replayed because no page
     * change would happen. Otherwise the list advances for audio without a prior error, or for
     * anything while auto-play is on.
     */
    public void onEventMainThread(Events.MediaFinishEvent event) {
        if (items.get(startIndex) == event.node) {
            if (event.node.isAudio()) {
                RenderSettings.PlayMode playMode = RenderSettings.getInstance().getPlayMode();
                if (playMode == RenderSettings.PlayMode.RepeatOnePlayback) {
                    getCurrentPage().play();
                    return;
                }
                else if (playMode == RenderSettings.PlayMode.RandomPlayback) {
                    previewBar.updateSeekBarPosition(0);
                    previewBar.updateSeekBarDuration(false, 0);
                    Random random = new Random();
                    int nextItem = random.nextInt(items.size());
                    if (nextItem == startIndex) {
                        getCurrentPage().play();
                    }
                    else {
                        viewPager.setCurrentItem(nextItem, true);
                    }
                    return;
                }
            }

            // Example with 3 items: at index 1 the pager moves to index 2; at index 2 the bar is
            // shown instead and isAutoPlay becomes false.
            if ((event.node.isAudio() && !mIsErrorOccur) || isAutoPlay) {
                if (startIndex < items.size() - 1) {
                    mIsNextItemPlaying = event.mIsNextItemStarting;
                    viewPager.setCurrentItem(++startIndex, true);
                } else {
                    setPreviewBarVisibility(true, event.node != null && !event.node.isMediahome() && event.node.isImage());
                    previewBar.updatePlayPauseButton(event.mIsNextItemStarting);

                    if (startIndex == items.size() -1) {
                        isAutoPlay = false;
                    }
                }
            } else {
                setPreviewBarVisibility(true, event.node != null && !event.node.isMediahome() && event.node.isImage());
                previewBar.updatePlayPauseButton(event.mIsNextItemStarting);
            }

            // The seek bar is cleared only when no next item has already started.
            if (event.node.isVideoAudio() && !event.mIsNextItemStarting) {
                previewBar.updateSeekBarPosition(0);
                previewBar.updateSeekBarDuration(false, 0);
            }
        }
    }

    CheckBox mChkNeverShowAgain = null;
    /**
     * Handles errors for the current item while resumed and no dialog is open. A render-limitation
     * error stops auto-play and shows a message naming the renderer. Other errors first check the
     * renderer's supported types and may show the unsupported-format dialog; the generic failure
     * dialog follows only if that one did not open. Remote video at least 3840 wide also gets a
     * notice. Any exception is printed and dropped.
     */
    public void onEventMainThread(Events.MediaErrorEvent event) {
        try {
            Log4j.debug(event.toString());
            if (items.get(startIndex) == event.node) {
                setPreviewBarVisibility(true, event.node != null && !event.node.isMediahome() && event.node.isImage());
                previewBar.updateSeekBarDuration(false, 0);

                if (isResumed && !isShowingDialog) {
                    if ( event.mErrorType == Events.ErrorType.Error_LimitationOfRender) {
                        isAutoPlay = false;
                        mIsErrorOccur = true;

                        String strErrorMessage =
                                getResources().getString(R.string.error_limitation_of_render_title)
                                        + "\n"
                                        + getResources().getString(R.string.error_limitation_of_render_content);
                        // [DEVICE_NAME] becomes the renderer name, or empty during local playback.
                        String strNewErrorMessage = strErrorMessage.replace("[DEVICE_NAME]",
                                (renderControl != null) ? renderControl.getName() : "");

                        String strAppName = getResources().getString(R.string.app_name);

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        AlertDialog alertErrorDialog;
                        builder.setMessage(strNewErrorMessage);
                        builder.setTitle(strAppName);
                        builder.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                isShowingDialog = false;
                            }
                        });


                        alertErrorDialog = builder.create();
                        alertErrorDialog.show();
                        isShowingDialog = true;

                    } else {
                        final MediaNode currentMediaNode = event.node;

                        if (renderControl != null) {
                            // check the render's supported type list to avoid the error caused by different render support different on upnp server
                            List<String> renderList = CommonUtils.getDLNADeviceSupportedTypleList(event.getProtocolInfo());

                            if (Configuration.IsDebugMode) {
                                Log4j.debug(renderControl.getName() + " supported type list as below:");
                                for (String str : renderList) {
                                    Log4j.debug("Supported type: " + str);
                                }
                            }

                            // Only a non-empty supported list is used; mediahome items, and items
                            // whose lower-cased MIME type is in the list, pass without a dialog.
                            if (renderList != null && renderList.size() > 0) {
                                if (!currentMediaNode.isMediahome() && !renderList.contains(currentMediaNode.mediaData.mimeType.toLowerCase())) {
                                    showUnsupportedFormatDialog(currentMediaNode);
                                }
                            }
                        }

                        String strErrorMessage;
                        String strNewErrorMessage;

                        String strAppName = getResources().getString(R.string.app_name);
                        AlertDialog.Builder builder;
                        AlertDialog alertErrorDialog;
                        if (!isShowingDialog) {
                            // IO errors use the load-failure text and also fill [PRODUCT_NAME];
                            // other errors use the playback-failure text. [FILE_NAME] becomes the
                            // title or empty.
                            strErrorMessage = getResources().getString((event.mErrorType == Events.ErrorType.Error_IO ? R.string.failed_load_file_ex : R.string.failed_to_play_back_file_name));
                            String strFileName = (currentMediaNode == null) ? "" : currentMediaNode.mediaData.title;
                            strNewErrorMessage = strErrorMessage.replace("[FILE_NAME]", strFileName != null ? strFileName : "");

                            if (event.mErrorType == Events.ErrorType.Error_IO) {
                                strNewErrorMessage = strNewErrorMessage.replace("[PRODUCT_NAME]", "Nero MediaHome");
                            }

                            builder = new AlertDialog.Builder(this);
                            builder.setMessage(strNewErrorMessage);
                            builder.setTitle(strAppName);
                            builder.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    isShowingDialog = false;
                                    // For video, a MediaFinishEvent is posted 1000 ms after OK so
                                    // the normal finish handling moves on or resets the bar.
                                    if (currentMediaNode.isVideo()) {
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                Events.MediaFinishEvent event = new Events.MediaFinishEvent(currentMediaNode);
                                                EventBus.getDefault().post(event);
                                            }
                                        }, 1000);
                                    }
                                }
                            });
                            alertErrorDialog = builder.create();
                            alertErrorDialog.show();
                            isShowingDialog = true;
                        }

                        // The 4K notice does not check isShowingDialog, so it can appear on top of
                        // the failure dialog until the user ticks never-show-again.
                        if (!RenderSettings.getInstance().getNeverShowAgainFor4K()) {
                            if (event.mIsFromRemoteDevice) {
                                if (currentMediaNode.isVideo()) {
                                    if (currentMediaNode.mediaData.width >= 3840) {
                                        LayoutInflater inflater = LayoutInflater.from(this);
                                        final View checkboxLayout = inflater.inflate(R.layout.dialog_never_show_again, null);

                                        mChkNeverShowAgain = (CheckBox) checkboxLayout.findViewById(R.id.chkNeverShowAgain);

                                        strAppName = getResources().getString(R.string.app_name);
                                        builder = new AlertDialog.Builder(this);
                                        builder.setTitle(strAppName);
                                        builder.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                if (mChkNeverShowAgain.isChecked()) {
                                                    RenderSettings.getInstance().setNeverShowAgainFor4K(true);
                                                }
                                            }
                                        });

                                        AlertDialog ad = builder.create();
                                        ad.setView(checkboxLayout);
                                        ad.show();
                                    }
                                }
                            }
                        }
                    }
                    // After an error handled while resumed, the play button ends in the paused
                    // state.
                    previewBar.updatePlayPauseButton(false);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For the current item, a delayed event starts the auto-hide timer and an immediate one
     * toggles the bar; with a renderer selected the banner then follows the bar's visibility.
     */
    public void onEventMainThread(Events.FullScreenEvent fullScreenEvent) {
        if (items.get(startIndex) == fullScreenEvent.node) {
            if (fullScreenEvent.isDelay) {
                previewBar.startAutoHideBar(fullScreenEvent.node != null && !fullScreenEvent.node.isMediahome() && fullScreenEvent.node.isImage());
            } else {
                previewBar.togglePreviewBar(fullScreenEvent.node != null && !fullScreenEvent.node.isMediahome() && fullScreenEvent.node.isImage());
            }
            if (bannerAdsView != null && renderControl != null) {
                if (previewBar.getVisibility() == View.VISIBLE) {
                    bannerAdsView.setVisibility(View.VISIBLE);
                } else {
                    bannerAdsView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * If the drag cannot start, what prepareDragDrop set up is undone: overlay and thumbnail
     * hidden, an image thumbnail recycled, and a page paused for the drag resumed.
     */
    public void onEventMainThread(Events.StartDragEvent event){
        if(prepareDragDrop(event.mItemType)){
            //Try to do Drag and Drop
            if(!startDragAndDrop()) {
                mViewDragDrop.setVisibility(View.INVISIBLE);
                mImgDragThumb.setVisibility(View.INVISIBLE);
                if( bmpThumbnail != null ) {
                    mImgDragThumb.setImageBitmap(null);
                    if (canRecycleImage){
                        bmpThumbnail.recycle();
                    }
                }
                if (isContinueToPlaying) {
                    getCurrentPage().play();
                    previewBar.updatePlayPauseButton(true);
                }
                isContinueToPlaying = false;
            }
        }
    }

    /**
     * A successful subscription change hides the promotion strip and turns the reminder setting
     * off.
     */
    public void onEventMainThread(Events.SubscriptionChangedEvent event) {
        if (event.getResult()) {
            if (mWrapperPromotion != null) {
                mWrapperPromotion.setVisibility(View.GONE);
                GlobalSettings.getInstance().setShowPromotionRemind(false);
            }
        }
    }

    /**
     * Audio, video and image each have their own never-show-again flag; any other type reads no
     * flag and stores under an empty type name. The checkbox starts ticked, so a plain OK
     * suppresses future notices for that type.
     */
    private void showUnsupportedFormatDialog(MediaNode currentNode){
        String strAppName;
        AlertDialog.Builder builder;
        AlertDialog alertErrorDialog;
        String strMediaType = "";
        boolean isNeverShowAgain = false;
        switch (currentNode.mediaData.type){
            case AudioItem:
                isNeverShowAgain = GlobalSettings.getInstance().getIsNeverShowAgainForAudio(false);
                strMediaType = "audio";
                break;
            case VideoItem:
                isNeverShowAgain = GlobalSettings.getInstance().getIsNeverShowAgainForVideo(false);
                strMediaType = "video";
                break;
            case ImageItem:
                isNeverShowAgain = GlobalSettings.getInstance().getIsNeverShowAgainForImage(false);
                strMediaType = "image";
                break;
        }

        if (isNeverShowAgain) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        final View checkboxLayout = inflater.inflate(R.layout.dialog_never_show_again, null);
        TextView titleView = (TextView)checkboxLayout.findViewById(R.id.titleView);
        final CheckBox chkNeverShowAgain = (CheckBox)checkboxLayout.findViewById(R.id.chkNeverShowAgain);
        chkNeverShowAgain.setChecked(true);

        String strErrorMessage = getResources().getString(R.string.error_check_compatibility_format);
        strAppName = getResources().getString(R.string.app_name);

        // [PLAYTODEVICE] becomes the renderer name or empty, [FORMAT] the item's MIME type.
        titleView.setText(strErrorMessage.replace("[PLAYTODEVICE]",(renderControl== null)?"":renderControl.getName()).replace("[FORMAT]",currentNode.mediaData.mimeType));

        builder = new AlertDialog.Builder(this);
        builder.setTitle(strAppName);
        final String finalStrMediaType = strMediaType;
        final MediaNode finalCurrentNode = currentNode;
        builder.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (chkNeverShowAgain.isChecked()) {
                    GlobalSettings.getInstance().setNeverShowAgainForMediaType(finalStrMediaType, chkNeverShowAgain.isChecked());
                }
                isShowingDialog = false;
                // As with the failure dialog, a video item gets a MediaFinishEvent 1000 ms after
                // OK.
                if (finalCurrentNode.isVideo()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Events.MediaFinishEvent event = new Events.MediaFinishEvent(finalCurrentNode);
                            EventBus.getDefault().post(event);
                        }
                    }, 1000);
                }
            }
        });

        alertErrorDialog = builder.create();
        alertErrorDialog.setView(checkboxLayout);
        alertErrorDialog.show();
        isShowingDialog = true;
    }

    private View.DragShadowBuilder shadowBuilder;
    /**
     * Drag thumbnail from the current page; released after the drag and recycled only when
     * canRecycleImage is set, which prepareDragDrop does for image items.
     */
    Bitmap bmpThumbnail = null;
    boolean canRecycleImage = false;
    private final float mMaxScaleWidth = 2f;
    private final float mMaxScaleHeight = 4f;
    /**
     * Remembers that a playing page was paused for the drag, so it can resume when the drag is
     * cancelled, dropped on the overlay, or dropped on the renderer already in use.
     */
    boolean isContinueToPlaying = false;
    /**
     * Zoom, rotation and offset captured from an image page before a renderer switch;
     * mIsNeedToSetValue makes setPrimaryItem apply them once, to the next image page it makes
     * primary.
     */
    private boolean mIsNeedToSetValue = false;
    private float mZoomValue = 1.0f;
    private float mRotateAngle = 0.0f;
    private float mOffectLeftValue = 0.0f;
    private float mOffectTopValue = 0.0f;


    /**
     * Returns false, showing nothing, when the page offers no thumbnail. Otherwise it shows the
     * overlay, refreshes device names, pauses playback if playing, and loads the thumbnail into
     * the hidden drag image view that startDragAndDrop uses for the shadow.
     */
    private boolean prepareDragDrop(ItemType itemType) {
        bmpThumbnail = getCurrentPage().getDragDropThumbnail();
        PointF startPt = getCurrentPage().getDragDropStartPoint();
        if( bmpThumbnail != null ) {
            mViewDragDrop.setVisibility(View.VISIBLE);
            initDeviceNames();
            int parentWidth = viewParent.getWidth();
            int parentHeight = viewPager.getHeight();
            canRecycleImage = itemType == ItemType.ImageItem;
            if (previewBar.isPlayingItem()) {
                isContinueToPlaying = true;
                getCurrentPage().pause();
                previewBar.updatePlayPauseButton(false);
            }
            float startX = 0;
            float startY = 0;
            if (startPt.x > 0){
                startX = startPt.x;
            }
            if (startPt.y > 0){
                startY = startPt.y;
            }
            if (itemType != ItemType.AudioItem) {
                parentHeight = viewParent.getHeight();
            }
            mImgDragThumb.setVisibility(View.INVISIBLE);
            mImgDragThumb.setImageBitmap(bmpThumbnail);
            return true;
        }
        return false;
    }

    private boolean startDragAndDrop()
    {
        // The clip carries no data; the drop handler works from activity state instead.
        ClipData data = ClipData.newPlainText("", "");
        shadowBuilder = new MyDragShadowBuilder(mImgDragThumb);
        // Returns false when the system refuses to start the drag, which the caller then undoes.
        return mImgDragThumb.startDragAndDrop(data,shadowBuilder,null,0);
    }

    private static class MyDragShadowBuilder extends View.DragShadowBuilder {

        public MyDragShadowBuilder(View v) {
            super(v);
        }

        /**
         * The shadow has the view's own size with the finger at its centre, e.g. a 200 by 120 view
         * is held at (100, 60).
         */
        @Override
        public void onProvideShadowMetrics (Point shadowSize, Point shadowTouchPoint) {
            int width = getView().getWidth();
            int height = getView().getHeight();
            shadowSize.set(width , height);
            shadowTouchPoint.set(width/2, height/2);

        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            super.onDrawShadow(canvas);
        }
    }

    /**
     * One instance is shared by the overlay and every device row, so its flags span all views
     * during a drag. Returning true for every action keeps each view receiving the rest of the
     * drag's events.
     */
    private class DragAndDropListener implements View.OnDragListener{
        boolean mIsNeedResetData = false;
        boolean mIsAdVisible = false;

        @Override
        public boolean onDrag(View v, DragEvent event) {
            int action = event.getAction();
            switch(action) {
                // Every registered view gets DRAG_STARTED: the device list is refreshed and the
                // pages hidden. Only the overlay's call records and hides a visible banner,
                // restored on DRAG_ENDED.
                case DragEvent.ACTION_DRAG_STARTED:
                    mIsNeedResetData = true;
                    updateDeviceList();
                    viewPager.setVisibility(View.INVISIBLE);
                    if (v.getId() == R.id.layoutDragDrap) {
                        mIsAdVisible = bannerAdsView != null && bannerAdsView.getVisibility() == View.VISIBLE;
                        if (mIsAdVisible) {
                            bannerAdsView.setVisibility(View.GONE);
                        }
                    }
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    onDragEntered(v);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    onDragExited(v);
                    break;
                case DragEvent.ACTION_DROP:
                    onDropView(v);
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    onDropEnd(v);
                    if (mIsAdVisible) {
                        bannerAdsView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
            }

            return true;
        }

        /**
         * Centres the thumbnail horizontally on the drag point: x 300 with a 100 px wide image
         * gives 250.
         */
        private float moveImageViewX(View v, DragEvent event, float dx) {
            float pictureX = event.getX();
            float nX = pictureX - mImgDragThumb.getWidth()/2;
            mImgDragThumb.setX(nX);
            return nX;
        }

        /**
         * On the overlay the drag Y is used directly; on a row it is shifted by the row's Y, dy
         * and the list's top to reach overlay coordinates. In both cases the image is centred on
         * the point.
         */
        private float moveImageViewY(View v, DragEvent event, float dy) {
            float nY = 0;
            if (v.getId() == R.id.layoutDragDrap) {
                nY = event.getY()- mImgDragThumb.getHeight()/2;
            } else {
                nY = v.getY()+dy + event.getY()- mImgDragThumb.getHeight()/2 + mListViewDevices.getTop();
            }
            mImgDragThumb.setY(nY);
            return nY;
        }

        /**
         * A drop on a device row picks that row's renderer by its bound position; a drop on the
         * overlay changes nothing. The thumbnail is released in both cases; a paused page always
         * resumes after an overlay drop, but after a row drop only when chooseNewRenderControl
         * reports no change.
         */
        private void onDropView(View view) {
            mIsNeedResetData = false;
            mViewDragDrop.setVisibility(View.INVISIBLE);
            mImgDragThumb.setVisibility(View.INVISIBLE);
            boolean isNeedResetMediaRenderIndex = true;
            if(view.getId() != R.id.layoutDragDrap) {
                if(view.getTag() instanceof DeviceListAdapter.ViewHolder) {
                    view.setBackgroundResource(R.color.deviceUnselected);
                    DeviceListAdapter.ViewHolder temp = (DeviceListAdapter.ViewHolder) view.getTag();
                    // Range-checked because the names list is rebuilt at each drag start.
                    if(temp != null && temp.mDevicePosition >= 0 && temp.mDevicePosition < mListDeviceNames.size()) { //Device List
                        String newRenderName = mListDeviceNames.get(temp.mDevicePosition);
                        boolean bNotify = chooseNewRenderControl(newRenderName);
                        isNeedResetMediaRenderIndex = bNotify;
                    }
                }
            }

            if( bmpThumbnail != null ) {
                mImgDragThumb.setImageBitmap(null);
                if (canRecycleImage){
                    bmpThumbnail.recycle();
                    canRecycleImage = false;
                }
            }
            if(view.getId() == R.id.layoutDragDrap || !isNeedResetMediaRenderIndex) {
                if (isContinueToPlaying) {
                    getCurrentPage().play();
                    previewBar.updatePlayPauseButton(true);
                }
            }
            isContinueToPlaying = false;

        }

        /**
         * Cleans up only if no drop handled the drag; the first DRAG_ENDED callback clears the
         * flag, so this happens once per drag. Pages are made visible again on every call.
         */
        private void onDropEnd(View view) {
            if (mIsNeedResetData){
                mIsNeedResetData = false;
                mViewDragDrop.setVisibility(View.INVISIBLE);
                mImgDragThumb.setVisibility(View.INVISIBLE);
                if( bmpThumbnail != null ) {
                    mImgDragThumb.setImageBitmap(null);
                    if (canRecycleImage){
                        bmpThumbnail.recycle();
                        canRecycleImage = false;
                    }
                }
                if (view.getId() == R.id.layoutDragDrap) {
                    if (isContinueToPlaying) {
                        getCurrentPage().play();
                        previewBar.updatePlayPauseButton(true);
                    }
                }
                isContinueToPlaying = false;
            }
            viewPager.setVisibility(View.VISIBLE);
        }

        /**
         * Rows highlight while the drag is over them; the overlay itself has no highlight.
         */
        private void onDragEntered(View view) {
            if(view.getId() != R.id.layoutDragDrap) {
                if(view.getTag() instanceof DeviceListAdapter.ViewHolder) {
                    view.setBackgroundResource(R.color.deviceSelected);
                }
            }
        }

        private void onDragExited(View view) {
            if(view.getId() != R.id.layoutDragDrap) {
                if(view.getTag() instanceof DeviceListAdapter.ViewHolder) {
                    view.setBackgroundResource(R.color.deviceUnselected);
                }
            }
        }
    }

    /**
     * Shows the no-device tip instead of an empty list.
     */
    private void updateDeviceList() {
        if(mListDeviceNames.size() > 0) {
            mViewTipsNoDevice.setVisibility(View.GONE);
            mListViewDevices.setVisibility(View.VISIBLE);
        } else {
            mViewTipsNoDevice.setVisibility(View.VISIBLE);
            mListViewDevices.setVisibility(View.GONE);
        }
    }

    /**
     * Rows for mListDeviceNames; each newly created row becomes a drop target through the shared
     * drag listener.
     */
    public class DeviceListAdapter extends BaseAdapter {
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        public class ViewHolder {
            public TextView mTextName;
            public ImageView mImgCheck;
            public int mDevicePosition;
        }

        @Override
        public int getCount() {
            return mListDeviceNames != null ? mListDeviceNames.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            return mListDeviceNames != null ? mListDeviceNames.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(MediaPreviewActivity.this);
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.device_item, viewGroup, false);
                holder.mTextName = view.findViewById(R.id.popup_item);
                holder.mImgCheck = view.findViewById(R.id.imgCheck);
                view.setTag(holder);
                if(mDragAndDropListener != null)
                    view.setOnDragListener(mDragAndDropListener);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            holder.mTextName.setText(mListDeviceNames.get(i));
            // Rebound on every call so a recycled row reports the index it now shows.
            holder.mDevicePosition = i;
            // The tick marks the row whose name equals the current renderer's name.
            String strRenderName = (renderControl == null)? "" : renderControl.getName();
            if (strRenderName != null && strRenderName.equals(mListDeviceNames.get(i))) {
                holder.mImgCheck.setVisibility(View.VISIBLE);
            }
            else {
                holder.mImgCheck.setVisibility(View.GONE);
            }
            return view;
        }
    }

    /**
     * The banner is visible only while a renderer is selected.
     */
    private void showBannerOnRemote() {
        if (bannerAdsView != null) {
            if (renderControl != null){
                bannerAdsView.setVisibility(View.VISIBLE);
            } else {
                bannerAdsView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With a renderer selected the banner follows the bar; during local playback it is left as it
     * is.
     */
    private void setPreviewBarVisibility(boolean show, boolean autoHideAllow) {
        previewBar.showHidePreviewBar(show, autoHideAllow);
        if (bannerAdsView != null && renderControl != null){
            if (show) {
                bannerAdsView.setVisibility(View.VISIBLE);
            } else {
                bannerAdsView.setVisibility(View.GONE);
            }
        }
    }

    private AdView bannerAdsView;

    private void initBannerAndOnCloseAds() {
    }

    private void initOnPauseAds() {
    }

    /**
     * After Configuration.previewOnCloseAdsWaitMin minutes on this screen, leaving it may show an
     * interstitial.
     */
    private void initOnCloseTimer() {
        scheduledExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                showAdsOnClose = true;
            }
        }, Configuration.previewOnCloseAdsWaitMin, TimeUnit.MINUTES);
    }

    private boolean showAdsOnClose = false;

    /**
     * Called from onCreate and onResume; listeners are set again each time. The strip shows only
     * without the full feature set and while the reminder setting is on; closing it turns that
     * setting off.
     */
    private void initPromotionInfo() {
        mWrapperPromotion = findViewById(R.id.wrapperPromotion);
        final MediaPreviewActivity context = this;
        TextView promotionContent = findViewById(R.id.promotionContent);
        promotionContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utility.TriggerUpgrade(context);
            }
        });

        ImageView promotionClose = findViewById(R.id.promotionClose);
        promotionClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWrapperPromotion.setVisibility(View.GONE);
                GlobalSettings.getInstance().setShowPromotionRemind(false);
            }
        });

        if (! InAppBillingStateManager.getInstance().isAllFeaturesAllowed() && GlobalSettings.getInstance().isShowPromotionRemind()) {
            mWrapperPromotion.setVisibility(View.VISIBLE);
        }
        else {
            mWrapperPromotion.setVisibility(View.GONE);
        }
    }

    /**
     * The tip shows for an image start item while the setting asks for it; tapping it hides it and
     * turns the setting off.
     */
    private void initTipsView() {
        mTipsViewForFirst =  findViewById(R.id.layoutTips);
        mTipsViewForFirst.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RenderSettings.getInstance().setIsNeedShowTips(false);
                mTipsViewForFirst.setVisibility(View.GONE);
            }
        });
        boolean isNeedShowTips = RenderSettings.getInstance().getIsNeedShowTips();
        MediaNode mediaNodeNow = null;
        if (items != null && startIndex >= 0 && startIndex < items.size()) {
            mediaNodeNow = items.get(startIndex);
        }
        if(isNeedShowTips && mediaNodeNow!=null && mediaNodeNow.isImage()){
            mTipsViewForFirst.setVisibility(View.VISIBLE);
        } else{
            mTipsViewForFirst.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the drag overlay and device list; the overlay stays invisible until prepareDragDrop
     * shows it.
     */
    private void initDragDropView(){
        viewParent = findViewById(R.id.layoutParent);
        mViewTipsNoDevice = findViewById(R.id.layoutNoDevice);
        mViewDragDrop = findViewById(R.id.layoutDragDrap);
        mListViewDevices = (ListView)findViewById(R.id.listview_devices);
        mImgDragThumb = (ImageView)findViewById(R.id.imgDragThumb);
        mAdapterDevices = new DeviceListAdapter();
        mListViewDevices.setAdapter(mAdapterDevices);
        mListDeviceNames = new ArrayList<>();
        initDeviceNames();
        updateDeviceList();

        mViewDragDrop.setVisibility(View.INVISIBLE);
        mDragAndDropListener  = new DragAndDropListener();
        mViewDragDrop.setOnDragListener(mDragAndDropListener);
    }

    /**
     * Rebuilt from DeviceManager at setup and at each drag start; null renderers are skipped so
     * rows and names stay aligned.
     */
    private void initDeviceNames() {
        mListDeviceNames.clear();
        for (IRenderControl renderControlItem : DeviceManager.getMediaRenderList()) {
            if (renderControlItem != null) {
                mListDeviceNames.add(renderControlItem.getName());
            }
        }
        mAdapterDevices.notifyDataSetChanged();
    }

    /**
     * A device id from the Intent overrides the static last selection, and the name is then
     * resolved against the current renderers. For a video or image start item, a renderer whose
     * isSonos() is true is dropped in favour of local playback. The result, possibly null, is
     * published to DeviceManager, and the static name is cleared when local.
     */
    private void initSelectedDeviceState() {
        final IDevice render = DeviceManager.getRender(mDeviceID);
        if (render != null) {
            mLastSelectedDeviceName = render.getName();
        }
        String strLastSelectedDeviceName = mLastSelectedDeviceName;
        renderControl = null;
        if (strLastSelectedDeviceName != null && !strLastSelectedDeviceName.equals("")) {
            for (IRenderControl iRenderControl : DeviceManager.getMediaRenderList()) {
                if (iRenderControl.getName().equals(strLastSelectedDeviceName)) {
                    renderControl = iRenderControl;
                    break;
                }
            }
        }

        if (items != null && items.size() > startIndex) {
            MediaNode mediaNode = items.get(startIndex);
            // reset RenderControl if it's Sonos while the items is Image or Video
            if (mediaNode.isVideo() || mediaNode.isImage()) {
                if (renderControl != null && renderControl.isSonos()) {
                    renderControl = null;
                }
            }
        }

        if (renderControl == null) {
            mLastSelectedDeviceName = "";
        }
        DeviceManager.setCurrentRenderControl(renderControl);
    }

    /**
     * Loads synchronously through ImageLoader, blocking the calling thread until the bitmap is
     * ready or null.
     */
    public Bitmap obtainNMHImage(String strUrl) {
        ImageLoader imageLoader = ImageLoader.getInstance();

        return imageLoader.loadImageSync(strUrl);
    }

    private RemoteControlReceiver remoteControlReceiver;

    @Override
    public void onAdShowedFullScreenContent() {

    }

    @Override
    public void onAdImpression() {

    }

    @Override
    public void onAdFailedToShowFullScreenContent(AdError adError) {
        finish();
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        finish();
    }

    /**
     * Contract for each pager page; pages are also Views, since the adapter adds and removes them
     * as such. The adapter calls setViewPager, setNode, setNextNode and setRenderer on creation,
     * start when a page becomes primary, stop on the page it leaves, and play through a delayed
     * runnable.
     */
    interface PreviewPage {
        void show();
        void start();
        void stop();
        void pause();
        void play();
        void seek(int position);
        void hide();
        void clear();
        void setNextNode(MediaNode nextNode);
        void setRenderer(IRenderControl renderer);
        void setNode(MediaNode node);
        void setViewPager(ViewPager pager);
        void showNextView();
        Bitmap getDragDropThumbnail();
        PointF getDragDropStartPoint();
    }

    private class ViewPagerAdapter extends PagerAdapter {
        /**
         * Live pages keyed by adapter position; currentPageIndex is -1 when there is no primary
         * page.
         */
        public SparseArray<PreviewPage> pages = new SparseArray<>(6);
        public int currentPageIndex = -1;

        /**
         * Only the primary page is cleared.
         */
        public void clear() {
            PreviewPage page = pages.get(currentPageIndex);
            if (page != null) {
                page.clear();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate every page, which a renderer
            // switch relies on.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            MediaNode node = items.get(position);
            PreviewPage page = null;
            // Local pages when no renderer is selected, remote ones otherwise; local video uses
            // the own player when isUseOwnPlayer is set.
            if (renderControl == null) {
                //local render
                if (node.isVideo()) {
                    if (isUseOwnPlayer) {
                        page = new IjkVideoFragment(MediaPreviewActivity.this);
                    } else {
                        page = new VideoFragment(MediaPreviewActivity.this);
                    }
                } else if (node.isAudio()) {
                    page = new AudioFragment(MediaPreviewActivity.this);
                } else {
                    page = new ImageFragment(MediaPreviewActivity.this);
                }
            } else {
                //Dmr render
                if (node.isVideo()) {
                    page = new VideoRemoteFragment(MediaPreviewActivity.this);
                } else if (node.isAudio()) {
                    page = new AudioRemoteFragment(MediaPreviewActivity.this);
                } else {
                    page = new ImageRemoteFragment(MediaPreviewActivity.this);
                }
            }

            pages.put(position, page);
            page.setViewPager(viewPager);
            page.setNode(node);
            // The last page gets a null next node.
            MediaNode nextNode = (position + 1 < items.size()) ? items.get(position + 1) : null;
            page.setNextNode(nextNode);
            page.setRenderer(renderControl);
            container.addView((View) page);
            return page;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (position == currentPageIndex) {
                return;
            }
            PreviewPage prevPage = pages.get(currentPageIndex);
            if (prevPage != null) {
                if (!mIsNextItemPlaying) {
                    prevPage.stop();
                }
            }
            PreviewPage currentPage = pages.get(position);
            if (currentPage != null) {
                if (mIsNeedToSetValue) {
                    if (currentPage instanceof ImageFragment) {
                        mIsNeedToSetValue = false;
                        ((ImageFragment) currentPage).setZoomAndOffectValue(mZoomValue,mOffectLeftValue,mOffectTopValue,mRotateAngle);
                    }
                    else if (currentPage instanceof ImageRemoteFragment) {
                        mIsNeedToSetValue = false;
                        ((ImageRemoteFragment) currentPage).setZoomAndOffectValue(mZoomValue,mOffectLeftValue,mOffectTopValue,mRotateAngle);
                    }

                }
                currentPage.start();
                currentPageIndex = position;

                if (mIsNextItemPlaying) {
                    mIsNextItemPlaying = false;
                    currentPage.showNextView();
                }
                else {
                    // Cancels a play queued for a page the user has already left.
                    if (playRunnable != null) {
                        handler.removeCallbacks(playRunnable);
                        playRunnable = null;
                    }

                    if (mIsNeedToPlay || isAutoPlay || renderControl != null) {
                        final PreviewPage page = currentPage;
                        playRunnable = new Runnable() {
                            @Override
                            public void run() {
                                playRunnable = null;
                                if (mIsNeedToPlay || isAutoPlay || renderControl != null) {
                                    page.play();
                                    if (mIsNeedToPlay) {
                                        mIsNeedToPlay = false;
                                        previewBar.updatePlayPauseButton(true);
                                    }
                                }
                            }
                        };
                        handler.postDelayed(playRunnable, 1000);
                    }
                }
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Destroying the primary page leaves no current page, so getCurrentPage returns null
            // until another becomes primary.
            if (position == currentPageIndex) {
                currentPageIndex = -1;
            }
            PreviewPage page = pages.get(position);
            if (page != null) {
                container.removeView((View) page);
                pages.remove(position);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).mediaData.title;
        }
    }

    /**
     * Null before the adapter exists, before the first page becomes primary, or after the primary
     * page is destroyed.
     */
    public PreviewPage getCurrentPage() {
        if (pagerAdapter != null && pagerAdapter.pages != null
                && pagerAdapter.pages.indexOfKey(pagerAdapter.currentPageIndex) >= 0) {
            return pagerAdapter.pages.get(pagerAdapter.currentPageIndex);
        }
        return null;
    }

    /**
     * Sends a request to a URL made of the media URL up to and including the character after its
     * last slash, followed by Endplaylist.m3u8; the response is ignored and any exception is
     * printed.
     */
    public static void sendStopUrl(String mMeidaurl) {
        try {
            String strRstUrl = mMeidaurl.substring(0, mMeidaurl.lastIndexOf("/") + 2);
            strRstUrl = strRstUrl.concat("Endplaylist.m3u8");
            AsyncHttpClient.getDefaultInstance().execute(strRstUrl, new HttpConnectCallback() {
                @Override
                public void onConnectCompleted(Exception ex, AsyncHttpResponse response) {

                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) { }
    };

}
