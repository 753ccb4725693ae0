/*
 * Runs the app's SMB features against a local samba started by a shell script before the class and
 * stopped after it. Tests drive screens through Host and poll with until, because SMB work runs on
 * background threads whose results reach the UI only as real time and the scheduler both advance.
 * Helpers find a row by its exact text, fill the add-share form, or store a share directly in
 * SmbServerManager. One test answers the NetBIOS name query itself on a loopback UDP socket. The
 * last test reads one file through two data sources and an HTTP range request and compares the
 * bytes with the file on disk.
 */
package com.obtazo.nmh.streamingapp.smb;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obtazo.commonandroid.PreferenceUtility;
import com.obtazo.nmh.streamingapp.AddSmbDeviceActivity;
import com.obtazo.nmh.streamingapp.AddSmbShareActivity;
import com.obtazo.nmh.streamingapp.EditSmbDeviceActivity;
import com.obtazo.nmh.streamingapp.Host;
import com.obtazo.nmh.streamingapp.MainActivity;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.smb.activity.SmbBrowserActivity;
import com.obtazo.nmh.streamingapp.smb.browsing.SmbServerDiscover;
import com.obtazo.nmh.streamingapp.smb.iobridge.IjkMediaDataSource;
import com.obtazo.nmh.streamingapp.smb.iobridge.bmds.BufferedMediaDataSource;
import com.obtazo.nmh.streamingapp.smb.iobridge.bmds.SmbUtil;
import com.obtazo.nmh.streaminglib.PreviewOption;
import com.obtazo.nmh.upnplib.localImp.LocalMediaServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import jcifs.smb.SmbFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * SMB shares against Debian's smbd on 127.0.0.1:445 (src/test/resources/samba/samba.sh, started
 * and stopped here): discover, add, edit, remove, browse, read and serve a file, and the errors.
 * nmbd will not answer on loopback only, so a NetBIOS node status answer is given here.
 */
@RunWith(RobolectricTestRunner.class)
public class SmbShareTest {

    static final String SCRIPT = "src/test/resources/samba/samba.sh";
    static final String ADDRESS = "127.0.0.1";

    private final Host host = new Host();
    private MainActivity home;

    static void samba(String action) throws Exception {
        // The script must exit with 0; inheritIO sends its output to the test log.
        assertEquals(0, new ProcessBuilder("bash", SCRIPT, action).inheritIO().start().waitFor());
    }

    @BeforeClass
    public static void startSamba() throws Exception {
        samba("start");
        // pom.xml keeps the sweep and jcifs's broadcasts on loopback for every run; the shares'
        // DFS lookups by broadcast then wait less.
        assertEquals("127.0.0.1", System.getProperty(SmbServerDiscover.HOSTS_PROPERTY));
        // Sets jcifs's NetBIOS retry timeout to 100 ms.
        System.setProperty("jcifs.netbios.retryTimeout", "100");
    }

    @AfterClass
    public static void stopSamba() throws Exception {
        samba("stop");
    }

    @Before
    public void openHome() {
        home = host.home();
    }

    @After
    public void close() {
        host.close();
        // The stored list outlives the test in the sandbox, as the manager does.
        SmbServerManager.getInstance().devices().clear();
        SmbServerManager.getInstance().saveAll();
    }

