/*
 * Shows the children of one MediaNode in a sectioned ListView, loads them through MediaNode
 * callbacks, and lets the user open folders, preview media and multi-select items for playback.
 * onCreate restores the node and root source type from saved state or arguments and decides
 * grouped or flat mode. onCreateView wires the list, scroll and refresh listeners and posts the
 * first loadContent. loadContent either builds a breadcrumb folder view with
 * updateDeviceStorageContent or asks the node to load, with the shared callback lc rebuilding
 * sections through getGroupItems. Taps either navigate through FragmentChangedInterface or a new
 * MediaViewActivity, or build a playlist in SelectionNodeManager before MediaPreviewActivity
 * starts. Selection lives in SectionListViewSelectableManager, driven by ModeCallback and read by
 * the row adapter and PlayListMakerTask, while unpaid third-party browsing is capped at ten items.
 */
package com.obtazo.nmh.streamingapp.service.mediahome;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.commonandroid.Configuration;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;
import com.obtazo.nmh.streamingapp.common.Events;
import com.obtazo.nmh.streamingapp.common.FragmentChangedInterface;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.ListWithSectionAdapter;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streamingapp.widget.MultiSwipeRefreshLayout;
import com.obtazo.nmh.streamingapp.widget.RewardedAdsDialog;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager;
import com.obtazo.nmh.upnplib.localImp.SDCardStatusManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jcifs.smb.NtStatus;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;

import org.apache.log4j.Logger;

