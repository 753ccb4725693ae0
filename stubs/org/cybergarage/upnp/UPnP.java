// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. Global switches and the shared XML parser.
package org.cybergarage.upnp;

import org.cybergarage.xml.Parser;

public final class UPnP {
    public static final int USE_ONLY_IPV6_ADDR = 1;
    public static final int USE_LOOPBACK_ADDR = 2;
    public static final int USE_ONLY_IPV4_ADDR = 4;

    public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    private static volatile int flags = 0;
    private static final Parser parser = new Parser();

    private UPnP() {
    }

    /** Turns an option on. This stand-in speaks IPv4 only, whatever is set. */
    public static void setEnable(int value) {
        flags |= value;
    }

    public static void setDisable(int value) {
        flags &= ~value;
    }

    public static boolean isEnabled(int value) {
        return (flags & value) != 0;
    }

    public static Parser getXMLParser() {
        return parser;
    }
}
