package com.obtazo.commonandroid;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtility {
    private static final String TAG = "Common FileUtility";

    /**
     * Returns the text after the last dot, e.g. "IMG_1.HEIC" gives "HEIC". A name without a dot, or
     * null, gives an empty string.
     */
    public static String getExtensionName(String fileName) {
        if (fileName == null) {
            return "";
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        return fileName.substring(dot + 1);
    }

    /**
     * The app's external cache folder while external storage is mounted, otherwise its internal
     * cache folder.
     */
    public static File getCacheFolder(Context context) {
        File folder = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            folder = context.getExternalCacheDir();
        }
        // getExternalCacheDir can return null even while storage is mounted, so the internal cache
        // is the fallback in both cases.
        if (folder == null) {
            folder = context.getCacheDir();
        }
        // The system may clear cache folders while the app runs, so the folder is created again if
        // it is missing.
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Copies an asset to targetPath, creating the parent folder. Returns false, leaving no partial
     * file behind, when the asset is missing or the copy fails.
     */
    public static boolean copyFileFromAssets(Context context, String assetName, String targetPath) {
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(assetName);
            out = new FileOutputStream(target);
            // The copy runs in 8 KB chunks, so an asset of any size is never held whole in memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            // The finally block still runs after this return and closes both streams.
            return true;
        } catch (IOException e) {
            Log.d(TAG, "copyFileFromAssets " + assetName + " failed: " + e.getMessage());
            // The output is closed before the delete so the partial file is not left open. out is
            // set to null so the finally block does not close it a second time.
            closeQuietly(out);
            out = null;
            target.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
