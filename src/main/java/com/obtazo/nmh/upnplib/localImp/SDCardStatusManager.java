/*
 * Singleton that links one media broadcast receiver to a list of listeners. addListener registers
 * the receiver with the application context when the first listener arrives, and removeListener
 * unregisters it once the list is empty. Each broadcast ends in checkSDCardStatus, which copies
 * the list under the lock and passes the copy to the main thread. registeredContext is shared by
 * both paths as the flag that says the receiver is registered.
 */
package com.obtazo.nmh.upnplib.localImp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.obtazo.nmh.streamingapp.MainApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Watches removable storage being mounted or removed and asks every listener to check the SD card
 * state again. The system broadcasts are received only while at least one listener is registered.
 * Listeners are always called on the main thread.
 */
public class SDCardStatusManager {
    private static Logger Log4j = Logger.getLogger(SDCardStatusManager.class);

    /**
     * Created eagerly when the class loads, so getInst never returns null.
     */
    private static SDCardStatusManager s_inst = new SDCardStatusManager();

    private final List<SDCardStatusChangedListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while the receiver is registered; it records which context to unregister
     * from.
     */
    private Context registeredContext;

    private final BroadcastReceiver mountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log4j.debug("storage state changed: " + intent.getAction() + " " + intent.getData());
            checkSDCardStatus();
        }
    };

    private SDCardStatusManager() {
    }

    public static SDCardStatusManager getInst() {
        return s_inst;
    }

    public void addListener(SDCardStatusChangedListener lis) {
        synchronized (this) {
            // Null and duplicate listeners are ignored, so each listener is called at most once
            // per check.
            if (lis == null || listeners.contains(lis)) {
                return;
            }
            listeners.add(lis);
            // Registration can fail (no application instance, or an exception) and leave this
            // null; the next addListener then tries again.
            if (registeredContext == null) {
                registerReceiver();
            }
        }
    }

    public void removeListener(SDCardStatusChangedListener lis) {
        synchronized (this) {
            listeners.remove(lis);
            // Removing an unknown listener still reaches here when the list is empty;
            // unregisterReceiver returns early when nothing is registered.
            if (listeners.isEmpty()) {
                unregisterReceiver();
            }
        }
    }

    /**
     * Tells every listener to re-read the mounted storage. Callable from any thread.
     */
    public void checkSDCardStatus() {
        final List<SDCardStatusChangedListener> copy;
        synchronized (this) {
            // With the copy, listeners can add or remove themselves during notification without a
            // ConcurrentModificationException, and the callbacks run outside the lock.
            copy = new ArrayList<>(listeners);
        }
        Runnable notify = new Runnable() {
            @Override
            public void run() {
                for (SDCardStatusChangedListener lis : copy) {
                    lis.checkSDCardStatus();
                }
            }
        };
        // On the main thread, listeners run before this method returns; from any other thread they
        // run later, when the posted task runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            notify.run();
        } else {
            mainHandler.post(notify);
        }
    }

    private void registerReceiver() {
        MainApplication application = MainApplication.getInstance();
        if (application == null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry the volume path as a file: Uri, and only match with this scheme.
        filter.addDataScheme("file");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // System broadcasts still reach a receiver that is not exported.
                application.registerReceiver(mountReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                application.registerReceiver(mountReceiver, filter);
            }
            // Set only after registration succeeds, so a failed attempt is retried by a later
            // addListener.
            registeredContext = application;
        } catch (Exception e) {
            Log4j.error("storage receiver not registered: " + e.getMessage());
        }
    }

    private void unregisterReceiver() {
        if (registeredContext == null) {
            return;
        }
        try {
            registeredContext.unregisterReceiver(mountReceiver);
        } catch (Exception e) {
            Log4j.error("storage receiver not unregistered: " + e.getMessage());
        }
        // Cleared even when unregistering throws, so a later listener registers afresh.
        registeredContext = null;
    }
}
