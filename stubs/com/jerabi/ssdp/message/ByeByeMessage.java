// Small replacement for jerabi SSDP (com.jerabi.ssdp), which is not served here; written from this
// app's callers. A NOTIFY with NTS ssdp:byebye.
package com.jerabi.ssdp.message;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public class ByeByeMessage extends PacketMessage {
    public ByeByeMessage(SSDPPacket packet) {
        super(packet);
    }
}
