/*
 * Shows the children of one MediaNode in a sectioned ListView, lets the user multi-select rows,
 * and hands a playlist to MediaPreviewActivity. onCreate restores the node and root source type
 * from saved state or arguments and builds the adapters. onCreateView wires the list, scroll and
 * pull-to-refresh listeners, then posts the first loadContent. loadContent either builds a
 * breadcrumb-plus-folder view through updateDeviceStorageContent, or loads the node and wraps its
 * children in GroupItems. Each section gets its own ListViewAdapter inside a
 * ListWithSectionAdapter, and ModeCallback, every getView and PlayListMakerTask share one
 * SectionListViewSelectableManager. For third-party media servers, unless all features are
 * allowed, a 24-hour reward is active or Configuration.NSPShowMoreAds is set, rows from about the
 * tenth onward are locked.
 */
package com.obtazo.nmh.streamingapp.mediahome;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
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

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.commonandroid.Configuration;
import com.obtazo.nmh.billing.InAppBillingStateManager;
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
import java.util.List;

import org.apache.log4j.Logger;

public class ListViewFragment extends Fragment {
    private static Logger Log4j = Logger.getLogger(ListViewFragment.class);
    private static final String ID = GridViewFragment.class.getSimpleName();
    /**
     * Adapter actually attached to listView; every position handed to click, check and preview
     * code indexes into it, section rows included, and indexExceptionSection converts such a
     * position into a section-free index.
     */
    private ListWithSectionAdapter listWithSectionAdapter;
    /**
     * Set from getGroupItems, which always returns a one-element placeholder list, so in
     * loadContent its non-null state only marks that the sections have already been built once.
     */
    private List<GroupItem> groupItems;
    private ListView listView;
    /**
     * Standalone ListViewAdapter made in onCreate without content; listView shows
     * listWithSectionAdapter instead, and this one is only notified in onResume.
     */
    private ListViewAdapter adapter;
    private View loading;
    /**
     * True from onPrepareActionMode until onDestroyActionMode; getView then draws selection icons
     * instead of arrows, and onItemClick ignores taps.
     */
    private boolean isSelectMode = false;
    /**
     * Set in onPause when the node had not finished loading; onResume then clears it and forces a
     * reload.
     */
    private boolean mLoadCancelled = false;
    private LayoutInflater inflater;
    private ModeCallback mCallback;
    /**
     * When true, each child of node is itself a group whose children form one titled section;
     * decided in onCreate from isHeaderGridview and forced off for local folder browsing.
     */
    protected boolean isGroup = false;
    /**
     * Weak reference to the host's navigation listener, used to open sub-folders, report the title
     * and pop breadcrumb levels; each use checks for a cleared reference.
     */
    private WeakReference<FragmentChangedInterface> fragmentChangedInterfaceWeakReference;
    private HorizontalScrollView pathScrollView;
    private LinearLayout pathLayout;
    private Toolbar toolbar;
    /**
     * Container whose children are listed; restored in onCreate and written back in
     * onSaveInstanceState, and it stays null when neither a saved state nor arguments exist.
     */
    protected MediaNode node;


    /**
     * Assigned in onCreateView after the first load is posted; the scroll listener enables it only
     * when the list sits exactly at its top.
     */
    private MultiSwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Background task that turns the selected rows into a flat playlist: onPreExecute shows a
     * progress dialog, doInBackground collects nodes into mPlaylist, and onPostExecute dismisses
     * the dialog and passes the list to the callback on the main thread.
     */
    private static class PlayListMakerTask extends AsyncTask<String, Integer, ArrayList<MediaNode>> {
        private WeakReference<ListViewFragment> fragmentWeakReference;
        private ProgressDialog mProgressDialog;
        /**
         * Filled by doInBackground and returned as the task result; the same list object reaches
         * LoaderCallback.onLoaded.
         */
        ArrayList<MediaNode> mPlaylist = new ArrayList<MediaNode>();

        public static abstract class LoaderCallback {
            public abstract void onLoaded(ArrayList<MediaNode> playList);
        }

        /**
         * Receives the finished playlist in onPostExecute; a null callback means the result is
         * dropped.
         */
        private LoaderCallback callback;

        public PlayListMakerTask(ListViewFragment fragment, LoaderCallback callback) {
            this.fragmentWeakReference = new WeakReference<ListViewFragment>(fragment);
            this.callback = callback;
        }

        /**
         * Depth-first walk that appends only leaves, in child order; containers whose children are
         * null contribute nothing, and a null node is skipped.
         */
        private void reverseMediaNode(MediaNode mNode) {
            if (mNode != null) {
                if (mNode.isContainer()) {
                    if (mNode.children != null) {
                        for (MediaNode node : mNode.children) {
                            reverseMediaNode(node);
                        }
                    }
                } else {
                    mPlaylist.add(mNode);
                }
            }
        }

        @Override
        protected ArrayList<MediaNode> doInBackground(String... params) {

            // Only a weak reference is held, so a destroyed fragment yields an empty playlist
            // instead of keeping the fragment alive.
            ListViewFragment fragment = fragmentWeakReference.get();
            if (fragment != null && fragment.getSectionListViewSelectableManager() != null) {
                final List<GroupItem> selectedItems = fragment.getSectionListViewSelectableManager().getSelectedIndexs();
                // The current node's show type picks the strategy: for Artist, Album or Genre
                // lists each selected node is loaded and its direct children are taken; otherwise
                // reverseMediaNode collects every leaf below the selected node.
                MediaNode.ShowType showType = fragment.getCurrentNode().getShowType();
                for (final GroupItem gi : selectedItems) {
                    if (gi.node != null) {
                        if (showType == MediaNode.ShowType.Artist ||
                                showType == MediaNode.ShowType.Album ||
                                showType == MediaNode.ShowType.Genre) {
                            // Children are appended from inside the load callback, one level deep
                            // and skipping nulls, so nested containers under an artist or album
                            // are added as they are, not expanded.
                            gi.node.load(new MediaNode.LoadedCallback() {
                                @Override
                                public void onLoaded(MediaNode sender) {
                                    for (MediaNode node : gi.node.children) {
                                        if (node != null) {
                                            mPlaylist.add(node);
                                        }
                                    }
                                }
                            });
                        } else {
                            reverseMediaNode(gi.node);
                        }
                    }
                }
            }
            return mPlaylist;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaNode> container) {
            // Runs on the main thread; dismissing can throw once the hosting window is gone, which
            // is caught so the callback still runs.
            super.onPostExecute(container);
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (callback != null) {
                callback.onLoaded(container);
            }
        }

        @Override
        protected void onPreExecute() {
            // Shows an indeterminate, non-cancelable dialog on the fragment's activity; if the
            // fragment is already gone no dialog is shown and onPostExecute skips the dismiss.
            if (mProgressDialog == null || (!mProgressDialog.isShowing())) {
                ListViewFragment fragment = fragmentWeakReference.get();
                if (fragment != null) {
                    mProgressDialog = ProgressDialog.show(fragment.getLifecycleActivity(), "", "Please wait...", true, false);
                }
            }
        }
    }

    /**
     * Ordered selection list keyed by object identity (==), not equals; insertion order matters
     * because action_play turns it into checked indexes in that order.
     */
    private class SectionListViewSelectableManager {
        private List<GroupItem> selectedIndexs = new ArrayList<GroupItem>();

