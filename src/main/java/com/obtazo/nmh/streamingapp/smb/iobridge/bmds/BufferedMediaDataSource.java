package com.obtazo.nmh.streamingapp.smb.iobridge.bmds;

import android.media.MediaDataSource;

import com.obtazo.nmh.streamingapp.smb.iobridge.bmds.utils.Utils;

import java.io.IOException;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import org.apache.log4j.Logger;

/**
 * A MediaDataSource over a file on an SMB share. Reads go through one buffer of bufferSize bytes,
 * so the many small reads of a player or metadata retriever become few network reads. The file is
 * opened on the first read or size query, off the thread that created the source.
 */
public class BufferedMediaDataSource extends MediaDataSource {
    private static Logger Log4j = Logger.getLogger(BufferedMediaDataSource.class);

    private final SmbFile mFile;
    private final byte[] mBuffer;
    private final boolean mLogStatistics;

    private SmbRandomAccessFile mRandomAccessFile;
    /**
     * -1 until the file is opened, and again after close.
     */
    private long mFileSize = -1;

    /**
     * File offset of mBuffer[0] and the number of valid bytes in the buffer.
     */
    private long mBufferStart = 0;
    private int mBufferLength = 0;

    private long mNetworkBytes = 0;
    private long mNetworkMillis = 0;
    private int mNetworkReads = 0;

    public BufferedMediaDataSource(SmbFile file, int bufferSize, boolean logStatistics) {
        mFile = file;
        mBuffer = new byte[bufferSize];
        mLogStatistics = logStatistics;
    }

    private void ensureOpen() throws IOException {
        if (mRandomAccessFile == null) {
            mRandomAccessFile = mFile.openRandomAccess("r");
            // The length is read once per open; later growth of the file is not seen.
            mFileSize = mRandomAccessFile.length();
            // A fresh open starts with an empty buffer, so nothing left from before a close is
            // served.
            mBufferStart = 0;
            mBufferLength = 0;
        }
    }

    /**
     * Copies up to size bytes at position into buffer[offset...]. Returns the number copied, or -1
     * at or past the end of the file.
     */
    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        ensureOpen();
        // An empty file answers -1 to every read.
        if (position >= mFileSize) {
            return -1;
        }
        if (size <= 0) {
            return 0;
        }

        // On a miss the buffer is refilled starting exactly at position, so the buffer never
        // starts before the byte asked for.
        if (position < mBufferStart || position >= mBufferStart + mBufferLength) {
            fillBuffer(position);
            if (mBufferLength <= 0) {
                // Nothing could be read, as when the file is shorter than its reported size;
                // treated as the end.
                return -1;
            }
        }

        // The cast holds because the index is below mBufferLength, which never exceeds the buffer
        // size.
        int index = (int) (position - mBufferStart);
        // Reads stop at the buffer's end. Example: a 65536-byte buffer from 0 and a read of 4096
        // at 65000 return 536 bytes; the caller asks again for the rest.
        int count = Math.min(size, mBufferLength - index);
        System.arraycopy(mBuffer, index, buffer, offset, count);
        return count;
    }

    /**
     * Reads one buffer's worth starting at position, or less at the end of the file.
     */
    private void fillBuffer(long position) throws IOException {
        long start = System.currentTimeMillis();
        mRandomAccessFile.seek(position);
        // Capped at the bytes left. Example: size 100000, position 90000, a 65536-byte buffer asks
        // for 10000.
        int wanted = (int) Math.min(mBuffer.length, mFileSize - position);
        int filled = 0;
        while (filled < wanted) {
            int read = mRandomAccessFile.read(mBuffer, filled, wanted - filled);
            // Stops at end of file or when a read brings nothing, rather than looping.
            if (read <= 0) {
                break;
            }
            filled += read;
        }
        mBufferStart = position;
        mBufferLength = filled;

        mNetworkBytes += filled;
        mNetworkMillis += System.currentTimeMillis() - start;
        mNetworkReads++;
    }

    @Override
    public synchronized long getSize() throws IOException {
        ensureOpen();
        return mFileSize;
    }

    @Override
    public synchronized void close() throws IOException {
        if (mRandomAccessFile != null) {
            if (mLogStatistics) {
                Log4j.info("smb source " + mFile.getName() + ": size " + Utils.formatFileSize(mFileSize)
                        + ", read " + Utils.formatFileSize(mNetworkBytes) + " in " + mNetworkReads
                        + " requests, " + Utils.formatDuration(mNetworkMillis));
            }
            try {
                mRandomAccessFile.close();
            } finally {
                mRandomAccessFile = null;
                mFileSize = -1;
                mBufferStart = 0;
                mBufferLength = 0;
            }
        }
    }
}
