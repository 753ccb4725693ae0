package com.obtazo.nmh.streamingapp.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.TypedArray;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class SystemUtils {
    private static Logger Log4j = Logger.getLogger(SystemUtils.class);

    private static final String LOCK_TAG = "NSP_WIFI_LOCK";

    private static WifiManager.MulticastLock s_multicastLock;
    private static WifiManager.WifiLock s_wifiLock;

    /**
     * Keeps Wi-Fi awake and lets multicast packets in while the home screen lives, so SSDP
     * discovery and streaming keep working with the screen off. Calling it again keeps the locks
     * already held.
     */
    public static synchronized void LockWifi(Context context) {
        // The manager is taken from the application context, which outlives any activity passed in
        // as context.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without a Wi-Fi service nothing is locked and the call returns quietly.
        if (wifiManager == null) {
            return;
        }
        // Each lock has its own try, so a failure on the multicast lock still lets the Wi-Fi lock
        // be taken.
        try {
            if (s_multicastLock == null) {
                s_multicastLock = wifiManager.createMulticastLock(LOCK_TAG);
                // Not reference counted: one release frees the lock however many times it was
                // acquired, and the isHeld check keeps repeat calls from acquiring again.
                s_multicastLock.setReferenceCounted(false);
            }
            if (!s_multicastLock.isHeld()) {
                s_multicastLock.acquire();
            }
        } catch (Exception e) {
            Log4j.error("multicast lock not acquired: " + e.getMessage());
        }
        try {
            if (s_wifiLock == null) {
                s_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, LOCK_TAG);
                s_wifiLock.setReferenceCounted(false);
            }
            if (!s_wifiLock.isHeld()) {
                s_wifiLock.acquire();
            }
        } catch (Exception e) {
            // Holding a Wi-Fi lock needs the WAKE_LOCK permission.
            Log4j.error("wifi lock not acquired: " + e.getMessage());
        }
    }

    /**
     * Releases the locks LockWifi took.
     */
    public static synchronized void ReleaseWifi() {
        try {
            if (s_multicastLock != null && s_multicastLock.isHeld()) {
                s_multicastLock.release();
            }
        } catch (Exception e) {
            Log4j.error("multicast lock not released: " + e.getMessage());
        }
        try {
            if (s_wifiLock != null && s_wifiLock.isHeld()) {
                s_wifiLock.release();
            }
        } catch (Exception e) {
            Log4j.error("wifi lock not released: " + e.getMessage());
        }
        // The fields are cleared even when a release threw, so the next LockWifi creates new
        // locks.
        s_multicastLock = null;
        s_wifiLock = null;
    }

    /**
     * Logs every network interface with its IPv4 addresses and state, to diagnose discovery
     * problems. Blocking; callers run it off the main thread.
     */
    public static void printAllNetworksForIPV4() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                Log4j.debug("network interfaces: none");
                return;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                StringBuilder addresses = new StringBuilder();
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Only IPv4 addresses are listed; IPv6 addresses of the same interface are
                    // skipped.
                    if (address instanceof Inet4Address) {
                        if (addresses.length() > 0) {
                            addresses.append(", ");
                        }
                        addresses.append(address.getHostAddress());
                    }
                }
                Log4j.debug(String.format("network interface: %s (%s), up: %b, loopback: %b, multicast: %b, ipv4: [%s]",
                        networkInterface.getName(), networkInterface.getDisplayName(),
                        networkInterface.isUp(), networkInterface.isLoopback(),
                        networkInterface.supportsMulticast(), addresses.toString()));
            }
        } catch (Exception e) {
            // Failures, such as a SocketException from the interface query, are logged and never
            // thrown to the caller.
            Log4j.error("network interfaces not listed: " + e.getMessage());
        }
    }

    /**
     * True when the activity's theme makes its window translucent or floating. Android 8.0 refuses
     * a fixed orientation for such windows.
     */
    public static boolean isTranslucentOrFloating(Activity activity) {
        int[] attrs = new int[]{android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating};
        // obtainStyledAttributes needs the attributes in ascending order.
        Arrays.sort(attrs);
        TypedArray typedArray = activity.obtainStyledAttributes(attrs);
        try {
            // After sorting, binarySearch gives each attribute's index in the TypedArray, whose
            // order follows the sorted array.
            boolean translucent = typedArray.getBoolean(Arrays.binarySearch(attrs, android.R.attr.windowIsTranslucent), false);
            boolean floating = typedArray.getBoolean(Arrays.binarySearch(attrs, android.R.attr.windowIsFloating), false);
            return translucent || floating;
        } finally {
            // Recycled in finally so the TypedArray is returned even when a read throws.
            typedArray.recycle();
        }
    }

    /**
     * Clears the fixed orientation from the activity's info, so Android 8.0 does not throw for a
     * translucent window. Returns whether it was changed.
     */
    public static boolean fixOrientation(Activity activity) {
        try {
            // mActivityInfo is a private framework field reached by reflection; if it is missing
            // or not accessible the exception is logged and false returned.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo info = (ActivityInfo) field.get(activity);
            if (info == null) {
                return false;
            }
            // This writes into the ActivityInfo object the activity itself holds, so the activity
            // sees the change.
            info.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            return true;
        } catch (Exception e) {
            Log4j.error("orientation not fixed: " + e.getMessage());
            return false;
        }
    }
}
