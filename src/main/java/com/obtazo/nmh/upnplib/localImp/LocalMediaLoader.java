/*
 * Loads local media metadata from the Android MediaStore into a LocalMediaModel. It runs either as
 * a background task, whose string flags choose the media types and source, or through the public
 * static getVideos, getAudios and getImages calls. Each getter queries one media table and builds
 * a MediaItem per row. It files each item into the model's general and device lists according to
 * source and path, then fills thumbnail URLs, or for audio the genres and album art. When a
 * device-storage base path matches no MediaStore row, the folder's entries are added directly as
 * OTG files, which video and audio skip once the path counts as scanned.
 */
package com.obtazo.nmh.upnplib.localImp;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.obtazo.nmh.streamingapp.Storage.RemovableStorageManager;
import com.obtazo.nmh.streamingapp.Utility.FileUtils;
import com.obtazo.nmh.streamingapp.Utility.FolderShowType;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Each execution is one load: the model is created on the UI thread, filled in doInBackground and
 * delivered back on the UI thread.
 */
public class LocalMediaLoader extends AsyncTask<String, Integer, LocalMediaModel> {
    private Context context;
    private static Logger Log4j = Logger.getLogger(LocalMediaLoader.class);
    /**
     * Receiver of the finished model. onLoaded is called from onPostExecute, so a cancelled task
     * never reaches it, because AsyncTask then calls onCancelled instead.
     */
    public abstract static class LoaderCallback {
        public abstract void onLoaded(LocalMediaModel container);
    }
    /**
     * Model filled by this task. It stays null until onPreExecute runs, so doInBackground depends
     * on the task being started through execute().
     */
    private LocalMediaModel container;
    /**
     * May be null, in which case the loaded model is simply dropped.
     */
    private LoaderCallback callback;
    public LocalMediaLoader(Context context, LoaderCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected LocalMediaModel doInBackground(String... params) {
        // params[0] selects the work. The branches below are independent ifs, so any flag value
        // that matches none of them returns an empty model.
        String flag = params[0];

        // Flag "0" loads videos, audio and images from the library, while "1", "2" and "3" load
        // only one type each. Cancellation is checked before each load, not during one.
        if ((flag == "0" || flag == "1") && !isCancelled()) {
            LocalMediaLoader.getVideos(container, context, LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_Library, null,null);
        }

        if ((flag == "0" || flag == "2") && !isCancelled()) {
            LocalMediaLoader.getAudios(container, context, LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_Library, null,null);
        }

        if ((flag == "0" || flag == "3") && !isCancelled()) {
            LocalMediaLoader.getImages(container, context, LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_Library, null,null);
        }

        // Flags 10 to 12 need params[1], which is passed as basePath. Only items whose file URL
        // contains it reach the device lists, and a folder with no match falls back to listing its
        // files.
        if (flag == "10" && !isCancelled()) {
            String basePath = params[1];
            LocalMediaLoader.getImages(container, context, LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage, null, basePath);
        }

        if (flag == "11" && !isCancelled()) {
            String basePath = params[1];
            LocalMediaLoader.getVideos(container, context, LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage, null,basePath);
        }

        if (flag == "12" && !isCancelled()) {
            String basePath = params[1];
            LocalMediaLoader.getAudios(container, context, LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage, null,basePath);
        }

        // Flags 13 to 15 need both params[1] and params[2]. With "fromOTG", in any letter case,
        // the folder is listed directly. Otherwise params[1] becomes refreshPath, which fills the
        // device refresh lists and skips the folder fallback.
        if (flag == "13") {
            String basePath = params[1];
            if (!isCancelled()) {
                String way = params[2];
                if ((way != null) && way.equalsIgnoreCase("fromOTG")) {
                    getMediaFromOTG(container, basePath, ItemType.ImageItem);
                }else {
                    LocalMediaLoader.getImages(container, context, LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage, basePath, null);
                 }
            }
        }

        if (flag == "14") {
            String basePath = params[1];
            if (!isCancelled()) {
                String way = params[2];
                if ((way != null) && way.equalsIgnoreCase("fromOTG")) {
                    getMediaFromOTG(container, basePath, ItemType.VideoItem);
                }else {
                    LocalMediaLoader.getVideos(container, context, LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage, basePath,null);
                }
            }

        }

        if (flag == "15") {
            String basePath = params[1];
            if (!isCancelled()) {
                String way = params[2];
                if ((way != null) && way.equalsIgnoreCase("fromOTG")) {
                    getMediaFromOTG(container, basePath, ItemType.AudioItem);
                }else {
                    LocalMediaLoader.getAudios(container, context, LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage, basePath,null);
                }
            }

        }

        return container;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // A fresh model is made for each execution, on the UI thread, before doInBackground
        // starts.
        container = new LocalMediaModel();
    }

    @Override
    protected void onPostExecute(LocalMediaModel container) {
        super.onPostExecute(container);
        if (callback != null) {
            callback.onLoaded(container);
        }
    }

    /**
     * getVideos reads this cursor by position 0 to 7, so reordering or inserting columns here
     * shifts every value it reads.
     */
    private static final String[] videoColumns = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT, MediaStore.Video.Media.DURATION };
    /**
     * getAudios reads these by position 0 to 9. DATE_MODIFIED is in seconds, unlike the
     * millisecond DATE_TAKEN used for video and images.
     */
    private static final String[] audioColumns = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.MIME_TYPE,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DISPLAY_NAME };
    /**
     * getGenre reads the genre id at index 0 and the name at index 1.
     */
    private static final String[] genresProjection = { MediaStore.Audio.Genres._ID, MediaStore.Audio.Genres.NAME };
    /**
     * getImages reads these by position 0 to 7, in this order.
     */
    private static final String[] imageColumns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.TITLE, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT, MediaStore.Images.Media.ORIENTATION };

    /**
     * Index 1 is the id of the source media row and index 2 the thumbnail file path; both
     * thumbnail loops match index 1 against item.internelId.
     */
    private static final String[] videoThumbnails = { MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.VIDEO_ID,
            MediaStore.Video.Thumbnails.DATA };
    private static final String[] imageThumbnails = { MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID,
            MediaStore.Images.Thumbnails.DATA };

    /**
     * container is a LocalMediaSource, not a model. For device storage, refreshPath takes
     * precedence over basePath. Either query returning null ends the call early, with no
     * thumbnails and no fallback.
     */
    public static void getVideos(LocalMediaModel output,
                                 Context context,
                                 LocalMediaSourceManager.LocalMediaSource container,
                                 String refreshPath,
                                 String basePath) {
        // Read before querying. When true, the thumbnail pass still runs, but the closing state
        // update and folder fallback are skipped.
        boolean scanned = false;
        if (basePath != null) {
            scanned = RemovableStorageManager.getInst().isScannedInMediaStore(basePath);
        }
        // Sorted newest first by DATE_TAKEN, which is also the order items are added to the model.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoColumns, null, null,
                MediaStore.Video.Media.DATE_TAKEN + " DESC");
        // Set only when at least one item matched basePath; it decides between marking the path as
        // defined and listing the folder directly.
        boolean loaded = false;
        if (null == cursor) {
            return ;
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long id = cursor.getLong(0);
                String data = cursor.getString(1);
                String title = cursor.getString(2);
                long dateTaken = cursor.getLong(3);
                String mime = cursor.getString(4);
                int width = cursor.getInt(5);
                int height = cursor.getInt(6);
                long duration = cursor.getLong(7);

                MediaItem item = new MediaItem(output.getUniqueItemId(), title, ItemType.VideoItem);
                item.mimeType = mime;
                // dateTaken is in milliseconds. monthAndYear joins the full month name from %tB,
                // in the default locale, with a space and the four-digit year from %tY.
                item.date = DateFormat.format("yyyy-MM-dd", dateTaken).toString();
                item.monthAndYear = String.format("%tB", dateTaken) + String.format(" %tY", dateTaken);

                item.duration = CommonUtils.durationToString(duration);
                item.mediaUrl = "file://" + data;
                item.width = width;
                item.height = height;
                item.internelId = id;
                // The default thumbnail is the item's own content URI; the thumbnail pass replaces
                // it with a file URL when one is found.
                item.thumbnailUrl = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString();

                // Device storage with refreshPath adds matches to the refresh and general lists.
                // With basePath it adds matches to the device and general lists. With neither it
                // adds every item to both. The library source uses only the general list.
                if (container == LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage) {
                    if (refreshPath != null) {
                        if (data.contains(refreshPath)) {
                            output.addDeviceRefreshVideoItem(item);
                            output.addVideoItem(item);
                        }
                    } else if (basePath != null) {
                        if (item.mediaUrl.contains(basePath)) {
                            output.addDeviceVideoItem(item);
                            output.addVideoItem(item);
                            loaded = true;
                        }
                    }else {
                        output.addDeviceVideoItem(item);
                        output.addVideoItem(item);
                    }
                }
                else {
                    output.addVideoItem(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        //get thumbnails
        cursor = context.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, videoThumbnails, null,
                null, null);
        if (null == cursor) {
            return ;
        }
        if (cursor.getCount() > 0) {
            // Only the first thumbnail row's file is checked. If it is missing or unreadable the
            // whole loop stops and every item keeps its content URI. Once it passes, later rows
            // are used without checking.
            boolean useContentURI = false;
            cursor.moveToFirst();
            do {
                cursor.getLong(0);
                long sourceId = cursor.getLong(1);
                String data = cursor.getString(2);
                if (!useContentURI) {
                    File file = new File(data);
                    if (!file.exists() || !file.canRead()) {
                        break;
                    }
                    useContentURI = true;
                }
                // Linear search per thumbnail row: the first item with the same MediaStore id gets
                // the thumbnail file URL.
                for (MediaItem item : output.getAllVideoItems()) {
                    if (item.internelId == sourceId) {
                        item.thumbnailUrl = "file://" + data;
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        if (scanned) {
            return;
        }
        // Fallback for a device-storage base path. A match marks the path through stateDefined; no
        // match lists the folder's entries instead.
        if ((refreshPath == null) && (container == LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage)) {
            if (basePath != null) {
                if (loaded) {
                    RemovableStorageManager.getInst().stateDefined(basePath, true);
                }else {
                    File file = new File(basePath);
                    if (file.exists()) {
                        // listFiles returns null when the path is not a directory or cannot be
                        // read, which leaves the model unchanged.
                        File[]files = file.listFiles(FileUtils.getFileFilter(FolderShowType.AllWithoutHidden));
                        if (files != null) {
                            for (File tmp : files) {
                                // "11" is the same flag doInBackground uses for videos under a
                                // base path.
                                output.addOTGFile(tmp, "11", ItemType.VideoItem, context);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only rows with IS_MUSIC nonzero, sorted by title. After the rows are read, genres and album
     * art are attached before the same state update and folder fallback as getVideos.
     */
    public static void getAudios(LocalMediaModel output,
                                 Context context,
                                 LocalMediaSourceManager.LocalMediaSource container,
                                 String refreshPath,
                                 String basePath) {
        boolean scanned = false;
        if (basePath != null) {
            scanned = RemovableStorageManager.getInst().isScannedInMediaStore(basePath);
        }
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioColumns, MediaStore.Audio.Media.IS_MUSIC + " !=0",
                null, MediaStore.Audio.Media.TITLE);
        boolean loaded = false;
        if (null == cursor) {
            return ;
        }
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                long id = cursor.getLong(0);
                String data = cursor.getString(1);
                String title = cursor.getString(2);
                long dateTaken = cursor.getLong(3);
                String mimeType = cursor.getString(4);
                String album = cursor.getString(5);
                String artist = cursor.getString(6);
                long duration = cursor.getLong(7);
                int albumId = cursor.getInt(8);
                String diplayName = cursor.getString(9);

                MediaItem item = new MediaItem(output.getUniqueItemId(), title, ItemType.AudioItem);
                item.mimeType = mimeType;
                // DATE_MODIFIED is in seconds, so it is scaled to milliseconds; 1,000 s becomes
                // 1,000,000 ms before formatting.
                item.date = DateFormat.format("yyyy-MM-dd", dateTaken * 1000).toString();
                item.duration = CommonUtils.durationToString(duration);
                item.album = album;
                item.artist = artist;
                // clazz carries the display name that getGenre matches on, and count carries the
                // album id that getAlbumArt matches on.
                item.clazz = diplayName;
                item.mediaUrl = "file://" + data;
                item.internelId = id;
                item.count = albumId;
                if (container == LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage) {
                    if (refreshPath != null) {
                        if (data.contains(refreshPath)) {
                            output.addDeviceRefreshAudioItem(item);
                            output.addAudioItem(item);
                        }
                    } else if (basePath != null) {
                        if (item.mediaUrl.contains(basePath)) {
                            output.addDeviceAudioItem(item);
                            output.addAudioItem(item);
                            loaded = true;
                        }
                    }else {
                        output.addDeviceAudioItem(item);
                        output.addAudioItem(item);
                    }
                }
                else {
                    output.addAudioItem(item);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        // Run after every row is added so that both passes see all audio items in the model. They
        // run even when the path was already scanned.
        getGenre(output, context);
        getAlbumArt(output, context);

        if (scanned) {
            return;
        }
        if ((refreshPath == null) && (container == LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage)) {
            if (basePath != null) {
                if (loaded) {
                    RemovableStorageManager.getInst().stateDefined(basePath, true);
                }else {
                    File file = new File(basePath);
                    if (file.exists()) {
                        File[]files = file.listFiles(FileUtils.getFileFilter(FolderShowType.AllWithoutHidden));
                        if (files != null) {
                            for (File tmp : files) {
                                output.addOTGFile(tmp, "12", ItemType.AudioItem, context);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs one member query per genre. For each member display name, only the first audio item
     * with an equal clazz gets the genre. A track listed under several genres keeps the last genre
     * visited.
     */
    private static void getGenre(LocalMediaModel output, Context context) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, genresProjection, null,
                null, null);
        if (null == cursor) {
            return;
        }

        if (cursor.moveToFirst()) {
            do {
                long id = cursor.getLong(0);
                String name = cursor.getString(1);
                Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", id);
                String[] projection = { MediaStore.Audio.Genres.Members.DISPLAY_NAME };
                Cursor songCursor = context.getContentResolver().query(uri, projection, null, null, null);
                if (songCursor != null) {
                    if (songCursor.moveToFirst()) {
                        do {
                            String diplayName = songCursor.getString(0);
                            for (MediaItem item : output.getAllAudioItems()) {
                                if (item.clazz != null && (item.clazz.equals(diplayName))) {
                                    item.genre = name;
                                    break;
                                }
                            }

                        } while (songCursor.moveToNext());
                    }
                    songCursor.close();
                }

            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Always returns null; its effect is setting thumbnailUrl on matching audio items. Any
     * exception is logged as a warning, and updates made before it stay in place.
     */
    private static String getAlbumArt(LocalMediaModel output, Context context) {
        try {
            final String[] projection = { MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM_ART };
            Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, projection, null, null, null);
            if (null == cursor) {
                return null;
            }

            if (cursor.moveToFirst()) {
                do {
                    int id = cursor.getInt(0);
                    // ALBUM_ART is looked up by column name. A null path leaves that album's
                    // tracks with no thumbnail from this pass.
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                    if (path != null) {
                        // The album id is matched against item.count, set from ALBUM_ID in
                        // getAudios.
                        for (MediaItem item : output.getAllAudioItems()) {
                            // Every track with this album id gets the art.
                            if (item.count == id) {
                                item.thumbnailUrl = "file://" + path;
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Log4j.warn("getAlbumArt " + e.getMessage());
        }
        return null;
    }

    /**
     * Instance method because it uses the task's context. It adds each non-hidden entry of path
     * with the flag string for its type ("13", "14" or "15"). It adds nothing when path is missing
     * or unlistable, or when type is none of the three.
     */
    private void getMediaFromOTG(LocalMediaModel output, String path, ItemType type) {
        File file = new File(path);
        if (file.exists()) {
            File[]files = file.listFiles(FileUtils.getFileFilter(FolderShowType.AllWithoutHidden));
            if (files != null) {
                for (File tmp : files) {
                    if (type == ItemType.ImageItem) {
                        output.addOTGFile(tmp, "13", type, context);
                    }else if (type == ItemType.VideoItem) {
                        output.addOTGFile(tmp, "14", type, context);
                    }else if (type == ItemType.AudioItem) {
                        output.addOTGFile(tmp, "15", type, context);
                    }
                }
            }
        }
    }

    /**
     * Unlike getVideos and getAudios, a null cursor here skips only that step, and no scanned
     * check is made. The folder fallback therefore runs whenever a device-storage base path
     * matches nothing.
     */
    public static void getImages(LocalMediaModel output,
                                 Context context,
                                 LocalMediaSourceManager.LocalMediaSource container,
                                 String refreshPath,
                                 String basePath) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageColumns, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        boolean loaded = false;
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    long id = cursor.getLong(0);
                    String data = cursor.getString(1);
                    String title = cursor.getString(2);
                    long dateTaken = cursor.getLong(3);
                    String mime = cursor.getString(4);
                    int width = cursor.getInt(5);
                    int height = cursor.getInt(6);
                    int orientation = cursor.getInt(7);

                    // skip small images (known dimension below 480)
                    if ((width > 0 && width < 480) || (height > 0 && height < 480)) {
                        continue;
                    }

                    MediaItem item = new MediaItem(output.getUniqueItemId(), title, ItemType.ImageItem);
                    item.mimeType = mime;
                    item.date = DateFormat.format("yyyy-MM-dd", dateTaken).toString();
                    item.monthAndYear = String.format("%tB", dateTaken) + String.format(" %tY", dateTaken);
                    item.mediaUrl = "file://" + data;
                    item.width = width;
                    item.height = height;
                    item.orientation = orientation;
                    item.internelId = id;

                    // Default thumbnail is the image's content URI, replaced by a file URL if the
                    // thumbnail pass finds one.
                    item.thumbnailUrl = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString();

                    if (container == LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage) {
                        if (refreshPath != null) {
                            if (data.contains(refreshPath)) {
                                output.addDeviceRefreshImageItem(item);
                                output.addImageItem(item);
                            }
                        } else if (basePath != null) {
                            if (item.mediaUrl.contains(basePath)) {
                                Log4j.debug("mediaurl contains basepath " + basePath);
                                output.addDeviceImageItem(item);
                                output.addImageItem(item);
                                loaded = true;
                            }
                        }else {
                            output.addDeviceImageItem(item);
                            output.addImageItem(item);
                        }
                    }
                    else {
                        output.addImageItem(item);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        //get thumbnails
        cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, imageThumbnails, null,
                null, null);
        if (null != cursor) {
            if (cursor.getCount() > 0) {
                // Same rule as for video: only the first thumbnail file is checked, and failing it
                // stops the loop and keeps the content URIs.
                boolean useContentURI = false;
                cursor.moveToFirst();
                do {
                    cursor.getLong(0);
                    long sourceId = cursor.getLong(1);
                    String data = cursor.getString(2);
                    if (!useContentURI) {
                        File file = new File(data);
                        if (!file.exists() || !file.canRead()) {
                            break;
                        }
                        useContentURI = true;
                    }
                    // The first image item with the matching MediaStore id gets the thumbnail file
                    // URL.
                    for (MediaItem item : output.getAllImageItems()) {
                        if (item.internelId == sourceId) {
                            item.thumbnailUrl = "file://" + data;
                            break;
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // With a base path and no refresh path, a match marks the path through stateDefined.
        // Otherwise the folder is listed and each entry is added under "10", the flag
        // doInBackground uses for images under a base path.
        if ((refreshPath == null) && (container == LocalMediaSourceManager.LocalMediaSource.LocalMediaSource_DeviceStorage)) {
            if (basePath != null) {
                Log4j.error("error occured when goes heer-------------");
                if (loaded) {
                    RemovableStorageManager.getInst().stateDefined(basePath, true);
                }else {
                    File file = new File(basePath);
                    if (file.exists()) {
                        File[]files = file.listFiles(FileUtils.getFileFilter(FolderShowType.AllWithoutHidden));
                        if (files != null) {
                            for (File tmp : files) {
                                output.addOTGFile(tmp, "10", ItemType.ImageItem, context);
                            }
                        }
                    }
                }
            }
        }
    }
}
