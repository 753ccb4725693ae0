// Small replacement for jerabi SSDP (com.jerabi.ssdp), which is not served here; written from this
// app's callers. A NOTIFY with NTS ssdp:alive.
package com.jerabi.ssdp.message;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public class AliveMessage extends PacketMessage {
    public AliveMessage(SSDPPacket packet) {
        super(packet);
    }
}
