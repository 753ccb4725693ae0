/*
 * Shows one media node's items in either a list or a grid fragment, chosen by the display mode
 * that DisplayModeManager stores for each root source type. onCreate takes the node and root
 * source type from saved state or the launching intent, sends the user back to MainActivity when
 * no node is found, and then builds the toolbar through initActionBar. The toolbar toggle button
 * stores the opposite mode and rebuilds the fragment through loadFragment, which records the mode
 * it used. onResume and initActionBar call updateDisplayModeButton, which reloads only when the
 * stored mode differs from that recorded one. Select requests from the button or the popup menu go
 * to whichever fragment is showing.
 */
package com.obtazo.nmh.streamingapp.mediahome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.DisplayModeManager;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.widget.OptionPopupMenu;

import java.util.ArrayList;

public class MediaViewActivity extends AppCompatActivity {
	
	/**
	 * The fragment now in the container; its class, ListViewFragment or GridViewFragment, is how
	 * the click handlers tell which mode is on screen.
	 */
	private Fragment mFragment;
	/**
	 * The mode used by the last loadFragment call. It is null until the first load, so the first
	 * updateDisplayModeButton call loads a fragment unless getDisplayMode returns null.
	 */
	private DisplayModeManager.DisplayMode mCurrentDisplayMode;	
	/**
	 * Replaced in onCreate; its ordinal goes into fragment arguments and saved state under
	 * "RootSource".
	 */
	private MediaNode.MediaItemsRootSourceType mRootSourceType = MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Others;
	
	protected MediaNode node;
	private Toolbar mActionBarToolbar;
	private ImageButton btnToggleDisplayMode;
	private Button btnSelect;
	private OptionPopupMenu menu;
	private View mOptionMenuPosition;

