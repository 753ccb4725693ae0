/*
 * Robolectric tests that play temporary local files on an in-test renderer, RendererPeer, found
 * through Peers, and check both what the renderer receives and how the preview's remote pages
 * drive it. findRenderer clears the cached purchase and the last picked device name, starts
 * detection and looks up the new peer by its udn. Each test then opens MediaPreviewActivity
 * through MediaPreviewTest.open, picks the peer in the Play To popup and waits on the peer's state
 * with Peers.await. close presses back on the preview, then closes the host and the peer.
 */
package com.obtazo.nmh.streamingapp.localrender;

import android.content.Intent;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.GlobalSettings;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.upnpImpEx.Peers;
import com.obtazo.nmh.upnplib.upnpImpEx.RendererPeer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing the phone's media on a renderer (the in-test peer) picked in the device popup. */
@RunWith(RobolectricTestRunner.class)
public class MediaPreviewRemoteTest {

    private final Host host = new Host();
    private RendererPeer peer;
    /**
     * Set by playOnPeer and used by close, so every test must open a preview through playOnPeer.
     */
    private MediaPreviewActivity preview;

    @Before
    public void findRenderer() throws Exception {
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
        // A new process remembers no renderer picked before.
        MediaPreviewActivity.mLastSelectedDeviceName = "";
        // A random eight-character suffix gives each test's peer its own name, which pick matches
        // exactly.
        peer = new RendererPeer("Peer TV " + java.util.UUID.randomUUID().toString().substring(0, 8));
        Peers.startDetecting(host.app);
        Peers.device(peer.udn);
    }

    @After
    public void close() throws Exception {
        // The user leaves the screen: its renderer is stopped and let go.
        preview.onBackPressed();
        host.run(500);
        host.close();
        peer.close();
    }

    private MediaNode file(String name, ItemType type, String mime) throws Exception {
        // The name is the temp file's suffix, such as ".mp4"; the 50000 zero bytes are what the
        // audio test expects the renderer to fetch.
        File file = File.createTempFile("clip", name);
        file.deleteOnExit();
        Files.write(file.toPath(), new byte[50000]);
        MediaItem item = new MediaItem(name, name, type);
        item.mediaUrl = "file://" + file.getPath();
        item.mimeType = mime;
        // Three minutes, so seeking to 65 seconds lies inside the item.
        item.duration = "0:03:00";
        return new MediaNode("LocalGallary", item);
    }

    /** Opens the item and picks the peer in the Play To popup. */
    private void playOnPeer(Intent intent, MediaNode node) throws Exception {
        preview = MediaPreviewTest.open(host, intent, node);
        pick(peer.name);
    }

