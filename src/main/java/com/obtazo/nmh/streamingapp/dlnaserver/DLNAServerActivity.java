/*
 * Shows the DLNA server screen inside the drawer layout. On creation it puts a DeviceListFragment
 * in the container as the root page, and the back arrow then follows the fragment back stack.
 */
package com.obtazo.nmh.streamingapp.dlnaserver;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;

/**
 * This class is for DLNA Server
 */
public class DLNAServerActivity extends DrawerLayoutActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlnaserver);
        // Passing zero for both animations switches off the transition when this screen opens.
        overridePendingTransition(0, 0);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        DeviceListFragment fragment = new DeviceListFragment();
        transaction.replace(R.id.container, fragment);
        // The root list is not added to the back stack, so the stack count stays at 0 until a
        // deeper page is pushed.
        transaction.commit();
    }

    @Override
    protected boolean isShowBack() {
        // The arrow appears once a page such as a nested ItemListFragment has been pushed with
        // addToBackStack.
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }

    @Override
    protected void onNavigationBack() {
        getSupportFragmentManager().popBackStack();
    }

    @Override
    protected String getSelfNavItemId() {
        // The id and the display name come from the same string resource.
        return getString(R.string.dlna_server);
    }

    @Override
    protected String getSelfNavItemName() {
        return getString(R.string.dlna_server);
    }
}
