/*
 * Holds what is known about one discovered SSDP device: its identifier, address, location, server
 * header, parsed UPnP device, and its alive and fetch state. Its fields are public and the
 * discovery code writes them directly, while its methods only read them to derive display data
 * such as a name, an icon URL, a coarse device type and the drawable for that type. A static store
 * lets a node pass between screens: only its identifier goes into an Intent, and getNode finds the
 * node again.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.Intent;

import com.obtazo.nmh.streamingapp.R;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.IconList;

public class SSDPDeviceNode
{
	/**
	 * Intent extra key under which savetoBundle stores the identifier.
	 */
	public static final String Key_Device_Identifier = "DeviceIdentifier";

	private final static String DEVICE_TYPE_DIAL = "urn:dial-multiscreen-org:device:dial:";
	
	/**
	 * Holds at most the node most recently saved by savetoBundle; getNode searches only this list.
	 */
	private static List<SSDPDeviceNode> savedNodes = new ArrayList<SSDPDeviceNode>();

    public String identifier;
	public String remoteAddress;
	public Device device;
	public boolean alive;
	public String locationUrl;
	public String server;
	public String errorDescription;
	public boolean isPreparing;

	/**
	 * Clears the store before adding, so afterwards getNode can find only this node.
	 */
	public void savetoBundle(Intent intent) {
		intent.putExtra(Key_Device_Identifier, identifier);

		SSDPDeviceNode.savedNodes.clear();
		SSDPDeviceNode.savedNodes.add(this);
	}

	/**
	 * Matches the identifier ignoring case; returns null when the id belongs to some other node or
	 * nothing has been saved.
	 */
	public static SSDPDeviceNode getNode(String deviceId) {
    	for (SSDPDeviceNode node : SSDPDeviceNode.savedNodes) {
    		if (node.identifier.equalsIgnoreCase(deviceId)) {
    			return node;
    		}
    	}

		return null;
	}
	public boolean isSonos() {
		if (this.device != null) {
			// True when the lower-cased manufacturer text contains the checked substring; false
			// while no device has been parsed.
			String man = this.device.getManufacture().toLowerCase();
			return man.contains("sonos");
		} else {
			return false;
		}
	}
	/**
	 * Uses only the first icon and resolves its possibly relative URL against the URL base and the
	 * description location; returns null when there is no device or no icon.
	 */
	public String getIconUrl() {
		if (this.device != null)
		{
			IconList icons = this.device.getIconList();
			if (icons != null && icons.size() > 0) {
				Icon icon = this.device.getIcon(0);
				if (icon != null) {
					String relUrl = icon.getURL();
					String locStr = this.device.getLocation();
					String absUrl = this.device.getAbsoluteURL(relUrl, this.device.getURLBase(), locStr);
					return absUrl;
				}
			}
		}
		
		return null;
	}
	public String getUUID() {
		if (this.device != null)
		{
			return this.device.getUDN();
		}
		return null;
	}
	/**
	 * Falls back from friendly name to model name to model description whenever the previous one
	 * is null or empty, and returns an empty string when there is no device. The result can still
	 * be null when the model description is missing.
	 */
	public String getDisplayName() {
		String displayName = "";
		if (this.device != null)
		{
			displayName = device.getFriendlyName();
			if (displayName == null || displayName.length() == 0)
			{
				displayName = device.getModelName();
				if (displayName == null || displayName.length() == 0)
				{
					displayName = device.getModelDescription();
				}
			}
		}
		return displayName;
	}

	public enum DeviceType {DeviceType_Unknown, DeviceType_Mobile, DeviceType_Desktop, DeviceType_TV, DeviceType_Router, DeviceType_NMH}

	/**
	 * Checks run in a fixed order and the first hit wins: UPnP device type, then server header,
	 * then friendly name, then model description. For example, a server header containing "TV"
	 * gives TV even when the friendly name contains "router".
	 */
	public DeviceType deviceType() {
		if (device != null) {
			String upnpDeviceType = device.getDeviceType();
			if (upnpDeviceType != null && (upnpDeviceType.contains("WFADevice") || upnpDeviceType.contains("InternetGatewayDevice"))) {
				return DeviceType.DeviceType_Router;
			}
	
			if (this.server != null) {
				if (this.server.toLowerCase().contains("mediahome")) {
					return DeviceType.DeviceType_NMH;
				}
				if (this.server.toLowerCase().contains("windows")) {
					return DeviceType.DeviceType_Desktop;
				}
				// This check is case-sensitive, unlike the other server checks.
				if (this.server.contains("TV")) {
					return DeviceType.DeviceType_TV;
				}
				if (this.server.toLowerCase().contains("mediahome receiver")) {
					return DeviceType.DeviceType_Mobile;
				}
				if (this.server.toLowerCase().contains("router")) {
					return DeviceType.DeviceType_Router;
				}
			}
	
			String name = device.getFriendlyName();
			if (name != null) {
				if (name.contains("TV")) {
					return DeviceType.DeviceType_TV;
				} else if (name.toLowerCase().contains("router")) {
					return DeviceType.DeviceType_Router;
				}
			}
	
			name = device.getModelDescription();
			if (name != null) {
				if (name.contains("TV")) {
					return DeviceType.DeviceType_TV;
				}else if (name.toLowerCase().contains("router")) {
					return DeviceType.DeviceType_Router;
				}else if (name.toLowerCase().contains("mediahome receiver")) {
					return DeviceType.DeviceType_Mobile;
				}else if (name.toLowerCase().contains("mediahome")) {
					return DeviceType.DeviceType_NMH;
				}
			}
		}
		return DeviceType.DeviceType_Unknown;
	}

	public boolean isMediaHome()
	{
		boolean ret = false;
		// True only when the model name equals the checked text exactly, ignoring case.
		if (this.device != null && "Nero MediaHome".equalsIgnoreCase(this.device.getModelName()))
		{
			ret = true;
		}
		return ret;
	}
	
	private final static String DEVICE_TYPE_SERVER = "urn:schemas-upnp-org:device:MediaServer:";
	private final static String DEVICE_TYPE_RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:";
	/**
	 * True only for a media server device type whose model is not the one isMediaHome matches.
	 */
	public boolean isThirdPartyMediaServer() {
		if (this.isMediaHome())
		{
			return false;
		}
		
		if (device != null) {
			if (device.getDeviceType().contains(SSDPDeviceNode.DEVICE_TYPE_SERVER)) {
				return true;
			}
		}

		return false;
	}

	public boolean isMediaRender() {
		if (device != null) {
			if (device.getDeviceType().contains(SSDPDeviceNode.DEVICE_TYPE_RENDERER)) {
				return true;
			}
		}
		return false;
	}

	public boolean isChromecast() 
	{
		boolean ret = false;
		
		if (this.device != null)
		{
			// The device type is lower-cased before it is tested against the dial type constant.
			String deviceType = this.device.getDeviceType().toLowerCase();
			// only use dial device type here
			if (deviceType.contains(SSDPDeviceNode.DEVICE_TYPE_DIAL))
			{
				String deviceModel = this.device.getUDN();
				if (deviceModel != null)
				{
					// DeviceManager makes the decision from the device's UDN.
					ret = DeviceManager.isChromeCast(deviceModel);
				}
				
			}
		}
		
		return ret;
	}
	
	/**
	 * Maps the deviceType result to an icon, picking the enable variant when alive and the disable
	 * variant otherwise; every unlisted type falls to the unknown pair.
	 */
	public int deviceIcon() {
		DeviceType type = this.deviceType();
		if (type == DeviceType.DeviceType_Mobile)
		{
			if (this.alive)
			{
				return R.drawable.info_mobile_enable;
			}
			else
			{
				return R.drawable.info_mobile_disable;
			}
		}
		else if (type == DeviceType.DeviceType_Desktop)
		{
			if (this.alive)
			{
				return R.drawable.info_desktop_enable;
			}
			else
			{
				return R.drawable.info_desktop_disable;
			}
		}
		else if (type == DeviceType.DeviceType_TV)
		{
			if (this.alive)
			{
				return R.drawable.info_tv_enable;
			}
			else
			{
				return R.drawable.info_tv_disable;
			}
		}
		else if (type == DeviceType.DeviceType_Router)
		{
			if (this.alive)
			{
				return R.drawable.info_router_enable;
			}
			else
			{
				return R.drawable.info_router_disable;
			}
		}
		else if (type == DeviceType.DeviceType_NMH)
		{
			if (this.alive)
			{
				return R.drawable.info_nmh_enable;
			}
			else
			{
				return R.drawable.info_nmh_disable;
			}
		}
		else
		{
			if (this.alive)
			{
				return R.drawable.info_unknown_enable;
			}
			else
			{
				return R.drawable.info_unknown_disable;
			}
		}
	}
}
