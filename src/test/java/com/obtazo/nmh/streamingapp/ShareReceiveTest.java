/*
 * Robolectric tests that act as another app handing media to MainActivity by SEND, SEND_MULTIPLE
 * or VIEW, and check that ShareReceiveActivity takes over and leaves the right playlist for
 * MediaPreviewActivity. setUp keeps UPnP discovery on the loopback interface, marks the agreement
 * as accepted so the start is not stopped by it, empties the shared selection singleton, and runs
 * AsyncTasks inline. shared copies a bundled asset into the app's files directory and returns a
 * file Uri for it. Results are read from host.history and from SelectionNodeManager's playlist.
 */
package com.obtazo.nmh.streamingapp;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streamingapp.statement.SharedInfoService;
import com.obtazo.nmh.streaminglib.ItemType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Another app's SEND, SEND_MULTIPLE or VIEW reaches ShareReceiveActivity through home, which opens the preview. */
@RunWith(RobolectricTestRunner.class)
public class ShareReceiveTest {

    /**
     * A new Host for each test, since JUnit builds a new instance per test.
     */
    private final Host host = new Host();

    @Before
    public void setUp() {
        // Home and the share screen start UPnP discovery: keep its SSDP on this machine.
        System.setProperty("cybergarage.ssdp.interfaces", "lo");
        // Without an accepted agreement the app's start would show the agreement screen instead of
        // handling the share.
        SharedInfoService.getInstance(host.app).setIsAgree(true);
        // The selection manager is a singleton that survives between tests in the same process, so
        // an earlier playlist would be read here.
        SelectionNodeManager.getInstance().clear();
        // The nodes are built on the calling thread, so each run ends the same way.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void close() {
        host.close();
        // Restores the AsyncTask executor so later test classes run their tasks normally again.
        ShadowPausedAsyncTask.reset();
    }

    /** A file another app shares, made from the app's demo asset. */
    private Uri shared(String asset, String name) throws Exception {
        // The file's name is chosen apart from its content, so "notes.txt" can hold MP3 bytes; the
        // tests expect such a file to be left out, so its bytes alone do not make it playable.
        File file = new File(host.app.getFilesDir(), name);
        try (InputStream in = host.app.getAssets().open(asset); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the asset, which ends the loop; every chunk is written
            // with its real length n.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        // A file Uri, as another app sharing a stored file would send.
        return Uri.fromFile(file);
    }

    private boolean reached(Class<?> screen) {
        return host.history.stream().anyMatch(a -> a.getClass() == screen);
    }

    private List<MediaNode> previewed() {
        // Asserts the preview was reached before reading the playlist, so an empty list cannot
        // pass for an unreached preview.
        assertTrue(reached(MediaPreviewActivity.class));
        return SelectionNodeManager.getInstance().getPlaylist();
    }

    @Test
    public void aSharedPhotoOpensThePreview() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setClass(host.app, MainActivity.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared("Demo_Photo.jpg", "beach.jpg"));
        host.start(send).run(300);
        assertTrue(reached(ShareReceiveActivity.class));
        List<MediaNode> nodes = previewed();
        assertEquals(1, nodes.size());
        // The node's deviceId, type and title are checked; the title comes from the shared file's
        // name, not the asset's.
        assertEquals("10", nodes.get(0).deviceId);
        assertEquals(ItemType.ImageItem, nodes.get(0).mediaData.type);
        assertEquals("beach.jpg", nodes.get(0).mediaData.title);
    }

    @Test
    public void sharedPhotosVideoAndMusicAskWhichKindToPlay() throws Exception {
        // Five items: a photo, a song, a video, an MP3 named as a text file, and a Uri whose file
        // was never written.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(host.app, MainActivity.class)
                .setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        shared("Demo_Photo.jpg", "a.jpg"), shared("Demo_Music.mp3", "song.mp3"),
                        shared("Demo_Video.mp4", "clip.mp4"), shared("Demo_Music.mp3", "notes.txt"),
                        Uri.fromFile(new File(host.app.getFilesDir(), "gone.jpg")))));
        host.start(send).run(300);
        // Mixed kinds keep the share screen open with its kind selection shown, instead of opening
        // the preview.
        assertEquals(ShareReceiveActivity.class, host.top().getClass());
        assertTrue(host.screen().contains("Streaming Player can play one kind at a time."));
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.wrapperGroupSelection).getVisibility());

        // Choosing audio keeps only the one song; the photo and video are dropped with the
        // unsupported items.
        assertTrue(host.tap("Audio"));
        assertTrue(host.tap("OK"));
        host.run(300);
        List<MediaNode> nodes = previewed();
        assertEquals(1, nodes.size());
        assertEquals("12", nodes.get(0).deviceId);
        assertTrue(nodes.get(0).isMusic);
        // The text file and the missing one were left out, and the user is told.
        assertEquals("Some files are not supported by Streaming Player and were left out.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneKindIsPreviewedInTheOrderSent() throws Exception {
        // The intent's type says images, yet the video is kept, so each item's own kind decides
        // rather than the intent's type.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(host.app, MainActivity.class)
                .setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
                        shared("Demo_Video.mp4", "clip.mp4"), shared("Demo_Photo.jpg", "a.jpg"))));
        host.start(send).run(300);
        List<MediaNode> nodes = previewed();
        // Nodes keep the order the Uris were sent: the video first, then the photo.
        assertEquals(Arrays.asList("11", "10"), Arrays.asList(nodes.get(0).deviceId, nodes.get(1).deviceId));
        assertEquals(ItemType.VideoItem, nodes.get(0).mediaData.type);
    }

    @Test
    public void viewOpensTheSongItPointsTo() throws Exception {
        // VIEW carries the file as the intent's data rather than as EXTRA_STREAM.
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(host.app, MainActivity.class)
                .setDataAndType(shared("Demo_Music.mp3", "song.mp3"), "audio/mpeg");
        host.start(view).run(300);
        List<MediaNode> nodes = previewed();
        assertEquals(1, nodes.size());
        assertEquals(ItemType.AudioItem, nodes.get(0).mediaData.type);
        // The type given with the data is kept on the node.
        assertEquals("audio/mpeg", nodes.get(0).mediaData.mimeType);
    }

    @Test
    public void nothingPlayableClosesWithoutPreview() throws Exception {
        // The only item is unplayable, so nothing is left to preview.
        Intent send = new Intent(Intent.ACTION_SEND).setClass(host.app, MainActivity.class)
                .setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared("Demo_Music.mp3", "notes.txt"));
        host.start(send).run(300);
        assertTrue(reached(ShareReceiveActivity.class));
        assertFalse(reached(MediaPreviewActivity.class));
        // The share screen finishes itself instead of staying open empty.
        assertFalse(host.top() instanceof ShareReceiveActivity);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Some files are not supported"));
    }

    @Test
    public void sharedTextGoesToYouTubeNotThePreview() {
        // Plain text without a stream goes to the YouTube screen and never reaches the share
        // screen.
        Intent send = new Intent(Intent.ACTION_SEND).setClass(host.app, MainActivity.class)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://youtu.be/abc");
        host.start(send).run(300);
        assertTrue(reached(YouTubeActivity.class));
        assertFalse(reached(ShareReceiveActivity.class));
    }
}
