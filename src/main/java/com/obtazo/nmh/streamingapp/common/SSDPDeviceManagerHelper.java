/*
 * Keeps one shared list of UPnP root devices learned from SSDP messages and tells registered
 * listeners whenever that list changes. handleMessage filters each message and matches it to a
 * node by the part of the USN before "::". A byebye message marks the node not alive. An unknown
 * device that gives a location gets a new node. createDevice fetches the device description on a
 * background thread, and updateNodelist then attaches it under the same lock. For a root that is
 * neither MediaServer nor MediaRenderer, its embedded media server and renderer devices are added
 * as nodes of their own.
 */
package com.obtazo.nmh.streamingapp.common;

import com.jerabi.ssdp.message.ByeByeMessage;
import com.jerabi.ssdp.message.ISSDPMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.DeviceList;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.cybergarage.xml.ParserException;

/**
 * For thread safe
 */
public class SSDPDeviceManagerHelper {
	/**
	 * Created eagerly, so every caller of getInst shares one instance and one device list.
	 */
	private static SSDPDeviceManagerHelper s_inst = new SSDPDeviceManagerHelper();
	
	public static SSDPDeviceManagerHelper getInst() {
		return s_inst;
	}
	
	/**
	 * Guarded by the instance lock. add does not check for duplicates, so a listener added twice
	 * is notified twice.
	 */
	protected List<ISSDPDeviceListener> deviceListenerList = new ArrayList<ISSDPDeviceListener>();
	public void addDeviceListner(ISSDPDeviceListener deviceListener) {
		synchronized (this) {
			if (deviceListener != null)
			{
				deviceListenerList.add(deviceListener);
			}	
		}
	}
	/**
	 * remove drops only the first occurrence of a listener that was added more than once.
	 */
	public void removeDeviceListener(ISSDPDeviceListener deviceListener) {
		synchronized (this) {
			if (deviceListener != null && deviceListenerList.contains(deviceListener)) {
				deviceListenerList.remove(deviceListener);
			}	
		}
	}
	
	/**
	 * While true, handleMessage drops every message. exit and restart set it and only start clears
	 * it.
	 */
	private boolean exited;
	
	public void start()
	{
		synchronized (this)
		{
			this.exited = false;
		}
	}
	public void clear()
	{
		synchronized (this)
		{
			deviceList.clear();
		}
	}
	
	public void exit()
	{
		synchronized (this)
		{
			deviceList.clear();
			this.exited = true;
		}
	}
	
	/**
	 * Does exactly what exit does, so start must be called afterwards before messages are handled
	 * again.
	 */
	public void restart() {
		synchronized (this)
		{
			deviceList.clear();
			this.exited = true;
		}
	}
	
	private SSDPDeviceManagerHelper()
	{
		super();
	}
	
	/**
	 * Root nodes are keyed by the USN's uuid part and embedded nodes by their UDN. Both are
	 * compared case-insensitively.
	 */
	private List<SSDPDeviceNode> deviceList = new ArrayList<SSDPDeviceNode>();
	
	public void handleMessage(ISSDPMessage message) {
		synchronized (this) {
			if (exited)
			{
				return;
			}
			
			String usn = message.getUsn();
			String st = message.getSt();
			
			// A null USN is dropped here, before uuidOfUsn would split it.
			if (usn == null || usn.contains("schemas-upnp-org:device:AirBorne") || usn.contains("schemas-upnp-org:device:ABControl"))
			{
				return;
			}
			
			// Only root device announcements change the list. Any other notification type is
			// ignored.
			if (usn.contains("upnp:rootdevice") || (st != null && st.contains("upnp:rootdevice")))
			{
				String server = message.getServer();
				if (server != null)
				{
					if (server.equalsIgnoreCase("WINDOWS, UPnP/1.0, MicroStack/1.0.4931"))
					{
						return;
					}
				}
				
				SSDPDeviceNode node = null;
				boolean exist = false;
				// Linear search by identifier. For example, "uuid:abc::upnp:rootdevice" matches a
				// node whose identifier is "uuid:abc".
				for (SSDPDeviceNode l : deviceList)
				{
					if (l.identifier.equalsIgnoreCase(this.uuidOfUsn(message.getUsn())))
					{
						exist = true;
						node = l;
						break;
					}
				}
				
				boolean needRefresh = false;
				
				if (exist)
				{
					// The node stays in the list and is only flagged not alive, so a later alive
					// message can revive it.
					if (message instanceof ByeByeMessage)
					{
						needRefresh = true;
						node.alive = false;
					}
					else
					{
						// Fetches the description again when there is no device yet or the node is
						// dead. isPreparing keeps a fetch already in flight from being started
						// twice.
						if (node.device == null || node.alive == false)
						{
							if (node.isPreparing == false)
							{
								this.createDevice(node, message);
							}
						}
						else
						{
							node.alive = true;
						}
						
						// The server string is recorded once, and only after the description has
						// loaded.
						if (node.device != null && node.server == null)
						{
							node.server = message.getServer();
							needRefresh = true;
						}
					}
				}
				else
				{
					// createNode returns null when there is no location, so such messages add
					// nothing.
					node = createNode(message);
					if (node != null)
					{
						needRefresh = true;
						deviceList.add(node);
					}
				}
				
				if (needRefresh)
				{
					this.notifierListers();
				}
			}
		}
	}
	
