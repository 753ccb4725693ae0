// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. Parses XML with the platform DOM parser into Node trees.
package org.cybergarage.xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Unlike CyberLink, where Parser is abstract and subclasses such as JaxpParser supply
 * parse(InputStream), this stub is a concrete class that parses with the platform DOM parser
 * itself, so callers can create it directly.
 */
public class Parser {
    public static final int CONNECT_TIMEOUT = 5000;
    public static final int READ_TIMEOUT = 10000;

    /** Fetches the document at url (HTTP GET) and returns its root element. */
    public Node parse(URL url) throws ParserException {
        URLConnection conn = null;
        try {
            conn = url.openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) conn;
                http.setRequestMethod("GET");
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new ParserException("HTTP " + code + " for " + url);
                }
            }
            try (InputStream in = conn.getInputStream()) {
                Node root = parse(in);
                root.setSourceURL(url.toString());
                return root;
            }
        } catch (IOException e) {
            throw new ParserException(e);
        } finally {
            if (conn instanceof HttpURLConnection) {
                ((HttpURLConnection) conn).disconnect();
            }
        }
    }

    public Node parse(String text) throws ParserException {
        if (text == null) {
            throw new ParserException("no XML text");
        }
        return parse(new ByteArrayInputStream(text.trim().getBytes(StandardCharsets.UTF_8)));
    }

    public Node parse(InputStream in) throws ParserException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception ignored) {
                // not every platform parser knows this feature
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            Element root = builder.parse(in).getDocumentElement();
            if (root == null) {
                throw new ParserException("empty document");
            }
            return toNode(root);
        } catch (ParserException e) {
            throw e;
        } catch (Exception e) {
            throw new ParserException(e);
        }
    }

    private static Node toNode(Element element) {
        Node node = new Node(element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            node.setAttribute(attr.getName(), attr.getValue());
        }
        StringBuilder text = null;
        NodeList list = element.getChildNodes();
        for (int i = 0; i < list.getLength(); i++) {
            org.w3c.dom.Node child = list.item(i);
            switch (child.getNodeType()) {
                case org.w3c.dom.Node.ELEMENT_NODE:
                    node.addNode(toNode((Element) child));
                    break;
                case org.w3c.dom.Node.TEXT_NODE:
                case org.w3c.dom.Node.CDATA_SECTION_NODE:
                    if (text == null) {
                        text = new StringBuilder();
                    }
                    text.append(child.getNodeValue());
                    break;
                default:
                    break;
            }
        }
        if (text != null) {
            String value = text.toString().trim();
            if (!value.isEmpty() || node.getNNodes() == 0) {
                node.setValue(value);
            }
        }
        return node;
    }
}
