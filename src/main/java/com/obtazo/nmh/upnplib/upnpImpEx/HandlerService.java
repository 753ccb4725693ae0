package com.obtazo.nmh.upnplib.upnpImpEx;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.HandlerThread;
import android.os.IBinder;

import org.apache.log4j.Logger;

/**
 * Bound service that owns the thread all UPnP control point work runs on. UpnpControlPoint binds
 * it and builds its handler on handlerThread's looper, which is started in onCreate, before the
 * first bind returns. While it lives, a Wi-Fi multicast lock is held so SSDP announcements reach
 * the control point.
 */
public class HandlerService extends Service {
    private static Logger Log4j = Logger.getLogger(HandlerService.class);

    public HandlerThread handlerThread;

    private final IBinder binder = new ServiceBinder();
    private WifiManager.MulticastLock multicastLock;

    public class ServiceBinder extends Binder {
        public HandlerService getService() {
            return HandlerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("UpnpHandlerThread");
        // HandlerThread.getLooper() returns null until the thread is started, so it starts here,
        // before any bind.
        handlerThread.start();
        acquireMulticastLock();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Drops foreground state and its notification before the thread stops.
        stopForegroundService();
        // Work already due still runs; messages scheduled for later are dropped.
        handlerThread.quitSafely();
        releaseMulticastLock();
        super.onDestroy();
    }

    /**
     * Leaves the foreground state, if the service is in it, and removes its notification. The
     * service keeps running while it is bound.
     */
    public void stopForegroundService() {
        // The int flag exists from API 24; the boolean form before it has the same effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    private void acquireMulticastLock() {
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                multicastLock = wifiManager.createMulticastLock("UpnpControlPoint");
                // Not reference-counted: a single release frees the lock however often it was
                // acquired.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (RuntimeException e) {
            // The lock is optional. Failures such as a SecurityException are logged, and discovery
            // runs without it.
            Log4j.warn("No multicast lock: " + e);
            multicastLock = null;
        }
    }

    private void releaseMulticastLock() {
        // Only a lock that is actually held is released.
        if (multicastLock != null && multicastLock.isHeld()) {
            multicastLock.release();
        }
        multicastLock = null;
    }
}
