/*
 * Shows the media library of one server device as a tabbed pager, with one tab per child of the
 * device's root node. onCreate restores the node from saved state or the launching intent, builds
 * the views, and registers for device and local-source changes. onPostCreate then calls
 * loadDevice, which either restarts the activity for a different device or calls loadContent.
 * loadContent loads the node asynchronously and then calls initViewPager. The shared fields node,
 * adapter and lastDeviceId tie these steps together, and device updates and local media changes
 * run the same loading path again.
 */
package com.obtazo.nmh.streamingapp.service.mediahome;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtazo.commonandroid.SharedData;
import com.obtazo.nmh.streamingapp.DeviceChangedHandler.DeviceChangedListener;
import com.obtazo.nmh.streamingapp.DeviceChangedHandler.DevicesChangedHandler;
import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;
import com.obtazo.nmh.streamingapp.smb.fragment.SmbGroupTypeFragment;
import com.obtazo.nmh.streamingapp.widget.NoScrollViewPager;
import com.obtazo.nmh.streamingapp.widget.SlidingTabLayout;
import com.obtazo.nmh.streamingapp.widget.UpgradeDialog;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceChangedListener;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager;
import com.obtazo.uicommon.dialog.RatingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Subclasses can change the pages by overriding createAdapter. DevicesChangedHandler and
 * LocalMediaSourceManager listeners are registered in onCreate and removed in onDestroy.
 */
public class MediaHomeActivity extends DrawerLayoutActivity implements DeviceChangedListener, LocalMediaSourceChangedListener {

    private static Logger Log4j = Logger.getLogger(MediaHomeActivity.class);
    // view
    protected SlidingTabLayout tabHost;
    protected NoScrollViewPager pager;
    protected View loading;

    // data content, first level
    protected MediaNode node;

    /**
     * Device ids whose version warning has already been offered. Ids are only ever added, so each
     * device warns at most once for the life of this activity instance.
     */
    private ArrayList<String> checkedDevice = new ArrayList<>();
    protected View emptyView;
    protected ConstraintLayout layoutExporeMore;
    private TextView tipText;
    private RelativeLayout llRefreshDevices;
    /**
     * Read only in onCreate. When it is true, the node is null and this is a LocalGallaryActivity,
     * the flag is reset and the activity is replaced by MainActivity.
     */
    public boolean needBackToMain = false;
    /**
     * Id of the device to reconnect to, where null or empty means any device. It travels across
     * restarts as the "LastDeviceId" extra and saved-state key.
     */
    private String lastDeviceId = "";

    @Override
    public void deviceChangedTip(String tip) {

    }

    /**
     * Set by the tab strip's page listener to the position of the last selected tab.
     */
    protected int mCurrentItem = 0;

