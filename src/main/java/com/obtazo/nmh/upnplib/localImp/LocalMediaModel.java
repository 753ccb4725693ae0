/*
 * Builds an in-memory tree of media containers for browsing local media: a root with nine fixed
 * children for the library video, audio and image lists, the device image, video and audio trees,
 * and their refresh variants. Library items are appended flat to their list. Device items are
 * filed under nested folder containers built from their path relative to the storage root that
 * LocalMediaSourceManager selects. addOTGFile adds one entry at a time, as a folder or typed item,
 * directly under a chosen container, reading thumbnails, duration and size from the file. Lookups
 * by id go through getMediaContainer, and child lists are created lazily on first use.
 */
package com.obtazo.nmh.upnplib.localImp;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.obtazo.nmh.streamingapp.Storage.LocalStorageManager;
import com.obtazo.nmh.streamingapp.Utility.FileUtils;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

public class LocalMediaModel {
    /**
     * Root ID
     */
    public static final String RootID = "0";
    /**
     * Media Container ID
     */
    public static final String VideoID = "1";
    public static final String AudioID = "2";
    public static final String ImageID = "3";

    /**
     * Timeline Media Container ID
     */
    public static final String Timeline_ImageGroupByDate = "Timeline_ImageGroupByDate_";
    public static final String Timeline_VideoGroupByDate = "Timeline_VideoGroupByDate_";
    public static final String Timeline_LocalImageID = "4";
    public static final String Timeline_LocalVideoID = "5";

    /**
     * Music Model ID
     */
    public static final String Music_GroupByAlbum = "Music_GroupByAlbum_";
    public static final String Music_GroupByAlbum_ID = "6";
    public static final String Music_GroupByArtist = "Music_GroupByArtist_";
    public static final String Music_GroupByArtist_ID = "7";
    public static final String Music_GroupByGenre = "Music_GroupByGenre_";
    public static final String Music_GroupByGenre_ID = "8";
    public static final String Music_GroupByTitle_ID = "9";
    public static final String Music_Unknown = "Unknown";
    public static final String Music_NotExistTime = "0001-01";

    /**
     * Container ID for local storage device
     */
    public static final String Local_Storage_Image = "10";
    public static final String Local_Storage_Video = "11";
    public static final String Local_Storage_Audio = "12";
    public static final String Local_Storage_Image_Refresh = "13";
    public static final String Local_Storage_Video_Refresh = "14";
    public static final String Local_Storage_Audio_Refresh = "15";

    /**
     * Both counters are static, so ids keep rising across every LocalMediaModel instance rather
     * than restarting per model.
     */
    private static int itemId = 100000;
    private static int containerId = 1000;
    /**
     * Root of the tree; every lookup through getMediaContainer starts here.
     */
    private MediaContainer localMedia;

    /**
     * The nine children use the two-argument constructor, so their subContainers and subItems
     * start null. Capacity 3 is only an initial size; the list grows to hold all nine.
     */
    public LocalMediaModel() {
        localMedia = new MediaContainer(RootID, "Root");
        localMedia.subContainers = new ArrayList<>(3);
        localMedia.subContainers.add(new MediaContainer(VideoID, "Video"));
        localMedia.subContainers.add(new MediaContainer(AudioID, "Audio"));
        localMedia.subContainers.add(new MediaContainer(ImageID, "Image"));

        localMedia.subContainers.add(new MediaContainer(Local_Storage_Image, "Device Image"));
        localMedia.subContainers.add(new MediaContainer(Local_Storage_Video, "Device Video"));
        localMedia.subContainers.add(new MediaContainer(Local_Storage_Audio, "Device Audio"));
        localMedia.subContainers.add(new MediaContainer(Local_Storage_Image_Refresh, "Device Refresh Image"));
        localMedia.subContainers.add(new MediaContainer(Local_Storage_Video_Refresh, "Device Refresh Video"));
        localMedia.subContainers.add(new MediaContainer(Local_Storage_Audio_Refresh, "Device Refresh Audio"));
    }

