/*
 * Main start screen of the streaming app: it lists discovered media servers and SMB shares, opens
 * the local gallery, the YouTube and tutorial screens, and hosts the overflow menu for account,
 * theme and upgrade actions. onCreate builds every view and click handler, starts device detection
 * with this activity as an Observer, and registers a Wi-Fi change receiver. DeviceDetector
 * notifications arrive in update(), which refreshes the tip line, the media-home list and its
 * arrow indicator, and posts a DeviceUpdateEvent for other screens. While the screen is resumed, a
 * Handler loop refreshes the UPnP control point every ten seconds. onDestroy undoes the
 * registrations made in onCreate.
 */
package com.obtazo.nmh.streamingapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.lifecycle.LifecycleOwner;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.DeviceChangedHandler.DevicesChangedHandler;
import com.obtazo.nmh.streamingapp.Utility.DarkModeUtils;
import com.obtazo.nmh.streamingapp.Utility.ErrorReporter;
import com.obtazo.nmh.streamingapp.Utility.FileUtils;
import com.obtazo.nmh.streamingapp.Utility.NSPLoggerManager;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;
import com.obtazo.nmh.streamingapp.Utility.Utility;
import com.obtazo.nmh.streamingapp.common.DeviceDetector;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.Events;
import com.obtazo.nmh.streamingapp.common.FullScreenManager;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.common.SystemUtils;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;
import com.obtazo.nmh.streamingapp.localrender.PlayHistoryManager;
import com.obtazo.nmh.streamingapp.service.mediahome.MediaHomeActivity;
import com.obtazo.nmh.streamingapp.smb.SmbServerManager;
import com.obtazo.nmh.streamingapp.smb.adapters.SmbMenuAdapter;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.upnplib.localImp.LocalServer;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpControlPoint;
import com.obtazo.oauth.AccountApplication;
import com.obtazo.oauth.LoginActivity;
import com.obtazo.oauth.NeroOAuth;
import com.obtazo.oauth.OAuthListener;
import com.obtazo.oauth.OAuthManager;
import com.obtazo.oauth.ProfileActivity;
import com.obtazo.uicommon.activity.ExploreNeroProductsActivity;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvEntity;
import com.pierfrancescosoffritti.youtubeplayer.ui.nero.TutorialActivity;
import com.tbruyelle.rxpermissions2.RxPermissions;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

/**
 * Implements PopupMenu.OnMenuItemClickListener so one onMenuItemClick serves every popup built in
 * popUpMenu, and Observer so DeviceDetector can push device changes into update().
 */
public class MainActivity extends AppCompatActivity implements PopupMenu.OnMenuItemClickListener, Observer {
    private static Logger Log4j = Logger.getLogger(MainActivity.class);
    /**
     * Adapter for the expandable media-home list. It is also read by the Wi-Fi receiver and the
     * device callbacks, which null-check it before use.
     */
    private MenuAdapter menuApdater;
    private SmbMenuAdapter smbMenuAdapter;
    private ListView listView;
    private ListView smbListView;
    private ImageView indicator;
    private ImageView smbIndicator;

    private PopupMenu popupMenu;
    private MediaRouter router;
    private CastContext castContext;

    private View viewReceiveMessage;
    private TextView tvProfile;
    private TextView tipText;
    private TextView checkDevicesTextView;
    private RelativeLayout llRefreshDevices;
    private Button btnGetNotifications;
    private Button btnNotNow;

    /**
     * Storage permissions requested on API levels below 33.
     */
    @SuppressLint("InlinedApi")
    public static String[] storage_permissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Media permissions requested from API 33 on, where the granular image, audio and video
     * permissions apply.
     */
    public static String[] storage_permissions_33 = {
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_VIDEO
    };

