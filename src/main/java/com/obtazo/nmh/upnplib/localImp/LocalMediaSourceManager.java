/*
 * Holds the process-wide choice of local media source (library, device storage or SD card) and the
 * current SD card path, and tells registered listeners when either changes. The single instance is
 * built when the class loads and restores the source from shared preferences.
 * setCurrentMediaSource saves its change back, while setCurrentSDCardPath switches to the SD card
 * without saving. Most accessors and the listener list are guarded by the instance monitor.
 */
package com.obtazo.nmh.upnplib.localImp;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtazo.nmh.streamingapp.MainApplication;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class LocalMediaSourceManager {
    /**
     * Built on first use of the class, so MainApplication.getInstance() must already return the
     * application, whose preferences the constructor reads.
     */
    private static LocalMediaSourceManager s_inst = new LocalMediaSourceManager();
    public enum LocalMediaSource {
        LocalMediaSource_Library,
        LocalMediaSource_DeviceStorage,
        LocalMediaSource_SDCard,
    }

    private static Logger Log4j = Logger.getLogger(LocalMediaSourceManager.class);

    private final String MEDIASOURCE_PREFERENCE = "MEDIASOURCE_PREFERENCE";
    private final String MEDIASOURCE_DEVICE = "MEDIASOURCE_DEVICE";

    private List<LocalMediaSourceChangedListener> listeners = new ArrayList<>();
    private LocalMediaSource mLocalMediaSource;
    private String currentSDCardPath;
    private int sdcardIndex;

    private LocalMediaSourceManager() {
        SharedPreferences sharedPref = MainApplication.getInstance().getSharedPreferences(MEDIASOURCE_PREFERENCE, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int source = sharedPref.getInt(MEDIASOURCE_DEVICE, 0);
            // Only ordinals 0 and 1 are restored; a saved SD card source (2) or any larger value
            // falls back to Library.
            if(source > 1)
                source = 0;
            mLocalMediaSource = LocalMediaSource.values()[source];
        } else {
            mLocalMediaSource = LocalMediaSource.LocalMediaSource_Library;
        }
    }

    public static LocalMediaSourceManager getInst() {
        return s_inst;
    }

    public void addListener(LocalMediaSourceChangedListener lis) {
        synchronized (this) {
            Log4j.debug("media source add listener " + lis);
            // Duplicates, by equals, are ignored, so each listener is called once per change.
            if (listeners.contains(lis)) return;
            listeners.add(lis);
        }
    }

    public void removeListener(LocalMediaSourceChangedListener lis) {
        synchronized (this) {
            Log4j.debug("media source remove listener " + lis);
            if (listeners.contains(lis)) {
                listeners.remove(lis);
            }
        }
    }

    /**
     * Callbacks run in registration order while the monitor is held; a callback that adds or
     * removes a listener during the loop makes the iteration fail with
     * ConcurrentModificationException.
     */
    private void notifyListeners() {
        synchronized (this) {
            if (listeners.size() == 0) {
                Log4j.error("media source change listner is null !!!");
            }
            for (LocalMediaSourceChangedListener lis : listeners) {
                lis.localMediaSourceChanged();
            }
        }
    }

    public LocalMediaSource currentMediaSource() {
        synchronized (this) {
            return mLocalMediaSource;
        }
    }

    public void setCurrentMediaSource(LocalMediaSource source) {
        synchronized (this) {
            Log4j.debug(" current media source " + mLocalMediaSource + " change to " + source);
            // Setting the same source does nothing; a real change clears the SD card path,
            // notifies listeners, then writes the new ordinal to preferences.
            if (mLocalMediaSource == source) return;
            mLocalMediaSource = source;
            currentSDCardPath = null;
            notifyListeners();
            serialize();
        }
    }

    public boolean isLibrary() {
        synchronized (this) {
            return mLocalMediaSource == LocalMediaSource.LocalMediaSource_Library;
        }
    }

    public boolean isDeviceStorage() {
        synchronized (this) {
            return mLocalMediaSource == LocalMediaSource.LocalMediaSource_DeviceStorage;
        }
    }

    public boolean isSDCard() {
        synchronized (this) {
            return mLocalMediaSource == LocalMediaSource.LocalMediaSource_SDCard;
        }
    }

    public int sdcardIndex() {
        synchronized (this) {
            return sdcardIndex;
        }
    }

    public String getCurrentSDCardPath() {
        return currentSDCardPath;
    }

    public void setCurrentSDCardPath(String currentSDCardPath) {
        synchronized (this) {
            // The same path, ignoring case, is ignored; otherwise the source becomes SD card and
            // listeners are notified, but nothing is written to preferences.
            if(this.currentSDCardPath != null && this.currentSDCardPath.equalsIgnoreCase(currentSDCardPath))
                return;
            this.currentSDCardPath = currentSDCardPath;
            mLocalMediaSource = LocalMediaSource.LocalMediaSource_SDCard;
            notifyListeners();
        }
    }

    /**
     * True for device storage or SD card, false only for the library source.
     */
    public boolean isLocal() {
        return isDeviceStorage() || isSDCard();
    }

    /**
     * commit writes synchronously, storing the ordinal that the constructor reads back.
     */
    private void serialize() {
        SharedPreferences sharedPref = MainApplication.getInstance().getSharedPreferences(MEDIASOURCE_PREFERENCE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(MEDIASOURCE_DEVICE, mLocalMediaSource.ordinal());
        editor.commit();
    }
}
