/*
 * Singleton that reports where local storage is mounted. The internal path is fixed once at
 * construction, and only when primary external storage is emulated and not removable. The
 * removable volume paths are worked out again on every call to getExternalDirectory, and each one
 * found is also registered with RemovableStorageManager. initWithContext must run first. Without a
 * context, the lookup of the system service fails inside its try block and an empty list is
 * returned.
 */
package com.obtazo.nmh.streamingapp.Storage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LocalStorageManager {
    static private Logger Log4j = Logger.getLogger(LocalStorageManager.class);

    private String LOG_TAG = "LocalStorageManager";

    private Context context;
    private List<RemovableStorageNode> aliveStorages = new ArrayList<>();
    private static LocalStorageManager s_inst = new LocalStorageManager();
    /**
     * Null when primary storage is not emulated or is removable.
     */
    private String internalStoragePath;

    private LocalStorageManager() {
        File externalStorage = Environment.getExternalStorageDirectory();

        if (Environment.isExternalStorageEmulated() && !Environment.isExternalStorageRemovable())
            internalStoragePath = externalStorage.getAbsolutePath();
    }

    public static LocalStorageManager getInst() {
        return s_inst;
    }

    public void initWithContext(Context context) {
        this.context = context;
    }

    private boolean isSymlink(File file) {
        File canon = null;
        if (file.getParent() != null) {
            File canonFile = null;
            try {
                canonFile = file.getParentFile().getCanonicalFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            canon = new File(canonFile, file.getName());
        }
        else {
            canon = file;
        }
        boolean equal = false;
        try {
            equal = canon.getCanonicalFile().equals(canon.getAbsoluteFile());
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return equal == false;
    }

    private List<String> getExternalPathPri() {
        List<String> list = new ArrayList<>();

        StorageManager sm = null;
        try {
            // A failure here, including a null context, leaves sm null and produces an empty
            // result.
            sm = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
        } catch (Exception e) {
            Log4j.debug("getSystemService exception: " + e.getMessage());
        }
        if (sm == null) return list;

        // StorageManager.getStorageVolumes exists from Android API level 24.
        List<StorageVolume> volumes = sm.getStorageVolumes();
        if (volumes != null) {
            for (StorageVolume volume : volumes) {
                Method out = null;
                String path = null;
                try {
                    // The volume path is read through the reflected getPath method. Any reflection
                    // failure falls to the outer catch, and that volume is skipped.
                    out = volume.getClass()
                            .getMethod("getPath");
                    if (out == null) continue;
                    path = (String)out.invoke(volume);
                    if (path == null)
                        continue;
                    File file = new File(path);
                    // Volumes whose path does not exist or cannot be read are left out.
                    if (!file.exists() || !file.canRead())
                        continue;

                    boolean removable = false;
                    try {
                        // If this check throws, the volume is treated as not removable. Because
                        // only removable volumes are kept, the emulated primary storage is never
                        // in the list.
                        removable = Environment.isExternalStorageRemovable(file);
                    } catch (Exception e) {
                        Log4j.debug("Environment.isExternalStorageRemovable exception: " + e.getMessage());
                    }
                    if (removable) {
                        list.add(path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Registration runs on every call, and RemovableStorageManager ignores paths it already
        // holds, so repeated calls add no duplicates.
        for(String path : list) {
            RemovableStorageManager.getInst().addRemovalbeNode(path);
        }

        return list;
    }

    public String getInternalDirectory() {
        return internalStoragePath;
    }

    public List<String> getExternalDirectory() {
        // Nothing is cached; each call queries the system again.
        return getExternalPathPri();
    }
}