        public SectionListViewSelectableManager() {
        }

        /**
         * No duplicate check; only selectedAll calls it, right after clearing.
         */
        public void add(GroupItem item) {
            selectedIndexs.add(item);
        }

        /**
         * Removes the first identical entry or appends the item; returning right after the remove
         * keeps the enhanced for loop from continuing over a modified list.
         */
        public void toggle(GroupItem item) {
            for (GroupItem groupItem : selectedIndexs) {
                if (groupItem == item) {
                    selectedIndexs.remove(groupItem);
                    return;
                }
            }
            selectedIndexs.add(item);
        }

        /**
         * Returns the live list, not a copy, so callers see later toggles and clears.
         */
        public List<GroupItem> getSelectedIndexs() {
            return selectedIndexs;
        }

        public void clear() {
            selectedIndexs.clear();
        }

        public int selectedCount() {
            return selectedIndexs.size();
        }

        /**
         * Linear identity scan, run for each bound row, so drawing cost grows with the selection
         * size.
         */
        public boolean isSelected(GroupItem item) {
            for (GroupItem groupItem : selectedIndexs) {
                if (groupItem == item)
                    return true;
            }
            return false;
        }
    }

    /**
     * Single selection store shared by ModeCallback, every section adapter's getView and
     * PlayListMakerTask.
     */
    private SectionListViewSelectableManager sectionListViewSelectableManager = new SectionListViewSelectableManager();

    public SectionListViewSelectableManager getSectionListViewSelectableManager() {
        return sectionListViewSelectableManager;
    }

    /**
     * Stored as an enum ordinal under "RootSource"; it drives thumbnail scaling, whether local
     * photo, video and music lists are selectable, and the value passed to MediaViewActivity.
     */
    private MediaNode.MediaItemsRootSourceType mRootSourceType;
    /**
     * Set only by the first posted load in onCreateView; loadContent logs the time elapsed since
     * then.
     */
    private long mLogStartTime;

    /**
     * Android recreates fragments through a public no-argument constructor, so state comes from
     * arguments or the saved bundle in onCreate.
     */
    public ListViewFragment() {
    }