    private void pick(String name) {
        preview.findViewById(R.id.playtoButton).performClick();
        assertTrue(preview.mDevicePopupMenu.isShowing());
        ListView devices = preview.mDevicePopupMenu.getContentView().findViewById(R.id.lvGroup);
        // Clicks every entry whose name equals the one given; the popup's items are
        // DevicePopupMenuItem.
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            if (((DevicePopupMenuItem) devices.getAdapter().getItem(i)).name.equals(name)) {
                devices.performItemClick(null, i, i);
            }
        }
        host.run(100);
    }

    @Test
    public void aRendererPickedInThePopupGetsTheMediaAndIsControlledFromTheRemotePage() throws Exception {
        playOnPeer(new Intent(), file(".mp4", ItemType.VideoItem, "video/mp4"));
        assertTrue(preview.getCurrentPage() instanceof VideoRemoteFragment);
        Peers.await(() -> peer.state.equals("PLAYING"), 10000);
        assertTrue(peer.uri, peer.uri.matches("http://127\\.0\\.0\\.1:\\d+/path=.*\\.mp4"));

        // The bar follows the renderer's state, as the user sees it, before each tap.
        Peers.await(() -> preview.previewBar.isPlayingItem(), 5000);
        preview.findViewById(R.id.playbutton).performClick();
        Peers.await(() -> peer.state.equals("PAUSED_PLAYBACK"), 5000);
        SeekBar bar = preview.findViewById(R.id.seekBar);
        bar.setProgress(65);
        // setProgress alone does not seek; the release callback does, and progress 65 lands at
        // 00:01:05 on the peer.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Peers.await(() -> peer.relTime.startsWith("00:01:05") && !preview.previewBar.isPlayingItem(), 5000);
        preview.findViewById(R.id.playbutton).performClick();
        Peers.await(() -> peer.state.equals("PLAYING"), 5000);

        preview.findViewById(R.id.btnVolume).performClick();
        host.run(500);
        assertTrue(preview.mVolumePopupWindow.isShowing());
        preview.mVolumePopupWindow.getContentView().findViewById(R.id.btnAddVolume).performClick();
        // One tap of the add button in the volume popup must bring the peer to 21.
        Peers.await(() -> peer.volume == 21, 5000);
    }

    @Test
    public void anAudioItemIsSentToTheRendererFromItsRemotePage() throws Exception {
        playOnPeer(new Intent(), file(".mp3", ItemType.AudioItem, "audio/mpeg"));
        assertTrue(preview.getCurrentPage() instanceof AudioRemoteFragment);
        Peers.await(() -> peer.state.equals("PLAYING"), 10000);
        assertTrue(peer.uri, peer.uri.matches("http://127\\.0\\.0\\.1:\\d+/path=.*\\.mp3"));
        // The renderer fetched every byte of the 50000-byte file.
        assertEquals(50000, peer.fetched.length);
        Peers.await(() -> preview.previewBar.isPlayingItem(), 5000);
        preview.findViewById(R.id.playbutton).performClick();
        Peers.await(() -> peer.state.equals("PAUSED_PLAYBACK"), 5000);
    }

    @Test
    public void aPhotoIsShownOnTheRendererFromItsRemotePage() throws Exception {
        MediaNode photo = file(".jpg", ItemType.ImageItem, "image/jpeg");
        // A photo taken turned: the loader turns the phone's own files upright by their EXIF
        // orientation, so the view is not turned a second time.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.mediaData.mediaUrl.substring(7)));
        photo.mediaData.orientation = 90;
        playOnPeer(new Intent(), photo);
        assertTrue(preview.getCurrentPage() instanceof ImageRemoteFragment);
        Peers.await(() -> peer.state.equals("PLAYING"), 10000);
        assertTrue(peer.uri, peer.uri.matches("http://127\\.0\\.0\\.1:\\d+/path=.*\\.jpg"));
        // The phone sends the photo decoded, turned and scaled for the screen, as a JPEG.
        assertEquals((byte) 0xFF, peer.fetched[0]);
        // FF D8 is the JPEG start-of-image marker, so the fetched bytes begin as a JPEG.
        assertEquals((byte) 0xD8, peer.fetched[1]);
        ImageRemoteFragment page = (ImageRemoteFragment) preview.getCurrentPage();
        // Waits for the page to show the decoded photo before its rotation is read.
        Peers.await(() -> page.gestureView.getDrawable() != null, 5000);
        host.run(100);
        assertEquals(0f, page.gestureView.getRotation(), 0f);
    }

    @Test
    public void aFormatTheRendererDoesNotListIsNamedWhenItFails() throws Exception {
        // Cleared first so that the format dialog may show; tapping OK then sets this flag for
        // video, as the last check shows.
        GlobalSettings.getInstance().setNeverShowAgainForMediaType("video", false);
        // Makes the peer fail SetAVTransportURI with the code given after "=".
        peer.faults.add("SetAVTransportURI=714");
        playOnPeer(new Intent(), file(".mkv", ItemType.VideoItem, "video/x-matroska"));
        // The renderer refuses the URI and does not list the format: the dialog names both.
        Peers.await(() -> host.screen().contains("| " + peer.name + " may not support the format video/x-matroska.\n"), 10000);
        host.tap("OK");
        host.run(100);
        assertTrue(GlobalSettings.getInstance().getIsNeverShowAgainForVideo(false));
    }

    @Test
    public void theUnpaidLimitOnARemoteServersMediaIsKeptOnlyWhilePlayingOnThePhone() throws Exception {
        // The extra marks the media as coming from a remote server, which brings up the upgrade
        // prompt that "Not now" dismisses.
        playOnPeer(new Intent().putExtra("KEY_PLAY_FROM_REMOTE", true), file(".mp4", ItemType.VideoItem, "video/mp4"));
        host.tap("Not now");
        Peers.await(() -> peer.state.equals("PLAYING"), 10000);
        SeekBar bar = preview.findViewById(R.id.seekBar);
        bar.setProgress(65);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // The phone-side clock passes 00:01:00 while the peer plays, and no VIP prompt appears.
        Peers.await(() -> ((TextView) preview.findViewById(R.id.currentTime)).getText().toString().startsWith("00:01:0"), 10000);
        assertFalse(host.screen().contains("Join VIP now"));
        assertEquals("PLAYING", peer.state);

        // Back on the phone the limit, now reached, shows again.
        pick(android.os.Build.MODEL);
        // The entry named by Build.MODEL is the phone itself; choosing it brings back the "Play to
        // Remote" line.
        assertTrue(host.screen(), host.screen().contains("| Play to Remote\n"));
    }
}
