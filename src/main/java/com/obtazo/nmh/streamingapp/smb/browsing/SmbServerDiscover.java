/*
 * discoverServices first works out the network prefix on an io thread, then, on the main thread,
 * queues scanning tasks on a cached thread pool. Every task queries through the one jcifs
 * BaseContext created during the prefix step, and each match is reported to the OnDeviceDiscover
 * callback from a pool thread. Each task reads the stop flag before each host, so stopDiscovery
 * halts every task at its next host, clears the callback and shuts the pool down. After that, the
 * pool accepts no new tasks.
 */
package com.obtazo.nmh.streamingapp.smb.browsing;

import com.obtazo.nmh.streamingapp.smb.SmbServer;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.NameServiceClient;
import jcifs.NetbiosAddress;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;

import org.apache.log4j.Logger;

/**
 * Scans the local /24 subnet (or only the hosts HOSTS_PROPERTY names) for NetBIOS servers in four
 * parallel ranges and reports each name found with port 445.
 */
public class SmbServerDiscover {
    private static Logger Log4j = Logger.getLogger(SmbServerDiscover.class);
    private OnDeviceDiscover onDeviceDiscover;
    private BaseContext baseContext;
    /**
     * Checked before each host probe, so a task ends at its next host after stopDiscovery sets
     * this flag.
     */
    private boolean stop = false;
    /**
     * Hosts probed instead of the local /24, as "a.b.c.x" or "a.b.c.x-y" (runs and tests name
     * 127.0.0.1); then nothing else is swept. Unset on a phone.
     */
    public static final String HOSTS_PROPERTY = "smb.discover.hosts";

    public SmbServerDiscover(OnDeviceDiscover onDeviceDiscover) {
        this.onDeviceDiscover = onDeviceDiscover;
    }

    /**
     * A cached pool starts threads as needed, so all four range tasks can run at once.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    public void discoverServices(){
        Observable addressWithNetworkPart = getAddressWithNetworkPart();
        if(addressWithNetworkPart != null) {
            addressWithNetworkPart.subscribe(new Consumer<String>() {
                @Override
                public void accept(String ipNetworkPart) throws Exception {
                    // An empty prefix means the address did not split into four octets, so nothing
                    // is scanned.
                    if(ipNetworkPart.isEmpty())
                        return;
                    String hosts = System.getProperty(HOSTS_PROPERTY);
                    if (hosts != null) {
                        String[] range = hosts.substring(ipNetworkPart.length() + 1).split("-");
                        // One is added to the last number because a task's end bound is exclusive,
                        // so 1-3 scans hosts 1, 2 and 3.
                        mExecutor.execute(new GetServersForInterfaceTask(ipNetworkPart,
                                Integer.parseInt(range[0]), Integer.parseInt(range[range.length - 1]) + 1));
                        return;
                    }
                    // Scan the subnet in four ranges in parallel
                    mExecutor.execute(new GetServersForInterfaceTask(ipNetworkPart, 1, 66));
                    mExecutor.execute(new GetServersForInterfaceTask( ipNetworkPart, 66, 130));
                    mExecutor.execute(new GetServersForInterfaceTask( ipNetworkPart, 130, 194));
                    mExecutor.execute(new GetServersForInterfaceTask( ipNetworkPart, 194, 255));
                }
            });
        }
    }


    public void stopDiscovery() {
        // The flag is set before the pool is shut down, because shutdown alone lets running tasks
        // finish their whole ranges; the flag is what cuts them short.
        stop = true;
        // With the callback cleared, a name found by a probe that is still running is logged but
        // not reported.
        onDeviceDiscover = null;
        mExecutor.shutdown();
    }

    Observable getAddressWithNetworkPart(){
        return Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                String hosts = System.getProperty(HOSTS_PROPERTY);
                InetAddress inetAddress = hosts != null ? InetAddress.getByName(hosts.split("-")[0]) : getLocalAddress();
                // Returning without emitting leaves the subscriber with no prefix, so no tasks are
                // queued.
                if(inetAddress == null || inetAddress.getHostAddress() == null)
                    return;
                String[] ipAddrParts = inetAddress.getHostAddress().replace("/","").replace("\\","").split("\\.");
                if (ipAddrParts.length < 4) {
                    emitter.onNext("");
                    return;
                }
                Properties prop = new Properties();
                prop.setProperty("jcifs.netbios.retryTimeout", "150");
                prop.setProperty("jcifs.netbios.retryCount", "1");
                // The context is built once per instance and reused by later discoverServices
                // calls. It is always set before any task is queued, because tasks are queued only
                // after the emission below.
                if(baseContext == null) {
                    baseContext = new BaseContext(new PropertyConfiguration(prop));
                }
                emitter.onNext( (ipAddrParts[0].trim() + "."
                        + ipAddrParts[1].trim() + "."
                        + ipAddrParts[2].trim()));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Uses the same address selection as SambaDiscover: the first qualifying IPv4 address, or
     * null.
     */
    static InetAddress getLocalAddress(){
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());

            for (NetworkInterface intf : interfaces) {
                if (intf.isLoopback() || intf.isPointToPoint() || !intf.isUp())
                    continue;

                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isAnyLocalAddress() && addr instanceof Inet4Address && !addr.isLoopbackAddress())
                        return addr;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }
    /**
     * Probes host numbers from start, inclusive, to end, exclusive, under one prefix, one host at
     * a time.
     */
    private class GetServersForInterfaceTask implements Runnable {
        private String ipNetworkPart;
        private int start;
        private int end;
        private GetServersForInterfaceTask(String ipNetworkPart, int start, int end){
            this.start = start;
            this.end = end;
            this.ipNetworkPart = ipNetworkPart;
        }
        public void run() {
            try {
                // A failure while getting the client ends the whole task; failures for a single
                // host are caught inside the loop instead.
                NameServiceClient client = baseContext.getNameServiceClient();
                for (int i = start; i < end; i++) {
                    if(stop)
                        return;
                    String lo_StrName = "";
                    try {

                        String ip = (ipNetworkPart + "." + i);
                        // Asks this one address for names of type 0x20. A host that throws or
                        // returns nothing is skipped.
                        NetbiosAddress[] devices = client.getNbtAllByAddress(ip, 0x20, null);
                        if (devices == null || devices.length <= 0)
                            continue;

                        for (int ii = 0; ii < devices.length; ii++) {
                            if (devices[ii].getNameType() != 0x20)
                                continue;
                            lo_StrName = devices[ii].getName().getName();
                            // A new SmbServer is created for each matching name, with no id set
                            // and the port fixed at 445.
                            SmbServer smbServer = new SmbServer();
                            smbServer.setName(lo_StrName);
                            smbServer.setAddress(ip);
                            smbServer.setPort(""+445);
                            if(onDeviceDiscover != null) {
                                // Called on a pool thread, so the callback has to move any UI work
                                // to the main thread itself.
                                onDeviceDiscover.onDeviceFound(smbServer);
                            }
                            Log4j.info("---------------------name: " + lo_StrName + " address:" + ip);
                        }
                    }catch (Exception e) {
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
