/*
 * Shows the contents of one SMB server by reusing the media home screen, with the empty view, the
 * explore-more row and the tab strip hidden. loadDevice runs only when the inherited node names a
 * device that DeviceManager knows. It fetches that device's browser on an io thread, records its
 * name and runs its blocking connection check. Back on the main thread it calls loadContent when
 * the status is connectable. initViewPager attaches the adapter from createAdapter to the pager
 * before showing it.
 */
package com.obtazo.nmh.streamingapp.smb.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.service.mediahome.MediaHomeActivity;
import com.obtazo.nmh.streamingapp.smb.SmbServer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public class SmbBrowserActivity extends MediaHomeActivity {
    /**
     * Set from the browser's name on the io thread during loadDevice, so it stays null until a
     * connection check has started.
     */
    String serverName;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // hide the empty view and the explore more button
        emptyView.setVisibility(View.GONE);
        layoutExporeMore.setVisibility(View.GONE);
    }

    @Override
    protected ViewPagerAdapter createAdapter() {
        // Supplies the SMB-specific pager adapter defined in the parent class; initViewPager
        // attaches whatever this returns.
        return new MediaHomeActivity.SmbViewPagerAdapter(getSupportFragmentManager());
    }

    @Override
    protected void initViewPager() {
        // The adapter goes on first, then the tab strip is bound and the pages refreshed, and only
        // then is the saved page mCurrentItem selected, so the pager chooses among the adapter's
        // current pages.
        pager.setAdapter(adapter);
        tabHost.setViewPager(pager);
        adapter.notifyDataSetChanged();
        pager.setCurrentItem(mCurrentItem);
        pager.setVisibility(View.VISIBLE);
        // The tab strip is bound but hidden, so only the pager and its current page show; the
        // loading indicator is cleared as well.
        tabHost.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @SuppressLint("CheckResult")
    @Override
    protected void loadDevice() {
        // Without a node, or when its deviceId is not registered with DeviceManager, nothing is
        // loaded and the screen keeps the state onCreate left.
        if(node != null && DeviceManager.containsDevice(node.deviceId)){
            Observable.create(new ObservableOnSubscribe<SmbServer.SmbServerStatus>() {
                @Override
                public void subscribe(ObservableEmitter<SmbServer.SmbServerStatus> emitter) throws Exception {
                    // The cast expects the browser registered for this deviceId to be an
                    // SmbServer. Any exception thrown in this block, including a failed cast or
                    // connection check, is routed by RxJava to the error consumer rather than to
                    // the caller.
                    SmbServer sambaBrowser = (SmbServer) DeviceManager.getBrowser(node.deviceId);
                    serverName = sambaBrowser.getName();
                    SmbServer.SmbServerStatus status = sambaBrowser.connection();
                    // One status is emitted per loadDevice call, and it is handled on the main
                    // thread.
                    emitter.onNext(status);
                }
            }).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<SmbServer.SmbServerStatus>() {
                        @Override
                        public void accept(SmbServer.SmbServerStatus smbServerStatus) throws Exception {
                            // Any status other than connectable is dropped silently, and so is an
                            // error from the blocking call, which the error consumer ignores.
                            if(smbServerStatus == SmbServer.SmbServerStatus.connectable){
                                loadContent();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            // The screen stays without content when the server cannot be reached.
                        }
                    });
        }
    }

    @Override
    protected String getSelfNavItemName() {
        return node.getDeviceName();
    }

    @Override
    protected String getSelfNavItemId() {
        // A fixed id for this screen's navigation entry, the same whichever server is shown.
        return "LocalGallary";
    }

    @Override
    protected void onDeviceUpdate() {
        
    }
}
