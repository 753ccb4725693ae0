/*
 * Runs a real minidlnad through Peers.MiniDlna on loopback, serving a temporary folder of 35
 * songs. The app discovers it from the home screen, and the test opens it by its friendly name,
 * then checks MediaHomeActivity's tabs, the paging of a folder, and the grid/list toggle shown for
 * a server that names itself Nero MediaHome 2. Browsing runs on background threads, so every check
 * polls through Peers.await, which idles the main looper between tries. open() must run before
 * shown(), because shown() reads the activity that open() stores.
 */
package com.obtazo.nmh.streamingapp.service.mediahome;

import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.common.DisplayModeManager;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.upnplib.localImp.LocalMediaSourceManager;
import com.obtazo.nmh.upnplib.upnpImpEx.Peers;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Browsing Debian's minidlna, found on loopback, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerBrowseTest {

    private final Host host = new Host();
    /**
     * Set by open() and read by shown(), so each test opens the peer before it looks at any tab.
     */
    private MediaHomeActivity browser;

    @After
    public void close() {
        host.close();
    }

    /** A folder "Album" of 35 short (silent) songs: more than the 30 the app asks for a page. */
    private static File media() throws Exception {
        // Each call makes a new temporary directory, so tests never share media.
        File album = new File(Files.createTempDirectory("dlna-media").toFile(), "Album");
        album.mkdir();
        for (int i = 1; i <= 35; i++) {
            // %02d gives "Song 01" to "Song 35", so name order matches number order and "Song 01"
            // is the first row of the first page.
            Files.write(new File(album, String.format("Song %02d.mp3", i)).toPath(), new byte[4000]);
        }
        // The parent is served as media_dir, so "Album" shows up as a folder under it.
        return album.getParentFile();
    }

    /** Home, with the peer found, and the peer opened from its row. */
    private void open(Peers.MiniDlna peer) throws Exception {
        // The cached purchase is saved as null before home opens, so each test starts from the
        // same purchase state.
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
        host.home();
        // Discovery is started and the peer's UDN awaited; the next half second lets home list it
        // as a row named by its friendly name.
        Peers.startDetecting(host.app);
        Peers.device(peer.udn);
        host.run(500);
        assertTrue(host.tap(peer.name));
        host.run(500);
        // Tapping the row brings up the server's browser, which the rest of the test reads.
        browser = (MediaHomeActivity) host.top();
    }

    /** What the selected tab shows now, once it is of that type. */
    private <T extends Fragment> T shown(Class<T> type) throws Exception {
        // The probe is retried with looper time passing, because the pager's current page and its
        // child fragments appear asynchronously; it fails after ten seconds.
        return Peers.await(() -> MediaHomeTest.fragment(browser.adapter.getItem(browser.pager.getCurrentItem())
                .getChildFragmentManager().getFragments(), type), 10000);
    }

    @Test
    public void aServerOpensWithItsCategoriesAsTabsAndAFolderPagesOn() throws Exception {
        try (Peers.MiniDlna peer = new Peers.MiniDlna(media())) {
            open(peer);
            // The folder name appearing on screen shows that the first browse has answered.
            Peers.await(() -> host.screen().contains("Album"), 10000);
            String[] tabs = {"Browse Folders", "Music", "Pictures", "Video"};
            // There are exactly four tabs, in minidlna's root order.
            assertEquals(tabs.length, browser.adapter.getCount());
            for (int i = 0; i < tabs.length; i++) {
                assertEquals(tabs[i], browser.adapter.getPageTitle(i));
                assertTrue(host.screen().contains(tabs[i]));
            }

            // The folder opens with its first page of 30; scrolling to its end brings the rest.
            ListView folders = shown(ListViewFragment.class).getView().findViewById(R.id.listView);
            // Position 0 is "Album", the only folder in the served directory.
            folders.performItemClick(null, 0, 0);
            ListView songs = Peers.await(() -> {
                ListView l = shown(ListViewFragment.class).getView().findViewById(R.id.listView);
                // Returning null keeps the poll going until the first page of 30 has loaded.
                return l.getAdapter().getCount() == 30 ? l : null;
            }, 10000);
            assertTrue(host.screen().contains("Song 01"));
            // Selecting row 29 moves to the last loaded row; Robolectric does no real scrolling,
            // so the list's private scroll listener is read by reflection and told that scrolling
            // went idle, which requests the next page.
            songs.setSelection(29);
            host.run(100);
            AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(songs, "mOnScrollListener");
            scroll.onScrollStateChanged(songs, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            // 35 is the first page of 30 plus the remaining 5 songs.
            Peers.await(() -> songs.getAdapter().getCount() == 35, 10000);
            // The user leaves before the server goes away.
            host.close();
        }
    }

    @Test
    public void aMediaHomeFolderSwitchesBetweenGridAndList() throws Exception {
        // The MediaHome video root is set to thumbnails, so the folder first opens as a grid.
        DisplayModeManager.getInst().setDisplayMode(MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome,
                DisplayModeManager.DisplayMode.DisplayMode_Thumbnail);
        // The local source is set to the library before the server opens.
        LocalMediaSourceManager.getInst().setCurrentMediaSource(LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_Library);
        // minidlna named as Nero MediaHome 2: the app's own server, whose folders have both views.
        try (Peers.MiniDlna peer = new Peers.MiniDlna(media(), "model_name=Nero MediaHome", "model_number=2.0")) {
            open(peer);
            GridView grid = shown(GridViewFragment.class).getView().findViewById(R.id.gridView);
            // The grid also loads a first page of 30.
            Peers.await(() -> grid.getAdapter().getCount() == 30, 10000);
            View toggle = browser.findViewById(R.id.btnChangeDisplayMode);
            // The display-mode toggle is visible for this server.
            assertEquals(View.VISIBLE, toggle.getVisibility());

            // One click switches to a list fragment showing the same first page.
            toggle.performClick();
            ListView list = shown(ListViewFragment.class).getView().findViewById(R.id.listView);
            Peers.await(() -> list.getAdapter().getCount() == 30, 10000);
            assertTrue(host.screen().contains("Song 01"));
            // The switch is also stored in DisplayModeManager for this root type.
            assertEquals(DisplayModeManager.DisplayMode.DisplayMode_List, DisplayModeManager.getInst().getDisplayMode(
                    MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome));

            toggle.performClick();
            // A second click brings the grid back; waiting for its fragment is the check.
            shown(GridViewFragment.class);
            host.close();
        }
    }
}
