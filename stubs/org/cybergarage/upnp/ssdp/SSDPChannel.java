// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. The UDP side of SSDP: listens for NOTIFY (and others' M-SEARCH) on
// 239.255.255.250:1900 and sends M-SEARCH from one socket per interface, whose unicast answers it
// also receives. Every packet goes to the listener on the receiving thread.
package org.cybergarage.upnp.ssdp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.cybergarage.util.Debug;

public class SSDPChannel {
    public interface Listener {
        void packetReceived(SSDPPacket packet);
    }

    private final Listener listener;
    private List<SSDP.Interface> interfaces = new ArrayList<>();
    private MulticastSocket notifySocket;
    private final List<MulticastSocket> searchSockets = new ArrayList<>();
    private final List<SSDP.Interface> searchInterfaces = new ArrayList<>();
    private volatile boolean open;

    public SSDPChannel(Listener listener) {
        this.listener = listener;
    }

    public List<SSDP.Interface> getInterfaces() {
        return interfaces;
    }

    /**
     * Opens the sockets and starts their receive threads. Fails only when no socket at all could be
     * opened.
     */
    public synchronized void open() throws IOException {
        if (open) {
            return;
        }
        interfaces = SSDP.getInterfaces();
        InetAddress group = InetAddress.getByName(SSDP.ADDRESS);
        IOException failure = null;

        try {
            MulticastSocket socket = new MulticastSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(SSDP.PORT));
            int joined = 0;
            for (SSDP.Interface i : interfaces) {
                try {
                    socket.joinGroup(new InetSocketAddress(group, SSDP.PORT), i.networkInterface);
                    joined++;
                } catch (IOException e) {
                    Debug.warning("cannot join " + SSDP.ADDRESS + " on " + i.networkInterface.getName(), e);
                }
            }
            if (joined == 0) {
                socket.close();
                throw new IOException("no interface joined " + SSDP.ADDRESS);
            }
            notifySocket = socket;
        } catch (IOException e) {
            failure = e;
            Debug.warning("SSDP notify listener not started", e);
        }

        for (SSDP.Interface i : interfaces) {
            try {
                MulticastSocket socket = new MulticastSocket(new InetSocketAddress(i.address, 0));
                socket.setNetworkInterface(i.networkInterface);
                socket.setTimeToLive(4);
                searchSockets.add(socket);
                searchInterfaces.add(i);
            } catch (IOException e) {
                failure = e;
                Debug.warning("SSDP search socket not opened on " + i.address.getHostAddress(), e);
            }
        }

        if (notifySocket == null && searchSockets.isEmpty()) {
            throw failure != null ? failure : new IOException("no network interface for SSDP");
        }
        open = true;
        if (notifySocket != null) {
            startReceiver(notifySocket, null, "SSDP-notify");
        }
        for (int n = 0; n < searchSockets.size(); n++) {
            SSDP.Interface i = searchInterfaces.get(n);
            startReceiver(searchSockets.get(n), i.address.getHostAddress(), "SSDP-search-" + i.address.getHostAddress());
        }
    }

    private void startReceiver(final DatagramSocket socket, final String localAddress, String name) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                while (open && !socket.isClosed()) {
                    DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(dp);
                    } catch (IOException e) {
                        break;
                    }
                    String local = localAddress != null ? localAddress : SSDP.getLocalAddressFor(dp.getAddress(), interfaces);
                    SSDPPacket packet = new SSDPPacket(dp.getData(), dp.getLength(),
                            dp.getAddress().getHostAddress(), dp.getPort(), local);
                    try {
                        listener.packetReceived(packet);
                    } catch (Throwable e) {
                        Debug.warning("SSDP packet handling failed", e instanceof Exception ? (Exception) e : null);
                    }
                }
            }
        }, name);
        t.setDaemon(true);
        t.start();
    }

    /** Sends an M-SEARCH for st from every interface, twice, since UDP may drop one. */
    public void search(String st, int mx) {
        String message = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP.ADDRESS + ":" + SSDP.PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: " + mx + "\r\n"
                + "ST: " + st + "\r\n"
                + "USER-AGENT: Android UPnP/1.0 CyberLinkStandIn/1.0\r\n"
                + "\r\n";
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        List<MulticastSocket> sockets;
        synchronized (this) {
            if (!open) {
                return;
            }
            sockets = new ArrayList<>(searchSockets);
        }
        try {
            InetAddress group = InetAddress.getByName(SSDP.ADDRESS);
            for (int round = 0; round < 2; round++) {
                if (round > 0) {
                    Thread.sleep(100);
                }
                for (MulticastSocket socket : sockets) {
                    try {
                        socket.send(new DatagramPacket(bytes, bytes.length, group, SSDP.PORT));
                    } catch (IOException e) {
                        Debug.warning("M-SEARCH not sent", e);
                    }
                }
            }
        } catch (IOException e) {
            Debug.warning("M-SEARCH not sent", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void close() {
        open = false;
        if (notifySocket != null) {
            notifySocket.close();
            notifySocket = null;
        }
        for (DatagramSocket s : searchSockets) {
            s.close();
        }
        searchSockets.clear();
        searchInterfaces.clear();
    }
}
