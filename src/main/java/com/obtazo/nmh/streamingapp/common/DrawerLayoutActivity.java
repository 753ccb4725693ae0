/*
 * Builds the shared base screen for the app's activities: a toolbar, an optional left navigation
 * drawer listing media homes, and optional pull-to-refresh. Subclasses supply their identity and
 * back behaviour through the abstract methods, and they call setContentView with a layout before
 * onPostCreate runs. onPostCreate then wires the drawer, toolbar, back-stack listener and swipe
 * refresh, and registers with EventBus until onDestroy. A DeviceUpdateEvent reloads the drawer's
 * list from DeviceManager. Choosing a drawer entry stops the current render control, posts a
 * delayed launch of the target activity and finishes this one.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.nmh.streamingapp.InfoActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;
import com.obtazo.nmh.streamingapp.service.mediahome.MediaHomeActivity;
import com.obtazo.nmh.streamingapp.widget.MultiSwipeRefreshLayout;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.uicommon.customcontroller.NeroAdvertisement.NeroAdvView;

import de.greenrobot.event.EventBus;

import java.util.List;

public abstract class DrawerLayoutActivity extends AppCompatActivity implements MultiSwipeRefreshLayout.CanChildScrollUpCallback{
    /**
     * Delay in milliseconds, as passed to postDelayed, so that a new activity is launched only
     * after the drawer close has started.
     */
    private static final int NAVDRAWER_LAUNCH_DELAY = 300;
    private static final int MAIN_CONTENT_FADEOUT_DURATION = 150;
    private static final int MAIN_CONTENT_FADEIN_DURATION = 250;

    private static final int HEADER_HIDE_ANIM_DURATION = 300;
    private DrawerLayout mDrawerLayout;
    protected Toolbar mActionBarToolbar;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    private Handler mHandler;
    /**
     * Subclasses set this to false before onPostCreate to have setupNavDrawer strip the drawer
     * content and leave the activity with no drawer.
     */
    protected boolean isShowNav = true;
    /**
     * Becomes true when the user pulls to refresh, and false through setRefresh; onBackPressed
     * reads it to cancel a refresh before navigating.
     */
    private boolean isRefreshing = false;
    /**
     * A Runnable that we should execute when the navigation drawer finishes its closing animation.
     */
    private Runnable mDeferredOnDrawerClosedRunnable;
    private MenuAdapter menuApdater;
    private ImageView indicator;
    private ListView listView;
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The handler is created here, so the drawer click listeners that post delayed launches
        // work only once onPostCreate has run.
        mHandler = new Handler();
        setupNavDrawer();
        // Any exception from the title or action-bar setup is discarded, so onPostCreate goes on
        // to configure the toolbar regardless.
        try {
            getSupportActionBar().setTitle(getSelfNavItemName());
            setSupportActionBar(mActionBarToolbar);
        }catch (Exception ex){}

        // mActionBarToolbar is used here without a null check, so the layout passed to
        // setContentView needs a view with id toolbar.
        mActionBarToolbar.setNavigationIcon(R.drawable.nav_back);
        // Until the back stack first changes, the navigation icon goes to openNavDrawer, which
        // finishes the activity; after that refreshNavigation replaces this listener.
        mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNavDrawer();
            }
        });
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                refreshNavigation();
            }
        });

        trySetupSwipeRefresh();
        // Registration is paired with the unregister in onDestroy; between the two, EventBus
        // delivers DeviceUpdateEvent to onEvent.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * EventBus reaches this method by its onEvent name and parameter type. The list, its height
     * and the indicator are refreshed only after the drawer list exists, that is when menuApdater
     * has been set.
     */
    public void onEvent(Events.DeviceUpdateEvent event){
        onDeviceUpdate();
        if(menuApdater != null) {
            menuApdater.setMediaHomeList(DeviceManager.getMediaHomeList());
            menuApdater.notifyDataSetChanged();
            setListViewHeightBasedOnChildren();
            updateIndicator();
        }

    }

    @Override
    public void setContentView(int layoutResId){
        super.setContentView(layoutResId);
        // Finds the toolbar right after inflation so that it is already cached when onPostCreate
        // uses mActionBarToolbar.
        getActionBarToolbar();
    }

    private void stopRenderControl(){
        IRenderControl renderControl = DeviceManager.getCurrentRenderControl();
        if(renderControl != null){
            renderControl.stop();
        }
    }

    @Override
    public void onBackPressed(){
        // The checks run in priority order: an open drawer closes first, then an active refresh is
        // cancelled, and only then does playback stop and navigation happen.
        if (isNavDrawerOpen()) {
            closeNavDrawer();
        } else if(isRefreshing) {
            setRefresh(false);
        } else if(isShowBack()){
            stopRenderControl();
            onNavigationBack();
        } else {
            stopRenderControl();
            super.onBackPressed();
        }
    }

    /**
     * Called on every back-stack change. The navigation click goes to the subclass's
     * onNavigationBack while isShowBack is true, and otherwise ends the activity.
     */
    public void refreshNavigation(){
        if(isShowBack()) {
            mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavigationBack();
                }
            });
        }else{
            mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Looks up the toolbar only once and then reuses the cached value; if the layout has none, it
     * returns null each time and keeps retrying.
     */
    protected Toolbar getActionBarToolbar() {
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
            if (mActionBarToolbar != null) {
                try {
                    setSupportActionBar(mActionBarToolbar);
                }catch (Exception ex){}
            }
        }
        return mActionBarToolbar;
    }

    /**
     * Finishes this activity instead of opening a drawer; subclasses can override it.
     */
    protected void openNavDrawer() {
        finish();
    }

    protected boolean isNavDrawerOpen() {
        // This is false when there is no drawer, including when setupNavDrawer cleared
        // mDrawerLayout because isShowNav was false.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START);
    }

    protected void closeNavDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Configures the navigation drawer.
     */
    private void setupNavDrawer() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) {
            // This activity has no drawer
            return;
        }
        mDrawerLayout.setStatusBarBackgroundColor(getResources().getColor(R.color.primaryColor));
        FrameLayout drawerContent = (FrameLayout) mDrawerLayout.findViewById(R.id.navdrawer);
        // With navigation turned off, the drawer panel is removed from the view tree and the
        // reference is cleared, so isNavDrawerOpen and closeNavDrawer become no-ops.
        if (!isShowNav) {
            if (drawerContent != null) {
                ((ViewGroup)drawerContent.getParent()).removeView(drawerContent);
            }
            mDrawerLayout = null;
            return;
        }

        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                // The deferred action runs once, on the first close after it is set, and is then
                // cleared so that later closes do not repeat it.
                if (mDeferredOnDrawerClosedRunnable != null) {
                    mDeferredOnDrawerClosedRunnable.run();
                    mDeferredOnDrawerClosedRunnable = null;
                }
                onNavDrawerStateChanged(false, false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                onNavDrawerStateChanged(true, false);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                // The drawer counts as animating whenever its state is not idle, that is while it
                // is being dragged or settling.
                onNavDrawerStateChanged(isNavDrawerOpen(), newState != DrawerLayout.STATE_IDLE);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                onNavDrawerSlide(slideOffset);
            }
        });

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        if(drawerContent != null){
            listView = (ListView) drawerContent.findViewById(R.id.mediahome_list);
            menuApdater = new MenuAdapter();
            menuApdater.setMediaHomeList(DeviceManager.getMediaHomeList());
            listView.setAdapter(menuApdater);
            setListViewHeightBasedOnChildren();

            ViewGroup localItem = (ViewGroup)drawerContent.findViewById(R.id.local_item);
            ImageView localIcon = (ImageView)localItem.findViewById(R.id.item_icon);
            // The drawer highlights exactly one icon: the local icon when the subclass reports
            // "LocalGallary", otherwise the media-home icon.
            boolean isLocalGallary = "LocalGallary".equals(getSelfNavItemId());
            if(isLocalGallary) {
                localIcon.setImageResource(R.drawable.leftdrawer_local_selected);
            }
            localItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the entry for the current screen only closes the drawer. Any other
                    // entry stops playback, launches LocalGallaryActivity after the delay and
                    // finishes this activity.
                    if (!"LocalGallary".equals(getSelfNavItemId())){
                        stopRenderControl();
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(DrawerLayoutActivity.this, LocalGallaryActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }, NAVDRAWER_LAUNCH_DELAY);
                    }
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                }
            });

            ViewGroup nmhItem = (ViewGroup)drawerContent.findViewById(R.id.mediahome_item);
            indicator = (ImageView)nmhItem.findViewById(R.id.menuIndicator);
            updateIndicator();
            ImageView nmhIcon = (ImageView)nmhItem.findViewById(R.id.item_icon);
            if(!isLocalGallary) {
                nmhIcon.setImageResource(R.drawable.leftdrawer_nmh_selected);
            }
            nmhItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When media homes are known, the header toggles the sub-list between expanded
                    // and collapsed. With none, it acts as a link to MediaHomeActivity, which is
                    // skipped if that is already the current screen.
                    if(DeviceManager.getMediaHomeList().size() > 0) {
                        menuApdater.isShowSub = !menuApdater.isShowSub;
                        menuApdater.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren();
                        updateIndicator();
                    }else{
                        if (!"MediaHome".equals(getSelfNavItemId())){
                            stopRenderControl();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(DrawerLayoutActivity.this, MediaHomeActivity.class);
                                    startActivity(intent);
                                    finish();
                                }
                            }, NAVDRAWER_LAUNCH_DELAY);
                        }
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                }
            });

            View aboutItem = drawerContent.findViewById(R.id.about);
            // The info screen opens on top of this activity without finishing it or closing the
            // drawer.
            aboutItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(DrawerLayoutActivity.this, InfoActivity.class);
                        startActivity(intent);
                    }
            });

            NeroAdvView advView = (NeroAdvView) findViewById(R.id.navAdvView);
            advView.setAdvertisements(CommonUtils.getAdvertisments(this));
        }
    }

    /**
     * The list is sized to show every row without scrolling, because it sits inside the drawer.
     * For example, with 3 rows of 48.4px and 1px dividers: 48 * 3 + 1 * 2 = 146. When the list is
     * collapsed the count is 0 and no divider is counted, which gives 0.
     */
    private void setListViewHeightBasedOnChildren() {
        if(menuApdater == null || listView == null) return;
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), 0);
        // The row height is rounded to whole pixels before it is multiplied, so a 48.6px dimension
        // counts as 49px per row.
        int totalHeight = (int)(getResources().getDimension(R.dimen.start_mh_item_height) + 0.5f) * menuApdater.getCount();
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Collapsing the list makes getCount return 0, so the list height becomes 0 and only the
        // header row stays visible.
        params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, menuApdater.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    protected void updateIndicator(){
        if(indicator != null && menuApdater != null){
            // INVISIBLE hides the arrow but keeps its space, so the header row keeps its layout
            // when the list is empty.
            if(DeviceManager.getMediaHomeList().size() <= 0){
                indicator.setVisibility(View.INVISIBLE);
            }else{
                indicator.setVisibility(View.VISIBLE);
                // startpage_arrow1 marks the expanded state and startpage_arrow2 the collapsed
                // state.
                if(menuApdater.isShowSub){
                    indicator.setImageResource(R.drawable.startpage_arrow1);
                }else{
                    indicator.setImageResource(R.drawable.startpage_arrow2);
                }
            }
        }
    }

    /**
     * Lets a subclass supply its own refresh layout for colours and the scroll-up callback. No
     * refresh listener is set here, so pulls on it neither set isRefreshing nor call
     * requestDataRefresh.
     */
    public void enableSwipeRefreshLayout(SwipeRefreshLayout mSwipeRefreshLayout){
        this.mSwipeRefreshLayout = mSwipeRefreshLayout;
        if(this.mSwipeRefreshLayout != null) {
            this.mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
            if(this.mSwipeRefreshLayout instanceof MultiSwipeRefreshLayout) {
                ((MultiSwipeRefreshLayout) this.mSwipeRefreshLayout).setCanChildScrollUpCallback(this);
            }
        }
    }

    /** Sets up swipe refresh if present and configured. */
    private void trySetupSwipeRefresh() {
        View v = findViewById(R.id.swipe_refresh_layout);
        // The instanceof test also handles a layout without this id, since findViewById then
        // returns null.
        if (v instanceof SwipeRefreshLayout) {
            mSwipeRefreshLayout = (SwipeRefreshLayout)v;

            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setColorSchemeResources(R.color.refresh_progress_1, R.color.refresh_progress_2, R.color.refresh_progress_3);
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The flag is set directly rather than through setRefresh, so the spinner
                        // that the layout already shows is not toggled again.
                        isRefreshing = true;
                        requestDataRefresh();
                    }
                });
                if(this.mSwipeRefreshLayout instanceof MultiSwipeRefreshLayout) {
                    ((MultiSwipeRefreshLayout) this.mSwipeRefreshLayout).setCanChildScrollUpCallback(this);
                }
            }
        }
    }

    public void setRefresh(boolean refreshing) {
        // Calls that would not change the state are ignored; for example, setRefresh(true) during
        // a user pull does nothing.
        if (isRefreshing == refreshing) return;
        isRefreshing = refreshing;
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    protected abstract boolean isShowBack();

    /**
     * The value is compared with "LocalGallary", with "MediaHome" and with device ids to decide
     * which entry is the current screen and should not relaunch.
     */
    protected abstract String getSelfNavItemId();

    /**
     * Used as the action bar title in onPostCreate.
     */
    protected abstract String getSelfNavItemName();

    /**
     * Called for back presses and navigation-icon clicks while isShowBack is true, after playback
     * has been stopped on the back-press path.
     */
    protected abstract void onNavigationBack();

    protected void onNavDrawerStateChanged(boolean isOpen, boolean isAnimating) {
    }

    protected void onNavDrawerSlide(float offset) {
    }

    protected void onDeviceUpdate() {
    }

    protected void requestDataRefresh() {
    }

    @Override
    public boolean canSwipeRefreshChildScrollUp() {
        return false;
    }

    /**
     * Each row represents one media-home device. Rows carry their data in the view tag instead of
     * through getItem, and the isShowSub flag, toggled by the drawer header, decides whether any
     * rows are shown.
     */
    public class MenuAdapter extends BaseAdapter {
        public class ViewHolder{
            public String title;
            public String host;
            public String deviceId;
            public Class<?> cls;
        }

        private List<IBrowsing> mediahomes;
        public boolean isShowSub = true;
        public void setMediaHomeList(List<IBrowsing> mediahomes){
            this.mediahomes = mediahomes;
        }

        @Override
        public int getCount(){
            // setMediaHomeList has to be called before the list asks for a count, because the size
            // is read from mediahomes.
            if(isShowSub){
                return mediahomes.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused; the holder is
            // stored as the tag so that the click listener can read this row's device.
            ViewHolder holder = new ViewHolder();
            View itemView = DrawerLayoutActivity.this.getLayoutInflater().inflate(R.layout.navi_list_item, parent, false);
            IBrowsing node = mediahomes.get(position);
            holder.title = node.getName();
            holder.host = node.getRemote();
            holder.deviceId = node.getId();
            holder.cls = MediaHomeActivity.class;
            itemView.setTag(holder);
            ((TextView)itemView.findViewById(R.id.mh_title)).setText(holder.title);
            ((TextView)itemView.findViewById(R.id.mh_ip)).setText(holder.host);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final ViewHolder viewHolder = (ViewHolder)v.getTag();
                    boolean isSelf = viewHolder.deviceId.equals(getSelfNavItemId());
                    MediaNode rootNode = MediaNode.getRootNode(viewHolder.deviceId);
                    IBrowsing browsing = DeviceManager.getBrowser(rootNode.deviceId);
                    // The row acts only when MediaHomeActivity.checkMHModelNumber accepts the
                    // device; otherwise the drawer stays open and nothing is launched.
                    if(MediaHomeActivity.checkMHModelNumber(browsing, DrawerLayoutActivity.this, true)){
                        if(!isSelf) {
                            stopRenderControl();
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(DrawerLayoutActivity.this, viewHolder.cls);
                                    // Only device ids that begin with "uuid", in any letter case,
                                    // have their root node saved into the intent.
                                    if (viewHolder.deviceId.toLowerCase().startsWith("uuid")) {
                                        MediaNode rootNode = MediaNode.getRootNode(viewHolder.deviceId);
                                        if (rootNode != null) {
                                            rootNode.saveTo(intent);
                                        }
                                    }
                                    startActivity(intent);
                                    finish();
                                }
                            }, NAVDRAWER_LAUNCH_DELAY);
                            View mainContent = findViewById(R.id.main_content);
                            if (mainContent != null) {
                                // The content fades out over 150 ms, inside the 300 ms launch
                                // delay, so it is already gone when the next activity starts.
                                mainContent.animate().alpha(0).setDuration(MAIN_CONTENT_FADEOUT_DURATION);
                            }
                        }
                        mDrawerLayout.closeDrawer(GravityCompat.START);
                    }
                }
            });
            return itemView;
        }
    }
}
