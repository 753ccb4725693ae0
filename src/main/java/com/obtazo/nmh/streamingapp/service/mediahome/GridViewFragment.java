/*
 * Shows the children of a MediaNode as a grid, optionally grouped under sticky section headers. It
 * loads them asynchronously, sizes the cells once loading is done, opens child containers in a new
 * MediaViewActivity, previews media items, and runs a multi-select action mode. Loaded data flows
 * from node.load or node.reload through the shared callback lc into getGroupItems, which flattens
 * the children into groupItems; GroupGridAdapter renders that list, and grid clicks and checked
 * positions index into it. onCreate must build node and adapter before onCreateView. The adapter
 * is attached to the grid only in the global layout listener, and only after loadContent has set
 * isContainerCalculatedDone and the node reports it is loaded.
 */
package com.obtazo.nmh.streamingapp.service.mediahome;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.CheckedItemManager;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streamingapp.widget.MultiSwipeRefreshLayout;
import com.obtazo.nmh.streamingapp.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.obtazo.nmh.upnplib.localImp.SDCardStatusManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jcifs.smb.NtStatus;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;

import org.apache.log4j.Logger;

public class GridViewFragment extends Fragment {
    /**
     * Used here only to log how long a load took, in the callback lc.
     */
    private static Logger Log4j = Logger.getLogger(GridViewFragment.class);
    private static final String ID = "GridViewFragment";

    /**
     * Flat list behind every grid position; grid clicks, checked positions and adapter indexes all
     * refer to it. Null until the first getGroupItems call; after that it always holds at least
     * one entry, because an empty result gets a placeholder with a null node.
     */
    private List<GroupItem> groupItems;
    /**
     * The container whose children fill the grid, restored in onCreate from saved state or
     * fragment arguments.
     */
    protected MediaNode node;
    /**
     * Overwritten by getGroupItems with the container flag of the last item added, and kept across
     * recreation under "Key_Container". The layout listener reads it to choose the TV cell shape.
     */
    private boolean isContainer;
    /**
     * Taken from node.isHeaderGridview(); it selects the grouped layout, the two-level load in lc
     * and the header ids in getGroupItems.
     */
    protected boolean isGroup = false;

    private LayoutInflater inflater;
    private GroupGridAdapter adapter;
    private GridView gridView;
    private TextView noContent;
    private View loading;
    /**
     * Set at the end of each loadContent call; until then the global layout listener returns
     * without sizing the grid.
     */
    private boolean isContainerCalculatedDone;
    /**
     * Stays Media when no node was restored; otherwise copied from the node, and it selects the
     * cell layout and its height ratio.
     */
    private MediaNode.ShowType showType = MediaNode.ShowType.Media;
    /**
     * Saved as its ordinal under "RootSource" and passed on to child MediaViewActivity intents and
     * to thumbnail loading.
     */
    private MediaNode.MediaItemsRootSourceType mRootSourceType;
    private boolean isSelectMode = false;
    /**
     * Set in onPause when the first load had not finished before being cancelled; onResume clears
     * it and forces a reload.
     */
    private boolean mLoadCancelled = false;
    private ModeCallback mCallback;
    private Toolbar toolbar;
    /**
     * Holds checked state by grid position, so positions must stay aligned with groupItems.
     */
    CheckedItemManager mCheckedItemManager;
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set on an orientation change and after a pull-to-refresh. It forces the layout listener to
     * recompute cell geometry and to notify the adapter instead of attaching it again.
     */
    boolean isConConfigurationChanged = false;

