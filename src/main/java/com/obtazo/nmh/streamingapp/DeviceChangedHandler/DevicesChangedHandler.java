/*
 * Process-wide singleton that passes each device-change notification on to every registered
 * listener, in registration order. start and stop do nothing.
 */
package com.obtazo.nmh.streamingapp.DeviceChangedHandler;

import java.util.ArrayList;
import java.util.List;

public class DevicesChangedHandler {

    private static DevicesChangedHandler s_inst = new DevicesChangedHandler();

    private List<DeviceChangedListener> listenerList = new ArrayList<>();

    private DevicesChangedHandler() {

    }

    public static DevicesChangedHandler getInst() {
        return s_inst;
    }

    public void registerListener(DeviceChangedListener listener) {
        // Duplicates are found with equals, so a listener registered twice is stored once and
        // called once per notification.
        if (listenerList.contains(listener))
            return;
        listenerList.add(listener);
    }

    public void unRegisterListner(DeviceChangedListener listener) {
        if (listenerList.contains(listener))
            listenerList.remove(listener);
    }

    public void deviceChangedTip(String uuid) {
        // Walks the live list, so a listener must not register or unregister during this loop;
        // changing an ArrayList mid-iteration makes its iterator throw
        // ConcurrentModificationException.
        for (DeviceChangedListener listener : listenerList) {
            listener.deviceChangedTip(uuid) ;
        }
    }

    public void start() {

    }

    public void stop() {

    }
}
