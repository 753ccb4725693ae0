/*
 * Starts minidlna over a temporary folder holding one mp3, waits for discovery through Peers, and
 * takes the resulting UpnpServer from Peers.device. browse() turns the server's callback API into
 * a blocking call: the answer is stored in an AtomicReference and polled by Peers.await. The test
 * checks the root listing, a track's title, type, MIME type and address, and that a browse of an
 * unknown object gives an empty list.
 */
package com.obtazo.nmh.upnplib.upnpImpEx;

import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streaminglib.BrowsingCallback;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.localImp.LocalMediaModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browsing Debian's minidlna, found on loopback, through UpnpServer. */
@RunWith(RobolectricTestRunner.class)
public class UpnpServerTest {

    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /** The browse answer: the children, or the failure (an empty list). */
    private static List<MediaItem> browse(UpnpServer server, MediaItem container) throws Exception {
        // An AtomicReference carries the answer from the callback's thread to the polling test
        // thread.
        AtomicReference<List<MediaItem>> result = new AtomicReference<>();
        server.browser(container, new BrowsingCallback() {
            @Override
            public void received(MediaItem depth, long startIndex, List<MediaItem> childItems) {
                result.set(childItems);
            }

            @Override
            public void failure(MediaItem depth, long startIndex, Exception e) {
                // A failure is stored as a non-null empty list, so the wait ends on failure too.
                result.set(java.util.Collections.<MediaItem>emptyList());
            }

            // The container callbacks are left empty; this test only reads the MediaItem answers.
            @Override
            public void received(LocalMediaModel.MediaContainer mediaObject, String id) {
            }

            @Override
            public void refreshed(LocalMediaModel.MediaContainer mediaObject, String id) {
            }
        });
        // Polls until either callback has stored a list, or fails after ten seconds.
        return Peers.await(result::get, 10000);
    }

    @Test
    public void browsingTheServerGivesItsFoldersAndTracks() throws Exception {
        File media = Files.createTempDirectory("dlna-media").toFile();
        Files.write(new File(media, "clip.mp3").toPath(), new byte[4000]);
        try (Peers.MiniDlna peer = new Peers.MiniDlna(media)) {
            Peers.startDetecting(host.app);
            // The generic return takes its type from the assignment, so a device of another kind
            // would throw a ClassCastException here.
            UpnpServer server = Peers.device(peer.udn);
            assertEquals(peer.name, server.getName());

            List<MediaItem> root = browse(server, server.getRootItem());
            // "Browse Folders" is one of minidlna's root containers; get() throws if it is
            // missing.
            MediaItem folders = root.stream().filter(m -> "Browse Folders".equals(m.title)).findFirst().get();
            assertEquals(ItemType.Container, folders.type);

            List<MediaItem> tracks = browse(server, folders);
            assertEquals(1, tracks.size());
            MediaItem clip = tracks.get(0);
            // The title is the file name without its extension.
            assertEquals("clip", clip.title);
            assertEquals(ItemType.AudioItem, clip.type);
            assertEquals("audio/mpeg", clip.mimeType);
            // The track is served over HTTP from the peer on loopback.
            assertTrue(clip.mediaUrl, clip.mediaUrl.startsWith("http://127.0.0.1:"));

            // minidlna answers a Browse of an unknown object with a SOAP fault (701).
            assertTrue(browse(server, new MediaItem("no-such-id", "x", ItemType.Container)).isEmpty());
        }
    }
}
