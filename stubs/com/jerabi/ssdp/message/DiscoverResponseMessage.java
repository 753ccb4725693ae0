// Small replacement for jerabi SSDP (com.jerabi.ssdp), which is not served here; written from this
// app's callers. An answer (HTTP/1.1 200 OK) to our M-SEARCH.
package com.jerabi.ssdp.message;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public class DiscoverResponseMessage extends PacketMessage {
    public DiscoverResponseMessage(SSDPPacket packet) {
        super(packet);
    }
}
