package com.obtazo.nmh.streamingapp.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.assist.ContentLengthInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.obtazo.nmh.streamingapp.Utility.FileUtils;
import com.obtazo.nmh.streamingapp.smb.SmbServer;
import com.obtazo.nmh.streamingapp.smb.SmbServerManager;
import com.obtazo.nmh.streamingapp.smb.iobridge.bmds.BufferedMediaDataSource;
import com.obtazo.nmh.streamingapp.smb.iobridge.bmds.SmbUtil;
import com.obtazo.nmh.streaminglib.BrowsingCallback;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.localImp.LocalMediaModel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jcifs.CIFSContext;
import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

/**
 * Image downloader for Universal Image Loader. Besides the schemes the base class serves, it reads
 * smb:// files of saved SMB shares, gives audio and video files (smb://, file:// and content://)
 * their embedded picture or a frame, and resolves the "container::deviceId::itemId" keys MediaNode
 * uses for folder thumbnails into the thumbnail of the folder's first item.
 */
public class CustomImageLoader extends BaseImageDownloader {
    private static Logger Log4j = Logger.getLogger(CustomImageLoader.class);

    private static final String SMB_PREFIX = "smb://";
    private static final String CONTAINER_PREFIX = "container::";
    /**
     * Only the first 20 children are requested, so a folder whose first 20 entries have no
     * thumbnail or image gets none.
     */
    private static final int CONTAINER_PAGE_SIZE = 20;
    /**
     * Upper bound on how long the loader thread waits for the browse; on expiry the browse is
     * cancelled and the load fails.
     */
    private static final long CONTAINER_BROWSE_TIMEOUT_SECONDS = 15;
    /**
     * Quality on Bitmap.compress's 0 to 100 scale, used only for video frames encoded because no
     * embedded picture exists.
     */
    private static final int FRAME_JPEG_QUALITY = 90;

    public CustomImageLoader(Context context) {
        super(context);
    }

