package com.obtazo.nmh.upnplib.localImp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.text.format.Time;

import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streamingapp.smb.SmbRedirectInterceptor;
import com.obtazo.nmh.streamingapp.youtube.HttpRedirectInterceptor;
import com.obtazo.nmh.streaminglib.IDevice;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.streaminglib.PreviewOption;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.log4j.Logger;

public class LocalMediaServer {
    private static Logger Log4j = Logger.getLogger(LocalMediaServer.class);
    private AsyncHttpServer server;
    /**
     * Maps the token after "path=" in a served URL to what it points at. Entries are added by the
     * URL builders and never removed in this class, so a generated URL stays valid while the
     * server runs.
     */
    private Map<String, LinkObject> links = new HashMap<String, LinkObject>();
    /**
     * Static, so it is shared by all instances; stop deletes each listed path and keeps only those
     * whose file still exists afterwards.
     */
    public static ArrayList<String> listTempFiles = new ArrayList<String>();
    /**
     * Base port: the constructor adds 0 to 99, and start replaces it with the bound socket's port.
     * URLs embed this value, so they should be built after start.
     */
    private int port = 18990;
    public static int quality = 2;
    public static int qualityForNMH = 2;
    /**
     * Index passed to getImageRange on every image GET; the default 1 gives a 3840 x 2160 bound.
     */
    public static int mTvResolution = 1;
    private Context context;
    private static int MaxImageSize = 8294400; // 3840 x 2160 pixels
    private static float MaxImageLength = 3840;

    public LocalMediaServer(Context context) {
        this.context = context;
        // nextInt(100) yields 0 to 99, so the starting port is 18990 to 19089.
        port += new Random().nextInt(100);
    }

    /**
     * Walks backwards so that removing index i never shifts entries not yet visited. A path leaves
     * the list only when no file exists there after the delete attempt, so files that could not be
     * deleted stay listed for the next call.
     */
    private void deleteTempFiles() {
        for (int i = listTempFiles.size() - 1; i >= 0; i--) {
            String url = listTempFiles.get(i);
            File file = new File(url);
            if (file.exists()) {
                file.delete();
            }
            if (!file.exists()) {
                listTempFiles.remove(i);
            }
        }
    }

    /**
     * loadImageSync blocks the calling thread until loading finishes; callers check the result for
     * null before using it.
     */
    private static Bitmap getNMHImage(String url) {
        Bitmap bmp = ImageLoader.getInstance().loadImageSync(url);
        return bmp;
    }

    /**
     * Local files use quality and other images qualityForNMH. Levels 0, 1 and 2 give 30, 50 and
     * 70, and any other level, such as 5 or -1, falls through to 60.
     */
    public static int getCompressValue(boolean isLocalFile) {
        if (isLocalFile) {
            if (quality == 0) { //Low Quality
                return 30;
            } else if (quality == 1) { //Normal Quality
                return 50;
            } else if (quality == 2) { //High Quality
                return 70;
            }
        } else {
            if (qualityForNMH == 0) { //Low Quality
                return 30;
            } else if (qualityForNMH == 1) { //Normal Quality
                return 50;
            } else if (qualityForNMH == 2) { //High Quality
                return 70;
            }
        }

        return 60;
    }

