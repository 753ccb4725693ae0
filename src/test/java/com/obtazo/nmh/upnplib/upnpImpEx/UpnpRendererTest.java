/*
 * Plays a phone file on an in-test UPnP renderer through UpnpRenderer and checks what the peer
 * receives and answers. findRenderer fills a 20,000,000-byte array from a Random seeded with 1,
 * starts a RendererPeer, starts detection and takes the UpnpRenderer for the peer's udn, with a
 * callback that records each state as "STATE/result" and keeps the latest position. song writes
 * those bytes to a temporary .mp3 and wraps it in an audio item whose title and album contain
 * ampersands. Tests wait on the recorded states or on the peer's fields with Peers.await; close
 * stops the renderer's timer before the peer and host are closed.
 */
package com.obtazo.nmh.upnplib.upnpImpEx;

import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.streaminglib.PreviewOption;
import com.obtazo.nmh.streaminglib.RenderCallback;
import com.obtazo.nmh.streaminglib.RenderState;
import com.obtazo.nmh.streaminglib.ResultState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Sending a phone's file to a renderer (the in-test peer) and controlling it through UpnpRenderer. */
@RunWith(RobolectricTestRunner.class)
public class UpnpRendererTest {

    private final Host host = new Host();
    /**
     * States in arrival order, for example "PLAYING/Success"; tests check either any entry or only
     * the last one.
     */
    private final List<String> states = Collections.synchronizedList(new ArrayList<String>());
    private volatile long position = -1;
    private RendererPeer peer;
    private UpnpRenderer renderer;
    // Large enough that the server streams it in several passes.
    private final byte[] song = new byte[20000000];

    @Before
    public void findRenderer() throws Exception {
        // A fixed seed gives the same bytes every run, and the peer's copy is compared with them
        // byte for byte.
        new java.util.Random(1).nextBytes(song);
        peer = new RendererPeer("Peer Renderer");
        Peers.startDetecting(host.app);
        renderer = Peers.device(peer.udn);
        renderer.setCallback(new RenderCallback() {
            @Override
            public void stateUpdated(RenderState state, ResultState error) {
                states.add(state + "/" + error);
            }

            @Override
            public void durationAvailable(long duration) {
            }

            @Override
            public void positionChanged(long curr) {
                position = curr;
            }

            @Override
            public void nextItemPrepared(String itemId) {
            }
        });
    }

    @After
    public void close() throws Exception {
        // Stops the renderer's timer first, so it is no longer running when the peer closes.
        renderer.stopTimerAndReset();
        peer.close();
        host.close();
    }

    private MediaItem song(String id) throws Exception {
        File file = File.createTempFile("song", ".mp3");
        file.deleteOnExit();
        Files.write(file.toPath(), song);
        MediaItem item = new MediaItem(id, "Song & Dance", ItemType.AudioItem);
        item.album = "Rock & Roll";
        // A file URL, so the renderer cannot fetch it itself and must get it through the app's
        // local server.
        item.mediaUrl = "file://" + file.getPath();
        item.mimeType = "audio/mpeg";
        item.duration = "0:03:00";
        return item;
    }

