/*
 * Wraps a MediaItem from a device browser into a tree node that loads its children in pages and
 * reports results to a LoadedCallback on the main thread. Two static lists let a node be found
 * again later: nodes keeps one root per device id, and savedNodes keeps the most recently saved
 * nodes, so an Intent or Bundle carrying only a device id and an item id resolves back to the same
 * object. Loading runs from load, reload or loadMore through browser or browserMore into
 * IBrowsing.browser. The browser answers through received, failure or refreshed, and these turn
 * items into child nodes and hand them to doCallback or doLoadMoreCallback. Those post to
 * mainHandler, which updates isLoading, isLoaded and children before calling the callback, so
 * mainHandler has to be assigned before any result is delivered. Predicates on mediaData.clazz
 * choose the ShowType and the thumbnail display options.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streaminglib.BrowsingCallback;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.localImp.LocalMediaModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Extends BrowsingCallback so that the node itself can be passed to IBrowsing.browser as the
 * receiver of its own page results. Implements Parcelable so that the node and its loaded subtree
 * can be written into a Parcel.
 */
public class MediaNode extends BrowsingCallback implements Parcelable {
    /**
     * Extra names that saveTo writes and loadFrom reads. Only the device id and item id travel in
     * the extras; the node object itself is recovered from savedNodes or from the root tree.
     */
    private static final String Key_DeviceId = "DeviceId";
    private static final String Key_ItemId = "ItemId";

    public static final String Key_RootSource = "RootSource";

    public static final String Key_Container = "Key_Container";
    private static Logger Log4j = Logger.getLogger(MediaNode.class);

    /**
     * Value returned by getShowType. The first matching rule in that method decides it.
     */
    public enum ShowType {
        Media, Timeline, Face, Album, Marked, Place, Rated,Folder,PersonGroup,Artist,Genre,AITags
    }

    /**
     * Passed to setThumbnail to pick display options; only some of these constants are tested
     * there, and the others fall through to the item-type checks.
     */
    public enum MediaItemsRootSourceType {
        mediaItemsRootSourceType_Others,
        mediaItemsRootSourceType_TV,
        mediaItemsRootSourceType_Video_MeidaHome,
        mediaItemsRootSourceType_Video_Local,
        mediaItemsRootSourceType_Photo_Local,
        mediaItemsRootSourceType_Music_Local,
        mediaItemsRootSourceType_Music_MediaHome,
        mediaItemsRootSourceType_Photo_MediaHome,
        mediaItemsRootSourceType_Photo_Video_MediaHome,
        mediaItemsRootSourceType_SlideShows,
        mediaItemsRootSourceType_Movie,
        mediaItemsRootSourceType_Smb;
    }

    /**
     * Key for DeviceManager.getBrowser and one half of node identity in equals and in the
     * savedNodes lookup.
     */
    public String deviceId;
    public MediaItem mediaData;
    /**
     * When true, getMediaNodeChildren marks every child as music too, and setThumbnail uses the
     * music options.
     */
    public boolean isMusic = false;
    private boolean fromSmbServer;
    /**
     * Set true for device roots and for every node built from a local MediaContainer.
     */
    private boolean browser4Folder;

    /**
     * Copied from the LocalMediaModel container or item in received and construct.
     */
    private boolean fromOTGStorage;
    private boolean rootPath;

    public boolean isFromSmbServer() {
        return fromSmbServer;
    }

    public void setFromSmbServer(boolean fromSmbServer) {
        this.fromSmbServer = fromSmbServer;
    }

    public void setBrowser4Folder(boolean browser4Folder) {
        this.browser4Folder = browser4Folder;
    }

    public boolean isBrowser4Folder() {
        return browser4Folder;
    }


    public boolean isFromOTGStorage() {
        return fromOTGStorage;
    }

    public void setFromOTGStorage(boolean fromOTGStorage) {
        this.fromOTGStorage = fromOTGStorage;
    }

    public boolean isRootPath() {
        return rootPath;
    }

    public void setRootPath(boolean rootPath) {
        this.rootPath = rootPath;
    }

    /**
     * One root per device id, added by getRootNode; nothing in this class removes entries.
     */
    private static ArrayList<MediaNode> nodes = new ArrayList<MediaNode>();
    /**
     * Most recent first; saveTo caps it at ten entries.
     */
    private static LinkedList<MediaNode> savedNodes = new LinkedList<MediaNode>();

    /**
     * Linear search of the cached roots. On a miss, builds a root from the device's root item,
     * marks it as a folder browser and caches it. Returns null without caching when DeviceManager
     * has no browser for the id, so a later call can still succeed once the device appears.
     */
    public static MediaNode getRootNode(String deviceId) {
        for (MediaNode node : nodes) {
            if (node.deviceId.equals(deviceId)) {
                return node;
            }
        }
        IBrowsing browsing = DeviceManager.getBrowser(deviceId);
        if (browsing != null) {
            MediaNode node = new MediaNode(deviceId, browsing.getRootItem());
            node.setBrowser4Folder(true);
            nodes.add(node);
            return node;
        }
        return null;
    }

