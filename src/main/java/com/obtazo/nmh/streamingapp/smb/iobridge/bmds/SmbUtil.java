package com.obtazo.nmh.streamingapp.smb.iobridge.bmds;

import jcifs.smb.SmbFile;

public class SmbUtil {
    /**
     * Large reads suit playback, which moves forward through the file.
     */
    private static final int PLAYBACK_BUFFER_SIZE = 1024 * 1024;

    /**
     * Metadata and thumbnails read a few small, scattered parts of the file.
     */
    private static final int METADATA_BUFFER_SIZE = 64 * 1024;

    /**
     * A data source for MediaPlayer (forPlayback true, which also logs read statistics on close)
     * or MediaMetadataRetriever (false). Nothing is read from the share until the source is used.
     */
    public static BufferedMediaDataSource createBufferedMediaDataSource(SmbFile file, boolean forPlayback) {
        // The buffer is allocated with the source: 1 MiB for each playback source, 64 KiB for each
        // metadata source.
        int bufferSize = forPlayback ? PLAYBACK_BUFFER_SIZE : METADATA_BUFFER_SIZE;
        return new BufferedMediaDataSource(file, bufferSize, forPlayback);
    }
}
