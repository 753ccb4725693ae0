// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. Element look-ups that ignore namespace prefixes (s:Body, SOAP-ENV:Body, Body).
package org.cybergarage.upnp;

import java.util.ArrayList;
import java.util.List;

import org.cybergarage.xml.Node;

final class XmlUtil {
    private XmlUtil() {
    }

    static String localName(String name) {
        if (name == null) {
            return "";
        }
        int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    static Node child(Node node, String localName) {
        if (node == null) {
            return null;
        }
        for (int i = 0; i < node.getNNodes(); i++) {
            Node c = node.getNode(i);
            if (localName.equals(localName(c.getName()))) {
                return c;
            }
        }
        return null;
    }

    static List<Node> children(Node node, String localName) {
        List<Node> list = new ArrayList<>();
        if (node != null) {
            for (int i = 0; i < node.getNNodes(); i++) {
                Node c = node.getNode(i);
                if (localName.equals(localName(c.getName()))) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    /** Value of the named child, or "" when it is missing or empty. */
    static String value(Node node, String localName) {
        Node c = child(node, localName);
        return c == null || c.getValue() == null ? "" : c.getValue();
    }
}
