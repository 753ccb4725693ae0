package com.obtazo.nmh.streamingapp.smb.iobridge;

import android.media.MediaDataSource;

import java.io.IOException;

import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbRandomAccessFile;

import org.apache.log4j.Logger;

public class CustomMediaDataSourceAsync extends MediaDataSource {

    private SmbFile mFile;
    private long mFileSize;
    private SmbRandomAccessFile mSmbRandomAccessFile = null;
    private Logger Log4j = Logger.getLogger(CustomMediaDataSourceAsync.class);

    public CustomMediaDataSourceAsync(SmbFile f) throws SmbException {
        mFile = f;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {

        // The file is opened lazily on the first read
        if(mSmbRandomAccessFile == null) {
            // Opening here keeps network access off the constructor; the size is fetched on the
            // first read or size query.
            mSmbRandomAccessFile = mFile.openRandomAccess("r");
            mFileSize = mFile.getContentLengthLong();
        }

        if (mSmbRandomAccessFile.getFilePointer() != position){
            mSmbRandomAccessFile.seek(position);
        }
        if(size<=0) return 0;
        // Logs the whole buffer length, not the requested size.
        Log4j.info("-----------------read buffer:"+buffer.length);
        return mSmbRandomAccessFile.read(buffer,0,size);
    }

    @Override
    public long getSize() throws IOException {
        // Fetches the length from the server when it is not yet known.
        if (mFileSize == 0) {
            mFileSize = mFile.getContentLengthLong();
        }
        return mFileSize;
    }

    @Override
    public void close() throws IOException {
        // Close errors are swallowed so the player's close never throws; the fields are then left
        // unchanged.
        try {
            if (mSmbRandomAccessFile != null) {
                mSmbRandomAccessFile.close();
                mFileSize = 0;
                mSmbRandomAccessFile = null;
            }
        } catch (Exception e) {
        }
    }
}
