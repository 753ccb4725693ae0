/*
 * Callback pair through which discovery code reports servers that are found or lost.
 */
package com.obtazo.nmh.streamingapp.smb.browsing;

import com.obtazo.nmh.streamingapp.smb.SmbServer;

public interface OnDeviceDiscover {
    void onDeviceFound(SmbServer server);

    void onDeviceLost(SmbServer server);

}
