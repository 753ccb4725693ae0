// Small replacement for jerabi SSDP (com.jerabi.ssdp), which is not served here; written from this
// app's callers. An M-SEARCH sent by another host.
package com.jerabi.ssdp.message;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public class DiscoverMessage extends PacketMessage {
    public DiscoverMessage(SSDPPacket packet) {
        super(packet);
    }
}
