/*
 * Wraps a discovered UPnP device as a browsable media server. Browse requests are posted to
 * UpnpControlPoint's shared upnpHandler, run the ContentDirectory Browse action, and turn the
 * returned DIDL-Lite XML into MediaItem objects handed to a BrowsingCallback. Identity is the
 * device UDN: equals, hashCode and parcelling all use it, and unparcelling looks the device up
 * again in the current control point. Metadata getters return "" when there is no device.
 */
package com.obtazo.nmh.upnplib.upnpImpEx;

import android.os.Parcel;
import android.os.Parcelable;

import com.obtazo.nmh.streaminglib.BrowsingCallback;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Icon;
import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.UPnP;
import org.cybergarage.xml.Node;

public class UpnpServer implements IBrowsing {
    public static final String ID = "MediaHome";
    /**
     * getBrowserAction asks for this exact service type, so the Browse action is found only when
     * the device offers ContentDirectory version 1.
     */
    private static final String ContentDirectory = "urn:schemas-upnp-org:service:ContentDirectory:1";
    private static Logger Log4j = Logger.getLogger(UpnpServer.class);

    private Device device;
    private ExecutorService executorService = Executors.newCachedThreadPool();

    public UpnpServer(Device device) {
        this.device = device;
    }

    /**
     * Servers are equal when their UDNs match, ignoring case. hashCode is overridden to match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        UpnpServer that = (UpnpServer) obj;

        // A wrapper whose device reports no UDN is equal only to itself, through the identity
        // check above. Two wrappers without a device are equal, because getId returns "" for both.
        if (this.getId() == null) {
            return false;
        }

        if (!this.getId().equalsIgnoreCase(that.getId())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Each character goes through upper case and then lower case, so ids that differ only in
        // case hash alike, matching equalsIgnoreCase; for example, "uuid:AB" and "uuid:ab" give
        // the same value. A null id hashes to 0, the same as "".
        String id = getId();
        if (id == null) return 0;
        int h = 0;
        for (int i = 0; i < id.length(); i++) {
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
        }
        return h;
    }


    @Override
    public MediaItem getRootItem() {
        // "0" is the object ID that ContentDirectory reserves for the root container.
        return new MediaItem("0", getName(), ItemType.Container);
    }

    @Override
    public void browser(MediaItem ci, BrowsingCallback cb) {
        // Asks for the first 999 children in one request.
        browser(ci, 0, 999, cb);
    }

    @Override
    public void browser(final MediaItem ci, final long start, final long count, final BrowsingCallback cb) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                List<MediaItem> result = getBrowserResult(ci, start, count);
                if (result != null) {
                    if (cb != null) cb.received(ci, start, result);
                } else {
                    if (cb != null) cb.failure(ci, start, null);
                }
            }
        };

        UpnpControlPoint.getInstance().upnpHandler.post(task);
    }

    /**
     * Fills the six Browse input arguments, with start and count cast to int, and posts the
     * action. It returns null when the action is missing, the post fails or anything throws.
     * Otherwise it returns a list, possibly empty, of the parsed top-level container and item
     * elements, leaving out any that parseItem rejects.
     */
    private List<MediaItem> getBrowserResult(MediaItem ci, long start, long count) {
        try {
            Action action = getBrowserAction();
            if (action == null) return null;
            ArgumentList inList = action.getArgumentList();
            inList.getArgument("ObjectID").setValue(ci.id);
            inList.getArgument("BrowseFlag").setValue("BrowseDirectChildren");
            inList.getArgument("StartingIndex").setValue((int) start);
            inList.getArgument("RequestedCount").setValue((int) count);
            inList.getArgument("Filter").setValue("*");
            inList.getArgument("SortCriteria").setValue("");

            if (action.postControlAction()) {
                LinkedList<MediaItem> objs = new LinkedList<MediaItem>();
                Argument outputArg = action.getOutputArgumentList().getArgument("Result");
                String value = outputArg.getValue();
                Node parentNode = UPnP.getXMLParser().parse(value);
                int nodeCount = parentNode.getNNodes();
                if (parentNode != null && nodeCount > 0) {
                    for (int i = 0; i < nodeCount; i++) {
                        MediaItem item = parseItem(parentNode.getNode(i));
                        if (item != null) {
                            objs.add(item);
                        }
                    }
                }
                return objs;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reads one DIDL-Lite element. For repeated child tags other than res, the last one wins. Any
     * exception during parsing drops the whole item by returning null.
     */
    private MediaItem parseItem(Node itemNode) {
        if (itemNode == null) return null;
        List<MediaItem.MediaRes> resources = new ArrayList<>(6);
        String oid = null, name = null, class0 = null, date = null, album = null, genre = null, artist = null, icon = null, aaurl = null, durl = null, tbnl = null, durStr = null;
        try {
            oid = itemNode.getAttributeValue("id");
            int count = itemNode.getNNodes();
            for (int i = 0; i < count; i++) {
                Node node = itemNode.getNode(i);
                String tag = node.getName();
                switch (tag) {
                    case "dc:title":
                        name = node.getValue();
                        break;
                    case "dc:date":
                        date = node.getValue();
                        break;
                    case "upnp:class":
                        class0 = node.getValue();
                        if (class0 != null) {
                            // Keeps only the last dot-separated segment; for example,
                            // "object.item.videoItem.movie" becomes "movie".
                            String[] x = class0.split("\\.");
                            if (x.length > 0) {
                                class0 = x[x.length - 1];
                            }
                        }
                        break;
                    case "upnp:album":
                        album = node.getValue();
                        break;
                    case "upnp:genre":
                        genre = node.getValue();
                        break;
                    case "upnp:artist":
                        artist = node.getValue();
                        break;
                    case "upnp:icon":
                        icon = node.getValue();
                        break;
                    case "upnp:albumArtURI":
                        aaurl = node.getValue();
                        break;
                    case "res":
                        String nodeStr = node.toString();
                        String pi = node.getAttributeValue("protocolInfo");
                        String res = node.getAttributeValue("resolution");
                        // The duration comes from the first res element that carries one.
                        if (durStr == null) {
                            durStr = node.getAttributeValue("duration");
                        }
                        String url = node.getValue();
                        boolean transcoded = false;
                        String mimeType = null;
                        if (pi != null) {
                            // Worked example: "http-get:*:video/mp4:DLNA.ORG_PN=AVC;DLNA.ORG_CI=1"
                            // splits into two parts. The first contains ':', so its third field,
                            // "video/mp4", becomes mimeType. The second has no ':', so its
                            // DLNA.ORG_CI=1 sets transcoded.
                            String[] s = pi.split("\\;");
                            if (s != null) {
                                for (int j = 0; j < s.length; j++) {
                                    if (s[j].contains(":")) {
                                        String[] t = s[j].split("\\:");
                                        if (t.length >= 3 && t[2].contains("/")) {
                                            mimeType = t[2];
                                        }
                                    } else if (s[j].contains("DLNA.ORG_CI=1")) {
                                        transcoded = true;
                                    }
                                }
                            }
                        }
                        int width = 0, height = 0;
                        if (res != null) {
                            // "1920x1080" gives width 1920 and height 1080. Any other number of
                            // parts leaves both at 0, and a non-numeric part throws, which drops
                            // the item.
                            String[] s = res.split("x");
                            if (s != null && s.length == 2) {
                                width = Integer.valueOf(s[0]);
                                height = Integer.valueOf(s[1]);
                            }
                        }

                        // A thumbnail-profile res becomes the fallback thumbnail, with the last
                        // one winning, and is not added as a playable resource. Other res elements
                        // are kept only when they have both a MIME type and a URL.
                        if (pi != null && (pi.contains("JPEG_TN") || pi.contains("PNG_TN"))) {
                            tbnl = url;
                        } else {
                            if (mimeType != null && url != null) {
                                resources.add(new MediaItem.MediaRes(mimeType, url, transcoded, width, height, nodeStr));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            ItemType type = null;
            // Containers need no class. An item maps only from the six class names below, and an
            // item without upnp:class throws on the null class0, so the catch drops it. Any
            // element left with a null type, a missing id or a missing title is rejected.
            if (itemNode.getName().equalsIgnoreCase("container")) {
                type = ItemType.Container;
            } else if (itemNode.getName().equalsIgnoreCase("item")) {
                if (class0.equalsIgnoreCase("imageItem") || class0.equalsIgnoreCase("photo")) {
                    type = ItemType.ImageItem;
                } else if (class0.equalsIgnoreCase("videoItem") || class0.equalsIgnoreCase("movie")) {
                    type = ItemType.VideoItem;
                } else if (class0.equalsIgnoreCase("audioItem") || class0.equalsIgnoreCase("musicTrack")) {
                    type = ItemType.AudioItem;
                }
            }
            if (oid == null || name == null || type == null) {
                return null;
            }
            MediaItem m = new MediaItem(oid, name, type);
            m.clazz = class0;
            m.album = album;
            m.artist = artist;
            m.date = date;
            m.genre = genre;
            // Thumbnail precedence is albumArtURI first, then upnp:icon, then, only for non-audio
            // items, the thumbnail res.
            m.thumbnailUrl = aaurl != null ? aaurl : icon;
            if (m.type != ItemType.AudioItem) {
                m.thumbnailUrl = m.thumbnailUrl != null ? m.thumbnailUrl : tbnl;
            }
            m.internelId = -1;
            m.resources = resources;
            if (m.resources.size() > 0) {
                // The first kept resource supplies the item's main MIME type, URL and size. The
                // duration is attached only when at least one resource exists.
                MediaItem.MediaRes x = m.resources.get(0);
                m.mimeType = x.mimeType;
                m.mediaUrl = x.mediaUrl;
                m.width = x.width;
                m.height = x.height;
                m.duration = durStr;
            }
            return m;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private Action getBrowserAction() {
        // Returns null when the device is missing or expired, so browsing reports a failure
        // instead of sending a request.
        if (device == null || device.isExpired()) return null;

        Service service = device.getService(ContentDirectory);
        if (service == null) {
            Log4j.warn("no service for ContentDirectory!!!");
            return null;
        }
        return service.getAction("Browse");
    }

    @Override
    public void cancel(MediaItem item) {
    }

    @Override
    public void cancelAll() {
        // Clears every pending task on the shared handler, which includes queued control point
        // work and not only browse tasks.
        UpnpControlPoint.getInstance().upnpHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public String getId() {
        if (device == null) return "";
        return device.getUDN();
    }

    @Override
    public String getName() {
        if (device == null) return "";
        return device.getFriendlyName();
    }

    @Override
    public String getModelName() {
        if (device == null) return "";
        return device.getModelName();
    }

    @Override
    public String getModelNumber() {
        if (device == null) return "";
        return device.getModelNumber();
    }

    @Override
    public String getIcon() {
        if (device != null) {
            Icon icon = device.getSmallestIcon();
            if (icon != null) {
                return icon.getURL();
            }
        }
        return "";
    }

    @Override
    public String getRemote() {
        if (device == null) return "";
        return device.getRemoteAddress();
    }

    @Override
    public String getLocal() {
        if (device == null) return "";
        return device.getInterfaceAddress();
    }

    @Override
    public boolean isReady() {
        return device != null && device.isExpired() == false;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the UDN is written, so the receiving side must rebuild the wrapper from the live
        // control point.
        dest.writeString(this.getId());
    }

    public static final Parcelable.Creator<UpnpServer> CREATOR = new Parcelable.Creator<UpnpServer>() {
        public UpnpServer createFromParcel(Parcel in) {
            String id = in.readString();
            // Needs controlPoint to exist already. If the lookup yields no device, the rebuilt
            // wrapper returns "" from its getters and isReady is false.
            Device dev = UpnpControlPoint.getInstance().controlPoint.getDevice(id);
            return new UpnpServer(dev);
        }

        public UpnpServer[] newArray(int size) {
            return new UpnpServer[size];
        }
    };
}
