// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. Outcome of the last control action: the HTTP status code (0 when no answer came) and a
// description (the UPnP errorDescription of a SOAP fault, else the HTTP reason or the I/O error).
package org.cybergarage.upnp;

public class UPnPStatus {
    private final int code;
    private final String description;

    public UPnPStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return code + " " + description;
    }
}
