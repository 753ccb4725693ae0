/*
 * Sets up process-wide services when the app starts: dark mode, OAuth, toasts, the shared image
 * loader with per-media placeholder options, settings, SMB servers, remote config, local storage,
 * ads for users without full features, and festival offers. A lifecycle callback tracks the
 * started activities and the last resumed non-ad activity, which getCurrentActivity exposes to the
 * rest of the app. Helper methods size photo grid cells from the screen width and report the
 * screen size in pixels.
 */
package com.obtazo.nmh.streamingapp;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.obtazo.commonandroid.FRRemoteConfig.FRRemoteConfig;
import com.obtazo.commonandroid.MobileAds.InterstitialMobileAdsManager;
import com.obtazo.commonandroid.SharedData;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.Storage.LocalStorageManager;
import com.obtazo.nmh.streamingapp.Utility.DarkModeUtils;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;
import com.obtazo.nmh.streamingapp.Utility.ToastUtil;
import com.obtazo.nmh.streamingapp.common.CustomImageLoader;
import com.obtazo.nmh.streamingapp.common.DeviceDetector;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.NspLimitedMemoryCache;
import com.obtazo.nmh.streamingapp.festival.FestivalOfferManager;
import com.obtazo.nmh.streamingapp.smb.SmbServerManager;
import com.obtazo.oauth.NeroOAuth;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainApplication extends Application {

    public DisplayImageOptions options;
    public DisplayImageOptions tvOptions, tvOptionsContainer;
    public DisplayImageOptions movieOptions;
    public DisplayImageOptions videoOptions;
    public DisplayImageOptions musicOptions;
    public DisplayImageOptions photoOptions;

    /**
     * Filled between onStart and onStop, so it holds only the activities that are currently
     * started.
     */
    private List<Activity> mActivities = new ArrayList<Activity>();

    private static final String TAG = "MainApplication";

    private static MainApplication s_instance = null;

    public static MainApplication getInstance() {
        return s_instance;
    }

    @Override
    public void onCreate() {
        // Runs before super.onCreate and before any other setup.
        DarkModeUtils.init(this);
        super.onCreate();
        NeroOAuth.getInstance().init(this);

        File cacheDir = StorageUtils.getCacheDirectory(this);

        // Each option set uses one drawable as the loading, empty-URI and failure placeholder,
        // which gives every media type its own default thumbnail.
        musicOptions = buildOPtionsWithResourceId(R.drawable.tableview_default_music);
        movieOptions = buildOPtionsWithResourceId(R.drawable.tableview_defaul_movie);
        options = buildOPtionsWithResourceId(R.drawable.tableview_pic_album);
        tvOptions = buildOPtionsWithResourceId(R.drawable.tableview_defaul_tv2);
        tvOptionsContainer = buildOPtionsWithResourceId(R.drawable.tableview_defaul_tv);
        photoOptions = buildOPtionsWithResourceId(R.drawable.tableview_defaul_photo);
        videoOptions = buildOPtionsWithResourceId(R.drawable.tableview_default_video);

        ToastUtil.getInstance().init(this);

        // Ten loader threads take tasks in FIFO order. The memory cache is bounded at 32 MiB
        // (33,554,432 bytes) and disk images go to the cache directory found above. Downloads go
        // through CustomImageLoader, and the album placeholder options serve as the default.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
                this)
                .threadPoolSize(10)
                .threadPriority(Thread.NORM_PRIORITY)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCache(new NspLimitedMemoryCache(32 * 1024 * 1024))
                .memoryCacheSizePercentage(25)
                .diskCache(new UnlimitedDiscCache(cacheDir))
                .diskCacheSize(100 * 1024 * 1024)
                .imageDownloader(new CustomImageLoader(this))
                .defaultDisplayImageOptions(options).build();

        ImageLoader.getInstance().init(config);
        // Both caches are emptied right after init, so every app start begins with no cached
        // images.
        ImageLoader.getInstance().clearDiskCache();
        ImageLoader.getInstance().clearMemoryCache();

        initComponentSharedObjects();
        GlobalSettings.getInstance().init(this);
        SmbServerManager.getInstance().init();

        FRRemoteConfig.getInstance().setupWithContext(this);
        LocalStorageManager.getInst().initWithContext(this);

        // Assigned only after the setup above, so getInstance returns null to any code that calls
        // it during those init calls.
        s_instance = this;
        // The interstitial ad manager is initialized only when the billing state says not all
        // features are allowed.
        if(!InAppBillingStateManager.getInstance().isAllFeaturesAllowed()) {
            InterstitialMobileAdsManager.getInstance().initWithContext(this);
        }

        SPUtility.logEvent4StartTheme();
        FestivalOfferManager.getInstance().init();

        //Initialize activity lifecycle
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {
                // On activity onStart
                mActivities.add(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                if (activity == null) {
                    return;
                }

                // Google Mobile Ads screens are skipped, so getCurrentActivity keeps pointing at
                // the app's own screen while an ad is shown.
                if (activity.getClass().getName().equalsIgnoreCase("com.google.android.gms.ads.AdActivity")) {
                    return;
                }

                mCurrentActivity = activity;

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {
                // On activity onStop
                mActivities.remove(activity);

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    // Track mCurrentActivity by Lifecycle
    public   Activity getCurrentActivity() {
        // Returns the last resumed activity only while it is neither finishing nor destroyed, and
        // null otherwise, so callers must check for null.
        if(mCurrentActivity != null && !mCurrentActivity.isFinishing() && !mCurrentActivity.isDestroyed()) {
            return mCurrentActivity;
        }
        return null;
    }
    /**
     * Static, so it keeps a reference to the last resumed non-ad activity until another activity
     * resumes.
     */
    private static Activity mCurrentActivity;


    @Override
    public void onTerminate() {

        SharedData.getInstance().uninit();
        DeviceDetector.getInstance().stopDetection();
        super.onTerminate();
    }

    private void initComponentSharedObjects() {
        SharedData.getInstance().init(this);

        // Translator Text API subscription key
        SharedData.getInstance().setMsTranslatorSubscriptionKey(
                "YOUR_MS_TRANSLATOR_SUBSCRIPTION_KEY");
    }


    public int getImageWidth() {
        // Determine how many columns to set based on screen width
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);

        int widthScreen = size.x;
        int height = size.y;
        int columnWidth = getResources().getDimensionPixelSize(
                R.dimen.photo_size);
        int spacing = getResources().getDimensionPixelSize(
                R.dimen.photo_spacing);
        // All operands are ints, so the division already truncates. For example, a 1080 px screen
        // with 300 px columns and 10 px spacing gives 1080 / 310 = 3 columns, and the method
        // returns 1080 / 3 - 10 = 350.
        int numColumns = (int) Math.floor(widthScreen / (columnWidth + spacing));
        if (numColumns <= 0) {
            // Falls back to three columns when one column plus its spacing is wider than the
            // screen.
            numColumns = 3;
        }

        return widthScreen / numColumns - spacing;
    }

    public int getScreenWidth() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        // The initial values are overwritten by getSize, and the method returns the usable width
        // in pixels.
        Point size = new Point(1280, 720);

        display.getSize(size);

        return size.x;
    }

    public int getScreenHeight() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        Point size = new Point(1280, 720);

        display.getSize(size);

        return size.y;
    }

    private DisplayImageOptions buildOPtionsWithResourceId(int resourceId) {
        // RGB_565 stores 2 bytes per pixel instead of 4. resetViewBeforeLoading clears a recycled
        // view before each load so it never shows an old image. The 200 ms fade-in plays only for
        // images fetched from the network, not for those from disk or memory.
        final DisplayImageOptions buildedOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(resourceId)
                .showImageForEmptyUri(resourceId)
                .showImageOnFail(resourceId).resetViewBeforeLoading(true)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new FadeInBitmapDisplayer(200, true, false, false))
                .build();

        return buildedOptions;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