public class ListViewFragment extends Fragment {
    /**
     * Static log4j logger, used here for the load timing line in lc.onLoaded and for rows whose
     * media class is missing.
     */
    private static Logger Log4j = Logger.getLogger(ListViewFragment.class);
    private static final String ID = "GridViewFragment";
    /**
     * True when each child of node is itself a group: every such child becomes a titled section
     * whose rows are its own children. Set in onCreate from isHeaderGridview and forced off for
     * local folder browsing; it also decides how row adapters look up GroupItems in select mode.
     */
    protected boolean isGroup = false;
    /**
     * Set only inside the runnable posted from onCreateView, just before the first loadContent;
     * lc.onLoaded logs the time elapsed since then, so later reloads and loadMore calls are
     * measured from that same starting point.
     */
    private long mLogStartTime;
    private LinearLayout pathLayout;
    private HorizontalScrollView pathScrollView;
    /**
     * The adapter attached to listView. Positions received by the click, scroll and check
     * listeners are positions in this adapter, section headers included; indexExceptionSection
     * turns such a position into a row index without headers.
     */
    private ListWithSectionAdapter listWithSectionAdapter;
    private List<GroupItem> groupItems;
    private Toolbar toolbar;
    private ListViewAdapter adapter;
    private LayoutInflater inflater;
    private View loading;
    private ListView listView;
    private ModeCallback mCallback;
    /**
     * True from onPrepareActionMode until onDestroyActionMode. While set, item taps do nothing and
     * rows draw selection icons instead of arrows.
     */
    private boolean isSelectMode = false;
    /**
     * Set in onPause when the node had not finished its first load, and cleared in onResume, which
     * then forces a reload.
     */
    private boolean mLoadCancelled = false;
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The node whose children this fragment lists. It comes from the saved bundle or the arguments
     * in onCreate; loadContent returns early while it is null.
     */
    protected MediaNode node;
    /**
     * Selections are kept by GroupItem object identity, so they refer to the row objects of the
     * sections currently in listWithSectionAdapter.
     */
    private SectionListViewSelectableManager sectionListViewSelectableManager = new SectionListViewSelectableManager();
    /**
     * Root source of the browse, stored as an enum ordinal under "RootSource". It decides whether
     * local items are selectable, how thumbnails are scaled, and it is passed on to
     * MediaViewActivity and to setThumbnail.
     */
    private MediaNode.MediaItemsRootSourceType mRootSourceType;
    /**
     * Shared callback for node.load, node.reload and node.loadMore. onLoaded rebuilds the
     * sections, stops the refresh spinner, turns on modal multi-choice when items are selectable
     * and logs the load time; onFailed turns SMB errors into dialogs and other errors into a
     * toast.
     */
    MediaNode.LoadedCallback lc = new MediaNode.LoadedCallback() {
        @Override
        public void onFailed(Exception e) {
            // A session-setup auth failure with this specific NT status gets an access-denied
            // dialog. Any other failure hides loading and shows a short notice.
            if (mSwipeRefreshLayout != null) {
                // Stopping the spinner first means both the dialog paths and the toast path leave
                // the pull-to-refresh indicator off.
                mSwipeRefreshLayout.setRefreshing(false);
            }
            if (e instanceof SmbAuthException) {
                if (((SmbAuthException) e).getNtStatus() == NtStatus.NT_STATUS_ACCESS_DENIED) {
                    // The message replaces the "[smb]" placeholder with the device name. Because
                    // the dialog cannot be cancelled, the loading view is hidden only when the
                    // user presses OK.
                    new AlertDialog
                            .Builder(MainApplication.getInstance().getCurrentActivity(), R.style.AlertDialogCustomStyle)
                            .setTitle(R.string.access_denied)
                            .setMessage(MainApplication.getInstance().getApplicationContext()
                                    .getString(R.string.failed_to_connect_smb)
                                    .replace("[smb]", node.getDeviceName()))
                            .setPositiveButton(R.string.button_ok, (di, i) -> {
                                di.dismiss();
                                loading.setVisibility(View.GONE);
                            })
                            .setCancelable(false)
                            .show();
                } else {
                    showLoadFailed();
                }
            } else if (e instanceof SmbException) {
                // Any other SMB error shows the same message under a connection-failed title,
                // again hiding the loading view only on OK.
                new AlertDialog
                        .Builder(MainApplication.getInstance().getCurrentActivity(), R.style.AlertDialogCustomStyle)
                        .setTitle(R.string.connection_failed)
                        .setMessage(MainApplication.getInstance().getApplicationContext()
                                .getString(R.string.failed_to_connect_smb)
                                .replace("[smb]", node.getDeviceName()))
                        .setPositiveButton(R.string.button_ok, (di, i) -> {
                            di.dismiss();
                            loading.setVisibility(View.GONE);
                        })
                        .setCancelable(false)
                        .show();

            } else {
                // Non-SMB failures hide the loading view and show a short toast.
                showLoadFailed();
            }
        }

        @Override
        public void onLoaded(MediaNode mediaNode) {
            // In grouped mode the parent load only yields the list of groups, so each group child
            // is loaded on its own.
            if (isGroup) {
                loading.setVisibility(View.GONE);
                // Each child's callback rebuilds every section from node.children. getGroupItems
                // leaves out groups whose children list is still null, so with three groups the
                // list is rebuilt three times and fills in as each group arrives.
                for (MediaNode subNode : mediaNode.children) {
                    subNode.load(new MediaNode.LoadedCallback() {
                        @Override
                        public void onLoaded(MediaNode mediaNode) {
                            loading.setVisibility(View.GONE);
                            Iterator<MediaNode> it = node.children.iterator();
                            while (it.hasNext()) {
                                if (!it.next().isLoaded) {
                                    break;
                                }
                            }
                            groupItems = getGroupItems();
                            if (listWithSectionAdapter != null) {
                                listWithSectionAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }

            } else {
                // In flat mode a loaded OTG node gets the breadcrumb view, and any other loaded
                // node gets a single section.
                if (mediaNode.isLoaded) {
                    loading.setVisibility(View.GONE);
                    if (mediaNode.isFromOTGStorage()) {
                        updateDeviceStorageContent();
                    } else {
                        groupItems = getGroupItems();
                    }
                    if (listWithSectionAdapter != null) {
                        listWithSectionAdapter.notifyDataSetChanged();
                    }
                } else {
                    // A result that is not marked loaded only hides the loading view and leaves
                    // the current rows in place.
                    loading.setVisibility(View.GONE);
                }
            }
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setRefreshing(false);
            }
            //增加选择按钮显示
            if (selectable()) {
                if (getActivity() instanceof MediaHomeActivity) {
                    ((MediaHomeActivity) getActivity()).showSelectButton();
                }
                if (getActivity() instanceof MediaViewActivity) {
                    ((MediaViewActivity) getActivity()).showSelectButton();
                }
                // A new ModeCallback replaces the previous one on every load, so its action-bar
                // view and count label start empty. CHOICE_MODE_MULTIPLE_MODAL lets a long press
                // start the ActionMode; showSelectMode and selectedAll call into mCallback, so
                // they rely on this having run.
                mCallback = new ModeCallback();
                listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                listView.setMultiChoiceModeListener(mCallback);
            }
            //增加加载记录
            Log4j.debug("loadContent cost: " + (System.currentTimeMillis() - mLogStartTime) + " milliseconds");
        }
    };
    private WeakReference<FragmentChangedInterface> fragmentChangedInterfaceWeakReference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment takes the node and root source from its own saved state rather than
        // the arguments.
        if (savedInstanceState != null) {
            this.node = MediaNode.loadFrom(savedInstanceState);
            int index = savedInstanceState.getInt("RootSource", 0);
            // The saved ordinal is mapped back with values()[index]; a missing key gives 0, the
            // first constant.
            mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[index];
        } else {

            // A new fragment reads the same two keys from its arguments; without arguments node
            // stays null and loadContent does nothing.
            if (getArguments() != null) {
                this.node = MediaNode.loadFrom(getArguments());
                int index = getArguments().getInt("RootSource", 0);
                mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[index];
            }
        }
        if (node != null) {
            isGroup = node.isHeaderGridview();
            // Local folder browsing always shows a flat list, even when the node is marked as a
            // header grid.
            if (node.isBrowser4Folder() && LocalMediaSourceManager.getInst().isLocal()) {
                isGroup = false;
            }
        }

        adapter = new ListViewAdapter();
        // Created here, before onCreateView, so the list view can attach it at once; the isGroup
        // flag is fixed at this point.
        listWithSectionAdapter = new ListWithSectionAdapter(getActivity(), isGroup, 0);
        // Registered here and unregistered in onDestroy, so subscription events arrive for the
        // whole life of the fragment, also while it is in the background.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (node != null) {
            node.saveTo(outState);
        }
        // The root source is stored as an ordinal, the form onCreate reads back with
        // values()[index].
        outState.putInt("RootSource", mRootSourceType.ordinal());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        GlobalSettings.getInstance().getIsRewardedFor24H(true);

        // A load cut short by onPause is restarted as a forced reload, which goes through
        // node.reload instead of node.load.
        if (mLoadCancelled) {
            mLoadCancelled = false;
            loadContent(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (node != null) {
            // Pending loads for this node are cancelled when the fragment leaves the foreground.
            // onResume restarts a first load that was cut short here; a cancelled browse leaves
            // the node marked as loading, so it is reloaded.
            if (!node.isLoaded) {
                mLoadCancelled = true;
            }
            node.cancel();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate.
        EventBus.getDefault().unregister(this);

    }

    /**
     * EventBus delivers SubscriptionChangedEvent here on the main thread. A successful change
     * calls loadContent(false); for an already loaded node that takes the cached path, which
     * redraws rows so lock icons follow the new subscription state without fetching again.
     */
    public void onEventMainThread(Events.SubscriptionChangedEvent event) {
        boolean result = event.getResult();
        if (result) {
            // subscription changed successfully
            loadContent(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        super.onCreateView(inflater, parent, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View parentView = inflater.inflate(R.layout.fragment_listview, parent, false);
        // Kept for ListViewAdapter.getView, which inflates row layouts with it.
        this.inflater = inflater;
        loading = parentView.findViewById(R.id.loading);
        pathLayout = parentView.findViewById(R.id.pathlayout);
        pathScrollView = parentView.findViewById(R.id.pathScrollView);
        listView = parentView.findViewById(R.id.listView);
        // With saving disabled the ListView does not restore its own checked items or scroll
        // position, which would otherwise be applied to freshly rebuilt rows.
        listView.setSaveEnabled(false);
        listView.setAdapter(listWithSectionAdapter);
        // Taps are ignored in select mode. Folder-browsing and third-party containers are handed
        // to the parent fragment, other containers open a new MediaViewActivity, and files go to
        // startToPreviewItem with the tapped adapter position.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (!isSelectMode && listWithSectionAdapter != null) {
                    MediaNode itemNode = ((GroupItem) listWithSectionAdapter.getItem(position)).node;
                    if (itemNode != null && getActivity() != null) {
                        if (itemNode.isContainer()) {
                            // The quota check uses the adapter position, section headers included;
                            // position 10 and later is refused for unpaid third-party servers
                            // unless more ads are on or a 24-hour reward is active, and the
                            // rewarded-ad dialog is shown instead.
                            if (itemNode.isBrowser4Folder() || itemNode.isThirdPartyMediaServer()) {
                                //show upgrade only on 3P media servers, not applied to local files
                                if (itemNode.isThirdPartyMediaServer()
                                        && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                                        && position >= 10
                                        && !Configuration.NSPShowMoreAds
                                        && !GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                                    showUpgrade();
                                    return;
                                }
                                //send message to parent fragment
                                if (fragmentChangedInterfaceWeakReference != null) {
                                    FragmentChangedInterface fci = fragmentChangedInterfaceWeakReference.get();
                                    if (fci != null) {
                                        fci.changed2Fragment(itemNode);
                                    }
                                }

                            } else {
                                // The new activity gets the tapped node through saveTo,
                                // "DisplayType" false and the same root source ordinal, so it
                                // opens as a list under the same root.
                                Intent intent = new Intent(getActivity(), MediaViewActivity.class);
                                itemNode.saveTo(intent);
                                intent.putExtra("DisplayType", false);
                                intent.putExtra("RootSource", mRootSourceType.ordinal());
                                startActivity(intent);
                            }
                        } else {
                            //show upgrade only on 3P media servers, not applied to local files
                            if (itemNode.isThirdPartyMediaServer()
                                    && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                                    && position >= 10
                                    && !Configuration.NSPShowMoreAds
                                    && !GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                                showUpgrade();
                                return;
                            }
                            startToPreviewItem(position, null);
                        }
                    }
                }
            }
        });
        // Universal Image Loader's PauseOnScrollListener with both flags false keeps images
        // loading during scroll and fling and forwards the scroll events to the inner listener,
        // which handles paging and the refresh gate.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // When the user scrolls to the bottom
                if (!node.isLocal() && !node.isSmbServer()) {
                    // Paging applies only to remote sources that are neither local nor SMB.
                    int lastItem = absListView.getLastVisiblePosition();
                    int firstItem = absListView.getFirstVisiblePosition();
                    int lastInScreen = absListView.getLastVisiblePosition();

                    int totalItemCount = absListView.getCount() - 1;

                    // When scrolling stops with the last adapter index visible, one more page is
                    // requested through lc. With 50 rows, count minus one is 49, so a stop with
                    // position 49 on screen calls loadMore; every later stop at the bottom asks
                    // again.
                    if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastInScreen == totalItemCount) {
                        node.loadMore(lc);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe refresh is enabled only while the list is scrolled fully to the top, so a
                // downward drag in the middle of the list scrolls instead of refreshing.
                if (mSwipeRefreshLayout == null) return;
                // Check if the first item is already reached to top.
                if (listView.getChildCount() == 0 || node == null) {
                    mSwipeRefreshLayout.setEnabled(false);
                    return;
                }

                boolean enable = false;
                // The first item being visible is not enough: its top edge must be at or below the
                // list top. A first row scrolled 20 pixels up has a top of -20 and keeps
                // refreshing off.
                if (firstVisibleItem == 0) {
                    View firstItemView = listView.getChildAt(0);

                    // Check if the top of the first item is visible
                    if (firstItemView != null && firstItemView.getTop() >= 0) {
                        // The first item is reached to top.
                        enable = true;
                    }
                }

                if (enable) {
                    // Enable the refresh
                    mSwipeRefreshLayout.setEnabled(true);

                } else {
                    // Disable the refresh
                    mSwipeRefreshLayout.setEnabled(false);

                }

            }
        });
        listView.setOnScrollListener(listener);
        // A zero delay still defers the first load until after onCreateView returns, so the
        // returned view and mSwipeRefreshLayout, assigned below, exist when load callbacks run.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //增加加载记录
                mLogStartTime = System.currentTimeMillis();

                loadContent(false);
            }
        }, 0);


        // The layout may lack a refresh layout; every use of mSwipeRefreshLayout checks for null.
        mSwipeRefreshLayout = parentView.findViewById(R.id.swipe_refresh_layout);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The SD card status is checked again before a forced reload. The spinner
                    // turned on here is turned off by lc or updateDeviceStorageContent.
                    SDCardStatusManager.getInst().checkSDCardStatus();
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadContent(true);
                }
            });
            // A drawer host is given the refresh layout so it can coordinate it with its own
            // gestures.
            if (getActivity() != null && getActivity() instanceof DrawerLayoutActivity) {
                ((DrawerLayoutActivity) getActivity()).enableSwipeRefreshLayout(mSwipeRefreshLayout);
            }
        }


        return parentView;
    }


    /**
     * Held weakly so this fragment does not keep the parent alive; each use calls get() and skips
     * the call when the parent is gone.
     */
    public void setFragmentChangedListener(FragmentChangedInterface fci) {
        this.fragmentChangedInterfaceWeakReference = new WeakReference<>(fci);
    }

    /**
     * index is an adapter position, section headers included. With selected positions it builds
     * the playlist asynchronously from the selection through PlayListMakerTask; without them it
     * builds it at once from node.children and opens the preview at the tapped file.
     */
    private void startToPreviewItem(final int index, int[] positions) {
        ArrayList<MediaNode> playList = new ArrayList<>();
        MediaNode itemNode = ((GroupItem) listWithSectionAdapter.getItem(index)).node;
        if (itemNode != null && getActivity() != null) {
            Intent intent = new Intent(getActivity(), MediaPreviewActivity.class);
            // This intent, with the current node saved into it, is used only by the synchronous
            // branch; the asynchronous branch builds its own intent in the callback.
            this.node.saveTo(intent);
            // realIndex is the tapped row's index with section headers removed.
            int realIndex = listWithSectionAdapter.indexExceptionSection(index);
            if (positions != null && positions.length > 0) {
                // onLoaded runs from onPostExecute on the main thread; it returns if the fragment
                // has lost its activity, opens the preview at index 0 with the chosen positions,
                // and starts it only when the playlist it stored is non-empty.
                new PlayListMakerTask(this, new PlayListMakerTask.LoaderCallback() {
                    @Override
                    public void onLoaded(ArrayList<MediaNode> mediaNodes) {
                        if (getActivity() == null) {
                            return;
                        }
                        Intent intent = new Intent(getActivity(), MediaPreviewActivity.class);
                        sectionListViewSelectableManager.clear();
                        intent.putExtra("ItemIndex", 0);

                        boolean playFromRemote = node.isThirdPartyMediaServer();

                        intent.putExtra("KEY_PLAY_FROM_REMOTE", playFromRemote);

                        SelectionNodeManager.getInstance().setPlayList(mediaNodes);

                        if (positions != null && positions.length > 0) {
                            intent.putExtra("PositionList", positions);
                        }
                        if (SelectionNodeManager.getInstance().size() > 0) {
                            startActivity(intent);
                        }

                    }
                }).execute(null, null);
            } else {
                // In these views folders and files share one list but the playlist holds only
                // files, so each container before the tapped row is subtracted. Children [dirA,
                // dirB, song1, song2] with song2 tapped give realIndex 3, delta 2, so ItemIndex is
                // 1, song2 in the playlist [song1, song2].
                int delta = 0;
                if (this.node.isBrowser4Folder() || this.node.isThirdPartyMediaServer() || this.node.isSmbServer()) {
                    for (int i = 0; i < realIndex; i++) {
                        if (this.node.children.get(i).isContainer()) {
                            delta++;
                        }
                    }
                    realIndex -= delta;
                }

                // The flat file list keeps child order. For unpaid third-party servers the loop
                // stops right after the tenth file is added, so 25 files give a playlist of the
                // first 10.
                if (this.node.isBrowser4Folder() || this.node.isThirdPartyMediaServer() || this.node.isSmbServer()) {
                    //3P+local file list
                    for (MediaNode mediaNode : this.node.children) {
                        if (!mediaNode.isContainer() && !mediaNode.isContainer()) {
                            playList.add(mediaNode);

                            //only the first 10 items allow to stream from 3P server
                            //do not need to check from local file player
                            if (this.node.isThirdPartyMediaServer()
                                    && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                                    && playList.size() >= 10
                                    && !Configuration.NSPShowMoreAds
                                    && !GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                                break;
                            }
                        }
                    }
                } else {
                    // In other views a child may be a group: its direct files are added in order,
                    // one level deep, and direct files of node are added as they come.
                    for (MediaNode mediaNode : this.node.children) {
                        if (mediaNode.isContainer()) {
                            if (mediaNode.children != null) {
                                for (MediaNode mediaNode_2 : mediaNode.children) {
                                    if (!mediaNode_2.isContainer()) {
                                        playList.add(mediaNode_2);
                                    }
                                }
                            }
                        } else {
                            if (!mediaNode.isContainer()) {
                                playList.add(mediaNode);
                            }
                        }
                    }
                }
                // The selection is cleared before the preview starts.
                sectionListViewSelectableManager.clear();
                intent.putExtra("ItemIndex", realIndex);


                boolean playFromRemote = this.node.isThirdPartyMediaServer();

                intent.putExtra("KEY_PLAY_FROM_REMOTE", playFromRemote);

                // The playlist is handed over through the SelectionNodeManager singleton; the
                // intent carries only the index, the remote flag and the positions.
                SelectionNodeManager.getInstance().setPlayList(playList);

                if (positions != null && positions.length > 0) {
                    intent.putExtra("PositionList", positions);
                }

                // An empty playlist opens nothing.
                if (playList.size() > 0) {
                    startActivity(intent);
                }

            }
        }
    }

    /**
     * Uses the application context, so the toast needs no attached activity.
     */
    private void showLoadFailed() {
        loading.setVisibility(View.GONE);
        Toast.makeText(MainApplication.getInstance().getApplicationContext(),
                R.string.connection_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Items are selectable when the node says so or when the browse started from one of the three
     * local photo, video or music roots.
     */
    private boolean selectable() {
        if (node.isSelectable()) {
            return true;
        }
        if (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Local
                || mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_Local
                || mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local) {
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the breadcrumb bar from relativePath and appends one section of the node's
     * children. It clears existing sections first, so repeated calls replace them.
     */
    private void updateDeviceStorageContent() {
        pathScrollView.setVisibility(View.VISIBLE);
        String[] path = null;
        if (node.mediaData != null && node.mediaData.relativePath != null) {
            // The relative path is split on "/"; a leading slash yields an empty first element,
            // which setPathLink skips. "/DCIM/Camera" becomes ["", "DCIM", "Camera"].
            path = node.mediaData.relativePath.split("/");
        }
        setPathLink(path);

        loading.setVisibility(View.GONE);
        List<GroupItem> groupItems = new ArrayList<GroupItem>();
        if (node.children != null) {
            for (MediaNode subNode : node.children) {
                GroupItem groupItem = new GroupItem();
                // Each child becomes a row titled with its own title.
                groupItem.GroupName = subNode.mediaData.title;
                groupItem.node = subNode;
                groupItem.GroupId = 0;
                groupItems.add(groupItem);
            }
        }
        ListViewAdapter groupAdapter = new ListViewAdapter();
        groupAdapter.setContent(groupItems);
        // Clearing first means repeated calls replace the single section instead of stacking more.
        listWithSectionAdapter.clearSection();
        listWithSectionAdapter.addSection(node.mediaData.title, groupAdapter);

        // Multi-choice mode is turned on here for every breadcrumb view, without the selectable()
        // check lc uses.
        mCallback = new ModeCallback();
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(mCallback);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        if (listWithSectionAdapter != null) {
            listWithSectionAdapter.notifyDataSetChanged();
        }
        if (node.mediaData != null) {
            // The parent is told the folder title through the weak FragmentChangedInterface.
            titleChanged(node.mediaData.title);
        }
    }


    /**
     * OTG nodes get the breadcrumb view only at their root path, other nodes whenever they browse
     * folders. Everything else either reuses an already loaded node or loads or reloads it through
     * lc; forceReload decides reload over load.
     */
    protected void loadContent(boolean forceReload) {
        if (node == null) {
            return;
        }
        if (node.isFromOTGStorage() ? node.isRootPath() : node.isBrowser4Folder()) {
            if (forceReload) {
                // A forced reload redraws twice: once now with the current children and again when
                // the reload finishes.
                node.reload(new MediaNode.LoadedCallback() {
                    @Override
                    public void onLoaded(MediaNode mediaNode) {
                        updateDeviceStorageContent();
                    }
                });
            }
            // Without forceReload the breadcrumb view just redraws the children already held;
            // node.load is not called on this path.
            updateDeviceStorageContent();
            return;
        } else {
            // The breadcrumb bar is hidden for every non-folder view.
            pathScrollView.setVisibility(View.GONE);
            // A loaded node without forceReload is shown from memory with no new request.
            if (!forceReload && node.isLoaded) {  // from cache, not refresh
                // Reached only by OTG folders below the root, since other folder-browsing nodes
                // take the first branch; they redraw the breadcrumb view.
                if (this.node.isBrowser4Folder()) {
                    if (node.isFromOTGStorage()) {
                        updateDeviceStorageContent();
                    }

                    if (listWithSectionAdapter != null) {
                        listWithSectionAdapter.notifyDataSetChanged();
                    }
                    return;
                }
                // Sections are built only on the first cached display; later ones reuse the
                // sections already in listWithSectionAdapter.
                if (groupItems == null) {
                    groupItems = getGroupItems();
                }
                loading.setVisibility(View.GONE);

                if (listWithSectionAdapter != null) {
                    listWithSectionAdapter.notifyDataSetChanged();
                }
                //增加选择按钮显示
                if (selectable()) {
                    if (getActivity() instanceof MediaHomeActivity) {
                        ((MediaHomeActivity) getActivity()).showSelectButton();
                    }
                    if (getActivity() instanceof MediaViewActivity) {
                        ((MediaViewActivity) getActivity()).showSelectButton();
                    }
                    mCallback = new ModeCallback();
                    listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
                    listView.setMultiChoiceModeListener(mCallback);
                }
            } else {
                // Anything not yet loaded, or any forced refresh, goes through lc, which rebuilds
                // the sections when the data arrives.
                if (forceReload) {
                    node.reload(lc);
                } else {
                    node.load(lc);
                }
            }
        }
    }

    /**
     * Checking item 0 in CHOICE_MODE_MULTIPLE_MODAL starts the ActionMode; clearing the choices
     * and the selection right after leaves the mode open with nothing selected, and the count
     * label then shows zero.
     */
    public void showSelectMode() {
        if (selectable() && !isSelectMode) {
            listView.setItemChecked(0, true);
            listView.clearChoices();
            sectionListViewSelectableManager.clear();
            listWithSectionAdapter.notifyDataSetChanged();
            mCallback.updateSeletedCount();
        }
    }

    /**
     * Clears all sections and rebuilds them from node.children. Grouped mode adds one section per
     * child that has a children list, titled with that child's title; flat mode adds one untitled
     * section in which every row's GroupName is the parent's title. The returned list carries one
     * placeholder row with a null node; the rows shown come from the sections.
     */
    private List<GroupItem> getGroupItems() {
        listWithSectionAdapter.clearSection();

        List<GroupItem> list = new ArrayList<>();
        if (node.children != null) {
            if (isGroup) {
                for (MediaNode rl1 : node.children) {
                    List<GroupItem> groupItems = new ArrayList<>();
                    if (rl1.children != null) {
                        for (MediaNode rl2 : rl1.children) {
                            GroupItem groupItem = new GroupItem();
                            groupItem.GroupName = rl2.mediaData.title;
                            groupItem.node = rl2;
                            groupItem.GroupId = 0;
                            groupItems.add(groupItem);
                        }
                        ListViewAdapter groupAdapter = new ListViewAdapter();
                        groupAdapter.setContent(groupItems);
                        listWithSectionAdapter.addSection(rl1.mediaData.title, groupAdapter);
                    }
                }
            } else {
                List<GroupItem> groupItems = new ArrayList<>();
                for (MediaNode rl2 : node.children) {
                    GroupItem groupItem = new GroupItem();
                    groupItem.GroupName = node.mediaData.title;
                    groupItem.node = rl2;
                    groupItem.GroupId = 0;
                    groupItems.add(groupItem);
                }
                ListViewAdapter groupAdapter = new ListViewAdapter();
                groupAdapter.setContent(groupItems);
                listWithSectionAdapter.addSection("", groupAdapter);
            }
        }
        // The placeholder row has a null node; ListViewAdapter.getView renders an empty View when
        // that is its only item.
        if (list.size() == 0) {
            GroupItem groupItem = new GroupItem();
            groupItem.GroupName = "";
            groupItem.node = null;
            groupItem.GroupId = 0;
            list.add(groupItem);
        }
        return list;
    }

    /**
     * Builds one breadcrumb label: a single line of sans-serif text, sized in pixels from the
     * normal settings text size.
     */
    private TextView getTextView() {
        TextView mTextView = new TextView(getActivity());

        mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_normal));
        mTextView.setTypeface(Typeface.SANS_SERIF);
        mTextView.setTextColor(getResources().getColor(R.color.textViewColorReverse2));
        mTextView.setLines(1);

        return mTextView;
    }

    /**
     * Rebuilds the breadcrumb bar. The store label is tagged with the full depth, and each
     * non-empty segment follows a " >" separator, tagged with the number of levels below it. For
     * ["DCIM", "Camera"] the tags are store 2, DCIM 1, Camera 0. SMB nodes hide the bar instead.
     */
    private void setPathLink(String[] dirs) {
        if (getActivity() == null) return;

        if (node.isSmbServer()) {
            pathScrollView.setVisibility(View.GONE);
            return;
        }

        // The previous labels are removed without a layout request; the addView calls that follow
        // request one.
        pathLayout.removeAllViewsInLayout();
        String storeName = " " + (LocalMediaSourceManager.getInst().isSDCard() ? getString(R.string.device_sdcard) : getString(R.string.device_storage));
        addTextview(storeName, dirs == null ? 0 : dirs.length);
        // At the storage root the bar is just the store label followed by a trailing " >".
        if (dirs == null || dirs.length == 0) {
            TextView mTextView = getTextView();
            mTextView.setText(" >");
            pathLayout.addView(mTextView);
            return;
        }
        for (int i = 0; i < dirs.length; i++) {
            String dir = dirs[i];
            if (dir.length() == 0) {
                continue;
            }
            TextView mTextView = getTextView();
            mTextView.setText(" >");
            pathLayout.addView(mTextView);
            addTextview(dir, dirs.length - i - 1);
        }

        // Scrolling to the end keeps the deepest folder visible when the bar is wider than the
        // screen.
        scrollToBottom(pathScrollView, pathLayout);
    }

    /**
     * The level tag is what PathClickListener reads to know how many levels to go back; each label
     * gets 10-pixel left and right margins.
     */
    private void addTextview(final String dir, int level) {
        TextView mTextView = getTextView();
        mTextView.setText(dir);
        mTextView.setTextColor(getResources().getColor(R.color.textViewColorReverse2));
        mTextView.setOnClickListener(new PathClickListener());
        mTextView.setTag(level);
        LinearLayout.LayoutParams lp = GetLayoutParams(10, 10, 0, 0);
        pathLayout.addView(mTextView, lp);
    }

    /**
     * Posted so it runs after the next layout pass has measured the inner view. The offset is
     * inner width minus visible width, at least 0: 900 inside 600 scrolls to 300, 400 inside 600
     * stays at 0.
     */
    public static void scrollToBottom(final View scroll, final View inner) {
        new Handler().post(new Runnable() {
            public void run() {
                if (scroll != null && inner != null) {
                    int offset = inner.getMeasuredWidth() - scroll.getWidth();
                    if (offset < 0) {
                        offset = 0;
                    }
                    scroll.scrollTo(offset, 0);
                }
            }
        });
    }

    /**
     * Both dimensions wrap content unless width is non-zero; height is applied only together with
     * a non-zero width.
     */
    protected LinearLayout.LayoutParams GetLayoutParams(int left, int right, int width, int height) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = left;
        lp.rightMargin = right;
        if (width != 0) {
            lp.width = width;
            lp.height = height;
        }
        return lp;
    }

    /**
     * Reports the title to the parent through the weak reference, skipping the call when it is
     * gone.
     */
    private void titleChanged(String title) {
        if (fragmentChangedInterfaceWeakReference != null) {
            FragmentChangedInterface fci = fragmentChangedInterfaceWeakReference.get();
            if (fci != null) {
                fci.titleChanged(title);
            }
        }
    }


    /**
     * Rebuilds the selection from scratch over the rows of every section, then updates the count
     * label and redraws the rows.
     */
    public void selectedAll() {
        sectionListViewSelectableManager.clear();


        for (Adapter adapter : listWithSectionAdapter.allAdapters()) {
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                GroupItem groupItem = (GroupItem) adapter.getItem(i);

                // The row's own show type counts in folder browsing; elsewhere the node-wide show
                // type applies to every row.
                MediaNode.ShowType showType = node.getShowType();
                if (node.isBrowser4Folder()) {
                    showType = groupItem.node.getShowType();
                }
                // Only files, or Folder, Artist, Album and Genre rows, are added, and SMB server
                // containers are skipped. The unpaid third-party quota stops at 10, but the break
                // leaves only the inner loop, so later sections keep adding.
                if (!groupItem.node.isContainer() || showType == MediaNode.ShowType.Folder
                        || showType == MediaNode.ShowType.Artist || showType == MediaNode.ShowType.Album || showType == MediaNode.ShowType.Genre) {
                    if (!groupItem.node.isContainer() || !groupItem.node.isSmbServer()) {
                        sectionListViewSelectableManager.add(groupItem);

                        // Only 10 items can be selected
                        if (node.isThirdPartyMediaServer()
                                && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                                && (sectionListViewSelectableManager.selectedCount() >= 10)
                                && !Configuration.NSPShowMoreAds
                                && !GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                            break;
                        }
                    }
                }
            }
        }
        // Needs mCallback and its count label, which exist once a load has set up multi-choice
        // mode and the ActionMode has been created.
        mCallback.updateSeletedCount();
        listWithSectionAdapter.notifyDataSetChanged();
    }

    /**
     * Clears both the ListView's check state and the selection manager, since the two are kept
     * separately; the item unchecked is position 1 in grouped mode and 0 otherwise.
     */
    public void unSelectedAll() {
        listView.clearChoices();
        if (isGroup) {
            listView.setItemChecked(1, false);
        } else {
            listView.setItemChecked(0, false);
        }
        sectionListViewSelectableManager.clear();
    }

    /**
     * Handles a breadcrumb tap: level is the number of levels above the current folder, so 0, the
     * current folder, does nothing. Tapping DCIM in "DCIM/Camera" has level 1 and asks the parent
     * to pop one fragment, after clearing the selection.
     */
    class PathClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // The tag is the Integer set in addTextview, read back through its string form.
            int level = Integer.valueOf(v.getTag().toString());
            if (level > 0) {
                unSelectedAll();
                if (fragmentChangedInterfaceWeakReference != null) {
                    FragmentChangedInterface fci = fragmentChangedInterfaceWeakReference.get();
                    if (fci != null) {
                        fci.popFragement(level);
                    }
                }
            }
        }
    }


    /**
     * Read by PlayListMakerTask on its background thread through the weak fragment reference.
     */
    public SectionListViewSelectableManager getSectionListViewSelectableManager() {
        return sectionListViewSelectableManager;
    }

    /**
     * Read by PlayListMakerTask to choose between loading selected items and walking their
     * children.
     */
    public MediaNode getCurrentNode() {
        return node;
    }

    /**
     * Shows the rewarded-ad dialog. On dismiss, if a 24-hour reward is now active, the cached
     * content is redrawn so locked rows and quota limits lift.
     */
    private void showUpgrade() {
        RewardedAdsDialog.showDefault(getActivity(), new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                    loadContent(false);
                }
            }
        });
    }


    /**
     * One list row: the node it shows and a name. A null node marks the empty placeholder; GroupId
     * is always 0 in this file.
     */
    protected static class GroupItem {
        public String GroupName;
        public MediaNode node;
        public int GroupId;
    }

    /**
     * One adapter per section, holding that section's rows. getView picks one of four row layouts
     * from the show type and, in select mode, reads the selection manager to draw each row's
     * state.
     */
    public class ListViewAdapter extends BaseAdapter {
        private List<GroupItem> listItems;
        private int mItemHeight = 0;
        private int mNumColumns = 0;

        public void setContent(List<GroupItem> list) {
            listItems = list;
        }

        @Override
        public int getCount() {
            if (listItems != null) {
                return listItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int pos) {
            // Returns null past the end instead of throwing.
            if (listItems != null && pos < listItems.size()) {
                return listItems.get(pos);
            }
            return null;
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        /**
         * Caches the row's view lookups. isFolder marks holders from the folder layout, so the
         * folder and media branches reuse only views of their own layout.
         */
        public class ViewHolder {
            public ImageView mImageView;
            public TextView mTextLine1;
            public TextView mTextLine2;
            public TextView mTextLine3;
            public ImageView imgArrowIcon;
            public ImageView imgCheckBox;

            public boolean isFolder;
        }

        /**
         * The show type is the node's own by default. Folder browsing uses each row's type, and
         * third-party or SMB servers use the row's type too but treat containers and items of
         * class "storageFolder" as folders.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view;
            // The placeholder row from getGroupItems renders as an empty view.
            if (listItems.size() == 1 && listItems.get(0).node == null) {
                return new View(parent.getContext());
            }
            MediaNode mediaNode = listItems.get(position).node;
            MediaNode.ShowType showType = node.getShowType();
            if (node.isBrowser4Folder()) {
                showType = mediaNode.getShowType();
            } else if (node.isThirdPartyMediaServer() || node.isSmbServer()) {
                showType = mediaNode.getShowType();
                if (mediaNode.mediaData.clazz == null) {
                    Log4j.info("-------mediaNode.mediaData.clazz==null" + mediaNode.mediaData.mediaUrl);
                }

                if (mediaNode.mediaData.type == ItemType.Container
                        || (mediaNode.mediaData.clazz != null
                        && mediaNode.mediaData.clazz.equalsIgnoreCase("storageFolder"))) {
                    showType = MediaNode.ShowType.Folder;
                }
            }
            if (showType == MediaNode.ShowType.Artist || showType == MediaNode.ShowType.Genre) {
                // Any recycled view carrying a ViewHolder is reused here.
                if (convertView == null || convertView.getTag() == null) {
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.fragment_listview_artist, parent, false);
                    holder.mTextLine1 = (TextView) view.findViewById(R.id.txtTitle);
                    holder.imgArrowIcon = (ImageView) view.findViewById(R.id.videoIcon);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                String name;
                if (showType == MediaNode.ShowType.Artist) {
                    name = mediaNode.mediaData.artist;
                } else {
                    name = mediaNode.mediaData.genre;
                }
                // The title stands in when the artist or genre name is null or empty.
                if (name == null || name.isEmpty()) {
                    name = mediaNode.mediaData.title;
                }
                holder.mTextLine1.setText(name);
                // In grouped mode the row is taken by its position inside this section; in flat
                // mode it is looked up by position in the section adapter. The icon then shows
                // selected or unselected.
                if (isSelectMode) {
                    GroupItem groupItem;
                    if (isGroup) {
                        groupItem = listItems.get(position);
                    } else {
                        groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
                    }
                    if (sectionListViewSelectableManager.isSelected(groupItem)) {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_selected));
                    } else {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_unselected));
                    }
                } else {
                    holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));

                    // Here the lock starts at local position 9, so the tenth row onward shows a
                    // lock instead of the arrow for unpaid third-party servers.
                    if (node.isThirdPartyMediaServer()
                            && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                            && position >= 9
                            && !Configuration.NSPShowMoreAds
                            && !GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                        //out of quota
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.mipmap.lock));
                    }
                }
            } else if (showType == MediaNode.ShowType.Album) {
                if (convertView == null || convertView.getTag() == null) {
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.fragment_listview_album, parent, false);
                    holder.mImageView = view.findViewById(R.id.imgThumbnail);
                    holder.mTextLine1 = view.findViewById(R.id.txtLine1);
                    holder.mTextLine2 = view.findViewById(R.id.txtLine2);
                    holder.mTextLine3 = view.findViewById(R.id.txtLine3);
                    holder.imgArrowIcon = view.findViewById(R.id.videoIcon);
                    holder.mImageView.setImageResource(0);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }
                // The thumbnail is loaded for the row's node with the root source type.
                listItems.get(position).node.setThumbnail(holder.mImageView, mRootSourceType);
                String line1 = mediaNode.mediaData.album;
                if (line1 == null || line1.isEmpty()) {
                    line1 = mediaNode.mediaData.title;
                }
                holder.mTextLine1.setText(line1);
                if (mediaNode.mediaData.artist == null || mediaNode.mediaData.artist.isEmpty()) {
                    holder.mTextLine2.setVisibility(View.GONE);
                } else {
                    holder.mTextLine2.setVisibility(View.VISIBLE);
                    holder.mTextLine2.setText(mediaNode.mediaData.artist);
                }
                // The song count line replaces "[NUMBER]" in the resource string with the item
                // count, so 12 tracks give that string with 12; mediahome and third-party rows
                // hide it.
                if (mediaNode.isMediahome() || mediaNode.isThirdPartyMediaServer()) {
                    holder.mTextLine3.setVisibility(View.GONE);
                } else {
                    int count = mediaNode.mediaData.count;
                    String line3 = getResources().getString(R.string.number_songs);
                    line3 = line3.replace("[NUMBER]", "" + count);
                    holder.mTextLine3.setText(line3);
                }
                if (isSelectMode) {
                    GroupItem groupItem;
                    if (isGroup) {
                        groupItem = listItems.get(position);
                    } else {
                        groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
                    }
                    if (sectionListViewSelectableManager.isSelected(groupItem)) {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_selected));
                    } else {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_unselected));
                    }
                } else {
                    holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));
                    // The album lock applies to OTG storage from local position 9 onward.
                    if (node.isFromOTGStorage() && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                            && position >= 9
                            && !Configuration.NSPShowMoreAds
                            && !GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.mipmap.lock));
                    }
                }
            } else if (showType == MediaNode.ShowType.Folder || showType == MediaNode.ShowType.PersonGroup) {
                // A recycled view is reused only if its holder came from the folder layout; any
                // other view is inflated anew.
                if (convertView == null || convertView.getTag() == null || ((ViewHolder) convertView.getTag()).isFolder == false) {
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.fragment_listview_folder, parent, false);
                    holder.mImageView = view.findViewById(R.id.imgThumbnail);
                    // Movie and TV thumbnails are fit-centered; this is set only when the view is
                    // created.
                    if (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie ||
                            mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
                        holder.mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    holder.mTextLine1 = view.findViewById(R.id.txtTitle);
                    holder.imgArrowIcon = (ImageView) view.findViewById(R.id.arrowIcon);
                    holder.mImageView.setImageResource(0);
                    holder.isFolder = true;
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                }

                // The arrow may have been hidden by another row bound to this recycled view, so it
                // is shown again on every bind.
                holder.imgArrowIcon.setVisibility(View.VISIBLE);
                if (showType == MediaNode.ShowType.Folder) {
                    holder.mImageView.setImageResource(R.drawable.tableview_folder);
                } else if (showType == MediaNode.ShowType.PersonGroup) {
                    holder.mImageView.setImageResource(R.drawable.tableview_groups);
                }

                String line1 = mediaNode.mediaData.title;
                holder.mTextLine1.setText(line1);
                holder.mTextLine1.setTextColor(getResources().getColor(R.color.textViewColorReverse2));

                // Selection icons appear only on Folder rows in folder browsing; every other row
                // here shows the arrow.
                if (showType == MediaNode.ShowType.Folder && node.isBrowser4Folder()) {
                    if (isSelectMode) {
                        GroupItem groupItem;
                        if (isGroup) {
                            groupItem = listItems.get(position);
                        } else {
                            groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
                        }
                        if (sectionListViewSelectableManager.isSelected(groupItem)) {
                            holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_selected));
                        } else {
                            holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_unselected));
                        }
                    } else {
                        holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));
                    }
                } else {
                    holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));
                }

                // From position 10 onward an unpaid third-party server shows a lock in place of
                // the arrow.
                if (node.isThirdPartyMediaServer()
                        && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                        && position >= 10
                        && !Configuration.NSPShowMoreAds
                        && !GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                    //out of quota
                    holder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.mipmap.lock));
                }
            } else {
                // A recycled view is reused only if its holder is not a folder holder.
                if (convertView == null || convertView.getTag() == null || ((ViewHolder) convertView.getTag()).isFolder == true) {
                    holder = new ViewHolder();
                    view = inflater.inflate(R.layout.fragment_listview_media, parent, false);
                    holder.mImageView = view.findViewById(R.id.imgThumbnail);
                    holder.mTextLine1 = view.findViewById(R.id.txtLine1);
                    holder.mTextLine2 = view.findViewById(R.id.txtLine2);
                    holder.imgCheckBox = (ImageView) view.findViewById(R.id.imgCheckBox);
                    holder.mImageView.setImageResource(0);
                    view.setTag(holder);
                } else {
                    view = convertView;
                    holder = (ViewHolder) view.getTag();
                    // Rotation is reset on reuse so an earlier row's rotation does not carry over
                    // to this thumbnail.
                    holder.mImageView.setRotation(0.0F);
                }
                // The checkbox is visible only in select mode; the row is found the same way as in
                // the other branches.
                if (isSelectMode) {
                    holder.imgCheckBox.setVisibility(View.VISIBLE);
                    if (isGroup) {
                        GroupItem groupItem = listItems.get(position);
                        if (sectionListViewSelectableManager.isSelected(groupItem)) {
                            holder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_selected);
                        } else {
                            holder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_unselected);
                        }
                    } else {
                        GroupItem groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
                        if (sectionListViewSelectableManager.isSelected(groupItem)) {
                            holder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_selected);
                        } else {
                            holder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_unselected);
                        }
                    }
                } else {
                    holder.imgCheckBox.setVisibility(View.GONE);
                }
                // The scale type is set on every bind, because a recycled image view keeps
                // whatever the previous row set.
                if (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie ||
                        mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
                    holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }

                mediaNode.setThumbnail(holder.mImageView, mRootSourceType);

                holder.mTextLine1.setText(mediaNode.mediaData.title);
                // The second line stays hidden for mediahome items, Media rows and third-party
                // items; otherwise it shows the artist.
                if (mediaNode.isMediahome() || showType == MediaNode.ShowType.Media || mediaNode.isThirdPartyMediaServer()) {
                    holder.mTextLine2.setVisibility(View.GONE);
                } else {
                    holder.mTextLine2.setText(mediaNode.mediaData.artist);
                }
                // The lock replaces the checkbox image and makes it visible even outside select
                // mode.
                if (node.isThirdPartyMediaServer()
                        && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                        && position >= 10
                        && !Configuration.NSPShowMoreAds
                        && !GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                    //out of quota
                    holder.imgCheckBox.setBackgroundResource(R.mipmap.lock);
                    holder.imgCheckBox.setVisibility(View.VISIBLE);
                }
            }
            return view;
        }
    }

    /**
     * Handles the modal multi-choice ActionMode. Selection is kept in
     * SectionListViewSelectableManager rather than in the ListView's checks, and the custom
     * action-bar view shows the selected count.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        private View mMultiSelectActionBarView;
        private TextView mSelectedCount;


        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            try {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.multi_select_menu, menu);

                // The action-bar view is inflated once per callback and reused by later modes.
                if (mMultiSelectActionBarView == null) {
                    mMultiSelectActionBarView = LayoutInflater.from(getActivity())
                            .inflate(R.layout.list_multi_select_actionbar, null);
                    mSelectedCount = (TextView) mMultiSelectActionBarView
                            .findViewById(R.id.title);
                }

                mode.setCustomView(mMultiSelectActionBarView);

                // The tab host is switched to select state here and back in onDestroyActionMode.
                if (getActivity() instanceof MediaHomeActivity) {
                    ((MediaHomeActivity) getActivity()).updateTabHost(true);
                }

                // Every new mode starts with an empty selection.
                sectionListViewSelectableManager.clear();
            } catch (NoClassDefFoundError ex) {
                // ignored
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            try {
                // Set here, so rows switch to selection icons from the first prepare onward.
                isSelectMode = true;
                // Only when onCreateActionMode did not produce a view is one inflated here.
                if (mMultiSelectActionBarView == null) {
                    ViewGroup v = (ViewGroup) LayoutInflater.from(getActivity())
                            .inflate(R.layout.list_multi_select_actionbar, null);
                    mode.setCustomView(v);
                    mSelectedCount = (TextView) v.findViewById(R.id.title);
                }
            } catch (NoClassDefFoundError ex) {
                // ignored
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_play:
                    // Each selected GroupItem is matched by identity against every adapter
                    // position and its index without headers stored, in selection order; realIndex
                    // is the adapter position of the first match.
                    final int countP = sectionListViewSelectableManager.selectedCount();
                    if (countP > 0) {
                        int[] positions = new int[countP];
                        int count = listWithSectionAdapter.getCount();
                        int p = 0;
                        int realIndex = 0;
                        for (GroupItem groupItem : sectionListViewSelectableManager.getSelectedIndexs()) {
                            for (int i = 0; i < count; i++) {
                                Object oo = listWithSectionAdapter.getItem(i);
                                if (oo != null && oo == groupItem) {
                                    positions[p++] = listWithSectionAdapter.indexExceptionSection(i);
                                    if (p == 1) {
                                        realIndex = i;
                                    }
                                }
                            }
                        }
                        if (countP > 0) {
                            if (mode != null) {
                                // Finishing the mode runs onDestroyActionMode, which clears only
                                // the ListView's checks, so the selection manager still holds the
                                // items that PlayListMakerTask reads.
                                mode.finish();
                            }
                            startToPreviewItem(realIndex, positions);
                        }
                    }
                    break;
                case R.id.action_select:
                    // In folder browsing this acts as a select-all toggle. It counts every file or
                    // Folder, Artist, Album and Genre entry and deselects when all of them are
                    // already selected.
                    if (node.isBrowser4Folder()) {
                        int folderTotalSize = 0;
                        for (Adapter adapter : listWithSectionAdapter.allAdapters()) {
                            int count = adapter.getCount();
                            for (int i = 0; i < count; i++) {
                                GroupItem groupItem = (GroupItem) adapter.getItem(i);

                                MediaNode.ShowType showType = node.getShowType();
                                if (node.isBrowser4Folder()) {
                                    showType = groupItem.node.getShowType();
                                }
                                if (!groupItem.node.isContainer() || showType == MediaNode.ShowType.Folder || showType == MediaNode.ShowType.Artist
                                        || showType == MediaNode.ShowType.Album || showType == MediaNode.ShowType.Genre) {
                                    folderTotalSize += 1;
                                }
                            }
                        }
                        if (folderTotalSize == sectionListViewSelectableManager.selectedCount()) {
                            unSelectedAll();
                        } else {
                            selectedAll();
                        }
                        break;
                    }

                    // Outside folder browsing, a full selection is cleared and anything less
                    // selects all.
                    if (listWithSectionAdapter.getCountExceptSection() == sectionListViewSelectableManager.selectedCount()) {
                        unSelectedAll();
                    } else {
                        // With exactly 10 selected on an unpaid third-party server, the button
                        // clears the selection unless a 24-hour reward is active, in which case it
                        // selects all.
                        if (node.isThirdPartyMediaServer()
                                && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                                && (sectionListViewSelectableManager.selectedCount() == 10)
                                && !Configuration.NSPShowMoreAds) {
                            //out of quota
                            if (!GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                                unSelectedAll();
                            } else {
                                selectedAll();
                            }
                        } else {
                            selectedAll();
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Only the ListView's checks are cleared; the selection manager keeps its items until
            // the next mode or preview clears it.
            isSelectMode = false;

            if (getActivity() instanceof MediaHomeActivity) {
                ((MediaHomeActivity) getActivity()).updateTabHost(false);
            }
            listView.clearChoices();
        }

        /**
         * The ListView's checked flag is not used; the tapped row's selection is toggled in the
         * manager. Header positions give null and are ignored; for unpaid third-party servers
         * position 10 onward only refreshes the count.
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            GroupItem groupItem = (GroupItem) listWithSectionAdapter.getItem(position);
            if (groupItem == null) {
                return;
            }

            // Only the first 10 items can be selected
            if (node.isThirdPartyMediaServer()
                    && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()
                    && (position >= 10)
                    && !Configuration.NSPShowMoreAds
                    && !GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                updateSeletedCount();
                return;
            }
            MediaNode.ShowType showType = node.getShowType();
            if (node.isBrowser4Folder()) {
                showType = groupItem.node.getShowType();
            }
            // Files, or Folder, Artist, Album and Genre rows, can be toggled; SMB server
            // containers cannot.
            if (!groupItem.node.isContainer() || showType == MediaNode.ShowType.Folder
                    || showType == MediaNode.ShowType.Artist || showType == MediaNode.ShowType.Album || showType == MediaNode.ShowType.Genre) {
                if (!groupItem.node.isContainer() || !groupItem.node.isSmbServer()) {
                    sectionListViewSelectableManager.toggle(groupItem);
                }
            }

            updateSeletedCount();
            listView.getCheckedItemCount();

            // invalidate runs onPrepareActionMode again, and the data change redraws the selection
            // icons.
            mode.invalidate();
            listWithSectionAdapter.notifyDataSetChanged();
        }

        /**
         * Writes the count into the "[NUMBER]" placeholder, so 3 selected items show that string
         * with 3; mSelectedCount must have been set by create or prepare.
         */
        public void updateSeletedCount() {
            final int count = sectionListViewSelectableManager.selectedCount();
            String txt = getResources().getString(R.string.number_items_selected);
            txt = txt.replace("[NUMBER]", Integer.toString(count));
            mSelectedCount.setText(txt);
        }
    }

    /**
     * Builds a playlist from the current selection off the main thread: a progress dialog shows
     * while it runs, and the result goes to the callback in onPostExecute. The fragment is held
     * weakly, so a fragment gone before the work starts yields an empty list.
     */
    private static class PlayListMakerTask extends AsyncTask<String, Integer, ArrayList<MediaNode>> {
        /**
         * Filled by doInBackground and by node load callbacks.
         */
        ArrayList<MediaNode> mPlaylist = new ArrayList<MediaNode>();
        private ProgressDialog mProgressDialog;
        private WeakReference<ListViewFragment> fragmentWeakReference;
        private LoaderCallback callback;

        public PlayListMakerTask(ListViewFragment fragment, LoaderCallback callback) {
            fragmentWeakReference = new WeakReference<>(fragment);
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {
            // A dialog is shown only when none is already showing and the fragment still exists.
            if (mProgressDialog == null || !mProgressDialog.isShowing()) {
                ListViewFragment fragment = fragmentWeakReference.get();
                if (fragment != null) {
                    mProgressDialog = ProgressDialog.show(fragment.getActivity(),
                            "", "Please wait...", true, false);
                }
            }
        }

        @Override
        protected ArrayList<MediaNode> doInBackground(String... params) {
            ListViewFragment fragment = fragmentWeakReference.get();
            if (fragment != null && fragment.getSectionListViewSelectableManager() != null) {
                List<GroupItem> selectedIndexs = fragment.getSectionListViewSelectableManager().getSelectedIndexs();
                // The current node's show type decides how each selected item is expanded.
                MediaNode.ShowType showType = fragment.getCurrentNode().getShowType();
                for (final GroupItem gi : selectedIndexs) {
                    if (gi.node != null) {
                        if (showType == MediaNode.ShowType.Artist || showType == MediaNode.ShowType.Album
                                || showType == MediaNode.ShowType.Genre) {
                            // For Artist, Album and Genre views the children are appended inside
                            // the load callback, and doInBackground waits up to 15 seconds for that
                            // load to finish or fail before moving on.
                            final CountDownLatch latch = new CountDownLatch(1);
                            gi.node.load(new MediaNode.LoadedCallback() {
                                @Override
                                public void onLoaded(MediaNode mediaNode) {
                                    for (MediaNode child : gi.node.children) {
                                        if (child != null) {
                                            mPlaylist.add(child);
                                        }
                                    }
                                    latch.countDown();
                                }

                                @Override
                                public void onFailed(Exception e) {
                                    latch.countDown();
                                }
                            });
                            try {
                                // await returns after 15 seconds even if neither callback has run,
                                // and the loop moves on to the next item.
                                latch.await(15, TimeUnit.SECONDS);
                            } catch (InterruptedException e) {
                                // The interrupt flag is set again so code later on this thread can
                                // still see it.
                                Thread.currentThread().interrupt();
                            }
                        } else {
                            // Other views walk the children the selected item already holds,
                            // without loading.
                            reverseMediaNode(gi.node);
                        }
                    }
                }
            }

            return mPlaylist;
        }

        /**
         * Depth-first walk that appends every non-container in child order; a container with a
         * null children list adds nothing.
         */
        private void reverseMediaNode(MediaNode mediaNode) {
            if (mediaNode != null) {
                if (mediaNode.isContainer()) {
                    if (mediaNode.children != null) {
                        for (MediaNode subNode : mediaNode.children) {
                            reverseMediaNode(subNode);
                        }
                    }
                } else {
                    mPlaylist.add(mediaNode);
                }
            }
        }

        @Override
        protected void onPostExecute(ArrayList<MediaNode> mediaNodes) {
            super.onPostExecute(mediaNodes);
            // A dismiss failure is printed and ignored, so the callback still gets the list.
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (callback != null) {
                callback.onLoaded(mediaNodes);
            }
        }

        /**
         * Receives the finished playlist on the main thread.
         */
        public static abstract class LoaderCallback {
            public abstract void onLoaded(ArrayList<MediaNode> mediaNodes);
        }
    }

    /**
     * Ordered list of selected rows compared by identity. Insertion order is the order of the
     * positions array and of the playlist PlayListMakerTask builds.
     */
    private class SectionListViewSelectableManager {
        private List<GroupItem> selectedIndexs = new ArrayList<>();

        public SectionListViewSelectableManager() {

        }

        /**
         * Linear scan by reference, run for each row drawn in select mode.
         */
        public boolean isSelected(GroupItem groupItem) {
            for (GroupItem i : selectedIndexs) {
                if (i == groupItem) {
                    return true;
                }
            }
            return false;
        }

        /**
         * No duplicate check; selectedAll clears the list before adding.
         */
        public void add(GroupItem groupItem) {
            selectedIndexs.add(groupItem);
        }

        /**
         * Removes the first identical entry or appends the item. Returning right after remove
         * stops the for-each loop before it would continue over the changed list and throw
         * ConcurrentModificationException.
         */
        public void toggle(GroupItem groupItem) {
            for (GroupItem i : selectedIndexs) {
                if (i == groupItem) {
                    selectedIndexs.remove(i);
                    return;
                }
            }
            selectedIndexs.add(groupItem);
        }

        public void clear() {
            selectedIndexs.clear();
        }

        public int selectedCount() {
            return selectedIndexs.size();
        }

        /**
         * Returns the live list, which PlayListMakerTask iterates on its background thread.
         */
        public List<GroupItem> getSelectedIndexs() {
            return selectedIndexs;
        }
    }
}
