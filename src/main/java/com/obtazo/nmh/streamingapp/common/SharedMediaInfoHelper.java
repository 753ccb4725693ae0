/*
 * Turns a Uri handed over by another app into a MediaItem backed by a local file.
 * generateMediaItemByUri picks a branch by scheme and settles the display name, MIME type, size
 * and backing file. The item type then comes from the MIME prefix alone, and fillImageInfo or
 * fillAudioVideoInfo reads dimensions, rotation, duration or tags from that file. For a content
 * Uri, queryDataPath and copyToCache decide which file backs it. All members are static; the only
 * shared state on disk is the "shared" folder under the app's cache directory.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.obtazo.nmh.streamingapp.Utility.FileUtils;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

/**
 * Builds MediaItems for media that other apps share or open with this app. Like the local gallery
 * items, each points at a readable file through a file:// URL: a content Uri is resolved to its
 * file when the provider tells the path and it can be read, and is otherwise copied into the
 * cache.
 */
public class SharedMediaInfoHelper {
    private static Logger Log4j = Logger.getLogger(SharedMediaInfoHelper.class);

    private static final String SHARED_CACHE_FOLDER = "shared";
    private static final String COLUMN_DATA = "_data";

    /**
     * Returns null when the Uri cannot be read or is not an image, video or audio file. Does I/O;
     * call it off the main thread.
     */
    public static MediaItem generateMediaItemByUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        File file;
        String displayName;
        String mimeType;
        long size;

