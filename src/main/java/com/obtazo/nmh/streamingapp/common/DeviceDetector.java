/*
 * Runs device discovery from two sources, Cast media routes via MediaRouter and UPnP devices via
 * the UPnP control point, and rebroadcasts each event to Observers. Every callback first updates
 * DeviceManager's shared static device list, then wraps the event in a NotifyData and calls
 * setChanged before notifyObservers. The detector is a process-wide singleton. startDetecting
 * registers both listeners once, guarded by mIsStarted, and stopDetection stops only the UPnP
 * side.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obtazo.nmh.streaminglib.DeviceFinderCallback;
import com.obtazo.nmh.streaminglib.IDevice;
import com.obtazo.nmh.upnplib.chromeCast.CastRenderer;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpControlPoint;

import java.util.Observable;

import org.apache.log4j.Logger;

public class DeviceDetector extends Observable {
    private static Logger Log4j = Logger.getLogger(DeviceDetector.class);
    /**
     * Payload passed as the arg of Observer.update; actionResult is DeviceManager.addDevice's
     * result for adds and always true for removals.
     */
    public class NotifyData {
        public String actionName;
        public boolean actionResult;
        public IDevice device;
        public String sourceName;
    }
    /**
     * Values for NotifyData.sourceName and actionName; route changes are also reported as
     * ACTION_ADDED.
     */
    public static String DETECT_SOURCE_UPNP = "DETECT_SOURCE_UPNP";
    public static String DETECT_SOURCE_GOOGLECAST = "DETECT_SOURCE_GOOGLECAST";

    public static String ACTION_ADDED = "ACTION_ADDED";
    public static String ACTION_REMOVED = "ACTION_REMOVED";
    public static String ACTION_CHANGED = "ACTION_CHANGED";

    private boolean mIsStarted = false;
    /**
     * volatile for the double-checked locking in getInstance.
     */
    private static volatile DeviceDetector instance = null;
    private DeviceDetector() {

    }

    public static DeviceDetector getInstance() {
        if (instance == null) {
            synchronized (DeviceDetector.class) {
                if (instance == null) {
                    instance = new DeviceDetector();
                }
            }
        }
        return instance;
    }

    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteAdded(router, info);

            if (info == null) {
                Log4j.debug("MediaRouter.Callback onRouteAdded received, but route is NULL, ignore this event");
                return;
            } else {
                Log4j.debug("MediaRouter.Callback onRouteAdded received, name: " + info.getName());
            }
            // Third party device.
            CastRenderer device = (CastRenderer)DeviceManager.getRender(info.getId());
            // An existing renderer with this route id is reused and given the new route info, so
            // observers keep the same object; otherwise a new one wraps the route.
            if (device == null) {
                device = new CastRenderer(info);
            } else {
                device.setRouteInfo(info);
            }

            // bRet is true only when the renderer was not yet in the list; a re-added route
            // replaces its entry and reports false.
            boolean bRet = DeviceManager.addDevice(device);
            NotifyData data = new NotifyData();
            data.actionName = ACTION_ADDED;
            data.actionResult = bRet;
            data.device = device;
            data.sourceName = DETECT_SOURCE_GOOGLECAST;
            // Observable.notifyObservers does nothing unless setChanged was called first.
            setChanged();
            notifyObservers(data);
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteRemoved(router, info);
            if (info == null) {
                Log4j.debug("MediaRouter.Callback onRouteRemoved received, but route is NULL, ignore this event");
                return;
            } else {
                Log4j.debug("MediaRouter.Callback onRouteRemoved received, name: " + info.getName());
            }
            // A fresh renderer is built from the route, so removal works only if DeviceManager's
            // equals-based lookup matches it to the stored one.
            CastRenderer device = new CastRenderer(info);
            DeviceManager.removeDevice(device);
            NotifyData data = new NotifyData();
            data.actionName = ACTION_REMOVED;
            data.actionResult = true;
            data.device = device;
            data.sourceName = DETECT_SOURCE_GOOGLECAST;
            setChanged();
            notifyObservers(data);
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteChanged(router, info);
            if (info == null) {
                Log4j.debug("MediaRouter.Callback onRouteChanged received, but route is NULL, ignore this event");
                return;
            } else {
                Log4j.debug("MediaRouter.Callback onRouteChanged received, name: " + info.getName());
            }
            // Handled like an add: the renderer is refreshed or created and the event goes out as
            // ACTION_ADDED.
            CastRenderer device = (CastRenderer)DeviceManager.getRender(info.getId());
            if (device == null) {
                device = new CastRenderer(info);
            } else {
                device.setRouteInfo(info);
            }

            boolean bRet = DeviceManager.addDevice(device);
            NotifyData data = new NotifyData();
            data.actionName = ACTION_ADDED;
            data.actionResult = bRet;
            data.device = device;
            data.sourceName = DETECT_SOURCE_GOOGLECAST;
            setChanged();
            notifyObservers(data);
        }
    };
    private DeviceFinderCallback mDeviceFinderCallback = new DeviceFinderCallback() {
        @Override
        public void deviceAdded(IDevice dev) {
            if (dev == null) {
                Log4j.debug("DeviceFinderCallback deviceAdded received, but device is NULL, ignore this event");
                return;
            } else {
                Log4j.debug("DeviceFinderCallback deviceAdded received, name: " + dev.getName() + "; location: " + dev.getLocal());
            }
            String modelName = dev.getModelName();
            // Devices whose model name is Xbox 360 or Xbox One, ignoring case, are dropped before
            // reaching the list or observers.
            if(modelName != null && (modelName.equalsIgnoreCase("Xbox 360") || modelName.equalsIgnoreCase("Xbox One"))){
                Log4j.debug("modelName is:" + modelName + " which is should be ignored");
                return;
            }

            // True only for a new renderer or media server; other UPnP devices are stored but
            // reported with false.
            boolean bRet = DeviceManager.addDevice(dev);
            NotifyData data = new NotifyData();
            data.actionName = ACTION_ADDED;
            data.actionResult = bRet;
            data.device = dev;
            data.sourceName = DETECT_SOURCE_UPNP;
            setChanged();
            notifyObservers(data);
        }

        @Override
        public void deviceRemoved(IDevice dev) {
            if (dev == null) {
                Log4j.debug("DeviceFinderCallback deviceRemoved received, but device is NULL, ignore this event");
                return;
            } else {
                Log4j.debug("DeviceFinderCallback deviceRemoved received, name: " + dev.getName() + "; location: " + dev.getLocal());
            }

            DeviceManager.removeDevice(dev);
            NotifyData data = new NotifyData();
            data.actionName = ACTION_REMOVED;
            data.actionResult = true;
            data.device = dev;
            data.sourceName = DETECT_SOURCE_UPNP;
            setChanged();
            notifyObservers(data);
        }

    };
    public void startDetecting(Context context) {
        // Synchronizing on this and checking mIsStarted makes repeated calls register the
        // listeners only once.
        synchronized (this) {
            if (!mIsStarted) {
                // start chromecast detector
                GoogleApiAvailability instanceGoogle = GoogleApiAvailability.getInstance();
                int status = instanceGoogle.isGooglePlayServicesAvailable(context);
                // Cast discovery needs Google Play services; without them only UPnP discovery
                // starts. The MediaRouter callback uses the CastContext's merged route selector.
                if (status == ConnectionResult.SUCCESS) {
                    CastContext castContext = CastContext.getSharedInstance(context);
                    MediaRouteSelector mediaRouteSelector = castContext.getMergedSelector();
                    MediaRouter mMediaRouter = MediaRouter.getInstance(context);
                    mMediaRouter.addCallback(mediaRouteSelector, mMediaRouterCallback);
                }
                // start upnp detector
                UpnpControlPoint.getInstance().start(context, mDeviceFinderCallback);

                mIsStarted = true;
            }
        }
    }

    public void stopDetection() {
        synchronized (this) {
            // Only the UPnP control point is stopped; clearing the flag lets a later
            // startDetecting register both listeners again.
            if (mIsStarted) {
                UpnpControlPoint.getInstance().stop();
                mIsStarted = false;
            }
        }
    }
}