    private void until(BooleanSupplier done) throws InterruptedException {
        // Up to 150 rounds, each advancing 100 ms of scheduler time and sleeping 30 ms of real
        // time for the SMB threads. The last check prints the screen dump when it fails.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            host.run(100);
            Thread.sleep(30);
        }
        assertTrue(host.screen(), done.getAsBoolean());
    }

    private boolean shows(String text) {
        // Matches only a line of the dump that holds exactly this text after two spaces and a bar.
        return host.screen().contains("  | " + text + "\n");
    }

    /** Taps the list row that shows the text, as a user opens a folder. */
    private void open(String text) {
        View view = find(host.top().getWindow().getDecorView(), text);
        // Climbs from the text view to the row whose parent is a list.
        while (!(view.getParent() instanceof AdapterView) && !(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            // An AdapterView row needs performItemClick with its position and id; a RecyclerView
            // row handles a plain click.
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    private static View find(View view, String text) {
        if (view instanceof AbsSpinner) {
            // Spinners are skipped, so their selected text never counts as a match.
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth first, in child order; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void type(int field, String text) {
        ((EditText) host.top().findViewById(field)).setText(text);
    }

    private void enter(String password) {
        type(R.id.editTxtName, "Media");
        type(R.id.editTxtAddress, ADDRESS);
        type(R.id.editTxtUserName, "smbtest");
        type(R.id.editTxtPassword, password);
    }

    private SmbServer saved(String name, String password) {
        // Stores the share in the manager directly, so it skips the add screen's connection test.
        SmbServer share = new SmbServer();
        share.setName(name);
        share.setAddress(ADDRESS);
        share.setUserName("smbtest");
        share.setPassword(password);
        SmbServerManager.getInstance().add(share);
        host.run(300);
        return share;
    }

    /** Answers one NetBIOS node status query on 127.0.0.1:137 with samba's name. */
    private static void netbiosName(DatagramSocket socket, String name) {
        Thread thread = new Thread(() -> {
            try {
                // 576 bytes is enough room to receive the query.
                byte[] in = new byte[576];
                DatagramPacket query = new DatagramPacket(in, in.length);
                socket.receive(query);
                // 12 + 34 + 10 + 1 + 18 + 46 = 121 bytes in all.
                byte[] out = new byte[12 + 34 + 10 + 1 + 18 + 46];
                // The reply echoes the query's first two bytes and, below, its 34 bytes from
                // offset 12; the other fixed bytes are placed as written.
                out[0] = in[0];
                out[1] = in[1];
                out[2] = (byte) 0x84;
                out[7] = 1;
                System.arraycopy(in, 12, out, 12, 34);
                out[47] = 0x21;
                out[49] = 1;
                out[55] = 1 + 18 + 46;
                out[56] = 1;
                // Spaces are appended and the result is cut to 15 characters, so "STREAMTEST" gets
                // five trailing spaces and a longer name is truncated.
                byte[] padded = Arrays.copyOf((name + "               ").getBytes("US-ASCII"), 15);
                System.arraycopy(padded, 0, out, 57, 15);
                out[72] = 0x20;
                out[73] = 0x04;
                // Sends one answer to the query's sender; the thread then ends.
                socket.send(new DatagramPacket(out, out.length, query.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        thread.start();
    }

    @Test
    public void theAddRowListsTheServersFoundOnThisMachine() throws Exception {
        // Closing the socket at the end of the block also ends the thread if no query ever came,
        // because its blocked receive fails.
        try (DatagramSocket socket = new DatagramSocket(137, InetAddress.getByName("127.0.0.1"))) {
            netbiosName(socket, "STREAMTEST");
            assertTrue(host.tap("Add SMB share"));
            host.run(300);
            assertEquals(AddSmbShareActivity.class, host.top().getClass());
            until(() -> shows("STREAMTEST") && shows("127.0.0.1"));
        }
        RecyclerView found = host.top().findViewById(R.id.listAvailableServer);
        // Only the host the setting names was asked.
        assertEquals(1, found.getAdapter().getItemCount());
        found.getChildAt(0).performClick();
        host.run(300);
        assertEquals(AddSmbDeviceActivity.class, host.top().getClass());
        // Tapping a found server opens the manual form with its address already filled in.
        assertEquals("127.0.0.1", ((EditText) host.top().findViewById(R.id.editTxtAddress)).getText().toString());
    }

    @Test
    public void aShareAddedByHandIsTestedFirst() throws Exception {
        host.tap("Add SMB share");
        host.run(300);
        host.tap("Add manually");
        host.run(300);
        assertEquals(AddSmbDeviceActivity.class, host.top().getClass());
        host.tap("Add");
        host.run(300);
        // Adding with an empty form warns about the missing address before any connection is
        // tried.
        assertTrue(shows(host.app.getString(R.string.address_empty_warning)));
        host.tap("OK");

        enter("wrong");
        host.tap("Add");
        until(() -> shows(host.app.getString(R.string.check_for_login_failed)));
        assertTrue(shows(host.app.getString(R.string.login_failed)));
        host.tap("Cancel");
        host.run(300);
        // Cancelling the failed-login dialog saves nothing.
        assertTrue(SmbServerManager.getInstance().devices().isEmpty());

        // Leaving while the share is tested drops the test: nothing is saved.
        type(R.id.editTxtPassword, "smbtest-pass");
        Activity adding = host.top();
        host.tap("Add");
        adding.onBackPressed();
        // 6000 ms lets the abandoned connection test run to its end before checking that nothing
        // was saved.
        host.run(6000);
        assertTrue(adding.isDestroyed());
        assertTrue(SmbServerManager.getInstance().devices().isEmpty());

        host.tap("Add manually");
        host.run(300);
        enter("smbtest-pass");
        host.tap("Add");
        // With the right password the test passes and the app returns to home, which then lists
        // the share.
        until(() -> host.top() instanceof MainActivity);
        assertEquals(1, SmbServerManager.getInstance().devices().size());
        assertTrue(shows("Media"));
    }

    @Test
    public void aSavedShareIsEditedAndRemoved() throws Exception {
        saved("Media", "smbtest-pass");
        home.findViewById(R.id.imgEdit).performClick();
        host.run(300);
        assertEquals(EditSmbDeviceActivity.class, host.top().getClass());
        type(R.id.editTxtName, "Den");
        host.tap("Save");
        until(() -> host.top() == home);
        assertTrue(shows("Den"));
        // The renamed share is also written to the stored preference.
        assertTrue(PreferenceUtility.getString("SMB_DEVICES_STORED_KEY", "").contains("Den"));

        home.findViewById(R.id.imgEdit).performClick();
        host.run(300);
        host.tap("Remove");
        host.run(300);
        assertTrue(SmbServerManager.getInstance().devices().isEmpty());
        assertFalse(host.screen().contains("Den"));
        // Removing a share also drops it from the stored preference.
        assertFalse(PreferenceUtility.getString("SMB_DEVICES_STORED_KEY", "").contains("Den"));
    }

    @Test
    public void aSavedShareIsBrowsedFolderByFolder() throws Exception {
        saved("Media", "smbtest-pass");

        ((ViewGroup) home.findViewById(R.id.smb_device_list)).getChildAt(0).performClick();
        host.run(300);
        assertEquals(SmbBrowserActivity.class, host.top().getClass());
        until(() -> shows("media"));
        // Prints the screen dump to the test output.
        System.out.println(host.screen());
        open("media");
        until(() -> shows("Music") && shows("Videos"));
        open("Videos");
        until(() -> shows("clip.mp4"));
    }

    @Test
    public void aDeniedShareAndAnUnreachableServerAreReported() throws Exception {
        saved("Media", "smbtest-pass");
        ((ViewGroup) home.findViewById(R.id.smb_device_list)).getChildAt(0).performClick();
        until(() -> shows("locked"));
        open("locked");
        // Opening the "locked" share shows access denied together with the share's name.
        until(() -> shows(host.app.getString(R.string.access_denied)));
        assertTrue(shows("Could not connect to Media."));
        host.tap("OK");
        host.close();

        // Nothing listens on 127.0.0.3: the test says so, and the share can still be added.
        host.start(new Intent(host.app, MainActivity.class)).start(new Intent(host.app, AddSmbDeviceActivity.class));
        type(R.id.editTxtAddress, "127.0.0.3");
        host.tap("Add");
        until(() -> shows("Could not connect to 127.0.0.3."));
        assertTrue(shows(host.app.getString(R.string.connection_failed)));
        host.tap("Add anyway");
        until(() -> host.top() instanceof MainActivity);
        // Two shares in all: the one saved at the start and the unreachable 127.0.0.3.
        assertEquals(2, SmbServerManager.getInstance().devices().size());

        // Opened, it loads nothing.
        ((ViewGroup) host.top().findViewById(R.id.smb_device_list)).getChildAt(1).performClick();
        host.run(300);
        assertEquals(SmbBrowserActivity.class, host.top().getClass());
        // Twenty rounds of 100 ms of clock and 30 ms of sleep, then a check that no share listing
        // ever appeared.
        for (int i = 0; i < 20; i++) {
            host.run(100);
            Thread.sleep(30);
        }
        assertFalse(host.screen(), shows("media") || shows("locked"));
    }

    @Test
    public void aSharedFilesBytesReachThePlayerAndTheRenderer() throws Exception {
        // The share as a renderer sees the phone: both ends on this machine.
        SmbServer share = new SmbServer() {
            @Override
            public String getLocal() {
                return "127.0.0.1";
            }

            @Override
            public String getRemote() {
                return "127.0.0.1";
            }
        };
        share.setAddress(ADDRESS);
        share.setUserName("smbtest");
        share.setPassword("smbtest-pass");
        SmbServerManager.getInstance().add(share);
        assertEquals(SmbServer.SmbServerStatus.connectable, share.connection());
        String url = "smb://127.0.0.1/media/Videos/clip.mp4";
        // The bytes on disk that the share serves as clip.mp4, used as the expected content.
        byte[] clip = Files.readAllBytes(Paths.get("/tmp/streamingapp-smb/share/Videos/clip.mp4"));

        BufferedMediaDataSource source = SmbUtil.createBufferedMediaDataSource(new SmbFile(url, share.getCIFSContext()), false);
        byte[] read = new byte[120];
        assertEquals(clip.length, source.getSize());
        // Fills read[20..119] with the 100 bytes starting at position 200000.
        assertEquals(100, source.readAt(200000, read, 20, 100));
        assertArrayEquals(Arrays.copyOfRange(clip, 200000, 200100), Arrays.copyOfRange(read, 20, 120));
        // A read that runs past the buffer ends there; the next one refills it.
        assertEquals(6, source.readAt(200000 + 65530, read, 0, 100));
        // A read far before the buffered range succeeds with all 100 bytes.
        assertEquals(100, source.readAt(1000, read, 0, 100));
        assertArrayEquals(Arrays.copyOfRange(clip, 1000, 1100), Arrays.copyOf(read, 100));
        // A read that starts at the file's length returns -1.
        assertEquals(-1, source.readAt(clip.length, read, 0, 10));
        source.close();

        IjkMediaDataSource ijk = new IjkMediaDataSource(new SmbFile(url, share.getCIFSContext()));
        assertEquals(clip.length, ijk.getSize());
        // Reads 50 bytes at 299950 into read[0..49] and checks them against the file on disk.
        assertEquals(50, ijk.readAt(299950, read, 0, 50));
        assertArrayEquals(Arrays.copyOfRange(clip, 299950, 300000), Arrays.copyOf(read, 50));
        ijk.close();

        LocalMediaServer server = new LocalMediaServer(host.app);
        server.start();
        try {
            HttpURLConnection http = (HttpURLConnection) new URL(server.getHttpUrl(share, share.getId(), url, 0,
                    new PreviewOption())).openConnection();
            // bytes=1000-1099 is inclusive, so 100 bytes; the answer must be 206 Partial Content
            // with the mp4 content type.
            http.setRequestProperty("Range", "bytes=1000-1099");
            assertEquals(206, http.getResponseCode());
            assertEquals("video/mp4", http.getContentType());
            try (InputStream in = http.getInputStream()) {
                assertArrayEquals(Arrays.copyOfRange(clip, 1000, 1100), readAll(in));
            }
        } finally {
            server.stop();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Stops once read returns 0 or -1.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
