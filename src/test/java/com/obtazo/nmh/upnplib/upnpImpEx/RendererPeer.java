/*
 * Acts as a UPnP MediaRenderer on the loopback interface for tests. The constructor starts an HTTP
 * server on a free port, binds a multicast socket to SSDP port 1900, starts a daemon thread that
 * answers M-SEARCH with the description's location, and then announces alive. The HTTP handler
 * serves the device description, builds each service's SCPD from the SERVICES table, and passes
 * SOAP control calls to act, which changes the public volatile fields a test reads. Each control
 * call is logged in calls, and a matching faults entry turns that one call into a UPnP error.
 * close stops HTTP first, then sends bye-bye and closes the socket, which ends the search thread.
 */
package com.obtazo.nmh.upnplib.upnpImpEx;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A small UPnP MediaRenderer on 127.0.0.1 for tests (gmediarender's libupnp refuses the loopback
 * interface): it answers SSDP M-SEARCH, announces itself alive and bye-bye, serves its description
 * and SCPDs, and carries out AVTransport, RenderingControl and ConnectionManager actions over SOAP.
 * Given a URI it fetches it, as a renderer does. faults lists "Action=errorCode" answers to give
 * once each, in order.
 */
public class RendererPeer implements AutoCloseable {
    /**
     * Used as the NOTIFY NT, as the USN suffix, and as one of the three ST values that get a
     * search answer.
     */
    private static final String TYPE = "urn:schemas-upnp-org:device:MediaRenderer:1";
    /**
     * Each entry is a service name and a ';'-separated list of actions, each written
     * "Name:inArgs:outArgs" with comma-separated arguments and an empty part for none. For
     * example, "GetProtocolInfo::Source,Sink" takes no input and returns Source and Sink. The
     * description lists one service per entry, with its SCPD, control and event paths derived from
     * the name.
     */
    private static final String[][] SERVICES = {
            {"AVTransport", "SetAVTransportURI:InstanceID,CurrentURI,CurrentURIMetaData:;"
                    + "SetNextAVTransportURI:InstanceID,NextURI,NextURIMetaData:;Play:InstanceID,Speed:;"
                    + "Pause:InstanceID:;Stop:InstanceID:;Seek:InstanceID,Unit,Target:;"
                    + "GetTransportInfo:InstanceID:CurrentTransportState,CurrentTransportStatus,CurrentSpeed;"
                    + "GetPositionInfo:InstanceID:Track,TrackDuration,RelTime,AbsTime;"
                    + "GetMediaInfo:InstanceID:NrTracks,CurrentURI"},
            {"RenderingControl", "GetVolume:InstanceID,Channel:CurrentVolume;SetVolume:InstanceID,Channel,DesiredVolume:;"
                    + "GetMute:InstanceID,Channel:CurrentMute;SetMute:InstanceID,Channel,DesiredMute:"},
            {"ConnectionManager", "GetProtocolInfo::Source,Sink"}};

    /**
     * A fresh random UDN per instance, so each peer is a distinct device; the test finds the
     * renderer by it.
     */
    public final String udn = "uuid:" + UUID.randomUUID();
    public final String name;
    /**
     * Every SOAP action name, in arrival order, including calls answered with a fault. It is
     * synchronized because HTTP handler threads append while the test reads.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Entries are "Action=errorCode". Each control call removes only the first entry for its
     * action, so the same entry listed twice faults two successive calls.
     */
    public final List<String> faults = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Written by act on HTTP handler threads and read by the test thread, so they are volatile.
     * state stays NO_MEDIA_PRESENT until the first SetAVTransportURI.
     */
    public volatile String uri = "", metadata = "", state = "NO_MEDIA_PRESENT", relTime = "0:00:00";
    /**
     * The bytes read from the last URI given, or null when that fetch failed.
     */
    public volatile byte[] fetched;
    public volatile int volume = 20;
    public volatile boolean mute;
    private final HttpServer http;
    private final MulticastSocket ssdp;
    private final InetSocketAddress group = new InetSocketAddress("239.255.255.250", 1900);
    private final String location;