    /**
     * The library containers are direct children of the root, so the lookup finds them without a
     * null check; items are appended in call order with no duplicate check.
     */
    public void addVideoItem(MediaItem mediaItem) {
        MediaContainer container = getMediaContainer(VideoID);
        if(container.subItems == null)
            container.subItems = new ArrayList<>();
        container.subItems.add(mediaItem);
    }

    public void addAudioItem(MediaItem mediaItem) {
        MediaContainer container = getMediaContainer(AudioID);
        if(container.subItems == null)
            container.subItems = new ArrayList<>();
        container.subItems.add(mediaItem);
    }

    public void addImageItem(MediaItem mediaItem) {
        MediaContainer container = getMediaContainer(ImageID);
        if(container.subItems == null)
            container.subItems = new ArrayList<>();
        container.subItems.add(mediaItem);
    }

    /**
     * Each device and refresh adder differs only in the container id it hands to
     * addDeviceItemsInternal.
     */
    public void addDeviceImageItem(MediaItem mediaItem) {
        addDeviceItemsInternal(mediaItem, Local_Storage_Image);
    }

    public void addDeviceRefreshImageItem(MediaItem mediaItem) {
        addDeviceItemsInternal(mediaItem, Local_Storage_Image_Refresh);
    }

    public void addDeviceVideoItem(MediaItem mediaItem) {
        addDeviceItemsInternal(mediaItem, Local_Storage_Video);
    }

    public void addDeviceRefreshVideoItem(MediaItem mediaItem) {
        addDeviceItemsInternal(mediaItem, Local_Storage_Video_Refresh);
    }

    public void addDeviceAudioItem(MediaItem mediaItem) {
        addDeviceItemsInternal(mediaItem, Local_Storage_Audio);
    }

    public void addDeviceRefreshAudioItem(MediaItem mediaItem) {
        addDeviceItemsInternal(mediaItem, Local_Storage_Audio_Refresh);
    }

    /**
     * Files the item into the folder tree of the container named by type, using its path relative
     * to the active storage root. Items whose mediaUrl is null or does not contain that root are
     * dropped without notice.
     */
    private void addDeviceItemsInternal(MediaItem mediaItem, String type) {
        MediaContainer container = getMediaContainer(type);
        if(container == null)
            return;

        if(container.subItems == null)
            container.subItems = new ArrayList<MediaItem>();

        // The root is the current SD card path when the source is the SD card, otherwise the
        // internal directory from LocalStorageManager.
        String currentPath = LocalMediaSourceManager.getInst().isSDCard() ? LocalMediaSourceManager.getInst().getCurrentSDCardPath()
                : LocalStorageManager.getInst().getInternalDirectory();

        String media = mediaItem.mediaUrl;
        if(media != null) {
            String relativePath = media;
            // Splitting on root plus slash leaves the remainder in the second element. Example:
            // root /storage/emulated/0 and url /storage/emulated/0/DCIM/Camera/a.jpg give temp[1]
            // DCIM/Camera/a.jpg and paths [DCIM, Camera, a.jpg], so handle puts a.jpg in a Camera
            // folder inside a DCIM folder.
            String[] temp = media.split(currentPath + "/");
            if(temp != null && temp.length > 1) {
                relativePath = temp[1];
                String[] paths = relativePath.split("/");
                if(paths.length > 0)
                    handle(container, paths, mediaItem, null);
            }
        }
    }

