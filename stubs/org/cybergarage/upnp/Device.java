// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. A root or embedded device of a parsed description. The root keeps the SSDP
// packet it was last announced with; embedded devices answer location, addresses and expiry from it.
package org.cybergarage.upnp;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cybergarage.upnp.ssdp.SSDP;
import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.cybergarage.xml.Node;

public class Device {
    public static final String ELEM_NAME = "device";

    private final Node rootNode;
    private final Node deviceNode;
    private final Device parent;
    private volatile SSDPPacket ssdpPacket;
    private volatile String interfaceAddress;
    private DeviceList deviceList;
    private IconList iconList;
    private List<Service> serviceList;

    /** rootNode is the description's root element, device its (root) device element. */
    public Device(Node rootNode, Node device) {
        this(rootNode, device, null);
    }

    private Device(Node rootNode, Node device, Device parent) {
        this.rootNode = rootNode;
        this.deviceNode = device;
        this.parent = parent;
    }

    public Node getRootNode() {
        return rootNode;
    }

    public boolean isRootDevice() {
        return parent == null;
    }

    public Device getParentDevice() {
        return parent;
    }

    public Device getRootDevice() {
        Device d = this;
        while (d.parent != null) {
            d = d.parent;
        }
        return d;
    }

    // description fields ("" when missing)

    public String getDeviceType() {
        return XmlUtil.value(deviceNode, "deviceType");
    }

    /** True for this exact type, or for a type starting with the given versionless prefix. */
    public boolean isDeviceType(String type) {
        if (type == null || type.isEmpty()) {
            return false;
        }
        String own = getDeviceType();
        return own.equalsIgnoreCase(type) || own.toLowerCase(Locale.US).startsWith(type.toLowerCase(Locale.US));
    }

    public String getFriendlyName() {
        return XmlUtil.value(deviceNode, "friendlyName");
    }

    public String getManufacture() {
        return XmlUtil.value(deviceNode, "manufacturer");
    }

    public String getModelName() {
        return XmlUtil.value(deviceNode, "modelName");
    }

    public String getModelNumber() {
        return XmlUtil.value(deviceNode, "modelNumber");
    }

    public String getModelDescription() {
        return XmlUtil.value(deviceNode, "modelDescription");
    }

    public String getUDN() {
        return XmlUtil.value(deviceNode, "UDN");
    }

    /** The description's URLBase, "" when it has none. */
    public String getURLBase() {
        return XmlUtil.value(rootNode, "URLBase");
    }

    // SSDP side

    public void setSSDPPacket(SSDPPacket packet) {
        Device root = getRootDevice();
        root.ssdpPacket = packet;
        root.interfaceAddress = null;
    }

    public SSDPPacket getSSDPPacket() {
        return getRootDevice().ssdpPacket;
    }

    /** The description URL: from the SSDP packet, else the URL the description was read from. */
    public String getLocation() {
        SSDPPacket packet = getSSDPPacket();
        if (packet != null && packet.getLocation() != null && !packet.getLocation().isEmpty()) {
            return packet.getLocation();
        }
        String source = rootNode.getSourceURL();
        return source == null ? "" : source;
    }

    /** True once the announcement's max-age has passed without a renewal. */
    public boolean isExpired() {
        SSDPPacket packet = getSSDPPacket();
        if (packet == null) {
            return false;
        }
        return System.currentTimeMillis() > packet.getTimeStamp() + packet.getLeaseTime() * 1000L;
    }

    /** The device's IP address: the SSDP sender, else the host of its location. */
    public String getRemoteAddress() {
        SSDPPacket packet = getSSDPPacket();
        if (packet != null && packet.getRemoteAddress() != null) {
            return packet.getRemoteAddress();
        }
        try {
            return new URL(getLocation()).getHost();
        } catch (Exception e) {
            return "";
        }
    }

