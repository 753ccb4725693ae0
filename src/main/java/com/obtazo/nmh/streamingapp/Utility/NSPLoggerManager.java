/*
 * Sets up one shared log4j logger that writes to logcat and to log.txt in a folder under the app's
 * cache directory, and builds paths for timestamped crash logs. The first getInst call configures
 * logging through initLog, which discards an oversized log file and, when it creates a fresh one,
 * writes device and package details at its start. Later calls return the same logger. Cache
 * lookups go through the application instance, preferring the external cache directory and falling
 * back to the internal one.
 */
package com.obtazo.nmh.streamingapp.Utility;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.obtazo.nmh.streamingapp.MainApplication;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class NSPLoggerManager {
    private static Logger logger;
    /**
     * Maximum log size of 2 MiB; initLog also uses half of it, 1 MiB, as the limit above which an
     * existing file is discarded at startup.
     */
    private static int s_max_file_size = 1024 * 1024 * 2;

    /**
     * Crash log names use a 14-digit timestamp running from year down to second.
     */
    private static SimpleDateFormat logfileNameFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
    private static final String crashLogFileName = "_crash.txt";

    /**
     * Returns the log file path, creating the subfolder if it is absent; the result of mkdir is
     * not checked.
     */
    static String getLogPath() {
        File cacheDir = MainApplication.getInstance().getApplicationContext().getExternalCacheDir();
        if (null == cacheDir) {
            cacheDir = MainApplication.getInstance().getApplicationContext().getCacheDir();
        }

        File f = new File(cacheDir, "NeroStreamingPlayer");

        if (!f.exists()) {
            f.mkdir();
        }

        return f.toString() + File.separator + "log.txt";
    }

    /**
     * Only the first call configures logging and chooses the logger's class; every later call
     * returns that same logger whatever cls is passed.
     */
    public static Logger getInst(Class cls, Context context) {

        if (null == logger) {

            initLog(context);

            logger = Logger.getLogger(cls);
        }

        return logger;
    }

    private static void initLog(Context context) {
        final LogConfigurator logConfigurator = new LogConfigurator();

        String path = getLogPath();

        File logFile = new File(path);

        // For example a 1.5 MiB log exceeds the 1 MiB limit and is deleted, so this session starts
        // a fresh file headed by device info.
        if (logFile.exists() && logFile.length() > s_max_file_size / 2) {
            logFile.delete();
        }

        if (!logFile.exists()) {
            try {
                logFile.createNewFile();

                WriteDeiviceInfo(context);

            } catch (IOException e) {
                e.printStackTrace();

                // If the file cannot be created, the log4j configuration below is skipped
                // entirely.
                return;
            }
        }

        logConfigurator.setFileName(logFile.getAbsolutePath());
        logConfigurator.setRootLevel(Level.DEBUG);
        logConfigurator.setLevel("org.apache", Level.INFO);
        logConfigurator.setFilePattern("%d %-5p [%c{2}]-[%L] %m%n");
        logConfigurator.setLogCatPattern("%m%n");
        // The file rolls over at 2 MiB with no backup files kept, and resetConfiguration discards
        // any earlier log4j setup before this one is applied.
        logConfigurator.setMaxFileSize(s_max_file_size);
        logConfigurator.setMaxBackupSize(0);
        logConfigurator.setImmediateFlush(true);
        logConfigurator.setUseLogCatAppender(true);
        logConfigurator.setUseFileAppender(true);
        logConfigurator.setResetConfiguration(true);
        logConfigurator.setInternalDebugging(false);
        logConfigurator.configure();
    }

    /**
     * Runs on the newly created, empty file before log4j is configured, writing device info from
     * offset 0 so it precedes everything appended later.
     */
    private static void WriteDeiviceInfo(Context context) {

        File logFile = new File(NSPLoggerManager.getLogPath());

        String dev = GetDeviceInfo(context);
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(logFile, "rw");

            raf.write(dev.getBytes());

            raf.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package version and name are added only if the package lookup succeeds; the Build fields are
     * always appended, each on its own line.
     */
    private static String GetDeviceInfo(Context context) {
        StringBuilder devInfo = new StringBuilder();

        PackageManager packageManager = context.getPackageManager();

        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packInfo != null) {
            devInfo.append("Version : " + packInfo.versionName);
            devInfo.append("\nPackageName : " + packInfo.packageName);
        }

        devInfo.append("\nMODEL : " + android.os.Build.MODEL).append("\nAndroidVersion : " + android.os.Build.VERSION.RELEASE)
                .append("\nBOARD : " + android.os.Build.BOARD)
                .append("\nBrand : " + android.os.Build.BRAND).append("\nDevice : " + android.os.Build.DEVICE)
                .append("\nDisplay : " + android.os.Build.DISPLAY).append("\nFingerPrint : " + android.os.Build.FINGERPRINT)
                .append("\nID : " + android.os.Build.ID).append("\nProduct : " + android.os.Build.PRODUCT)
                .append("\nTags : " + android.os.Build.TAGS).append("\nTime : " + android.os.Build.TIME)
                .append("\nType : " + android.os.Build.TYPE).append("\nUser : " + android.os.Build.USER);

        return devInfo.toString();
    }

    /**
     * Ensures the subfolder exists but returns the cache directory itself, not the subfolder.
     */
    private static File GetCacheFolder(Context context) {
        File cacheDir = MainApplication.getInstance().getApplicationContext().getExternalCacheDir();
        if (null == cacheDir) {
            cacheDir = MainApplication.getInstance().getApplicationContext().getCacheDir();
        }

        File f = new File(cacheDir, "NeroStreamingPlayer");

        if (!f.exists()) {
            f.mkdir();
        }

        return cacheDir;
    }

    /**
     * Gives the folder with a trailing separator, or "" when it is null.
     */
    private static String GetLogFolder(Context context) {
        File file = GetCacheFolder(context);

        if (null == file) {
            return "";
        }

        return file.toString() + File.separator;
    }


    /**
     * The path is the cache folder, then a 14-digit timestamp, then "_crash.txt"; the formatter
     * used is a shared static instance.
     */
    public static String getCrashLogPath(Context context)
    {
        Date curDate = new Date(System.currentTimeMillis());
        String timeStr = logfileNameFormat.format(curDate);
        return GetLogFolder(context) + timeStr + crashLogFileName;
    }

}