    @Test
    public void aLocalFileIsServedToTheRendererAndPlayedPausedSeekedAndStopped() throws Exception {
        // The renderer's protocol info must list MPEG audio over HTTP, or the song could not be
        // offered.
        assertTrue(Peers.await(renderer::getProtocolInfo, 5000).contains("http-get:*:audio/mpeg:*"));

        renderer.setItem(song("s1"), new PreviewOption());
        Peers.await(() -> states.contains("PLAYING/Success"), 10000);
        assertEquals("PLAYING", peer.state);
        // The renderer was given a URL of the app's LocalMediaServer and read the file from it.
        assertTrue(peer.uri, peer.uri.matches("http://127\\.0\\.0\\.1:\\d+/path=.*\\.mp3"));
        assertArrayEquals(song, peer.fetched);
        // Its metadata is well-formed DIDL-Lite, whatever the item's title and album hold.
        Document didl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(peer.metadata)));
        assertEquals("Song & Dance", didl.getElementsByTagName("dc:title").item(0).getTextContent());
        assertEquals("Rock & Roll", didl.getElementsByTagName("upnp:album").item(0).getTextContent());
        // The same server answers 404 for a path it was never given.
        HttpURLConnection unknown = (HttpURLConnection) new URL(peer.uri.replaceAll("path=.*", "path=x.mp3")).openConnection();
        assertEquals(404, unknown.getResponseCode());

        renderer.pause();
        // Only the latest state counts, since PLAYING/Success is already in the list.
        Peers.await(() -> states.get(states.size() - 1).equals("PAUSE/Success"), 5000);
        renderer.seek(65000);
        // 65000 ms is one minute five seconds, which the peer receives as relative time
        // 00:01:05.000.
        Peers.await(() -> peer.relTime.equals("00:01:05.000"), 5000);
        renderer.play();
        // Positions are in milliseconds, so playback resumes exactly at the seek target.
        Peers.await(() -> position == 65000, 5000);

        renderer.setVolume(30);
        renderer.setMute(true);
        Peers.await(() -> renderer.getVolume().getMute() && renderer.getVolume().getCurrentVolume() == 30, 5000);
        assertEquals(30, peer.volume);
        assertTrue(peer.mute);
        // The range comes from the Volume state variable of the renderer's description.
        assertEquals(50, renderer.getVolume().getMaxVolume());

        renderer.stop();
        Peers.await(() -> peer.state.equals("STOPPED"), 5000);
    }

    @Test
    public void aLockedTransportIsStoppedAndGivenTheUriOnceMore() throws Exception {
        // Each entry makes the peer fail one call of the named action with that code and is used
        // up, as the emptiness checks below rely on.
        peer.faults.add("SetAVTransportURI=705");
        renderer.setItem(song("s2"), new PreviewOption());
        Peers.await(() -> peer.state.equals("PLAYING"), 10000);
        // Copies the calls before filtering; the expected order shows one Stop and a single retry
        // of SetAVTransportURI after the 705, then Play.
        List<String> sent = new ArrayList<>(peer.calls).stream()
                .filter(c -> c.equals("Stop") || c.equals("SetAVTransportURI") || c.equals("Play"))
                .collect(Collectors.toList());
        assertEquals(Arrays.asList("Stop", "SetAVTransportURI", "Stop", "SetAVTransportURI", "Play"), sent);

        // A second 705 for the same item ends it with an error; another fault code at once.
        peer.faults.addAll(Arrays.asList("SetAVTransportURI=705", "SetAVTransportURI=705", "SetAVTransportURI=714"));
        // The first try and its one retry use up both 705 entries, so s3 ends STOPPED/Error and
        // the 714 is left for s4.
        renderer.setItem(song("s3"), new PreviewOption());
        Peers.await(() -> states.contains("STOPPED/Error"), 10000);
        assertEquals(Collections.singletonList("SetAVTransportURI=714"), peer.faults);
        renderer.setItem(song("s4"), new PreviewOption());
        // s4 meets the 714 on its first try and gets no retry; the wait then checks that it ended
        // in an error.
        Peers.await(() -> peer.faults.isEmpty(), 10000);
        Peers.await(() -> states.get(states.size() - 1).equals("STOPPED/Error"), 10000);

        // A YouTube video refused through the phone is given its own URL.
        MediaItem video = new MediaItem("y1", "Clip", ItemType.YouTubeItem);
        video.mediaUrl = "http://127.0.0.1:9/videoplayback";
        video.mimeType = "video/mp4";
        video.duration = "0:03:00";
        // A 701 on this item makes the renderer try again with the item's own URL instead of the
        // phone's.
        peer.faults.add("SetAVTransportURI=701");
        renderer.setItem(video, new PreviewOption());
        Peers.await(() -> peer.state.equals("PLAYING"), 10000);
        assertEquals(video.mediaUrl, peer.uri);
    }
}