    /**
     * The count is read once before the loop, and each popBackStackImmediate removes one entry at
     * once, so the loop empties the stack as it stood at the start.
     */
    private void clearBackStack() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < backStackEntryCount; ++i) {
            getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Any view tagged "spinner" from an earlier call is removed before a fresh one is inflated, so
     * the toolbar does not collect duplicate title views.
     */
    private void initActionBar(String currentTitle) {
        if (mActionBarToolbar == null) return;

        for (int i = 0; i < mActionBarToolbar.getChildCount();i++) {
            View view = mActionBarToolbar.getChildAt(i);
            if (view.getTag() != null && view.getTag().equals("spinner"))
                mActionBarToolbar.removeView(view);
        }

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.spinner, mActionBarToolbar, false);
        view.setTag("spinner");

        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        mActionBarToolbar.addView(view, layoutParams);

        TextView tv = (TextView) view.findViewById(R.id.actionbarTitle);
        tv.setText(currentTitle);

        btnToggleDisplayMode = (ImageButton) (view.findViewById(R.id.btnChangeDisplayMode));
        //No display mode toggle for music sources
        if ((mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_Local) 
        ||  (mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Music_MediaHome)) {
        	btnToggleDisplayMode.setVisibility(View.GONE);
        }

        // Third-party media servers also hide the toggle, whatever the root source type.
        if(node != null && node.isThirdPartyMediaServer()){
            btnToggleDisplayMode.setVisibility(View.GONE);
        }
        // This call sets the icon and, because mCurrentDisplayMode is still null on the first
        // call, also triggers the initial fragment load.
        updateDisplayModeButton();
        btnToggleDisplayMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon shows the mode that a press would switch to. In list mode a press
                // stores Thumbnail and then shows the list icon.
                if ((mFragment != null) && (mFragment instanceof ListViewFragment)) {
                    DisplayModeManager.getInst().setDisplayMode(mRootSourceType, DisplayModeManager.DisplayMode.DisplayMode_Thumbnail);
                    btnToggleDisplayMode.setImageDrawable(getResources().getDrawable(R.drawable.nav_view_list));
                }

                if ((mFragment != null) && (mFragment instanceof GridViewFragment)) {
                    DisplayModeManager.getInst().setDisplayMode(mRootSourceType, DisplayModeManager.DisplayMode.DisplayMode_List);                    
                    btnToggleDisplayMode.setImageDrawable(getResources().getDrawable(R.drawable.nav_view_thumbnail));
                }
                // loadFragment reads the mode just stored, so the new fragment matches the flipped
                // setting.
                loadFragment(node);
            }
        });
        btnSelect = (Button)view.findViewById(R.id.btnSelect);
        btnSelect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ((mFragment != null) && (mFragment instanceof ListViewFragment)) {
					((ListViewFragment) mFragment).showSelectMode();					
				}

				if ((mFragment != null) && (mFragment instanceof GridViewFragment)) {
					((GridViewFragment) mFragment).showSelectMode(-1);				
				}	
			}
		});
	
		// node is non-null here because onCreate returns early when it is null and only then
		// builds the toolbar.
		if (node.isSlideShow() || !node.isSelectable() ) {
			btnSelect.setVisibility(View.GONE);
		} else {
			btnSelect.setVisibility(View.VISIBLE);
		}
	}

    /**
     * The fragment arguments carry the node's saved fields plus the "RootSource" ordinal. The
     * replace is not added to the back stack, so toggling modes leaves no entries for Back to step
     * through.
     */
    private void loadFragment(MediaNode node) {

        if (node == null)
            return;


        Bundle data = new Bundle();
        node.saveTo(data);

        mCurrentDisplayMode = DisplayModeManager.getInst().getDisplayMode(mRootSourceType);

        if (mCurrentDisplayMode ==  DisplayModeManager.DisplayMode.DisplayMode_List)
            mFragment = new ListViewFragment();
        else
            mFragment = new GridViewFragment();


        data.putInt("RootSource", mRootSourceType.ordinal());
        mFragment.setArguments(data);
        changeFragment(mFragment, false, "" , false);
         
        // The options menu is rebuilt to match the new fragment.
        invalidateOptionsMenu();
    }
    
	/**
	 * The popup is built once on first use with a single "Select" entry, which is position 0
	 * below. Later calls only show it at the anchor.
	 */
	private void showMenu(View anchor) {
	    if (menu == null) {
            menu = new OptionPopupMenu(this);
            ArrayList<String> list = new ArrayList<String>();
            list.add(getResources().getString(R.string.Select));
            menu.changeData(list);

            menu.setOnPopupWindowClickListener(new OptionPopupMenu.OnPopupWindowClickListener() {
                @Override
                public void onPopupWindowItemClick(int position) {
                    if (position == 0) {
                    	if ((mFragment != null) && (mFragment instanceof ListViewFragment)) {
                    		((ListViewFragment) mFragment).showSelectMode();
                		}
    					if ((mFragment != null) && (mFragment instanceof GridViewFragment)) {
    						((GridViewFragment) mFragment).showSelectMode(-1);    						
    					}  
                    }
                }
            });
        }
        menu.showMenu(anchor);
    }

    /**
     * replace removes whatever fragment is in the container before adding the target, so only one
     * media fragment is shown at a time.
     */
    public void changeFragment(Fragment targetFragment, boolean addToBackStack, String tag, boolean isDmsMode) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
        transaction.replace(R.id.mediaContrainer, targetFragment);

        if (addToBackStack) {
            transaction.addToBackStack("frameLayout");
        }

        // Unlike commit(), this does not throw when it runs after the state has been saved, but
        // the change may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
		
		setContentView(R.layout.activity_meidaview);
		mOptionMenuPosition = this.findViewById(R.id.optionMenuPosition);
	   
        // A restored state carries the node and the root source type ordinal. On a fresh start the
        // ordinal from the intent indexes the enum directly, so the
        // enum order must match what senders put in "RootSource".
        if (savedInstanceState != null) {
            // Both values come back under the keys that onSaveInstanceState wrote.
            node = MediaNode.loadFrom(savedInstanceState);
            int ordinal = savedInstanceState.getInt("RootSource", mRootSourceType.ordinal());
            mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[ordinal];
        } else {
            node = MediaNode.loadFrom(getIntent());
            // A missing extra gives 0, which selects the first enum constant.
            int ordinal = getIntent().getIntExtra("RootSource", 0);
            mRootSourceType = MediaNode.MediaItemsRootSourceType.values()[ordinal];
        }

        // With no node there is nothing to show. The activity returns to MainActivity, finishes,
        // and returns so that the toolbar setup, which dereferences node, never runs.
        if(node == null){
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        
        mActionBarToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mActionBarToolbar != null) {
            // If setSupportActionBar throws, the exception is ignored and the navigation icon and
            // title are still set up on the toolbar.
            try {
            	setSupportActionBar(mActionBarToolbar);
            } catch (Exception e) {
            }
                mActionBarToolbar.setNavigationIcon(R.drawable.nav_back);
                mActionBarToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            String title = node != null ? node.mediaData.title : "";
            initActionBar(title);
        }
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The stored mode is read again so that the icon and fragment follow any change made in
		// DisplayModeManager while this activity was in the background.
		updateDisplayModeButton();
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The node is saved with the same fields that MediaNode.loadFrom reads back in onCreate.
        if (node != null)
            node.saveTo(outState);
        outState.putInt("RootSource", mRootSourceType.ordinal());
        super.onSaveInstanceState(outState);
    }
	
		
    private void updateDisplayModeButton() {
        if (btnToggleDisplayMode != null) {
            DisplayModeManager.DisplayMode newDisplayMode = DisplayModeManager.getInst().getDisplayMode(mRootSourceType);
            if (newDisplayMode == DisplayModeManager.DisplayMode.DisplayMode_List) {
                btnToggleDisplayMode.setImageDrawable(getResources().getDrawable(R.drawable.nav_view_thumbnail));
            } else {
                btnToggleDisplayMode.setImageDrawable(getResources().getDrawable(R.drawable.nav_view_list));
            }
            // Example: if the last load used List and the stored mode is now Thumbnail, the values
            // differ and a GridViewFragment replaces the list. If they are equal, nothing is
            // reloaded.
            if (mCurrentDisplayMode != newDisplayMode) {
                loadFragment(node);
            }
        }
    }
 
    /**
     * Shows the select button even if initActionBar hid it. The null check covers calls made
     * before the toolbar was built.
     */
    public void showSelectButton() {
        if (btnSelect != null)
            btnSelect.setVisibility(View.VISIBLE);
    }

}