    public RendererPeer(String name) throws IOException {
        this.name = name;
        // Port 0 lets the system pick a free port, and location is built from the port actually
        // bound.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A single context on "/" sends every path to serve.
        http.createContext("/", this::serve);
        http.start();
        location = "http://127.0.0.1:" + http.getAddress().getPort() + "/desc.xml";
        // The socket is created unbound so that address reuse can be turned on before binding to
        // 1900, which another SSDP socket on this host may already hold.
        ssdp = new MulticastSocket(null);
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(1900));
        // The group is joined on, and multicast is sent out of, the interface named "lo", so
        // announcements and searches go over loopback.
        NetworkInterface lo = NetworkInterface.getByName("lo");
        ssdp.joinGroup(group, lo);
        ssdp.setNetworkInterface(lo);
        // A daemon thread, so it cannot keep the JVM alive; it ends once close closes the socket.
        Thread t = new Thread(this::answerSearches, "peer-ssdp");
        t.setDaemon(true);
        t.start();
        // Alive is sent only after the HTTP server is running and searches are answered, so a
        // controller following LOCATION can fetch the description.
        notify("ssdp:alive");
    }

    /** The device goes away: its HTTP server stops, then it says bye-bye. */
    @Override
    public void close() throws IOException {
        // A delay of 0 stops the server without waiting for open exchanges.
        http.stop(0);
        notify("ssdp:byebye");
        ssdp.close();
    }

    /**
     * Builds a NOTIFY whose NTS is the given alive or bye-bye value, with a USN of udn::TYPE and a
     * max-age of 1800 seconds, and multicasts it to the group.
     */
    private void notify(String nts) throws IOException {
        String msg = "NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nCACHE-CONTROL: max-age=1800\r\nLOCATION: "
                + location + "\r\nNT: " + TYPE + "\r\nNTS: " + nts + "\r\nUSN: " + udn + "::" + TYPE + "\r\n\r\n";
        send(msg, group);
    }

    private void send(String msg, InetSocketAddress to) throws IOException {
        byte[] b = msg.getBytes(StandardCharsets.UTF_8);
        ssdp.send(new DatagramPacket(b, b.length, to));
    }

    /**
     * Reuses one buffer and decodes each packet as UTF-8. Only an M-SEARCH whose ST is ssdp:all,
     * upnp:rootdevice or TYPE gets an answer, sent unicast to the sender's address and port, with
     * that ST echoed in both ST and the USN. Any IOException ends the thread, including the one
     * receive throws when close closes the socket.
     */
    private void answerSearches() {
        byte[] buf = new byte[4096];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                // Case-insensitive and multiline, so the ST header is found on any line of the
                // request.
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(msg);
                if (msg.startsWith("M-SEARCH") && st.find() && (st.group(1).equals("ssdp:all")
                        || st.group(1).equals("upnp:rootdevice") || st.group(1).equals(TYPE))) {
                    send("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + location
                            + "\r\nST: " + st.group(1) + "\r\nUSN: " + udn + "::" + st.group(1) + "\r\n\r\n",
                            new InetSocketAddress(p.getAddress(), p.getPort()));
                }
            } catch (IOException e) {
                return;
            }
        }
    }

    /**
     * Routes by path: the description, any other .xml name as an SCPD, /ctl/<service> as a SOAP
     * control call, and 404 for everything else.
     */
    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body;
        int code = 200;
        if (path.equals("/desc.xml")) {
            // The name goes into friendlyName exactly as given.
            StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
                    + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + TYPE
                    + "</deviceType><friendlyName>" + name + "</friendlyName><manufacturer>Peer</manufacturer>"
                    + "<modelName>PeerRenderer</modelName><modelNumber>1</modelNumber><UDN>" + udn + "</UDN><serviceList>");
            for (String[] sv : SERVICES) {
                s.append("<service><serviceType>urn:schemas-upnp-org:service:").append(sv[0]).append(":1</serviceType>")
                        .append("<serviceId>urn:upnp-org:serviceId:").append(sv[0]).append("</serviceId><SCPDURL>/")
                        .append(sv[0]).append(".xml</SCPDURL><controlURL>/ctl/").append(sv[0])
                        .append("</controlURL><eventSubURL>/evt/").append(sv[0]).append("</eventSubURL></service>");
            }
            body = s.append("</serviceList></device></root>").toString();
        } else if (path.endsWith(".xml")) {
            // For example, "/AVTransport.xml" becomes "AVTransport". A name not in SERVICES gets
            // an SCPD with empty action and state lists.
            body = scpd(path.substring(1, path.length() - 4));
        } else if (path.startsWith("/ctl/")) {
            // A header such as "urn:schemas-upnp-org:service:AVTransport:1#Play" in quotes becomes
            // "Play": everything up to '#' and all quotes are removed.
            String action = ex.getRequestHeaders().getFirst("SOAPACTION").replaceAll("^.*#|\"", "");
            Map<String, String> in = new HashMap<>();
            // Takes every element that has plain text and an unprefixed name as an argument.
            // Prefixed elements such as the envelope and u:Play, and elements with attributes, do
            // not match. The five entities are decoded with &amp; last, so "&amp;lt;" becomes
            // "&lt;" and not "<".
            Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(read(ex.getRequestBody()));
            while (m.find()) {
                in.put(m.group(1), m.group(2).replace("&lt;", "<").replace("&gt;", ">")
                        .replace("&quot;", "\"").replace("&amp;", "&"));
            }
            // Logged before the fault check, so refused calls appear in calls as well.
            calls.add(action);
            String fault = null;
            // Locks the synchronized list while iterating, because the test may add entries
            // meanwhile. The loop ends right after the removal, since iterating on after changing
            // the list would throw.
            synchronized (faults) {
                for (String f : faults) {
                    if (f.startsWith(action + "=")) {
                        fault = f.substring(action.length() + 1);
                        faults.remove(f);
                        break;
                    }
                }
            }
            if (fault != null) {
                // Answers with status 500 and a SOAP fault whose errorCode is the listed code. act
                // is not run, so no field changes.
                code = 500;
                body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                        + "<s:Fault><faultcode>s:Client</faultcode><faultstring>UPnPError</faultstring><detail>"
                        + "<UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + fault
                        + "</errorCode><errorDescription>Refused</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
            } else {
                // The response element is the action name plus "Response", in the namespace of the
                // service named after "/ctl/"; for example, "/ctl/RenderingControl" gives service
                // RenderingControl:1.
                body = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><u:"
                        + action + "Response xmlns:u=\"urn:schemas-upnp-org:service:" + path.substring(5) + ":1\">"
                        + act(action, in) + "</u:" + action + "Response></s:Body></s:Envelope>";
            }
        } else {
            code = 404;
            body = "";
        }
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        // A length of -1 tells HttpExchange there is no body, which is why the empty 404 passes -1
        // instead of 0, a value that would mean chunked.
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /**
     * Setters change the shared fields and return no output. Getters fill an insertion-ordered map
     * so the output elements keep the order the SCPD lists. An unknown action gets an empty
     * response.
     */
    private String act(String action, Map<String, String> in) throws IOException {
        Map<String, Object> out = new LinkedHashMap<>();
        switch (action) {
            case "SetAVTransportURI":
                uri = in.get("CurrentURI");
                metadata = in.get("CurrentURIMetaData");
                state = "STOPPED";
                // The fetch runs inside the SOAP call, so SetAVTransportURI is answered only after
                // the whole resource is read or the read fails. The state is already STOPPED by
                // then.
                URLConnection c = new URL(uri).openConnection();
                c.setReadTimeout(5000);
                // A renderer is its own device: no connection it opened is kept for a later
                // renderer in this JVM. A stopped LocalMediaServer still serves the connections it
                // accepted, so a kept one would reach it instead of a new server on the same port.
                c.setRequestProperty("Connection", "close");
                try (InputStream data = c.getInputStream()) {
                    // ISO-8859-1 maps bytes and chars one to one, so encoding the text back gives
                    // exactly the bytes served.
                    fetched = read(data).getBytes(StandardCharsets.ISO_8859_1);
                } catch (IOException e) {
                    System.out.println("RendererPeer: " + uri + " not fetched: " + e);
                    fetched = null;
                }
                break;
            case "Play": state = "PLAYING"; break;
            case "Pause": state = "PAUSED_PLAYBACK"; break;
            case "Stop": state = "STOPPED"; break;
            // The Target text is stored as sent and returned as both RelTime and AbsTime.
            case "Seek": relTime = in.get("Target"); break;
            case "GetTransportInfo":
                out.put("CurrentTransportState", state);
                out.put("CurrentTransportStatus", "OK");
                out.put("CurrentSpeed", 1);
                break;
            case "GetPositionInfo":
                out.put("Track", 1);
                out.put("TrackDuration", "0:03:00");
                out.put("RelTime", relTime);
                out.put("AbsTime", relTime);
                break;
            case "GetMediaInfo": out.put("NrTracks", 1); out.put("CurrentURI", uri); break;
            case "GetVolume": out.put("CurrentVolume", volume); break;
            case "SetVolume": volume = Integer.parseInt(in.get("DesiredVolume")); break;
            case "GetMute": out.put("CurrentMute", mute ? 1 : 0); break;
            // Only the exact text "1" sets mute; any other value, or a missing one, clears it.
            case "SetMute": mute = "1".equals(in.get("DesiredMute")); break;
            case "GetProtocolInfo":
                out.put("Source", "");
                // Advertises MP3 and MP4 over HTTP GET; the test checks for the audio/mpeg entry.
                out.put("Sink", "http-get:*:audio/mpeg:*,http-get:*:video/mp4:*");
                break;
            default: break;
        }
        StringBuilder s = new StringBuilder();
        // Each output becomes <Key>value</Key>, with the value written as its toString.
        for (Map.Entry<String, Object> e : out.entrySet()) {
            s.append('<').append(e.getKey()).append('>').append(e.getValue()).append("</").append(e.getKey()).append('>');
        }
        return s.toString();
    }

    /**
     * Builds the SCPD for one service from its SERVICES entry. Each argument refers to a string
     * state variable named A_ARG_ plus the argument's name, and that variable is listed once for
     * every action argument that uses it.
     */
    private static String scpd(String service) {
        StringBuilder s = new StringBuilder("<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
                + "<specVersion><major>1</major><minor>0</minor></specVersion><actionList>");
        List<String> vars = new ArrayList<>();
        for (String[] sv : SERVICES) {
            if (!sv[0].equals(service)) {
                continue;
            }
            for (String action : sv[1].split(";")) {
                // The -1 limit keeps trailing empty parts, so "Seek:InstanceID,Unit,Target:" gives
                // three parts and p[2] exists, although it is empty.
                String[] p = action.split(":", -1);
                s.append("<action><name>").append(p[0]).append("</name><argumentList>");
                for (int dir = 1; dir <= 2; dir++) {
                    // An empty part means no arguments, since splitting "" would yield one empty
                    // name.
                    for (String arg : p[dir].isEmpty() ? new String[0] : p[dir].split(",")) {
                        s.append("<argument><name>").append(arg).append("</name><direction>").append(dir == 1 ? "in" : "out")
                                .append("</direction><relatedStateVariable>A_ARG_").append(arg)
                                .append("</relatedStateVariable></argument>");
                        vars.add(arg);
                    }
                }
                s.append("</argumentList></action>");
            }
        }
        s.append("</actionList><serviceStateTable>");
        for (String v : vars) {
            s.append("<stateVariable sendEvents=\"no\"><name>A_ARG_").append(v).append("</name><dataType>string</dataType></stateVariable>");
        }
        // Only RenderingControl also declares Volume, with a range of 0 to 50; the test expects 50
        // as the renderer's maximum.
        if (service.equals("RenderingControl")) {
            s.append("<stateVariable sendEvents=\"yes\"><name>Volume</name><dataType>ui2</dataType><allowedValueRange>"
                    + "<minimum>0</minimum><maximum>50</maximum></allowedValueRange></stateVariable>");
        }
        return s.append("</serviceStateTable></scpd>").toString();
    }

    /**
     * Reads to the end of the stream and decodes as ISO-8859-1, so each byte becomes one char and
     * nothing is lost for binary content.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = in.read(b)) > 0) {
            out.write(b, 0, n);
        }
        return out.toString("ISO-8859-1");
    }
}
