/*
 * Drives the home screen and the media-server browser under Robolectric, with a server registered
 * straight on the UPnP control point instead of found on a network. server builds a minimal device
 * description and fills that device's root node with an already loaded "Videos" container of
 * twelve videos, so openServer can tap the server's name and read the item list without a browse.
 * Each test starts and ends with no cached purchase, and the selection singleton is cleared
 * afterwards, so locks and playlists never carry over between tests. started captures the next
 * screen an action launches by draining earlier intents, then polling while the looper runs.
 */
package com.obtazo.nmh.streamingapp.service.mediahome;

import android.app.Dialog;
import android.content.Intent;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.Purchase;
import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpControlPoint;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing a third-party media server from home: its category as a tab, its items in the list,
 * the unpaid lock past the tenth item, picking items into a playlist, and the empty view.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaHomeTest {

    private final Host host = new Host();
    private MainActivity home;

    @Before
    public void openHome() {
        // Clears any cached purchase before home opens, so each test begins as an unpaid user.
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
        home = host.home();
    }

    @After
    public void close() {
        host.close();
        // These singletons outlive the test instance; without the clear, a playlist from one test
        // would add to the sizes asserted in the next.
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(null);
        SelectionNodeManager.getInstance().clear();
    }

    /**
     * A found server (not a Nero MediaHome) whose root holds one "Videos" container of twelve
     * videos, as a browse of it would have filled the nodes.
     */
    private MediaNode server(String udn, String name) throws Exception {
        // Registers the device as if discovery had found it; the nodes below are then filled on
        // the root node that MediaNode.getRootNode returns for the same udn.
        UpnpControlPoint.getInstance().onDeviceAdded(device(udn, name));
        MediaNode rootNode = MediaNode.getRootNode(udn);
        MediaNode videos = new MediaNode(udn, new MediaItem("1", "Videos", ItemType.Container, "videos"));
        videos.children = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            MediaItem item = new MediaItem("v" + i, "Clip " + i, ItemType.VideoItem);
            // Each video gets its own URL ending in its index, so the fourth item's URL ends in
            // v3.mp4.
            item.mediaUrl = "http://127.0.0.1:9/v" + i + ".mp4";
            videos.children.add(new MediaNode(udn, item));
        }
        // isLoaded is set on both levels, so the browser treats the root and the container as
        // already browsed.
        videos.isLoaded = true;
        rootNode.children = new ArrayList<>(Arrays.asList(videos));
        rootNode.isLoaded = true;
        // Runs the looper for 500 ms so home can list the new server before a test taps its name.
        host.run(500);
        return videos;
    }

    private static Device device(String udn, String name) throws Exception {
        // Holds only the device type, friendly name and UDN; name and udn are concatenated without
        // escaping, so they must not contain XML markup.
        Node root = UPnP.getXMLParser().parse("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
                + "<friendlyName>" + name + "</friendlyName><UDN>" + udn + "</UDN></device></root>");
        return new Device(root, root.getNode(Device.ELEM_NAME));
    }

    /**
     * Returns the first fragment that is an instance of type, or null when there is none;
     * package-visible so other tests can reuse it.
     */
    static <T extends Fragment> T fragment(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** Opens the server from home and returns its list of items. */
    private ListView openServer(String name) {
        assertTrue(host.tap(name));
        host.run(1000);
        assertEquals(MediaHomeActivity.class, host.top().getClass());
        assertTrue(host.screen().contains("Videos"));
        // The category tab is a GroupTypeFragment whose child fragments hold the ListViewFragment;
        // if either lookup returns null, the next line fails with a NullPointerException.
        GroupTypeFragment tab = fragment(((FragmentActivity) host.top()).getSupportFragmentManager().getFragments(),
                GroupTypeFragment.class);
        ListViewFragment list = fragment(tab.getChildFragmentManager().getFragments(), ListViewFragment.class);
        return list.getView().findViewById(R.id.listView);
    }

    private static boolean locked(ListView list, int position) {
        // Inflates a fresh row with no recycled view and reads the lock from the imgCheckBox
        // visibility, so the state is the one the adapter reports right now; with twelve items,
        // position 9 (the tenth) is open and position 10 (the eleventh) is locked.
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(R.id.imgCheckBox).getVisibility() == View.VISIBLE;
    }

    /** The screen the app starts next, of those started after this call. */
    private Intent started(Runnable action) {
        // The empty loop pops every intent started earlier, so whatever is found next can only
        // come from action.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // drops the screens started before
        }
        action.run();
        Intent next = null;
        // Polls at most 50 times with 100 ms of looper time after each, giving up after about five
        // seconds and returning null, which is how a test checks that nothing was started.
        for (int i = 0; i < 50 && next == null; i++) {
            next = shadowOf(host.app).getNextStartedActivity();
            host.run(100);
        }
        return next;
    }

    private Intent tapItem(ListView list, int position) {
        // Clicks with no view and an id equal to the position, which is all the list's item-click
        // handling receives.
        return started(() -> list.performItemClick(null, position, position));
    }

    @Test
    public void itemsPastTheTenthOfAThirdPartyServerAreLockedForAnUnpaidUser() throws Exception {
        server("uuid:lockbox", "Lock Box");
        ListView list = openServer("Lock Box");
        assertEquals(12, list.getAdapter().getCount());
        assertFalse(locked(list, 9));
        assertTrue(locked(list, 10));

        // A locked item offers the upgrade instead of playing.
        assertNull(tapItem(list, 10));
        // No screen was started for the locked row, so its response must be the upgrade dialog.
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade != null && upgrade.isShowing());
        upgrade.dismiss();

        // An open item plays with the first ten as its playlist.
        Intent play = tapItem(list, 2);
        assertEquals(MediaPreviewActivity.class.getName(), play.getComponent().getClassName());
        // The tapped position goes through as ItemIndex, and the selection singleton holds the ten
        // open items, positions 0 to 9, as the playlist.
        assertEquals(2, play.getIntExtra("ItemIndex", -1));
        assertTrue(play.getBooleanExtra("KEY_PLAY_FROM_REMOTE", false));
        assertEquals(10, SelectionNodeManager.getInstance().size());

        // Paid: nothing is locked and the playlist holds every item.
        InAppBillingStateManager.getInstance().saveAndUpdateCachedPurchase(
                new Purchase("{\"productId\":\"platinum_lifetime\",\"purchaseState\":1}", "s"));
        // The same adapter is asked again after the purchase is saved, so the lock is decided each
        // time a row is built, not when the list was filled.
        assertFalse(locked(list, 11));
        play = tapItem(list, 11);
        assertEquals(11, play.getIntExtra("ItemIndex", -1));
        // Now the playlist is all twelve nodes and ItemIndex is the full-list position 11.
        assertEquals(12, SelectionNodeManager.getInstance().size());
    }

    @Test
    public void pickedItemsPlayAsAPlaylist() throws Exception {
        MediaNode videos = server("uuid:picks", "Picks");
        ListView list = openServer("Picks");

        // A long press starts picking; taps then add items, and a locked one is not taken.
        list.setItemChecked(1, true);
        // Position 11 is locked for this unpaid user, so only positions 1 and 3 are picked and the
        // title below counts 2.
        list.performItemClick(null, 3, 3);
        list.performItemClick(null, 11, 11);
        host.run(100);
        // Reads the list's private action-mode field by reflection, since picking only shows
        // through that mode.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertNotNull(mode);
        // The title string's [NUMBER] placeholder is replaced by the count, here 2.
        assertEquals(host.app.getString(R.string.number_items_selected).replace("[NUMBER]", "2"),
                ((TextView) mode.getCustomView().findViewById(R.id.title)).getText().toString());

        Intent play = started(() -> mode.getMenu().performIdentifierAction(R.id.action_play, 0));
        assertEquals(MediaPreviewActivity.class.getName(), play.getComponent().getClassName());
        // A picked playlist starts at its first entry, and PositionList keeps the list positions 1
        // and 3 in the order they were picked.
        assertEquals(0, play.getIntExtra("ItemIndex", -1));
        assertArrayEquals(new int[]{1, 3}, play.getIntArrayExtra("PositionList"));
        assertEquals(Arrays.asList(videos.children.get(1), videos.children.get(3)),
                SelectionNodeManager.getInstance().getPlaylist());
    }

    @Test
    public void aServerWhoseRootCannotBeBrowsedLeavesNoSpinner() throws Exception {
        // Found, but with no content directory to browse.
        UpnpControlPoint.getInstance().onDeviceAdded(device("uuid:mute", "Mute Box"));
        // No nodes are filled for this udn, so opening it has to try a real browse of its root.
        host.run(500);
        assertTrue(host.tap("Mute Box"));
        host.run(500);
        assertEquals(MediaHomeActivity.class, host.top().getClass());
        // The browse fails on the control point's own thread, twice with a second between.
        View loading = host.top().findViewById(R.id.loading);
        // Waits until the spinner is hidden; without that, loading would stay visible after both
        // failed browses.
        host.until(() -> loading.getVisibility() == View.GONE);
        assertEquals(View.GONE, loading.getVisibility());
    }

    private void showsEmptyView() {
        MediaHomeActivity browser = (MediaHomeActivity) host.top();
        assertEquals(View.VISIBLE, browser.findViewById(R.id.emptyview).getVisibility());
        assertTrue(host.screen().contains(host.app.getString(R.string.your_pc_nas_same_wifi)));
        // The browser's adapter lists no servers, matching the empty view.
        assertEquals(0, browser.adapter.getCount());
    }

    @Test
    public void withoutAServerTheBrowserShowsTheEmptyView() throws Exception {
        // Opens the browser straight from home with no server registered.
        home.findViewById(R.id.mediahome_item).performClick();
        host.run(500);
        showsEmptyView();
        // Closes the empty browser and lets home come back before a server is added.
        host.top().finish();
        host.run(300);

        // A server that leaves while it is browsed: the user is told, and the browser starts over
        // without it.
        server("uuid:gone", "Gone Box");
        openServer("Gone Box");
        MediaHomeActivity browsing = (MediaHomeActivity) host.top();
        // Removal is matched by the udn, so a new Device with the same description stands for the
        // one that was added.
        UpnpControlPoint.getInstance().onDeviceRemoved(device("uuid:gone", "Gone Box"));
        host.run(1000);
        assertEquals("Connection to Gone Box lost. Please check the Wi-Fi on this device and on your PC or NAS.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(browsing.isFinishing());
        // The browser that was open is finishing, and a different MediaHomeActivity instance is
        // now on top.
        assertTrue(host.top() instanceof MediaHomeActivity && host.top() != browsing);
        showsEmptyView();
    }
}
