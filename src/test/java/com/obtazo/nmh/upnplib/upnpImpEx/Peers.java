package com.obtazo.nmh.upnplib.upnpImpEx;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obtazo.nmh.streamingapp.common.DeviceDetector;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streaminglib.IDevice;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/**
 * Loopback peers for the UPnP tests, and waiting on the app's discovery threads. Debian's
 * minidlna (apt-get install minidlna) is started as the media server, on lo only.
 */
public final class Peers {
    /**
     * A running minidlnad serving dir under a fresh UDN and name, on a free port of 127.0.0.1;
     * lines are added to its minidlna.conf (e.g. model_name=...).
     */
    public static final class MiniDlna implements AutoCloseable {
        public final String udn = "uuid:" + UUID.randomUUID();
        /**
         * substring(5, 13) skips "uuid:" and takes 8 characters of the random UUID, so each run's
         * server name differs.
         */
        public final String name = "Peer Server " + udn.substring(5, 13);
        private final Process process;

        public MiniDlna(File dir, String... lines) throws Exception {
            int port;
            // Binding port 0 picks a free port. The socket is closed so minidlnad can bind that
            // port.
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            File db = Files.createTempDirectory("minidlna-db").toFile();
            File conf = new File(db, "minidlna.conf");
            // The uuid line drops the "uuid:" prefix. Caller lines come last in the file.
            Files.write(conf.toPath(), ("network_interface=lo\nport=" + port + "\nmedia_dir=" + dir
                    + "\ndb_dir=" + db + "\nlog_dir=" + db + "\nfriendly_name=" + name + "\nuuid=" + udn.substring(5)
                    + "\ninotify=no\n" + String.join("\n", lines) + "\n").getBytes());
            process = new ProcessBuilder("/usr/sbin/minidlnad", "-S", "-f", conf.getPath(), "-P", db + "/pid")
                    .redirectErrorStream(true).redirectOutput(new File(db, "out.log")).start();
            // Waits until the description answers 200. A refused connection is an IOException,
            // which await treats as not ready.
            await(() -> {
                HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/rootDesc.xml").openConnection();
                return c.getResponseCode() == 200;
            }, 10000);
        }

        @Override
        public void close() throws InterruptedException {
            process.destroy();
            // waitFor makes sure the server has exited before the next test starts one.
            process.waitFor();
        }
    }

    /**
     * Starts the app's detection (if this test's app has not yet) and waits until its control
     * point runs on this test's HandlerService. (Host.close ran the earlier test's stop.)
     */
    public static void startDetecting(Context context) throws Exception {
        // Set before detection starts, so SSDP uses loopback only.
        System.setProperty("cybergarage.ssdp.interfaces", "lo");
        DeviceDetector.getInstance().startDetecting(context);
        UpnpControlPoint cp = UpnpControlPoint.getInstance();
        // Robolectric gives each test a new application. The wait ends only when the control
        // point's service belongs to this one.
        await(() -> cp.upnpService != null && cp.upnpService.getApplication() == context.getApplicationContext(), 10000);
        // Lets work queued during startup run before callers look for devices.
        drain(cp.upnpHandler);
    }

    /** Waits until what was posted to handler before now has run. */
    private static void drain(Handler handler) throws Exception {
        AtomicBoolean ran = new AtomicBoolean();
        // Posts without delay run in order, so once this one has run, the earlier ones have too.
        // Delayed posts are not covered.
        handler.post(() -> ran.set(true));
        await(ran::get, 10000);
    }

    /** The device with this UDN that DeviceManager lists, once discovery has reported it. */
    @SuppressWarnings("unchecked")
    public static <T extends IDevice> T device(String udn) throws Exception {
        // Asks for devices again now instead of waiting for later announcements.
        UpnpControlPoint.getInstance().refresh();
        return (T) await(() -> {
            // Copied into a new list. A list changed while it is read throws a RuntimeException,
            // which await retries.
            List<IDevice> all = new ArrayList<>(DeviceManager.getMediaRenderList());
            all.addAll(DeviceManager.getMediaHomeList());
            // UDNs are compared ignoring case.
            return all.stream().filter(d -> udn.equalsIgnoreCase(d.getId())).findFirst().orElse(null);
        }, 15000);
    }

    /**
     * Lets main-looper time and real time pass until probe gives a value (not null or false):
     * discovery and control run on real threads, their delayed work on the looper clock.
     */
    public static <T> T await(Callable<T> probe, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            T value = null;
            try {
                // IOException and RuntimeException mean not ready yet. Any other exception ends
                // the wait.
                value = probe.call();
            } catch (IOException | RuntimeException e) {
                // not ready yet (or a list changed while it was read)
            }
            // Boolean.FALSE counts as not ready, so boolean probes work. Any other non-null value
            // is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // The deadline is checked after the probe, so the probe runs at least once even when
            // ms is 0.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Advances the paused main looper by 100 ms, then sleeps 20 ms of real time for the
            // discovery threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private Peers() {
    }
}
