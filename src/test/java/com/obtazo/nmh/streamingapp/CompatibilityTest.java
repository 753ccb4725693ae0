/*
 * Tests the compatibility screen against one MockWebServer that plays a renderer: its description,
 * its ConnectionManager SCPD, and a control endpoint answering GetProtocolInfo with a chosen
 * status and Sink list. renderer() starts the server, parses the description and builds the
 * SSDPDeviceNode by hand. open() passes that node in the intent and waits for an awaited text. One
 * test checks grouping and profiles; the other checks the refusal message.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;

import com.obtazo.nmh.streamingapp.common.SSDPDeviceNode;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A renderer's compatibility list, from its GetProtocolInfo answer, grouped by media kind. */
@RunWith(RobolectricTestRunner.class)
public class CompatibilityTest {

    /**
     * Used both in the description's service list and as the namespace of the SOAP response.
     */
    private static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
    /**
     * A new instance per test gives each test its own Host and server.
     */
    private final Host host = new Host();
    private final MockWebServer renderer = new MockWebServer();

    @After
    public void close() throws Exception {
        // The Host is closed while the renderer can still answer.
        host.close();
        renderer.shutdown();
    }

    /** A renderer on this machine whose ConnectionManager answers with the given status and sinks. */
    private SSDPDeviceNode renderer(final int status, final String sinks) throws Exception {
        // Only the description and the SCPD have fixed paths; every other request is taken as the
        // control call.
        renderer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/desc.xml":
                        // The URLBase is this server's root, so the relative SCPD, control and
                        // event URLs resolve to it.
                        return xml("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><URLBase>" + renderer.url("/")
                                + "</URLBase><device><deviceType>urn:schemas-upnp-org:device:MediaRenderer:1</deviceType>"
                                + "<friendlyName>Living room TV</friendlyName><UDN>uuid:tv-1</UDN><serviceList><service>"
                                + "<serviceType>" + CM + "</serviceType><serviceId>urn:upnp-org:serviceId:ConnectionManager</serviceId>"
                                + "<SCPDURL>/cm.xml</SCPDURL><controlURL>/cm/control</controlURL><eventSubURL>/cm/event</eventSubURL>"
                                + "</service></serviceList></device></root>");
                    case "/cm.xml":
                        return xml("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList><action>"
                                + "<name>GetProtocolInfo</name><argumentList>"
                                + "<argument><name>Source</name><direction>out</direction><relatedStateVariable>SourceProtocolInfo</relatedStateVariable></argument>"
                                + "<argument><name>Sink</name><direction>out</direction><relatedStateVariable>SinkProtocolInfo</relatedStateVariable></argument>"
                                + "</argumentList></action></actionList><serviceStateTable>"
                                + "<stateVariable sendEvents=\"yes\"><name>SourceProtocolInfo</name><dataType>string</dataType></stateVariable>"
                                + "<stateVariable sendEvents=\"yes\"><name>SinkProtocolInfo</name><dataType>string</dataType></stateVariable>"
                                + "</serviceStateTable></scpd>");
                    // With a status other than 200, the response carries no body.
                    default:
                        if (status != 200) {
                            return new MockResponse().setResponseCode(status);
                        }
                        // The sinks are placed into the Sink element verbatim.
                        return xml("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                                + "<u:GetProtocolInfoResponse xmlns:u=\"" + CM + "\"><Source></Source><Sink>" + sinks
                                + "</Sink></u:GetProtocolInfoResponse></s:Body></s:Envelope>");
                }
            }
        });
        // Started before parsing, because the parse fetches /desc.xml and renderer.url needs the
        // chosen port.
        renderer.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        Node root = UPnP.getXMLParser().parse(new URL(renderer.url("/desc.xml").toString()));
        // Built by hand instead of by discovery; its identifier is the description's UDN.
        SSDPDeviceNode node = new SSDPDeviceNode();
        node.identifier = "uuid:tv-1";
        node.remoteAddress = "127.0.0.1";
        node.alive = true;
        // The Device is built from the parsed root and its device element.
        node.device = new Device(root, root.getNode(Device.ELEM_NAME));
        return node;
    }

    private static MockResponse xml(String body) {
        return new MockResponse().setHeader("Content-Type", "text/xml; charset=\"utf-8\"").setBody(body);
    }

    /** Opens the list for the node and waits for the renderer's answer. */
    private void open(SSDPDeviceNode node, String awaited) throws InterruptedException {
        Intent intent = new Intent(host.app, CompatilibityActivity.class);
        // The node reaches the screen inside the intent.
        node.savetoBundle(intent);
        host.start(intent);
        // The renderer is asked on a thread of its own.
        host.until(() -> host.screen().contains(awaited));
    }

    @Test
    public void sinksAreGroupedByKindAndSubtypeWithTheirProfiles() throws Exception {
        // The list holds two jpeg entries with profiles and one upper-case IMAGE/png. It also has
        // audio/mpeg and video/mp4, an rtsp entry with only three fields, and "text" with no
        // subtype. The test waits for the mp4 row, one of the last shown.
        open(renderer(200, "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM,"
                + "http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01,http-get:*:IMAGE/png:*,"
                + "http-get:*:audio/mpeg:*,http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL_CIF15_AAC_520,"
                + "rtsp-rtp-udp:*:*,http-get:*:text:*"), "| mp4\n");
        String screen = host.screen();
        // The kinds and subtypes that must be shown; png is among them despite its upper-case
        // kind.
        for (String shown : new String[]{"| image\n", "| audio\n", "| video\n", "| jpeg\n", "| png\n", "| mpeg\n"}) {
            assertTrue(shown + " in " + screen, screen.contains(shown));
        }
        // Entries that are not protocol:network:kind/subtype:info are left out.
        assertTrue(screen, !screen.contains("| text\n") && !screen.contains("rtsp"));

        // A subtype with profiles opens them; one without profiles opens nothing.
        InfoTest.tapRow(host, "mpeg");
        assertEquals(CompatilibityActivity.class, host.top().getClass());
        // Tapping jpeg lists its profiles in order, each as a row of its own. JPEG_LRG appears
        // without the ";DLNA.ORG_OP=01" that follows it in the sink.
        InfoTest.tapRow(host, "jpeg");
        assertEquals(MediaDetailsActivity.class, host.top().getClass());
        assertTrue(host.screen().contains("| JPEG_SM\n  | JPEG_LRG\n"));
    }

    @Test
    public void aRendererThatRefusesIsNamedInTheMessage() throws Exception {
        // The control call is refused with 403, and the test waits for the renderer's friendly
        // name to appear.
        open(renderer(403, null), "Living room TV");
        assertTrue(host.screen(), host.screen().contains("Living room TV"));
        // No groups are listed for a refused answer.
        assertTrue(!host.screen().contains("| image\n"));
    }
}
