/*
 * Wraps an open SMB random-access file as a MediaDataSource. Each positioned read seeks only when
 * needed, and the reported size is the one fixed at construction.
 */
package com.obtazo.nmh.streamingapp.smb.iobridge;

import android.media.MediaDataSource;

import java.io.IOException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbRandomAccessFile;

public class CustomMediaDataSource extends MediaDataSource {

    private SmbRandomAccessFile mFile;
    private long mFileSize;

    public CustomMediaDataSource(SmbRandomAccessFile f, long fileSize) throws SmbException {
        mFile = f;
        mFileSize = fileSize;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        // Seeking only when the pointer differs lets sequential reads skip an extra seek call.
        if (mFile.getFilePointer() != position){
            mFile.seek(position);
        }
        if(size<=0) return 0;
        return mFile.read(buffer,0,size);
    }

    @Override
    public long getSize() throws IOException {
        return mFileSize;
    }

    @Override
    public void close() throws IOException {
        // The null check makes a second close do nothing, and getSize reports 0 afterwards.
        if(mFile != null) {
            mFile.close();
            mFileSize = 0;
            mFile = null;
        }
    }
}
