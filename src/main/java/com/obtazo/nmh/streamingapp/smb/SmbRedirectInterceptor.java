package com.obtazo.nmh.streamingapp.smb;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.RenderSettings;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.PreviewOption;
import com.obtazo.nmh.upnplib.localImp.LocalMediaServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.net.HttpURLConnection;
import java.util.HashMap;

import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

public class SmbRedirectInterceptor {
    private static Logger Log4j = Logger.getLogger(SmbRedirectInterceptor.class);
    private static HashMap<String, HttpURLConnection> cachedConnections = new HashMap<String, HttpURLConnection>();

    public void redirectStream(LocalMediaServer.LinkObject linkobj, String requestPath, String shortPath, AsyncHttpServerRequest request,
                               AsyncHttpServerResponse response) {
        try {
            PreviewOption option = linkobj.option;

            IBrowsing browser = DeviceManager.getBrowser(linkobj.serverId);
            SmbFile smbFile = null;
            // A browser that is not an SmbServer makes the cast throw, which leads to the 404
            // below.
            if (browser != null) {
                smbFile = new SmbFile(requestPath, ((SmbServer)browser).getCIFSContext());
            }
            // When the browser is missing, or the file does not exist or cannot be read, no status
            // or body is set and control goes straight to response.end().
            if ((smbFile != null)) {
                if (smbFile.exists() && smbFile.canRead()) {
                    response.code(200);
                    // Stays true for the known media types, which are then streamed raw after the
                    // extension chain. The image branch clears it once it has sent something.
                    boolean sendDirectly = true;
                    // Matching is a suffix test on the upper-cased path, so "clip.mp4" and
                    // "CLIP.MP4" both match. Each branch sets the same three headers with
                    // type-specific values.
                    if (requestPath.toUpperCase().endsWith("MOV") || requestPath.toUpperCase().endsWith("M4V") || requestPath.toUpperCase().endsWith("MP4")) {
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "video/mp4");

                    } else if (requestPath.toUpperCase().endsWith("AVI")) {
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "video/x-avi");
                    } else if (requestPath.toUpperCase().endsWith("3GP")) {
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "video/3gpp");
                    } else if (requestPath.toUpperCase().endsWith("MKV")) {
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "video/x-mkv");
                    } else if (requestPath.toUpperCase().endsWith("WMV")) {
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "video/x-ms-wmv");
                    } else if (requestPath.toUpperCase().endsWith("MPG")) {
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "video/mpeg");
                    } else if (requestPath.toUpperCase().endsWith("MP3")) {
                        // MP3 is the only type that also names a DLNA profile (PN=MP3).
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_PN=MP3;DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "audio/mpeg");
                    } else if (requestPath.toUpperCase().endsWith("OGG")) {
                        // OGG advertises OP=00 where the others use OP=01, which under DLNA op
                        // flags means no byte-range seeking.
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=00;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "audio/ogg");
                    } else if (requestPath.toUpperCase().endsWith("FLAC")) {
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "audio/x-flac");
                    } else if (requestPath.toUpperCase().endsWith("WAV")) {
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "audio/x-wav");
                    } else if (requestPath.toUpperCase().endsWith("WMA")) {
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "audio/x-ms-wma");
                    } else if (requestPath.toUpperCase().endsWith("M4A")) {
                        response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000");
                        response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Streaming");
                        response.getHeaders().add("CONTENT-TYPE", "audio/mp4");
                    } else {
                        String contentType = "application/octet-stream";
                        try {
                            Bitmap myBitmap = null;
                            boolean isFile = true;
                            RenderSettings.getInstance().getResolution();
                            // The largest image size comes from LocalMediaServer.mTvResolution and
                            // is used as the target for sample decoding.
                            Point imageRange = LocalMediaServer.getImageRange(LocalMediaServer.mTvResolution);
                            int imageWidth = imageRange.x;
                            int imageHeight = imageRange.y;
                            if (requestPath.startsWith("smb://")) {
                                myBitmap = LocalMediaServer.decodeSampleBitmapFromSmbFile(requestPath, imageWidth, imageHeight,
                                        linkobj.rotation, option);
                                // Tells getCompressValue that the source is SMB and not a local
                                // file.
                                isFile = false;
                            }

                            if (myBitmap != null) {
                                Log4j.debug("Bitmap size [send to TV]: myBitmap.Width = " + myBitmap.getWidth() + "; myBitmap.Height = " + myBitmap.getHeight());

                                // Compressing into memory first gives the exact byte count that
                                // sendStream needs as the length.
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                int qualityCompress = LocalMediaServer.getCompressValue(isFile);
                                myBitmap.compress(Bitmap.CompressFormat.JPEG, qualityCompress, out);
                                byte[] byteArray = out.toByteArray();
                                ByteArrayInputStream bs = new ByteArrayInputStream(byteArray);

                                // The bitmap can be freed here because its pixels already sit in
                                // byteArray.
                                myBitmap.recycle();
                                // Decoded images are announced as the JPEG_LRG profile and sent in
                                // Interactive rather than Streaming mode.
                                response.getHeaders().add("CONTENTFEATURES.DLNA.ORG", "DLNA.ORG_PN=JPEG_LRG;DLNA.ORG_OP=01;DLNA.ORG_CI=1");
                                response.getHeaders().add("TRANSFERMODE.DLNA.ORG", "Interactive");
                                response.getHeaders().add("CONTENT-TYPE", "image/jpeg");
                                response.sendStream(bs, byteArray.length);

                            } else {

                                response.setContentType(contentType);
                                Log4j.debug("------AsyncHttpServer sendfile " + requestPath);
                                response.sendStream(smbFile.getInputStream(), smbFile.getContentLengthLong());
                            }
                            // Marks that a body was sent. An exception before this line leaves
                            // sendDirectly true, so the raw file is then streamed by the block
                            // below.
                            sendDirectly = false;
                        } catch (Exception err) {
                            // fall back to streaming the raw file
                            Log4j.debug("ConvertToImage " + err.toString());
                        }

                    }
                    if (sendDirectly) {
                        Log4j.debug("------AsyncHttpServer sendStream " + requestPath);
                        try {
                            // The stream is wrapped in a 64000-byte buffer, and the length comes
                            // from smbFile.length().
                            response.sendStream(new BufferedInputStream(smbFile.getInputStream(), 64 * 1000), smbFile.length());
                        } catch (FileNotFoundException e) {
                            Log4j.error(e.toString());
                        }
                    }


                }
            }
        } catch (Exception e) {
            // Covers failures in the browser lookup, in opening or checking the SmbFile, and in
            // sending.
            response.code(404);
            e.printStackTrace();
        }

        // Runs on every path: after a send, after a 404, and when the file was missing with no
        // status set.
        response.end();
    }
}
