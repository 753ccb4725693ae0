/*
 * Tests home's UPnP discovery on loopback: before each test, openHome accepts the agreement, opens
 * MainActivity and starts detection, and after it close closes the host. One test starts a
 * MiniDlna server and a RendererPeer. It checks that Peers.device maps them to a UpnpServer and a
 * UpnpRenderer, that the server joins DeviceManager's media home list, and that home shows the
 * server's name. The other test watches DeviceDetector's notifications while a renderer joins and
 * then leaves. It checks that the first report was ADDED, that the renderer list no longer holds
 * the renderer and that home's tip names it.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.nmh.streaminglib.IDevice;
import com.obtazo.nmh.upnplib.upnpImpEx.Peers;
import com.obtazo.nmh.upnplib.upnpImpEx.RendererPeer;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpRenderer;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observer;
import java.util.stream.IntStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Home lists the media servers and renderers that UPnP discovery finds on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDetectorTest {

    private final Host host = new Host();

    @Before
    public void openHome() throws Exception {
        SharedInfoService.getInstance(host.app).setIsAgree(true);
        host.start(new Intent(host.app, MainActivity.class)).run(100);
        Peers.startDetecting(host.app);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void homeListsTheServerAndTheRendererFound() throws Exception {
        // An empty temp directory serves as the server's media root; only discovery and the
        // server's name are checked.
        File media = Files.createTempDirectory("dlna-media").toFile();
        // try-with-resources closes both the server and the renderer, even when an assertion
        // fails.
        try (Peers.MiniDlna server = new Peers.MiniDlna(media); RendererPeer renderer = new RendererPeer("Peer TV")) {
            IDevice found = Peers.device(server.udn);
            assertTrue(found instanceof UpnpServer);
            assertTrue(DeviceManager.getMediaHomeList().contains(found));
            assertTrue(Peers.device(renderer.udn) instanceof UpnpRenderer);
            host.run(500);
            ListView list = host.history.get(0).findViewById(R.id.mediahome_list);
            // Each adapter row is built with getView and its mh_title text compared with the
            // server's name; any matching row passes.
            assertTrue(IntStream.range(0, list.getAdapter().getCount()).anyMatch(i -> server.name.equals(
                    ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.mh_title)).getText().toString())));
        }
    }

    @Test
    public void aRendererThatGoesAwayIsReportedGone() throws Exception {
        // Watched before the peer announces itself, so its first report is seen.
        List<String> reports = Collections.synchronizedList(new ArrayList<String>());
        // Records each notification as "udn action"; the list is synchronized because the observer
        // may add to it while the test reads it.
        Observer observer = (o, data) -> {
            DeviceDetector.NotifyData d = (DeviceDetector.NotifyData) data;
            reports.add(d.device.getId() + " " + d.actionName);
        };
        DeviceDetector.getInstance().addObserver(observer);
        RendererPeer peer = new RendererPeer("Peer Leaving");
        try {
            Peers.device(peer.udn);
            host.run(3100);
            peer.close();
            // Waits up to 10000 ms for the REMOVED report for this udn.
            Peers.await(() -> reports.contains(peer.udn + " " + DeviceDetector.ACTION_REMOVED), 10000);
            // Streaming over a synchronizedList needs the lock held by hand; the trailing space in
            // the prefix keeps other udns that start the same way out.
            synchronized (reports) {
                assertEquals(peer.udn + " " + DeviceDetector.ACTION_ADDED,
                        reports.stream().filter(r -> r.startsWith(peer.udn + " ")).findFirst().orElse(null));
            }
            assertFalse(DeviceManager.getMediaRenderList().stream().anyMatch(r -> peer.udn.equals(r.getId())));
            host.run(100);
            TextView tip = host.history.get(0).findViewById(R.id.tip);
            // The tip is the device_name_removed string with [DEVICE_NAME] replaced by "Peer
            // Leaving".
            assertEquals(host.app.getString(R.string.device_name_removed).replace("[DEVICE_NAME]", "Peer Leaving"),
                    tip.getText().toString());
        } finally {
            // DeviceDetector is a singleton, so the observer must be removed or it would keep
            // collecting reports in later tests.
            DeviceDetector.getInstance().deleteObserver(observer);
        }
    }
}