    /**
     * Does nothing until the adapter exists. Notifying first makes getCount read the node's
     * current children again. Rebinding the tab strip then makes the tab titles match, before the
     * pager and tabs replace the spinner.
     */
    protected void initViewPager(){
        if (adapter != null) {
            adapter.notifyDataSetChanged();

            tabHost.setViewPager(pager);

            pager.setVisibility(View.VISIBLE);
            tabHost.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * One page per child of node. Fragments are created lazily in getItem and kept in
     * fragmentList.
     */
    public class ViewPagerAdapter extends FragmentStatePagerAdapter {

        public List<GroupTypeFragment> fragmentList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // A null node gives zero pages, which keeps the pager empty while no device is chosen.
            return node != null ? node.getChildrenCount() : 0;
        }

        @Override
        public Fragment getItem(int num) {
            // The cache is rebuilt as a whole only when its size differs from the page count. If
            // the children change but keep the same number, the old fragments are reused. Example:
            // with 3 children, the first call builds all 3 and later calls index into the list.
            if (fragmentList.size() != getCount()) {
                fragmentList.clear();
                // Only the first child that cannot be classified becomes video, and any later one
                // becomes photo. Example: two unclassified children "A" and "B" give A as video
                // and B as photo.
                boolean hasVideoTag = false;

                for (int i=0; i<getCount(); i++) {
                    GroupTypeFragment f = new GroupTypeFragment();
                    Bundle args = new Bundle();
                    MediaNode n = node.children.get(i);
                    n.saveTo(args);
                    MediaNode.MediaItemsRootSourceType sourceType = getSourceType(node.children.get(i));
                    //judge the type by the title of the item, if can't judge, set as one of them by order, normally the first one set as video.
                    if (sourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Others) {
                        if (!hasVideoTag) {
                            sourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome;
                            hasVideoTag = true;
                        } else {
                            sourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_MediaHome;
                        }
                    }
                    // The root source is passed as an enum ordinal, so the reading side must
                    // decode it with the same MediaItemsRootSourceType order.
                    args.putString("DeviceName", getSelfNavItemName());
                    args.putInt("RootSource", sourceType.ordinal());
                    f.setArguments(args);
                    fragmentList.add(f);
                }
            }
            return fragmentList.get(num);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            // The title comes from the child's mediaData, so position must be inside
            // node.children.
            return node != null? node.children.get(position).mediaData.title :"";
        }
    }

    /**
     * One page for an SMB share: the group fragment of the share's root node, shown as a folder
     * tree in the SMB display mode.
     */
    public class SmbViewPagerAdapter extends ViewPagerAdapter {

        public SmbViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Exactly one page whenever a node exists, whatever its child count.
            return node != null ? 1 : 0;
        }

        @Override
        public Fragment getItem(int num) {
            // The single fragment is built once and reused as long as the list holds one entry.
            if (fragmentList.size() != getCount()) {
                fragmentList.clear();
                SmbGroupTypeFragment f = new SmbGroupTypeFragment();
                Bundle args = new Bundle();
                // Saves the root node itself rather than one of its children, so the fragment
                // starts at the share's top.
                node.saveTo(args);
                args.putString("DeviceName", getSelfNavItemName());
                args.putInt("RootSource", MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Smb.ordinal());
                f.setArguments(args);
                fragmentList.add(f);
            }
            return fragmentList.get(num);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return node != null ? node.getDeviceName() : "";
        }
    }

    /**
     * Called once in onCreate, before the pager is bound. Subclasses return a different adapter
     * here, such as SmbViewPagerAdapter.
     */
    protected ViewPagerAdapter createAdapter() {
        return new ViewPagerAdapter(getSupportFragmentManager());
    }

