/*
 * Sweeps the local IPv4 network for NetBIOS names on a single background thread and only logs what
 * it finds. start runs test3, which takes the local address from getLocalAddress and keeps its
 * first three octets. It then asks jcifs for all NetBIOS names at host numbers 0 through 254 in
 * turn, logging each name of type 0x20 together with its address.
 */
package com.obtazo.nmh.streamingapp.smb.browsing;

import android.net.Uri;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import jcifs.NameServiceClient;
import jcifs.NetbiosAddress;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;

import org.apache.log4j.Logger;

public class SambaDiscover {
    private static Logger Log4j = Logger.getLogger(SambaDiscover.class);

    static final Uri SMB_BROWSING_URI = Uri.parse("smb://");
    static boolean hasInit = false;

    public static void start(){
        test3();
    }


    public static void test3(){

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress inetAddress = getLocalAddress();
                    if(inetAddress == null || inetAddress.getHostAddress() == null)
                        return;
                    String[] lo_StrList = inetAddress.getHostAddress().replace("/","").replace("\\","").split("\\.");
                    String lo_StrName = "";
                    Properties lo_Properties = new Properties ();
                    // A short timeout and a single retry keep each silent host from stalling the
                    // 255 sequential probes for long.
                    lo_Properties.setProperty ("jcifs.netbios.retryTimeout", "100");
                    lo_Properties.setProperty ("jcifs.netbios.retryCount", "1");

                    BaseContext baseContext = new BaseContext( new PropertyConfiguration( lo_Properties));
                    NameServiceClient client = baseContext.getNameServiceClient();
                    for (int i = 0; i < 255; i++) {
                        // A failed probe for one host is swallowed, so the sweep moves on to the
                        // next number.
                        try {

                            NetbiosAddress[] devices = client.getNbtAllByAddress((lo_StrList[0].trim() + "." + lo_StrList[1].trim() + "." + lo_StrList[2].trim() + "." + i));

                            if (devices == null || devices.length <= 0)
                                continue;

                            for (int ii = 0; ii < devices.length; ii++) {
                                // Only names of type 0x20 are logged; other name types returned by
                                // the same host are skipped.
                                if (devices[ii].getNameType() != 0x20)
                                    continue;
                                lo_StrName = devices[ii].getName().getName();
                                Log4j.info("---------------------name: " + lo_StrName + " address:" + (lo_StrList[0].trim() + "." + lo_StrList[1].trim() + "." + lo_StrList[2].trim() + "." + i));
                            }
                        }catch (Exception e) {
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Returns the first IPv4 address that is neither loopback nor the wildcard, found on an
     * interface that is up and is neither loopback nor point-to-point, in the order the system
     * lists interfaces. Returns null when no address qualifies or listing fails.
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

    public static InputStream file;
    public static long fileSize;

}
