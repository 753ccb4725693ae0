// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. The IPv4 switch and the shared XML parser.
package org.cybergarage.upnp;

import org.cybergarage.xml.Parser;

public final class UPnP {
    public static final int USE_ONLY_IPV4_ADDR = 4;

    public static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"utf-8\"?>";

    private static final Parser parser = new Parser();

    private UPnP() {
    }

    /** This stand-in speaks IPv4 only, whatever is set. */
    public static void setEnable(int value) {
    }

    public static Parser getXMLParser() {
        return parser;
    }
}
