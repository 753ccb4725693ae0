// Small replacement for jerabi SSDP (com.jerabi.ssdp), which is not served here; written from this
// app's callers. The fields every message reads from its packet.
package com.jerabi.ssdp.message;

import org.cybergarage.upnp.ssdp.SSDPPacket;

abstract class PacketMessage implements ISSDPMessage {
    private final SSDPPacket packet;

    PacketMessage(SSDPPacket packet) {
        this.packet = packet;
    }

    @Override
    public String getUsn() {
        return packet.getUSN();
    }

    @Override
    public String getSt() {
        String st = packet.getST();
        return st != null ? st : packet.getNT();
    }

    @Override
    public String getServer() {
        return packet.getServer();
    }

    @Override
    public String getLocation() {
        return packet.getLocation();
    }

    @Override
    public String getRemoteAddress() {
        return packet.getRemoteAddress();
    }

    @Override
    public SSDPPacket getPackage() {
        return packet;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " from " + packet.getRemoteAddress() + ":" + packet.getRemotePort()
                + "\n" + packet.getData();
    }
}
