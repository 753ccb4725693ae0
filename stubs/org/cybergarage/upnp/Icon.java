// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. One icon of a device description.
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class Icon {
    private final Device device;
    private final Node node;

    Icon(Device device, Node node) {
        this.device = device;
        this.node = node;
    }

    public int getWidth() {
        return parse(XmlUtil.value(node, "width"));
    }

    public int getHeight() {
        return parse(XmlUtil.value(node, "height"));
    }

    /** The icon's url, made absolute against the description's URLBase or location. */
    public String getURL() {
        String url = XmlUtil.value(node, "url");
        if (url.isEmpty()) {
            return url;
        }
        return device.getAbsoluteURL(url, device.getURLBase(), device.getLocation());
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
