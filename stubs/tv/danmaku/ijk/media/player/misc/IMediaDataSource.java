// Stand-in for the ijkplayer library (tv.danmaku.ijk), which is not served here: only what the
// app calls.
package tv.danmaku.ijk.media.player.misc;

import java.io.IOException;

/**
 * Media bytes the app supplies itself instead of a URL, read at any position.
 */
public interface IMediaDataSource {

    /**
     * Reads up to size bytes from position into buffer at offset; answers the number read, or -1
     * at the end of the media.
     */
    int readAt(long position, byte[] buffer, int offset, int size) throws IOException;

    /**
     * The size of the media in bytes, or -1 when unknown.
     */
    long getSize() throws IOException;

    void close() throws IOException;
}
