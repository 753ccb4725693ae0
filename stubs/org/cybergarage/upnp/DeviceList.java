// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers.
package org.cybergarage.upnp;

import java.util.ArrayList;

public class DeviceList extends ArrayList<Device> {
    public Device getDevice(int index) {
        return get(index);
    }
}