    /**
     * Picks the permission set for the running SDK. On API 33 or higher the three media
     * permissions are returned; otherwise the two storage permissions are returned.
     */
    public static String[] permissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return storage_permissions_33;
        }
        return storage_permissions;
    }
    private ImageButton storeButton;

    private FullScreenManager fullScreenManager = new FullScreenManager(this);

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so it is bound to this
     * activity's whole lifetime.
     */
    private BroadcastReceiver wifiChangedReceiver;
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Asks for the storage or media permissions and starts logging and error reporting only when
     * all of them are granted. If any is denied, initLogSystem is not run in this session.
     * onCreate calls this either directly or after the trial offering screen returns.
     */
    private void getPermission(){
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions
                .request(permissions())
                .subscribe(granted -> {
                    if (granted) { // Always true pre-M
                        initLogSystem();
                    }
                });
    }

    /**
     * Requests the notification-policy permission only when it is not already held. Request code
     * 2910 is the one onRequestPermissionsResult checks for.
     */
    private void getNotificationPermission() {
        if (checkSelfPermission(Manifest.permission.ACCESS_NOTIFICATION_POLICY) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_NOTIFICATION_POLICY}, 2910);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result array means the request produced no answer, so the method stops before
        // it reads grantResults[0].
        if (grantResults.length == 0) {
            return;
        }

        Log4j.debug("requestCode = " + requestCode + "; grantResults[0] = " + grantResults[0]);
        // Only logs the outcome. Nothing else in the screen depends on this grant.
        if (requestCode == 2910 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log4j.debug("Granted");
        }
    }

    /**
     * Sets up the whole screen in one pass. Singletons and static handles come first, then the
     * views and their listeners, then the receiver and analytics, and finally the launch intent
     * routing and the permission or trial flow.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);

        setContentView(R.layout.activity_main);

        // Paired with unregister in onDestroy.
        PlayHistoryManager.getInstance().register();

        // Stores a new LocalServer in a static field of DeviceManager. It uses the application
        // context, so the server does not hold this activity.
        DeviceManager.localServer = new LocalServer(this.getApplicationContext());

        // onCreate runs on the main thread, so this handler is bound to the main looper for
        // MediaNode's use.
        MediaNode.mainHandler = new Handler(Looper.myLooper());

        // The observer is added before detection starts, so any notification raised once detecting
        // begins reaches update().
        DeviceDetector.getInstance().addObserver((Observer)this);
        DeviceDetector.getInstance().startDetecting(this.getApplicationContext());

        tipText = findViewById(R.id.tip);
        checkDevicesTextView = findViewById(R.id.check_devices_textview);
        checkDevicesTextView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        llRefreshDevices = findViewById(R.id.ll_refresh_devices);
        llRefreshDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mShouldShowAds = true;
                Intent intent = new Intent(MainActivity.this, CheckConnectionActivity.class);
                startActivity(intent);
            }
        });
        // Fills the tip line with the device counts known at start-up. Later counts come through
        // the device callbacks.
        updateTip();

        listView = findViewById(R.id.mediahome_list);
        menuApdater = new MenuAdapter();

        // Passes DeviceManager's list itself, so the adapter's count follows later changes to that
        // list once notifyDataSetChanged is called.
        menuApdater.setMediaHomeList(DeviceManager.getMediaHomeList());

        listView.setAdapter(menuApdater);
        // The list height is set by hand from its row count, so it must be recomputed after every
        // change to the data or to the expanded state.
        setListViewHeightBasedOnChildren();

        smbListView = findViewById(R.id.smb_device_list);
        smbMenuAdapter = new SmbMenuAdapter(this);
        smbMenuAdapter.setSmbDeviceList(SmbServerManager.getInstance().devices());
        // SMB device changes refresh the SMB rows and resize that list. There is no matching
        // unregister in onDestroy.
        SmbServerManager.getInstance().register(new SmbServerManager.OnSmbDeviceChanged() {
            @Override
            public void onChanged() {
                smbMenuAdapter.notifyDataSetChanged();
                setSmbListViewHeightBasedOnChildren();
            }
        });
        smbListView.setAdapter(smbMenuAdapter);
        setSmbListViewHeightBasedOnChildren();

        // Created once during onCreate and reused by the click handler below, since RxPermissions
        // is tied to this activity.
        final RxPermissions permissions = new RxPermissions(this);
        ViewGroup localContainer = findViewById(R.id.local_item);
        localContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subscriber ignores the granted flag, so the gallery opens once the request
                // finishes, whatever the user chose.
                permissions
                        .request(permissions())
                        .subscribe(granted -> {
                            Intent intent = new Intent(MainActivity.this, LocalGallaryActivity.class);
                            startActivity(intent);
                        });
            }
        });

        ViewGroup youtubeContainer = findViewById(R.id.play_youtube_item);
        youtubeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, YouTubeActivity.class);
                startActivity(intent);
            }
        });

        ViewGroup mediahomeContainer = findViewById(R.id.mediahome_item);
        indicator = (ImageView) mediahomeContainer.findViewById(R.id.menuIndicator);
        // Sets the arrow's initial state before any click so it matches the adapter's default
        // expanded state.
        updateIndicator();
        mediahomeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no media homes known, the row opens MediaHomeActivity. Otherwise the row
                // toggles the sub-list open or closed.
                if (DeviceManager.getMediaHomeList().size() <= 0) {
                    mShouldShowAds = true;
                    Intent intent = new Intent(MainActivity.this, MediaHomeActivity.class);
                    startActivity(intent);
                } else {
                    // Flipping isShowSub makes getCount return either the full list size or 0. The
                    // list is then resized and the arrow redrawn to match.
                    menuApdater.isShowSub = !menuApdater.isShowSub;
                    menuApdater.notifyDataSetChanged();
                    setListViewHeightBasedOnChildren();

                    updateIndicator();
                }
            }
        });

        ViewGroup smbContainer = findViewById(R.id.smb_item);
        smbIndicator = (ImageView) smbContainer.findViewById(R.id.smbMenuIndicator);
        updateSmbIndicator();
        smbContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle pattern as the media-home row, driven by the SMB manager's device
                // list. With no SMB devices, it also opens MediaHomeActivity.
                if (SmbServerManager.getInstance().devices().size() <= 0) {
                    mShouldShowAds = true;
                    Intent intent = new Intent(MainActivity.this, MediaHomeActivity.class);
                    startActivity(intent);
                } else {
                    smbMenuAdapter.isShowSub = !smbMenuAdapter.isShowSub;
                    smbMenuAdapter.notifyDataSetChanged();
                    setSmbListViewHeightBasedOnChildren();

                    updateSmbIndicator();
                }
            }

        });
        // Held for the activity's lifetime and released by SystemUtils.ReleaseWifi in onDestroy.
        SystemUtils.LockWifi(this);

        viewReceiveMessage = findViewById(R.id.receiveMessage);
        // A static flag on SplashActivity decides whether the notification opt-in panel is shown
        // when this screen is created.
        viewReceiveMessage.setVisibility(SplashActivity.mIsNeedShowReceiveMessageDialog ? View.VISIBLE : View.GONE);

        btnGetNotifications = findViewById(R.id.btnGetNotifications);
        btnNotNow = findViewById(R.id.btnNotNow);


        btnGetNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the static flag keeps the panel hidden if this activity is recreated.
                // The launch count is reset to 0 and the ten-launch check is re-armed, whichever
                // button is pressed.
                SplashActivity.mIsNeedShowReceiveMessageDialog = false;
                viewReceiveMessage.setVisibility(View.GONE);
                getNotificationPermission();
                RenderSettings.getInstance().setAppLaunchCount(0);
                RenderSettings.getInstance().setCanReceiveMessage(true);
                RenderSettings.getInstance().setIsNeedCheckTenTimes(true);
            }
        });

        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same bookkeeping as the accept button, but it stores that messages may not be
                // received and asks for no permission.
                SplashActivity.mIsNeedShowReceiveMessageDialog = false;
                viewReceiveMessage.setVisibility(View.GONE);
                RenderSettings.getInstance().setAppLaunchCount(0);
                RenderSettings.getInstance().setCanReceiveMessage(false);
                RenderSettings.getInstance().setIsNeedCheckTenTimes(true);
            }
        });

        ImageView menuImageView = findViewById(R.id.imgMenu);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popUpMenu(view);
            }
        });

        ViewGroup videoContainer = findViewById(R.id.video_item);
        videoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("key_linker", CommonUtils.getYouTubeLinker());
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // The tutorial flag is cleared inside the delayed task, just before launch, so the
        // tutorial opens automatically only once, one second after the screen is created.
        if (RenderSettings.getInstance().getVideoTutorial()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RenderSettings.getInstance().setVideoTutorial(false);
                    Intent intent = new Intent(MainActivity.this, TutorialActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("key_linker", CommonUtils.getYouTubeLinker());
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            }, 1000);
        }

        // Whenever the Wi-Fi change broadcast arrives, all known devices are cleared and the
        // adapter is given a new empty list. The next UPnP callback sets the adapter back to
        // DeviceManager's list.
        wifiChangedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                DeviceManager.clearDevice();
                if (menuApdater != null) {
                    menuApdater.setMediaHomeList(new ArrayList<>());
                    menuApdater.notifyDataSetChanged();
                    setListViewHeightBasedOnChildren();
                }
            }
        };

        // The action string comes from SPUtility and must match the one used by whatever sends the
        // Wi-Fi change broadcast.
        IntentFilter filter = new IntentFilter(SPUtility.s_wifi_changed_filter_identier);
        // From API 33 the overload with an export flag is used. RECEIVER_EXPORTED lets broadcasts
        // from outside this app reach the receiver as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wifiChangedReceiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(wifiChangedReceiver, filter);
        }

        // Logs an App_Start event and the StartScreen name each time this activity is created,
        // including when it is recreated.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.logEvent("App_Start", null);
        mFirebaseAnalytics.setCurrentScreen(this, "StartScreen", null /* class override */);

        checkUpgradeAlertRequired();

        tvProfile = findViewById(R.id.tv_profile);
        tvProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUpMenu(v);
            }
        });

        // Asks the OAuth manager to check the current login state as the screen starts.
        OAuthManager.getInstance().checkLoginStatus();

        // Handles a share or view intent that launched this activity. onNewIntent covers intents
        // that arrive later while this activity already exists.
        gotoSharedActivity(getIntent());

        //show NoTrialActivity or Permission get at the first time launch
        if (!InAppBillingStateManager.getInstance().isAllFeaturesAllowed()){
            // The AndroidX result API needs launchers to be registered before the activity is
            // started, which is why this registration happens inside onCreate. When the offering
            // screen returns, permissions are asked for only if needShowNoTrialLaunch is false by
            // then.
            ActivityResultLauncher<Intent> launcher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult o) {
                    if (!GlobalSettings.getInstance().needShowNoTrialLaunch()) {
                        getPermission();
                    }
                }
            });
            launcher.launch(GlobalSettings.getInstance().getTrialLaunchOfferingIntent(this));
        } else {
            getPermission();
        }
    }

    /**
     * Removes the pending UPnP refresh, which stops the self-reposting loop while the screen is
     * not in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(runnable);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        gotoSharedActivity(intent);
    }

    /**
     * Restarts the refresh loop: the first UPnP refresh runs 5 s after resume and each later one
     * 10 s after the previous one. The profile label is also refreshed so a purchase made on
     * another screen shows up here.
     */
    @Override
    protected void onResume() {
        super.onResume();

        handler.postDelayed(runnable, 5000);

        refreshProfile();
    }

    /**
     * go to other activity use share function
     *
     * @param intent
     */
    private boolean gotoSharedActivity(Intent intent) {
        if (intent == null) return false;

        String action = intent.getAction();
        if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action) || Intent.ACTION_VIEW.equals(action)) {
            if (intent.getType() != null && intent.getType().contains("text")) {
                intent.setClass(this, YouTubeActivity.class);
            } else {
                intent.setClass(this, ShareReceiveActivity.class);
            }
            startActivity(intent);

            return true;
        }

        return false;
    }

    /**
     * Created when the activity is constructed on the main thread, so it posts to the main looper.
     * It drives both the delayed tutorial launch and the refresh loop.
     */
    private final Handler handler = new Handler();
    private boolean mShouldShowAds = false;
    /**
     * Each run refreshes the UPnP control point and schedules the next run 10 s later. onPause's
     * removeCallbacks is the only thing that stops this chain.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {

            UpnpControlPoint.getInstance().refresh();
            handler.postDelayed(runnable,10000);
        }
    };

    /**
     * Shows "VIP" when all features are unlocked and the untranslatable pro string otherwise.
     */
    private void refreshProfile() {
        if (InAppBillingStateManager.getInstance().isAllFeaturesAllowed()){
            tvProfile.setText("VIP");
        }else {
            tvProfile.setText(R.string.common_untranslatable_pro);
        }
    }

    /**
     * Reverses the onCreate registrations: play history, the detector observer, the Wi-Fi lock and
     * the receiver. It then trims the cache.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        PlayHistoryManager.getInstance().unregister();
        DeviceDetector.getInstance().deleteObserver((Observer)this);
        SystemUtils.ReleaseWifi();
        unregisterReceiver(wifiChangedReceiver);
        FileUtils.trimCache(this);
    }

    /**
     * Builds a new themed PopupMenu on each call and keeps it in popupMenu so the sign-out branch
     * can close it.
     */
    public void popUpMenu(View view){
        Context wrapper = new ContextThemeWrapper(MainActivity.this, R.style.MainMenuStyle);
        // Huawei devices get the menu style without animation
        if ("huawei".equalsIgnoreCase(Build.MANUFACTURER)) {
            wrapper = new ContextThemeWrapper(MainActivity.this, R.style.NoAnimationMainMenuStyle);
        }
        popupMenu = new PopupMenu(wrapper, view);
        // Uses reflection to turn on icon display for the popup menu; see
        // setOptionsAndPopupMenuIconEnable.
        setOptionsAndPopupMenuIconEnable(popupMenu.getMenu(), true);
        this.getMenuInflater().inflate(R.menu.menu_main, popupMenu.getMenu());

        Menu menu = popupMenu.getMenu();
        // The upgrade item reads as "my profile" when all features are unlocked and "join VIP"
        // otherwise. Both cases use the same icon.
        MenuItem menuItem = menu.findItem(R.id.menu_main_upgrade);
        if (InAppBillingStateManager.getInstance().isAllFeaturesAllowed()){
            menuItem.setTitle(this.getString(R.string.my_profile));
            menuItem.setIcon(getDrawable(R.drawable.ic_join_vip));
        }
        else{
            menuItem.setTitle(this.getString(R.string.join_vip));
            menuItem.setIcon(getDrawable(R.drawable.ic_join_vip));
        }

        // rm remove ads feature
        menu.findItem(R.id.menu_main_removeads).setVisible(false);

        // The title offers the theme opposite to the current one: in dark mode the item reads
        // "light theme".
        MenuItem dayNightItem = menu.findItem(R.id.menu_main_day_night);
        if (DarkModeUtils.isDarkMode(MainActivity.this)) {
            dayNightItem.setTitle(this.getString(R.string.light_theme));
            dayNightItem.setIcon(getDrawable(R.drawable.ic_theme));
        } else {
            dayNightItem.setTitle(this.getString(R.string.dark_theme));
            dayNightItem.setIcon(getDrawable(R.drawable.ic_theme));
        }

        // Shows either the sign-in item or the account and sign-out items, depending on login
        // state.
        showAccountOption(menu, MainActivity.this);

        // register item to the callback when these item selected
        popupMenu.setOnMenuItemClickListener(this);
        popupMenu.show();
    }

    // the callback for PopupMenu item click.
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        Intent intent;
        switch (item.getItemId()) {
            case R.id.menu_main_info:
                startActivity(new Intent(this, InfoActivity.class));
                break;
            case R.id.menu_main_settings:
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            case R.id.menu_main_explore:
                intent = new Intent(this, ExploreNeroProductsActivity.class);
                intent.putExtra("AppName", getString(R.string.app_name));
                // Products are sent as enum ordinals, which depend on the declaration order of
                // UserCase. Reordering that enum changes what the receiving screen shows.
                ArrayList<Integer> nmhproducts = new ArrayList<>();
                nmhproducts.add(NeroAdvEntity.UserCase.NERO_STREAM_STICK.ordinal());
                nmhproducts.add(NeroAdvEntity.UserCase.WiFiTransfer_Consolidate_From_Mobile_Device.ordinal());
                nmhproducts.add(NeroAdvEntity.UserCase.WiFiTransfer_Transfer_To_PC.ordinal());
                nmhproducts.add(NeroAdvEntity.UserCase.AirBurn_BurnOnPC.ordinal());
                nmhproducts.add(NeroAdvEntity.UserCase.BIU_Backup_To_PC.ordinal());
                nmhproducts.add(NeroAdvEntity.UserCase.DriveSpan_Consolidate_All_Your_Devices.ordinal());
                nmhproducts.add(NeroAdvEntity.UserCase.Receiver_Play_to_mobile.ordinal());
                intent.putIntegerArrayListExtra("products", nmhproducts);
                startActivity(intent);
                break;
            case R.id.menu_main_feedback:
                Utility.showFeedbackActivity(this);
                break;
            case R.id.menu_main_day_night: {
                if (DarkModeUtils.isDarkMode(MainActivity.this)) {
                    DarkModeUtils.applyDayMode(MainActivity.this);
                } else {
                    DarkModeUtils.applyNightMode(MainActivity.this);
                }
                break;
            }
            // The upgrade and remove-ads items take the same upgrade path, even though remove-ads
            // is hidden in popUpMenu.
            case R.id.menu_main_upgrade:
            case R.id.menu_main_removeads:
                Utility.TriggerUpgrade(this);
                break;
            case R.id.menu_main_sign_out:
                // The menu is closed before the web logout starts.
                popupMenu.getMenu().close();
                NeroOAuth.getInstance().logoutThroughWeb(this, new OAuthListener() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(int requestCode, HashMap<String, String> info) {
                        // After logout, a user without all features unlocked is set back to the
                        // native player.
                        if (!InAppBillingStateManager.getInstance().isAllFeaturesAllowed()){
                            RenderSettings.getInstance().setPlayerType(RenderSettings.PlayerType.NativePlayer);
                        }
                    }

                    @Override
                    public void onError(int requestCode, Throwable error) {

                    }

                    @Override
                    public void onCancel(int requestCode) {

                    }
                });
                break;
            case R.id.menu_main_sign_in:
                doSignIn(this);
                break;
            case R.id.menu_main_account:
                Intent intentProfile = new Intent(this, ProfileActivity.class);
                startActivity(intentProfile);
                break;

            default:
                return false;
        }
        return true;
    }


    private void doSignIn(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        context.startActivity(intent);
    }

    /**
     * show current login account option
     *
     * @param menu
     * @param owner
     */
    public void showAccountOption(Menu menu, LifecycleOwner owner) {
        boolean isLoginThreshold = AccountApplication.getInstance().isLogin();
        String name = AccountApplication.getInstance().getAccountName();
        if (isLoginThreshold) {
            menu.findItem(R.id.menu_main_sign_in).setVisible(false);
            menu.findItem(R.id.menu_main_account).setVisible(true).setTitle(name);
            menu.findItem(R.id.menu_main_sign_out).setVisible(true);

        } else {
            menu.findItem(R.id.menu_main_sign_in).setVisible(true);
            menu.findItem(R.id.menu_main_account).setVisible(false);
            menu.findItem(R.id.menu_main_sign_out).setVisible(false);
        }
    }

    /**
     * enable the icon in menu or popupmenu, based on source code show the icon of menu
     *
     * @param menu
     * @param enable
     */
    private void setOptionsAndPopupMenuIconEnable(Menu menu, boolean enable) {

        if (menu == null || !menu.getClass().getSimpleName().equals("MenuBuilder")) {
            return;
        }

        try {
            Class<?> clazz = Class.forName("androidx.appcompat.view.menu.MenuBuilder");
            Method m = clazz.getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            m.setAccessible(true);
            //通過反射把menu中的mOptionalIconsVisible方法，並且設置為可見
            m.invoke(menu, enable);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Backs the media-home ListView. When collapsed it reports no rows, and when expanded it
     * reports every IBrowsing in the list it holds.
     */
    public class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            if (isShowSub) {
                return mediahomes.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private List<IBrowsing> mediahomes;
        /**
         * Starts as true, so the media-home list starts out expanded.
         */
        public boolean isShowSub = true;

        /**
         * Stores the given list reference as is. getCount and getView read it on each call, so the
         * reference must never be null while isShowSub is true.
         */
        public void setMediaHomeList(List<IBrowsing> mediahomes) {
            this.mediahomes = mediahomes;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call. A ViewHolder with the device data is attached
            // as the row's tag so the shared click listener can read it back.
            ViewHolder vh = new ViewHolder();

            View view = getLayoutInflater().inflate(R.layout.main_list_item, parent, false);
            IBrowsing browsing = mediahomes.get(position);
            vh.title = browsing.getName();
            vh.host = browsing.getRemote();
            vh.deviceId = browsing.getId();
            vh.cls = MediaHomeActivity.class;
            view.setTag(vh);

            TextView titleTextView = (TextView) view.findViewById(R.id.mh_title);
            titleTextView.setText(vh.title);

            TextView ipTextView = (TextView) view.findViewById(R.id.mh_ip);
            ipTextView.setText(vh.host);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ViewHolder vh = (ViewHolder) (view.getTag());
                    Intent intent = new Intent(MainActivity.this, vh.cls);

                    boolean shouldLaunch = true;
                    // Ids starting with "uuid", in any case, are looked up as MediaNode roots.
                    // When a root node exists, the model-number check decides whether to launch,
                    // and the node is saved into the intent. Any other id launches
                    // MediaHomeActivity without node data.
                    if (vh.deviceId.toLowerCase().startsWith("uuid")) {
                        MediaNode mediaNode = MediaNode.getRootNode(vh.deviceId);
                        if (mediaNode != null) {
                            shouldLaunch = MediaHomeActivity.checkMHModelNumber(DeviceManager.getBrowser(mediaNode.deviceId), MainActivity.this, true);
                            mediaNode.saveTo(intent);
                        }
                    }

                    if (shouldLaunch) {
                        mShouldShowAds = true;
                        startActivity(intent);
                    }

                }
            });

            return view;
        }

        /**
         * Carries the device data from getView to the row's click listener through the view tag.
         */
        public class ViewHolder {
            public String title;
            public String host;
            public String deviceId;
            public Class<?> cls;
        }
    }


    /**
     * Sets the list height from a fixed row dimension instead of measuring children. The dimension
     * is rounded before it is multiplied: 48.6 px gives (int)(49.1) = 49, so 3 rows give 147
     * before dividers are added. The SMB list is then resized as well.
     */
    private void setListViewHeightBasedOnChildren() {
        if (menuApdater == null || listView == null) {
            return;
        }
        ListAdapter listAdapter = menuApdater;

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        totalHeight = (int) (getResources().getDimension(R.dimen.start_mh_item_height) + 0.5f) * listAdapter.getCount();

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There are dividers only between rows, hence count - 1, and none for no rows. For
        // example, 3 rows of 49 px with a 2 px divider give 147 + 4 = 151. The ListView is sized
        // to its full content so it never scrolls by itself.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();

        setSmbListViewHeightBasedOnChildren();
    }

    /**
     * Same sizing rule as the media-home list, applied to the SMB list with the same row
     * dimension.
     */
    private void setSmbListViewHeightBasedOnChildren() {
        if (smbMenuAdapter == null || smbListView == null) {
            return;
        }
        ListAdapter listAdapter = smbMenuAdapter;

        int totalHeight = 0;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(smbListView.getWidth(),
                View.MeasureSpec.UNSPECIFIED);
        totalHeight = (int) (getResources().getDimension(R.dimen.start_mh_item_height) + 0.5f) * listAdapter.getCount();

        ViewGroup.LayoutParams params = smbListView.getLayoutParams();
        params.height = totalHeight + (smbListView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
        smbListView.setLayoutParams(params);
        smbListView.requestLayout();
    }

    /**
     * Shows a found or removed message with the [DEVICE_NAME] marker replaced. After 3 s updateTip
     * puts the device counts back. The same text is passed to DevicesChangedHandler.
     */
    public void deviceChangedTip(boolean isDeviceFound, String deviceName) {
        String content = this.getString(R.string.device_name_found);
        if (!isDeviceFound) {
            content = this.getString(R.string.device_name_removed);
        }

        content = content.replaceAll("\\[DEVICE_NAME\\]", deviceName);

        tipText.setText(content);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTip();
            }
        }, 3000);

        DevicesChangedHandler.getInst().deviceChangedTip(content);
    }

    /**
     * Chooses singular or plural wording for each count; counts of 0 and 1 both use the singular
     * form. With 2 servers and 1 renderer, the plural-server, single-device template is chosen,
     * and its two [NUMBER] markers become "2" and "1". Every template needs text after the second
     * marker, because split drops trailing empty parts and array[2] is read.
     */
    public void updateTip() {
        if (tipText == null) {
            return;
        }

        String content = this.getString(R.string.found_number_media_server_and_number_play_to_device);

        int i = DeviceManager.getMediaHomeList().size();
        int j = DeviceManager.getMediaRenderList().size();
        if (i > 1 && j <= 1) {
            content = this.getString(R.string.found_number_media_servers_and_number_play_to_device);
        }
        else if (i <= 1 && j > 1) {
            content = this.getString(R.string.found_number_media_server_and_number_play_to_devices);
        }
        else if (i > 1 && j > 1) {
            content = this.getString(R.string.found_number_media_servers_and_number_play_to_devices);
        }

        String[] array = content.split("\\[NUMBER\\]");
        content = array[0] + String.valueOf(i) + array[1] + String.valueOf(j) + array[2];
        tipText.setText(content);
    }

    /**
     * The arrow is hidden when there are no media homes. Otherwise arrow1 marks the expanded list
     * and arrow2 the collapsed one.
     */
    public void updateIndicator() {
        if (indicator == null
                || menuApdater == null
                )
            return;
        if (DeviceManager.getMediaHomeList().size() <= 0) {
            indicator.setVisibility(View.INVISIBLE);
        } else {
            indicator.setVisibility(View.VISIBLE);

            if (menuApdater.isShowSub) {
                indicator.setImageResource(R.drawable.startpage_arrow1);
            } else {
                indicator.setImageResource(R.drawable.startpage_arrow2);
            }
        }

    }

    /**
     * Same rule as updateIndicator, based on the SMB device list and the SMB adapter's isShowSub.
     */
    public void updateSmbIndicator() {
        if (smbIndicator == null
                || smbMenuAdapter == null
        )
            return;
        if (SmbServerManager.getInstance().devices().size() <= 0) {
            smbIndicator.setVisibility(View.INVISIBLE);
        } else {
            smbIndicator.setVisibility(View.VISIBLE);

            if (smbMenuAdapter.isShowSub) {
                smbIndicator.setImageResource(R.drawable.startpage_arrow1);
            } else {
                smbIndicator.setImageResource(R.drawable.startpage_arrow2);
            }
        }
    }

    /**
     * Runs only from getPermission once the storage or media permissions are granted.
     */
    private void initLogSystem(){
        NSPLoggerManager.getInst(MainActivity.class, this);
        ErrorReporter.getInstance().init(this);
    }

    /**
     * Entry point for DeviceDetector notifications. Null data or a null device is ignored, and the
     * rest is routed by source: UPnP or Google Cast. Other observables and other sources are
     * ignored.
     */
    @Override
    public void update(Observable observable, Object data) {

        if(observable instanceof DeviceDetector){
            DeviceDetector.NotifyData notifyData = (DeviceDetector.NotifyData)data;
            if(notifyData==null
                    || notifyData.device==null)
                return;

            if(notifyData.sourceName.equals(DeviceDetector.DETECT_SOURCE_UPNP)){
                responseForUNPNDeviceChanged(notifyData);
            }else if(notifyData.sourceName.equals(DeviceDetector.DETECT_SOURCE_GOOGLECAST)){
                responseForGoogleDeviceChanged(notifyData);
            }
        }
    }

    /**
     * Handles UPnP add and remove by switching to the UI thread before touching any view. Both
     * paths set the adapter back to DeviceManager's list, which also undoes the empty list set by
     * the Wi-Fi receiver.
     */
    private void responseForUNPNDeviceChanged(DeviceDetector.NotifyData notifyData){
        if(notifyData.device==null)
            return;

        if(notifyData.actionName.equals(DeviceDetector.ACTION_ADDED)){
            final DeviceDetector.NotifyData data = notifyData;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A failed add, where actionResult is false, shows no tip, but the list and
                    // the indicator are still refreshed.
                    if (data.actionResult) {
                        // Tips are shown only for media homes, renderers and third-party media
                        // servers. Render devices also log the render-found event.
                        if (DeviceManager.isMediaHome(data.device)
                                || data.device instanceof IRenderControl
                                || DeviceManager.isThirdPartyMediaServer(data.device)) {
                            deviceChangedTip(true, data.device.getName());
                        }

                        if (data.device instanceof IRenderControl) {
                            SPUtility.logEvent4RenderFound();
                        }
                    }

                    EventBus.getDefault().post(new Events.DeviceUpdateEvent());
                    if (menuApdater != null) {
                        menuApdater.setMediaHomeList(DeviceManager.getMediaHomeList());
                        menuApdater.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren();
                    }

                    updateIndicator();
                }
            });

        }else if(notifyData.actionName.equals(DeviceDetector.ACTION_REMOVED)){
            final DeviceDetector.NotifyData data = notifyData;
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Removals show a tip without checking actionResult.
                    if (DeviceManager.isMediaHome(data.device)
                            || data.device instanceof IRenderControl
                            || DeviceManager.isThirdPartyMediaServer(data.device)) {
                        deviceChangedTip(false, data.device.getName());
                    }

                    EventBus.getDefault().post(new Events.DeviceUpdateEvent());
                    if (menuApdater != null) {
                        menuApdater.setMediaHomeList(DeviceManager.getMediaHomeList());
                        menuApdater.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren();
                    }

                    updateIndicator();
                }
            });
        }
    }

    /**
     * Cast devices only produce tips and DeviceUpdateEvents; the media-home adapter is not touched
     * here. For ACTION_CHANGED, the render-found event is logged even when actionResult is false.
     */
    private void responseForGoogleDeviceChanged(DeviceDetector.NotifyData notifyData){
        if(notifyData.device==null)
            return;

        if(notifyData.actionName.equals(DeviceDetector.ACTION_ADDED)){
            if(notifyData.actionResult){
                deviceChangedTip(true,notifyData.device.getName());
            }
            EventBus.getDefault().post(new Events.DeviceUpdateEvent());

        }else if(notifyData.actionName.equals(DeviceDetector.ACTION_REMOVED)){
            deviceChangedTip(false, notifyData.device.getName());
            EventBus.getDefault().post(new Events.DeviceUpdateEvent());
        }else if(notifyData.actionName.equals(DeviceDetector.ACTION_CHANGED)){
            if(notifyData.actionResult){
                deviceChangedTip(true,notifyData.device.getName());
            }

            SPUtility.logEvent4RenderFound();
            EventBus.getDefault().post(new Events.DeviceUpdateEvent());
        }
    }

    private void checkUpgradeAlertRequired() {
    }
}
