package com.obtazo.commonandroid;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;

public class SystemUtil {

    /**
     * The device's IPv4 address on the local network, as dotted text: the Wi-Fi address when Wi-Fi
     * is connected, otherwise the first non-loopback IPv4 address of an interface that is up
     * (Wi-Fi interfaces first, e.g. on Ethernet boxes). Returns null when there is none.
     */
    public static String getLocalIpv4Address(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A zero address means Wi-Fi is on but not connected, so the interfaces are tried
            // instead.
            if (wifiManager != null && wifiManager.isWifiEnabled()) {
                WifiInfo info = wifiManager.getConnectionInfo();
                int ip = info != null ? info.getIpAddress() : 0;
                // For example, 0x0101A8C0 prints as 192.168.1.1.
                if (ip != 0) {
                    // The int holds the address in little-endian order.
                    return String.format(Locale.US, "%d.%d.%d.%d",
                            ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff);
                }
            }
        } catch (Exception ignored) {
            // no permission or no Wi-Fi service: fall back to the interfaces
        }

        String fallback = null;
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            if (interfaces == null) {
                return null;
            }
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                // Down and loopback interfaces never give a usable address.
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        String text = address.getHostAddress();
                        // A wlan interface wins at once. Otherwise the first address met in
                        // interface order is kept.
                        if (networkInterface.getName().startsWith("wlan")) {
                            return text;
                        }
                        if (fallback == null) {
                            fallback = text;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Null when no interface has an IPv4 address or listing them failed.
        return fallback;
    }
}
