// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. Arguments in SCPD order.
package org.cybergarage.upnp;

import java.util.ArrayList;

public class ArgumentList extends ArrayList<Argument> {
    public Argument getArgument(int index) {
        return get(index);
    }

    /** The argument with this name, or null. */
    public Argument getArgument(String name) {
        for (Argument a : this) {
            if (a.getName().equals(name)) {
                return a;
            }
        }
        return null;
    }
}
