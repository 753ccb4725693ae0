/*
 * Robolectric tests drive the YouTube screen through a Host, with a MockWebServer standing in for
 * the player API and the video host, and a RendererPeer acting as a UPnP renderer on loopback.
 * setUp runs before each test: it limits SSDP to loopback, accepts the shared-info agreement,
 * fills the video bytes from a seeded Random and points VideoFormatsParser at the server's /player
 * path. castToPeer is the path the cast tests share: it starts discovery, opens the screen, loads
 * a page, presses Play and picks the peer from the device popup. close then undoes the peer, the
 * host, the current render control, the watch count and the server, in that order.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListView;

import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.ExternalStorageSettings;
import com.obtazo.nmh.streamingapp.localrender.DevicePopupMenuItem;
import com.obtazo.nmh.streamingapp.localrender.PreviewBar;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.nmh.streamingapp.youtube.VideoFormatsParser;
import com.obtazo.nmh.upnplib.upnpImpEx.Peers;
import com.obtazo.nmh.upnplib.upnpImpEx.RendererPeer;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpRenderer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The YouTube screen: opened from home or a share, casting a video page's stream to a renderer, the free-play limit. */
@RunWith(RobolectricTestRunner.class)
public class YouTubeTest {

    private final Host host = new Host();
    private final MockWebServer web = new MockWebServer();
    /**
     * 3,000,000 bytes, refilled in each setUp from Random(1), so every run serves the same
     * content; the cast test compares the peer's fetched bytes to all of it.
     */
    private final byte[] video = new byte[3000000];
    /**
     * Set only by castToPeer, so it stays null in tests that never cast, which close checks for.
     */
    private RendererPeer peer;

