/*
 * Keeps the app-wide list of saved SMB servers and reads media metadata from files on them. A
 * lazily created singleton holds the list in memory; init() loads it from one JSON preference, and
 * add, remove and saveAll rewrite that whole preference and then notify the single registered
 * listener. fromUrl maps a media URL back to its saved server by host, so the methods that take
 * only a MediaItem can open the file with that server's CIFS context. The metadata methods that
 * take an SmbFile queue their work on a ten-thread pool and fill the item later, while those that
 * take only the item block the calling thread.
 */
package com.obtazo.nmh.streamingapp.smb;

import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.util.Log;

import com.obtazo.commonandroid.FileUtility;
import com.obtazo.commonandroid.PreferenceUtility;
import com.obtazo.nmh.streamingapp.Utility.JsonConvert;
import com.obtazo.nmh.streamingapp.smb.iobridge.bmds.SmbUtil;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

public class SmbServerManager {
    private static Logger Log4J = Logger.getLogger(SmbServerManager.class);
    /**
     * Preference key that stores the whole server list as a single JSON array.
     */
    private static String SMB_DEVICES_STORED_KEY = "SMB_DEVICES_STORED_KEY";
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile SmbServerManager instance = null;
    /**
     * init() replaces this list as a whole, so a reference taken from devices() before init keeps
     * pointing at the old list.
     */
    private List<SmbServer> _devices;

    /**
     * Holds one listener at a time; register replaces any earlier one.
     */
    private OnSmbDeviceChanged onSmbDeviceChanged;

    private SmbServerManager() {
        _devices = new ArrayList<>();
        // A fixed pool of ten threads serves every asynchronous metadata read; further tasks wait
        // in the pool's queue.
        executorService = Executors.newFixedThreadPool(10);
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each building an instance.
     */
    public static SmbServerManager getInstance() {
        if (instance == null) {
            synchronized (SmbServerManager.class) {
                if (instance == null) {
                    instance = new SmbServerManager();
                }
            }
        }
        return instance;
    }

    /**
     * Should run before add or remove: otherwise the in-memory list starts empty and the next save
     * overwrites the stored JSON with only the new entries. A missing or empty preference leaves
     * the current list as it is.
     */
    public void init() {
        String json = PreferenceUtility.getString(SMB_DEVICES_STORED_KEY, "");
        if (json != null && !json.isEmpty()) {
            _devices = JsonConvert.fromJsonArray(json, SmbServer.class);
        }
    }

    private ExecutorService executorService;



    /**
     * Only HEIC files get a background read; the extension is compared ignoring case, so IMG.HEIC
     * qualifies, and other photos are left unchanged. The retriever reads through a buffered SMB
     * data source, and only non-empty rotation, width and height values overwrite the item's
     * fields. The method returns at once, so a pool thread may update the item after it has
     * reached a callback.
     */
    public void fillPhotoMetadata(SmbFile file, MediaItem mediaItem) {

        String extensionName = FileUtility.getExtensionName(file.getName());
        if (!TextUtils.isEmpty(extensionName) && extensionName.equalsIgnoreCase("heic")) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                    try {
                        metadataRetriever.setDataSource(SmbUtil.createBufferedMediaDataSource(file, false));
                        String orientation = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_IMAGE_ROTATION);
                        String width = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_IMAGE_WIDTH);
                        String height = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_IMAGE_HEIGHT);
                        if (!TextUtils.isEmpty(orientation)) {
                            // If parseInt throws here, the catch skips the width and height that
                            // follow.
                            mediaItem.orientation = Integer.parseInt(orientation);
                        }
                        if (!TextUtils.isEmpty(width)) {
                            mediaItem.width = Integer.parseInt(width);
                        }
                        if (!TextUtils.isEmpty(height)) {
                            mediaItem.height = Integer.parseInt(height);
                        }

