// Small replacement for jerabi SSDP (com.jerabi.ssdp), which is not served here; written from this
// app's callers. One SSDP message as its handlers see it.
package com.jerabi.ssdp.message;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public interface ISSDPMessage {
    String getUsn();

    /** The search target (ST), or for a NOTIFY its notification type (NT). */
    String getSt();

    String getServer();

    String getLocation();

    /** IP address of the sender. */
    String getRemoteAddress();

    /** The received packet itself. */
    SSDPPacket getPackage();
}