        // A Uri with no scheme is treated like a file Uri and its path is used as is; a directory,
        // a missing file or an unreadable file gives null.
        if (scheme == null || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) {
                return null;
            }
            file = new File(path);
            if (!file.isFile() || !file.canRead()) {
                return null;
            }
            displayName = file.getName();
            // Here the MIME type is guessed from the path only; a non-media guess is rejected at
            // the type check below, after any work that needs a file.
            mimeType = FileUtils.getMimeType(path);
            size = file.length();
        } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
            ContentResolver resolver = context.getContentResolver();
            mimeType = null;
            try {
                // Some providers throw from getType; the failure is only logged, and the type is
                // then guessed from the name below.
                mimeType = resolver.getType(uri);
            } catch (Exception e) {
                Log4j.debug("no type for " + uri);
            }

            displayName = null;
            size = 0;
            Cursor cursor = null;
            try {
                // A failing query, a missing column or a null value leaves displayName null and
                // size 0, and later steps fill those in; the cursor is closed in finally even
                // after an exception.
                cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (nameIndex >= 0 && !cursor.isNull(nameIndex)) {
                        displayName = cursor.getString(nameIndex);
                    }
                    if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) {
                        size = cursor.getLong(sizeIndex);
                    }
                }
            } catch (Exception e) {
                Log4j.debug("no name or size for " + uri + ": " + e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Queried on its own, so that a provider that rejects the "_data" column does not also
            // lose the name and size read above.
            String dataPath = queryDataPath(resolver, uri);
            if (TextUtils.isEmpty(displayName)) {
                displayName = !TextUtils.isEmpty(dataPath) ? new File(dataPath).getName() : uri.getLastPathSegment();
            }
            // A missing or non-media provider type, such as application/octet-stream, is replaced
            // by a guess from the "_data" path or the display name; a null guess keeps the
            // provider's type.
            if (TextUtils.isEmpty(mimeType) || !isMediaMimeType(mimeType)) {
                String byName = FileUtils.getMimeType(!TextUtils.isEmpty(dataPath) ? dataPath : displayName);
                if (byName != null) {
                    mimeType = byName;
                }
            }
            // Nothing is copied for content that is not media.
            if (!isMediaMimeType(mimeType)) {
                return null;
            }

            // The provider's own file is used only when it is a readable regular file; otherwise
            // the content is streamed into the cache, and a failed copy gives null.
            file = null;
            if (!TextUtils.isEmpty(dataPath)) {
                File dataFile = new File(dataPath);
                if (dataFile.isFile() && dataFile.canRead()) {
                    file = dataFile;
                }
            }
            if (file == null) {
                file = copyToCache(context, uri, displayName);
                if (file == null) {
                    return null;
                }
            }
            // A positive size from the provider wins; an unknown size of 0 takes the length of the
            // backing file.
            if (size <= 0) {
                size = file.length();
            }
        } else {
            return null;
        }

        // For content Uris this always passes, because the media check above already ran; it is
        // the filter for the file branch.
        ItemType type = getItemType(mimeType);
        if (type == null) {
            return null;
        }

        // The id keeps the original Uri string while mediaUrl and thumbnailUrl point at the local
        // file; for a cache copy the date is the time of copying.
        MediaItem item = new MediaItem(uri.toString(), displayName, type);
        item.mimeType = mimeType;
        item.mediaUrl = "file://" + file.getAbsolutePath();
        item.thumbnailUrl = item.mediaUrl;
        item.contentLength = size;
        item.date = DateFormat.format("yyyy-MM-dd", file.lastModified()).toString();
        if (type == ItemType.ImageItem) {
            fillImageInfo(item, file);
        } else {
            fillAudioVideoInfo(item, file, type == ItemType.VideoItem);
        }
        return item;
    }

    private static boolean isMediaMimeType(String mimeType) {
        return getItemType(mimeType) != null;
    }

    private static ItemType getItemType(String mimeType) {
        if (mimeType == null) {
            return null;
        }
        String lower = mimeType.toLowerCase();
        if (lower.startsWith("image/")) {
            return ItemType.ImageItem;
        }
        if (lower.startsWith("video/")) {
            return ItemType.VideoItem;
        }
        if (lower.startsWith("audio/")) {
            return ItemType.AudioItem;
        }
        return null;
    }

    /**
     * The file path that media store style providers keep in their "_data" column, or null.
     */
    private static String queryDataPath(ContentResolver resolver, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{COLUMN_DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(COLUMN_DATA);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Most providers other than the media store have no such column.
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Copies the content into cache/shared under its display name, made unique. Returns null when
     * it cannot be read.
     */
    private static File copyToCache(Context context, Uri uri, String displayName) {
        File folder = new File(context.getCacheDir(), SHARED_CACHE_FOLDER);
        if (!folder.exists() && !folder.mkdirs()) {
            return null;
        }
        // The characters \ / : * ? " < > | become underscores; content with no name gets a name
        // from the current time.
        String name = TextUtils.isEmpty(displayName) ? "shared_" + System.currentTimeMillis() : displayName.replaceAll("[\\\\/:*?\"<>|]", "_");
        File target = new File(folder, name);
        int suffix = 1;
        // The suffix goes before the last extension and always starts again from the base name:
        // "song.mp3" becomes "song_1.mp3", then "song_2.mp3". With dot > 0 required, ".nomedia"
        // becomes ".nomedia_1".
        while (target.exists()) {
            int dot = name.lastIndexOf('.');
            String uniqueName = dot > 0 ? name.substring(0, dot) + "_" + suffix + name.substring(dot) : name + "_" + suffix;
            target = new File(folder, uniqueName);
            suffix++;
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // When the resolver gives no stream, null is returned before any target file is
            // created.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return target;
        } catch (Exception e) {
            // Any read or write failure deletes the partly written target, so a truncated copy is
            // never returned.
            Log4j.error("shared content not copied: " + uri + " " + e.getMessage());
            target.delete();
            return null;
        } finally {
            // Close errors are ignored; on the success path the data was already flushed before
            // returning.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Size from the image header and rotation in degrees from its EXIF orientation.
     */
    private static void fillImageInfo(MediaItem item, File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is used; undecodable data leaves outWidth
        // and outHeight non-positive, and the item's width and height stay unchanged.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth > 0 && options.outHeight > 0) {
            item.width = options.outWidth;
            item.height = options.outHeight;
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // Only the three pure rotations map to degrees; mirrored orientations, other values
            // and an unreadable EXIF block all give 0.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    item.orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    item.orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    item.orientation = 270;
                    break;
                default:
                    item.orientation = 0;
                    break;
            }
        } catch (Exception e) {
            item.orientation = 0;
        }
    }

    /**
     * Duration, and for audio the tags, for video the size and rotation; whatever the file tells.
     */
    private static void fillAudioVideoInfo(MediaItem item, File file, boolean video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Any failure here or in the parsing below is logged and stops further reading,
            // leaving the remaining fields as they were.
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!TextUtils.isEmpty(duration)) {
                // The retriever reports duration as milliseconds in text, which is parsed before
                // formatting.
                item.duration = CommonUtils.durationToString(Long.parseLong(duration));
            }
            if (video) {
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                if (!TextUtils.isEmpty(width)) {
                    item.width = Integer.parseInt(width);
                }
                if (!TextUtils.isEmpty(height)) {
                    item.height = Integer.parseInt(height);
                }
                if (!TextUtils.isEmpty(rotation)) {
                    // Video rotation is stored in the same orientation field, in degrees, as the
                    // image EXIF rotation.
                    item.orientation = Integer.parseInt(rotation);
                }
            } else {
                // Tags missing from the file come back as null and are stored as null.
                item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                item.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            }
        } catch (Exception e) {
            Log4j.debug("no metadata for " + file + ": " + e.getMessage());
        } finally {
            try {
                // Released in finally so the retriever is freed even after a failure; errors from
                // release itself are ignored.
                retriever.release();
            } catch (Exception e) {
            }
        }
    }
}
