/*
 * Remembers UPnP devices the user has chosen and replays them as if they had been discovered
 * again. Each entry keeps the device's description URL, the Wi-Fi SSID current when it was added,
 * and its SSDP packet. The list is stored as JSON in SharedPreferences, and each add or remove
 * rewrites it in full. start fetches the description of each entry saved under the current SSID on
 * its own thread, then hands media servers and renderers to UpnpControlPoint. updateWifiSSID
 * should therefore run before start and addDevice. The list is guarded by the manager's monitor.
 */
package com.obtazo.nmh.streamingapp.DeviceWhiteListManager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpControlPoint;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.Parser;
import org.cybergarage.xml.ParserException;

public class DeviceWhiteListManager {

    static private Logger Log4j = Logger.getLogger(DeviceWhiteListManager.class);

    private final String WHITELIST_PREFERENCE = "WHITELIST_PREFERENCE";
    private final String WHITELIST_KEY = "WHITELIST_KEY";

    private static DeviceWhiteListManager s_inst = new DeviceWhiteListManager();

    /**
     * Entries are matched by location, ignoring case.
     */
    private List<DeviceWhiteListNode> storedList = new ArrayList<>();
    /**
     * Stays null until updateWifiSSID is called. While it is null, start restores nothing and
     * addDevice stores entries with a null ssid.
     */
    private String currentWifiSSID;

    private DeviceWhiteListManager() {
        SharedPreferences prefs;
        // This constructor runs while the class's static initializer builds s_inst, so
        // MainApplication.getInstance() must already return the application when getInst is first
        // called.
        prefs = MainApplication.getInstance().getSharedPreferences(WHITELIST_PREFERENCE, Context.MODE_PRIVATE);
        if (prefs != null) {
            String serializeString = prefs.getString(WHITELIST_KEY, "");
            // A missing or empty stored value leaves the list empty.
            if (serializeString != null && serializeString.length() > 0) {
                Gson gson = new Gson();
                storedList = gson.fromJson(serializeString, new TypeToken<List<DeviceWhiteListNode>>() {}.getType());
            }
        }
    }

    public static DeviceWhiteListManager getInst() {
        return s_inst;
    }

    public void updateWifiSSID(String ssid) {
        synchronized (this) {
            currentWifiSSID = ssid;
        }
    }

    public void start() {
        List<DeviceWhiteListNode> storedListCopy = null;
        synchronized (this) {
            // The list is copied under the lock so that creating devices does not hold the
            // manager's monitor.
            storedListCopy = new ArrayList<>(storedList);
        }
        for (DeviceWhiteListNode node : storedListCopy) {
            // SSIDs are compared ignoring case; for example, a stored "HomeNet" matches a current
            // "homenet".
            if (node.ssid != null && currentWifiSSID != null && node.ssid.equalsIgnoreCase(currentWifiSSID))
                createDevice(node);
        }
    }

    public void stop() {
    }

    public void addDevice(Device device) {
        synchronized (this) {
            if (device == null) return;
            // containDevice takes the same monitor again, which is allowed because Java monitors
            // are reentrant.
            if (containDevice(device)) return;
            DeviceWhiteListNode node = new DeviceWhiteListNode();
            node.location = device.getLocation();
            node.ssid = currentWifiSSID;
            node.packet = device.getSSDPPacket();
            storedList.add(node);
            // The list is written while the lock is still held, so the stored JSON matches the
            // in-memory list.
            serialize();
        }
    }

    public boolean containDevice(Device device) {
        synchronized (this) {
            if (device == null) return false;
            String location = device.getLocation();
            for (DeviceWhiteListNode node : storedList) {
                if (node.location.equalsIgnoreCase(location))
                    return true;
            }
            return false;
        }
    }

    private void serialize() {
        Gson gson = new Gson();
        String serializeString = gson.toJson(storedList);
        SharedPreferences prefs = MainApplication.getInstance().getSharedPreferences(WHITELIST_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(WHITELIST_KEY, serializeString);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }

    public void removeDevice(Device device) {
        synchronized (this) {
            String location = device.getLocation();
            for (DeviceWhiteListNode node : storedList) {
                if (node.location.equalsIgnoreCase(location)) {
                    // Only the first entry with a matching location is removed, and the loop stops
                    // at once so it does not go on iterating a list that has just been changed.
                    storedList.remove(node);
                    break;
                }
            }
            // Runs even when nothing matched, so the unchanged list is written again.
            serialize();
        }
    }

    /// Private

    private Device getDevice(String location) throws MalformedURLException, ParserException {
        // Downloads the device description XML from the location URL and parses it. Returns null
        // when the parse gives no root or the root has no "device" child. Because this is network
        // I/O, createDevice calls it on a background thread.
        URL url = new URL(location);
        Parser parser = UPnP.getXMLParser();
        Node rootNode = parser.parse(url);
        if (rootNode == null) return null;
        Node deviceNode = rootNode.getNode("device");
        if (deviceNode == null)
            return null;
        return new Device(rootNode, deviceNode);
    }

    private void createDevice(final DeviceWhiteListNode node) {
        if (node.location == null) return;
        Log4j.debug("Device White list parse with location: " + node.location);
        // Each restored entry gets its own thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Here this is the anonymous Runnable, not the manager, so this block does not
                // share the manager's lock.
                synchronized (this) {
                    try {
                        Device device = getDevice(node.location);
                        if (device != null) {
                            Log4j.debug("Device White parsed succeed with location: " + node.location);
                            // Only media server and media renderer types are passed on; devices of
                            // any other type are dropped.
                            if (device.isDeviceType("urn:schemas-upnp-org:device:MediaServer:") ||
                                    device.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:")) {
                                // The saved SSDP packet is attached again and stamped with the
                                // current time before the device goes to the control point.
                                device.setSSDPPacket(node.packet);
                                node.packet.setTimeStamp(System.currentTimeMillis());
                                UpnpControlPoint.getInstance().onDeviceAdded(device);
                            }
                        }
                    } catch (MalformedURLException e) {
                        // A bad URL or a parse failure is only logged, and the entry stays in the
                        // list.
                        Log4j.debug("Device White list parse error  " + e.getMessage());
                        e.printStackTrace();
                    } catch (ParserException e) {
                        Log4j.debug("Device White list parse error  " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