    /**
     * Searches only the part of the root's tree that has already been loaded into children. A node
     * that was never browsed to is not found and null is returned.
     */
    private static MediaNode getFromId(String deviceId, String itemId) {
        MediaNode node = getRootNode(deviceId);
        if (null != node) {
            return node.findChild(itemId);
        }
        return null;
    }

    /**
     * The saved nodes are checked first, so a node that is not reachable from the cached root tree
     * still resolves. The first match is the most recently saved one. Otherwise the method falls
     * back to a search of the device's tree.
     */
    public static MediaNode loadFrom(Intent intent) {
        if (intent == null)
            return null;
        String deviceId = intent.getStringExtra(Key_DeviceId);
        String itemId = intent.getStringExtra(Key_ItemId);
        for (MediaNode node : savedNodes) {
            if (node.mediaData.id.equals(itemId) && node.deviceId.equals(deviceId)) {
                return node;
            }
        }
        return getFromId(deviceId, itemId);
    }

    /**
     * Same lookup as the Intent overload, reading the ids from a Bundle.
     */
    public static MediaNode loadFrom(Bundle intent) {
        if (intent == null)
            return null;
        String deviceId = intent.getString(Key_DeviceId);
        String itemId = intent.getString(Key_ItemId);
        for (MediaNode node : savedNodes) {
            if (node.mediaData.id.equals(itemId) && node.deviceId.equals(deviceId)) {
                return node;
            }
        }
        return getFromId(deviceId, itemId);
    }

    /**
     * Besides writing the two ids, the node is pushed to the front of savedNodes. At ten entries
     * the oldest is dropped first: with ten saved, removeLast leaves nine and addFirst brings the
     * count back to ten. Saving the same node twice stores it twice, and lookups hit the newer
     * entry.
     */
    public void saveTo(Bundle intent) {
        if (intent == null) {
            return;
        }
        intent.putString(Key_DeviceId, this.deviceId);
        intent.putString(Key_ItemId, this.mediaData.id);

        if (savedNodes.size() >= 10)
            savedNodes.removeLast();
        savedNodes.addFirst(this);
    }

    /**
     * Intent variant with the same ten-entry rule as the Bundle overload.
     */
    public void saveTo(Intent intent) {
        if (intent == null) {
            return;
        }
        intent.putExtra(Key_DeviceId, this.deviceId);
        intent.putExtra(Key_ItemId, this.mediaData.id);

        if (savedNodes.size() >= 10)
            savedNodes.removeLast();
        savedNodes.addFirst(this);
    }

    /**
     * Removes both id extras so that the intent no longer points at a node.
     */
    public static void emptyIntent(Intent intent) {
        intent.removeExtra(Key_DeviceId);
        intent.removeExtra(Key_ItemId);
    }

    public MediaNode(String deviceId, MediaItem mediaData) {
        this.deviceId = deviceId;
        this.mediaData = mediaData;
    }

    public MediaNode(String deviceId, MediaItem mediaData, boolean isMusic) {
        this.deviceId = deviceId;
        this.mediaData = mediaData;
        this.isMusic = isMusic;
    }

    /**
     * Infers more pages from a full last page. With maxResults 30, 60 children give true, 45 give
     * false, and an empty list gives false.
     */
    public boolean hasMore() {
        return children.size() == 0 ? false : (children.size() % maxResults == 0);
    }

    /**
     * isLoaded is set only by a successful delivery in doCallback or doLoadMoreCallback, and only
     * reload clears it. isLoading blocks overlapping requests and is cleared on the main thread
     * when a result is delivered.
     */
    public boolean isLoaded = false;
    public boolean isLoading = false;

    /**
     * Case-insensitive match on a fixed device id. getMediaNodeChildren compares the same literal
     * with case-sensitive equals.
     */
    public boolean isLocal() {
        if(deviceId != null){
            return deviceId.equalsIgnoreCase("LocalGallary");
        }
        return false;
    }

    /**
     * The browser may be null if the device is gone; the DeviceManager check receives it as is.
     */
    public boolean isMediahome() {
        IBrowsing browser = DeviceManager.getBrowser(deviceId);
        return DeviceManager.isMediaHome(browser);
    }

    public boolean isThirdPartyMediaServer(){
        IBrowsing browser = DeviceManager.getBrowser(deviceId);
        return DeviceManager.isThirdPartyMediaServer(browser);
    }

    public boolean isSmbServer(){
        IBrowsing browser = DeviceManager.getBrowser(deviceId);
        return DeviceManager.isSmbServer(browser);
    }

    public boolean isVideoAudio() {
        return this.mediaData.type == ItemType.VideoItem || this.mediaData.type == ItemType.AudioItem;
    }

