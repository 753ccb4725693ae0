// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. The allowedValueRange of a state variable, values as written in the SCPD.
package org.cybergarage.upnp;

import org.cybergarage.xml.Node;

public class AllowedValueRange {
    private final String minimum;
    private final String maximum;
    private final String step;

    AllowedValueRange(Node node) {
        minimum = XmlUtil.value(node, "minimum");
        maximum = XmlUtil.value(node, "maximum");
        step = XmlUtil.value(node, "step");
    }

    public String getMinimum() {
        return minimum;
    }

    public String getMaximum() {
        return maximum;
    }

    public String getStep() {
        return step;
    }
}
