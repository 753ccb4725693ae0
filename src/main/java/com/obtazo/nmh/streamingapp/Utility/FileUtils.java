/*
 * Classifies files by extension and helps list and clean folders. getMimeType strips any query
 * string and trailing slashes, then takes the lower-case extension of the last path segment. It
 * looks that extension up first in a fixed media table, then in the platform MimeTypeMap. FileType
 * turns the mime type's top-level prefix into IMAGE, AUDIO, VIDEO or OTHER. getFileFilter builds a
 * FileFilter for a FolderShowType, and trimCache deletes the contents of the internal cache
 * directory except entries matched by name.
 */
package com.obtazo.nmh.streamingapp.Utility;

import android.content.Context;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * File helpers: media type and mime type by file extension, folder listing filters and cache
 * trimming.
 */
public class FileUtils {

    /**
     * Mime types of the media extensions the app lists. Other extensions are looked up in the
     * platform's MimeTypeMap.
     */
    private static final Map<String, String> s_mimeTypes = new HashMap<>();

    static {
        // Keys are lower case without a dot, matching what getExtension returns; values starting
        // image/, video/ or audio/ decide the FileType.
        s_mimeTypes.put("jpg", "image/jpeg");
        s_mimeTypes.put("jpeg", "image/jpeg");
        s_mimeTypes.put("jpe", "image/jpeg");
        s_mimeTypes.put("png", "image/png");
        s_mimeTypes.put("gif", "image/gif");
        s_mimeTypes.put("bmp", "image/bmp");
        s_mimeTypes.put("wbmp", "image/vnd.wap.wbmp");
        s_mimeTypes.put("webp", "image/webp");
        s_mimeTypes.put("heic", "image/heic");
        s_mimeTypes.put("heif", "image/heif");
        s_mimeTypes.put("tif", "image/tiff");
        s_mimeTypes.put("tiff", "image/tiff");

        s_mimeTypes.put("mp4", "video/mp4");
        s_mimeTypes.put("m4v", "video/mp4");
        s_mimeTypes.put("3gp", "video/3gpp");
        s_mimeTypes.put("3gpp", "video/3gpp");
        s_mimeTypes.put("3g2", "video/3gpp2");
        s_mimeTypes.put("mkv", "video/x-matroska");
        s_mimeTypes.put("webm", "video/webm");
        s_mimeTypes.put("avi", "video/x-msvideo");
        s_mimeTypes.put("mov", "video/quicktime");
        s_mimeTypes.put("wmv", "video/x-ms-wmv");
        s_mimeTypes.put("asf", "video/x-ms-asf");
        s_mimeTypes.put("flv", "video/x-flv");
        s_mimeTypes.put("ts", "video/mp2t");
        s_mimeTypes.put("m2ts", "video/mp2t");
        s_mimeTypes.put("mts", "video/mp2t");
        s_mimeTypes.put("mpg", "video/mpeg");
        s_mimeTypes.put("mpeg", "video/mpeg");
        s_mimeTypes.put("vob", "video/mpeg");
        s_mimeTypes.put("rm", "video/vnd.rn-realvideo");
        s_mimeTypes.put("rmvb", "video/vnd.rn-realvideo");
        s_mimeTypes.put("ogv", "video/ogg");

        s_mimeTypes.put("mp3", "audio/mpeg");
        s_mimeTypes.put("m4a", "audio/mp4");
        s_mimeTypes.put("aac", "audio/aac");
        s_mimeTypes.put("wav", "audio/x-wav");
        s_mimeTypes.put("flac", "audio/flac");
        s_mimeTypes.put("ogg", "audio/ogg");
        s_mimeTypes.put("oga", "audio/ogg");
        s_mimeTypes.put("opus", "audio/ogg");
        s_mimeTypes.put("wma", "audio/x-ms-wma");
        s_mimeTypes.put("amr", "audio/amr");
        s_mimeTypes.put("mid", "audio/midi");
        s_mimeTypes.put("midi", "audio/midi");
        s_mimeTypes.put("aif", "audio/x-aiff");
        s_mimeTypes.put("aiff", "audio/x-aiff");
        s_mimeTypes.put("ape", "audio/x-ape");
        s_mimeTypes.put("mka", "audio/x-matroska");
    }

