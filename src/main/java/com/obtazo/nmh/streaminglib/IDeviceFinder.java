/*
 * Finds devices: start with a context and a callback that receives them, then refresh or stop.
 */
package com.obtazo.nmh.streaminglib;

import android.content.Context;

public interface IDeviceFinder {
    
    void start(Context context, final DeviceFinderCallback callback);
    
    void stop();

    void refresh();
}
