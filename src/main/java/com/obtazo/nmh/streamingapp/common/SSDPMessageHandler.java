/*
 * Receives SSDP callbacks from the jerabi library and hands alive, update, bye-bye and
 * discover-response messages to the shared instance returned by SSDPDeviceManagerHelper.getInst(),
 * so one object sees every announcement. Any exception from handleMessage propagates to the
 * library caller.
 */
package com.obtazo.nmh.streamingapp.common;

import com.jerabi.ssdp.handler.ISSDPMessageHandler;
import com.jerabi.ssdp.message.AliveMessage;
import com.jerabi.ssdp.message.ByeByeMessage;
import com.jerabi.ssdp.message.DiscoverMessage;
import com.jerabi.ssdp.message.DiscoverResponseMessage;
import com.jerabi.ssdp.message.UpdateMessage;

import org.apache.log4j.Logger;

public class SSDPMessageHandler implements ISSDPMessageHandler {
    /**
     * Used only to log discover responses.
     */
    private static Logger Log4j = Logger.getLogger(SSDPMessageHandler.class);

	@Override
	public void processSSDPAliveMessage(AliveMessage message) throws Exception {
		SSDPDeviceManagerHelper.getInst().handleMessage(message);
	}
	
	@Override
	public void processSSDPUpdateMessage(UpdateMessage message) throws Exception {
		SSDPDeviceManagerHelper.getInst().handleMessage(message);
	}

	@Override
	public void processSSDPByeByeMessage(ByeByeMessage message) throws Exception {
		SSDPDeviceManagerHelper.getInst().handleMessage(message);
	}
	
	@Override
	public void processSSDPDiscoverResponseMessage(DiscoverResponseMessage message) throws Exception {
        // Logs the whole response at debug level before it is forwarded.
        Log4j.debug(message.toString());
		SSDPDeviceManagerHelper.getInst().handleMessage(message);
	}
	
	/**
	 * Discover requests from other hosts get no handling here, so no reply is sent.
	 */
	@Override
	public void processSSDPDiscoverMessage(String host, int port, DiscoverMessage discoverMessage) throws Exception {
	}

}
