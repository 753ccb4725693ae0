// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. One stateVariable of a service's SCPD.
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class StateVariable {
    private final String name;
    private final AllowedValueRange allowedValueRange;

    StateVariable(Node node) {
        name = XmlUtil.value(node, "name");
        Node range = XmlUtil.child(node, "allowedValueRange");
        allowedValueRange = range == null ? null : new AllowedValueRange(range);
    }

    public String getName() {
        return name;
    }

    /** Null when the SCPD gives no range. */
    public AllowedValueRange getAllowedValueRange() {
        return allowedValueRange;
    }
}
