/*
 * One remembered device, serialized by Gson: its location, SSID and SSDP packet.
 */
package com.obtazo.nmh.streamingapp.DeviceWhiteListManager;

import org.cybergarage.upnp.ssdp.SSDPPacket;

public class DeviceWhiteListNode {
    public String location;
    public String uuid;
    public SSDPPacket packet;
    public String ssid;
}