    /**
     * Listener for CHOICE_MODE_MULTIPLE_MODAL; it keeps its own GroupItem selection instead of
     * relying on the list view's checked positions, and filters out containers that cannot be
     * selected.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {
        private View mMultiSelectActionBarView;
        private TextView mSelectedCount;

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // action_select toggles between select-all and deselect-all by comparing the
            // selectable row count with the current selection size.
            switch (item.getItemId()) {
                case R.id.action_select:
                    int numberOfItems = 0;
                    // In folder browsing, only selectable rows are counted: files and folder,
                    // artist, album and genre containers, but not other containers. When all of
                    // them are selected, the button acts as "deselect all".
                    if (node.isBrowser4Folder()) {
                        // Counts selectable rows across every section with the same filter that
                        // selectedAll uses, so a full selection matches exactly; e.g. 3 folders
                        // and 4 files in folder browsing count as 7.
                        for (Adapter adapter : listWithSectionAdapter.allAdapters()) {
                            int adapterCount = adapter.getCount();
                            for (int i = 0; i < adapterCount; i++) {
                                GroupItem item1 = (GroupItem) adapter.getItem(i);
                                MediaNode.ShowType showType = node.getShowType();
                                if (node.isBrowser4Folder()) {
                                    showType = item1.node.getShowType();
                                }

                                if (item1.node.isContainer() && showType != MediaNode.ShowType.Folder && showType != MediaNode.ShowType.Artist
                                        && showType != MediaNode.ShowType.Album && showType != MediaNode.ShowType.Genre) {
                                    continue;
                                }
                                numberOfItems++;
                            }
                        }
                        // If every selectable row is already selected, the button clears the
                        // selection; with 7 selectable rows and 7 selected, nothing else runs.
                        if (numberOfItems == sectionListViewSelectableManager.selectedCount()) {
                            unSelectedAll();
                            break;
                        }

                        selectedAll();
                    } else {
                        // Outside folder browsing every row except section headers counts, so 20
                        // rows in two sections with 20 selected means deselect.
                        if (listWithSectionAdapter.getCountExceptSection() == sectionListViewSelectableManager.selectedCount()) {
                            unSelectedAll();
                            break;
                        }

                        // Under the third-party lock selectedAll stops at 10 items, so a selection
                        // of exactly 10 looks full: with a reward active it selects all again,
                        // otherwise the button clears it.
                        if (node.isThirdPartyMediaServer() &&
                                !InAppBillingStateManager.getInstance().isAllFeaturesAllowed() &&
                                sectionListViewSelectableManager.selectedCount() == 10 && !Configuration.NSPShowMoreAds) {
                            if (GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                                selectedAll();
                                break;
                            }
                            unSelectedAll();
                            break;
                        }

                        selectedAll();
                        break;
                    }
                    break;
                // Plays the selection: each selected item is located by scanning all rows, giving
                // its section-free index and, for the first one, its raw row position.
                case R.id.action_play:
                    int selectedCount = sectionListViewSelectableManager.selectedCount();
                    if (selectedCount > 0) {
                        // Sized to the selection count, with entries in selection order rather
                        // than list order; an item not found in the adapter leaves a trailing 0.
                        int[] checkedIdxs = new int[selectedCount];
                        int indexExceptSection = 0;
                        int startPosition = 0;
                        int realIndex = 0;
                        int adapterCount = listWithSectionAdapter.getCount();
                        for (GroupItem groupItem : sectionListViewSelectableManager.getSelectedIndexs()) {
                            // Identity scan of every row for each selected item, so the cost is
                            // selected count times row count.
                            for (int i = 0; i < adapterCount; i++) {
                                Object object = listWithSectionAdapter.getItem(i);
                                if (object != null && object == groupItem) {
                                    indexExceptSection = listWithSectionAdapter.indexExceptionSection(i);
                                    checkedIdxs[realIndex] = indexExceptSection;
                                    // startPosition is the row of the first item in selection
                                    // order, used by startToPreviewItem for its null-node and
                                    // detached checks.
                                    if (realIndex == 0) {
                                        startPosition = i;
                                    }
                                    realIndex++;
                                }
                            }
                        }

                        if (checkedIdxs.length > 0) {

                            // Ends the action mode before launching; onDestroyActionMode then
                            // resets isSelectMode and clears the list view's checks.
                            if (mode != null) {
                                mode.finish();
                            }

                            // A non-null checked array makes startToPreviewItem build the playlist
                            // through PlayListMakerTask instead of from all children.
                            startToPreviewItem(startPosition, checkedIdxs);
                        }
                    }
                    break;

            }
            // Returning true marks every click as handled, including ids not matched above.
            return true;

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            try {
                MenuInflater inflater = getLifecycleActivity().getMenuInflater();
                inflater.inflate(R.menu.multi_select_menu, menu);

                if (mMultiSelectActionBarView == null) {
                    mMultiSelectActionBarView = LayoutInflater.from(ListViewFragment.this.getLifecycleActivity()).inflate(R.layout.list_multi_select_actionbar, null);
                    mSelectedCount = (TextView) mMultiSelectActionBarView.findViewById(R.id.title);
                }

                mode.setCustomView(mMultiSelectActionBarView);

                if (getLifecycleActivity() instanceof MediaHomeActivity) {
                    ((MediaHomeActivity) getLifecycleActivity()).updateTabHost(true);
                }
                sectionListViewSelectableManager.clear();
            } catch (NoClassDefFoundError error) {
            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaves select mode, restores the tab host and clears the list view's checks; the
            // GroupItem selection itself is cleared on the paths that start a mode or play.
            isSelectMode = false;
            if (getLifecycleActivity() instanceof MediaHomeActivity) {
                ((MediaHomeActivity) getLifecycleActivity()).updateTabHost(false);
            }
            listView.clearChoices();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            GroupItem item = (GroupItem) listWithSectionAdapter.getItem(position);
            if (item == null)
                return;

            // A locked row (position 10 or later, no reward) is not toggled; only the count label
            // is refreshed.
            if (node.isThirdPartyMediaServer() &&
                    !InAppBillingStateManager.getInstance().isAllFeaturesAllowed() &&
                    position >= 10 && !Configuration.NSPShowMoreAds) {
                if (!GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                    updateSeletedCount();
                    return;
                }
            }

            // In folder browsing each row's own show type decides, because folders and files are
            // mixed; otherwise the parent's type applies to every row.
            MediaNode.ShowType showType = node.getShowType();
            if (node.isBrowser4Folder()) {
                showType = item.node.getShowType();
            }
            // Containers toggle only when the type is Folder, Artist, Album or Genre; leaves
            // always toggle. E.g. a PersonGroup container is ignored while a photo file toggles.
            if (item.node.isContainer()) {
                if (showType == MediaNode.ShowType.Folder || showType == MediaNode.ShowType.Artist ||
                        showType == MediaNode.ShowType.Album ||
                        showType == MediaNode.ShowType.Genre)
                    sectionListViewSelectableManager.toggle(item);
            } else {
                sectionListViewSelectableManager.toggle(item);
            }
            updateSeletedCount();

            listView.getCheckedItemCount();

            // invalidate re-runs onPrepareActionMode, and the adapter notify redraws every row so
            // its selection icon matches the new state.
            mode.invalidate();
            listWithSectionAdapter.notifyDataSetChanged();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            try {
                isSelectMode = true;
                if (mMultiSelectActionBarView == null) {
                    ViewGroup customView = (ViewGroup) LayoutInflater.from(ListViewFragment.this.getLifecycleActivity()).inflate(R.layout.list_multi_select_actionbar, null);
                    mode.setCustomView(customView);
                    mSelectedCount = (TextView) customView.findViewById(R.id.title);
                }
            } catch (NoClassDefFoundError error) {
            }

            return true;
        }

        /**
         * Replaces the [NUMBER] token in the string resource with the selection size, e.g. 3 gives
         * that text with 3 in its place; mSelectedCount must already be set by the action mode
         * callbacks.
         */
        public void updateSeletedCount() {
            Resources resources = getResources();
            String selectItems = resources.getString(R.string.number_items_selected);
            selectItems = selectItems.replace("[NUMBER]", Integer.toString(sectionListViewSelectableManager.selectedCount()));
            mSelectedCount.setText(selectItems);
        }
    }

    /**
     * Adds one tappable breadcrumb entry; its tag is how many levels PathClickListener pops, and
     * margins are 10 px left and right with wrapped size.
     */
    private void addTextview(String text, int index) {
        TextView pathText = getTextView();
        pathText.setText(text);
        pathText.setTextColor(getResources().getColor(R.color.text_color_title_listview));
        pathText.setOnClickListener(new PathClickListener());
        pathText.setTag(index);
        LinearLayout.LayoutParams ltxt = GetLayoutParams(10, 10, 0, 0);
        pathLayout.addView(pathText, ltxt);
    }


    /**
     * Builds a one-line sans-serif label whose size is taken in pixels from the dimension
     * resource.
     */
    private TextView getTextView() {
        TextView txt = new TextView(getLifecycleActivity());
        txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.settings_text_size_normal));
        txt.setTypeface(Typeface.SANS_SERIF);
        txt.setTextColor(getResources().getColor(R.color.text_color_title_listview));
        txt.setLines(1);
        return txt;
    }

    /**
     * Posts the scroll so it runs after layout has measured the content; the offset is content
     * width minus viewport width, clamped at 0, e.g. 900 minus 600 scrolls 300 px to reveal the
     * last entry. The Handler binds to the calling thread's Looper.
     */
    public static void scrollToBottom(final View scroll, final View inner) {
        Handler mHandler = new Handler();
        mHandler.post(new Runnable() {
            public void run() {
                if (scroll == null || inner == null) {
                    return;
                }
                int offset = inner.getMeasuredWidth() - scroll.getWidth();
                if (offset < 0) {
                    offset = 0;
                }
                scroll.scrollTo(offset, 0);
            }
        });
    }

    /**
     * Selection is allowed when the node says so, or when the root source is local photo, video or
     * music.
     */
    private boolean selectable() {
        if (node.isSelectable())
            return true;

        return mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Local ||
                mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_Local ||
                mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local;
    }

    /**
     * Rebuilds the breadcrumb: a storage label, then " >" and one label per non-empty path part.
     * Tags count the levels to pop: for "Music/Rock" the root gets 2, Music 1, Rock 0.
     */
    private void setPathLink(String[] paths) {
        // getString needs an attached activity, so a detached fragment leaves the breadcrumb as it
        // is.
        if (getLifecycleActivity() == null)
            return;
        pathLayout.removeAllViewsInLayout();
        String displayName = "";
        if (LocalMediaSourceManager.getInst().isSDCard())
            displayName = getString(R.string.device_sdcard);
        else
            displayName = getString(R.string.device_storage);

        displayName = " " + displayName;
        addTextview(displayName, paths == null ? 0 : paths.length);
        // At the storage root only the label and a trailing " >" are shown, with no scrolling.
        if (paths == null || paths.length == 0) {
            TextView icon = getTextView();
            icon.setText(" >");
            pathLayout.addView(icon);
            return;
        }

        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            if (path.length() != 0) {
                TextView icon = getTextView();
                icon.setText(" >");
                pathLayout.addView(icon);

                addTextview(path, paths.length - 1 - i);
            }
        }
        scrollToBottom(pathScrollView, pathLayout);
    }

    /**
     * Margins are in pixels; width and height override WRAP_CONTENT only when width is non-zero,
     * so passing 0 keeps both wrapped.
     */
    protected LinearLayout.LayoutParams GetLayoutParams(int leftMargin, int rightMargin, int width, int height) {
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.leftMargin = leftMargin;
        ll.rightMargin = rightMargin;
        if (width != 0) {
            ll.width = width;
            ll.height = height;
        }

        return ll;
    }

    /**
     * One adapter per section; getView picks one of four row layouts from the resolved show type
     * and reuses a convert view only through its ViewHolder tag.
     */
    public class ListViewAdapter extends BaseAdapter {

        private int mItemHeight = 0;
        private int mNumColumns = 0;
        private List<GroupItem> listItems;


        @Override
        public int getCount() {
            if (listItems != null) {
                return listItems.size();
            }
            return 0;
        }

        @Override
        public Object getItem(int i) {
            // An index past the end returns null instead of throwing.
            if (listItems != null && i < listItems.size())
                return listItems.get(i);

            return null;
        }

        @Override
        public long getItemId(int i) {
            // Row id is the position within this section.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View rowView = view;
            // A single item with a null node is the placeholder for an empty section; it draws as
            // an empty View.
            if (listItems.size() == 1 && listItems.get(0).node == null) {
                return new View(viewGroup.getContext());
            }
            ImageView imgCheckBox = null;
            ImageView imageView = null;
            TextView textLine1 = null;
            TextView textLine2 = null;
            TextView textLine3 = null;
            ImageView arrowView = null;
            MediaNode node = listItems.get(i).node;

            // Show type resolution: the parent's type by default, each row's own type in folder
            // browsing, and for third-party servers the row's type with containers or
            // "storageFolder" items forced to Folder.
            MediaNode.ShowType showType = ListViewFragment.this.node.getShowType();
            if (ListViewFragment.this.node.isBrowser4Folder()) {
                showType = node.getShowType();
            } else if (ListViewFragment.this.node.isThirdPartyMediaServer()) {
                showType = node.getShowType();
                if (node.mediaData.type == ItemType.Container || node.mediaData.clazz.equalsIgnoreCase("storageFolder")) {
                    showType = MediaNode.ShowType.Folder;
                }
            }
            // Artist and Genre rows share one layout with a single text line, falling back to the
            // title when the artist or genre text is null or empty.
            if (showType == MediaNode.ShowType.Artist || showType == MediaNode.ShowType.Genre) {
                ViewHolder viewHolder;
                if (view != null && view.getTag() != null) {
                    viewHolder = (ViewHolder) view.getTag();
                } else {
                    viewHolder = new ViewHolder();
                    rowView = inflater.inflate(R.layout.fragment_listview_artist, viewGroup, false);

                    textLine1 = (TextView) rowView.findViewById(R.id.txtTitle);
                    arrowView = (ImageView) rowView.findViewById(R.id.videoIcon);
                    viewHolder.mTextLine1 = textLine1;
                    viewHolder.imgArrowIcon = arrowView;
                    rowView.setTag(viewHolder);
                }

                String text;
                if (showType == MediaNode.ShowType.Artist) {
                    text = node.mediaData.artist;
                } else {
                    text = node.mediaData.genre;
                }
                if (text == null || text.isEmpty())
                    text = node.mediaData.title;
                viewHolder.mTextLine1.setText(text);
                if (isSelectMode) {
                    // In grouped mode the item comes from this section's list; otherwise position
                    // i is looked up in listWithSectionAdapter.
                    final GroupItem item = isGroup ? listItems.get(i) : (GroupItem) listWithSectionAdapter.getItem(i);

                    if (sectionListViewSelectableManager.isSelected(item)) {
                        viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_selected));
                    } else {
                        viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_unselected));
                    }
                } else {
                    viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));
                    // Outside select mode rows at index 9 or later, i.e. from the tenth row, show
                    // a lock instead of the arrow when the third-party lock applies and no reward
                    // is active.
                    if (ListViewFragment.this.node.isThirdPartyMediaServer() &&
                            !InAppBillingStateManager.getInstance().isAllFeaturesAllowed() &&
                            i >= 9 && !Configuration.NSPShowMoreAds) {
                        if (!GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                            viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.mipmap.lock));
                        }
                    }
                }

            } else if (showType == MediaNode.ShowType.Album) {
                ViewHolder viewHolder;
                if (view != null && view.getTag() != null) {
                    viewHolder = (ViewHolder) view.getTag();
                } else {

                    viewHolder = new ViewHolder();
                    rowView = inflater.inflate(R.layout.fragment_listview_album, viewGroup, false);

                    imageView = (ImageView) rowView.findViewById(R.id.imgThumbnail);
                    textLine1 = (TextView) rowView.findViewById(R.id.txtLine1);
                    textLine2 = (TextView) rowView.findViewById(R.id.txtLine2);
                    textLine3 = (TextView) rowView.findViewById(R.id.txtLine3);
                    arrowView = (ImageView) rowView.findViewById(R.id.videoIcon);
                    viewHolder.mImageView = imageView;
                    viewHolder.mTextLine1 = textLine1;
                    viewHolder.mTextLine2 = textLine2;
                    viewHolder.mTextLine3 = textLine3;
                    viewHolder.imgArrowIcon = arrowView;
                    imageView.setImageResource(0);

                    rowView.setTag(viewHolder);
                }

                // The album cover thumbnail is bound through the node using the current root
                // source type.
                listItems.get(i).node.setThumbnail(viewHolder.mImageView, mRootSourceType);
                String albumText = node.mediaData.album;
                if (albumText == null || albumText.isEmpty())
                    albumText = node.mediaData.title;
                viewHolder.mTextLine1.setText(albumText);

                String artistText = node.mediaData.artist;
                // An empty artist hides the second line, so the row shows the album and song count
                // only.
                if (artistText == null || artistText.isEmpty())
                    viewHolder.mTextLine2.setVisibility(View.GONE);
                else {
                    viewHolder.mTextLine2.setVisibility(View.VISIBLE);
                    viewHolder.mTextLine2.setText(node.mediaData.artist);
                }
                // The song count line is hidden for Mediahome and third-party nodes; otherwise
                // [NUMBER] is replaced by mediaData.count, e.g. 12.
                if (node.isMediahome() || node.isThirdPartyMediaServer()) {
                    viewHolder.mTextLine3.setVisibility(View.GONE);
                } else {
                    int count = node.mediaData.count;
                    Resources res = getResources();
                    String songCount = res.getString(R.string.number_songs);
                    songCount = songCount.replace("[NUMBER]", "" + count);
                    viewHolder.mTextLine3.setText(songCount);
                }

                if (isSelectMode) {

                    final GroupItem item = isGroup ? listItems.get(i) : (GroupItem) listWithSectionAdapter.getItem(i);

                    if (sectionListViewSelectableManager.isSelected(item)) {
                        viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_selected));
                    } else {
                        viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_unselected));
                    }
                } else {
                    viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));
                    // Album rows are locked from index 9 when the parent comes from OTG storage,
                    // not from a third-party server.
                    if (ListViewFragment.this.node.isFromOTGStorage() &&
                            !InAppBillingStateManager.getInstance().isAllFeaturesAllowed() &&
                            i >= 9 && !Configuration.NSPShowMoreAds) {
                        if (!GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                            viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.mipmap.lock));
                        }
                    }
                }

            } else if (showType == MediaNode.ShowType.Folder || showType == MediaNode.ShowType.PersonGroup) {
                ViewHolder viewHolder;
                // Folder rows reuse only holders flagged isFolder, so a recycled media row, whose
                // holder lacks the arrow and title fields of this layout, is inflated afresh.
                if (view != null && view.getTag() != null && ((ViewHolder) view.getTag()).isFolder) {
                    viewHolder = (ViewHolder) view.getTag();
                } else {
                    viewHolder = new ViewHolder();
                    rowView = inflater.inflate(R.layout.fragment_listview_folder, viewGroup, false);
                    imageView = (ImageView) rowView.findViewById(R.id.imgThumbnail);
                    // Movie and TV thumbnails are shown whole (FIT_CENTER); other sources keep the
                    // layout's scale type.
                    if (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie ||
                            mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                    textLine1 = (TextView) rowView.findViewById(R.id.txtTitle);
                    arrowView = (ImageView) rowView.findViewById(R.id.arrowIcon);
                    viewHolder.mImageView = imageView;
                    viewHolder.mTextLine1 = textLine1;
                    viewHolder.imgArrowIcon = arrowView;
                    imageView.setImageResource(0);
                    viewHolder.isFolder = true;
                    rowView.setTag(viewHolder);
                }

                // Folder and PersonGroup rows always show the arrow slot, with a folder or group
                // icon as the thumbnail.
                viewHolder.imgArrowIcon.setVisibility(View.VISIBLE);
                if (showType == MediaNode.ShowType.Folder) {
                    viewHolder.mImageView.setImageResource(R.drawable.tableview_folder);
                } else if (showType == MediaNode.ShowType.PersonGroup) {
                    viewHolder.mImageView.setImageResource(R.drawable.tableview_groups);
                }

                viewHolder.mTextLine1.setText(node.mediaData.title);
                // Only folders in folder browsing can be selected, so only they show selected or
                // unselected icons; other folder-like rows keep the arrow.
                if (showType == MediaNode.ShowType.Folder && ListViewFragment.this.node.isBrowser4Folder()) {
                    if (isSelectMode) {

                        final GroupItem item = isGroup ? listItems.get(i) : (GroupItem) listWithSectionAdapter.getItem(i);

                        if (sectionListViewSelectableManager.isSelected(item)) {
                            viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_selected));
                        } else {
                            viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.tableview_selectmode_unselected));
                        }


                    } else {
                        viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));
                    }
                } else {
                    viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.drawable.leftdrawer_setting_arrow));
                }

                // Applied after the arrow or select icon, so from index 10 a lock overrides either
                // one when no reward is active.
                if (ListViewFragment.this.node.isThirdPartyMediaServer() &&
                        !InAppBillingStateManager.getInstance().isAllFeaturesAllowed() &&
                        i >= 10 && !Configuration.NSPShowMoreAds) {
                    if (!GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                        viewHolder.imgArrowIcon.setImageDrawable(getResources().getDrawable(R.mipmap.lock));
                    }
                }

            } else {
                ViewHolder viewHolder;
                // Media rows reuse any holder not flagged isFolder.
                if (view != null && view.getTag() != null && !((ViewHolder) view.getTag()).isFolder) {
                    viewHolder = (ViewHolder) view.getTag();
                } else {
                    viewHolder = new ViewHolder();
                    rowView = inflater.inflate(R.layout.fragment_listview_media, viewGroup, false);
                    imageView = (ImageView) rowView.findViewById(R.id.imgThumbnail);
                    textLine1 = (TextView) rowView.findViewById(R.id.txtLine1);
                    textLine2 = (TextView) rowView.findViewById(R.id.txtLine2);
                    imgCheckBox = (ImageView) rowView.findViewById(R.id.imgCheckBox);
                    viewHolder.mImageView = imageView;
                    viewHolder.mTextLine1 = textLine1;
                    viewHolder.mTextLine2 = textLine2;
                    viewHolder.imgCheckBox = imgCheckBox;
                    imageView.setImageResource(0);
                    rowView.setTag(viewHolder);
                }

                // The checkbox shows the shared selection state; in non-grouped mode the item is
                // looked up in listWithSectionAdapter by position.
                if (isSelectMode) {
                    viewHolder.imgCheckBox.setVisibility(View.VISIBLE);
                    if (isGroup) {
                        GroupItem item = listItems.get(i);
                        if (sectionListViewSelectableManager.isSelected(item)) {
                            viewHolder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_selected);
                        } else {
                            viewHolder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_unselected);
                        }
                    } else {
                        GroupItem item = (GroupItem) listWithSectionAdapter.getItem(i);
                        if (sectionListViewSelectableManager.isSelected(item)) {
                            viewHolder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_selected);
                        } else {
                            viewHolder.imgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_unselected);
                        }
                    }
                } else {
                    viewHolder.imgCheckBox.setVisibility(View.GONE);
                }

                // Scale type is set on every bind because recycled rows may come from another root
                // source: Movie and TV CENTER_INSIDE, others CENTER_CROP.
                if (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie ||
                        mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV) {
                    viewHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                } else {
                    viewHolder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                node.setThumbnail(viewHolder.mImageView, mRootSourceType);
                viewHolder.mTextLine1.setText(node.mediaData.title);
                // The second line is hidden for Mediahome nodes, Media show type and third-party
                // nodes; otherwise it shows the artist.
                if (node.isMediahome() || showType == MediaNode.ShowType.Media || node.isThirdPartyMediaServer()) {
                    viewHolder.mTextLine2.setVisibility(View.GONE);
                } else {
                    viewHolder.mTextLine2.setText(node.mediaData.artist);
                }
                // The lock reuses the checkbox slot and forces it visible, even outside select
                // mode.
                if (ListViewFragment.this.node.isThirdPartyMediaServer() &&
                        !InAppBillingStateManager.getInstance().isAllFeaturesAllowed() &&
                        i >= 10 && !Configuration.NSPShowMoreAds) {
                    if (!GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                        viewHolder.imgCheckBox.setBackgroundResource(R.mipmap.lock);
                        viewHolder.imgCheckBox.setVisibility(View.VISIBLE);
                    }
                }


            }

            return rowView;
        }

        /**
         * isFolder marks holders from the folder layout so getView does not reuse them for media
         * rows, or the reverse.
         */
        public class ViewHolder {
            public ImageView mImageView;
            public ImageView imgCheckBox;
            public ImageView imgArrowIcon;
            public TextView mTextLine1;
            public TextView mTextLine2;
            public TextView mTextLine3;

            public boolean isFolder;
        }

        /**
         * Keeps a reference to the given list; callers notify the section adapter after changing
         * it.
         */
        public void setContent(List<GroupItem> listItems) {
            this.listItems = listItems;
        }


        public ListViewAdapter() {
        }
    }

    /**
     * Row model: node null marks the empty-section placeholder; GroupId is 0 wherever it is set
     * here, and GroupName holds a title.
     */
    protected static class GroupItem {
        public int GroupId;
        public String GroupName;
        public MediaNode node;
    }

    /**
     * Rebuilds the sections of listWithSectionAdapter as a side effect: grouped mode adds one
     * section per child with non-null children, titled by that child; flat mode adds one untitled
     * section of all children.
     */
    private List<GroupItem> getGroupItems() {
        listWithSectionAdapter.clearSection();
        List<GroupItem> GroupItems = new ArrayList<GroupItem>();
        if (node.children != null) {
            if (isGroup) {
                for (MediaNode subNode : node.children) {
                    List<GroupItem> subLsitItem = new ArrayList<GroupItem>();
                    if (subNode.children != null) {
                        for (MediaNode groupNode : subNode.children) {
                            GroupItem groupItem = new GroupItem();
                            groupItem.GroupName = groupNode.mediaData.title;
                            groupItem.node = groupNode;
                            groupItem.GroupId = 0;
                            subLsitItem.add(groupItem);
                        }
                        ListViewAdapter adapter = new ListViewAdapter();
                        adapter.setContent(subLsitItem);
                        listWithSectionAdapter.addSection(subNode.mediaData.title, adapter);
                    }
                }
            } else {
                List<GroupItem> subLsitItem = new ArrayList<GroupItem>();
                for (MediaNode groupNode : node.children) {
                    GroupItem groupItem = new GroupItem();
                    groupItem.GroupName = node.mediaData.title;
                    groupItem.node = groupNode;
                    groupItem.GroupId = 0;
                    subLsitItem.add(groupItem);
                }
                ListViewAdapter adapter = new ListViewAdapter();
                adapter.setContent(subLsitItem);
                listWithSectionAdapter.addSection("", adapter);
            }
        }
        // GroupItems never receives the built rows, so it always comes back with one placeholder
        // item.
        if (GroupItems.size() == 0) {
            GroupItem groupItem = new GroupItem();
            groupItem.GroupName = "";
            groupItem.node = null;
            groupItem.GroupId = 0;
            GroupItems.add(groupItem);
        }
        return GroupItems;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            node = MediaNode.loadFrom(savedInstanceState);
            int rootSource = savedInstanceState.getInt("RootSource", 0);
            mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[rootSource];
        } else if (getArguments() != null) {
            node = MediaNode.loadFrom(getArguments());
            int rootSource = getArguments().getInt("RootSource", 0);
            mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[rootSource];
        }

        if (node != null) {
            // Local folder browsing is forced flat, because updateDeviceStorageContent builds a
            // single section.
            isGroup = node.isHeaderGridview();
            if (node.isBrowser4Folder() && LocalMediaSourceManager.getInst().isLocal()) {
                isGroup = false;
            }
        }

        adapter = new ListViewAdapter();
        // Created here, before onCreateView attaches it to the list, with the grouping flag fixed
        // for the fragment's life.
        listWithSectionAdapter = new ListWithSectionAdapter(getLifecycleActivity(), isGroup, 0);
        // Registered for onEventMainThread; unregistered in onDestroy so the bus does not keep the
        // fragment.
        EventBus.getDefault().register(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_listview, container, false);
        this.inflater = inflater;
        loading = rootView.findViewById(R.id.loading);
        pathLayout = (LinearLayout) rootView.findViewById(R.id.pathlayout);
        pathScrollView = (HorizontalScrollView) rootView.findViewById(R.id.pathScrollView);

        listView = (ListView) rootView.findViewById(R.id.listView);
        // The list view's state is not saved by the framework; content and selection are rebuilt
        // by loadContent after recreation.
        listView.setSaveEnabled(false);
        listView.setAdapter(listWithSectionAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                if (isSelectMode)
                    return;

                if (listWithSectionAdapter == null)
                    return;

                GroupItem clickItem = (GroupItem) listWithSectionAdapter.getItem(position);
                if (clickItem.node == null || getLifecycleActivity() == null)
                    return;

                if (clickItem.node.isContainer()) {
                    if (clickItem.node.isBrowser4Folder() || clickItem.node.isThirdPartyMediaServer()) {
                        if (clickItem.node.isThirdPartyMediaServer()) {
                            // Rows from position 10 on a third-party server open the rewarded-ads
                            // dialog instead, unless a reward or NSPShowMoreAds applies.
                            if (!InAppBillingStateManager.getInstance().isAllFeaturesAllowed() &&
                                    position >= 10 && !Configuration.NSPShowMoreAds) {
                                if (!GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                                    showUpgrade();
                                    return;
                                }
                            }
                        }

                        if (fragmentChangedInterfaceWeakReference != null) {
                            FragmentChangedInterface fragmentChangedInterface = fragmentChangedInterfaceWeakReference.get();
                            if (fragmentChangedInterface != null)
                                fragmentChangedInterface.changed2Fragment(clickItem.node);
                        }
                        return;
                    }
                    // Other containers open MediaViewActivity with the node, DisplayType false and
                    // the root source ordinal.
                    Intent intent = new Intent(ListViewFragment.this.getLifecycleActivity(), MediaViewActivity.class);
                    clickItem.node.saveTo(intent);
                    intent.putExtra("DisplayType", false);
                    intent.putExtra("RootSource", mRootSourceType.ordinal());
                    startActivity(intent);
                } else {
                    if (clickItem.node.isThirdPartyMediaServer() &&
                            !InAppBillingStateManager.getInstance().isAllFeaturesAllowed() &&
                            position >= 10 && !Configuration.NSPShowMoreAds) {
                        if (!GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                            showUpgrade();
                            return;
                        }
                    }
                    // A null checked array makes startToPreviewItem build the playlist from all of
                    // the node's leaves.
                    startToPreviewItem(position, null);
                }

            }
        });
        // Image loading continues while scrolling and flinging (both flags false); the wrapped
        // listener only manages pull-to-refresh.
        PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false, new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mSwipeRefreshLayout != null) {
                    // An empty list or a missing node disables refresh.
                    if (listView.getChildCount() == 0 || node == null) {
                        mSwipeRefreshLayout.setEnabled(false);
                        return;
                    }
                    // Pull-to-refresh is only allowed when the list is scrolled to the very top
                    boolean enableRefresh = false;
                    if (firstVisibleItem == 0) {
                        View firstVisiableChildView = listView.getChildAt(0);
                        // getTop() of 0 or more means the first row is fully at the top; e.g.
                        // scrolled by 5 px its top is -5 and refresh stays off.
                        if (firstVisiableChildView != null && firstVisiableChildView.getTop() >= 0) {
                            enableRefresh = true;
                        }
                    }

                    if (enableRefresh) {
                        mSwipeRefreshLayout.setEnabled(true);
                    } else {
                        mSwipeRefreshLayout.setEnabled(false);
                    }

                }
            }
        });
        listView.setOnScrollListener(listener);

        // The zero-delay post runs after onCreateView returns, so mSwipeRefreshLayout, assigned
        // below, is already set when loadContent reads it.
        final android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mLogStartTime = System.currentTimeMillis();
                loadContent(false);
            }
        }, 0);

        mSwipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh rechecks SD card status, shows the spinner and forces a
                    // reload; the load callbacks turn the spinner off.
                    SDCardStatusManager.getInst().checkSDCardStatus();
                    mSwipeRefreshLayout.setRefreshing(true);
                    loadContent(true);
                }
            });

            // Hands the refresh layout to the drawer activity when it hosts this fragment.
            if(getLifecycleActivity() != null &&
                    getLifecycleActivity() instanceof DrawerLayoutActivity) {
                ((DrawerLayoutActivity) getLifecycleActivity()).enableSwipeRefreshLayout(mSwipeRefreshLayout);
            }
        }

        return rootView;
    }

    private void titleChanged(String title) {
        if (fragmentChangedInterfaceWeakReference != null) {
            FragmentChangedInterface fragmentChangedInterface = fragmentChangedInterfaceWeakReference.get();
            if (fragmentChangedInterface != null)
                fragmentChangedInterface.titleChanged(title);
        }
    }


    /**
     * Folder-browsing view: breadcrumb from relativePath, one section titled by the node with
     * every child, modal multi-choice, spinner off and title reported. node.children is iterated
     * without a null check, so it must be set.
     */
    private void updateDeviceStorageContent() {
        pathScrollView.setVisibility(View.VISIBLE);
        String[] pathArr = null;
        if (node.mediaData != null && node.mediaData.relativePath != null) {
            // e.g. "Music/Rock" splits into ["Music", "Rock"], giving two breadcrumb levels below
            // the storage label.
            pathArr = node.mediaData.relativePath.split("/");
        }
        setPathLink(pathArr);
        loading.setVisibility(View.GONE);
        List<GroupItem> listItems = new ArrayList<GroupItem>();
        for (MediaNode mediaNode : node.children) {
            GroupItem groupItem = new GroupItem();
            groupItem.GroupName = mediaNode.mediaData.title;
            groupItem.node = mediaNode;
            groupItem.GroupId = 0;
            listItems.add(groupItem);
        }

        ListViewAdapter adapter = new ListViewAdapter();
        adapter.setContent(listItems);
        listWithSectionAdapter.clearSection();
        listWithSectionAdapter.addSection(node.mediaData.title, adapter);
        // A fresh ModeCallback replaces the previous one each time the content is rebuilt.
        mCallback = new ModeCallback();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(mCallback);

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

        if (listWithSectionAdapter != null) {
            listWithSectionAdapter.notifyDataSetChanged();
        }
        if (node.mediaData != null) {
            titleChanged(node.mediaData.title);
        }
    }

    /**
     * OTG nodes use the folder-browsing view only at their root; other nodes use it when
     * isBrowser4Folder is true. Everything else loads through MediaNode and builds sections with
     * getGroupItems.
     */
    protected void loadContent(final boolean reload) {
        if (node != null) {
            boolean updateForBrowse4Folder = false;
            if (node.isFromOTGStorage()) {
                if (node.isRootPath()) {
                    updateForBrowse4Folder = true;
                }
            } else
                updateForBrowse4Folder = node.isBrowser4Folder();

            if (updateForBrowse4Folder) {

                // On reload the node is refreshed asynchronously and redrawn in its callback; the
                // call after it draws the current children straight away, so the screen updates
                // twice.
                if (reload) {
                    node.reload(new MediaNode.LoadedCallback() {
                        @Override
                        public void onLoaded(MediaNode sender) {
                            updateDeviceStorageContent();
                        }
                    });
                }

                updateDeviceStorageContent();

            } else {
                pathScrollView.setVisibility(View.GONE);
                // Without reload, a loaded node is shown from its current children with no new
                // load.
                if (!reload && node.isLoaded) {
                    // Reaching this point in folder browsing means an OTG node below its root,
                    // since other folder nodes took the branch above.
                    if (node.isBrowser4Folder()) {
                        if (node.isFromOTGStorage()) {
                            updateDeviceStorageContent();
                        }
                        if (listWithSectionAdapter != null) {
                            listWithSectionAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // Sections are built only once here; later calls just notify the adapter.
                        if (groupItems == null) {
                            groupItems = getGroupItems();
                        }
                        loading.setVisibility(View.GONE);
                        if (listWithSectionAdapter != null) {
                            listWithSectionAdapter.notifyDataSetChanged();
                        }
                        // Selectable content shows the host's select button and enables the modal
                        // multi-choice mode with a new ModeCallback.
                        if (selectable()) {

                            if (getLifecycleActivity() instanceof MediaHomeActivity) {
                                ((MediaHomeActivity) getLifecycleActivity()).showSelectButton();
                            }

                            if (getLifecycleActivity() instanceof MediaViewActivity) {
                                ((MediaViewActivity) getLifecycleActivity()).showSelectButton();
                            }

                            mCallback = new ModeCallback();
                            listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                            listView.setMultiChoiceModeListener(mCallback);
                        }
                    }
                } else {
                    // Shared completion for load and reload; it hides the spinner, builds the
                    // content, stops refresh and enables selection.
                    MediaNode.LoadedCallback callback = new MediaNode.LoadedCallback() {
                        @Override
                        public void onLoaded(MediaNode sender) {

                            // Grouped mode loads each child in turn and rebuilds every section
                            // after each child finishes, so sections appear as their data arrives.
                            if (isGroup) {
                                loading.setVisibility(View.GONE);
                                for (MediaNode aRoot : sender.children) {
                                    aRoot.load(new MediaNode.LoadedCallback() {
                                        @Override
                                        public void onLoaded(MediaNode sender) {
                                            boolean ready = true;
                                            loading.setVisibility(View.GONE);
                                            for (MediaNode mediaNode : node.children) {
                                                if (mediaNode.isLoaded) {
                                                    continue;
                                                }
                                                ready = false;
                                                break;
                                            }
                                            groupItems = getGroupItems();
                                            if (listWithSectionAdapter != null) {
                                                listWithSectionAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });
                                }
                            } else {
                                // In flat mode an unloaded sender, e.g. a load cut short by
                                // cancel, only hides the spinner.
                                if (sender.isLoaded) {
                                    loading.setVisibility(View.GONE);
                                    if (sender.isFromOTGStorage()) {
                                        updateDeviceStorageContent();
                                    } else {
                                        groupItems = getGroupItems();
                                    }
                                    if (listWithSectionAdapter != null) {
                                        listWithSectionAdapter.notifyDataSetChanged();
                                    }
                                } else {
                                    loading.setVisibility(View.GONE);
                                }
                            }

                            if (mSwipeRefreshLayout != null) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }

                            if (selectable()) {

                                if (getLifecycleActivity() instanceof MediaHomeActivity) {
                                    ((MediaHomeActivity) getLifecycleActivity()).showSelectButton();
                                }

                                if (getLifecycleActivity() instanceof MediaViewActivity) {
                                    ((MediaViewActivity) getLifecycleActivity()).showSelectButton();
                                }

                                mCallback = new ModeCallback();
                                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                                listView.setMultiChoiceModeListener(mCallback);
                            }

                            // Time since the first posted load, logged at debug level.
                            long duration = System.currentTimeMillis() - mLogStartTime;
                            Log4j.debug("loadContent cost: " + duration + " milliseconds");
                        }
                    };

                    // reload forces a fresh fetch; load may reuse data already on the node.
                    if (reload)
                        node.reload(callback);
                    else
                        node.load(callback);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(node != null) {
            node.saveTo(outState);
        }
        outState.putInt("RootSource", mRootSourceType.ordinal());
        super.onSaveInstanceState(outState);
    }

    /**
     * Breadcrumb taps: the tag is the number of levels to pop, so 0, the current folder, does
     * nothing; otherwise the selection is cleared before popping.
     */
    class PathClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            int index = Integer.valueOf(v.getTag().toString());
            if (index > 0) {
                unSelectedAll();
                if (fragmentChangedInterfaceWeakReference != null) {
                    FragmentChangedInterface fragmentChangedInterface = fragmentChangedInterfaceWeakReference.get();
                    if (fragmentChangedInterface != null) {
                        fragmentChangedInterface.popFragement(index);
                    }
                }
            }
        }
    }

    /**
     * Two modes: with checked indexes PlayListMakerTask builds the playlist from the selection and
     * ItemIndex is 0; without them the playlist is every leaf of the node and ItemIndex is the
     * tapped row's index within it.
     */
    private void startToPreviewItem(int position, final int[] arrCheckedPositions) {
        final ArrayList<MediaNode> mPlaylist = new ArrayList<MediaNode>();
        {
            GroupItem item = (GroupItem) listWithSectionAdapter.getItem(position);
            // A placeholder row or a detached fragment launches nothing.
            if (item.node == null || getLifecycleActivity() == null)
                return;

            Intent intent = new Intent(getLifecycleActivity(), MediaPreviewActivity.class);

            node.saveTo(intent);
            int indexExceptSection = listWithSectionAdapter.indexExceptionSection(position);

            if (arrCheckedPositions != null && arrCheckedPositions.length > 0) {
                PlayListMakerTask task = new PlayListMakerTask(this, new PlayListMakerTask.LoaderCallback() {
                    @Override
                    public void onLoaded(ArrayList<MediaNode> playList) {
                        // The task may finish after the fragment is detached; nothing is launched
                        // then.
                        if (getLifecycleActivity() == null)
                            return;
                        Intent intent = new Intent(getLifecycleActivity(), MediaPreviewActivity.class);
                        sectionListViewSelectableManager.clear();
                        intent.putExtra("ItemIndex", 0);
                        intent.putExtra("KEY_PLAY_FROM_REMOTE", node.isThirdPartyMediaServer());
                        SelectionNodeManager.getInstance().setPlayList(playList);

                        if (arrCheckedPositions != null && arrCheckedPositions.length > 0) {
                            intent.putExtra("PositionList", arrCheckedPositions);
                        }

                        // An empty playlist, e.g. only empty containers selected, launches
                        // nothing.
                        if (SelectionNodeManager.getInstance().size() > 0) {
                            startActivity(intent);
                        }
                    }
                });
                task.execute(null, null);
                return;
            } else {
                // Leading folders are not part of the playlist, so shift the index past them
                if (node.isBrowser4Folder() || node.isThirdPartyMediaServer()) {
                    int folderCount = 0;
                    for (MediaNode mNode : node.children) {
                        if (mNode.isContainer())
                            folderCount++;
                        else
                            break;
                    }
                    indexExceptSection = indexExceptSection - folderCount;
                }
            }


            // Folder and third-party views play direct leaves only; under the third-party lock
            // without a reward the list stops at 10 items.
            if (node.isBrowser4Folder() || node.isThirdPartyMediaServer()) {
                for (MediaNode mNode : node.children) {
                    if (mNode.isContainer()) {

                    } else if (!mNode.isContainer()) {
                        mPlaylist.add(mNode);

                        if (node.isThirdPartyMediaServer() &&
                                !InAppBillingStateManager.getInstance().isAllFeaturesAllowed() &&
                                mPlaylist.size() >= 10 && !Configuration.NSPShowMoreAds) {
                            if (!GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                                break;
                            }
                        }
                    }
                }
            } else {
                // Other views add direct leaves plus the leaf children of containers, one level
                // deep; a container whose children are null adds nothing.
                for (MediaNode mNode : node.children) {
                    if (mNode.isContainer()) {
                        if (mNode.children != null) {
                            for (MediaNode subNode : mNode.children) {
                                if (!subNode.isContainer()) {
                                    mPlaylist.add(subNode);
                                }
                            }
                        }
                    } else if (!mNode.isContainer()) {
                        mPlaylist.add(mNode);
                    }
                }
            }

            // The playlist travels through the SelectionNodeManager singleton, not the intent;
            // ItemIndex points into it.
            sectionListViewSelectableManager.clear();
            intent.putExtra("ItemIndex", indexExceptSection);
            intent.putExtra("KEY_PLAY_FROM_REMOTE", node.isThirdPartyMediaServer());
            SelectionNodeManager.getInstance().setPlayList(mPlaylist);

            if (arrCheckedPositions != null && arrCheckedPositions.length > 0) {
                intent.putExtra("PositionList", arrCheckedPositions);
            }

            // Nothing launches when no leaves were found.
            if (mPlaylist.size() > 0) {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        GlobalSettings.getInstance().getIsRewardedFor24H(true);
        // A first load cut short by onPause is restarted as a forced reload.
        if (mLoadCancelled) {
            mLoadCancelled = false;
            loadContent(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (node != null) {
            // Pending loads are cancelled on pause, so callbacks do not touch views while the
            // fragment is in the background; onResume restarts a first load cut short here.
            if (!node.isLoaded) {
                mLoadCancelled = true;
            }
            // cancel runs whether or not loading finished.
            node.cancel();
        }
    }

    /**
     * Read by PlayListMakerTask from its background thread to get the show type.
     */
    public MediaNode getCurrentNode() {
        return node;
    }

    /**
     * A successful subscription change re-runs loadContent without reload, redrawing rows so lock
     * icons reflect the new billing state.
     */
    public void onEventMainThread(Events.SubscriptionChangedEvent event) {
        if (event.getResult()) {
            loadContent(false);
        }
    }

    /**
     * Opens the rewarded-ads dialog; if a reward is active once it is dismissed, loadContent
     * redraws rows without locks.
     */
    private void showUpgrade() {
        Context context = getLifecycleActivity();

        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (GlobalSettings.getInstance().getIsRewardedFor24H(false)) {
                    loadContent(false);
                }
            }
        };

        RewardedAdsDialog.showDefault(context, dismissListener);
    }


    /**
     * Held weakly so this fragment does not keep its host alive.
     */
    public void setFragmentChangedListener(FragmentChangedInterface listener) {
        this.fragmentChangedInterfaceWeakReference = new WeakReference<FragmentChangedInterface>(listener);
    }

    /**
     * Checking row 0 starts the modal action mode; its check callback may toggle that row into the
     * selection, so choices and selection are cleared right after, leaving an empty mode.
     * mCallback must already be set by a load.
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
     * Rebuilds the selection from every section adapter. Containers that a tap cannot select are
     * skipped, and under the third-party lock adding stops at 10 items unless a reward is active.
     */
    public void selectedAll() {
        sectionListViewSelectableManager.clear();
        // allAdapters yields one adapter per section; each item is cast to GroupItem, so a
        // placeholder row with a null node would throw at item.node.
        for (Object adapterObj : listWithSectionAdapter.allAdapters()) {
            Adapter adapter = (Adapter) adapterObj;
            int adapterCount = adapter.getCount();
            for (int i = 0; i < adapterCount; i++) {
                GroupItem item = (GroupItem) adapter.getItem(i);
                MediaNode.ShowType showType = node.getShowType();
                if (node.isBrowser4Folder()) {
                    showType = item.node.getShowType();
                }

                if (item.node.isContainer() && showType != MediaNode.ShowType.Folder && showType != MediaNode.ShowType.Artist
                        && showType != MediaNode.ShowType.Album && showType != MediaNode.ShowType.Genre) {
                    continue;
                }
                sectionListViewSelectableManager.add(item);
                if (node.isThirdPartyMediaServer() &&
                        !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()) {
                    // With a reward active, continue keeps adding past 10; without one, break ends
                    // the scan of the current adapter.
                    if (sectionListViewSelectableManager.selectedCount() >= 10 && !Configuration.NSPShowMoreAds) {
                        if (GlobalSettings.getInstance().getIsRewardedFor24H(false))
                            continue;
                        else
                            break;
                    }
                }
            }
        }
        // mCallback is set only once content enabled multi-choice, so select-all is meant to run
        // inside an action mode.
        mCallback.updateSeletedCount();
        listWithSectionAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the list view's checks, unchecks row 1 in grouped mode or row 0 otherwise, and
     * empties the GroupItem selection.
     */
    public void unSelectedAll() {
        listView.clearChoices();
        listView.setItemChecked(isGroup ? 1 : 0, false);

        sectionListViewSelectableManager.clear();
    }

}
