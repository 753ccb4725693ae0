// Stand-in for the Google Cast SDK, which is not served here: no cast device is ever found, so no
// session ever starts.
package com.google.android.gms.cast;

import java.net.InetAddress;

public class CastDevice {
    private final InetAddress inetAddress;

    private CastDevice(InetAddress inetAddress) {
        this.inetAddress = inetAddress;
    }

    public InetAddress getInetAddress() {
        return inetAddress;
    }
}
