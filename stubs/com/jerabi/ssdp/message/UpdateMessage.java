// Small replacement for jerabi SSDP (com.jerabi.ssdp), which is not served here; written from this
// app's callers. A NOTIFY with NTS ssdp:update.
package com.jerabi.ssdp.message;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public class UpdateMessage extends PacketMessage {
    public UpdateMessage(SSDPPacket packet) {
        super(packet);
    }
}
