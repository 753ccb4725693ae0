// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. Finds root devices by SSDP (M-SEARCH and NOTIFY on 239.255.255.250:1900),
// reads their descriptions, drops them on ssdp:byebye or when their max-age runs out, and tells
// the DeviceChangeListeners, one call at a time, on its own notifier thread.
package org.cybergarage.upnp;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.cybergarage.upnp.device.DeviceChangeListener;
import org.cybergarage.upnp.ssdp.SSDPChannel;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;

/**
 * Keeps the root devices found by SSDP and reports when they are added or removed. Unlike
 * CyberLink's ControlPoint, start() opens only the SSDP channel and no HTTP server for event
 * subscriptions. Descriptions are read on a pool of three background threads rather than on the
 * thread that received the packet. Listeners are called one at a time on a single notifier thread,
 * so a deviceAdded or deviceRemoved call comes after the packet handling that caused it has
 * returned.
 */
public class ControlPoint implements SSDPChannel.Listener {
    public static final String ROOT_DEVICE = "upnp:rootdevice";
    public static final int DEFAULT_MX = 3;
    /** How long a location whose description failed is left alone before trying again. */
    private static final long RETRY_AFTER_FAILURE_MS = 30000;
    private static final long EXPIRY_CHECK_MS = 15000;

    private final List<Device> devices = new ArrayList<>();
    private final List<DeviceChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final Set<String> pendingLocations = new HashSet<>();
    private final Map<String, Long> failedLocations = new HashMap<>();
    private SSDPChannel channel;
    private ExecutorService fetchers;
    private ExecutorService notifier;
    private ScheduledExecutorService expiryChecker;

