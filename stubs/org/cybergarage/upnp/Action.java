// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. One action of a service, sent as a SOAP request to the control URL.
package org.cybergarage.upnp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;

public class Action {
    public static final int CONNECT_TIMEOUT = 5000;
    public static final int READ_TIMEOUT = 15000;

    private final Service service;
    private final String name;
    private final ArgumentList argumentList = new ArgumentList();
    private UPnPStatus status = new UPnPStatus(0, "");
    private int upnpErrorCode = 0;

    Action(Service service, Node actionNode) {
        this.service = service;
        this.name = XmlUtil.value(actionNode, "name");
        for (Node a : XmlUtil.children(XmlUtil.child(actionNode, "argumentList"), "argument")) {
            argumentList.add(new Argument(XmlUtil.value(a, "name"), XmlUtil.value(a, "direction")));
        }
    }

    public String getName() {
        return name;
    }

    public Service getService() {
        return service;
    }

    /** All arguments, in and out, in SCPD order; set input values here before posting. */
    public ArgumentList getArgumentList() {
        return argumentList;
    }

    /** The output arguments, holding the values of the last successful answer. */
    public ArgumentList getOutputArgumentList() {
        ArgumentList list = new ArgumentList();
        for (Argument a : argumentList) {
            if (a.isOutDirection()) {
                list.add(a);
            }
        }
        return list;
    }

    public Argument getArgument(String name) {
        return argumentList.getArgument(name);
    }

    /** Status of the last post: the HTTP code (0 when no answer came) and a description. */
    public UPnPStatus getStatus() {
        return status;
    }

    /** errorCode of the UPnPError in the last SOAP fault, 0 when there was none. */
    public int getUPnpErrorCode() {
        return upnpErrorCode;
    }

    /**
     * Sends the input arguments and waits for the answer. True on HTTP 200, with the output
     * arguments filled in; false otherwise, with getStatus and getUPnpErrorCode telling why.
     */
    public synchronized boolean postControlAction() {
        upnpErrorCode = 0;
        for (Argument a : argumentList) {
            if (a.isOutDirection()) {
                a.setValue((String) null);
            }
        }
        String serviceType = service.getServiceType();
        String controlURL = service.getDevice().getAbsoluteURL(service.getControlURL());
        byte[] body = buildRequest(serviceType).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(controlURL).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setFixedLengthStreamingMode(body.length);
            conn.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            conn.setRequestProperty("SOAPACTION", "\"" + serviceType + "#" + name + "\"");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            String reason = conn.getResponseMessage();
            byte[] answer = readAll(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            Debug.message(name + " -> " + controlURL + " : " + code);
            Node envelope = null;
            if (answer.length > 0) {
                try {
                    envelope = UPnP.getXMLParser().parse(new String(answer, StandardCharsets.UTF_8));
                } catch (Exception e) {
                    Debug.warning(name + ": answer not parsed", e);
                }
            }
            Node bodyNode = XmlUtil.child(envelope, "Body");
            // On HTTP 200, each answer element that names an output argument fills that argument
            // in. Any output argument the answer lacks stays null from the clearing at the start,
            // and true is still returned. CyberLink's Action instead fails the call, with an
            // invalid-arguments status, when an output argument is missing from the answer.
            if (code == HttpURLConnection.HTTP_OK) {
                Node response = bodyNode != null && bodyNode.getNNodes() > 0 ? bodyNode.getNode(0) : null;
                if (response != null) {
                    for (int i = 0; i < response.getNNodes(); i++) {
                        Node out = response.getNode(i);
                        Argument arg = argumentList.getArgument(XmlUtil.localName(out.getName()));
                        if (arg != null && arg.isOutDirection()) {
                            arg.setValue(out.getValue() == null ? "" : out.getValue());
                        }
                    }
                }
                status = new UPnPStatus(code, reason);
                return true;
            }
            String description = reason;
            Node error = XmlUtil.child(XmlUtil.child(XmlUtil.child(bodyNode, "Fault"), "detail"), "UPnPError");
            if (error != null) {
                try {
                    upnpErrorCode = Integer.parseInt(XmlUtil.value(error, "errorCode").trim());
                } catch (NumberFormatException ignored) {
                    upnpErrorCode = 0;
                }
                String errorDescription = XmlUtil.value(error, "errorDescription");
                if (!errorDescription.isEmpty()) {
                    description = errorDescription;
                }
            }
            status = new UPnPStatus(code, description);
            return false;
        } catch (IOException | RuntimeException e) {
            Debug.warning(name + " failed on " + controlURL, e);
            status = new UPnPStatus(0, String.valueOf(e.getMessage()));
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private String buildRequest(String serviceType) {
        StringBuilder sb = new StringBuilder(512);
        sb.append(UPnP.XML_DECLARATION)
                .append("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"")
                .append(" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>")
                .append("<u:").append(name).append(" xmlns:u=\"").append(Node.escape(serviceType, true)).append("\">");
        for (Argument a : argumentList) {
            if (a.isInDirection()) {
                sb.append('<').append(a.getName()).append('>')
                        .append(Node.escape(a.getValue(), false))
                        .append("</").append(a.getName()).append('>');
            }
        }
        sb.append("</u:").append(name).append("></s:Body></s:Envelope>");
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
}