    @Before
    public void setUp() throws Exception {
        // Set before castToPeer starts discovery, naming loopback as the SSDP interface on which
        // the peer is found.
        System.setProperty("cybergarage.ssdp.interfaces", "lo");
        SharedInfoService.getInstance(host.app).setIsAgree(true);
        new Random(1).nextBytes(video);
        // Routes by path: /player returns a formats JSON, /v360 redirects to /cdn/v360, and
        // /cdn/v360 answers 206 with Content-Range "bytes 0-2999999/3000000"; any other path,
        // including /v720 and /a, gets 404.
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                switch (request.getPath()) {
                    case "/player":
                        // vid2's formats carry only a signature cipher, no direct url.
                        return request.getBody().clone().readUtf8().contains("vid2")
                                ? new MockResponse().setBody("{\"streamingData\":{\"formats\":[{\"itag\":18,\"signatureCipher\":\"s=x\"}]}}")
                                : new MockResponse().setBody("{\"streamingData\":{\"formats\":["
                                + format(22, "/v720", "video/mp4", 1280) + "," + format(18, "/v360", "video/mp4; codecs=\\\"avc1\\\"", 640)
                                + "," + format(140, "/a", "audio/mp4", 0) + "]}}");
                    case "/v360":
                        // The Location is an absolute URL on this same server, so following the
                        // 302 leads to /cdn/v360, the third request the cast test expects.
                        return new MockResponse().setResponseCode(302).setHeader("Location", web.url("/cdn/v360"));
                    case "/cdn/v360":
                        return new MockResponse().setResponseCode(206).setBody(new Buffer().write(video))
                                .setHeader("Content-Range", "bytes 0-" + (video.length - 1) + "/" + video.length);
                    default:
                        return new MockResponse().setResponseCode(404);
                }
            }
        });
        // Port 0 picks a free port; format and sPlayerUrl both build their URLs with web.url after
        // this call, so the URLs carry that port.
        web.start(java.net.InetAddress.getByName("127.0.0.1"), 0);
        // A static field, so each setUp overwrites it with the current server's URL.
        VideoFormatsParser.sPlayerUrl = web.url("/player").toString();
    }

    /**
     * Builds one format entry: itag, an absolute url on the server, a mimeType the caller has
     * already escaped for JSON, a width, a fixed duration of 213000 ms and a contentLength of
     * 3000000; the three entries have widths 1280, 640 and 0 (audio).
     */
    private String format(int itag, String path, String mime, int width) {
        return "{\"itag\":" + itag + ",\"url\":\"" + web.url(path) + "\",\"mimeType\":\"" + mime + "\",\"width\":" + width
                + ",\"approxDurationMs\":\"213000\",\"contentLength\":\"" + video.length + "\"}";
    }

    @After
    public void close() throws Exception {
        // The app-side UpnpRenderer for the peer's udn has its timer stopped before the host
        // closes, and the peer itself is closed only after the host.
        if (peer != null) {
            ((UpnpRenderer) Peers.device(peer.udn)).stopTimerAndReset();
        }
        host.close();
        if (peer != null) {
            peer.close();
        }
        // Static state, reset so the next test starts with no current render control and a watch
        // count of 0.
        DeviceManager.setCurrentRenderControl(null);
        ExternalStorageSettings.setWatchVideoCounts(0);
        web.shutdown();
    }

    private String loaded() {
        // Reads the last URL loaded into the top screen's WebView through its Robolectric shadow.
        return shadowOf((WebView) host.top().findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /** A renderer peer is found, the screen is on a video page and Play opens the device menu, where the peer is chosen. */
    private void castToPeer(String page) throws Exception {
        // The peer is created and discovery started before the screen opens; the result of
        // Peers.device is discarded here.
        peer = new RendererPeer("YouTube Peer TV");
        Peers.startDetecting(host.app);
        Peers.device(peer.udn);
        host.start(new Intent(host.app, YouTubeActivity.class)).run(100);
        ((WebView) host.top().findViewById(R.id.webView)).loadUrl(page);
        host.top().findViewById(R.id.playbutton).performClick();
        // Play opens the PreviewBar's popup, whose lvGroup list holds DevicePopupMenuItem entries
        // that are matched by name against "YouTube Peer TV".
        ListView menu = ((PreviewBar) host.top().findViewById(R.id.previewbar)).mCurrentPopupWindow.getContentView()
                .findViewById(R.id.lvGroup);
        for (int i = 0; i < menu.getCount(); i++) {
            if (((DevicePopupMenuItem) menu.getItemAtPosition(i)).name.equals(peer.name)) {
                // Clicks only the first match, with a null view and the position used as the id.
                menu.performItemClick(null, i, i);
                return;
            }
        }
        fail(peer.name + " is not offered");
    }

    @Test
    public void theHomeTileOpensTheMobileSite() {
        host.start(new Intent(host.app, MainActivity.class)).run(100);
        // The home screen is the first entry in history; run(300) gives the YouTube screen time to
        // start.
        host.history.get(0).findViewById(R.id.play_youtube_item).performClick();
        host.run(300);
        assertEquals(YouTubeActivity.class, host.top().getClass());
        assertEquals("https://m.youtube.com/", loaded());
    }

    @Test
    public void aSharedYoutuBeLinkOpensThatVideoAndOtherTextTheSite() {
        host.start(new Intent(Intent.ACTION_SEND).setClass(host.app, MainActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://youtu.be/vid1")).run(300);
        assertEquals(YouTubeActivity.class, host.top().getClass());
        assertEquals("https://youtu.be/vid1", loaded());
        // Closing the host lets the second share start from a fresh screen rather than the one
        // already open.
        host.close();
        host.start(new Intent(Intent.ACTION_SEND).setClass(host.app, MainActivity.class).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "see http://example.com/")).run(300);
        // Text whose link is not a youtu.be link falls back to the mobile site root.
        assertEquals("https://m.youtube.com/", loaded());
    }

    @Test
    public void playSendsTheNarrowestVideoStreamThroughTheLocalRedirectToTheRenderer() throws Exception {
        ExternalStorageSettings.setWatchVideoCounts(0);
        castToPeer("https://m.youtube.com/watch?v=vid1");
        // Waits up to 15000 ms for the peer to report the PLAYING state.
        Peers.await(() -> "PLAYING".equals(peer.state), 15000);
        // The renderer got a LocalMediaServer link and read the 360p stream through it; the
        // redirect asked the CDN for the whole range after following its 302.
        assertTrue(peer.uri, peer.uri.matches("http://127\\.0\\.0\\.1:\\d+/path=\\d+\\.mp4"));
        assertArrayEquals(video, peer.fetched);
        // takeRequest yields requests in arrival order: first the player call for vid1, then /v360
        // (the width-640 entry, not the 1280 one), then the CDN hop.
        RecordedRequest api = web.takeRequest();
        assertEquals("/player", api.getPath());
        assertTrue(api.getBody().readUtf8().contains("\"videoId\":\"vid1\""));
        assertEquals("/v360", web.takeRequest().getPath());
        RecordedRequest cdn = web.takeRequest();
        assertEquals("/cdn/v360", cdn.getPath());
        // "bytes=0-" asks for everything from the first byte to the end.
        assertEquals("bytes=0-", cdn.getHeader("Range"));
        // A successful cast raises the count from 0 to 1.
        assertEquals(1, ExternalStorageSettings.getWatchVideoCounts());
    }

    @Test
    public void anUnpaidUserPastTheFreePlaysGetsTheUpgradeOfferInsteadOfPlayback() throws Exception {
        // A count of 10 puts the user past the free plays, so the upgrade text appears, no
        // SetAVTransportURI is sent, the server gets no request at all and the count stays at 10.
        ExternalStorageSettings.setWatchVideoCounts(10);
        castToPeer("https://m.youtube.com/watch?v=vid1");
        host.run(500);
        assertTrue(host.screen(), host.screen().contains(host.app.getString(R.string.youtube_upgrade_to_join_vip)));
        assertFalse(peer.calls.contains("SetAVTransportURI"));
        assertEquals(0, web.getRequestCount());
        assertEquals(10, ExternalStorageSettings.getWatchVideoCounts());
    }

    @Test
    public void aVideoWithNoDirectStreamIsRefusedWithAHintAndNotCounted() throws Exception {
        // vid2's only format has a signatureCipher and no url, so the cast is refused with a toast
        // and the count stays at 3.
        ExternalStorageSettings.setWatchVideoCounts(3);
        castToPeer("https://m.youtube.com/watch?v=vid2");
        Peers.await(() -> ShadowToast.getTextOfLatestToast(), 10000);
        assertEquals("This video cannot be played on " + android.os.Build.MODEL + ".", ShadowToast.getTextOfLatestToast());
        assertFalse(peer.calls.contains("SetAVTransportURI"));
        assertEquals(3, ExternalStorageSettings.getWatchVideoCounts());
    }
}
