package com.obtazo.nmh.streamingapp.common;

import java.util.List;

/**
 * Told by SSDPDeviceManagerHelper whenever its SSDP device list changes. The call comes on an
 * SSDP or description-loading thread, with a copy of the whole list.
 */
public interface ISSDPDeviceListener {
    /**
     * Not called on the main thread; post to it before touching views.
     */
    void deviceListChanged(List<SSDPDeviceNode> list);
}
