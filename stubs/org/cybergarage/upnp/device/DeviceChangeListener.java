// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. Told when the control point finds a root device or loses one.
package org.cybergarage.upnp.device;

import org.cybergarage.upnp.Device;

public interface DeviceChangeListener {
    void deviceAdded(Device dev);

    void deviceRemoved(Device dev);
}