    /**
     * Set just before the first load is posted; lc logs the time elapsed since then.
     */
    private long mLogStartTime;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            node = MediaNode.loadFrom(savedInstanceState);
            int iItemsRootSourceType = savedInstanceState.getInt("RootSource", 0);
            // The ordinal comes from onSaveInstanceState or from the intent extra set when a
            // container is opened; a value outside the enum's range would throw
            // ArrayIndexOutOfBoundsException.
            mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[iItemsRootSourceType];
            isContainer = savedInstanceState.getBoolean("Key_Container", false);
        }else if (this.getArguments() != null) {
            node = MediaNode.loadFrom( this.getArguments());
            int iItemsRootSourceType = this.getArguments().getInt("RootSource", 0);
            mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[iItemsRootSourceType];
        }
        if(node != null) {
            this.isGroup = node.isHeaderGridview();
            this.showType = node.getShowType();
        }
        // The adapter and the check manager are created here, so they already exist when
        // onCreateView's listeners and the load callback use them.
        adapter = new GroupGridAdapter();
        mCheckedItemManager = new CheckedItemManager();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(node != null) {
            node.saveTo(outState);
        }
        // Writes the same keys onCreate reads, so a recreated fragment gets back its node, root
        // source and container flag.
        outState.putInt("RootSource", mRootSourceType.ordinal());
        outState.putBoolean("Key_Container", isContainer);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds visible cells so thumbnails and check marks are redrawn after the pause.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Uses reload rather than load, because the cancelled browse leaves the node in a state
        // that needs a fresh request.
        if (mLoadCancelled) {
            mLoadCancelled = false;
            loadContent(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (node != null) {
            // onResume restarts a first load that was cut short here; a cancelled browse leaves
            // the node marked as loading, so it is reloaded.
            if (!node.isLoaded) {
                mLoadCancelled = true;
            }
            node.cancel();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait and landscape set the flag; the next layout pass recomputes column count
        // and cell height for the new width.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            isConConfigurationChanged = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = null;
        // Grouped nodes get the layout with sticky headers, others the plain grid layout.
        if(isGroup) {
            view = inflater.inflate(R.layout.fragment_groupgridview, container, false);
        }
        else {
            view = inflater.inflate(R.layout.fragment_gridview, container, false);
        }

        this.inflater = inflater;
        loading = view.findViewById(R.id.loading);

        noContent = (TextView)view.findViewById(R.id.nocontent);
        noContent.setVisibility(View.GONE);

        // Photo size plus spacing is the nominal cell width that the column count is derived from.
        final int mPhotoSize = getResources().getDimensionPixelSize(R.dimen.photo_size);
        final int mPhotoSpacing = getResources().getDimensionPixelSize(R.dimen.photo_spacing);
        gridView = (GridView) view.findViewById(R.id.gridView);
        // The framework does not save or restore the grid's own view state; content is rebuilt
        // from node on recreation.
        gridView.setSaveEnabled(false);
        // Runs on every layout pass, so the guard keeps recomputation to the cases where columns
        // or height are still unset, or a configuration change is pending, and the node has
        // finished loading.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!isContainerCalculatedDone) {
                            return;
                        }
                        if ((adapter.getNumColumns() <= 0 || adapter.getmItemHeight() <= 0 || isConConfigurationChanged) && node != null && node.isLoaded) {
                            // Example: width 1080, photo 300, spacing 10 gives 1080 / 310 = 3
                            // columns (integer division, so floor changes nothing), and itemHeight
                            // = 1080 / 3 - 10 = 350.
                            int numColumns = (int) Math.floor(gridView.getWidth() / (mPhotoSize + mPhotoSpacing));
                            // Forces at least three columns, so on narrow screens cells shrink
                            // below the nominal photo size rather than dropping to fewer columns.
                            if (numColumns <= 3) {
                                numColumns = 3;
                            }
                            int itemHeight = gridView.getWidth() / numColumns - mPhotoSpacing;

                            adapter.setNumColumns(numColumns);
                            if ((mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie) || (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV)) {
                                // True only for the TV source with non-container items. It
                                // recomputes the columns without the three-column minimum and uses
                                // a wide shape at 56 percent of the cell width. Example: width
                                // 1080 gives 3 columns, width 350, height 196.
                                if (!isContainer && mRootSourceType != MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie) {
                                    // Without the minimum, a grid narrower than one photo plus
                                    // spacing still gets one column.
                                    numColumns = Math.max(1, (int)Math.floor(gridView.getWidth() / (mPhotoSize + mPhotoSpacing)));
                                    int width = gridView.getWidth() / numColumns - mPhotoSpacing;
                                    adapter.setNumColumns(numColumns);
                                    int height = width * 56 / 100;
                                    adapter.setItemHeight(height);
                                    adapter.setViewId(R.layout.group_item);
                                }
                                else {
                                    // Poster shape for Movie, and for TV containers: 3 units high
                                    // per 2 wide, so a 350 cell becomes 525 tall.
                                    int height = itemHeight * 3 / 2;
                                    adapter.setItemHeight(height);
                                    adapter.setViewId(R.layout.group_item);
                                }
                            }
                            else {
                                // Other sources pick a layout by show type and scale height from a
                                // 290 base width. Example: Timeline at itemHeight 350 gives 350 *
                                // 362 / 290 = 436.
                                if (showType == MediaNode.ShowType.Timeline) {
                                    int height = itemHeight * 362 / 290;
                                    adapter.setItemHeight(height);
                                    adapter.setViewId(R.layout.timeline_item);
                                } else if (showType == MediaNode.ShowType.Face) {
                                    int height = itemHeight * 440 / 290;
                                    adapter.setItemHeight(height);
                                    adapter.setViewId(R.layout.face_item);
                                } else if (showType == MediaNode.ShowType.Place) {
                                    int height = itemHeight * 386 / 290;
                                    adapter.setItemHeight(height);
                                    adapter.setViewId(R.layout.place_item);
                                } else if (showType == MediaNode.ShowType.Rated) {
                                    int height = itemHeight * 386 / 290;
                                    adapter.setItemHeight(height);
                                    adapter.setViewId(R.layout.rated_item);
                                } else if (showType == MediaNode.ShowType.Marked) {
                                    // Marked cells stay square, height equal to the computed cell
                                    // width.
                                    int height = itemHeight;
                                    adapter.setItemHeight(height);
                                    adapter.setViewId(R.layout.marked_item);
                                } else if (showType == MediaNode.ShowType.Album || showType == MediaNode.ShowType.AITags) {
                                    int height = itemHeight * 368 / 290;
                                    adapter.setItemHeight(height);
                                    adapter.setViewId(R.layout.album_item);
                                } else {
                                    adapter.setItemHeight(itemHeight);
                                    adapter.setViewId(R.layout.group_item);
                                }
                            }
                            // numColumns may differ from the value first given to the adapter,
                            // because the TV branch recomputed it.
                            gridView.setNumColumns(numColumns);
                            // After a configuration change or refresh the adapter is already
                            // attached, so a notify rebinds the cells with the new sizes.
                            // Otherwise this is the first time the adapter is attached.
                            if (isConConfigurationChanged) {
                                isConConfigurationChanged = false;
                                adapter.notifyDataSetChanged();
                            }
                            else {
                                gridView.setAdapter(adapter);
                            }
                        }
                    }
                }
        );

        // Long press enters selection mode with the pressed item checked; returning true consumes
        // the event so the click listener does not also fire.
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showSelectMode(position);
                return true;
            }
        });

        // Set the grid view click listener.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In selection mode a tap only toggles the item's check, and SMB folders cannot be
                // checked. Unchecking the last checked item closes the action mode.
                if (isSelectMode) {
                    MediaNode child = groupItems.get(position).node;
                    if (child.isSmbServer() && child.isContainer()) { // Smb目录不可选
                        return;
                    }
                    mCheckedItemManager.setItemCheckState(position, !mCheckedItemManager.isItemChecked(position));
                    adapter.notifyDataSetChanged();
                    mCallback.updateSeletedCount();
                    if (!mCheckedItemManager.isExistCheckedItem()) {
                        mCallback.finish();
                    }
                    return;
                }
                // The bounds check guards against stale positions. The placeholder item has a null
                // node, so the check on child below makes tapping it do nothing.
                if (groupItems != null && position >= 0 && position < groupItems.size()) {
                    GroupItem item = groupItems.get(position);
                    if (item != null) {
                        MediaNode child = item.node;
                        if (child != null && getActivity() != null) {
                            // Containers open a new MediaViewActivity carrying the child node and
                            // the same root source ordinal; any other item is previewed at its
                            // position, with no checked list.
                            if (child.isContainer()) {
                                Intent intent = new Intent(getActivity(), MediaViewActivity.class);
                                child.saveTo(intent);
                                intent.putExtra("RootSource", mRootSourceType.ordinal());
                                startActivity(intent);
                            } else {
                                startToPreviewItem(position, null);
                            }
                        }
                    }
                }
            }
        });
        // The Universal Image Loader wrapper is built with pausing on scroll and on fling both
        // off, so it only forwards scroll events to the listener given here.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // When scrolling stops with the last item visible, more children are requested
                // through lc, so the new items go through the same onLoaded path as the first
                // load.
                if (!node.isLocal() && !node.isSmbServer()) {   // 本地媒体和smb不支持加载更多
                    view.getLastVisiblePosition();
                    view.getFirstVisiblePosition();
                    switch(scrollState) {
                        case SCROLL_STATE_IDLE:
                            if(view.getLastVisiblePosition() == view.getCount() - 1) {
                                node.loadMore(lc);
                            }
                            break;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Pull-to-refresh is enabled only when the grid sits at its very top: item 0 is
                // first and its top is not above the grid's edge. After scrolling 20 pixels down
                // its top is -20, so refresh is disabled.
                if (mSwipeRefreshLayout == null) {
                    return;
                }
                if(gridView.getChildCount() == 0 || node == null){
                    mSwipeRefreshLayout.setEnabled(false);
                    return;
                }
                boolean enable = false;
                if (firstVisibleItem == 0) {
                    View firstChild = gridView.getChildAt(0);
                    if (firstChild != null) {
                        int top = firstChild.getTop();
                        enable = top >= 0;
                    }
                }
                if (enable) {
                    mSwipeRefreshLayout.setEnabled(true);
                } else {
                    mSwipeRefreshLayout.setEnabled(false);
                }
            }
        });
        gridView.setOnScrollListener(listener);

        // Posting with zero delay runs the first load after onCreateView returns, so the views
        // assigned in this method, including mSwipeRefreshLayout below, exist when loadContent and
        // lc touch them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                mLogStartTime = System.currentTimeMillis();
                loadContent(false);
            }
        }, 0);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            // A refresh rechecks the SD card and forces a reload. It also sets the configuration
            // flag so the next layout after loading recomputes cell geometry and notifies instead
            // of attaching the adapter again.
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    SDCardStatusManager.getInst().checkSDCardStatus();
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadContent(true);
                    isConConfigurationChanged = true;
                }
            });
            // A drawer host is handed this refresh layout so it can manage it alongside its own
            // gestures.
            if (getActivity() != null && getActivity() instanceof DrawerLayoutActivity) {
                DrawerLayoutActivity activity = (DrawerLayoutActivity) getActivity();
                activity.enableSwipeRefreshLayout(mSwipeRefreshLayout);
            }
        }
        return view;
    }

    /*
    Long press to pop SelectBar, and meanwhile checked current long presssed item.
    */
    public void showSelectMode(int position) {
        // Ignored while already selecting or while the node is a slideshow.
        if (isSelectMode || node.isSlideShow()) {
            return;
        }
        // Only selectable nodes, or any node shown inside LocalGallaryActivity, may enter
        // selection; isSelectMode is set even if no toolbar is found to host the action mode.
        if (node.isSelectable() || getActivity() instanceof LocalGallaryActivity) {
            isSelectMode = true;
            mCallback = new ModeCallback();
            if (toolbar == null && getActivity() != null) {
                toolbar = getActivity().findViewById(R.id.toolbar);
            }
            if (toolbar != null) {
                toolbar.startActionMode(mCallback);
            }
            // A negative position starts the mode with nothing checked.
            if (position >= 0) {
                mCheckedItemManager.setItemCheckState(position, true);
            }
            adapter.notifyDataSetChanged();
            mCallback.updateSeletedCount();
        }
    }

    /*
        开始播放图片预览

        @param position: 单击或双击项所在位置
        @param positionList：勾选项所在位置的集合

     */
    private void startToPreviewItem(int position, int[] positionList) {
        // position indexes groupItems; only video, image and music nodes with valid media start a
        // preview.
        MediaNode child = groupItems.get(position).node;
        if (child != null && getActivity() != null && child.hasValidMedia()) {
            Intent intent = null;
            if (child.isVideo() || child.isImage() || child.isMusics()) {
                intent = new Intent(getActivity(), MediaPreviewActivity.class);
            }
            if (intent != null) {
                child.saveTo(intent);
                // The playlist is stored in SelectionNodeManager before the preview activity
                // starts.
                makePlaybackItems(positionList);
                // For flat folder, third-party and SMB grids the playlist skips containers, so the
                // grid position is shifted down by the containers before it. Example: children
                // [folder, folder, img, img] and a tap at 3 give ItemIndex 1, the second playlist
                // entry.
                if (this.node.isBrowser4Folder() || this.node.isThirdPartyMediaServer() || this.node.isSmbServer()) {
                    int nContainer = 0;
                    for (int i = 0; i < position; i++) {
                        if (this.node.children.get(i).isContainer()) {
                            nContainer++;
                        }
                    }
                    position -= nContainer;
                }
                intent.putExtra("ItemIndex", position);
                // The checked positions are only sent when the preview is started from the action
                // mode's play button.
                if (positionList != null && positionList.length > 0) {
                    intent.putExtra("PositionList", positionList);
                }
                startActivity(intent);
            }
        }
    }

    /**
     * Builds the preview playlist. With no checked positions it holds every non-container item in
     * child order. With checked positions it holds only those items, in the order given. The
     * playlist is always set, even when empty.
     */
    protected void makePlaybackItems(int[] positionList) {
        List<MediaNode> list = new ArrayList<>();
        if (node != null && node.children != null) {
            if (positionList == null || positionList.length <= 0) {
                if (node.isBrowser4Folder() || node.isThirdPartyMediaServer() || this.node.isSmbServer()) {
                    for (MediaNode mediaNode : node.children) {
                        if (mediaNode.isContainer() || mediaNode.isContainer()) {
                            continue;
                        }
                        list.add(mediaNode);
                    }
                }
                else {
                    // Other sources flatten one level: each container contributes its
                    // non-container children in order, and deeper containers are skipped.
                    for (MediaNode mediaNode : node.children) {
                        if (mediaNode.isContainer()) {
                            if (mediaNode.children != null) {
                                for (MediaNode child2 : mediaNode.children) {
                                    if (child2.isContainer()) {
                                        continue;
                                    }
                                    list.add(child2);
                                }
                            }
                        } else if (!mediaNode.isContainer()) {
                            list.add(mediaNode);
                        }
                    }
                }
            } else {
                // Folder, third-party and SMB grids are flat, so checked positions map straight to
                // children. SMB folders are left out, as in the unchecked playlist.
                if (node.isBrowser4Folder() || node.isThirdPartyMediaServer() || this.node.isSmbServer()) {
                    for (int i = 0; i < positionList.length; i++) {
                        if (this.node.isSmbServer() && node.children.get(positionList[i]).isContainer()) {
                            continue;
                        }
                        list.add(node.children.get(positionList[i]));
                    }
                } else {
                    // Walks the flattened items once, counting only non-containers in index, and
                    // matches them against a sorted copy of the positions. It then emits the
                    // matches in the original positionList order. Example: positionList [5, 2] is
                    // sorted to [2, 5]; the walk records items 2 and 5, and the output is item 5,
                    // then item 2.
                    int nCount = positionList.length;
                    int[] positionListBackup = positionList.clone();
                    Arrays.sort(positionListBackup);
                    int madeCount = 0;
                    int index = -1;
                    List<Node4Sort> sortedList = new ArrayList<>();
                    for (MediaNode mediaNode : node.children) {
                        if (mediaNode.isContainer()) {
                            if (mediaNode.children != null) {
                                for (MediaNode child2 : mediaNode.children) {
                                    if (child2.isContainer()) {
                                        continue;
                                    }
                                    index++;
                                    if (positionListBackup[madeCount] == index) {
                                        madeCount++;
                                        Node4Sort node4Sort = new Node4Sort();
                                        node4Sort.index = index;
                                        node4Sort.node = child2;
                                        sortedList.add(node4Sort);
                                        // This break only leaves the inner loop; the check after
                                        // the branch ends the outer walk once every position has
                                        // been found.
                                        if (madeCount >= nCount) {
                                            break;
                                        }
                                    }
                                }
                            }
                        } else if (!mediaNode.isContainer()) {
                            index++;
                            if (positionListBackup[madeCount] == index) {
                                madeCount++;
                                Node4Sort node4Sort = new Node4Sort();
                                node4Sort.index = index;
                                node4Sort.node = mediaNode;
                                sortedList.add(node4Sort);
                            }
                        }
                        if (madeCount >= nCount) {
                            break;
                        }
                    }
                    // 添加原次序
                    for (int i = 0; i < nCount; i++) {
                        for (Node4Sort node4Sort : sortedList) {
                            if (node4Sort.index == positionList[i]) {
                                list.add(node4Sort.node);
                            }
                        }
                    }
                }
            }
        }
        SelectionNodeManager.getInstance().setPlayList(list);
    }


    /**
     * Shared by load, reload and loadMore. In group mode it also starts a load of each group,
     * whose completion rebuilds groupItems, so the grid fills in group by group. In flat mode it
     * rebuilds the items, shows the Face or Place hint when there are no children, and asks the
     * host activity to show its select button.
     */
    MediaNode.LoadedCallback lc = new MediaNode.LoadedCallback() {
        @Override
        public void onLoaded(MediaNode result) {
            if (result.isLoaded) {
                if (isGroup) {
                    loading.setVisibility(View.GONE);
                    for (MediaNode child : result.children) {
                        child.load(new MediaNode.LoadedCallback() {
                            @Override
                            public void onLoaded(MediaNode result) {
                                loading.setVisibility(View.GONE);
                                for (MediaNode child : node.children) {
                                    if (child.isLoaded == false) {
                                        break;
                                    }
                                }
                                groupItems = getGroupItems();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                } else {
                    groupItems = getGroupItems();
                    loading.setVisibility(View.GONE);
                    if (result.getChildrenCount() <= 0 && getActivity() != null) {
                        String strNoContent = null;
                        if (result.isFace()) {
                            String str1 = getString(R.string.in_order_to_see_the_faces_of_family_and_friends_on_this_device_please_turn_on_face_recognition_in_ap);
                            String APPLICATION_NAME = null;
                            APPLICATION_NAME = getString(R.string.media_home);
                            // replaceAll takes a regular expression, so the brackets are escaped
                            // to match the literal [APPLICATION_NAME] placeholder, which is
                            // replaced with the app name string.
                            str1= str1.replaceAll("\\[APPLICATION_NAME\\]",APPLICATION_NAME);
                            String str2 = getString(R.string.Also_make_sure_to_have_persons_named_so_that_they_appear_in_this_view);
                            strNoContent = str1 + "\n" + str2;

                            noContent.setText(strNoContent);
                            noContent.setVisibility(View.VISIBLE);
                        } else if (result.isPlace()) {
                            String str1 = getString(R.string.in_order_to_see_places_you_have_visited_on_this_device_use_the_geo_tagging_functions_in_application_);
                            String APPLICATION_NAME = null;
                            APPLICATION_NAME = getString(R.string.media_home);
                            str1= str1.replaceAll("\\[APPLICATION_NAME\\]",APPLICATION_NAME);

                            strNoContent = str1;


                            noContent.setText(strNoContent);
                            noContent.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        noContent.setVisibility(View.GONE);
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                if (!isSelectMode && !node.isSlideShow() && (node.isSelectable() || (getActivity() instanceof LocalGallaryActivity))) {
                    if (getActivity() instanceof MediaHomeActivity) {
                        ((MediaHomeActivity)getActivity()).showSelectButton();
                    }
                    if (getActivity() instanceof MediaViewActivity) {
                        ((MediaViewActivity)getActivity()).showSelectButton();
                    }
                }
            }
            else {
                // A result that is not loaded only hides the spinner; groupItems and the grid are
                // left as they were.
                loading.setVisibility(View.GONE);
            }
            // Stops the pull-to-refresh indicator on both success and failure paths.
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }

            long costTime = System.currentTimeMillis() - mLogStartTime;
            Log4j.debug("loadContent cost: " + costTime + " milliseconds");
        }
        @Override
        public void onFailed(Exception ex) {
            // SmbAuthException is a subclass of jcifs SmbException, so it must be tested first or
            // the generic connection dialog would catch it.
            if (ex instanceof SmbAuthException) {
                int ntStatus = ((SmbAuthException) ex).getNtStatus();
                // The dialog is shown only for an NT access-denied status. Other auth failures get
                // no dialog and only hide the loading view.
                if (ntStatus == NtStatus.NT_STATUS_ACCESS_DENIED) {
                    // The dialog cannot be cancelled, and the loading view is hidden only when OK
                    // is tapped. The device name replaces the literal [smb] placeholder.
                    new AlertDialog.Builder(MainApplication.getInstance().getCurrentActivity(), R.style.AlertDialogCustomStyle)
                            .setTitle(R.string.access_denied)
                            .setMessage(MainApplication.getInstance().getApplicationContext().getString(R.string.failed_to_connect_smb)
                            .replace("[smb]", node.getDeviceName()))
                            .setPositiveButton(R.string.button_ok, (dialog1, which) -> {
                                dialog1.dismiss();
                                loading.setVisibility(View.GONE);
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    loading.setVisibility(View.GONE);
                }
            } else if (ex instanceof SmbException) {
                new AlertDialog.Builder(MainApplication.getInstance().getCurrentActivity(), R.style.AlertDialogCustomStyle)
                        .setTitle(R.string.connection_failed)
                        .setMessage(MainApplication.getInstance().getApplicationContext().getString(R.string.failed_to_connect_smb)
                                .replace("[smb]", node.getDeviceName()))
                        .setPositiveButton(R.string.button_ok, (dialog1, which) -> {
                            dialog1.dismiss();
                            loading.setVisibility(View.GONE);
                        })
                        .setCancelable(false)
                        .show();
            } else {
                loading.setVisibility(View.GONE);
            }
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * bReload forces node.reload; otherwise a node that is not yet loaded is loaded through lc. An
     * already loaded node is rendered at once from its existing children, repeating lc's flat-mode
     * steps.
     */
    protected void loadContent(boolean bReload) {
        if(node != null) {
            if(bReload || node.isLoaded == false){
                if (bReload) {
                    node.reload(lc);
                } else {
                    node.load(lc);
                }
            }
            else {
                // Rebuilt only when missing, so a recreated view over an already loaded node
                // reuses the existing list.
                if(groupItems == null) {
                    groupItems = getGroupItems();
                }
                loading.setVisibility(View.GONE);
                if (node.getChildrenCount() <= 0) {
                    String strNoContent = null;
                    if(node.isFace()) {
                        String str1 = getString(R.string.in_order_to_see_the_faces_of_family_and_friends_on_this_device_please_turn_on_face_recognition_in_ap);
                        String APPLICATION_NAME = null;
                            APPLICATION_NAME = getString(R.string.media_home);
                        str1= str1.replaceAll("\\[APPLICATION_NAME\\]",APPLICATION_NAME);
                        String str2 = getString(R.string.Also_make_sure_to_have_persons_named_so_that_they_appear_in_this_view);
                        strNoContent = str1 + "\n" + str2;
                        noContent.setText(strNoContent);
                        noContent.setVisibility(View.VISIBLE);
                    }
                    else if(node.isPlace()) {
                        String str1 = getString(R.string.in_order_to_see_places_you_have_visited_on_this_device_use_the_geo_tagging_functions_in_application_);
                        String APPLICATION_NAME = null;
                        APPLICATION_NAME = getString(R.string.media_home);
                        str1= str1.replaceAll("\\[APPLICATION_NAME\\]",APPLICATION_NAME);

                        strNoContent = str1;

                        noContent.setText(strNoContent);
                        noContent.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    noContent.setVisibility(View.GONE);
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (!isSelectMode && !node.isSlideShow() && (node.isSelectable() || (getActivity() instanceof LocalGallaryActivity))) {
                    if (getActivity() instanceof MediaHomeActivity) {
                        ((MediaHomeActivity) getActivity()).showSelectButton();
                    }
                    if (getActivity() instanceof MediaViewActivity) {
                        ((MediaViewActivity) getActivity()).showSelectButton();
                    }
                }
            }
        }
        // Set even when node is null or the load is still running; the layout listener still also
        // waits for node.isLoaded.
        isContainerCalculatedDone = true;
    }
    /**
     * Group mode tags each group's children with the group title and a running group id; a group
     * with null children still uses up an id. Flat mode gives every child the parent's title and
     * id 0.
     */
    private List<GroupItem> getGroupItems() {
        List<GroupItem> items = new ArrayList<GroupItem>();
        if(this.node.children != null) {
            if(isGroup) {
                int groupId = 0;
                for (MediaNode group : this.node.children) {
                    if(group.children != null) {
                        for (MediaNode child : group.children) {
                            GroupItem item = new GroupItem();
                            item.GroupName = group.mediaData.title;
                            item.node = child;
                            item.GroupId = groupId;
                            // Overwritten on each item, so isContainer ends up as the flag of the
                            // last item added.
                            isContainer = item.node.isContainer();
                            items.add(item);
                        }
                    }
                    groupId++;
                }
            }
            else {
                for (MediaNode child : this.node.children) {
                    GroupItem item = new GroupItem();
                    item.GroupName = this.node.mediaData.title;
                    item.node = child;
                    item.GroupId = 0;
                    isContainer = item.node.isContainer();
                    items.add(item);
                }
            }
        }
        // The placeholder with a null node keeps the count at 1 for an empty node; getView draws
        // it as a blank view.
        if(items.size()==0) {
            GroupItem item = new GroupItem();
            item.GroupName = "";
            item.node = null;
            item.GroupId = 0;
            items.add(item);
        }
        return items;
    }

    /**
     * One grid cell: its node, the header title it sits under and the header id that groups it.
     */
    protected static class GroupItem {
        public MediaNode node;
        public String GroupName;
        public int GroupId;
    }
    /**
     * Pairs a checked node with its flattened playable index, so makePlaybackItems can restore the
     * checked order.
     */
    private class Node4Sort {
        public MediaNode node;
        public int index;
    }

    /**
     * Sticky-header grid adapter over groupItems. Consecutive items with equal GroupId share one
     * header, and cells are inflated from the layout and height the global layout listener chose.
     */
    public class GroupGridAdapter
            extends BaseAdapter
            implements StickyGridHeadersSimpleAdapter {

        public class HeaderViewHolder {
            public TextView mTextView;
            public ImageView imgCheck;
        }

        public class ViewHolder {
            public ImageView mImageView;
            public TextView mTextTime;
            public TextView mTitle;
            public ImageView mVideoIcon;
            public ImageView mRate;
            public ImageView mImgFolder;
            public ImageView mImgCheckBox;
            public TextView mVideoName;
            public ImageView mMarked;
        }

        /**
         * Zero height and zero columns mean not yet computed; the layout listener tests for values
         * of zero or less.
         */
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        /**
         * Defaults to group_item until the layout listener picks a layout for the show type.
         */
        private int mViewId = R.layout.group_item;

        public void setNumColumns (int numColumns) {
            mNumColumns = numColumns;
        }

        public int getNumColumns() {
            return mNumColumns;
        }

        public void setItemHeight(int height) {
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
        }

        public int getmItemHeight() {
            return mItemHeight;
        }

        public void setViewId(int viewId){
            mViewId = viewId;
        }

        /**
         * Items with the same id share a header; with no items yet, everything reports id 0.
         */
        @Override
        public long getHeaderId(int position) {
            if (groupItems != null) {
                return groupItems.get(position).GroupId;
            }
            // otherwise, return a dummy category id
            return 0;
        }

        /**
         * The header text is the group title of the item at this position; views are reused
         * through their tag holder.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.group_header, parent, false);
                holder.mTextView = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            holder.mTextView.setText(groupItems.get(position).GroupName);
             return convertView;
        }

        @Override
        public int getCount() {
            if(groupItems != null) {
                return groupItems.size();
            }
            else {
                return 0;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            if(groupItems != null) {
                return groupItems.get(position);
            } else {
                return null;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The placeholder gets an untagged blank View; the tag check below keeps such a view
            // from being reused as a real cell.
            if (groupItems.size() == 1 && groupItems.get(0).node == null) {
                View view = new View(parent.getContext());
                return view;
            }

            ViewHolder holder = null;
            // A recycled view without a holder is replaced by a fresh inflation of the current
            // layout.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(mViewId, parent, false);
                holder.mImageView = (ImageView) convertView.findViewById(R.id.cover);
                holder.mVideoIcon = (ImageView) convertView.findViewById(R.id.videoIcon);
                holder.mTextTime = (TextView)convertView.findViewById(R.id.time);
                holder.mTitle = (TextView)convertView.findViewById(R.id.title);
                holder.mRate = (ImageView) convertView.findViewById(R.id.rate);
                holder.mImgCheckBox = (ImageView) convertView.findViewById(R.id.imgCheckBox);
                holder.mVideoName = (TextView)convertView.findViewById(R.id.videoName);
                holder.mMarked = (ImageView)convertView.findViewById(R.id.markedIcon);
                holder.mImgFolder = convertView.findViewById(R.id.imgFolder);
                // A fresh cell starts with no image until setThumbnail fills it.
                holder.mImageView.setImageResource(0);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // Rotation is reset so a value from the view's previous cell does not carry over.
                holder.mImageView.setRotation(0);
            }
            // Applies the computed height, only when it differs, so each cell matches the size the
            // layout listener derived.
            if (convertView.getLayoutParams().height != mItemHeight) {
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = mItemHeight;
                convertView.setLayoutParams(lp);
            }

            String title = groupItems.get(position).node.mediaData.title;

            // SMB folders show a folder icon and their title instead of a thumbnail; SMB files
            // show only the thumbnail.
            if (groupItems.get(position).node.isSmbServer()) {
                if (groupItems.get(position).node.isContainer()) { // 目录用文件夹Icon显示
                    if (holder.mTitle != null && title != null) {
                        holder.mTitle.setText(title);
                    }
                    holder.mImgFolder.setVisibility(View.VISIBLE);
                    holder.mTitle.setVisibility(View.VISIBLE);
                    holder.mImageView.setVisibility(View.GONE);
                } else {
                    groupItems.get(position).node.setThumbnail(holder.mImageView, mRootSourceType);
                    holder.mImgFolder.setVisibility(View.GONE);
                    holder.mTitle.setVisibility(View.GONE);
                }
            } else {
                if (holder.mTitle != null && title != null) {
                    holder.mTitle.setText(title);
                }
                groupItems.get(position).node.setThumbnail(holder.mImageView, mRootSourceType);
            }

            // Picks the star drawable from the first of the digits 1 to 5 found in the title,
            // tested in that order. "3 stars" gives three stars and "12" gives one; a title with
            // none of these leaves the image as it was.
            if (holder.mRate != null) {
                if (title.contains("1")) {
                    holder.mRate.setImageResource(R.drawable.tableview_1star);
                }
                else if (title.contains("2")) {
                    holder.mRate.setImageResource(R.drawable.tableview_2star);
                }
                else if (title.contains("3")) {
                    holder.mRate.setImageResource(R.drawable.tableview_3star);
                }
                else if (title.contains("4")) {
                    holder.mRate.setImageResource(R.drawable.tableview_4star);
                }
                else if (title.contains("5")) {
                    holder.mRate.setImageResource(R.drawable.tableview_5star);
                }
            }

            // Movie and TV cells hide the video icon and duration but show the name. Other sources
            // show the duration with a zero hour stripped, so "00:03:15" becomes "03:15".
            if (holder.mVideoIcon != null) {
                if (groupItems.get(position).node.isVideo()) {
                    if ((mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie) || (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV)) {
                        holder.mVideoIcon.setVisibility(View.GONE);
                        holder.mTextTime.setVisibility(View.GONE);
                    } else {
                        holder.mVideoIcon.setVisibility(View.VISIBLE);
                        String time = groupItems.get(position).node.mediaData.duration;
                        if (time == null) {
                            time = "";
                        }
                        if (time.startsWith("00:")) {
                            time = time.substring(3);   // 去掉为零的小时部分
                        }
                        holder.mTextTime.setText(time);
                        holder.mTextTime.setVisibility(View.VISIBLE);   // 视频缩略图右下角显示时长
                    }
                    holder.mVideoName.setVisibility(View.VISIBLE);  // 视频缩略图底部显示视频名称
                    holder.mVideoName.setText(groupItems.get(position).node.mediaData.title);
                } else if (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
                    holder.mVideoName.setVisibility(View.VISIBLE);
                    holder.mVideoName.setText(groupItems.get(position).node.mediaData.title);
                    holder.mVideoIcon.setVisibility(View.GONE);
                } else if (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie) {
                    holder.mVideoName.setVisibility(View.VISIBLE);
                    holder.mVideoName.setText(groupItems.get(position).node.mediaData.title);
                    holder.mVideoIcon.setVisibility(View.GONE);
                } else {
                    holder.mVideoIcon.setVisibility(View.GONE);
                    holder.mTextTime.setVisibility(View.GONE);
                    holder.mVideoName.setVisibility(View.GONE);
                }
            }

            // The marked icon is hidden outside the Marked show type and left as laid out inside
            // it.
            if (holder.mMarked != null) {
                if (showType != MediaNode.ShowType.Marked) {
                    holder.mMarked.setVisibility(View.GONE);
                }
            }

            // In selection mode, checked cells show the selected box and dim the image to 0.3
            // alpha. SMB folders show no box; outside selection the box is hidden and the image is
            // fully opaque.
            if (holder.mImgCheckBox != null) {
                if (isSelectMode) {
                    if (groupItems.get(position).node.isSmbServer() && groupItems.get(position).node.isContainer()) { // Smb目录没有复选框
                        holder.mImgCheckBox.setVisibility(View.GONE);
                        holder.mImageView.setAlpha(1.0f);
                    } else {
                        holder.mImgCheckBox.setVisibility(View.VISIBLE);
                        if (mCheckedItemManager.isItemChecked(position)) {
                            holder.mImgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_selected);
                            holder.mImageView.setAlpha(0.3f);
                        } else {
                            holder.mImgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_unselected);
                            holder.mImageView.setAlpha(1.0f);
                        }
                    }
                } else {
                    holder.mImgCheckBox.setVisibility(View.GONE);
                    holder.mImageView.setAlpha(1.0f);
                }
            }
            return convertView;
        }
        
        /**
         * Returns the text between the last slash and the last dot, so "/a/b/c.jpg" gives "c";
         * null when either character is absent.
         */
        private String getFileName(String path) {
            String fileName = null;
            int nSlashIndex = path.lastIndexOf("/");
            int nPointIndex = path.lastIndexOf(".");
            if (nSlashIndex != -1 && nPointIndex != -1) {
                fileName = path.substring(nSlashIndex + 1, nPointIndex);
            }
            return fileName;
        }
    }

    /**
     * Checks every position except the placeholder and SMB folders. It does not notify the
     * adapter; onActionItemClicked does that afterwards.
     */
    public void selectedAll() {
        for (int i = 0; i < adapter.getCount(); i++) {
            GroupItem item = (GroupItem) adapter.getItem(i);
            if (item.node == null || (item.node.isContainer() && item.node.isSmbServer())) { // smb目录不需要check
                continue;
            }
            mCheckedItemManager.setItemCheckState(i, true);
        }
        mCallback.updateSeletedCount();
    }

    /**
     * Clears every check and updates the count label; the caller refreshes the grid.
     */
    public void unSelectedAll() {
        mCheckedItemManager.clearCheckedState();
        mCallback.updateSeletedCount();
    }

    /**
     * Action mode for multi-select. showSelectMode creates a new instance each time, and
     * onDestroyActionMode leaves selection and clears all checks.
     */
    private class ModeCallback implements ActionMode.Callback {
        private ActionMode currentActionMode;
        private View mMultiSelectActionBarView;
        private TextView mSelectedCount;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            try {
                getActivity().getMenuInflater().inflate(R.menu.multi_select_menu, menu);
                // The custom title view is inflated once per callback instance and holds the
                // selected-count label.
                if (mMultiSelectActionBarView == null) {
                    mMultiSelectActionBarView = LayoutInflater.from(getActivity()).inflate(R.layout.list_multi_select_actionbar, null);
                    mSelectedCount = (TextView)mMultiSelectActionBarView.findViewById(R.id.title);
                }
                mode.setCustomView(mMultiSelectActionBarView);

                // Tells a MediaHomeActivity host that selection started; onDestroyActionMode
                // reverses it.
                if (getActivity() instanceof MediaHomeActivity) {
                    ((MediaHomeActivity)getActivity()).updateTabHost(true);
                }
            } catch (NoClassDefFoundError e) {
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            try {
                // Stores the mode so finish() can close it, and reasserts selection state.
                isSelectMode = true;
                if (mMultiSelectActionBarView == null) {
                    ViewGroup customNav = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.list_multi_select_actionbar, null);
                    mode.setCustomView(customNav);
                    mSelectedCount = (TextView) customNav.findViewById(R.id.title);
                }
                currentActionMode = mode;
            } catch (NoClassDefFoundError e) {
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_play:
                    // Positions are read before finish(), because closing the mode clears all
                    // checks; the first checked item becomes the starting item of the preview.
                    int[] positionList = mCheckedItemManager.getSortedPositionsAsArray();
                    if (positionList != null && positionList.length > 0) {
                        finish();
                        startToPreviewItem(positionList[0], positionList);
                    }
                    break;

                case R.id.action_select:
                    // Acts as a toggle: when the checked count equals the adapter count everything
                    // is cleared, otherwise everything is checked. Example: 10 of 10 checked
                    // clears all, 9 of 10 checks all.
                    if (mCheckedItemManager.getCheckedItemCount() == adapter.getCount()) { // 已经全选，再次点击为全取消
                        unSelectedAll();
                    } else {
                        selectedAll();
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }

            // Closing when nothing remains checked also covers the case where the toggle just
            // cleared every item.
            if (!mCheckedItemManager.isExistCheckedItem()) {
                finish();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode resets selection, restores the tab host and redraws cells without
            // check boxes.
            isSelectMode = false;
            if (getActivity() instanceof MediaHomeActivity) {
                ((MediaHomeActivity)getActivity()).updateTabHost(false);
            }
            mCheckedItemManager.clearCheckedState();
            adapter.notifyDataSetChanged();
        }

        public void updateSeletedCount() {
            if (getActivity() == null) {
                return;
            }
            // The [NUMBER] placeholder is replaced literally; with four items checked it becomes
            // "4".
            String selectedItems = getResources().getString(R.string.number_items_selected);
            selectedItems = selectedItems.replace("[NUMBER]", Integer.toString(mCheckedItemManager.getCheckedItemCount()));
            mSelectedCount.setText(selectedItems);
        }

        /**
         * Does nothing until onPrepareActionMode has stored the mode.
         */
        public void finish() {
            if (currentActionMode != null) {
                currentActionMode.finish();
            }
        }
    }
}
