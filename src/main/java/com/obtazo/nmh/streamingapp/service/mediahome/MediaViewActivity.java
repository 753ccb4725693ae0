/*
 * Shows the children of one MediaNode as either a list fragment or a thumbnail grid fragment,
 * under a toolbar holding the title, a display-mode toggle and a select button. onCreate restores
 * the node and the root source type from saved state or from the launching intent, and returns to
 * MainActivity when no node is found. initActionBar builds the toolbar and then calls
 * updateDisplayModeButton. That method compares the stored mode for the root source with
 * mCurrentDisplayMode and calls loadFragment when they differ, which is how the first fragment
 * appears. loadFragment passes the node and the root source to the new fragment as arguments.
 */
package com.obtazo.nmh.streamingapp.service.mediahome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.DisplayModeManager;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.widget.OptionPopupMenu;

import java.util.ArrayList;

public class MediaViewActivity extends AppCompatActivity {
    /**
     * Located in onCreate; nothing else in this class reads it.
     */
    private  View mOptionMenuPosition;
    private   Button btnSelect;
    private Toolbar mActionBarToolbar;
    /**
     * Mode of the fragment now shown; null until the first loadFragment, so the first
     * updateDisplayModeButton always sees a difference.
     */
    private DisplayModeManager.DisplayMode mCurrentDisplayMode;
    /**
     * Key under which DisplayModeManager stores a separate display mode for each kind of root
     * source.
     */
    private MediaNode.MediaItemsRootSourceType mRootSourceType =  MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Others;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        setContentView(R.layout.activity_meidaview);
        mOptionMenuPosition = findViewById(R.id.optionMenuPosition);
        if (savedInstanceState != null) {
            // On recreation the node and the root source type are restored from the bundle.
            node = MediaNode.loadFrom(savedInstanceState);
            // The saved int is an enum ordinal, so reordering MediaItemsRootSourceType changes
            // what old bundles map to, and an out-of-range value throws.
            mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[
                    savedInstanceState.getInt("RootSource", mRootSourceType.ordinal())];
        } else {
            node = MediaNode.loadFrom(getIntent());
            // A missing extra gives 0, the first enum constant.
            int rootSource  = getIntent().getIntExtra("RootSource", 0);
            mRootSourceType =  MediaNode.MediaItemsRootSourceType.values()[rootSource];
        }

        // Without a node there is nothing to show, so MainActivity is brought forward with
        // CLEAR_TOP and this activity finishes before any toolbar setup.
        if (node == null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }


        mActionBarToolbar = (Toolbar)findViewById(R.id.toolbar);
        if (mActionBarToolbar != null) {
            // Any exception from setSupportActionBar is swallowed so the back icon and the title
            // view are still set up.
            try{
                setSupportActionBar(mActionBarToolbar);
            } catch (Exception e){
            }
            mActionBarToolbar.setNavigationIcon(R.drawable.nav_back);
            mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

            initActionBar(node != null ? node.mediaData.title : "");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateDisplayModeButton();
    }
    /**
     * The icon shows the mode a tap would switch to: list mode shows the thumbnail icon. The
     * fragment is reloaded only when the stored mode differs from the one shown, for example after
     * the mode changed while this activity was paused. Nothing happens before initActionBar has
     * set the button.
     */
    private void updateDisplayModeButton() {
        if(btnToggleDisplayMode != null){
            DisplayModeManager.DisplayMode displayMode = DisplayModeManager.getInst().getDisplayMode(mRootSourceType);
            if(displayMode == DisplayModeManager.DisplayMode.DisplayMode_List) {
                btnToggleDisplayMode.setImageDrawable(getResources().getDrawable(R.drawable.nav_view_thumbnail));
            } else {
                btnToggleDisplayMode.setImageDrawable(getResources().getDrawable(R.drawable.nav_view_list));
            }
            if(mCurrentDisplayMode != displayMode){
                loadFragment(node); //Show another mode
            }
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both values are read back in onCreate when the activity is recreated.
        if(node != null)
            node.saveTo(outState);
        outState.putInt("RootSource", mRootSourceType.ordinal());
        super.onSaveInstanceState(outState);
    }

    protected MediaNode node;



    private OptionPopupMenu menu;
    /**
     * The one-item popup is built on first use and then reused; position 0 ("Select") puts the
     * current list or grid fragment into select mode.
     */
    private void showMenu(View v) {
        if (menu == null) {
            menu = new OptionPopupMenu(this);
            ArrayList<String> items = new ArrayList<>();
            items.add(getResources().getString(R.string.Select));
            menu.changeData(items);
            menu.setOnPopupWindowClickListener(new OptionPopupMenu.OnPopupWindowClickListener() {
                @Override
                public void onPopupWindowItemClick(int position) {
                    if (position == 0) {
                        if (mFragment != null && mFragment instanceof ListViewFragment) {
                            ((ListViewFragment) mFragment).showSelectMode();
                        }
                        if (mFragment != null && mFragment instanceof GridViewFragment) {
                            ((GridViewFragment) mFragment).showSelectMode(-1);
                        }
                    }
                }
            });
        }
        menu.showMenu(v);
    }
    private ImageButton btnToggleDisplayMode;
    private void initActionBar(String title) {

        if (mActionBarToolbar == null) {
            return;
        }

        // Removes any earlier view tagged "spinner" so that repeated calls do not stack several
        // custom title views.
        for (int i = 0; i < mActionBarToolbar.getChildCount(); i++) {
            View v = mActionBarToolbar.getChildAt(i);
            if (v.getTag() != null && v.getTag().equals("spinner")) {
                mActionBarToolbar.removeView(v);
            }
        }
        View actionbarSpinner = getLayoutInflater()
                .inflate(R.layout.spinner, mActionBarToolbar, false);
        actionbarSpinner.setTag("spinner");

        final ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT
        );
        mActionBarToolbar.addView(actionbarSpinner, params);

        TextView titleText = (TextView) actionbarSpinner.findViewById(R.id.actionbarTitle);
        titleText.setText(title);

        btnToggleDisplayMode = (ImageButton)actionbarSpinner.findViewById(R.id.btnChangeDisplayMode);

        // The toggle is hidden for both music root sources and for third-party media servers; the
        // stored mode still decides which fragment loads.
        if((mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local)
                || (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_MediaHome)) {
            btnToggleDisplayMode.setVisibility(View.GONE);
        }

        if((node!= null) && (node.isThirdPartyMediaServer())) {
            btnToggleDisplayMode.setVisibility(View.GONE);
        }
        // On the first call mCurrentDisplayMode is null, so this loads the initial fragment.
        updateDisplayModeButton();
        btnToggleDisplayMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new mode is the opposite of the fragment now shown: a list fragment switches
                // to thumbnails and a grid fragment to list. loadFragment then reads the mode back
                // from DisplayModeManager.
                if (mFragment != null && mFragment instanceof ListViewFragment) {
                    DisplayModeManager.getInst().setDisplayMode(mRootSourceType, DisplayModeManager.DisplayMode.DisplayMode_Thumbnail);
                    btnToggleDisplayMode.setImageDrawable(getResources().getDrawable(R.drawable.nav_view_list));
                }
                if (mFragment != null && mFragment instanceof GridViewFragment) {
                    DisplayModeManager.getInst().setDisplayMode(mRootSourceType, DisplayModeManager.DisplayMode.DisplayMode_List);
                    btnToggleDisplayMode.setImageDrawable(getResources().getDrawable(R.drawable.nav_view_thumbnail));
                }

                loadFragment(node);
            }
        });

        btnSelect = (Button) actionbarSpinner
                .findViewById(R.id.btnSelect);
        btnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               if (mFragment != null && mFragment instanceof ListViewFragment)
                    ((ListViewFragment) mFragment).showSelectMode();
                if (mFragment != null && mFragment instanceof GridViewFragment)
                    ((GridViewFragment) mFragment).showSelectMode(-1);
            }
        });

        // Selection is offered only for nodes that are selectable and not a slideshow.
        if (((node.isSlideShow() == false) && (node.isSelectable() == true)))
            btnSelect.setVisibility(View.VISIBLE);
        else
            btnSelect.setVisibility(View.GONE);
    }

    /**
     * Does nothing until initActionBar has created the button.
     */
    public void showSelectButton() {
        if (btnSelect != null)
            btnSelect.setVisibility(View.VISIBLE);
    }

    private Fragment mFragment;
    /**
     * A new fragment is built on every call. Its arguments carry the node state plus the
     * "RootSource" ordinal, and mCurrentDisplayMode is updated so that updateDisplayModeButton can
     * detect later changes.
     */
    private void loadFragment(MediaNode node) {
        if (node != null) {
            Bundle b = new Bundle();
            node.saveTo(b);
            mCurrentDisplayMode = DisplayModeManager.getInst().getDisplayMode(mRootSourceType);
            if(mCurrentDisplayMode   == DisplayModeManager.DisplayMode.DisplayMode_List){
                mFragment = new ListViewFragment();
            } else {
                mFragment = new GridViewFragment();
            }


            b.putInt("RootSource", mRootSourceType.ordinal());
            mFragment.setArguments(b);
            // Not added to the back stack, so toggling between modes does not create
            // back-navigation entries.
            changeFragment(mFragment, false, "", false);
            invalidateOptionsMenu();
        }
    }

    private void clearBackStack() {
        // The count is read once before popping, so each entry present at the start is popped
        // synchronously.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < count; ++i) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }


    public void changeFragment(Fragment frg, boolean addToStack, String name, boolean isClear) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        //Animation effect
        ft.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);

        ft.replace(R.id.mediaContrainer, frg);
        if (addToStack)
            ft.addToBackStack("frameLayout");


        // Unlike commit(), this does not throw when state has already been saved; in that case the
        // replacement may not survive recreation.
        ft.commitAllowingStateLoss();
    }
}
