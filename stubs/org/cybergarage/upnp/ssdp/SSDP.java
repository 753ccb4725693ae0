// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. SSDP constants and the IPv4 interfaces SSDP runs on.
package org.cybergarage.upnp.ssdp;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SSDP {
    public static final String ADDRESS = "239.255.255.250";
    public static final int PORT = 1900;
    /** Used when an announcement carries no CACHE-CONTROL max-age. */
    public static final int DEFAULT_MAX_AGE = 1800;
    /**
     * System property naming the interfaces to use (comma-separated, e.g. "lo" in a test namespace).
     * Unset: every running non-loopback IPv4 interface that supports multicast, or the loopback
     * interfaces when there is no other.
     */
    public static final String INTERFACES_PROPERTY = "cybergarage.ssdp.interfaces";

    private SSDP() {
    }

    /** One IPv4 address of a network interface SSDP is used on. */
    public static final class Interface {
        public final NetworkInterface networkInterface;
        public final Inet4Address address;
        public final short prefixLength;

        Interface(NetworkInterface networkInterface, Inet4Address address, short prefixLength) {
            this.networkInterface = networkInterface;
            this.address = address;
            this.prefixLength = prefixLength;
        }

        /** True when host lies in this interface's subnet. */
        public boolean contains(InetAddress host) {
            if (!(host instanceof Inet4Address)) {
                return false;
            }
            int mask = prefixLength <= 0 ? 0 : (prefixLength >= 32 ? -1 : -1 << (32 - prefixLength));
            return (toInt(address) & mask) == (toInt((Inet4Address) host) & mask);
        }

        private static int toInt(Inet4Address a) {
            byte[] b = a.getAddress();
            return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        }
    }

    public static List<Interface> getInterfaces() {
        List<Interface> chosen = new ArrayList<>();
        List<Interface> loopback = new ArrayList<>();
        String wanted = System.getProperty(INTERFACES_PROPERTY);
        List<String> names = new ArrayList<>();
        if (wanted != null) {
            for (String n : wanted.split(",")) {
                if (!n.trim().isEmpty()) {
                    names.add(n.trim());
                }
            }
        }
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp()) {
                    continue;
                }
                if (!names.isEmpty() && !names.contains(ni.getName())) {
                    continue;
                }
                for (InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    if (!(ia.getAddress() instanceof Inet4Address)) {
                        continue;
                    }
                    Interface i = new Interface(ni, (Inet4Address) ia.getAddress(), ia.getNetworkPrefixLength());
                    if (!names.isEmpty()) {
                        chosen.add(i);
                    } else if (ni.isLoopback()) {
                        loopback.add(i);
                    } else if (ni.supportsMulticast() && !ni.isPointToPoint()) {
                        chosen.add(i);
                    }
                }
            }
        } catch (SocketException e) {
            // no interfaces can be listed: SSDP stays silent
        }
        return chosen.isEmpty() ? loopback : chosen;
    }

    /** The address of ours that shares a subnet with remote, else the first interface's, else null. */
    public static String getLocalAddressFor(InetAddress remote, List<Interface> interfaces) {
        for (Interface i : interfaces) {
            if (i.contains(remote)) {
                return i.address.getHostAddress();
            }
        }
        return interfaces.isEmpty() ? null : interfaces.get(0).address.getHostAddress();
    }
}
