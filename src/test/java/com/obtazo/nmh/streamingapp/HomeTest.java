/*
 * Runs the home screen under the Host, a new one per test, whose home() gives MainActivity with
 * nothing saved or found. One test feeds a saved SMB share and UPnP devices into the app's
 * singletons and reads the listed names, announcements and device count. The other opens each tile
 * and menu entry and checks that home returns once that screen finishes.
 */
package com.obtazo.nmh.streamingapp;


import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;
import com.obtazo.nmh.streamingapp.service.mediahome.MediaHomeActivity;
import com.obtazo.nmh.streamingapp.smb.SmbServer;
import com.obtazo.nmh.streamingapp.smb.SmbServerManager;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpControlPoint;
import com.obtazo.oauth.LoginActivity;
import com.obtazo.uicommon.activity.ExploreNeroProductsActivity;
import com.pierfrancescosoffritti.youtubeplayer.ui.nero.TutorialActivity;

import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Home: saved SMB shares and found UPnP devices listed with their count, tiles and menu routes. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Host host = new Host();
    private MainActivity home;

    @Before
    public void openHome() {
        home = host.home();
        // home() finished the screen over home, so home must now be on top.
        assertEquals(home, host.top());
    }

    @After
    public void close() {
        host.close();
        // The share list is a singleton that outlives the test, and close() leaves it, so a share
        // saved here would show on the next test's home.
        SmbServerManager.getInstance().devices().clear();
    }

    /** A device as the control point reads it from its description. */
    private static Device device(String udn, String name, String type) throws Exception {
        // A description with one device; type MediaServer gives deviceType
        // urn:schemas-upnp-org:device:MediaServer:1.
        Node root = UPnP.getXMLParser().parse("<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:" + type + ":1</deviceType>"
                + "<friendlyName>" + name + "</friendlyName><UDN>" + udn + "</UDN></device></root>");
        return new Device(root, root.getNode(Device.ELEM_NAME));
    }

    @Test
    public void homeListsSavedSharesAndFoundDevicesWithTheirCount() throws Exception {
        assertTrue(host.screen().contains("Found 0 media server and 0 Play To device."));
        SmbServer share = new SmbServer();
        share.setName("Music share");
        share.setAddress("127.0.0.1");
        SmbServerManager.getInstance().add(share);
        // With a saved share and no server, the SMB header folds and unfolds the share rows.
        home.findViewById(R.id.smb_item).performClick();
        // The fold stays on home rather than opening a screen, and it hides the share's row.
        host.run(100);
        assertEquals(home, host.top());
        assertFalse(host.screen().contains("Music share"));
        home.findViewById(R.id.smb_item).performClick();

        // Two media servers and one renderer, reported as the control point's discovery would.
        UpnpControlPoint.getInstance().onDeviceAdded(device("uuid:den", "Den Server", "MediaServer"));
        UpnpControlPoint.getInstance().onDeviceAdded(device("uuid:tv", "Living Room TV", "MediaRenderer"));
        UpnpControlPoint.getInstance().onDeviceAdded(device("uuid:attic", "Attic Server", "MediaServer"));
        host.run(500);
        String screen = host.screen();
        assertTrue(screen, screen.contains("Music share"));
        assertTrue(screen.contains("Den Server") && screen.contains("Attic Server"));
        // screen() puts each text on its own line after two spaces and a bar, so this checks that
        // no text is exactly the renderer's name: renderers are counted, not listed.
        assertFalse(screen.contains("  | Living Room TV\n"));
        assertTrue(screen.contains("Found Attic Server"));
        // After three more seconds the count shows, with plural servers for two and singular
        // device for one.
        host.run(3000);
        assertTrue(host.screen().contains("Found 2 media servers and 1 Play To device."));

        // A server that leaves is announced as gone and drops out of the list and the count.
        UpnpControlPoint.getInstance().onDeviceRemoved(device("uuid:attic", "Attic Server", "MediaServer"));
        host.run(500);
        assertTrue(host.screen().contains("Attic Server is gone"));
        // Once the gone notice has had its time, the server is absent from the whole screen.
        host.run(3000);
        screen = host.screen();
        assertFalse(screen.contains("Attic Server"));
        assertTrue(screen.contains("Found 1 media server and 1 Play To device."));
    }

    /**
     * Taps a home view, checks the screen it opens, then finishes that screen; the host destroys
     * it and resumes home, which must be on top again.
     */
    private void opens(int view, Class<?> screen) {
        home.findViewById(view).performClick();
        host.run(500);
        assertEquals(screen, host.top().getClass());
        host.top().finish();
        host.run(500);
        assertEquals(home, host.top());
    }

    /**
     * Opens the popup menu from the menu icon and picks an item by id; onMenuItemClick must report
     * it handled.
     */
    private void menuOpens(int item, Class<?> screen) {
        home.popUpMenu(home.findViewById(R.id.imgMenu));
        assertTrue(home.onMenuItemClick(new RoboMenuItem(item)));
        host.run(500);
        assertEquals(screen, host.top().getClass());
        host.top().finish();
        host.run(500);
        assertEquals(home, host.top());
    }

    @Test
    public void tilesAndMenuEntriesOpenTheirScreens() {
        opens(R.id.local_item, LocalGallaryActivity.class);
        opens(R.id.play_youtube_item, YouTubeActivity.class);
        // No media server found: the Media Home tile opens the browser's help.
        opens(R.id.mediahome_item, MediaHomeActivity.class);
        opens(R.id.video_item, TutorialActivity.class);
        opens(R.id.ll_refresh_devices, CheckConnectionActivity.class);

        menuOpens(R.id.menu_main_info, InfoActivity.class);
        menuOpens(R.id.menu_main_settings, SettingsActivity.class);
        menuOpens(R.id.menu_main_explore, ExploreNeroProductsActivity.class);
        menuOpens(R.id.menu_main_feedback, com.obtazo.uicommon.feedback.FeedbackActivity.class);
        menuOpens(R.id.menu_main_upgrade, GoogleSubscriptionActivity.class);
        // home() signed the user out, so this entry opens the sign-in screen.
        menuOpens(R.id.menu_main_sign_in, LoginActivity.class);
    }
}
