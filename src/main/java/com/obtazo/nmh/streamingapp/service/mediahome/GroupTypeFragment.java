/*
 * Shows a media node's content in a child fragment area. The toolbar gets a spinner for switching
 * among the node's container children and, in the local gallery, a second spinner for choosing the
 * library, device storage or one of the SD cards. loadContent loads the node if needed and picks
 * which node to show. loadFragment then builds a list or grid fragment from the display mode
 * stored for the root source type, and changeFragment swaps it into the frame, optionally onto the
 * back stack. setupSpinner rebuilds the toolbar after the options menu is created, reading shared
 * state such as selectIndex, selectIndex4Device, toolbarTitle and mFragment. SD card changes go
 * through refreshDeviceList, which rebuilds the device list and toolbar when the mounted paths
 * differ.
 */
package com.obtazo.nmh.streamingapp.service.mediahome;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Storage.LocalStorageManager;
import com.obtazo.nmh.streamingapp.common.DisplayModeManager;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;
import com.obtazo.nmh.streamingapp.common.FragmentChangedInterface;
import com.obtazo.nmh.streamingapp.common.LazyLoadFragment;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager;
import com.obtazo.nmh.upnplib.localImp.SDCardStatusChangedListener;
import com.obtazo.nmh.upnplib.localImp.SDCardStatusManager;

import java.util.ArrayList;
import java.util.List;

import jcifs.smb.NtStatus;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbException;

import org.apache.log4j.Logger;

/**
 * Registers itself with SDCardStatusManager in onCreate and removes itself in onDestroy, so SD
 * card callbacks arrive only between those two calls.
 */
public class GroupTypeFragment extends LazyLoadFragment implements FragmentChangedInterface, SDCardStatusChangedListener {

    private static Logger Log4j = Logger.getLogger(GroupTypeFragment.class);
    private SpinnerAdapter adapter;
    private SpinnerAdapter4Storage adapter4Device;
    private LayoutInflater inflater;
    /**
     * Position in the category spinner, saved as "ItemIndex". getSelectedChild also uses it as a
     * direct index into node.children when the spinner list has no matching title.
     */
    private int selectIndex = 0;
    /**
     * Position in the device spinner. 0 and 1 are the fixed library and storage entries, and each
     * position from 2 up maps to paths entry pos - 2.
     */
    private int selectIndex4Device = 0;
    /**
     * Set through changeFragment and updateActionBar; only setupSpinner reads it.
     */
    private boolean isHideSpinner = false;
    protected MediaNode node;
    /**
     * Holds the node passed to the load callback when that node is a browse-for-folder node.
     */
    protected MediaNode browser4FolderNode;
    private MediaNode.MediaItemsRootSourceType mRootSourceType;
    /**
     * Used as the toolbar title only in LocalGallaryActivity, when node's media id equals "2" and
     * this string is non-empty; otherwise deviceName is shown.
     */
    private String toolbarTitle = "";
    private View loading;
    private Toolbar toolbar;
    private String fragmentTitle;
    /**
     * Display mode the current child fragment was built with. updateDisplayModeButton compares it
     * with the stored mode to decide whether to rebuild.
     */
    private DisplayModeManager.DisplayMode mCurrentDisplayMode;
    private ImageButton btnToggleDisplayMode;
    private Button btnSelect;
    /**
     * Becomes true after the first loadFragment, so a later loadContent on an already loaded node
     * keeps the current child fragment instead of replacing it.
     */
    private boolean isFragmentLoaded = false;
    protected String deviceName = "";

