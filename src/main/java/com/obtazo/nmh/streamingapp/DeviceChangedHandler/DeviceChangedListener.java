/*
 * Callback for receiving the identifier string of a device that has changed.
 */
package com.obtazo.nmh.streamingapp.DeviceChangedHandler;

public interface DeviceChangedListener {
    public void deviceChangedTip(String uuid);
}
