/*
 * Gives the ijk player random-access reads from an SMB file. readAt opens the file on its first
 * call and seeks only when the requested position differs from the file pointer, so back-to-back
 * sequential reads skip the seek. getSize asks for the length once, on a single background thread,
 * and blocks the caller on a latch until the answer arrives; the answer is then cached. close
 * releases the open handle, clears the cached size and shuts the executor down.
 */
package com.obtazo.nmh.streamingapp.smb.iobridge;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import tv.danmaku.ijk.media.player.misc.IMediaDataSource;

public class IjkMediaDataSource implements IMediaDataSource {
    private SmbFile mFile;
    private long mFileSize;
    /**
     * Null until the first readAt opens the file; close sets it back to null.
     */
    private SmbRandomAccessFile mSmbRandomAccessFile = null;
    /**
     * A single thread that getSize uses for its length query.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public IjkMediaDataSource(SmbFile f) throws SmbException {
        // Only stores the file; no network I/O happens until readAt or getSize.
        mFile = f;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if(mSmbRandomAccessFile == null) {
            mSmbRandomAccessFile = mFile.openRandomAccess("r");
        }
        // When the pointer already equals position, the seek is skipped.
        if (mSmbRandomAccessFile.getFilePointer() != position){
            mSmbRandomAccessFile.seek(position);
        }
        // A non-positive size returns 0 without reading, but only after the file has been opened
        // and positioned.
        if(size<=0) return 0;
        // Returns whatever the SMB read yields, which can be fewer bytes than size.
        return mSmbRandomAccessFile.read(buffer,0,size);
    }

    @Override
    public long getSize() throws IOException {
        // A size of 0 means not fetched yet, so a zero-length file or a failed query retries on
        // every call.
        if(mFileSize == 0) {
            // Query the length on the executor thread and wait for the result
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            mExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try{
                        // A failure leaves mFileSize at 0; the latch is still released below so
                        // the caller never waits forever.
                        mFileSize = mFile.getContentLengthLong();
                    } catch (Exception e){
                    }
                    countDownLatch.countDown();
                }
            });

            try {
                // Blocks the calling thread until the single executor thread finishes the length
                // query.
                countDownLatch.await();
            } catch (Exception e){
            }
        }
        return mFileSize;
    }

    @Override
    public void close() throws IOException {
        if(mSmbRandomAccessFile != null) {
            mSmbRandomAccessFile.close();
            // Zeroing the cached size makes a later getSize query the length again.
            mFileSize = 0;
            mSmbRandomAccessFile = null;
            // The executor is only shut down when a file was opened; closing before any read
            // leaves its thread running.
            mExecutor.shutdown();
        }
    }
}