    /**
     * Adds one file or directory under the SD card path as a direct child of the container named
     * by type, without building nested folders. Nothing is added when the file is missing, the
     * container is not found, the SD card path is null, or the file lies outside that path.
     */
    public void addOTGFile(File file, String type, ItemType itemType, Context context) {
        if(file == null || !file.exists())
            return;

        MediaContainer container = getMediaContainer(type);
        if(container == null)
            return;

        if(container.subItems == null)
            container.subItems = new ArrayList<MediaItem>();

        if(container.subContainers == null)
            container.subContainers = new ArrayList<MediaContainer>();

            String currentPath = LocalMediaSourceManager.getInst().getCurrentSDCardPath();
            if(currentPath == null)
                return;
        String media = file.getPath();
        String[] mediaUrl = media.split(currentPath + "/");
        if(mediaUrl != null && mediaUrl.length > 1) {
            String relativePath = mediaUrl[1];
            String[] temp = mediaUrl[1].split("/");
            // A single segment, such as Music for a file directly under the card root, sets
            // rootPath on the container.
            if(temp.length == 1)
                container.rootPath = true;
            container.fromOTGStorage = true;
            MediaItem mItem = null;

            if(file.isDirectory()) {
                MediaContainer folder = new MediaContainer("", "folder", ItemType.Container, "folder");
                folder.mediaUrl = "file://" + file.getAbsolutePath();
                folder.relativePath = relativePath;
                folder.title = file.getName();
                folder.fromOTGStorage = true;
                container.subContainers.add(folder);

            } else {
                // A file becomes an item only when its detected type matches itemType; a file
                // detected as IMAGE but passed with ItemType.VideoItem is skipped, leaving mItem
                // null.
                FileUtils.FileType fileType = FileUtils.FileType.getFileType(file.getPath());
                if (fileType == FileUtils.FileType.IMAGE) {
                    if(itemType == ItemType.ImageItem) {
                        mItem = new MediaItem(getUniqueItemId(), file.getName(), ItemType.ImageItem);
                    }
                } else if(fileType == FileUtils.FileType.VIDEO) {
                    if(itemType == ItemType.VideoItem) {
                        mItem = new MediaItem(getUniqueItemId(), file.getName(), ItemType.VideoItem);
                        // The micro thumbnail is saved as a PNG in the cache dir and the bitmap is
                        // recycled right after, since only the saved file is kept.
                        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(media, MediaStore.Video.Thumbnails.MICRO_KIND);
                        if(bitmap != null) {
                            File thumbFile = savebitmap(file.getName(), context, bitmap);
                            if(thumbFile != null)
                                mItem.thumbnailUrl = "file://" + thumbFile.getAbsolutePath();
                            bitmap.recycle();
                        }

                        // Duration and size are read only for non-empty files.
                        if(file.length() > 0) {
                            getDuration(mItem, file.getAbsolutePath(), true);
                        }
                    }
                } else if(fileType == FileUtils.FileType.AUDIO) {
                    if(itemType == ItemType.AudioItem) {
                        mItem = new MediaItem(getUniqueItemId(), file.getName(), ItemType.AudioItem);
                        if (file.length() > 0) {
                            getDuration(mItem, file.getAbsolutePath(), false);
                        }
                    }
                }

                // Fields common to all three kinds are filled here; only matched items reach
                // subItems.
                if (mItem != null) {
                    mItem.mimeType = FileUtils.getMimeType(file.getPath());
                    mItem.mediaUrl = "file://" + file.getAbsolutePath();
                    mItem.relativePath = relativePath;
                    mItem.fromOTGStorage = true;
                    container.subItems.add(mItem);
                }
            }
        }
    }

    /**
     * Fills duration and, for video, width and height, on a best-effort basis. Each block swallows
     * its own failure, so a missing duration does not stop the dimensions from being read. The
     * retriever is released before returning.
     */
    private void getDuration(MediaItem mItem, String absolutePath, boolean video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(absolutePath);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // METADATA_KEY_DURATION is in milliseconds; a missing value makes parseInt throw,
            // leaving duration unset.
            mItem.duration = CommonUtils.durationToString(Integer.parseInt(duration));
        } catch (Exception ex) {
        }

        try {
            if (video == true) {
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Width is stored before height is parsed, so a missing height still leaves width
                // set.
                mItem.width = Integer.parseInt(width);
                mItem.height = Integer.parseInt(height);
            }
        } catch (Exception ex) {
        }

