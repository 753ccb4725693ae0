// Small replacement for jerabi SSDP (com.jerabi.ssdp), which is not served here; written from this
// app's callers. Listens to SSDP on 239.255.255.250:1900, sends a discovery
// (M-SEARCH for upnp:rootdevice) when started, and hands each message heard to the handlers on
// the receiving thread. With the periodic sender on (the default) the discovery is repeated every
// minute while running; this stand-in announces no services of its own.
package com.jerabi.ssdp;

import com.jerabi.ssdp.handler.ISSDPMessageHandler;
import com.jerabi.ssdp.message.AliveMessage;
import com.jerabi.ssdp.message.ByeByeMessage;
import com.jerabi.ssdp.message.DiscoverMessage;
import com.jerabi.ssdp.message.DiscoverResponseMessage;
import com.jerabi.ssdp.message.UpdateMessage;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cybergarage.upnp.ssdp.SSDPChannel;
import org.cybergarage.upnp.ssdp.SSDPPacket;

public class SSDPControler {
    public static final String DISCOVER_TARGET = "upnp:rootdevice";
    public static final int DISCOVER_MX = 3;
    private static final long PERIODIC_DELAY_MS = 60000;

    private final List<ISSDPMessageHandler> handlers = new CopyOnWriteArrayList<>();
    private boolean periodicSenderEnabled = true;
    private SSDPChannel channel;
    private Timer periodicSender;

    public SSDPControler() {
    }

    public void setPeriodicSenderEnabled(boolean enabled) {
        this.periodicSenderEnabled = enabled;
    }

    public void addMessageHandler(ISSDPMessageHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    public synchronized void start() throws Exception {
        if (channel != null) {
            return;
        }
        SSDPChannel ch = new SSDPChannel(new SSDPChannel.Listener() {
            @Override
            public void packetReceived(SSDPPacket packet) {
                dispatch(packet);
            }
        });
        ch.open();
        channel = ch;
        final SSDPChannel searching = ch;
        // The first discovery goes out off the caller's thread, which may be the UI thread.
        periodicSender = new Timer("SSDP-discover", true);
        TimerTask discover = new TimerTask() {
            @Override
            public void run() {
                searching.search(DISCOVER_TARGET, DISCOVER_MX);
            }
        };
        if (periodicSenderEnabled) {
            periodicSender.schedule(discover, 0, PERIODIC_DELAY_MS);
        } else {
            periodicSender.schedule(discover, 0);
        }
    }

    public synchronized void stop() throws Exception {
        if (periodicSender != null) {
            periodicSender.cancel();
            periodicSender = null;
        }
        if (channel != null) {
            channel.close();
            channel = null;
        }
    }

    private void dispatch(SSDPPacket packet) {
        for (ISSDPMessageHandler handler : handlers) {
            try {
                if (packet.isSearchResponse()) {
                    handler.processSSDPDiscoverResponseMessage(new DiscoverResponseMessage(packet));
                } else if (packet.isDiscover()) {
                    handler.processSSDPDiscoverMessage(packet.getRemoteAddress(), packet.getRemotePort(),
                            new DiscoverMessage(packet));
                } else if (packet.isNotifyRequest()) {
                    if (packet.isAlive()) {
                        handler.processSSDPAliveMessage(new AliveMessage(packet));
                    } else if (packet.isByeBye()) {
                        handler.processSSDPByeByeMessage(new ByeByeMessage(packet));
                    } else if (packet.isUpdate()) {
                        handler.processSSDPUpdateMessage(new UpdateMessage(packet));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