    /**
     * Saved state takes priority over the arguments bundle, so after recreation the restored node
     * and spinner position win over the original arguments.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.node = MediaNode.loadFrom(savedInstanceState);
            this.deviceName = savedInstanceState.getString("DeviceName");
            this.selectIndex = savedInstanceState.getInt("ItemIndex");
            int rootSourceRawValue = savedInstanceState.getInt("RootSource", 0);
            // The int is an enum ordinal, written by onSaveInstanceState or by loadFragment's
            // bundle; when it is missing, the default 0 picks the first constant.
            this.mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[rootSourceRawValue];
        } else if (this.getArguments() != null) {
            this.node = MediaNode.loadFrom(this.getArguments());
            this.deviceName = this.getArguments().getString("DeviceName");
            int rootSourceRawValue = this.getArguments().getInt("RootSource", 0);
            this.mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[rootSourceRawValue];
        }
        // Without a node, loadContent returns at once; the flag set here is left for
        // MediaHomeActivity to act on.
        if (this.node == null) {
            Log4j.warn("GroupTypeFragment onCreate error");
            FragmentActivity activity = this.getActivity();
            if (activity != null && activity instanceof MediaHomeActivity) {
                ((MediaHomeActivity) activity).needBackToMain = true;

            }
        }

        this.setHasOptionsMenu(true);

        // The adapter must exist before setupSpinner, loadContent or getSelectedChild read
        // adapter.list.
        adapter = new SpinnerAdapter();
        // Refreshes the drawer navigation whenever the child back stack grows (changed2Fragment)
        // or shrinks (pops), so it follows the drill-down depth.
        this.getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                if (getActivity() != null && getActivity() instanceof DrawerLayoutActivity) {
                    ((DrawerLayoutActivity)getActivity()).refreshNavigation();
                }
            }
        });


        // Created before initDeviceList, which fills it with labels and paths.
        adapter4Device = new SpinnerAdapter4Storage();
        initDeviceList();

        LocalMediaSourceManager.LocalMediaSource source = LocalMediaSourceManager.getInst().currentMediaSource();
        // Starts as the ordinal of the current local source, which works as a device spinner
        // position for the first entries.
        selectIndex4Device = source.ordinal();

        // For the SD card source, the position of the current card path among the external
        // directories is added to that ordinal. If the path is no longer mounted, the source falls
        // back to values()[0] and the node is marked unloaded, so loadContent loads it again.
        if (source == LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_SDCard) {
            List<String> paths = LocalStorageManager.getInst().getExternalDirectory();
            String currentSDCardPath = LocalMediaSourceManager.getInst().getCurrentSDCardPath();
            if (currentSDCardPath != null && paths != null) {
                int index = paths.indexOf(currentSDCardPath);
                if (index == -1) {
                    selectIndex4Device = 0;
                    LocalMediaSourceManager.getInst().setCurrentMediaSource(LocalMediaSourceManager.LocalMediaSource.values()[selectIndex4Device]);
                    node.isLoaded = false;
                } else {
                    selectIndex4Device += index;
                }
            }
        }

        // Paired with removeListener in onDestroy.
        SDCardStatusManager.getInst().addListener(this);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SDCardStatusManager.getInst().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Picks up a display mode that changed while paused: updateDisplayModeButton rebuilds the
        // child fragment when the stored mode differs from mCurrentDisplayMode.
        updateDisplayModeButton();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        View ret = layoutInflater.inflate(R.layout.fragment_grouptype, container, false);
        // The inflater is kept for setupSpinner and both adapters' row views; setupSpinner returns
        // early until this has run.
        this.inflater = layoutInflater;
        this.loading = ret.findViewById(R.id.loading);
        return ret;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (this.node != null) {
            this.node.saveTo(outState);
        }
        outState.putInt("ItemIndex", this.selectIndex);
        outState.putString("DeviceName", this.deviceName);
        // Calls ordinal() on mRootSourceType, so onCreate must have set it from saved state or
        // arguments.
        outState.putInt("RootSource", this.mRootSourceType.ordinal());
        super.onSaveInstanceState(outState);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // setupSpinner runs 200 ms later on the looper of the thread that created the Handler, not
        // during menu creation; loadFragment's invalidateOptionsMenu brings the code back here
        // after each fragment change.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                GroupTypeFragment.this.setupSpinner();
            }
        }, 200L);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void loadContent() {
        // A node missing in onCreate leaves nothing to show, and the loading view stays as it is.
        if (this.node == null) {
            return;
        }

        if (this.node.isLoaded) {

            // Browse-for-folder nodes are shown themselves, in a list fragment, without filling
            // the category spinner.
            if (this.node.isBrowser4Folder()) {
                this.loading.setVisibility(View.GONE);
                if (!this.isFragmentLoaded) {
                    this.loadFragment(this.node, true);
                }
                return;
            }

            if (!this.isFragmentLoaded) {
                if (this.node.getChildrenCount() > 0) {
                    adapter.setContent(this.node);
                    MediaNode selectedNode = this.getSelectedChild();
                    // The node itself is shown when the selected child is not a container or when
                    // the node is a third-party server. Example: children [Photos, Videos] are
                    // both containers and selectIndex is 0, so the Photos fragment loads.
                    MediaNode selectedMenu = !selectedNode.isContainer() || this.node.isThirdPartyMediaServer() ? this.node : selectedNode;
                    this.loadFragment(selectedMenu, true);
                } else if (this.node.isSlideShow()) {
                    this.loadFragment(this.node, true);
                }
            }

            this.loading.setVisibility(View.GONE);
        } else {
            // Asynchronous path: the callback repeats the same choice once the node's children are
            // known.
            this.node.load(new MediaNode.LoadedCallback() {
                public void onLoaded(MediaNode node) {
                    // This check uses the loaded node handed to the callback, while the steps
                    // below read the field this.node.
                    if (node.isBrowser4Folder()) {
                        GroupTypeFragment.this.loading.setVisibility(View.GONE);
                        GroupTypeFragment.this.browser4FolderNode = node;
                        GroupTypeFragment.this.loadFragment(GroupTypeFragment.this.browser4FolderNode, true);
                        return;
                    }

                    if (GroupTypeFragment.this.node.isLoaded) {
                        // A fresh load always restarts at the first child and reads children
                        // directly, without mapping through the spinner titles.
                        GroupTypeFragment.this.selectIndex = 0;
                        if (GroupTypeFragment.this.node.getChildrenCount() > 0) {
                            GroupTypeFragment.this.adapter.setContent(GroupTypeFragment.this.node);
                            MediaNode selectedNode = GroupTypeFragment.this.node.children.get(GroupTypeFragment.this.selectIndex);
                            MediaNode selectedMenu = !selectedNode.isContainer() || GroupTypeFragment.this.node.isThirdPartyMediaServer() ? GroupTypeFragment.this.node : selectedNode;
                            GroupTypeFragment.this.loadFragment(selectedMenu, true);
                        } else if (GroupTypeFragment.this.node.isSlideShow()) {
                            GroupTypeFragment.this.loadFragment(GroupTypeFragment.this.node, true);
                        }
                    }

                    GroupTypeFragment.this.loading.setVisibility(View.GONE);
                }

                @Override
                public void onFailed(Exception e) {

                    // Only SMB failures show a dialog, and each dialog hides the loading view only
                    // when OK is pressed; any other exception hides it at once.
                    if(e instanceof SmbAuthException){
                        // Access denied names the node's device in the message; every other auth
                        // status gets the generic login-failed dialog.
                        SmbAuthException authException = ((SmbAuthException) e);
                        if(authException.getNtStatus() == NtStatus.NT_STATUS_ACCESS_DENIED){
                            new AlertDialog.Builder(MainApplication.getInstance().getCurrentActivity(), R.style.AlertDialogCustomStyle)
                                    .setTitle(R.string.access_denied)
                                    .setMessage(MainApplication.getInstance().getApplicationContext().getString(R.string.failed_to_connect_smb).replace("[smb]", GroupTypeFragment.this.node.getDeviceName()))
                                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                        dialog.dismiss();
                                        GroupTypeFragment.this.loading.setVisibility(View.GONE);
                                    })
                                    .setCancelable(false)
                                    .show();
                        }else{
                            // Non-cancelable, so the loading view stays up until OK is pressed.
                            new AlertDialog.Builder(MainApplication.getInstance().getCurrentActivity(), R.style.AlertDialogCustomStyle)
                                    .setTitle(R.string.login_failed)
                                    .setMessage(R.string.check_for_login_failed)
                                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                        dialog.dismiss();
                                        GroupTypeFragment.this.loading.setVisibility(View.GONE);
                                    })
                                    .setCancelable(false)
                                    .show();
                        }

                    }else if(e instanceof SmbException){
                        // This message uses the deviceName field, whereas the access-denied dialog
                        // uses the node's own device name.
                        new AlertDialog.Builder(MainApplication.getInstance().getCurrentActivity(), R.style.AlertDialogCustomStyle)
                                .setTitle(R.string.connection_failed)
                                .setMessage(MainApplication.getInstance().getApplicationContext().getString(R.string.failed_to_connect_smb).replace("[smb]", GroupTypeFragment.this.deviceName))
                                .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                                    dialog.dismiss();
                                    GroupTypeFragment.this.loading.setVisibility(View.GONE);
                                })
                                .setCancelable(false)
                                .show();
                    } else {
                        // Non-SMB failures are only logged; the fragment stays empty.
                        Log4j.warn("GroupTypeFragment load failed", e);
                        GroupTypeFragment.this.loading.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Only stores the values; the toolbar shows them the next time setupSpinner runs.
     */
    public void updateActionBar(String title, boolean hideSpinner) {
        this.toolbarTitle = title;
        this.isHideSpinner = hideSpinner;
    }

