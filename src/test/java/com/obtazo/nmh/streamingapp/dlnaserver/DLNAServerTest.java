/*
 * Tests the DLNA server screen with devices fed straight to UpnpControlPoint: found parses a
 * minimal device description and passes it to onDeviceAdded. The screen opens with an empty list;
 * then a MediaServer and a MediaRenderer are added, and only the server must appear. The test then
 * gives the server's root MediaNode a loaded Music folder holding a Song, clicks down two levels
 * and pops back one, checking the list shown at each step.
 */
package com.obtazo.nmh.streamingapp.dlnaserver;

import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpControlPoint;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The DLNA server screen, started by intent: the servers DeviceManager holds, and their folders. */
@RunWith(RobolectricTestRunner.class)
public class DLNAServerTest {

    private final Host host = new Host();

    @After
    public void close() {
        host.close();
    }

    /**
     * For type "MediaServer" the deviceType becomes "urn:schemas-upnp-org:device:MediaServer:1";
     * the Device is built from the parsed root and its device element.
     */
    private static void found(String udn, String name, String type) throws Exception {
        Node root = UPnP.getXMLParser().parse("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:" + type + ":1</deviceType>"
                + "<friendlyName>" + name + "</friendlyName><UDN>" + udn + "</UDN></device></root>");
        UpnpControlPoint.getInstance().onDeviceAdded(new Device(root, root.getNode(Device.ELEM_NAME)));
    }

    /**
     * The ListFragment in the container is replaced as folders open, so it is looked up again on
     * every call.
     */
    private ListView shownList() {
        ListFragment shown = (ListFragment) ((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentById(com.obtazo.nmh.streamingapp.R.id.container);
        return shown.getListView();
    }

    @Test
    public void listsTheFoundServersAndOpensTheirFolders() throws Exception {
        host.home();
        host.start(new Intent(host.app, DLNAServerActivity.class)).run(300);
        DLNAServerActivity screen = (DLNAServerActivity) host.top();
        // No server is held yet, so the list starts empty.
        assertEquals(0, shownList().getCount());

        // Servers found while the screen is open join the list; renderers do not.
        found("uuid:den", "Den Server", "MediaServer");
        found("uuid:tv", "Living Room TV", "MediaRenderer");
        host.run(500);
        String text = host.screen();
        assertTrue(text, text.contains("Den Server"));
        assertFalse(text.contains("Living Room TV"));

        // The root for "uuid:den" is filled by hand and marked isLoaded, as is Music, so the
        // clicks below show these children.
        MediaNode root = MediaNode.getRootNode("uuid:den");
        MediaNode music = new MediaNode("uuid:den", new MediaItem("m", "Music", ItemType.Container));
        music.children = new ArrayList<>(Arrays.asList(new MediaNode("uuid:den", new MediaItem("s", "Song", ItemType.AudioItem))));
        music.isLoaded = true;
        root.children = new ArrayList<>(Arrays.asList(music));
        root.isLoaded = true;

        // A server opens to its root; a folder opens in turn, and back returns to the parent.
        shownList().performItemClick(null, 0, 0);
        host.run(300);
        assertEquals(music, shownList().getItemAtPosition(0));
        assertTrue(host.screen().contains("Music"));
        shownList().performItemClick(null, 0, 0);
        host.run(300);
        assertTrue(host.screen().contains("Song"));
        // Opening the server's root and then Music leaves two entries on the back stack.
        assertEquals(2, screen.getSupportFragmentManager().getBackStackEntryCount());
        screen.getSupportFragmentManager().popBackStackImmediate();
        // After the pop, the root list is shown again, with Music as its first item.
        assertEquals(music, shownList().getItemAtPosition(0));
    }
}
