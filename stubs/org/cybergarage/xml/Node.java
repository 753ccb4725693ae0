// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. An XML element: qualified name, attributes, text value and child elements.
package org.cybergarage.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Node {
    private String name;
    private String value;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<Node> children = new ArrayList<>();
    private Node parent;
    /** The URL a parsed document came from, kept on its root node. */
    private String sourceURL;

    public Node() {
    }

    public Node(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Text of the element itself (not of its children); null when it has none. */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getAttributeValue(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public int getNNodes() {
        return children.size();
    }

    public Node getNode(int index) {
        return index >= 0 && index < children.size() ? children.get(index) : null;
    }

    /** First direct child with this qualified name, or null. */
    public Node getNode(String name) {
        for (Node child : children) {
            if (name.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    /** Value of the first direct child with this name, or "" when there is no such child. */
    public String getNodeValue(String name) {
        Node node = getNode(name);
        if (node == null || node.value == null) {
            return "";
        }
        return node.value;
    }

    public void addNode(Node node) {
        node.parent = this;
        children.add(node);
    }


    public Node getRootNode() {
        Node node = this;
        while (node.parent != null) {
            node = node.parent;
        }
        return node;
    }

    public String getSourceURL() {
        return getRootNode().sourceURL;
    }

    void setSourceURL(String sourceURL) {
        this.sourceURL = sourceURL;
    }

    /** The element as XML text, with its attributes and children. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        for (Map.Entry<String, String> a : attributes.entrySet()) {
            sb.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue(), true)).append('"');
        }
        if ((value == null || value.isEmpty()) && children.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (value != null) {
            sb.append(escape(value, false));
        }
        for (Node child : children) {
            child.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    public static String escape(String text, boolean attribute) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
