// Small replacement for jerabi SSDP (com.jerabi.ssdp), which is not served here; written from this
// app's callers. Receives every SSDP message an SSDPControler hears.
package com.jerabi.ssdp.handler;

import com.jerabi.ssdp.message.AliveMessage;
import com.jerabi.ssdp.message.ByeByeMessage;
import com.jerabi.ssdp.message.DiscoverMessage;
import com.jerabi.ssdp.message.DiscoverResponseMessage;
import com.jerabi.ssdp.message.UpdateMessage;

public interface ISSDPMessageHandler {
    void processSSDPAliveMessage(AliveMessage message) throws Exception;

    void processSSDPUpdateMessage(UpdateMessage message) throws Exception;

    void processSSDPByeByeMessage(ByeByeMessage message) throws Exception;

    void processSSDPDiscoverResponseMessage(DiscoverResponseMessage message) throws Exception;

    /** Another host searched; host and port are where it wants the answer. */
    void processSSDPDiscoverMessage(String host, int port, DiscoverMessage discoverMessage) throws Exception;
}
