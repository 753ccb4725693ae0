/*
 * Finds UPnP media servers and renderers on the local network and reports them to a
 * DeviceFinderCallback as UpnpServer or UpnpRenderer wrappers. start binds HandlerService, and
 * once it connects, upnpHandler runs on that service's handler thread. Creating, searching and
 * stopping the ControlPoint are all posted to that one handler, so they run one after another.
 * Device removals are checked first by fetching the device's location URL and are ignored while it
 * still answers 200. A connectivity receiver registered on connect rebuilds the control point
 * after network changes, and stop clears the callback before tearing everything down.
 */
package com.obtazo.nmh.upnplib.upnpImpEx;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.obtazo.nmh.streamingapp.common.SystemUtils;
import com.obtazo.nmh.streaminglib.DeviceFinderCallback;
import com.obtazo.nmh.streaminglib.IDevice;
import com.obtazo.nmh.streaminglib.IDeviceFinder;
import com.obtazo.nmh.upnplib.localImp.LocalMediaServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.util.Debug;

    /**
     * Used as a process-wide singleton through getInstance, since the constructor is private.
     */
    public class UpnpControlPoint implements IDeviceFinder {
    /**
     * Holds the type prefix without a version number, so the contains checks in onDeviceAdded and
     * onDeviceRemoved accept any version suffix, such as ":1" or ":2".
     */
    public static final String DEVICE_TYPE_SERVER = "urn:schemas-upnp-org:device:MediaServer:";
    public static final String DEVICE_TYPE_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:";

    public HandlerService upnpService;
    /**
     * Stays null until the service connects and again after it disconnects; the methods here that
     * check it do nothing in that window, while UpnpServer posts to it directly.
     */
    public Handler upnpHandler;

    private Context context;

    private DeviceFinderCallback callback;

    private NetworkStatusChangeBR mNetworkStatusChangeBR;
    /**
     * Replaced by a new instance each time createControlPoint's task runs; UpnpServer.CREATOR
     * reads it to look devices up by UDN.
     */
    public ControlPoint controlPoint;
    public LocalMediaServer mediaServer;

    /**
     * Stays -1 until the first start, so the receiver's 3000 ms check never ignores a broadcast
     * before then.
     */
    private long startTime = -1;

    /**
     * Runs once, on the first getInstance call; it limits the UPnP stack to IPv4 addresses and
     * turns on its debug output.
     */
    private UpnpControlPoint() {
        UPnP.setEnable(UPnP.USE_ONLY_IPV4_ADDR);
        Debug.on();
    }

    private static Logger Log4j = Logger.getLogger(UpnpControlPoint.class);

    /**
     * The holder class is initialised on first access, and the JVM guarantees that initialisation
     * happens once, so every caller gets the same instance.
     */
    public static UpnpControlPoint getInstance(){
        return SingletonHolder.INSTANCE;
    }

    public void stopForegroundService() {
        if (this.upnpService != null) {
            this.upnpService.stopForegroundService();
        }
    }

    /**
     * The handler has to exist before createControlPoint runs, because that method returns without
     * doing anything while upnpHandler is null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            HandlerService.ServiceBinder binder = (HandlerService.ServiceBinder) service;
            upnpService = binder.getService();
            upnpHandler = new Handler(upnpService.handlerThread.getLooper());
            createControlPoint();
            registerNetworkStatusBR();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unregistering the receiver here stops connectivity events from calling
            // removeControlPoint or createControlPoint, which would do nothing now that the
            // handler is null.
            upnpService = null;
            upnpHandler = null;
            unRegisterNetworkStatusBR();
        }
    };

    /**
     * Sends a GET to the device's description URL with 3-second connect and read timeouts. It
     * returns true only for HTTP 200, and false for a null device, an empty location, any other
     * status or an IOException.
     */
    private boolean tryConnectRemovedDevice(final Device device) {
        boolean canConnective = false;

        if (null != device) {
            if (!TextUtils.isEmpty(device.getLocation())) {
                HttpURLConnection httpURLConnection = null;
                try {
                    URL uRL = new URL(device.getLocation());
                    httpURLConnection = (HttpURLConnection) uRL.openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setConnectTimeout(3000);
                    httpURLConnection.setReadTimeout(3000);
                    httpURLConnection.connect();
                    if (httpURLConnection.getResponseCode() == 200) {
                        canConnective = true;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return canConnective;
    }

    /**
     * Each run builds a fresh ControlPoint with its own listener, then starts it and the local
     * media server on the handler thread.
     */
    private void createControlPoint() {
        if (upnpHandler == null) {
            return;
        }
        upnpHandler.post(new Runnable() {
            @Override
            public void run() {
                controlPoint = new ControlPoint();
                controlPoint.addDeviceChangeListener(new DeviceChangeListener() {
                    @Override
                    public void deviceAdded(Device dev) {
                        String name = dev.getFriendlyName();
                        Log4j.debug("deviceAdded received, name: " + name +
                                "; location: " + dev.getLocation());
                        onDeviceAdded(dev);
                        // The root device has already been passed to onDeviceAdded, which skips it
                        // unless its own type matches. Embedded devices are reported only when
                        // they are servers or renderers, so a root device that wraps a renderer
                        // still surfaces that renderer.
                        DeviceList deviceList = dev.getDeviceList();
                        if (deviceList != null) {
                            int deviceCount = deviceList.size();
                            for (int i=0; i<deviceCount; i++) {
                                Device subDevice = deviceList.getDevice(i);
                                if (subDevice != null &&
                                        (subDevice.isDeviceType(DEVICE_TYPE_SERVER) || subDevice.isDeviceType(DEVICE_TYPE_RENDERER))) {
                                    onDeviceAdded(subDevice);
                                }
                            }
                        }
                    }

                    @Override
                    public void deviceRemoved(Device dev) {
                        String name = dev.getFriendlyName();
                        Log4j.debug("deviceRemoved received, name: " + name +
                                "; location: " + dev.getLocation());
                        // A removal event for a device whose location still answers is dropped, so
                        // the callback keeps the device.
                        if (tryConnectRemovedDevice(dev)) {
                            Log4j.debug("Can reach to the server by location:" + dev.getLocation() + ", ignore deviceRemoved event");
                            return;
                        }

                        onDeviceRemoved(dev);
                    }
                });
                Log4j.debug(UpnpControlPoint.class.getSimpleName() + " start");
                // Set just before start so the connectivity receiver can ignore broadcasts that
                // arrive in the first 3000 ms.
                startTime = System.currentTimeMillis();
                controlPoint.start();
                if (mediaServer != null) {
                    mediaServer.start();
                }
            }
        });
    }

    /**
     * Clears every pending task on the shared handler first, including queued browse tasks and any
     * create not yet run, then queues the stop. Because the looper runs tasks in order, calling
     * removeControlPoint and then createControlPoint stops the old control point before the new
     * one replaces it.
     */
    private void removeControlPoint() {
        if (upnpHandler == null) {
            return;
        }
        upnpHandler.removeCallbacksAndMessages(null);
        upnpHandler.post(new Runnable() {
            @Override
            public void run() {
                if (controlPoint != null) {
                    Log4j.debug(UpnpControlPoint.class.getSimpleName() + " stop");
                    controlPoint.stop();
                    if (mediaServer != null) {
                        mediaServer.stop();
                    }
                }
            }
        });
    }

    @Override
    public void start(Context context, DeviceFinderCallback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
        this.context.bindService(new Intent(this.context, HandlerService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        this.mediaServer = new LocalMediaServer(context);
    }

    @Override
    public void stop() {
        this.callback = null;
        removeControlPoint();
        if (upnpHandler == null) return;
        upnpHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    context.unbindService(serviceConnection);
                } catch (Exception e) {
                }
            }
        });
        unRegisterNetworkStatusBR();
    }

    @Override
    public void refresh() {
        if (upnpHandler == null) return;
        upnpHandler.post(new Runnable() {
            @Override
            public void run() {
                if (controlPoint != null) {
                    controlPoint.search();
                }
            }
        });
    }

    /**
     * The server check comes first, so a type string containing both prefixes becomes a
     * UpnpServer. For a renderer, fetchPrototolInfo runs before the callback sees it. Any
     * exception is swallowed, and the device is then not reported.
     */
    public void onDeviceAdded(Device device) {
        try {
            IDevice bd = null;
            if (device.getDeviceType().contains(DEVICE_TYPE_SERVER)) {
                bd = new UpnpServer(device);
            } else if (device.getDeviceType().contains(DEVICE_TYPE_RENDERER)) {
                UpnpRenderer upnpRenderer = new UpnpRenderer(device);
                bd = upnpRenderer;
                upnpRenderer.fetchPrototolInfo();
            }
            if (bd != null && callback != null) {
                callback.deviceAdded(bd);
            }
        } catch (Exception e) {
        }
    }

    /**
     * The callback receives a new wrapper rather than the one from deviceAdded; UpnpServer.equals
     * compares UDNs, so it matches the earlier instance.
     */
    public void onDeviceRemoved(Device device) {
        try {
            IDevice bd = null;
            if (device.getDeviceType().contains(DEVICE_TYPE_SERVER)) {
                bd = new UpnpServer(device);
            } else if (device.getDeviceType().contains(DEVICE_TYPE_RENDERER)) {
                bd = new UpnpRenderer(device);
            }
            if (bd != null && callback != null) {
                callback.deviceRemoved(bd);
            }
        } catch (Exception e) {
        }
    }

    private static class SingletonHolder {
        static final UpnpControlPoint INSTANCE = new UpnpControlPoint();
    }

    /**
     * The null check keeps the receiver registered at most once, even if the service connects
     * again.
     */
    private void registerNetworkStatusBR() {
        if (mNetworkStatusChangeBR == null) {
            mNetworkStatusChangeBR = new NetworkStatusChangeBR();
            context.registerReceiver(mNetworkStatusChangeBR, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    private void unRegisterNetworkStatusBR() {
        if (mNetworkStatusChangeBR != null) {
            context.unregisterReceiver(mNetworkStatusChangeBR);
            mNetworkStatusChangeBR = null;
        }
    }

    /**
     * Logs the active network's state on each connectivity broadcast. Unless the broadcast arrives
     * within 3000 ms of the last start, it then always rebuilds the control point, whether the
     * network is up or down and even if reading the network details failed.
     */
    private class NetworkStatusChangeBR extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null
                    && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log4j.debug("Received ConnectivityManager.CONNECTIVITY_ACTION event");

                // ignore events arriving shortly after the control point was started
                if (System.currentTimeMillis() - startTime <= 3000) return;

                //1.get current active network's information
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (connectivityManager == null) {
                    Log4j.warn("Cannot get " + ConnectivityManager.class.getSimpleName());
                } else {
                    try {
                        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                        boolean isConnected = networkInfo != null && networkInfo.isConnected();
                        boolean isConnectedOrConnecting = networkInfo != null && networkInfo.isConnectedOrConnecting();
                        String currentNetworkType = null;

                        if (!isConnected) {
                            Log4j.debug("Network unavailable!");
                        } else {
                            boolean isMobileDataEnable = false;
                            boolean isWifiDataEnable = false;

                            // The switch only fills in the values for the log line below; the
                            // rebuild that follows does not depend on them.
                            switch (networkInfo.getType()) {
                                case ConnectivityManager.TYPE_MOBILE:
                                    currentNetworkType = "TYPE_MOBILE";
                                    NetworkInfo mobileNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                                    isMobileDataEnable = mobileNetworkInfo == null ? false : mobileNetworkInfo.isConnectedOrConnecting();
                                    break;
                                case ConnectivityManager.TYPE_WIFI:
                                    currentNetworkType = "TYPE_WIFI";
                                    NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                                    isWifiDataEnable = wifiNetworkInfo == null ? false : wifiNetworkInfo.isConnectedOrConnecting();
                                    break;
                                default:
                                    currentNetworkType = String.valueOf(networkInfo.getType());
                                    break;
                            }

                            Log4j.debug(String.format("Connectivity changed, isConnected: %b, isConnectedOrConnecting: %b, type: %s, isMobileDataEnable: %b, isWifiDataEnable: %b",
                                    isConnected, isConnectedOrConnecting, currentNetworkType, isMobileDataEnable, isWifiDataEnable));

                            SystemUtils.printAllNetworksForIPV4();
                        }
                    } catch (Exception ex) {
                        Log4j.error(ex);
                    }
                }

                // Both calls post to the same looper, so the old control point stops before a new
                // one is created and assigned to controlPoint.
                removeControlPoint();
                createControlPoint();
            }
        }
    }
}