    /**
     * Server nodes are checked in this order: third-party titles Music, Photo(s) and Video(s),
     * matched case-insensitively, then the node's type predicates, then Others. Every other node
     * counts as local and is matched against the localized Photos and Videos strings; anything
     * else becomes local music.
     */
    private MediaNode.MediaItemsRootSourceType getSourceType(MediaNode n){
        if (n.isMediahome() || n.isThirdPartyMediaServer()) {
            if (n.isThirdPartyMediaServer()) {
                if (n.mediaData.title.equalsIgnoreCase("Music")) {
                    return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_MediaHome;
                } else if (n.mediaData.title.equalsIgnoreCase("Photo") || n.mediaData.title.equalsIgnoreCase("Photos")) {
                    return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_MediaHome;
                } else if (n.mediaData.title.equalsIgnoreCase("Video") || n.mediaData.title.equalsIgnoreCase("Videos")) {
                    return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome;
                }
            }
            // The first matching predicate wins, so a node that reports both photos and videos is
            // treated as photos.
            if (n.isPhotos()) {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_MediaHome;
            } else if (n.isVideos()) {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome;
            } else if (n.isMovies()) {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie;
            } else if (n.isTVShows()) {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV;
            } else if (n.isSlideShow()) {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_SlideShows;
            } else if (n.isMusics()) {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_MediaHome;
            } else if (n.isPhotosVideos()) {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Video_MediaHome;
            }
            else {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Others;
            }
        } else {
            // The local branch never returns Others, so the video/photo fallback in getItem
            // applies only to server nodes.
            if (n.mediaData.title.equalsIgnoreCase(getString(R.string.Photos))) {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Local;
            }
            else if (n.mediaData.title.equalsIgnoreCase(getString(R.string.Videos))) {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_Local;
            }
            else {
                return MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local;
            }
        }

    }
    /**
     * Stays null if onCreate leaves early to redirect. initViewPager, notifyAdapterChanged and
     * getCurrentFragment all check for that.
     */
    protected ViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_mediahome);

        // Saved state takes priority over the intent, so a recreated activity keeps the node it
        // was last showing.
        if (savedInstanceState != null) {
            node = MediaNode.loadFrom(savedInstanceState);
            lastDeviceId = savedInstanceState.getString("LastDeviceId");
        } else {
            node = MediaNode.loadFrom(getIntent());
            lastDeviceId = getIntent().getStringExtra("LastDeviceId");
        }

        // Redirects before any view is looked up or any listener is registered.
        if (node == null && this instanceof LocalGallaryActivity && needBackToMain) {
            Log4j.debug("instanceof LocalGallaryActivity && needBackToMain");
            needBackToMain = false;
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        tabHost = (SlidingTabLayout) findViewById(R.id.tabHost);
        tabHost.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentItem = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        pager = (NoScrollViewPager) findViewById(R.id.pager);
        // The adapter starts with whatever node holds now. Pages appear only after loadContent
        // calls initViewPager.
        adapter = createAdapter();
        pager.setAdapter(adapter);
        pager.setNoScroll(false);
        // Keeps up to two pages on each side of the current one alive instead of destroying them.
        pager.setOffscreenPageLimit(2);
        // Rebuilds the options menu on each page change, so the menu follows the fragment now in
        // front.
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });
        loading = findViewById(R.id.loading);
        // The spinner stays hidden until loadContent starts a load.
        loading.setVisibility(View.GONE);

        emptyView = findViewById(R.id.emptyview);
        layoutExporeMore = (ConstraintLayout) findViewById(R.id.layout_explore_more);
        // Opens a fixed web address in whatever app handles ACTION_VIEW, as a new task.
        layoutExporeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/redir.php?id=14330"));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                startActivity(i);
            }
        });

        String your_pc_nas = getString(R.string.your_pc_nas_same_wifi);
        TextView tvWating = (TextView) findViewById(R.id.waitingText);
        tvWating.setText(your_pc_nas);

        your_pc_nas = getString(R.string.make_sure_pc_nas);
        TextView tvWating2 = (TextView) findViewById(R.id.waitingText2);
        tvWating2.setText(your_pc_nas);

        // Both registrations are undone in onDestroy.
        DevicesChangedHandler.getInst().registerListener(this);
        LocalMediaSourceManager.getInst().addListener(this);
        // The analytics screen name depends on the kind of node. Nodes that are neither media-home
        // nor third-party get no screen name.
        if (node != null) {
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            if(node.isMediahome()) {
                mFirebaseAnalytics.setCurrentScreen(this, "NMHLibrary", null);
            }else if(node.isThirdPartyMediaServer()) {
                mFirebaseAnalytics.setCurrentScreen(this, "ServerLibrary", null);
            }
        }
    }

    /**
     * With no node, nothing happens. A node that is already loaded goes straight to initViewPager.
     * Otherwise the spinner shows until the asynchronous load reports back.
     */
    protected void loadContent() {
        if (node != null) {
            if (!node.isLoaded) {
                loading.setVisibility(View.VISIBLE);
                node.load(new MediaNode.LoadedCallback() {
                    @Override
                    public void onLoaded(MediaNode sender) {
                        // The callback checks the field, not sender, because loadDevice may have
                        // cleared or replaced node while the load was running. An empty result
                        // hides the spinner and refreshes the adapter, so the pager stays hidden.
                        if (node != null && node.isLoaded && node.children.size() > 0)
                            initViewPager();
                        else {
                            loading.setVisibility(View.GONE);
                            notifyAdapterChanged();
                        }
                    }

                    @Override
                    public void onFailed(Exception ex) {
                        // A failed load only hides the spinner. The pager keeps its previous state
                        // and no retry is made.
                        loading.setVisibility(View.GONE);
                    }
                });
            } else {
                initViewPager();
            }
        }
    }

    /**
     * First, if the current node's device is no longer known to DeviceManager, the node is dropped
     * and a restart is scheduled. Then, with no node, one device from the media-home list is
     * chosen. Finally the activity either restarts with the result or loads content for the chosen
     * node.
     */
    protected void loadDevice() {
        // If the current node's device is gone, restart this activity with another device
        boolean forceBackMain = false;
        if (node != null && !DeviceManager.containsDevice(node.deviceId)) {
            lastDeviceId = node.deviceId;
            // The [SERVER_NAME] placeholder becomes the node's title, or an empty string when the
            // title is missing.
            String waringToast = getString(R.string.connection_to_server_name_lost_please_check_your_wi_fi_settings_on_this_device_and_on_your_pc_nas).replaceAll("\\[SERVER_NAME\\]", node.mediaData != null && node.mediaData.title != null ? node.mediaData.title : "");
            Toast.makeText(this,waringToast,Toast.LENGTH_SHORT).show();
            node = null;
            notifyAdapterChanged();
            forceBackMain = true;
        }

        if (node == null) {
            List<IBrowsing> mediaHomeList = DeviceManager.getMediaHomeList();
            int mhSize = mediaHomeList.size();
            if (mhSize > 0) {
                for (int i = 0; i < mhSize; i++) {
                    IBrowsing remoteDevice = mediaHomeList.get(i);
                    String deviceId = remoteDevice.getId();
                    // Example: with lastDeviceId "b" and devices a, b, c, device a is skipped, b
                    // is handled and the loop stops before c. With an empty lastDeviceId, device a
                    // is taken.
                    if (lastDeviceId != null && !lastDeviceId.isEmpty() && !lastDeviceId.equals(deviceId))
                        continue; // 发现上次连接的Media Server，跳过其他，connectToThisDevice

                    //if deviceId not empty, check device has checked or not.
                    boolean warningVerion = true;
                    if (!deviceId.isEmpty()) {
                        if (checkedDevice.contains(deviceId)) {
                            warningVerion = false;
                        } else {
                            checkedDevice.add(deviceId);
                        }
                    }
                    // If the version check fails, node stays null and nothing is loaded. The break
                    // below still ends the loop, so no other device is tried.
                    if (checkMHModelNumber(remoteDevice, this, warningVerion)) {
                        node = MediaNode.getRootNode(deviceId);
                    }
                    else
                        node = null;
                    notifyAdapterChanged();
                    break; // 目前只支持互联第一个异类Media Server，如果左边菜单支持多个Media Server,请删除这一行
                }
            }
        }

        // The restart reuses this activity's intent, carrying either the new node or emptied node
        // data plus lastDeviceId for the next onCreate. Example: device "a" is lost and the list
        // holds only "b". Then b is skipped because lastDeviceId is "a", and the restart carries
        // an empty node.
        if (forceBackMain) {
            if (adapter != null)
                adapter.notifyDataSetChanged();
            Intent intent = getIntent();
            if (node != null)
                node.saveTo(intent);
            else {
                MediaNode.emptyIntent(intent);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("LastDeviceId", lastDeviceId);
            startActivity(intent);
            finish();
        } else if (node != null) {
            emptyView.setVisibility(View.GONE);
            layoutExporeMore.setVisibility(View.GONE);
            loadContent();
        }
    }

    /**
     * Safe to call before the adapter exists; the null check skips the notify.
     */
    protected void notifyAdapterChanged() {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Runs after onCreate has built the views and adapter that loadDevice and loadContent use.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        loadDevice();
    }

    /**
     * The back arrow shows while the front page's fragment has entries on its child back stack.
     */
    @Override
    protected boolean isShowBack() {
        return (getCurrentFragment() != null && getCurrentFragment().isAdded() &&  getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() > 0);
    }

    /**
     * Resets the action bar before popping one child entry, then refreshes the menu for the page
     * that is now shown.
     */
    @Override
    protected void onNavigationBack() {
        getCurrentFragment().updateActionBar("",false);
        getCurrentFragment().getChildFragmentManager().popBackStack();
        invalidateOptionsMenu();
    }

    /**
     * Returns null when there is no adapter or it has no pages; callers check for this before
     * using the fragment.
     */
    private GroupTypeFragment getCurrentFragment() {
        if (adapter != null && adapter.getCount() > 0) {
            // instantiateItem returns the fragment the pager already holds for this position,
            // including one restored from saved state.
            GroupTypeFragment currentFragment = (GroupTypeFragment) adapter.instantiateItem(pager, pager.getCurrentItem());
            return currentFragment;
        }
        return null;
    }

    public void showSelectButton() {
        if (getCurrentFragment() != null) {
            getCurrentFragment().updateSelectButtonState(true);
        }
    }

    /**
     * Hiding the tabs also turns off swiping, so pages cannot change while their tabs are hidden.
     */
    public void updateTabHost(boolean isHideTabHost) {
        if(tabHost != null) {
            tabHost.setVisibility(isHideTabHost ? View.GONE : View.VISIBLE);
        }
        if(pager != null) {
            pager.setNoScroll(isHideTabHost);
        }
    }

    /**
     * Third-party servers are always accepted. For other devices the model number is parsed as a
     * double, and values below 2.0 are rejected, with a dialog if warningVerion is true. Example:
     * "2.5" is accepted and "1.9" is rejected. A null or unparseable value throws, leaves the
     * default 1.0, and is rejected too.
     */
    public static boolean checkMHModelNumber(IBrowsing remoteDevice, final Context context, boolean warningVerion) {
        if (remoteDevice == null)
            return false;

        boolean isThirdPartyMediaServer = DeviceManager.isThirdPartyMediaServer(remoteDevice);
        if (isThirdPartyMediaServer)
            return true;

        String modelNumber = remoteDevice.getModelNumber();
        double modelNumberValue = 1.0;
        try {
            modelNumberValue = Double.parseDouble(modelNumber);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (modelNumberValue < 2.0) {
            if (warningVerion) {
                String cantConnect = context.getResources().getString(R.string.Your_version_of_Nero_MediaHome_on_the_PC_is_not_compatible_with_Nero_Streaming_Player);
                String instruction = context.getResources().getString(R.string.Please_open_Nero_MediaHome_on_your_PC_go_to_Options_click_Update_and_Update_automatically);
                String instructionMore = context.getResources().getString(R.string.Close_Nero_MediaHome_start_it_again_to_perform_the_update_and_make_sure_the_update_is_finished);
                // The three messages are joined with newlines before the application-name
                // placeholders are replaced in one pass.
                String mess = (cantConnect + "\n" + instruction + "\n" + instructionMore).replaceAll("\\[APPLICATION_NAME\\]", context.getResources().getString(R.string.media_home)).replaceAll("\\[APP_NAME\\]", context.getResources().getString(R.string.app_name));
                String title = context.getResources().getString(R.string.app_name);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(mess);
                builder.setTitle(title);
                builder.setNegativeButton(context.getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }

            return false;
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedData sharedData = SharedData.getInstance();
        // The rating dialog opens on every resume while the shared flag is set, but not while the
        // upgrade dialog is showing.
        if (sharedData.getIsNeedShowRatingDialog() && !UpgradeDialog.isBeingShowed()) {
            RatingDialog.createRatingDialog(this, getString(R.string.rating_title), null).show();
        }
    }

    /**
     * Each device update reruns loadDevice, which is where a lost device is detected.
     */
    @Override
    protected void onDeviceUpdate() {
        super.onDeviceUpdate();
        loadDevice();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DevicesChangedHandler.getInst().unRegisterListner(this);
        LocalMediaSourceManager.getInst().removeListener(this);
    }

    /**
     * Marks the whole tree as not loaded so that loadContent calls node.load again instead of
     * reusing old children. A null node makes both calls do nothing.
     */
    @Override
    public void localMediaSourceChanged() {
        clearLoaded(node);
        loadContent();
    }

    /**
     * Nothing is saved without a node. A null lastDeviceId is stored as an empty string, which
     * loadDevice treats as "any device".
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (node != null) {
            node.saveTo(outState);
            outState.putString("LastDeviceId", lastDeviceId != null ? lastDeviceId : "");
        }
        super.onSaveInstanceState(outState);
    }

    // Recursively marks the node and all of its children as not loaded.
    private void clearLoaded(MediaNode n) {
        if (n != null) {
            n.isLoaded = false;
            n.setBrowser4Folder(false);
            // Recursion goes only through containers, walking children by index up to
            // getChildrenCount.
            if (n.isContainer()) {
                for (int i=0;i < n.getChildrenCount();++i)
                    clearLoaded(n.children.get(i));
            }
        }

    }

    public void setViewPagerScroll(boolean scrollable) {
        this.pager.setNoScroll(scrollable);
    }

    /**
     * Identifies this screen's drawer entry: the device id, or "MediaHome" while no node is
     * chosen.
     */
    @Override
    protected String getSelfNavItemId() {
        if (node != null ) {
            return node.deviceId;
        }
        return "MediaHome";
    }

    /**
     * The drawer label and the "DeviceName" fragment argument: the device name, or a localized
     * fallback while no node is chosen.
     */
    @Override
    protected String getSelfNavItemName() {
        if (node != null ) {
            return node.getDeviceName();
        }
        return getString(R.string.play_from_pc);
    }
}
