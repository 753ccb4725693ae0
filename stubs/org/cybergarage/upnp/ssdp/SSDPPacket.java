// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. One received SSDP message (NOTIFY, M-SEARCH or search response) with where it
// came from and when. Plain fields only, so it can be saved with Gson (DeviceWhiteListNode).
package org.cybergarage.upnp.ssdp;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class SSDPPacket {
    private String data;
    private String remoteAddress;
    private int remotePort;
    private String localAddress;
    private long timeStamp;
    private transient Map<String, String> headers;
    private transient String firstLine;

    public SSDPPacket(byte[] buffer, int length, String remoteAddress, int remotePort, String localAddress) {
        this(new String(buffer, 0, length, StandardCharsets.UTF_8), remoteAddress, remotePort, localAddress);
    }

    public SSDPPacket(String data, String remoteAddress, int remotePort, String localAddress) {
        this.data = data;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.localAddress = localAddress;
        this.timeStamp = System.currentTimeMillis();
    }

    private synchronized void parse() {
        if (headers != null) {
            return;
        }
        Map<String, String> map = new LinkedHashMap<>();
        String first = "";
        if (data != null) {
            String[] lines = data.split("\r?\n");
            if (lines.length > 0) {
                first = lines[0].trim();
            }
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                if (colon > 0) {
                    String name = lines[i].substring(0, colon).trim().toUpperCase(Locale.US);
                    if (!map.containsKey(name)) {
                        map.put(name, lines[i].substring(colon + 1).trim());
                    }
                }
            }
        }
        firstLine = first;
        headers = map;
    }

    /** Header value by name (any case), or null. */
    public String getHeaderValue(String name) {
        parse();
        return headers.get(name.toUpperCase(Locale.US));
    }

    public String getFirstLine() {
        parse();
        return firstLine;
    }

    public boolean isNotifyRequest() {
        return getFirstLine().toUpperCase(Locale.US).startsWith("NOTIFY");
    }

    public boolean isDiscover() {
        return getFirstLine().toUpperCase(Locale.US).startsWith("M-SEARCH");
    }

    public boolean isSearchResponse() {
        return getFirstLine().toUpperCase(Locale.US).startsWith("HTTP/");
    }

    public boolean isAlive() {
        return "ssdp:alive".equalsIgnoreCase(getNTS());
    }

    public boolean isByeBye() {
        return "ssdp:byebye".equalsIgnoreCase(getNTS());
    }

    public boolean isUpdate() {
        return "ssdp:update".equalsIgnoreCase(getNTS());
    }

    public boolean isRootDevice() {
        String nt = getNT();
        String st = getST();
        String usn = getUSN();
        return (nt != null && nt.contains("upnp:rootdevice")) || (st != null && st.contains("upnp:rootdevice"))
                || (usn != null && usn.contains("upnp:rootdevice"));
    }

    public String getLocation() {
        return getHeaderValue("LOCATION");
    }

    public String getUSN() {
        return getHeaderValue("USN");
    }

    /** The "uuid:..." part of the USN, or null. */
    public String getUUID() {
        String usn = getUSN();
        if (usn == null || usn.isEmpty()) {
            return null;
        }
        int sep = usn.indexOf("::");
        return sep < 0 ? usn : usn.substring(0, sep);
    }

    public String getST() {
        return getHeaderValue("ST");
    }

    public String getNT() {
        return getHeaderValue("NT");
    }

    public String getNTS() {
        return getHeaderValue("NTS");
    }

    public String getServer() {
        return getHeaderValue("SERVER");
    }

    /** Seconds from CACHE-CONTROL max-age, or SSDP.DEFAULT_MAX_AGE. */
    public int getLeaseTime() {
        String cc = getHeaderValue("CACHE-CONTROL");
        if (cc != null) {
            int i = cc.toLowerCase(Locale.US).indexOf("max-age");
            if (i >= 0) {
                int eq = cc.indexOf('=', i);
                if (eq > 0) {
                    int end = eq + 1;
                    while (end < cc.length() && (Character.isDigit(cc.charAt(end)) || cc.charAt(end) == ' ')) {
                        end++;
                    }
                    try {
                        return Integer.parseInt(cc.substring(eq + 1, end).trim());
                    } catch (NumberFormatException ignored) {
                        // fall through to the default
                    }
                }
            }
        }
        return SSDP.DEFAULT_MAX_AGE;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public int getRemotePort() {
        return remotePort;
    }

    /** Our address on the network the packet came in on. */
    public String getLocalAddress() {
        return localAddress;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getData() {
        return data;
    }

    @Override
    public String toString() {
        return data;
    }
}