	/**
	 * isPreparing is set before the thread starts and cleared on every outcome. After a failure,
	 * errorDescription is set and the next alive message retries. With a null location nothing is
	 * started.
	 */
	private void createDevice(final SSDPDeviceNode node, final ISSDPMessage message) {
		final String location = message.getLocation();
		final String identifier = node.identifier;
		if (location != null)
		{
			node.isPreparing = true;
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					try {
						Device device = getDevice(location);
						if (device != null)
						{
							device.setSSDPPacket(message.getPackage());
							node.isPreparing = false;
							
							updateNodelist(device, identifier);
						}
						else
						{
							node.isPreparing = false;
						}
					} catch (MalformedURLException e) {
						e.printStackTrace();
						node.errorDescription = e.getLocalizedMessage();
						node.isPreparing = false;
					} catch (ParserException e) {
						e.printStackTrace();
						node.errorDescription = e.getLocalizedMessage();
						node.isPreparing = false;
					}
				}
			});
			t.start();
		}
	}
	
	/**
	 * A new node starts with no device and not alive. It becomes alive only when updateNodelist
	 * attaches the fetched device.
	 */
	SSDPDeviceNode createNode(ISSDPMessage message) {
		if (message.getLocation() == null)
		{
			return null;
		}
		
		SSDPDeviceNode node = new SSDPDeviceNode();
		node.identifier = this.uuidOfUsn(message.getUsn());
		node.remoteAddress = message.getRemoteAddress();
		node.device = null;
		node.alive = false;
		node.locationUrl = message.getLocation();
		node.server = message.getServer();
		this.createDevice(node, message);
		return node;
	}
	
	/**
	 * Listeners get a copy, so later list changes do not alter what they received. Every caller
	 * holds the lock, so listeners run under it.
	 */
	private void notifierListers() {
		ArrayList<SSDPDeviceNode> devices = new ArrayList<SSDPDeviceNode>();
		devices.addAll(this.deviceList);
		
		for (ISSDPDeviceListener listener : this.deviceListenerList)
		{
			listener.deviceListChanged(devices);
		}
	}
	
	/**
	 * Runs on the fetch thread. If the list was cleared while the fetch ran, the root node is gone
	 * and neither branch changes anything. Listeners may be notified twice: once for the
	 * subdevices and once for the root.
	 */
	private void updateNodelist(Device device, String nodeId) {
		synchronized(this) {
			if (!device.isDeviceType("urn:schemas-upnp-org:device:MediaServer:") && !device.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:")) {
				if (device.getDeviceList() != null)
				{
					SSDPDeviceNode foundNode = null;
					for (SSDPDeviceNode l : this.deviceList)
					{
						if (l.identifier.equalsIgnoreCase(nodeId)) {
							foundNode = l;
							break;
						}
					}
					
					DeviceList subDevices = device.getDeviceList();
					if (subDevices != null && foundNode != null) {
						int len = subDevices.size();
						for (int i = 0; i < len; i++)
						{
							Device curDevice = subDevices.getDevice(i);
							if (curDevice != null && (curDevice.isDeviceType("urn:schemas-upnp-org:device:MediaServer:") || curDevice.isDeviceType("urn:schemas-upnp-org:device:MediaRenderer:")))
							{
								boolean listed = false;
								for (SSDPDeviceNode l : this.deviceList)
								{
									if (l.identifier.equalsIgnoreCase(curDevice.getUDN())) {
										listed = true;
										break;
									}
								}
								if (listed) {
									continue;
								}
								SSDPDeviceNode node = new SSDPDeviceNode();
								node.identifier = curDevice.getUDN();
								// Embedded devices inherit the root's remote address and server,
								// and are alive at once because their Device is already known.
								node.remoteAddress = foundNode.remoteAddress;
								node.device = curDevice;
								node.alive = true;
								node.locationUrl = curDevice.getLocation();
								node.server = foundNode.server;
								
								this.deviceList.add(node);
							}
						}
						
						this.notifierListers();
					}
				}
			}
			
			for (SSDPDeviceNode l : this.deviceList) {
				if (l.identifier.equalsIgnoreCase(nodeId)) {
					l.device = device;
					l.alive = true;
					this.notifierListers();
					break;
				}
			}
		}
	}
	
	/**
	 * Everything before the first "::". A USN without "::" is returned whole.
	 */
	private String uuidOfUsn(String usn) {
		String[] usnParts = usn.split("::");
		return usnParts[0];
	}
	
	/**
	 * Returns null when the parser yields no root node or no device element. URL and parse errors
	 * propagate to createDevice's thread.
	 */
	private Device getDevice(String descriURL) throws MalformedURLException, ParserException {
		URL locationURL = new URL(descriURL);
		Node device = null;
		org.cybergarage.xml.Parser parser = UPnP.getXMLParser();
		Node rootNode = parser.parse(locationURL);
		if (rootNode == null) {
			return null;
		}
		device = rootNode.getNode(Device.ELEM_NAME);
		if (device == null) {
			return null;
		}
		Device root = new Device(rootNode, device);
		return root;
	}
}