    public boolean isVideo() {
        return this.mediaData.type == ItemType.VideoItem;
    }

    public boolean isAudio() {
        return this.mediaData.type == ItemType.AudioItem;
    }

    public boolean isImage() {
        return this.mediaData.type == ItemType.ImageItem;
    }

    public boolean isContainer() {
        return this.mediaData.type == ItemType.Container;
    }

    /**
     * Both null and empty URLs count as having no media.
     */
    public boolean hasValidMedia() {
        return this.mediaData.mediaUrl != null && !this.mediaData.mediaUrl.isEmpty();
    }

    // A node is selectable when it has at least one non-container child.
    public boolean isSelectable() {
        if (getChildrenCount() > 0) {
            for (MediaNode child : this.children) {
                if (!child.isContainer()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Music nodes always use a list view, as do nodes whose class is folder or PersonGroup,
     * ignoring case.
     */
    public boolean isListview() {
        if (isMusic) {
            return true;
        }
        if (this.mediaData.clazz != null && (this.mediaData.clazz.equalsIgnoreCase("folder") || this.mediaData.clazz.equalsIgnoreCase("PersonGroup"))) {
            return true;
        }
        return false;
    }

    public boolean isFolder() {
        if (this.mediaData.clazz != null && (this.mediaData.clazz.equalsIgnoreCase("folder"))) {
            return true;
        }
        return false;
    }

    /**
     * True for a class of "timeline", or for a container whose title equals the localized Timeline
     * string. Both checks run only when clazz is non-null.
     */
    public boolean isHeaderGridview() {
        if (this.mediaData.clazz != null) {
            if (this.mediaData.clazz.equalsIgnoreCase("timeline")) {
                return true;
            }
            if (this.isContainer() && this.mediaData.title.equalsIgnoreCase(MainApplication.getInstance().getString(R.string.Timeline))) {
                return true;
            }
        }
        return false;
    }

    public boolean isSlideShow() {
        if (this.mediaData.clazz != null && this.mediaData.clazz.equalsIgnoreCase("SlideShows")) {
            return true;
        }
        return false;
    }

    public boolean isFace() {
        if (this.mediaData.clazz != null && this.mediaData.clazz.equalsIgnoreCase("face")) {
            return true;
        }
        return false;
    }

    public boolean isPlace() {
        if (this.mediaData.clazz != null && this.mediaData.clazz.equalsIgnoreCase("places")) {
            return true;
        }
        return false;
    }

    public boolean isPhotos() {
        if (this.mediaData.clazz != null && this.mediaData.clazz.equalsIgnoreCase("photos")) {
            return true;
        }
        return false;
    }

    public boolean isVideos() {
        if (this.mediaData.clazz != null && this.mediaData.clazz.equalsIgnoreCase("videos")) {
            return true;
        }
        return false;
    }

    public boolean isMovies() {
        if (this.mediaData.clazz != null && this.mediaData.clazz.equalsIgnoreCase("movies")) {
            return true;
        }
        return false;
    }

    public boolean isTVShows() {
        if (this.mediaData.clazz != null && this.mediaData.clazz.equalsIgnoreCase("tvShows")) {
            return true;
        }
        return false;
    }

    public boolean isMusics() {
        if (this.mediaData.clazz != null && this.mediaData.clazz.equalsIgnoreCase("Music")) {
            return true;
        }
        return false;
    }

    public boolean isPhotosVideos() {
        if (this.mediaData.clazz != null && this.mediaData.clazz.equalsIgnoreCase("photosvideos")) {
            return true;
        }
        return false;
    }

    /**
     * Rules are checked in order and the first match wins. A null class always gives Media.
     * Timeline needs both isHeaderGridview and a MediaHome device, so a "timeline" class on
     * another server falls through to the later checks and, unless extraInfo is "photos" on a
     * container, ends as Media. Both "albums" and "smartalbums" map to Album. AITags comes from
     * extraInfo, which getMediaNodeChildren sets to "photos" for photo containers nested in a
     * photo container.
     */
    public ShowType getShowType() {

        if (this.mediaData.clazz != null) {
            if (isHeaderGridview() && isMediahome()) {
                return ShowType.Timeline;
            }
            if (this.mediaData.clazz.equalsIgnoreCase("face")) {
                return ShowType.Face;
            }
            if (this.mediaData.clazz.equalsIgnoreCase("places")) {
                return ShowType.Place;
            }
            if (this.mediaData.clazz.equalsIgnoreCase("marked")) {
                return ShowType.Marked;
            }
            if (this.mediaData.clazz.equalsIgnoreCase("rated")) {
                return ShowType.Rated;
            }
            if (this.mediaData.clazz.equalsIgnoreCase("albums") || this.mediaData.clazz.equalsIgnoreCase("smartalbums")) {
                return ShowType.Album;
            }
            if (this.mediaData.clazz.equalsIgnoreCase("artists") ) {
                return ShowType.Artist;
            }
            if (this.mediaData.clazz.equalsIgnoreCase("genres") ) {
                return ShowType.Genre;
            }
            if (this.mediaData.clazz.equalsIgnoreCase("folder") || this.mediaData.clazz.equalsIgnoreCase("storageFolder")) {
                return ShowType.Folder;
            }
            if (this.mediaData.clazz.equalsIgnoreCase("PersonGroup") ) {
                return ShowType.PersonGroup;
            }
            if (this.mediaData.extraInfo.equalsIgnoreCase("photos") && this.isContainer()) {
                return ShowType.AITags;
            }
        }
        return ShowType.Media;
    }

    /**
     * Returns an empty string rather than null when the device's browser is no longer available.
     */
    public String getDeviceName() {
        IBrowsing browsing = DeviceManager.getBrowser(deviceId);
        String strDeviceName;
        if (browsing != null) {
            strDeviceName = browsing.getName();
        } else {
            strDeviceName = "";
        }

        return strDeviceName;
    }

    /**
     * Same fallback as getDeviceName, giving an empty string when there is no browser.
     */
    public String getModelName() {
        IBrowsing browsing = DeviceManager.getBrowser(deviceId);
        String strModelName;
        if (browsing != null) {
            strModelName = browsing.getModelName();
        } else {
            strModelName = "";
        }

        return strModelName;
    }

    /**
     * Never returns null; a missing URL becomes an empty string.
     */
    public String getMediaUrl() {
        String strMediaUrl = this.mediaData.mediaUrl;
        if (strMediaUrl == null) {
            strMediaUrl = "";
        }

        return strMediaUrl;
    }

    /**
     * Children stay null until the first delivery, so a node that was never loaded counts zero.
     */
    public int getChildrenCount() {
        return children != null ? children.size() : 0;
    }

    /**
     * Receives the outcome of one request on the mainHandler thread. onFailed is a no-op unless
     * overridden, and the callback is cleared after it runs once.
     */
    public abstract static class LoadedCallback {
        public void onFailed(Exception ex) {
        }

        public abstract void onLoaded(MediaNode node);
    }

    /**
     * Holds only the latest request's callback. doCallback reads this field when a result arrives,
     * so a request still in flight reports to whichever callback was set last.
     */
    protected LoadedCallback callback;


    public void reload() {

    }

    /**
     * cancelAll stops every pending request on the device browser, not just this node's. The
     * request then starts from index 0. If the node is already loaded, browser reports at once
     * without changing children.
     */
    public void load(LoadedCallback cb) {
        cancel();
        this.callback = cb;
        browser(0);
    }

    public void cancel() {
        IBrowsing browsing = DeviceManager.getBrowser(deviceId);
        if (browsing != null) {
            browsing.cancelAll();
        }
    }

    /**
     * Clears both flags so that browser(0) always issues a new request, even if the node is loaded
     * or a request is outstanding. The result replaces children.
     */
    public void reload(LoadedCallback cb) {
        isLoaded = false;
        isLoading = false;
        this.callback = cb;
        browser(0);
    }

    /**
     * Continues from the current child count. For example, with 30 children it requests items 30
     * to 59, and the results are appended rather than replacing the list.
     */
    public void loadMore(LoadedCallback cb) {
        this.callback = cb;
        browserMore(children.size());
    }

    /**
     * Has three outcomes. First, if the node is loaded and the request is for the first page, or
     * if the device has no browser, onLoaded is called without new children. Second, if a request
     * is already in flight, nothing new is sent and that request's result goes to the callback
     * just stored. Third, otherwise a request starts. retryCount is reset so that each request
     * gets retryTimes retries in failure.
     */
    private void browser(int index) {
        IBrowsing browsing = DeviceManager.getBrowser(deviceId);
        if ((isLoaded && index == 0) || browsing == null) {
            doCallback(false, null, null);
        } else if (!isLoading) {
            isLoading = true;
            retryCount = 0;
            browsing.browser(this.mediaData, index, maxResults, this);
        }
    }

    /**
     * Same guard as browser, but results go through a one-off callback. failure on this node is
     * not used here, so a failed page is reported at once without a retry.
     */
    private void browserMore(int index) {
        IBrowsing browsing = DeviceManager.getBrowser(deviceId);
        if ((isLoaded && index == 0) || browsing == null) {
            doCallback(false, null, null);
        } else if (!isLoading) {
            isLoading = true;
            retryCount = 0;
            // A separate callback is used so that received pages are appended via
            // doLoadMoreCallback rather than replacing children. Its failure is reported through
            // doCallback, which clears isLoading and keeps the current children.
            browsing.browser(this.mediaData, index, maxResults, new BrowsingCallback() {

                @Override
                public void received(MediaItem parent, long start, List<MediaItem> items) {
                    List<MediaNode> childrenAdd = getMediaNodeChildren(parent, items);
                    doLoadMoreCallback(true,childrenAdd);
                }

                @Override
                public void failure(MediaItem parent, long start, Exception ex) {
                    doCallback(false, null, ex);
                }

                // Local container deliveries are ignored for paged loading.
                @Override
                public void received(LocalMediaModel.MediaContainer container,String searchKeyword) {
                }

                @Override
                public void refreshed(LocalMediaModel.MediaContainer container, String searchKeyword) {
                }
            });
        }
    }

    /**
     * Reports a fixed target size to the image loader: one third of the application's image width
     * for both sides. For example, a width of 1080 gives 360 x 360, whatever the view's own layout
     * size.
     */
    public class myImageViewAware extends ImageViewAware {
        public myImageViewAware(ImageView imageView) {
            super(imageView);
        }

        @Override
        public int getWidth() {
            return MainApplication.getInstance().getImageWidth()/3;
        }

        @Override
        public int getHeight() {
            return MainApplication.getInstance().getImageWidth()/3;
        }
    }
    /**
     * Options are chosen in order. Audio or music comes first, then the Movie and TV source types
     * (TV splits containers from items), then slide shows and the photo source types, then the
     * video source types, and finally any video item. For example, a video under
     * mediaItemsRootSourceType_Movie gets movieOptions because that check comes before isVideo.
     * The image source is the item's own thumbnail, then for containers the first child's
     * thumbnail, and otherwise a type-specific fallback.
     */
    public void setThumbnail(final ImageView imageView, MediaItemsRootSourceType type) {
        DisplayImageOptions options=MainApplication.getInstance().options;
        if(isAudio() || isMusic) {
            options = MainApplication.getInstance().musicOptions;
        }else if(type == MediaItemsRootSourceType.mediaItemsRootSourceType_Movie){
            options = MainApplication.getInstance().movieOptions;
        }else if(type == MediaItemsRootSourceType.mediaItemsRootSourceType_TV){
            if(isContainer()) {
                options = MainApplication.getInstance().tvOptionsContainer;
            }else{
                options = MainApplication.getInstance().tvOptions;
            }
        }else if(isSlideShow() || type == MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Local || type == MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_MediaHome || type == MediaItemsRootSourceType.mediaItemsRootSourceType_Photo_Video_MediaHome){
            options = MainApplication.getInstance().photoOptions;
        }else if(type == MediaItemsRootSourceType.mediaItemsRootSourceType_Video_Local || type == MediaItemsRootSourceType.mediaItemsRootSourceType_Video_MeidaHome){
            options = MainApplication.getInstance().videoOptions;
        }else if(isVideo()) {
            options = MainApplication.getInstance().videoOptions;
        }

        if (this.mediaData.thumbnailUrl != null && !this.mediaData.thumbnailUrl.isEmpty()) {
            // The loader decodes for myImageViewAware's fixed square size rather than the view's
            // size.
            ImageLoader.getInstance().displayImage(this.mediaData.thumbnailUrl, new myImageViewAware(imageView), options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // Rotation is applied only after the bitmap arrives. The return below skips
                    // the final setRotation for this path.
                    imageView.setRotation(mediaData.orientation);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
            return;
        } else if (this.isContainer()) {

            // Only the first child is tried. A container whose first child has no thumbnail goes
            // to the else branch even if later children have one.
            if (this.getChildrenCount() > 0 && children.get(0).mediaData.thumbnailUrl != null && !children.get(0).mediaData.thumbnailUrl.isEmpty()) {
                String thumbnail = children.get(0).mediaData.thumbnailUrl;
                ImageLoader.getInstance().displayImage(thumbnail, new myImageViewAware(imageView), options);
            } else {
                // Displaying an empty URI makes the loader show the options' empty-URI image, so
                // the view no longer shows whatever it held before.
                ImageLoader.getInstance().displayImage("", new myImageViewAware(imageView), options);
                if (!isLoaded) {
                    // Container key resolved by the image loader into a thumbnail of the container's content
                    final String url = "container" + "::" + this.deviceId + "::" + this.mediaData.id;
                    ImageLoader.getInstance().displayImage(url, new myImageViewAware(imageView), options);
                }
            }

        } else if (this.isImage()) {
            // No options are passed, so the loader's default display options apply instead of the
            // ones chosen above.
            ImageLoader.getInstance().displayImage(this.mediaData.mediaUrl, new myImageViewAware(imageView));
        } else if (this.isAudio()) {
            // Audio and video items without a thumbnail URL get fixed drawables. Any other item
            // type leaves the view unchanged apart from rotation.
            imageView.setImageResource(R.drawable.tableview_default_music);
        } else if (this.isVideo()) {
            imageView.setImageResource(R.drawable.tableview_default_video);
        }

        // Reached by every branch except the thumbnail URL branch, which returned early.
        imageView.setRotation(mediaData.orientation);
    }


    /**
     * OTG containers are used as delivered. Otherwise the refreshed tree is searched for the
     * sub-container matching this node's mediaUrl. If none matches, received gets null and, when a
     * callback is pending, the node's children become an empty list.
     */
    @Override
    public void refreshed(LocalMediaModel.MediaContainer container, String searchKeyword) {
        if (container != null) {
            if(container.fromOTGStorage) {
                received(container, searchKeyword);
            }else{
                received(findContainer(container), searchKeyword);
            }
        }
    }

    /**
     * Depth-first pre-order search: each sub-container's URL is compared, ignoring case, before
     * its own subtree is searched. The first match wins, and null is returned when nothing matches
     * or when this node's mediaUrl is null.
     */
    private LocalMediaModel.MediaContainer findContainer(LocalMediaModel.MediaContainer container){
        LocalMediaModel.MediaContainer childContainer = null;
        if(container != null && container.subContainers != null){
            for(LocalMediaModel.MediaContainer subContainer:container.subContainers){
                if(subContainer.mediaUrl!=null && subContainer.mediaUrl.equalsIgnoreCase(this.mediaData.mediaUrl)){
                    return subContainer;
                }
                childContainer = findContainer(subContainer);
                if(childContainer != null){
                    return childContainer;
                }
            }
        }
        return childContainer;
    }

    /**
     * Builds the whole subtree at once rather than page by page: sub-containers first, each filled
     * recursively by construct, then the items. Sub-container nodes get searchKeyword as their id,
     * and this is written into the shared container object itself; item nodes keep their own ids.
     * Delivery goes through doCallback with loaded set to true, so children is replaced and
     * isLoaded is set.
     */
    @Override
    public void received(LocalMediaModel.MediaContainer container,String searchKeyword) {
        this.browser4Folder = true;
        List<MediaNode> childrenAdd = new ArrayList<MediaNode>();
        if(container != null) {
            this.rootPath = container.rootPath;
            this.fromOTGStorage = container.fromOTGStorage;
            if (container != null) {
                if (container.subContainers != null) {
                    for (LocalMediaModel.MediaContainer subContainer : container.subContainers) {
                        MediaNode child = new MediaNode(deviceId, subContainer, false);
                        child.mediaData.id = searchKeyword;
                        child.setBrowser4Folder(true);
                        child.setFromOTGStorage(subContainer.fromOTGStorage);
                        child.setRootPath(subContainer.rootPath);
                        construct(subContainer,child,searchKeyword);
                        childrenAdd.add(child);
                    }
                }

                if(container.subItems != null){
                    for (MediaItem subItem : container.subItems) {
                        MediaNode child = new MediaNode(deviceId, subItem, false);
                        child.setBrowser4Folder(true);
                        child.setFromOTGStorage(subItem.fromOTGStorage);
                        child.setRootPath(subItem.rootPath);
                        childrenAdd.add(child);
                    }
                }
            }
        }
        doCallback(true, childrenAdd, null);
    }

    /**
     * Recursively assigns child.children directly without going through a callback. Nested nodes
     * therefore arrive with their subtree filled, but their own isLoaded flag stays false. The
     * order and the id rule match received.
     */
    private void construct(LocalMediaModel.MediaContainer dirContainer,MediaNode child,String searchKeyword){
        List<MediaNode> childrenAdd = new ArrayList<MediaNode>();
        if(dirContainer.subContainers != null){
            for(LocalMediaModel.MediaContainer subContainer:dirContainer.subContainers){
                MediaNode node = new MediaNode(deviceId, subContainer, false);
                node.mediaData.id = searchKeyword;
                node.setBrowser4Folder(true);
                node.setFromOTGStorage(subContainer.fromOTGStorage);
                node.setRootPath(subContainer.rootPath);
                construct(subContainer,node,searchKeyword);
                childrenAdd.add(node);
            }
        }
        if(dirContainer.subItems != null){
            for(MediaItem subItem:dirContainer.subItems) {
                MediaNode node = new MediaNode(deviceId, subItem, false);
                node.setBrowser4Folder(true);
                node.setFromOTGStorage(subItem.fromOTGStorage);
                node.setRootPath(subItem.rootPath);
                childrenAdd.add(node);
            }
        }
        child.children = childrenAdd;
    }

    @Override
    public void received(MediaItem parent, long start, List<MediaItem> items) {
        doCallback(true, getMediaNodeChildren(parent, items), null);
    }

    /**
     * Turns raw items into child nodes, changing each MediaItem in place. Trace for a node of
     * class "photos" with a child container of class "photos": extraInfo becomes "photos", then
     * the matching class is cleared to an empty string, so getShowType on the child returns
     * AITags. An empty class on the parent spreads as an empty class to every child. Under a slide
     * show, each child takes the "SlideShows" class, so isSlideShow holds for it in setThumbnail.
     */
    private List<MediaNode> getMediaNodeChildren(MediaItem parent, List<MediaItem> items){

        List<MediaNode> childrenAdd = new ArrayList<MediaNode>();
        if (items != null) {
            for (MediaItem item : items) {
                // An item counts as music if its own class is "Music", ignoring case; the isMusic
                // check below makes it music anyway when this node is music.
                boolean itemIsMusic = item.clazz != null && item.clazz.equalsIgnoreCase("Music") ? true : false;

                if (isMusic) {
                    itemIsMusic = true;
                }
                if(item.type == ItemType.Container && item.clazz != null && item.clazz.equalsIgnoreCase("photos") &&
                        parent.type == ItemType.Container && parent.clazz != null && parent.clazz.equalsIgnoreCase("photos") ){
                    item.extraInfo = item.clazz;
                }
                // A repeated class is dropped unless it is "folder", so folder children keep their
                // folder behaviour.
                if(item.clazz != null && !item.clazz.equalsIgnoreCase("folder") && item.clazz.equals(this.mediaData.clazz)){
                    item.clazz = "";
                }
                if(parent.clazz != null && parent.clazz.isEmpty()){
                    item.clazz = "";
                }
                if (this.isSlideShow()){
                    item.clazz = this.mediaData.clazz;
                }

                // For the local gallery, known container classes get localized titles in place of
                // the titles supplied with the items.
                if("LocalGallary".equals(deviceId) && item.type == ItemType.Container && item.clazz != null){
                    if(item.clazz.equalsIgnoreCase("videos")){
                        item.title = MainApplication.getInstance().getString(R.string.Videos);
                    }else if(item.clazz.equalsIgnoreCase("photos")){
                        item.title = MainApplication.getInstance().getString(R.string.Photos);
                    }else if(item.clazz.equalsIgnoreCase("music")){
                        item.title = MainApplication.getInstance().getString(R.string.Music);
                    }else if(item.clazz.equalsIgnoreCase("albums")){
                        item.title = MainApplication.getInstance().getString(R.string.Album);
                    }else if(item.clazz.equalsIgnoreCase("artists")){
                        item.title = MainApplication.getInstance().getString(R.string.Artist);
                    }else if(item.clazz.equalsIgnoreCase("genres")){
                        item.title = MainApplication.getInstance().getString(R.string.Genres);
                    }else if(item.clazz.equalsIgnoreCase("songs")){
                        item.title = MainApplication.getInstance().getString(R.string.Songs);
                    }
                }
                MediaNode node = new MediaNode(deviceId, item, itemIsMusic);

                if (node.isContainer()){
                    // The synthetic container key that setThumbnail asks for is removed from the
                    // memory and disk caches after each browse, so a container thumbnail is built
                    // again.
                    final String url = "container" + "::" + node.deviceId + "::" + node.mediaData.id;
                    MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
                    DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
                }

                // Drop cached images of an item whose date changed since the last load
                if(children != null && children.size() > 0){
                    for(MediaNode oldNode:children){
                        // Old and new nodes are matched by device id and item id among the current
                        // children, and only the first match is examined. A null date on the new
                        // item counts as a change, because equals(null) is false.
                        if(oldNode.deviceId != null && oldNode.mediaData != null && oldNode.mediaData.id != null && oldNode.mediaData.date != null) {
                            if (!oldNode.mediaData.date.equals(node.mediaData.date) && oldNode.deviceId.equals(node.deviceId) && oldNode.mediaData.id.equals(node.mediaData.id)) {
                                if(oldNode.mediaData.thumbnailUrl != null) {
                                    MemoryCacheUtils.removeFromCache(oldNode.mediaData.thumbnailUrl, ImageLoader.getInstance().getMemoryCache());
                                    DiskCacheUtils.removeFromCache(oldNode.mediaData.thumbnailUrl, ImageLoader.getInstance().getDiskCache());
                                }
                                if(oldNode.mediaData.mediaUrl != null) {
                                    MemoryCacheUtils.removeFromCache(oldNode.mediaData.mediaUrl, ImageLoader.getInstance().getMemoryCache());
                                    DiskCacheUtils.removeFromCache(oldNode.mediaData.mediaUrl, ImageLoader.getInstance().getDiskCache());
                                }
                                break;
                            }
                        }
                    }
                }

                childrenAdd.add(node);
            }
        }
        return childrenAdd;
    }

    /**
     * Retries the same parent and offset with this node as the receiver, after 1000 ms on
     * mainHandler. With retryTimes 1: on the first failure retryCount goes from 0 to 1 and a retry
     * is posted; on a second failure 1 < 1 is false, so onFailed gets the exception. If the
     * device's browser is gone when the retry runs, nothing is sent.
     */
    @Override
    public void failure(MediaItem item, long start, Exception ex) {
        if (retryCount < retryTimes) {
            retryCount++;
            MediaNode self = this;
            MediaItem parentItem = item;
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    IBrowsing browsing = DeviceManager.getBrowser(deviceId);
                    if (browsing != null) {
                        browsing.browser(parentItem, start, maxResults, self);
                    }
                }
            }, 1000);
        } else {
            doCallback(false, null, ex);
        }
    }

    private void clearCallback() {
        callback = null;
    }

    /**
     * The callback is read on the calling thread. When none is set nothing is posted, so children,
     * isLoaded and isLoading stay as they were. On mainHandler, isLoaded is only ever set to true
     * here, never reset. Children are replaced only when a list is given, and the presence of an
     * exception chooses between onFailed and onLoaded.
     */
    protected void doCallback(boolean loaded, List<MediaNode> childItems, Exception exception) {
        LoadedCallback runCallback = callback;
        if (runCallback != null) {
            MediaNode self = this;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    isLoading = false;
                    if (loaded) {
                        self.isLoaded = loaded;
                    }
                    if (childItems != null) {
                        self.children = childItems;
                    }
                    if (exception != null) {
                        runCallback.onFailed(exception);
                    } else {
                        runCallback.onLoaded(self);
                    }
                    clearCallback();
                }
            });
        }
    }

    /**
     * Like doCallback, but the page is appended to the existing children list, which the earlier
     * load has already set. onLoaded is always called.
     */
    protected void doLoadMoreCallback(boolean loaded, List<MediaNode> childItems) {
        LoadedCallback runCallback = callback;
        if (runCallback != null) {
            MediaNode self = this;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    isLoading = false;
                    if (loaded) {
                        self.isLoaded = loaded;
                    }
                    if (childItems != null) {
                        self.children.addAll(childItems);
                    }
                    runCallback.onLoaded(self);
                    clearCallback();
                }
            });
        }
    }

    /**
     * Checks only direct children, with a case-sensitive title match. Returns null when the node
     * has no children.
     */
    public MediaNode findChildFromTitle(String title){
        if(children != null){
            for(MediaNode node:children){
                if(node.mediaData.title.equals(title)){
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * The node itself counts as a match if its own id is equal.
     */
    public MediaNode findChild(String id) {
        return findChild(id, this);
    }

    /**
     * All direct children are compared before any grandchild. Then each child's subtree is
     * searched in list order, and the first match wins. Children with empty or null lists are
     * skipped without recursing.
     */
    private MediaNode findChild(String id, MediaNode root) {
        if (root.mediaData.id.equals(id)) {
            return root;
        }
        if(root.children != null){

            for(MediaNode child:root.children){
                if(child.mediaData.id.equals(id)){
                    return child;
                }
            }
            for(MediaNode child:root.children){
                if(child.children != null && child.children.size() > 0){
                    MediaNode found = findChild(id, child);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Identity is the pair of item id and device id. A node whose id is null equals only itself.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaNode mediaNode = (MediaNode) o;
        if (mediaData.id == null)
            return false;
        return mediaData.id.equals(mediaNode.mediaData.id) && deviceId.equals(mediaNode.deviceId);
    }

    /**
     * Public and static, so it has to be assigned from outside this class before loading. Result
     * delivery and retries post to it.
     */
    public static Handler mainHandler;
    /**
     * Page size for each browse request, and the divisor used by hasMore.
     */
    protected int maxResults = 30;
    protected int retryCount = 0;
    /**
     * Number of retries allowed per request; it is shared by every node.
     */
    protected static int retryTimes = 1;
    /**
     * Null until the first delivery, or until construct fills it.
     */
    public List<MediaNode> children;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mediaData, flags);
        dest.writeString(deviceId);
        dest.writeInt(isLoaded ? 1 : 0);
        dest.writeInt(isLoading ? 1 : 0);
        dest.writeList(children);
        dest.writeInt(retryCount);
    }

    /**
     * Builds a new node that is separate from the instances held in nodes and savedNodes. Its
     * children is always a non-null list, even if nothing was written.
     */
    public static final Creator<MediaNode> CREATOR = new Creator<MediaNode>() {
        @Override
        public MediaNode[] newArray(int size) {
            return new MediaNode[size];
        }

        @Override
        public MediaNode createFromParcel(Parcel source) {
            MediaItem mediaItem = source.readParcelable(MediaItem.class.getClassLoader());
            String deviceId = source.readString();
            MediaNode mNode = new MediaNode(deviceId, mediaItem);

            // Any positive int reads as true, matching the 1 and 0 that writeToParcel writes.
            mNode.isLoaded        = (source.readInt() > 0);
            mNode.isLoading       = (source.readInt() > 0);
            mNode.children        = new ArrayList<>();
            source.readList(mNode.children, MediaNode.class.getClassLoader());

            return mNode;
        }
    };
}
