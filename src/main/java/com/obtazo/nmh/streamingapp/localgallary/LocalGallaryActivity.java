/*
 * Shows the local media library by extending MediaHomeActivity. loadDevice lazily takes the
 * "LocalGallary" root node, and loadContent loads that node if needed before calling
 * initViewPager. initViewPager rebuilds the pager adapter only when the current local media source
 * differs from the one last used. For the SD card source, a change in the card path also counts.
 * In every case an existing adapter is refreshed and the pager is shown.
 */
package com.obtazo.nmh.streamingapp.localgallary;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.service.mediahome.MediaHomeActivity;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager.LocalMediaSource;

public class LocalGallaryActivity extends MediaHomeActivity {

    private LocalMediaSource localMediaSource;
    private String currentSDCardPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recorded as the baseline source, so initViewPager builds no new adapter until the source
        // changes.
        localMediaSource = LocalMediaSourceManager.getInst().currentMediaSource();
        FirebaseAnalytics.getInstance(this).setCurrentScreen(this, "LocalLibrary", null);
    }

    @Override
    protected void loadContent() {
        emptyView.setVisibility(View.GONE);
        layoutExporeMore.setVisibility(View.GONE);
        if (node != null) {
            // An unloaded node defers initViewPager to its load callback; a loaded one builds the
            // pager at once.
            if (!node.isLoaded) {
                node.load(new MediaNode.LoadedCallback() {

                    @Override
                    public void onLoaded(MediaNode node) {
                        initViewPager();
                    }
                });
            } else {
                initViewPager();
            }
        }
    }

    @Override
    protected void initViewPager() {

        LocalMediaSource src = LocalMediaSourceManager.getInst().currentMediaSource();
        boolean sourceChanged = localMediaSource != src;
        if (!sourceChanged) {
            if (src == LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_SDCard) {
                String tmpSDCardPath = LocalMediaSourceManager.getInst().getCurrentSDCardPath();
                // The card path is compared case-insensitively. On the first SD card pass the
                // remembered path is still null, so any non-null path counts as a change.
                if (tmpSDCardPath != null && !tmpSDCardPath.equalsIgnoreCase(currentSDCardPath)) {
                    sourceChanged = true;
                    currentSDCardPath = tmpSDCardPath;
                }
            }
        }
        // The path is updated on every SD card pass, including ones where no change was found.
        if (src == LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_SDCard) { //remember current sdcard path
            currentSDCardPath = LocalMediaSourceManager.getInst().getCurrentSDCardPath();
        }

        if (sourceChanged) {
            // Updates the baseline so the same source does not rebuild the adapter again.
            this.localMediaSource = LocalMediaSourceManager.getInst().currentMediaSource();
            adapter = new ViewPagerAdapter(getSupportFragmentManager());
            pager.setAdapter(adapter);
            tabHost.setViewPager(pager);
        }
        // When the source never changed since onCreate, the adapter that onCreate set is shown.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            tabHost.setViewPager(pager);
            pager.setCurrentItem(mCurrentItem);
            pager.setVisibility(View.VISIBLE);
            tabHost.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        }
    }


    @Override
    protected void loadDevice() {
        if (node == null) {
            // The root node is fetched only once; later calls reuse it and only reload the
            // content.
            node = MediaNode.getRootNode("LocalGallary");
            notifyAdapterChanged();
        }

        if (node != null) {
            loadContent();
        }
    }

    @Override
    protected String getSelfNavItemName() {
        // The navigation item is labelled with the device model name.
        return android.os.Build.MODEL;
    }

    @Override
    protected String getSelfNavItemId() {
        return "LocalGallary";
    }
}