    public void addDeviceChangeListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }

    /** Opens SSDP and sends the first search. False when no SSDP socket could be opened. */
    public synchronized boolean start() {
        if (channel != null) {
            return true;
        }
        fetchers = Executors.newFixedThreadPool(3, daemon("UPnP-description"));
        notifier = Executors.newSingleThreadExecutor(daemon("UPnP-notifier"));
        expiryChecker = Executors.newSingleThreadScheduledExecutor(daemon("UPnP-expiry"));
        SSDPChannel ch = new SSDPChannel(this);
        try {
            ch.open();
        } catch (Exception e) {
            Debug.warning("control point not started", e);
            shutdownExecutors();
            return false;
        }
        channel = ch;
        expiryChecker.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                removeExpiredDevices();
            }
        }, EXPIRY_CHECK_MS, EXPIRY_CHECK_MS, TimeUnit.MILLISECONDS);
        search();
        return true;
    }

    /** Closes SSDP and forgets every device, without telling the listeners. */
    public synchronized boolean stop() {
        if (channel != null) {
            channel.close();
            channel = null;
        }
        shutdownExecutors();
        synchronized (devices) {
            devices.clear();
            pendingLocations.clear();
            failedLocations.clear();
        }
        return true;
    }

    private void shutdownExecutors() {
        if (fetchers != null) {
            fetchers.shutdownNow();
        }
        if (notifier != null) {
            notifier.shutdownNow();
        }
        if (expiryChecker != null) {
            expiryChecker.shutdownNow();
        }
        fetchers = null;
        notifier = null;
        expiryChecker = null;
    }

    public void search() {
        search(ROOT_DEVICE, DEFAULT_MX);
    }

    public void search(String target) {
        search(target, DEFAULT_MX);
    }

    public void search(String target, int mx) {
        SSDPChannel ch;
        synchronized (this) {
            ch = channel;
        }
        if (ch != null) {
            ch.search(target, mx);
        }
    }

    /** Root devices currently known. */
    public DeviceList getDeviceList() {
        DeviceList list = new DeviceList();
        synchronized (devices) {
            list.addAll(devices);
        }
        return list;
    }

    /** The known (root or embedded) device with this UDN or friendly name, or null. */
    public Device getDevice(String name) {
        for (Device root : getDeviceList()) {
            Device found = root.getDevice(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void packetReceived(SSDPPacket packet) {
        if (packet.isDiscover()) {
            return;
        }
        String uuid = packet.getUUID();
        if (uuid == null) {
            return;
        }
        if (packet.isNotifyRequest() && packet.isByeBye()) {
            Device gone = null;
            synchronized (devices) {
                for (Device d : devices) {
                    if (uuid.equalsIgnoreCase(d.getUDN())) {
                        gone = d;
                        devices.remove(d);
                        break;
                    }
                }
            }
            if (gone != null) {
                fireRemoved(gone);
            }
            return;
        }
        if (packet.isNotifyRequest() && !packet.isAlive() && !packet.isUpdate()) {
            return;
        }
        String location = packet.getLocation();
        if (location == null || location.isEmpty()) {
            return;
        }
        Device moved = null;
        synchronized (devices) {
            for (Device root : devices) {
                if (root.getDevice(uuid) != null) {
                    if (location.equalsIgnoreCase(root.getLocation())) {
                        root.setSSDPPacket(packet);
                        return;
                    }
                    // same device announced at a new location: forget it and read it again
                    moved = root;
                    devices.remove(root);
                    break;
                }
            }
        }
        if (moved != null) {
            fireRemoved(moved);
        }
        fetchDescription(location, packet);
    }

    private void fetchDescription(final String location, final SSDPPacket packet) {
        ExecutorService pool;
        synchronized (this) {
            pool = fetchers;
        }
        if (pool == null) {
            return;
        }
        synchronized (devices) {
            Long failedAt = failedLocations.get(location);
            if (failedAt != null && System.currentTimeMillis() - failedAt < RETRY_AFTER_FAILURE_MS) {
                return;
            }
            if (!pendingLocations.add(location)) {
                return;
            }
        }
        try {
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    Device device = null;
                    try {
                        Node root = UPnP.getXMLParser().parse(new URL(location));
                        Node deviceNode = root.getNode(Device.ELEM_NAME);
                        if (deviceNode != null) {
                            device = new Device(root, deviceNode);
                            device.setSSDPPacket(packet);
                        }
                    } catch (Exception e) {
                        Debug.warning("description not read from " + location, e);
                    }
                    boolean added = false;
                    synchronized (devices) {
                        pendingLocations.remove(location);
                        if (device == null || device.getUDN().isEmpty()) {
                            failedLocations.put(location, System.currentTimeMillis());
                            return;
                        }
                        failedLocations.remove(location);
                        boolean known = false;
                        for (Device d : devices) {
                            if (d.getUDN().equalsIgnoreCase(device.getUDN())) {
                                known = true;
                                break;
                            }
                        }
                        if (!known) {
                            devices.add(device);
                            added = true;
                        }
                    }
                    if (added) {
                        fireAdded(device);
                    }
                }
            });
        } catch (Exception e) {
            synchronized (devices) {
                pendingLocations.remove(location);
            }
        }
    }

    private void removeExpiredDevices() {
        List<Device> expired = new ArrayList<>();
        synchronized (devices) {
            for (Device d : new ArrayList<>(devices)) {
                if (d.isExpired()) {
                    devices.remove(d);
                    expired.add(d);
                }
            }
        }
        for (Device d : expired) {
            fireRemoved(d);
        }
    }

    private void fireAdded(final Device device) {
        post(new Runnable() {
            @Override
            public void run() {
                Debug.message("device added: " + device);
                for (DeviceChangeListener l : listeners) {
                    try {
                        l.deviceAdded(device);
                    } catch (RuntimeException e) {
                        Debug.warning("listener failed", e);
                    }
                }
            }
        });
    }

    private void fireRemoved(final Device device) {
        post(new Runnable() {
            @Override
            public void run() {
                Debug.message("device removed: " + device);
                for (DeviceChangeListener l : listeners) {
                    try {
                        l.deviceRemoved(device);
                    } catch (RuntimeException e) {
                        Debug.warning("listener failed", e);
                    }
                }
            }
        });
    }

    private void post(Runnable task) {
        ExecutorService ex;
        synchronized (this) {
            ex = notifier;
        }
        if (ex == null) {
            return;
        }
        try {
            ex.execute(task);
        } catch (Exception e) {
            // stopped meanwhile
        }
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
