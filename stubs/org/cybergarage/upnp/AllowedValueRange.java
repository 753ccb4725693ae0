// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. The allowedValueRange of a state variable, values as written in the SCPD.
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class AllowedValueRange {
    private final String minimum;
    private final String maximum;

    AllowedValueRange(Node node) {
        minimum = XmlUtil.value(node, "minimum");
        maximum = XmlUtil.value(node, "maximum");
    }

    public String getMinimum() {
        return minimum;
    }

    public String getMaximum() {
        return maximum;
    }
}
