package com.obtazo.nmh.streamingapp.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.obtazo.nmh.streamingapp.MainApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Settings kept both in the app's preferences and in a file in the app's folder on external
 * storage, so they outlive clearing the app's data where storage access allows it. Reads take the
 * larger of the two stored values.
 */
public class ExternalStorageSettings {
    private static Logger Log4j = Logger.getLogger(ExternalStorageSettings.class);

    private static final String PREFS_NAME = "external_storage_settings";
    private static final String FOLDER_NAME = "NeroStreamingPlayer";
    private static final String FILE_NAME = ".settings";
    private static final String KEY_WATCH_VIDEO_COUNTS = "watch_video_counts";

    /**
     * Number of YouTube videos sent to a renderer without all features; YouTubeActivity limits
     * free plays by it.
     */
    public static synchronized int getWatchVideoCounts() {
        int stored = getPreferences().getInt(KEY_WATCH_VIDEO_COUNTS, 0);
        Properties properties = readFile();
        int fromFile = 0;
        try {
            // A value that is not a number counts as 0.
            fromFile = Integer.parseInt(properties.getProperty(KEY_WATCH_VIDEO_COUNTS, "0"));
        } catch (NumberFormatException e) {
            Log4j.debug("bad stored watch count in settings file");
        }
        // The larger value wins, so clearing either store cannot lower the count. For example,
        // preferences 0 after clearing app data and file 7 give 7.
        return Math.max(stored, fromFile);
    }

    public static synchronized void setWatchVideoCounts(int counts) {
        // apply() writes the preferences later. The synchronized methods keep the
        // read-modify-write of the file in one piece.
        getPreferences().edit().putInt(KEY_WATCH_VIDEO_COUNTS, counts).apply();
        // Reading first keeps any other keys in the file when it is rewritten.
        Properties properties = readFile();
        properties.setProperty(KEY_WATCH_VIDEO_COUNTS, String.valueOf(counts));
        writeFile(properties);
    }

    private static SharedPreferences getPreferences() {
        return MainApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static File getSettingsFile() {
        File folder = new File(Environment.getExternalStorageDirectory(), FOLDER_NAME);
        return new File(folder, FILE_NAME);
    }

    /**
     * Empty properties when the file is missing or cannot be read.
     */
    private static Properties readFile() {
        Properties properties = new Properties();
        File file = getSettingsFile();
        if (!file.exists()) {
            return properties;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            properties.load(in);
        } catch (Exception e) {
            Log4j.debug("settings file not read: " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
        return properties;
    }

    /**
     * Best effort: without storage access only the preferences hold the value.
     */
    private static void writeFile(Properties properties) {
        File file = getSettingsFile();
        OutputStream out = null;
        try {
            File folder = file.getParentFile();
            if (folder != null && !folder.exists()) {
                // The result of mkdirs is ignored. If the folder is still missing,
                // FileOutputStream fails and that failure is logged below.
                folder.mkdirs();
            }
            out = new FileOutputStream(file);
            // store rewrites the whole file. The null argument means no comment line is added.
            properties.store(out, null);
        } catch (Exception e) {
            Log4j.debug("settings file not written: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