    public enum FileType {
        IMAGE,
        AUDIO,
        VIDEO,
        OTHER;

        /**
         * Media type of a local path by its extension.
         */
        public static FileType getFileType(String path) {
            return fromMimeType(getMimeType(path));
        }

        /**
         * Media type of an SMB path such as smb://host/share/dir/clip.mkv, by its extension.
         */
        public static FileType getSmbFileType(String path) {
            return fromMimeType(getMimeType(path));
        }

        /**
         * A null mime type (no extension, or one that neither table knows) and any prefix other
         * than the three media ones give OTHER, e.g. application/pdf.
         */
        private static FileType fromMimeType(String mimeType) {
            if (mimeType == null) {
                return OTHER;
            }
            if (mimeType.startsWith("image/")) {
                return IMAGE;
            }
            if (mimeType.startsWith("audio/")) {
                return AUDIO;
            }
            if (mimeType.startsWith("video/")) {
                return VIDEO;
            }
            return OTHER;
        }
    }

    /**
     * Lower-case extension of the last path segment, or "" when it has none.
     */
    private static String getExtension(String path) {
        if (path == null) {
            return "";
        }
        String name = path;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        while (name.endsWith("/")) {
            name = name.substring(0, name.length() - 1);
        }
        int slash = name.lastIndexOf('/');
        if (slash >= 0) {
            name = name.substring(slash + 1);
        }
        // Only the last dot counts, and a trailing dot means no extension: "clip.final.MKV" gives
        // "mkv" and "notes." gives "". A name starting with a dot such as ".nomedia" gives
        // "nomedia".
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
    }

    /**
     * Mime type of a path or URL by its extension, or null when it is unknown.
     */
    public static String getMimeType(String path) {
        String extension = getExtension(path);
        if (extension.isEmpty()) {
            return null;
        }
        // The fixed table is consulted first, so its entries override whatever the platform map
        // returns for the same extension.
        String mimeType = s_mimeTypes.get(extension);
        if (mimeType == null) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return mimeType;
    }

    /**
     * Filter for File.listFiles: hidden entries are those whose name starts with a dot or that the
     * file system marks hidden.
     */
    public static FileFilter getFileFilter(final FolderShowType showType) {
        return new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Hidden status is computed for every file but matters only to the two
                // WithoutHidden cases; the folder cases drop plain files whatever their name.
                boolean hidden = file.getName().startsWith(".") || file.isHidden();
                switch (showType) {
                    case AllWithoutHidden:
                        return !hidden;
                    case OnlyFolder:
                        return file.isDirectory();
                    case OnlyFolderWithoutHidden:
                        return file.isDirectory() && !hidden;
                    case All:
                    // All, and any value not handled above, accepts every entry, hidden ones
                    // included.
                    default:
                        return true;
                }
            }
        };
    }

    /**
     * Empties the app's internal cache directory. The log folder and crash logs that
     * NSPLoggerManager keeps there are left in place.
     */
    public static void trimCache(Context context) {
        try {
            File cacheDir = context.getCacheDir();
            // listFiles returns null when the directory is missing or unreadable, which ends the
            // trim without error.
            File[] children = cacheDir != null ? cacheDir.listFiles() : null;
            if (children == null) {
                return;
            }
            for (File child : children) {
                String name = child.getName();
                // Only direct children of the cache directory are matched by name; a crash file
                // nested inside a deleted folder goes with it.
                if (name.equals("NeroStreamingPlayer") || name.endsWith("_crash.txt")) {
                    continue;
                }
                deleteRecursively(child);
            }
        } catch (Exception e) {
            // Exceptions, such as a security exception, are printed and swallowed, so trimming
            // does not throw them to its caller; files already deleted stay deleted.
            e.printStackTrace();
        }
    }

    private static boolean deleteRecursively(File file) {
        // Children are deleted first because File.delete removes a directory only when it is
        // empty; a child that fails to delete is ignored and leaves its parent in place.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        return file.delete();
    }
}
