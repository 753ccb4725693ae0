// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers.
package org.cybergarage.upnp;

import java.util.ArrayList;

public class IconList extends ArrayList<Icon> {
    public Icon getIcon(int index) {
        return get(index);
    }
}