    /**
     * Does nothing until setupSpinner has found the toggle button. The icon shows the mode a tap
     * would switch to: list mode shows the thumbnail icon.
     */
    private void updateDisplayModeButton() {
        if (this.btnToggleDisplayMode != null) {
            DisplayModeManager.DisplayMode mode = DisplayModeManager.getInst().getDisplayMode(this.mRootSourceType);
            if (mode == DisplayModeManager.DisplayMode.DisplayMode_List) {
                this.btnToggleDisplayMode.setImageDrawable(this.getResources().getDrawable(R.drawable.nav_view_thumbnail));
            } else {
                this.btnToggleDisplayMode.setImageDrawable(this.getResources().getDrawable(R.drawable.nav_view_list));
            }
            // Rebuilds only when the stored mode differs from the one the current fragment was
            // built with. SMB servers reload the node itself, and this choice has no third-party
            // check, unlike loadContent.
            if (this.mCurrentDisplayMode != mode && this.node != null) {
                if (this.node.isSmbServer()) {
                    this.loadFragment(this.node, true);
                } else if (this.node.getChildrenCount() > 0) {
                    this.adapter.setContent(this.node);
                    MediaNode selectedNode = this.getSelectedChild();
                    MediaNode selectedMenu = !selectedNode.isContainer() ? this.node : selectedNode;
                    this.loadFragment(selectedMenu, true);
                } else if (this.node.isSlideShow()) {
                    this.loadFragment(this.node, true);
                }
            }

        }


    }