                        Log4J.info("music,album:" + mediaItem.album + "artist: " + mediaItem.artist + "duration:" + mediaItem.duration);
                    } catch (Exception e) {
                        Log.e("Error", "Failed to retriever setDataSource");
                    } finally {
                        // Release runs on every path; its IOException is only logged.
                        try {
                            metadataRetriever.release();
                        } catch (IOException e) {
                            Log.e("Error", "Failed to release retriever");
                        }
                    }
                }
            });
        }
    }




    /**
     * Queues a read of album, artist, genre and duration for this file on the pool and returns
     * immediately.
     */
    public void fillMusicMetadata(SmbFile file, MediaItem mediaItem) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                try {
                    metadataRetriever.setDataSource(SmbUtil.createBufferedMediaDataSource(file, false));
                    mediaItem.album = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    mediaItem.artist = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    mediaItem.genre = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // A missing duration makes parseLong throw, which skips only the duration,
                    // because album, artist and genre are already set by then.
                    mediaItem.duration = CommonUtils.durationToString(Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    Log4J.info("music,album:" + mediaItem.album + "artist: " + mediaItem.artist + "duration:" + mediaItem.duration);
                } catch (Exception e) {
                    Log.e("Error", "Failed to release retriever");
                } finally {
                    try {
                        metadataRetriever.release();
                    } catch (IOException e) {
                        Log.e("Error", "Failed to release retriever");
                    }
                }
            }
        });
    }

    /**
     * Blocking variant: finds the saved server from the URL's host and opens the file with that
     * server's context. When no server matches, the null lookup ends in the catch and the item
     * stays unchanged.
     */
    public void fillMusicMetadata(MediaItem mediaItem) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            SmbServer smbServer = SmbServerManager.getInstance().fromUrl(mediaItem.mediaUrl);
            SmbFile smbFile = new SmbFile(mediaItem.mediaUrl, smbServer.getCIFSContext());
            metadataRetriever.setDataSource(SmbUtil.createBufferedMediaDataSource(smbFile, false));
            mediaItem.album = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            mediaItem.artist = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            mediaItem.genre = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            mediaItem.duration = CommonUtils.durationToString(Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            Log4J.info("music,album:" + mediaItem.album + "artist: " + mediaItem.artist + "duration:" + mediaItem.duration);
        } catch (Exception e) {
            Log.e("Error", "Failed to release retriever");
        } finally {
            try {
                metadataRetriever.release();
            } catch (IOException e) {
                Log.e("Error", "Failed to release retriever");
            }
        }
    }

    /**
     * Asynchronous read that fills only the duration.
     */
    public void fillVideoMetadata(SmbFile file, MediaItem mediaItem) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
                try {
                    metadataRetriever.setDataSource(SmbUtil.createBufferedMediaDataSource(file, false));
                    mediaItem.duration = CommonUtils.durationToString(Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
                    Log4J.info("video, duration:" + mediaItem.duration);
                } catch (Exception e) {
                    Log.e("Error", "Failed to release retriever");
                } finally {
                    try {
                        metadataRetriever.release();
                    } catch (IOException e) {
                        Log.e("Error", "Failed to release retriever");
                    }
                }
            }
        });
    }
    /**
     * Blocking duration read that resolves the server the same way as the single-argument music
     * method.
     */
    public void fillVideoMetadata(MediaItem mediaItem) {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            SmbServer smbServer = SmbServerManager.getInstance().fromUrl(mediaItem.mediaUrl);
            SmbFile smbFile = new SmbFile(mediaItem.mediaUrl, smbServer.getCIFSContext());
            metadataRetriever.setDataSource(SmbUtil.createBufferedMediaDataSource(smbFile, false));
            mediaItem.duration = CommonUtils.durationToString(Long.parseLong(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            Log4J.info("video, duration:" + mediaItem.duration);
        } catch (Exception e) {
            Log.e("Error", "Failed to release retriever");
        } finally {
            try {
                metadataRetriever.release();
            } catch (IOException e) {
                Log.e("Error", "Failed to release retriever");
            }
        }
    }

    public void register(OnSmbDeviceChanged deviceChanged) {
        onSmbDeviceChanged = deviceChanged;
    }

    public void unregister() {
        onSmbDeviceChanged = null;
    }

    /**
     * Always assigns a fresh UUID, overwriting any existing id, then persists the list. The
     * registered listener, if any, is notified after the data has been saved.
     */
    public void add(SmbServer smbServer) {
        if (smbServer != null) {
            smbServer.setId(UUID.randomUUID().toString());
            _devices.add(smbServer);
            // Serializes the whole list rather than just the new entry, so the stored JSON matches
            // _devices after each add.
            String json = JsonConvert.toJsonArray(_devices);
            PreferenceUtility.commitString(SMB_DEVICES_STORED_KEY, json);
            // Reads the field once into a local, so an unregister on another thread between the
            // null check and the call cannot leave it null at the call.
            OnSmbDeviceChanged listener = onSmbDeviceChanged;
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    public SmbServer fromUrl(String mediaUrl) {
        mediaUrl = mediaUrl.toLowerCase().replaceFirst("smb://", "");
        int index = mediaUrl.indexOf("/");
        mediaUrl = mediaUrl.substring(0, index);

        for (SmbServer s : _devices) {
            if (s.getAddress().equalsIgnoreCase(mediaUrl)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Saves changes made to servers in place, such as through their setters, which add and remove
     * do not write.
     */
    public void saveAll() {
        if (_devices != null) {
            String json = JsonConvert.toJsonArray(_devices);
            PreferenceUtility.commitString(SMB_DEVICES_STORED_KEY, json);
            OnSmbDeviceChanged listener = onSmbDeviceChanged;
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    /**
     * List.remove compares with equals, and SmbServer declares no equals, so only the same
     * instance is removed; a copy read from a Parcel or JSON never matches. The list is saved and
     * the listener notified even when nothing was removed.
     */
    public void remove(SmbServer smbServer) {
        if (smbServer != null) {
            _devices.remove(smbServer);
            String json = JsonConvert.toJsonArray(_devices);
            PreferenceUtility.commitString(SMB_DEVICES_STORED_KEY, json);
            OnSmbDeviceChanged listener = onSmbDeviceChanged;
            if (listener != null) {
                listener.onChanged();
            }
        }
    }

    /**
     * Returns the live list, not a copy; changes made through it are stored only by a later save.
     */
    public List<SmbServer> devices() {
        return _devices;
    }


    /**
     * Called on whichever thread ran add, remove or saveAll.
     */
    public interface OnSmbDeviceChanged {
        void onChanged();
    }
}
