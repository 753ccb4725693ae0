/*
 * Holds the static registry of discovered devices and answers lookups over it: lists of media
 * servers and renderers, lookup by id, and classification into media-home devices (matched by
 * model name), third-party UPnP servers or SMB servers. SMB servers live in SmbServerManager's
 * separate list, which the SMB, containsDevice and getBrowser lookups also search. localServer and
 * the current render control are plain static slots set by callers. The device list is an
 * unsynchronized ArrayList read and written by static methods.
 */
package com.obtazo.nmh.streamingapp.common;

import com.obtazo.nmh.streamingapp.smb.SmbServer;
import com.obtazo.nmh.streamingapp.smb.SmbServerManager;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.IDevice;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.upnplib.chromeCast.CastRenderer;
import com.obtazo.nmh.upnplib.upnpImpEx.UpnpServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DeviceManager {
    private static Logger Log4j = Logger.getLogger(DeviceManager.class);

    public static final String Key_LastDeviceId = "LastDeviceId";// 为指定具体的浏览设备
    public static final String Key_ItemIndex = "ItemIndex";
    public static final String Key_Position = "Position";
    public static final String Key_PositionList = "PositionList";
    public static final String Key_DeviceName = "DeviceName";
    public static final String Key_DisplayType = "DisplayType";

    /**
     * Returned by getBrowser for the id "LocalGallary"; null until a caller sets it.
     */
    public static IBrowsing localServer = null;

    /**
     * Filled by DeviceDetector's callbacks; membership and replacement use IDevice equals.
     */
    private static ArrayList<IDevice> devices = new ArrayList<IDevice>();

    private static IRenderControl mCurrentRenderControl = null;

    public static IRenderControl getCurrentRenderControl() {
        return mCurrentRenderControl;
    }

    public static void setCurrentRenderControl(IRenderControl currentRenderControl) {
        mCurrentRenderControl = currentRenderControl;
    }

    /**
     * Includes browsable devices that are media-home or third-party UPnP servers; other browsable
     * devices are left out.
     */
    public static List<IBrowsing> getMediaHomeList() {
        List<IBrowsing> serverList = new ArrayList<IBrowsing>(5);
        for (IDevice device : devices) {
            if (device instanceof IBrowsing
                    && (isMediaHome(device) || isThirdPartyMediaServer(device))) {
                serverList.add((IBrowsing) device);
            }
        }
        return serverList;
    }


    /**
     * Every browsable device except media-home ones, so third-party servers are included here too.
     */
    public static List<IBrowsing> getDLNAServerList() {
        List<IBrowsing> serverList = new ArrayList<IBrowsing>(5);
        for (IDevice device : devices)
        {
            if (device instanceof IBrowsing)
            {
                IBrowsing server = (IBrowsing) device;
                if (server != null && !isMediaHome(server)) {
                    serverList.add(server);
                }
            }
        }
        return serverList;
    }

    public static List<IRenderControl> getMediaRenderList() {
        List<IRenderControl> renderList = new ArrayList<IRenderControl>(5);
        for (IDevice device : devices) {
            if (device instanceof IRenderControl) {
                IRenderControl renderer = (IRenderControl) device;
                if(renderer != null) {
                    renderList.add(renderer);
                }
            }
        }

        return renderList;
    }

    /**
     * This returns the browsing devices held by SmbServerManager.
     */
    public static List<IBrowsing> getSmbServerList() {
        List<IBrowsing> smbServerList = new ArrayList<IBrowsing>();
        for (IDevice device : SmbServerManager.getInstance().devices()) {
            if (device instanceof IBrowsing) {
                IBrowsing server = (IBrowsing) device;
                if (server != null) {
                    smbServerList.add(server);
                }
            }
        }
        return smbServerList;
    }

    /**
     * 判断当前设备列表中指定id设备是否存在
     * @param id
     * @return true=存在；false=不存在
     */
    public static boolean containsDevice(String id) {
        boolean exist = false;
        // The main list counts only media-home or third-party servers with this id; the SMB list
        // then matches any id. Each stored device must have a non-null id.
        for(IDevice device : devices) {
            if(device.getId().equals(id) &&
                    (DeviceManager.isMediaHome(device) || DeviceManager.isThirdPartyMediaServer(device))) {
                exist = true;
                break;
            }
        }

        if(!exist) {
            for(IDevice device : SmbServerManager.getInstance().devices()) {
                if(device.getId().equals(id)) {
                    exist = true;
                    break;
                }
            }
        }

        return  exist;
    }

    public static boolean isSmbServer(IBrowsing server) {
        return (server instanceof SmbServer);
    }

    public static boolean addDevice(IDevice dev) {
        // indexOf uses equals: a known device replaces its entry in place and the method returns
        // false. A new device is always stored but returns true only when it is a renderer,
        // media-home or third-party server; e.g. a new UPnP server gives true, the same one sent
        // again gives false.
        int idx = devices.indexOf(dev);
        if (idx >= 0) {
            devices.set(idx, dev);
        } else {
            devices.add(dev);
            if(dev instanceof  IRenderControl    // IRenderControl允许ChromeCast/FireCast
                    || isMediaHome(dev) || isThirdPartyMediaServer(dev)) {
                Log4j.debug("*** device added *** - " + dev.getName());
                return true;
            }
        }
        return false;
    }

    public static void removeDevice(IDevice dev) {
        if (devices.contains(dev)) {
            devices.remove(dev);
        }
    }

    public static void clearDevice() {
        devices.clear();
    }

    public static IBrowsing getBrowser(String id) {
        IBrowsing browserDevice = null;

        if (id != null && !id.isEmpty()) {
            // The id "LocalGallary" matches case-insensitively and returns localServer, skipping
            // both device lists.
            if("LocalGallary".equalsIgnoreCase(id)) {
                browserDevice = localServer;
            }
            else {
                for (IDevice device : devices) {
                    if (device.getId().equals(id) && device instanceof IBrowsing) {
                        browserDevice = (IBrowsing) device;
                        break;
                    }
                }

                // SMB servers are searched only if no main-list device matched.
                if (browserDevice == null) {
                    for (IDevice device : SmbServerManager.getInstance().devices()) {
                        if (device.getId().equals(id) && device instanceof IBrowsing) {
                            browserDevice = (IBrowsing) device;
                            break;
                        }
                    }
                }
            }
        }

        return browserDevice;
    }

    public static IRenderControl getRender(String id) {
        IRenderControl renderControlDevice = null;
        // Null, empty and "-1" ids return null without searching.
        if (id != null && !id.isEmpty() && !id.equals("-1")) {
            for (IDevice device : devices) {
                if (device.getId().equals(id) && device instanceof IRenderControl) {
                    renderControlDevice = (IRenderControl) device;
                    break;
                }
            }
        }
        return renderControlDevice;
    }

    public static boolean isMediaHome(IDevice server) {
        if (server == null) return false;
        // Model name compared ignoring case; a null model name gives false.
        return "Nero MediaHome".equalsIgnoreCase(server.getModelName());
    }

    public static boolean isChromeCast(String udid) {
        boolean isCC = false;
        for(IDevice curDev : devices){
            if(curDev instanceof CastRenderer){
                String castUdid = ((CastRenderer)curDev).getId();
                // The udid is stripped of dashes and then "uuid:" and must appear as a
                // case-insensitive substring of a cast id; e.g. "uuid:ab-cd" becomes "abcd" and
                // matches an id containing "ABCD". The udid is only dereferenced when a
                // CastRenderer is in the list.
                udid = udid.replaceAll("-", "").replace("uuid:", "");
                if(castUdid.toLowerCase().contains(udid.toLowerCase())){
                    isCC = true;
                    break;
                }
            }
        }
        return isCC;
    }

    public static boolean isThirdPartyMediaServer(IDevice server) {
        // Only UpnpServer instances that are not media-home count as third-party.
        if (server == null || isMediaHome(server)) return  false;
        if (server instanceof UpnpServer) return true;
        return false;
    }
}