    /** Our own IP address on the network this device is reached over. */
    public String getInterfaceAddress() {
        Device root = getRootDevice();
        SSDPPacket packet = root.ssdpPacket;
        if (packet != null && packet.getLocalAddress() != null) {
            return packet.getLocalAddress();
        }
        if (root.interfaceAddress == null) {
            root.interfaceAddress = routeAddressTo(getLocation());
        }
        return root.interfaceAddress;
    }

    /** The local address the system would send from to reach location's host (no packet is sent). */
    private static String routeAddressTo(String location) {
        try {
            URL url = new URL(location);
            int port = url.getPort() > 0 ? url.getPort() : 80;
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.connect(new InetSocketAddress(InetAddress.getByName(url.getHost()), port));
                InetAddress local = socket.getLocalAddress();
                if (local != null && !local.isAnyLocalAddress()) {
                    return local.getHostAddress();
                }
            }
        } catch (Exception e) {
            // unknown
        }
        return "";
    }

    public String getSSDPIPv4MulticastAddress() {
        return SSDP.ADDRESS;
    }

    // URLs

    /** url as is when absolute, else resolved against baseURL, or location when there is no base. */
    public String getAbsoluteURL(String url, String baseURL, String location) {
        if (url == null || url.isEmpty()) {
            return url;
        }
        try {
            return new URL(url).toString();
        } catch (Exception notAbsolute) {
            // resolve below
        }
        String base = baseURL != null && !baseURL.isEmpty() ? baseURL : location;
        try {
            return new URL(new URL(base), url).toString();
        } catch (Exception e) {
            return url;
        }
    }

    String getAbsoluteURL(String url) {
        return getAbsoluteURL(url, getURLBase(), getLocation());
    }

    // children

    public synchronized DeviceList getDeviceList() {
        if (deviceList == null) {
            deviceList = new DeviceList();
            for (Node n : XmlUtil.children(XmlUtil.child(deviceNode, "deviceList"), ELEM_NAME)) {
                deviceList.add(new Device(rootNode, n, this));
            }
        }
        return deviceList;
    }

    public synchronized IconList getIconList() {
        if (iconList == null) {
            iconList = new IconList();
            for (Node n : XmlUtil.children(XmlUtil.child(deviceNode, "iconList"), "icon")) {
                iconList.add(new Icon(this, n));
            }
        }
        return iconList;
    }

    public Icon getIcon(int index) {
        IconList icons = getIconList();
        return index >= 0 && index < icons.size() ? icons.get(index) : null;
    }

    /** The icon with the fewest pixels (icons without a size count last), or null. */
    public Icon getSmallestIcon() {
        Icon best = null;
        long bestArea = Long.MAX_VALUE;
        for (Icon icon : getIconList()) {
            long area = (long) icon.getWidth() * icon.getHeight();
            if (area <= 0) {
                area = Long.MAX_VALUE - 1;
            }
            if (best == null || area < bestArea) {
                best = icon;
                bestArea = area;
            }
        }
        return best;
    }

    public synchronized List<Service> getServiceList() {
        if (serviceList == null) {
            serviceList = new ArrayList<>();
            for (Node n : XmlUtil.children(XmlUtil.child(deviceNode, "serviceList"), "service")) {
                serviceList.add(new Service(this, n));
            }
        }
        return serviceList;
    }

    /**
     * The service whose type or id is name (a higher version of the type also matches), looked for
     * in this device first and then in its embedded devices. Null when there is none.
     */
    public Service getService(String name) {
        for (Service s : getServiceList()) {
            if (s.isService(name)) {
                return s;
            }
        }
        for (Device d : getDeviceList()) {
            Service s = d.getService(name);
            if (s != null) {
                return s;
            }
        }
        return null;
    }

    /** This device or an embedded one whose UDN (or friendly name) is name, or null. */
    public Device getDevice(String name) {
        if (name == null) {
            return null;
        }
        if (name.equalsIgnoreCase(getUDN()) || name.equals(getFriendlyName())) {
            return this;
        }
        for (Device d : getDeviceList()) {
            Device found = d.getDevice(name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getFriendlyName() + " (" + getDeviceType() + ", " + getUDN() + ")";
    }
}
