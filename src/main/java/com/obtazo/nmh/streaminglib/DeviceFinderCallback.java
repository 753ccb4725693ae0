/*
 * Receives each IDevice as it is added or removed.
 */
package com.obtazo.nmh.streaminglib;

public abstract class DeviceFinderCallback {
	public abstract void deviceAdded(IDevice device);
	
	public abstract void deviceRemoved(IDevice device);
}