        try {
            retriever.release();
        } catch (Exception ex) {
        }
    }

    /**
     * Writes the bitmap as a full-quality PNG named after the media file into the cache dir,
     * replacing an earlier file of that name. Write errors are only printed, and the File is
     * returned either way.
     */
    private File savebitmap(String name, Context context, Bitmap bmp) {
        String path = context.getCacheDir().getAbsolutePath();
        File file = new File(path, name + ".png");
        if(file.exists()) {
            file.delete();
            file = new File(path, name + ".png");
        }

        try {
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Places the item one path level per call: strings holds the segments still to place and
     * nextPath the folder path built so far. The last segment is the file name, so the item goes
     * into the current container; each earlier segment selects or creates a child folder.
     */
    private void handle(MediaContainer localContainer, String[] strings, MediaItem mediaItem, String nextPath) {
        if(strings.length == 0)
            return;

        if(strings.length == 1) {
            if(localContainer.subItems == null)
                localContainer.subItems = new ArrayList<>();
            localContainer.subItems.add(mediaItem);
        } else {
            if(localContainer.subContainers == null)
                localContainer.subContainers = new ArrayList<MediaContainer>();
            MediaContainer tempContainer = null;
            Iterator<MediaContainer> it = localContainer.subContainers.iterator();
            while (it.hasNext()) {
                MediaContainer container = it.next();
                // Folders are matched by title ignoring case, so DCIM and dcim share one
                // container.
                if(container.title != null && container.title.equalsIgnoreCase(strings[0])) {
                    tempContainer = container;
                    break;
                }
            }

            // currentPath accumulates the relative folder path, DCIM at the first level and then
            // DCIM/Camera, and becomes a new folder's mediaUrl and relativePath.
            String currentPath = strings[0];
            if(nextPath != null)
                currentPath = nextPath + "/" + strings[0];
            if(tempContainer == null) {
                tempContainer = new MediaContainer("", "folder", ItemType.Container, "folder");
                tempContainer.title = strings[0];
                tempContainer.mediaUrl = currentPath;
                tempContainer.relativePath = currentPath;
                localContainer.subContainers.add(tempContainer);
            }
            handle(tempContainer, Arrays.copyOfRange(strings, 1, strings.length), mediaItem, currentPath);
        }
    }

    /**
     * Returns the live list held by the container, creating it if absent, so later adds show
     * through it and caller changes alter the model.
     */
    public Collection<MediaItem> getAllVideoItems() {
        MediaContainer container = getMediaContainer(VideoID);
        if(container.subItems == null)
            container.subItems = new ArrayList<MediaItem>();
        return container.subItems;
    }

    public Collection<MediaItem> getAllAudioItems() {
        MediaContainer container = getMediaContainer(AudioID);
        if(container.subItems == null)
            container.subItems = new ArrayList<MediaItem>();
        return container.subItems;
    }

    public Collection<MediaItem> getAllImageItems() {
        MediaContainer container = getMediaContainer(ImageID);
        if(container.subItems == null)
            container.subItems = new ArrayList<MediaItem>();
        return container.subItems;
    }

    /**
     * Ids are compared with equals; the fixed ids used by the adders are all direct children of
     * the root.
     */
    public MediaContainer getMediaContainer(String id) {
        return getMediaContainerInternal(localMedia, id);
    }

    /**
     * Checks the given container, then its direct children; null comes back when currentContainer
     * is null or nothing matches.
     */
    private MediaContainer getMediaContainerInternal(MediaContainer currentContainer, String id) {
        if(currentContainer != null) {
            if(currentContainer.id.equals(id))
                return currentContainer;

            for(MediaContainer mediaContainer : currentContainer.subContainers) {
                if(mediaContainer.id.equals(id))
                    return mediaContainer;
            }

            for(MediaContainer mediaContainer : currentContainer.subContainers) {
                if(mediaContainer.subContainers != null && mediaContainer.subContainers.size() > 0)
                    return getMediaContainerInternal(mediaContainer, id);
            }
        }
        return null;
    }

    /**
     * Post-increment returns the current value, so the first call in the process gives "100000"
     * and the next "100001".
     */
    public String getUniqueItemId() {
        return String.valueOf(itemId++);
    }

    private String getUniqueContainerId() {
        return String.valueOf(containerId++);
    }

    /**
     * A MediaItem that also holds child folders and items, both null until first needed. The
     * two-argument form sets id and title directly; the four-argument form passes item type and
     * base class on to MediaItem.
     */
    public class MediaContainer extends MediaItem {

        public ArrayList<MediaContainer> subContainers;
        public ArrayList<MediaItem> subItems;

        public MediaContainer(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public MediaContainer(String id, String title, ItemType itemType, String baseClass) {
            super(id, title, itemType, baseClass);
        }
    }
}
