/*
 * Tests the connection-check screen against a fake network on loopback. A MockWebServer serves
 * UPnP device descriptions, and a multicast socket on port 1900 answers each M-SEARCH with one
 * response per DEVICES row, each pointing at that server. Setup clears the selection singleton and
 * names loopback for SSDP before any screen starts. Teardown closes the Host before the socket and
 * server go away. The tests check the sections and demo media, then hub announcements fed straight
 * to the SSDP helper (duplicates, a description arriving after exit, listener removal), then a
 * demo played on a RendererPeer.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.net.Uri;

import com.jerabi.ssdp.message.AliveMessage;
import com.jerabi.ssdp.message.ByeByeMessage;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.SSDPDeviceManagerHelper;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.upnpImpEx.Peers;
import com.obtazo.nmh.upnplib.upnpImpEx.RendererPeer;

import org.cybergarage.upnp.ssdp.SSDPPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Check connection: devices that answer the SSDP search on loopback are listed by section, and a
 * Play To device's details offer the demo media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class CheckConnectionTest {

    /**
     * Each row gives one SSDP answer whose LOCATION is /<path>.xml and whose USN carries
     * uuid:test-<path>. The row with a null type reaches the dispatcher's 404, so its description
     * cannot be read, and the first test expects it under "Not identified".
     */
    private static final String[][] DEVICES = {
            // path, device type, name
            {"tv", "urn:schemas-upnp-org:device:MediaRenderer:1", "Test TV"},
            {"nas", "urn:schemas-upnp-org:device:MediaServer:1", "Test NAS"},
            {"router", "urn:schemas-upnp-org:device:InternetGatewayDevice:1", "Test Router"},
            {"broken", null, null},
    };

    /**
     * JUnit builds a new instance for each test, so every test gets its own Host, server and
     * latch.
     */
    private final Host host = new Host();
    private final MockWebServer web = new MockWebServer();
    /**
     * Opened in setup and closed in teardown. Closing it is also what stops the responder thread.
     */
    private MulticastSocket ssdp;
    /** Held back until the test lets the slow hub's description go. */
    private final CountDownLatch slow = new CountDownLatch(1);

    @Before
    public void devicesOnLoopback() throws Exception {
        // Clears the selection first; the first test reads the playlist's first entry as the demo
        // it tapped.
        SelectionNodeManager.getInstance().clear();
        // Points the SSDP search at loopback, the only interface the responder below joins. It is
        // set here, before any test starts the screen.
        System.setProperty("cybergarage.ssdp.interfaces", "lo");
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                // Any path starting with /hub, or exactly /slow.xml, gets a hub description.
                if (request.getPath().startsWith("/hub") || request.getPath().equals("/slow.xml")) {
                    // A hub: its root device is neither a server nor a renderer, and it embeds a renderer.
                    if (request.getPath().equals("/slow.xml")) {
                        // Blocks this server thread until the second test counts the latch down.
                        // If that never happens, await gives up after 10 s and the hub is answered
                        // anyway.
                        slow.await(10, TimeUnit.SECONDS);
                    }
                    // Strips the leading slash and the four characters of ".xml": "/hub.xml" gives
                    // "hub" and "/slow.xml" gives "slow". This yields UDNs uuid:test-hub and
                    // uuid:test-hub-tv.
                    String hub = request.getPath().substring(1, request.getPath().length() - 4);
                    return new MockResponse().setHeader("Content-Type", "text/xml").setBody(
                            "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>"
                                    + "urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>Hub</friendlyName>"
                                    + "<UDN>uuid:test-" + hub + "</UDN><deviceList><device><deviceType>"
                                    + "urn:schemas-upnp-org:device:MediaRenderer:1</deviceType><friendlyName>Hub TV"
                                    + "</friendlyName><UDN>uuid:test-" + hub + "-tv</UDN></device></deviceList></device></root>");
                }
                // A single root device whose UDN matches the USN the responder sent for the same
                // row.
                for (String[] d : DEVICES) {
                    if (request.getPath().equals("/" + d[0] + ".xml") && d[1] != null) {
                        return new MockResponse().setHeader("Content-Type", "text/xml").setBody(
                                "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device><deviceType>" + d[1]
                                        + "</deviceType><friendlyName>" + d[2] + "</friendlyName><UDN>uuid:test-" + d[0]
                                        + "</UDN></device></root>");
                    }
                }
                // The broken row and any unknown path end here.
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system choose a free port. The server must be started before the
        // responder runs, since web.url builds each LOCATION from that port.
        web.start(InetAddress.getByName("127.0.0.1"), 0);

        // Answers each M-SEARCH heard on loopback for the four devices, as devices do.
        ssdp = new MulticastSocket(null);
        // Reuse must be set before bind, so that port 1900 can be shared with other sockets on
        // this machine that bind it too.
        ssdp.setReuseAddress(true);
        ssdp.bind(new InetSocketAddress(1900));
        ssdp.joinGroup(new InetSocketAddress("239.255.255.250", 1900), NetworkInterface.getByName("lo"));
        Thread responder = new Thread(() -> {
            byte[] buffer = new byte[2048];
            // Closing the socket makes receive throw; the catch below then ends the thread.
            while (!ssdp.isClosed()) {
                try {
                    // A new packet each round resets its length to the whole buffer. The buffer
                    // itself is reused.
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    ssdp.receive(in);
                    // NOTIFY announcements and any other traffic on the group get no answer.
                    if (!new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).startsWith("M-SEARCH")) {
                        continue;
                    }
                    // Four responses go out for every search, the broken device's included.
                    for (String[] d : DEVICES) {
                        byte[] out = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: "
                                + web.url("/" + d[0] + ".xml") + "\r\nSERVER: Linux/5 UPnP/1.0 Test/1.0\r\n"
                                + "ST: upnp:rootdevice\r\nUSN: uuid:test-" + d[0] + "::upnp:rootdevice\r\n\r\n")
                                .getBytes(StandardCharsets.UTF_8);
                        // Sent back to the searcher's own address and port, as SSDP search
                        // responses are.
                        ssdp.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                    }
                } catch (Exception closed) {
                    return;
                }
            }
        });
        // A daemon thread cannot keep the JVM alive if teardown never closes the socket.
        responder.setDaemon(true);
        responder.start();
    }

    @After
    public void close() throws Exception {
        // The Host goes first: its close exits the app's SSDP search while the responder and
        // server are still there.
        host.close();
        ssdp.close();
        web.shutdown();
    }

    @Test
    public void devicesFoundAreListedBySectionAndOpenTheirDetails() throws Exception {
        host.start(new Intent(host.app, CheckConnectionActivity.class));
        // Each description is fetched on a thread of its own, in no set order.
        host.until(() -> host.screen().contains("| Test TV\n") && host.screen().contains("| Test NAS\n")
                && host.screen().contains("| Test Router\n") && host.screen().contains("| Not identified\n"));
        // Screen lines read "  | text\n", so a search for "| Test TV\n" matches a whole text and
        // not a part of one.
        String screen = host.screen();
        int playTo = screen.indexOf("| Play To devices\n");
        int servers = screen.indexOf("| Media servers\n");
        int upnp = screen.indexOf("| Other UPnP devices\n");
        // A renderer falls under Play To, a server under Media servers, and the gateway under
        // other UPnP devices. Each header must come before its device, and each device before the
        // next header.
        assertTrue(screen, playTo >= 0 && playTo < screen.indexOf("| Test TV\n")
                && screen.indexOf("| Test TV\n") < servers && servers < screen.indexOf("| Test NAS\n")
                && screen.indexOf("| Test NAS\n") < upnp && upnp < screen.indexOf("| Test Router\n"));
        // The device whose description cannot be read is listed, not identified.
        assertTrue(screen, screen.indexOf("| Unknown devices\n") > upnp && screen.contains("| Not identified\n"));

        InfoTest.tapRow(host, "Test TV");
        // The tap opens the details of the device that was tapped.
        assertEquals(SSDPDeviceDetailsActivity.class, host.top().getClass());
        screen = host.screen();
        assertTrue(screen, screen.contains("| Test TV\n") && screen.contains("| Demo Photo.jpg\n")
                && screen.contains("| Demo Music.mp3\n") && screen.contains("| Demo Video.mp4\n"));

        // A demo is handed to the player for this device, from the copy of the app's asset.
        InfoTest.tapRow(host, "Demo Photo.jpg");
        assertEquals(MediaPreviewActivity.class, host.top().getClass());
        // The identifier handed on is the TV description's UDN.
        assertEquals("uuid:test-tv", host.top().getIntent().getStringExtra("DeviceIdentifier"));
        // The playlist's first entry is the tapped demo; this holds only because setup cleared the
        // selection.
        MediaItem photo = SelectionNodeManager.getInstance().getPlaylist().get(0).mediaData;
        assertEquals("image/jpeg", photo.mimeType);
        // The media URL is a file URI whose path is the local copy.
        File copy = new File(Uri.parse(photo.mediaUrl).getPath());
        try (InputStream asset = host.app.getAssets().open("Demo_Photo.jpg")) {
            // The test takes the asset stream's available() as the asset's full length and
            // compares it with the copy's size.
            assertEquals(asset.available(), copy.length());
        }
    }

    /** The hub's SSDP message, as the screen's SSDP client hands it on. */
    private void announce(String hub, boolean alive) {
        // NOTIFY with NTS alive or byebye, and LOCATION /<hub>.xml, so "hub" and "slow" reach the
        // hub branch of the dispatcher. The packet skips the network and goes straight to the
        // helper's handler.
        SSDPPacket packet = new SSDPPacket("NOTIFY * HTTP/1.1\r\nLOCATION: " + web.url("/" + hub + ".xml")
                + "\r\nNT: upnp:rootdevice\r\nNTS: ssdp:" + (alive ? "alive" : "byebye") + "\r\nUSN: uuid:test-" + hub
                + "::upnp:rootdevice\r\n\r\n", "127.0.0.1", 1900, "127.0.0.1");
        SSDPDeviceManagerHelper.getInst().handleMessage(alive ? new AliveMessage(packet) : new ByeByeMessage(packet));
    }

    @Test
    public void aHubsRendererIsListedOnceAndTheListForgetsWhatItNoLongerWaitsFor() throws Exception {
        // Synchronized, since the handler runs on whichever thread throws.
        List<Throwable> crashed = Collections.synchronizedList(new ArrayList<Throwable>());
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions on background threads, such as the late description's, are recorded
        // instead of lost. The previous handler comes back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashed.add(e));
        try {
            host.start(new Intent(host.app, CheckConnectionActivity.class));
            // The router row shows the answers to the search have been handled before the hub is
            // announced.
            host.until(() -> host.screen().contains("Test Router"));
            announce("hub", true);
            host.until(() -> host.screen().contains("Hub TV"));
            // The hub leaves and comes back: its renderer is still listed once.
            int asked = web.getRequestCount();
            announce("hub", false);
            announce("hub", true);
            // Polls at most 100 x 20 ms = 2 s for a new request. Then it waits 300 ms and runs the
            // looper 500 ms for the result to land.
            for (int i = 0; i < 100 && web.getRequestCount() == asked; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(300);
            host.run(500);
            String screen = host.screen();
            // The first and last index are equal only when "Hub TV" is listed exactly once.
            assertEquals(screen, screen.indexOf("| Hub TV\n"), screen.lastIndexOf("| Hub TV\n"));

            // The network changes while a hub's description is on its way: the list starts over
            // and the late description finds nothing to fill.
            asked = web.getRequestCount();
            // The slow hub's description request blocks on the latch at the server.
            announce("slow", true);
            // Waits until that request has arrived, so exit happens while the description is still
            // on its way.
            for (int i = 0; i < 100 && web.getRequestCount() == asked; i++) {
                Thread.sleep(20);
            }
            // The helper exits first, then the latch lets the description go. 500 ms gives the
            // fetching thread time to handle it.
            SSDPDeviceManagerHelper.getInst().exit();
            slow.countDown();
            Thread.sleep(500);
            assertEquals(Collections.emptyList(), crashed);

            // A screen that is left is told no more.
            CheckConnectionActivity left = (CheckConnectionActivity) host.top();
            // Host.run destroys finished activities, so the screen is gone after it.
            left.finish();
            host.run(300);
            // The helper keeps its listeners in a private field, so it is read by reflection.
            List<?> told = ReflectionHelpers.getField(SSDPDeviceManagerHelper.getInst(), "deviceListenerList");
            assertFalse(told.contains(left));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void aDemoSentToARendererIsPlayedThere() throws Exception {
        com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity.mLastSelectedDeviceName = "";
        // A random suffix gives each run its own device name. The try block closes the peer at the
        // end.
        try (RendererPeer peer = new RendererPeer("Demo TV " + java.util.UUID.randomUUID().toString().substring(0, 8))) {
            Peers.startDetecting(host.app);
            Peers.device(peer.udn);
            host.start(new Intent(host.app, CheckConnectionActivity.class));
            host.until(() -> host.screen().contains(peer.name));
            InfoTest.tapRow(host, peer.name);
            InfoTest.tapRow(host, "Demo Music.mp3");
            assertEquals(MediaPreviewActivity.class, host.top().getClass());
            Peers.await(() -> peer.state.equals("PLAYING"), 10000);
            // SetAVTransportURI must appear before the last Play call.
            assertTrue(peer.calls.toString(), peer.calls.indexOf("SetAVTransportURI") < peer.calls.lastIndexOf("Play"));
            // The renderer was given a loopback URL on some port, with a path= part ending in
            // .mp3.
            assertTrue(peer.uri, peer.uri.matches("http://127\\.0\\.0\\.1:\\d+/path=.*\\.mp3"));
            // The preview is closed and the looper run before teardown.
            host.top().onBackPressed();
            host.run(500);
        }
    }
}