    /**
     * Rebuilds the whole toolbar section on each call. Views tagged "spinner" are removed first,
     * so repeated calls don't stack copies.
     */
    private void setupSpinner() {
        if (this.getActivity() == null) {
            Log4j.debug("when setup spinner activity not prepared!");
        } else {
            Log4j.debug("begin setup spinner");
            this.toolbar = (Toolbar) this.getActivity().findViewById(R.id.toolbar);
            if (this.toolbar == null) {
                Log4j.debug("when setup spinner did not find toolbar");
                return;
            }

            for (int i = 0; i < this.toolbar.getChildCount(); ++i) {
                View child = this.toolbar.getChildAt(i); // child 就是Toolbar的子视图了
                if (child.getTag() != null && child.getTag().equals("spinner")) {
                    this.toolbar.removeView(child);
                }
            }

            // Before onCreateView there is no inflater, so the toolbar is left without the new
            // view.
            if (this.inflater == null) {
                return;
            }
            View view = this.inflater.inflate(R.layout.spinner, this.toolbar, false);
            view.setTag("spinner");
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            toolbar.addView(view, lp);

            TextView title = (TextView) view.findViewById(R.id.actionbarTitle);

            if (this.getActivity() instanceof LocalGallaryActivity) {
                if (this.node != null && this.node.mediaData != null && this.node.mediaData.id != null && this.node.mediaData.id.equals("2")) {
                    if (this.toolbarTitle.isEmpty()) {
                        title.setText(this.deviceName);
                    } else {
                        title.setText(this.toolbarTitle);
                    }
                } else {
                    title.setText(this.deviceName);
                }
            } else {
                title.setText(this.deviceName);
            }

            // Hidden when isHideSpinner is set. Outside LocalGallaryActivity it is shown even with
            // an empty adapter, and third-party servers never show it. Example: in the gallery
            // with adapter count 0, needShowSpinner is false.
            boolean needShowSpinner = !this.isHideSpinner && (this.adapter.getCount() > 0 || !(this.getActivity() instanceof LocalGallaryActivity));
            if(needShowSpinner && this.node != null && this.node.isThirdPartyMediaServer()){
                needShowSpinner = false;
            }

            // The device spinner exists only in the local gallery and uses the labels built by
            // initDeviceList.
            if (this.getActivity() instanceof LocalGallaryActivity) {
                Spinner spinner = (Spinner) view.findViewById(R.id.spinner_device);
                spinner.setAdapter(this.adapter4Device);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        Log4j.debug("current position " + GroupTypeFragment.this.selectIndex4Device + " change to " + pos);
                        // Ignores the current position, including the callback caused by
                        // setSelection below, so setting the initial selection does not switch
                        // sources.
                        if (pos == GroupTypeFragment.this.selectIndex4Device)
                            return;

                        // Positions 0 and 1 map straight to LocalMediaSource values by ordinal.
                        if (pos < 2) {
                            GroupTypeFragment.this.selectIndex4Device = pos;
                            LocalMediaSourceManager.getInst().setCurrentMediaSource(LocalMediaSourceManager.LocalMediaSource.values()[GroupTypeFragment.this.selectIndex4Device]);
                            GroupTypeFragment.this.adapter4Device.notifyDataSetChanged();
                        } else {
                            // SD card entries re-read the external directories and look the stored
                            // path up again, because its index may have shifted. Example: pos 3
                            // gives paths[1]; if that path is now newPaths[0], selectIndex4Device
                            // becomes 2.
                            List<String> paths = GroupTypeFragment.this.adapter4Device.getPaths();
                            String path = null;
                            if (paths != null && pos - 2 < paths.size()) {
                                path = paths.get(pos - 2);
                            }
                            if (path != null) {
                                List<String> newPaths = LocalStorageManager.getInst().getExternalDirectory();
                                if (newPaths != null && newPaths.contains(path)) {
                                    GroupTypeFragment.this.selectIndex4Device = newPaths.indexOf(path) + 2;
                                    LocalMediaSourceManager.getInst().setCurrentSDCardPath(newPaths.get(GroupTypeFragment.this.selectIndex4Device - 2));
                                    GroupTypeFragment.this.adapter4Device.notifyDataSetChanged();
                                } else {
                                    // The card is gone: the list is rebuilt, and the selection
                                    // moves to the library if an SD card was selected, or back to
                                    // the previous fixed entry otherwise.
                                    GroupTypeFragment.this.showSDCardRemovedToast();
                                    GroupTypeFragment.this.initDeviceList();
                                    if (GroupTypeFragment.this.selectIndex4Device > 1) {
                                        adapterView.setSelection(0);
                                    } else {
                                        adapterView.setSelection(GroupTypeFragment.this.selectIndex4Device);
                                    }
                                }
                            }
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                spinner.setSelection(this.selectIndex4Device);
                // After drilling into children (non-empty back stack), the device spinner gives
                // way to the title of the shown child fragment.
                if (this.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    spinner.setVisibility(View.GONE);
                    title.setVisibility(View.VISIBLE);
                    if (this.fragmentTitle != null) {
                        title.setText(this.fragmentTitle);
                    }
                } else {
                    title.setVisibility(View.GONE);
                }
            } else {
                Log4j.debug("when setup spinner getActivity() is not LocalGallaryActivity");
            }

            if (needShowSpinner) {
                Spinner spinner = (Spinner)view.findViewById(R.id.actionbar_spinner);
                // Refills the adapter from the node before attaching it, so the titles match
                // node's current children.
                this.adapter.setContent(this.node);
                spinner.setAdapter(this.adapter);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                        // Skips the current position, so restoring selectIndex below does not
                        // reload the fragment.
                        if (pos == GroupTypeFragment.this.selectIndex)
                            return;
                        // getView tags each row with its title; the child is found by that title,
                        // not by position.
                        String name = (String) view.getTag();
                        MediaNode selectedNode = GroupTypeFragment.this.node.findChildFromTitle(name);
                        if (selectedNode != null) {
                            GroupTypeFragment.this.loadFragment(selectedNode, true);
                            GroupTypeFragment.this.selectIndex = pos;
                        }
                    }

                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // setContent may have emptied the list (for example, a single entry is cleared),
                // so selection is restored only while selectIndex is in range.
                int selectCount = this.adapter.list.size();
                if (selectCount > GroupTypeFragment.this.selectIndex) {
                    spinner.setSelection(GroupTypeFragment.this.selectIndex);
                }
            }

            // Each check below only hides the toggle and never shows it again: music roots,
            // third-party servers, a selected folder or slide show, browse-for-folder nodes and
            // local sources all hide it.
            this.btnToggleDisplayMode = (ImageButton) view.findViewById(R.id.btnChangeDisplayMode);
            if (this.mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local || this.mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_MediaHome) {
                this.btnToggleDisplayMode.setVisibility(View.GONE);
            }

            if(this.node != null) {
                if(this.node.isThirdPartyMediaServer()){
                    this.btnToggleDisplayMode.setVisibility(View.GONE);
                }

                if (this.node.getChildrenCount() > 0) {
                    MediaNode selectedNode = this.getSelectedChild();
                    if (selectedNode.isFolder()) {
                        this.btnToggleDisplayMode.setVisibility(View.GONE);
                    }
                    if(selectedNode.isSlideShow()) {
                        this.btnToggleDisplayMode.setVisibility(View.GONE);
                    }
                } else if (this.node.isSlideShow()) {
                    this.btnToggleDisplayMode.setVisibility(View.GONE);
                }
            }

            if (this.node != null && this.node.isBrowser4Folder()) {
                this.btnToggleDisplayMode.setVisibility(View.GONE);
            }

            // 处理本地
            if (LocalMediaSourceManager.getInst().isLocal()) {
                this.btnToggleDisplayMode.setVisibility(View.GONE);
            }

            // Runs now that btnToggleDisplayMode is assigned; it may rebuild the child fragment if
            // the stored mode changed.
            this.updateDisplayModeButton();

            this.btnToggleDisplayMode.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // Flips the stored mode according to the type of fragment now shown, then
                    // rebuilds; loadFragment reads the new mode. Example: a ListViewFragment is
                    // showing, so Thumbnail is stored and a GridViewFragment follows, unless the
                    // selected node forces the list view.
                    if (GroupTypeFragment.this.mFragment != null && GroupTypeFragment.this.mFragment instanceof ListViewFragment) {
                        DisplayModeManager.getInst().setDisplayMode(GroupTypeFragment.this.mRootSourceType, DisplayModeManager.DisplayMode.DisplayMode_Thumbnail);
                    }
                    if (GroupTypeFragment.this.mFragment != null && GroupTypeFragment.this.mFragment instanceof GridViewFragment) {
                        DisplayModeManager.getInst().setDisplayMode(GroupTypeFragment.this.mRootSourceType, DisplayModeManager.DisplayMode.DisplayMode_List);
                    }

                    if (GroupTypeFragment.this.node != null) {
                        if (GroupTypeFragment.this.node.getChildrenCount() > 0) {
                            GroupTypeFragment.this.adapter.setContent(GroupTypeFragment.this.node);
                            MediaNode selectedNode = GroupTypeFragment.this.getSelectedChild();
                            MediaNode selectedMenu = !selectedNode.isContainer() ? GroupTypeFragment.this.node : selectedNode;
                            GroupTypeFragment.this.loadFragment(selectedMenu, true);
                        } else if (GroupTypeFragment.this.node.isSlideShow()) {
                            GroupTypeFragment.this.loadFragment(GroupTypeFragment.this.node, true);
                        }
                    }
                }
            });

            // The select button is wired to the child fragment's select mode, but it is hidden
            // here and updateSelectButtonState leaves it unchanged.
            this.btnSelect = (Button) view.findViewById(R.id.btnSelect);
            this.btnSelect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (GroupTypeFragment.this.mFragment != null && GroupTypeFragment.this.mFragment instanceof ListViewFragment) {
                        ((ListViewFragment)GroupTypeFragment.this.mFragment).showSelectMode();
                    }
                    if (GroupTypeFragment.this.mFragment != null && GroupTypeFragment.this.mFragment instanceof GridViewFragment) {
                        ((GridViewFragment)GroupTypeFragment.this.mFragment).showSelectMode(-1);
                    }
                }
            });
            this.btnSelect.setVisibility(View.GONE);

            if (this.getActivity() != null && this.getActivity() instanceof DrawerLayoutActivity) {
                ((DrawerLayoutActivity)this.getActivity()).refreshNavigation();
            }

        }
    }

    public void updateSelectButtonState(boolean isSelectMode) {
    }

    /**
     * Maps the spinner position to a title and then to the matching child. When the list is
     * shorter than selectIndex, or no child has that title, it falls back to
     * children.get(selectIndex). Example: a node with one container child has an empty list, so
     * children.get(0) is returned.
     */
    private MediaNode getSelectedChild() {
        if (this.selectIndex < this.adapter.list.size()) {
            MediaNode child = this.node.findChildFromTitle(this.adapter.list.get(this.selectIndex));
            if (child != null) {
                return child;
            }
        }
        return this.node.children.get(this.selectIndex);
    }

    /**
     * The child fragment now shown; the toggle and select buttons check its type.
     */
    Fragment mFragment = null;

    private void loadFragment(MediaNode selectedMenu, boolean clearStack) {
        if (selectedMenu != null && this.getActivity() != null) {
            Bundle bundle = new Bundle();
            selectedMenu.saveTo(bundle);
            // With clearStack, every back stack entry is popped and the new fragment replaces the
            // frame without being added to the stack. Drill-downs through changed2Fragment pass
            // false, so they are pushed and can be popped back.
            if (clearStack) {
                this.clearBackStack();
            }

            // Recorded so updateDisplayModeButton can later tell whether the stored mode has
            // changed since this build.
            this.mCurrentDisplayMode = DisplayModeManager.getInst().getDisplayMode(this.mRootSourceType);

            // Folders, browse-for-folder nodes and third-party servers always use the list view
            if (this.mCurrentDisplayMode == DisplayModeManager.DisplayMode.DisplayMode_List || selectedMenu.isFolder() || selectedMenu.isBrowser4Folder() || selectedMenu.isThirdPartyMediaServer()) {
                this.mFragment = new ListViewFragment();
                ((ListViewFragment) this.mFragment).setFragmentChangedListener(this);
            } else {
                this.mFragment = new GridViewFragment();
            }
            // The child gets the node's bundle plus the root source ordinal, under the same key
            // onCreate reads.
            bundle.putInt("RootSource", this.mRootSourceType.ordinal());
            this.mFragment.setArguments(bundle);
            if (selectedMenu.mediaData != null) {
                this.fragmentTitle = selectedMenu.mediaData.title;
            } else {
                this.fragmentTitle = null;
            }

            this.changeFragment(this.mFragment, !clearStack, this.deviceName, false);
            this.isFragmentLoaded = true;
            // Recreating the options menu brings back onCreateOptionsMenu, which reschedules
            // setupSpinner so the toolbar shows the new fragmentTitle.
            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Pops synchronously, once per entry counted beforehand, so the stack is empty before the next
     * replace is committed.
     */
    private void clearBackStack() {
        int count = this.getChildFragmentManager().getBackStackEntryCount();

        for(int i = 0; i < count; ++i) {
            this.getChildFragmentManager().popBackStackImmediate();
        }

    }

    /**
     * commitAllowingStateLoss lets the commit go through after state has been saved, as can happen
     * from the asynchronous load callback; such a transaction may not survive a restore.
     */
    public void changeFragment(Fragment newFragment, boolean addToBackStack, String title, boolean hideSpinner) {
        this.updateActionBar(title, hideSpinner);
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
        transaction.replace(R.id.frameLayout, newFragment);
        if (addToBackStack) {
            transaction.addToBackStack("frameLayout");
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * Called by a child list fragment to drill down; the new fragment is pushed onto the back
     * stack.
     */
    public void changed2Fragment(MediaNode selectedTreeNode) {
        this.loadFragment(selectedTreeNode, false);
    }

    /**
     * Does nothing when count exceeds the back stack depth; otherwise pops synchronously and
     * recreates the menu so the toolbar catches up.
     */
    public void popFragement(int count) {
        if (count <= this.getChildFragmentManager().getBackStackEntryCount()) {
            for(int i = 0; i < count; ++i) {
                this.getChildFragmentManager().popBackStackImmediate();
            }

            this.getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Stored only; setupSpinner shows it when the back stack is non-empty.
     */
    public void titleChanged(String title) {
        this.fragmentTitle = title;
    }

    /**
     * Reuses the base list for display labels and keeps a parallel list of mount paths; label i
     * (for i >= 2) belongs to paths entry i - 2.
     */
    private class SpinnerAdapter4Storage extends SpinnerAdapter {
        private List<String> paths;

        private SpinnerAdapter4Storage() {
            super();
            this.paths = new ArrayList<>();
        }

        public void setContent(List<String> path) {
            this.list.clear();
            this.list.addAll(path);
            this.notifyDataSetChanged();
        }

        /**
         * Copies the given paths; null leaves an empty list, which turns every SD card position
         * into a no-op in the device spinner listener.
         */
        public void setPaths(List<String> path) {
            this.paths.clear();
            if (path != null) {
                this.paths.addAll(path);
            }
        }

        public List<String> getPaths() {
            return this.paths;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            if (convertView == null) {
                convertView = GroupTypeFragment.this.inflater.inflate(R.layout.spinner_item_dropdown,
                        parent, false);
            }
            convertView.setTag(this.list.get(position));

            TextView tv = (TextView) convertView
                    .findViewById(android.R.id.text1);
            tv.setText(this.list.get(position));
            if (GroupTypeFragment.this.getActivity() != null) {
                // The drop-down highlights the current device entry using selectIndex4Device.
                if (position == GroupTypeFragment.this.selectIndex4Device)
                    tv.setTextColor(GroupTypeFragment.this.getResources()
                            .getColor(R.color.textViewColorReverse));
                else
                    tv.setTextColor(GroupTypeFragment.this.getResources()
                            .getColor(R.color.data_item_lightbg_body_text));
            }
            return convertView;
        }
    }

    /**
     * Lists the titles of the node's container children only; non-container children never appear.
     */
    private class SpinnerAdapter extends BaseAdapter {
        public List<String> list = new ArrayList<String>();

        public SpinnerAdapter() {
        }

        public void setContent(MediaNode node) {
            this.list.clear();
            if (node != null && node.isLoaded && node.getChildrenCount() > 0) {
                for (MediaNode child : node.children) {
                    if (child.isContainer()) {
                        this.list.add(child.mediaData.title);
                    }
                }
            }

            // A single choice is dropped, so in the gallery the spinner is hidden (count 0) and
            // getSelectedChild falls back to children by index.
            if (this.list.size() == 1) {
                this.list.clear();
            }

            this.notifyDataSetChanged();
        }

        public int getCount() {
            return this.list.size();
        }

        public Object getItem(int position) {
            return this.list.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * The tag set here is the title that the item-selected listener uses to find the child.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = GroupTypeFragment.this.inflater.inflate(R.layout.spinner_item,
                        parent, false);
            }
            convertView.setTag(this.list.get(position));

            TextView tv = (TextView) convertView
                    .findViewById(android.R.id.text1);
            tv.setTextSize(15);
            tv.setText(this.list.get(position));
            return convertView;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = GroupTypeFragment.this.inflater.inflate(R.layout.spinner_item_dropdown, parent, false);
            }

            convertView.setTag(this.list.get(position));
            TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
            tv.setText(this.list.get(position));
            if (position == GroupTypeFragment.this.selectIndex) {
                tv.setTextColor(GroupTypeFragment.this.getResources().getColor(R.color.textViewColorReverse));
            } else {
                tv.setTextColor(GroupTypeFragment.this.getResources().getColor(R.color.data_item_lightbg_body_text));
            }

            return convertView;
        }
    }

    /**
     * Nothing is released, so the node, adapters and child fragment stay as they are.
     */
    @Override
    protected void unLoadContent() {
    }

    /**
     * Acts only when the number of mounted cards differs from the list. With a fixed entry
     * selected, it just rebuilds. With an SD card selected, it finds the card's new index or falls
     * back to the library. Example: card 2 (position 3) is selected and card 1 is removed, so the
     * path is now at index 0 and selectIndex4Device becomes 2.
     */
    public void refreshDeviceList() {
        if (this.isDeviceListChanged()) {
            List<String> path = LocalStorageManager.getInst().getExternalDirectory();
            if (this.selectIndex4Device < 2) {
                this.initDeviceList();
                this.setupSpinner();
            } else {
                String currentSDCardPath = LocalMediaSourceManager.getInst().getCurrentSDCardPath();
                // When either list or path is null, index stays 0, and the first card's position
                // (2) is selected.
                int index = 0;
                if (path != null && currentSDCardPath != null) {
                    index = path.indexOf(currentSDCardPath);
                }

                if (index == -1) {
                    this.showSDCardRemovedToast();
                    this.selectIndex4Device = 0;
                    LocalMediaSourceManager.getInst().setCurrentMediaSource(LocalMediaSourceManager.LocalMediaSource.values()[this.selectIndex4Device]);
                    this.initDeviceList();
                    this.setupSpinner();
                } else {
                    this.initDeviceList();
                    this.selectIndex4Device = index + 2;
                    this.setupSpinner();
                }
            }

            Log4j.debug("sdcard status changed!");
        }
    }

    /**
     * Expects two fixed entries plus one per path. Example: one mounted card means 3 entries; with
     * no path list, anything above 2 counts as changed.
     */
    private boolean isDeviceListChanged() {
        List<String> path = LocalStorageManager.getInst().getExternalDirectory();
        return path != null && adapter4Device.getCount() != path.size() + 2
                || path == null && adapter4Device.getCount() > 2;
    }

    private void showSDCardRemovedToast() {
        Toast.makeText(this.getActivity(), this.getResources().getString(R.string.sdcard_removeable), Toast.LENGTH_LONG).show();
    }

    /**
     * Card labels are numbered from 1 in the same order as the stored paths, so position 2 is card
     * 1, which is paths.get(0).
     */
    private void initDeviceList() {
        List<String> spinnerContent = new ArrayList<String>();
        spinnerContent.add(this.getString(R.string.device_library));
        spinnerContent.add(this.getString(R.string.device_storage));
        List<String> path = LocalStorageManager.getInst().getExternalDirectory();
        if (path != null) {
            int index = 1;
            for (String name : path) {
                spinnerContent.add(this.getString(R.string.device_sdcard) + " " + index);
                ++index;
            }
        }
        adapter4Device.setContent(spinnerContent);
        adapter4Device.setPaths(path);
    }

    /**
     * Checks the mounted cards again on each call and, if their number changed, rebuilds the
     * device spinner.
     */
    public void checkSDCardStatus() {
        this.refreshDeviceList();
    }
}