    @Override
    protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if (imageUri != null) {
            if (imageUri.regionMatches(true, 0, SMB_PREFIX, 0, SMB_PREFIX.length())) {
                return getStreamFromSmb(imageUri);
            }
            if (imageUri.startsWith(CONTAINER_PREFIX)) {
                return getStreamFromContainer(imageUri, extra);
            }
        }
        return super.getStreamFromOtherSource(imageUri, extra);
    }

    /**
     * Audio and video files give their picture; other files are read as they are.
     */
    @Override
    protected InputStream getStreamFromFile(String imageUri, Object extra) throws IOException {
        String filePath = Scheme.FILE.crop(imageUri);
        FileUtils.FileType type = FileUtils.FileType.getFileType(filePath);
        if (type == FileUtils.FileType.AUDIO || type == FileUtils.FileType.VIDEO) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(filePath);
                return getPictureStream(retriever, type == FileUtils.FileType.VIDEO);
            } catch (RuntimeException e) {
                // The retriever reports unreadable media with runtime exceptions; wrapping them as
                // IOException lets the loader treat this as an ordinary failed load.
                throw new IOException("no picture in " + imageUri, e);
            } finally {
                releaseQuietly(retriever);
            }
        }
        return super.getStreamFromFile(imageUri, extra);
    }

    /**
     * Audio content, and video content outside the media store (which has its own thumbnails),
     * give their embedded picture or a frame.
     */
    @Override
    protected InputStream getStreamFromContent(String imageUri, Object extra) throws FileNotFoundException {
        Uri uri = Uri.parse(imageUri);
        String mimeType = null;
        try {
            // When the provider cannot resolve the type, the URI counts as neither audio nor video
            // and goes to the base class.
            mimeType = context.getContentResolver().getType(uri);
        } catch (Exception e) {
            Log4j.debug("no type for " + imageUri);
        }
        boolean audio = mimeType != null && mimeType.startsWith("audio/");
        boolean video = mimeType != null && mimeType.startsWith("video/");
        // Example: an audio URI from any provider and a video URI from another provider use the
        // retriever, while a media store video URI falls to the base class.
        if (audio || (video && !MediaStore.AUTHORITY.equals(uri.getAuthority()))) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(context, uri);
                return getPictureStream(retriever, video);
            } catch (IOException | RuntimeException e) {
                // The cause is not attached because FileNotFoundException, the only checked
                // exception this override may throw, has no constructor taking one.
                throw new FileNotFoundException("no picture in " + imageUri);
            } finally {
                releaseQuietly(retriever);
            }
        }
        return super.getStreamFromContent(imageUri, extra);
    }

    /**
     * Reads a file of a saved SMB share with that share's credentials.
     */
    private InputStream getStreamFromSmb(String imageUri) throws IOException {
        SmbServer server;
        try {
            // A runtime failure from the lookup becomes an IOException so the loader reports a
            // failed load instead of crashing.
            server = SmbServerManager.getInstance().fromUrl(imageUri);
        } catch (RuntimeException e) {
            throw new IOException("bad smb url " + imageUri, e);
        }
        CIFSContext cifsContext = server != null ? server.getCIFSContext() : null;
        // Without a CIFS context the share's credentials are unavailable, so the load fails before
        // the file is opened.
        if (cifsContext == null) {
            throw new IOException("no connected smb server for " + imageUri);
        }

        SmbFile file = new SmbFile(imageUri, cifsContext);
        FileUtils.FileType type = FileUtils.FileType.getSmbFileType(imageUri);
        if (type == FileUtils.FileType.IMAGE) {
            // The length is capped at Integer.MAX_VALUE because ContentLengthInputStream takes an
            // int, which it then reports through available().
            int length = (int) Math.min(Integer.MAX_VALUE, file.length());
            return new ContentLengthInputStream(new BufferedInputStream(file.getInputStream(), BUFFER_SIZE), length);
        }
        if (type == FileUtils.FileType.AUDIO || type == FileUtils.FileType.VIDEO) {
            // The retriever reads the remote file through this data source, which is closed in the
            // finally block after the retriever is released.
            BufferedMediaDataSource dataSource = SmbUtil.createBufferedMediaDataSource(file, false);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(dataSource);
                return getPictureStream(retriever, type == FileUtils.FileType.VIDEO);
            } catch (RuntimeException e) {
                throw new IOException("no picture in " + imageUri, e);
            } finally {
                releaseQuietly(retriever);
                try {
                    dataSource.close();
                } catch (IOException e) {
                    Log4j.debug("smb source not closed: " + e.getMessage());
                }
            }
        }
        // Files with any other extension, or with none, are rejected.
        throw new IOException("not an image, audio or video file: " + imageUri);
    }

    /**
     * The embedded picture, or for video a frame, as an encoded image.
     */
    private InputStream getPictureStream(MediaMetadataRetriever retriever, boolean video) throws IOException {
        byte[] picture = retriever.getEmbeddedPicture();
        if (picture != null && picture.length > 0) {
            return new ByteArrayInputStream(picture);
        }
        if (video) {
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.JPEG, FRAME_JPEG_QUALITY, out);
                // The frame is recycled right after encoding, since only the JPEG bytes are
                // returned.
                frame.recycle();
                return new ByteArrayInputStream(out.toByteArray());
            }
        }
        throw new IOException("no embedded picture");
    }

    private static void releaseQuietly(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            Log4j.debug("retriever not released: " + e.getMessage());
        }
    }

    /**
     * Browses the first page of the container on the main thread, where the browsers deliver
     * their results, and loads the thumbnail of its first item that has one, or of its first image.
     */
    private InputStream getStreamFromContainer(String key, Object extra) throws IOException {
        // A limit of 3 keeps later separators inside the item id: "container::dev1::a::b" gives
        // device "dev1" and item "a::b".
        String[] parts = key.split("::", 3);
        if (parts.length < 3 || TextUtils.isEmpty(parts[1]) || TextUtils.isEmpty(parts[2])) {
            throw new IOException("bad container key " + key);
        }
        final String deviceId = parts[1];
        // LocalServer tells its fixed containers apart by comparing ids to literals, which are
        // interned.
        final String itemId = parts[2].intern();

        final IBrowsing browser = DeviceManager.getBrowser(deviceId);
        if (browser == null) {
            throw new IOException("no browser for " + key);
        }
        // SMB folders are browsed by path; other ids of theirs do not name a folder.
        if (DeviceManager.isSmbServer(browser) && !itemId.regionMatches(true, 0, SMB_PREFIX, 0, SMB_PREFIX.length())) {
            throw new IOException("no smb folder path in " + key);
        }

        // The key carries no title, so the container gets an empty one; the browse is driven by
        // its id, type and server id.
        final MediaItem container = new MediaItem(itemId, "", ItemType.Container);
        container.serverId = deviceId;
        final CountDownLatch latch = new CountDownLatch(1);
        // A one-element array lets the anonymous callback store the list; the synchronized blocks
        // guard it because the callback runs on the main thread and the reader on the loader
        // thread.
        final List<?>[] result = new List<?>[1];
        final BrowsingCallback callback = new BrowsingCallback() {
            @Override
            public void received(MediaItem depth, long startIndex, List<MediaItem> childItems) {
                deliver(childItems);
            }

            @Override
            public void failure(MediaItem depth, long startIndex, Exception e) {
                // A failure releases the latch with no list, which later ends in the no-thumbnail
                // IOException.
                latch.countDown();
            }

            @Override
            public void received(LocalMediaModel.MediaContainer mediaObject, String id) {
                deliver(mediaObject != null ? mediaObject.subItems : null);
            }

            @Override
            public void refreshed(LocalMediaModel.MediaContainer mediaObject, String id) {
                deliver(mediaObject != null ? mediaObject.subItems : null);
            }

            private void deliver(List<MediaItem> items) {
                synchronized (result) {
                    // The first non-null list wins; later received or refreshed calls leave it
                    // unchanged.
                    if (result[0] == null) {
                        result[0] = items;
                    }
                }
                // Each delivery counts down, but the latch starts at one, so only the first call
                // releases the waiting thread.
                latch.countDown();
            }
        };

        // The browse is posted because the browsers deliver on the main thread; a call to this
        // method on the main thread itself would hold up the posted browse until the timeout.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    browser.browser(container, 0, CONTAINER_PAGE_SIZE, callback);
                } catch (Exception e) {
                    Log4j.debug("container browse failed: " + e.getMessage());
                    // An exception thrown by the browse call also releases the latch, so the
                    // waiting thread does not sit out the timeout.
                    latch.countDown();
                }
            }
        });

        try {
            if (!latch.await(CONTAINER_BROWSE_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                browser.cancel(container);
                throw new IOException("container browse timed out: " + key);
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up the loader thread can still see
            // it.
            Thread.currentThread().interrupt();
            throw new IOException("container browse interrupted: " + key);
        }

        List<?> children;
        synchronized (result) {
            children = result[0];
        }
        String thumbnail = pickThumbnail(children);
        if (thumbnail == null) {
            throw new IOException("no thumbnail in container " + key);
        }
        return getStream(thumbnail, extra);
    }

    private static String pickThumbnail(List<?> children) {
        if (children == null) {
            return null;
        }
        String firstImage = null;
        for (Object child : children) {
            if (!(child instanceof MediaItem)) {
                continue;
            }
            MediaItem item = (MediaItem) child;
            if (item.type == ItemType.Container) {
                continue;
            }
            // A direct thumbnail wins at once, even when an image came earlier: for [folder,
            // a.jpg, clip.mp4 with thumbnail t] the result is t, not the URL of a.jpg. Thumbnails
            // that are themselves container keys are skipped.
            if (!TextUtils.isEmpty(item.thumbnailUrl) && !item.thumbnailUrl.startsWith(CONTAINER_PREFIX)) {
                return item.thumbnailUrl;
            }
            if (firstImage == null && item.type == ItemType.ImageItem && !TextUtils.isEmpty(item.mediaUrl)) {
                firstImage = item.mediaUrl;
            }
        }
        return firstImage;
    }
}