    public void start() {
        server = new AsyncHttpServer();
        // The catch-all pattern routes every GET path to this handler; the path is expected to
        // carry "path=<token>".
        server.get(".*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String path = request.getPath();
                Log4j.debug("------AsyncHttpServer:get:onRequest " + path + " headers: " + request.getHeaders().toString());
                // getFilePath returns an item with a null url for unknown or malformed paths,
                // which the next check turns into a 404.
                LinkObject item = getFilePath(path);
                String filePath = item.url;
                if (filePath == null || filePath.isEmpty()) {
                    response.code(404);
                    response.end();
                    Log4j.error("no filePath");
                    return;
                }

                if (item.isNeedRedirect) {
                    {
                        if (filePath.toLowerCase().startsWith("smb://")) {
                            SmbRedirectInterceptor smbInterceptor = new SmbRedirectInterceptor();
                            smbInterceptor.redirectStream(item, filePath, "GET", request, response);
                        } else {

                            response.code(200);
                            HttpRedirectInterceptor.redirectStreamOkHttp(filePath, "GET", request, response);
                            Log4j.debug("------redirectStreamOkHttp:response " + path + " headers: " + response.getHeaders().toString());
                        }
                    }
                } else {

                    PreviewOption opts = item.option;
                    File file = null;
                    boolean isSendFile = false;
                    if (!filePath.startsWith("http://")) {
                        file = new File(filePath.substring(6));
                        isSendFile = true;
                    }
                    if (file != null && file.exists() && file.canRead() || filePath.startsWith("http://")) {
                        response.code(200);

                        // Matching is on the upper-cased end of the full path, so "clip.mp4" and
                        // "CLIP.MP4" both pick video/mp4. Each audio or video branch only sets
                        // headers, and the body is sent by the raw-stream step below. Anything
                        // unmatched, such as ".jpg" or ".png", is treated as an image.
                        if (filePath.toUpperCase().endsWith("MOV") || filePath.toUpperCase().endsWith("M4V") || filePath.toUpperCase().endsWith("MP4")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "video/mp4");
                        } else if (filePath.toUpperCase().endsWith("AVI")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "video/x-avi");
                        } else if (filePath.toUpperCase().endsWith("3GP")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "video/3gpp");
                        } else if (filePath.toUpperCase().endsWith("MKV")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "video/x-mkv");
                        } else if (filePath.toUpperCase().endsWith("WMV")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "video/x-ms-wmv");
                        } else if (filePath.toUpperCase().endsWith("MPG")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "video/mpeg");
                        } else if (filePath.toUpperCase().endsWith("MP3")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "audio/mpeg");
                        } else if (filePath.toUpperCase().endsWith("OGG")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "audio/ogg");
                        } else if (filePath.toUpperCase().endsWith("FLAC")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "audio/x-flac");
                        } else if (filePath.toUpperCase().endsWith("WAV")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "audio/x-wav");
                        } else if (filePath.toUpperCase().endsWith("WMA")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "audio/x-ms-wma");
                        } else if (filePath.toUpperCase().endsWith("M4A")) {
                            response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                            response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                            response.getHeaders().add("CONTENT-TYPE", "audio/mp4");
                        } else {
                            // For images the bitmap is decoded within the TV bound, re-encoded and
                            // sent from memory; if decoding returns null, the original file goes
                            // out unchanged.
                            try {
                                RenderSettings.getInstance().getResolution();
                                // With the default mTvResolution of 1 this is 3840 x 2160. A value
                                // of 0 gives 0 x 0, which the decoders read as keeping the source
                                // size.
                                Point point = getImageRange(mTvResolution);
                                int maxWidth = point.x;
                                int maxHeight = point.y;
                                Bitmap myBitmap = null;
                                boolean isLocalFile = true;
                                if (filePath.startsWith("http://")) {
                                    isLocalFile = false;
                                    // Remote images come from the image loader and get only the
                                    // preview option's rotation; local ones also get EXIF rotation
                                    // and sampled decoding.
                                    myBitmap = decodeSampleBitmapFromNMHFile(filePath, maxWidth, maxHeight, opts);
                                } else {
                                    myBitmap = decodeSampleBitmapFromFile(filePath.substring(7), maxWidth, maxHeight, opts);
                                }

                                if (myBitmap != null) {
                                    Log4j.debug("Bitmap size [send to TV]: myBitmap.Width = " + myBitmap.getWidth()
                                             + "; myBitmap.Height = " + myBitmap.getHeight());
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    // Level 2 gives JPEG quality 70 here, for example.
                                    int qualityValue = getCompressValue(isLocalFile);
                                    myBitmap.compress(Bitmap.CompressFormat.JPEG, qualityValue, stream);
                                    byte[] byteArray = stream.toByteArray();
                                    ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
                                    // Recycling is possible at this point because the encoded
                                    // bytes already live in byteArray; it frees the pixel memory
                                    // before the send.
                                    myBitmap.recycle();
                                    myBitmap = null;
                                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=1");
                                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Interactive");
                                    response.getHeaders().add("CONTENT-TYPE", "image/jpeg");
                                    // The declared length is the encoded JPEG size, not the source
                                    // file size.
                                    response.sendStream(bais, byteArray.length);
                                } else {
                                    // Reached when decoding gave no bitmap: the source file is
                                    // sent as generic binary.
                                    response.setContentType("application/octet-stream");
                                    Log4j.debug("------AsyncHttpServer sendfile " + filePath);
                                    response.sendFile(file);
                                }
                                // sendStream and sendFile end the response once it is sent.
                                return;
                            } catch (Exception e) {
                                Log4j.debug("ConvertToImage " + e.toString());
                            }
                        }
                        // Still true for audio and video, and also for images whose conversion
                        // threw an exception. Those files are streamed as they are.
                        if (isSendFile) {
                            Log4j.debug("------AsyncHttpServer sendStream " + filePath);
                            try {
                                // file.length() becomes the declared body length, and the opened
                                // stream is handed to the response to send.
                                response.sendStream(new FileInputStream(file), file.length());
                                return;
                            } catch (FileNotFoundException e) {
                                Log4j.error(e.toString());
                            }
                        }


                    }
                    response.end();
                }
            }
        });

        // HEAD uses the same lookup and 404 rule as GET, but it never reads or decodes the
        // content.
        server.addAction("HEAD", ".*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                String path = request.getPath();
                LinkObject item = getFilePath(path);

                String filePath = item.url;
                if (filePath == null || filePath.isEmpty()) {
                    response.code(404);
                    response.end();
                    return;
                }
                // Redirected items are typed by the request path, others by the stored file path
                if (!item.isNeedRedirect) {
                    path = filePath;
                }

                // Fixed SERVER and DATE headers precede the type headers; DATE is the device's
                // current local time as formatted by Time.toString.
                response.getHeaders().set("SERVER", "android/4.0 UPnP/1.0 DLNADOC/1.50 Nero-Mobile/1.0");
                Time myTime = new Time();
                myTime.setToNow();
                response.getHeaders().add("DATE", myTime.toString());

                response.code(200);

                // Same extension table as GET except that M4A is tested before OGG; the suffixes
                // cannot both match, so the order does not change the result. Anything else is
                // announced as JPEG, matching GET's re-encoding of images.
                if (path.toUpperCase().endsWith("MOV") || path.toUpperCase().endsWith("M4V") || path.toUpperCase().endsWith("MP4")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "video/mp4");
                } else if (path.toUpperCase().endsWith("AVI")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "video/x-avi");
                } else if (path.toUpperCase().endsWith("3GP")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "video/3gpp");
                } else if (path.toUpperCase().endsWith("MKV")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "video/x-mkv");
                } else if (path.toUpperCase().endsWith("WMV")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "video/x-ms-wmv");
                } else if (path.toUpperCase().endsWith("MPG")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "video/mpeg");
                } else if (path.toUpperCase().endsWith("MP3")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "audio/mpeg");
                } else if (path.toUpperCase().endsWith("M4A")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "audio/mp4");
                }  else if (path.toUpperCase().endsWith("OGG")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "audio/ogg");
                } else if (path.toUpperCase().endsWith("FLAC")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "audio/x-flac");
                } else if (path.toUpperCase().endsWith("WAV")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "audio/x-wav");
                } else if (path.toUpperCase().endsWith("WMA")) {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                    response.getHeaders().add("CONTENT-TYPE", "audio/x-ms-wma");
                } else {
                    response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=1");
                    response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Interactive");
                    response.getHeaders().add("CONTENT-TYPE", "image/jpeg");
                }
                response.getHeaders().add("ACCEPT-RANGS", "bytes");
                response.getHeaders().add("TRANSFER-ENCODING", "chunked");
                // writeHead sends the status and headers before end closes the exchange, so no
                // body follows.
                response.writeHead();
                response.end();
            }
        });
        // A null socket leaves port at its random value; otherwise the bound port is kept, so
        // later URLs use it.
        AsyncServerSocket sock = server.listen(port);
        if (sock != null)
            port = sock.getLocalPort();
    }

    /**
     * Maps a TV resolution index to the maximum image size in pixels: 1 gives 3840 x 2160, 2 gives
     * 1920 x 1080 and 3 gives 1280 x 720.
     */
    public static Point getImageRange(int tvType) {
        // 0 keeps the source size; unknown values fall back to 1920 x 1080
        int width = 1920;
        int height = 1080;
        switch (tvType) {
            case 0:
                width = 0;
                height = 0;
                break;
            case 1:
                width = 3840;
                height = 2160;
                break;
            case 2:
                width = 1920;
                height = 1080;
                break;
            case 3:
                width = 1280;
                height = 720;
                break;
        }

        Point point = new Point(width, height);
        return point;
    }

    /**
     * Reads the EXIF orientation tag and turns only the three pure rotations into degrees. Normal,
     * mirrored or transposed orientations, a missing tag and any read error all give 0.
     */
    public static int getRotateValue(String path) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(path);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (Exception e) {
            rotate = 0;
        }

        return rotate;
    }

    /**
     * Height comes first in the parameters, but only the product of the two is used.
     */
    private static int getBitmapInSampleSize(int height, int width) {
        int inSampleSize = 1;
        // Doubles the factor until the decoded pixel count fits under MaxImageSize. The factor
        // divides each side, so the pixel count falls by its square. For example, 6000 x 4000 is
        // 24,000,000 pixels: a factor of 2 gives 6,000,000, so the result is 2. The factor grows
        // only by powers of two, so the decoder applies it as given.
        while ((height * width) / (inSampleSize * inSampleSize) > MaxImageSize) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Decodes a local image with sampling, then crops, rotates and scales it through decodeBitmap
     * to fit maxWidth x maxHeight. The EXIF rotation and the preview option's angle are added
     * modulo 360: EXIF 270 plus 180 gives 450 % 360 = 90. Returns null when decoding fails or
     * memory runs out.
     */
    public static Bitmap decodeSampleBitmapFromFile( String url, final int maxWidth, final int maxHeight, PreviewOption opts)
    {
        int rotate = getRotateValue(url);

        if (opts != null) {
            rotate = (int) (rotate + opts.rotateAngle);
        }
        rotate = rotate % 360;

        Bitmap tempBmp = null;

        Bitmap bmp = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the bounds and allocates no pixels, so the sample size can be
        // chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(url, options);
        int srcHeight = options.outHeight;
        int srcWidth = options.outWidth;

        int targetWidth = maxWidth;
        int targetHeight = maxHeight;
        // A zero height, as from getImageRange(0), means the source's full size is the target.
        if (targetHeight == 0) {
            targetHeight = srcHeight;
            targetWidth = srcWidth;
        }

        // RGB_565 stores 2 bytes per pixel against 4 for ARGB_8888, halving decode memory. It
        // drops alpha, which JPEG output does not keep either.
        options.inSampleSize = getBitmapInSampleSize(srcHeight, srcWidth);
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;

        try {
            tempBmp = BitmapFactory.decodeFile(url, options);

            if (tempBmp == null) {
                Log4j.debug("Decode local file: decode file failed, tempBmp is null");
                return null;
            }
            Log4j.debug("Decode local file: srcWidth = " + srcWidth
                    + "; srcHeight = " + srcHeight
                    + "; rotate = " + rotate
                    + "; previewOption.isFullOfWidth = " + opts.isFullOfWidth
                    + "; previewOption.rotateAngle = " + opts.rotateAngle
                    + "; previewOption.isNeedScaleImage = " + opts.isNeedScaleImage
                    + "; tempBmp.getWidth = " + tempBmp.getWidth()
                    + "; tempBmp.getHeight = " + tempBmp.getHeight()
            );

            // With unchanged options and a decoded size equal to the target, the decoded bitmap is
            // returned as it is. A 3840 x 2160 photo with a 3840 x 2160 target is exactly
            // MaxImageSize, so it decodes with sample 1 and skips decodeBitmap.
            if (!opts.isOptionChanged()
                    && targetHeight == tempBmp.getHeight() && targetWidth == tempBmp.getWidth()) {

                Log4j.debug("Decode local file: The file is not changed. tempBmp.getWidth = "
                        + tempBmp.getWidth() + "; tempBmp.getHeight = " + tempBmp.getHeight());

                return  tempBmp;
            }

            bmp = decodeBitmap(tempBmp, rotate, targetWidth, targetHeight, opts);

            // The intermediate is recycled only after decodeBitmap has built the result from it.
            tempBmp.recycle();
            tempBmp = null;
        } catch (OutOfMemoryError e) {
            Log4j.debug("Decode local file: OutOfMemoryError");
            tempBmp = null;
            bmp = null;
            e.printStackTrace();

            return null;
        }

        return bmp;
    }

    /**
     * Crops the visible part of bitmapSource, rotates it and scales it uniformly to fit
     * targetWidth x targetHeight, all in one createBitmap call. opts.rectDisplay holds left, top,
     * right and bottom as fractions of the image as displayed after rotation, and the branches map
     * that rectangle back to unrotated source pixels.
     */
    public static Bitmap decodeBitmap(Bitmap bitmapSource, int rotate, final int targetWidth, final int targetHeight, PreviewOption opts) {
        Matrix matrix = new Matrix();
        if (rotate != 0) {
            matrix.postRotate(rotate);
        }

        int x, y, width, height, widthAfterRotate, heightAfterRotate;

        int srcWidth = bitmapSource.getWidth();
        int srcHeight = bitmapSource.getHeight();

        // At 90 degrees the displayed horizontal axis runs along the source's vertical axis in
        // reverse. So the display's left-right span selects source rows starting at 1 - right, and
        // its top-bottom span selects columns starting at top.
        if (rotate == 90) {
            x = (int)(srcWidth * opts.rectDisplay.top);
            y = (int)(srcHeight * (1 - opts.rectDisplay.right));
            width = (int)(bitmapSource.getWidth() * (opts.rectDisplay.bottom - opts.rectDisplay.top));
            height =  (int)(bitmapSource.getHeight() * (opts.rectDisplay.right - opts.rectDisplay.left));
        } else if (rotate == 180) {
            x = (int)(srcWidth * (1 - opts.rectDisplay.right));
            y = (int)(srcHeight * (1 - opts.rectDisplay.bottom));
            width = (int)(bitmapSource.getWidth() * (opts.rectDisplay.right - opts.rectDisplay.left));
            height =  (int)(bitmapSource.getHeight() * (opts.rectDisplay.bottom - opts.rectDisplay.top));
        } else if (rotate == 270) {
            x = (int)(srcWidth * (1 - opts.rectDisplay.bottom));
            y = (int)(srcHeight * opts.rectDisplay.left);
            width = (int)(bitmapSource.getWidth() * (opts.rectDisplay.bottom - opts.rectDisplay.top));
            height =  (int)(bitmapSource.getHeight() * (opts.rectDisplay.right - opts.rectDisplay.left));
        } else {
            // Unrotated case, also taken for any angle other than 90, 180 or 270: the fractions
            // apply directly. For example, rect 0.25, 0, 0.75, 1 on a 4000 x 3000 source gives x
            // 1000, y 0 and a 2000 x 3000 crop.
            x = (int)(srcWidth * opts.rectDisplay.left);
            y = (int)(srcHeight * opts.rectDisplay.top);
            width = (int)(bitmapSource.getWidth() * (opts.rectDisplay.right - opts.rectDisplay.left));
            height = (int)(bitmapSource.getHeight() * (opts.rectDisplay.bottom - opts.rectDisplay.top));
        }

        // The crop's size as displayed, so the scale is computed against what the screen will
        // show.
        if (rotate == 90 || rotate == 270) {
            widthAfterRotate = height;
            heightAfterRotate = width;
        } else {
            widthAfterRotate = width;
            heightAfterRotate = height;
        }

        float scaleWidth = ((float) targetWidth) / widthAfterRotate;
        float scaleHeight = ((float) targetHeight) / heightAfterRotate;

        // The smaller ratio makes both sides fit. Continuing the example into 3840 x 2160: 3840 /
        // 2000 = 1.92 and 2160 / 3000 = 0.72, so the scale is 0.72 and the output is 1440 x 2160.
        // A scale above 1 enlarges small crops.
        float scale;
        if (scaleWidth < scaleHeight)
            scale = scaleWidth;
        else
            scale = scaleHeight;

        // The scale is applied after the rotation; because it is uniform, the order does not
        // change the output size.
        matrix.postScale(scale, scale);

        Log4j.debug("decodeBitmap: x = " + x
                + "; y = " + y
                + "; width = " + width
                + "; height = " + height
                + "; widthAfterRotate = " + widthAfterRotate
                + "; heightAfterRotate = " + heightAfterRotate
                + "; reqWidth = " + targetWidth
                + "; reqHeight = " + targetHeight
                + "; scale = " + scale
        );

        // createBitmap crops at x, y, width, height and then applies the matrix; filter true
        // smooths the scaling.
        Bitmap bmp = Bitmap.createBitmap(bitmapSource, x, y, width, height, matrix, true);

        return bmp;
    }

    public static Bitmap decodeSampleBitmapFromNMHFile(final String url, final int maxWidth, final int maxHeight, PreviewOption opts) {

        int rotate = 0;
        if (opts != null) {
            rotate = (int)opts.rotateAngle;
        }

        rotate = rotate % 360;

        Bitmap srcBmp = getNMHImage(url);
        if (srcBmp == null)
            return null;


        Bitmap tempBmp = null;
        try {
            // Works on a copy, so recycling it below leaves the bitmap returned by the loader
            // untouched.
            tempBmp = srcBmp.copy(srcBmp.getConfig(), srcBmp.isMutable());
            if (tempBmp == null) {
                Log4j.debug("Decode nmh file: copy bitmap failed, tempBmp is null");
                return null;
            }

            int targetWidth = maxWidth;
            int targetHeight = maxHeight;
            if (targetHeight == 0) {
                targetHeight = tempBmp.getHeight();
                targetWidth = tempBmp.getWidth();
            }

            Log4j.debug("Decode nmh file: srcWidth = " + srcBmp.getWidth()
                    + "; srcHeight = " + srcBmp.getHeight()
                    + "; rotate = " + rotate
                    + "; previewOption.isFullOfWidth = " + opts.isFullOfWidth
                    + "; previewOption.rotateAngle = " + opts.rotateAngle
                    + "; tempBmp.getWidth = " + tempBmp.getWidth()
                    + "; tempBmp.getHeight = " + tempBmp.getHeight()
            );

            boolean isOpsChanged = false;
            if (opts != null)
                isOpsChanged = opts.isOptionChanged();
            // When opts is null the options count as unchanged, so a copy already at the target
            // size is returned directly.
            if (!isOpsChanged
                    && targetHeight == tempBmp.getHeight() && targetWidth == tempBmp.getWidth()) {

                Log4j.debug("Decode nmh file: The file is not changed. tempBmp.getWidth = "
                        + tempBmp.getWidth() + "; tempBmp.getHeight = " + tempBmp.getHeight());

                return  tempBmp;
            }

            Bitmap bmp = decodeBitmap(tempBmp, rotate, targetWidth, targetHeight, opts);

            // The copy is recycled once decodeBitmap has built the result from it.
            tempBmp.recycle();
            tempBmp = null;

            return bmp;

        } catch (OutOfMemoryError e) {
            Log4j.debug("Decode nmh file: OutOfMemoryError");
            tempBmp = null;
            srcBmp = null;
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Works like decodeSampleBitmapFromNMHFile, but rotation starts from the caller's
     * originRotate, and the preview option's angle is added to it. For example, 90 plus 270 gives
     * 360 % 360 = 0, so no rotation is applied.
     */
    public static Bitmap decodeSampleBitmapFromSmbFile(final String url, final int maxWidth, final int maxHeight, final int originRotate, PreviewOption opts) {

        int rotate = originRotate;
        if (opts != null) {
            rotate = (int) (rotate + opts.rotateAngle);
        }

        rotate = rotate % 360;

        Bitmap srcBmp = getNMHImage(url);
        if (srcBmp == null)
            return null;

        Bitmap tempBmp = null;
        try {
            tempBmp = srcBmp.copy(srcBmp.getConfig(), srcBmp.isMutable());
            if (tempBmp == null) {
                Log4j.debug("Decode nmh file: copy bitmap failed, tempBmp is null");
                return null;
            }

            int targetWidth = maxWidth;
            int targetHeight = maxHeight;
            if (targetHeight == 0) {
                targetHeight = tempBmp.getHeight();
                targetWidth = tempBmp.getWidth();
            }

            Log4j.debug("Decode nmh file: srcWidth = " + srcBmp.getWidth()
                    + "; srcHeight = " + srcBmp.getHeight()
                    + "; rotate = " + rotate
                    + "; previewOption.isFullOfWidth = " + opts.isFullOfWidth
                    + "; previewOption.rotateAngle = " + opts.rotateAngle
                    + "; tempBmp.getWidth = " + tempBmp.getWidth()
                    + "; tempBmp.getHeight = " + tempBmp.getHeight()
            );

            boolean isOpsChanged = false;
            if (opts != null)
                isOpsChanged = opts.isOptionChanged();
            if (!isOpsChanged
                    && targetHeight == tempBmp.getHeight() && targetWidth == tempBmp.getWidth()) {

                Log4j.debug("Decode nmh file: The file is not changed. tempBmp.getWidth = "
                        + tempBmp.getWidth() + "; tempBmp.getHeight = " + tempBmp.getHeight());

                return  tempBmp;
            }

            Bitmap bmp = decodeBitmap(tempBmp, rotate, targetWidth, targetHeight, opts);

            tempBmp.recycle();
            tempBmp = null;

            return bmp;

        } catch (OutOfMemoryError e) {
            Log4j.debug("Decode nmh file: OutOfMemoryError");
            tempBmp = null;
            srcBmp = null;
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Reads the source size from a bounds-only decode and delegates to the int overload.
     */
    public BitmapInSampleSize calculateBitmapInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight, int degree) {
        int height = options.outHeight;
        int width = options.outWidth;

        return calculateBitmapInSampleSize(height, width, reqWidth, reqHeight, degree);
    }

    /**
     * Computes an integer sample size and the exact downscale needed to fit reqWidth x reqHeight
     * while keeping the aspect ratio, and the larger ratio wins. For 4000 x 3000 into 1920 x 1080
     * the ratios are 2.08 and 2.78, giving scale 2.78, target 1440 x 1080 and sample size 2, with
     * mRealInSampleSize left at 2.78. Sources already inside the box keep sample 1, scale 1 and
     * their own size.
     */
    public BitmapInSampleSize calculateBitmapInSampleSize(int srcHeight, int srcWidth, int reqWidth, int reqHeight, int degree) {
        // Dimensions as displayed: swapped when the image is rotated by 90 or 270 degrees
        int width = srcHeight;
        int height = srcWidth;
        if (degree != 90 && degree != 270) {
            width = srcWidth;
            height = srcHeight;
        }

        int sampleSize = 1;
        double scaleSize = 1;

        int targetWidth = width;
        int targetHeight = height;

        if (height > reqHeight || width > reqWidth) {
            double scaleWidth = (double) width / reqWidth;
            double scaleHeight = (double) height / reqHeight;

            if (scaleWidth > scaleHeight) {
                scaleSize = scaleWidth;
                targetWidth = reqWidth;
                targetHeight = (int) (height / scaleSize);
            } else {
                scaleSize = scaleHeight;
                targetWidth = (int) (width / scaleSize);
                targetHeight = reqHeight;
            }

            sampleSize = getClosedInSampleSize(scaleSize);
            // For 4K targets, a scale from 1.3 up to 2 becomes sample 2 plus an enlargement. For
            // 5000 x 2800 into 3840 x 2160 the scale is 1.302 and the target is 3840 x 2150; the
            // sample becomes 2 and scaleSize is halved to 0.651.
            if (sampleSize == 1 && reqWidth >= 3840) {
                if (scaleSize >= 1.3 && scaleSize < 2) {
                    sampleSize = 2;
                    scaleSize = scaleSize / 2;
                }
            }
        }

        return new BitmapInSampleSize(sampleSize, scaleSize, targetWidth, targetHeight);
    }

    /**
     * Integer ratio of each side to its limit, taking the larger. For 4000 x 3000 into 1920 x 1080
     * this is 4000 / 1920 = 2 and 3000 / 1080 = 2, so the result is 2. The value is not forced to
     * a power of two, so BitmapFactory rounds it down; 3 decodes as 2. A side below its limit
     * gives a ratio of 0 and loses to the other.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            final int halfWidth = width / reqWidth;
            final int halfHeight = height / reqHeight;
            inSampleSize = halfWidth > halfHeight ? halfWidth : halfHeight;
        }
        return inSampleSize;
    }

    /**
     * Result of calculateBitmapInSampleSize: the integer sample for BitmapFactory, the exact
     * scale, and the target size that keeps the aspect ratio.
     */
    public class BitmapInSampleSize {
        public int mInSampleSize;
        public double mRealInSampleSize;
        public int mTargetWidth;
        public int mTargetHeight;

        public BitmapInSampleSize(int inSampleSizeInt, double inSampleSizeDouble, int tarWidth, int tarHeight) {
            mInSampleSize = inSampleSizeInt;
            mRealInSampleSize = inSampleSizeDouble;
            mTargetWidth = tarWidth;
            mTargetHeight = tarHeight;
        }
    }

    /**
     * Temporary files are deleted only when start has run, because a null server skips the whole
     * block.
     */
    public void stop() {
        if (server != null) {
            server.stop();
            deleteTempFiles();
        }
    }

    public String getHttpUrl(IDevice device, String identify, String filePath, int degree, PreviewOption opts) {
        if (device.getRemote() == null || filePath == null) {
            return filePath;
        }

        if (filePath.startsWith("http://")) {
            return getNewHttpUrl(device, filePath, opts);
        }

        int lastIndex = filePath.lastIndexOf('.');
        String subffix = "";
        // A dot at index 0, or no dot at all, leaves the token without a suffix.
        if (lastIndex > 0) {
            subffix = filePath.substring(lastIndex);
        }
        String httpreturnPath = "http://" + device.getLocal() + ":" + port + "/path=";
        UUID uuid = UUID.randomUUID();
        String uri = uuid.toString() + subffix;
        httpreturnPath += uri;

        boolean isNeedRedirect = filePath.startsWith("smb://");
        links.put(uri,  new LinkObject(filePath, opts, isNeedRedirect, identify, degree));
        
        return httpreturnPath;
    }

    /**
     * Registers a media URL that GET always proxies. The token is the current time in milliseconds
     * plus ".mp4", so HEAD announces video/mp4 for it whatever the source is.
     */
    public String getRedirectHttpUrl(IDevice device, MediaItem item, PreviewOption opts) {
        String httpReturnPath = "http://" + device.getLocal() + ":" + port + "/path=";
        String uri = System.currentTimeMillis() + ".mp4";
        httpReturnPath += uri;
        LinkObject linkObject = new LinkObject(item.mediaUrl, opts, true);
        links.put(uri, linkObject);
        return httpReturnPath;
    }

    /**
     * opts must be non-null here. Changed options need the server to fetch and transform the
     * image, so a .jpg token is registered. Otherwise the renderer gets the remote URL directly,
     * with each & replaced by the literal text "&amp;amp;".
     */
    private String getNewHttpUrl(IDevice device, String filePath, PreviewOption opts) {
        if (opts.isOptionChanged()) {
            String httpReturnPath = "http://" + device.getLocal() + ":" + port + "/path=";
            UUID uuid = UUID.randomUUID();
            String uri = uuid.toString() + ".jpg";
            httpReturnPath += uri;
            LinkObject item = new LinkObject(filePath, opts);
            links.put(uri, item);
            return httpReturnPath;
        } else {
            return filePath.replaceAll("&", "&amp;amp;");
        }
    }

    /**
     * Resolves a request path to its stored item by splitting on "path=": "/path=abc.mp4" gives
     * the key "abc.mp4". A null path, a path without "path=", or an unknown key gives an item with
     * a null url, which both handlers answer with 404.
     */
    public LinkObject getFilePath(String uri) {
        if (uri == null)
            return new LinkObject(uri, null);
        String[] path = uri.split("path=");
        if (path.length < 2)
            return new LinkObject(null, null);
        if (links.containsKey(path[1]))
            return links.get(path[1]);
        else
            return new LinkObject(null, null);
    }

    /**
     * Returns the largest power of two not above scaleSize, and never less than 1: 2.78 gives 2,
     * 5.5 gives 4 and 0.8 gives 1.
     */
    public static int getClosedInSampleSize(double scaleSize) {
        int sampleSize = 1;

        while (true) {
            int addSize = sampleSize * 2;
            if (addSize <= scaleSize) {
                sampleSize = addSize;
            } else {
                break;
            }
        }

        return sampleSize;
    }

    /**
     * Target of a generated URL: the source url, the preview option, the redirect flag, and the
     * identify and degree values from getHttpUrl, stored as serverId and rotation. Constructors
     * with fewer arguments leave the other fields at null, 0 or false.
     */
    public class LinkObject {
        String url;
        public PreviewOption option;
        public String serverId;
        public int rotation;
        boolean isNeedRedirect = false;

        public LinkObject(String url, PreviewOption option) {
            this.url = url;
            this.option = option;
        }

        public LinkObject(String url, PreviewOption option, boolean isNeedRedirect) {
            this.url = url;
            this.option = option;
            this.isNeedRedirect = isNeedRedirect;
        }

        public LinkObject(String url, PreviewOption option, boolean isNeedRedirect, String serId) {
            this.url = url;
            this.option = option;
            this.isNeedRedirect = isNeedRedirect;
            this.serverId = serId;
        }

        public LinkObject(String url, PreviewOption option, boolean isNeedRedirect, String serId, int degree) {
            this.url = url;
            this.option = option;
            this.isNeedRedirect = isNeedRedirect;
            this.serverId = serId;
            this.rotation = degree;
        }
    }
}
