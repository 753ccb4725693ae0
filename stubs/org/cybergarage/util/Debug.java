// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. Debug output of the UPnP stand-in, printed only once turned on.
package org.cybergarage.util;

public final class Debug {
    private static volatile boolean enabled = false;

    private Debug() {
    }

    public static void on() {
        enabled = true;
    }

    public static void message(String text) {
        if (enabled) {
            System.out.println("CyberGarage message : " + text);
        }
    }

    public static void warning(String text, Exception e) {
        if (enabled) {
            System.out.println("CyberGarage warning : " + text + (e != null ? " (" + e + ")" : ""));
        }
    }
}
