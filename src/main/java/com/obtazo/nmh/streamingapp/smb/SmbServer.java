/*
 * Holds one saved SMB server's connection settings and lists its folders as MediaItem lists for
 * the IBrowsing interface. The settings travel between Android components through a Parcel, and
 * writeToParcel and the Parcel constructor use the same field order. connection() builds the jCIFS
 * context that both browser overloads read from the shared baseCIFSContext field, and that field
 * stays null until connection() has run. Each browser call lists the folder on the RxJava io
 * scheduler, filters and classifies the entries, sorts them by title and hands the list to the
 * callback on the Android main thread.
 */
package com.obtazo.nmh.streamingapp.smb;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obtazo.nmh.streamingapp.Utility.FileUtils;
import com.obtazo.nmh.streaminglib.BrowsingCallback;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

import org.apache.log4j.Logger;

public class SmbServer implements IBrowsing {
    /**
     * Marked transient, like the context and root file below, so Java serialization skips it, and
     * writeToParcel never writes it.
     */
    private transient Logger Log4j = Logger.getLogger(SmbServer.class);
    private String name;
    private String protocol;
    private String address;
    private String userName;
    private String password;
    /**
     * Kept as text; getRootUrl and the credentials' domain string are built from address only,
     * without this port.
     */
    private String port;
    private String id;
    /**
     * Set by connection() and read by both browser overloads and by SmbServerManager through
     * getCIFSContext; it is null before connection() runs and also when building the context
     * throws CIFSException.
     */
    private transient CIFSContext baseCIFSContext;
    private transient SmbFile smbFile;

    /**
     * A new server defaults to protocol SMB and port 445; the other fields stay null until the
     * setters fill them.
     */
    public SmbServer() {
        protocol = "SMB";
        port = "445";
    }

    /**
     * Reads the seven strings in exactly the order writeToParcel writes them; changing the order
     * in only one of the two shifts every field.
     */
    protected SmbServer(Parcel in) {
        name = in.readString();
        protocol = in.readString();
        address = in.readString();
        userName = in.readString();
        password = in.readString();
        port = in.readString();
        id = in.readString();
    }

    /**
     * Android's Parcelable contract needs this field; createFromParcel delegates to the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<SmbServer> CREATOR = new Parcelable.Creator<SmbServer>() {
        @Override
        public SmbServer createFromParcel(Parcel in) {
            return new SmbServer(in);
        }

        @Override
        public SmbServer[] newArray(int size) {
            return new SmbServer[size];
        }
    };

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public CIFSContext getCIFSContext() {
        return baseCIFSContext;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the seven settings strings are written; a server read back from a Parcel has no
        // context or root file, so it needs connection() again before browsing.
        dest.writeString(name);
        dest.writeString(protocol);
        dest.writeString(address);
        dest.writeString(userName);
        dest.writeString(password);
        dest.writeString(port);
        dest.writeString(id);
    }

    /**
     * Result of connection(): authFailed when length() rejects the credentials, unreachable for a
     * missing root or any other failure, connectable otherwise.
     */
    public enum SmbServerStatus {
        connectable,
        unreachable,
        authFailed
    }

    public SmbServerStatus connection() {
        try {
            // Replaces any earlier context, so changes to the address or credentials take effect
            // on the next call.
            baseCIFSContext = getCIFSContextInstance();
            smbFile = new SmbFile(getRootUrl(), baseCIFSContext);//smb://hostname/           smb://[[[domain;]username[:password]@]server[:port]/[[share/[dir/]file]]]
            if (smbFile.exists()) {
                try {
                    // reading the length fails with SmbAuthException when the credentials are rejected
                    smbFile.length();
                } catch (SmbAuthException e) {
                    return SmbServerStatus.authFailed;
                } catch (Exception e) {
                    System.err.println("SMB exception: " + e.getMessage());
                    return SmbServerStatus.unreachable;
                }

            } else {
                return SmbServerStatus.unreachable;
            }
        } catch (Exception e) {
            System.err.println("SMB exception: " + e.getMessage());
            return SmbServerStatus.unreachable;
        }
        return SmbServerStatus.connectable;
    }

    private CIFSContext getCIFSContextInstance() {
        CIFSContext cif;
        try {
            CIFSContext base = new BaseContext(new PropertyConfiguration(System.getProperties()));
            if (userName.isEmpty() && password.isEmpty()) {
                cif = base;
            } else {
                cif = base.withCredentials(new NtlmPasswordAuthenticator("smb://" + address, userName, password));
            }
            return cif;
        } catch (CIFSException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public String getIcon() {
        return null;
    }

    @Override
    public String getModelName() {
        return null;
    }

    @Override
    public String getModelNumber() {
        return null;
    }

    @Override
    public String getLocal() {
        return null;
    }

    @Override
    public String getRemote() {
        return null;
    }

    /**
     * Package-private. The trailing slash matters because jCIFS treats only URLs that end in a
     * slash as directories, and a directory URL is needed to list the server's shares.
     */
    String getRootUrl() {
        return "smb://" + address + "/";
    }

    @Override
    public MediaItem getRootItem() {
        // Root container built from the root URL and an empty string, typed Container so that
        // browsing starts at the server level.
        return new MediaItem(getRootUrl(), "", ItemType.Container);
    }

    @Override
    public void cancel(MediaItem mediaItem) {

    }

    @Override
    public void cancelAll() {

    }

    /**
     * Lists the folder whose URL is in item.id, off the main thread, and delivers the sorted list
     * on the main thread. Item ids here are canonical paths. An exception in subscribe is passed
     * to the callback's failure method.
     */
    @Override
    public void browser(MediaItem item, BrowsingCallback callback) {
        Observable<List<MediaItem>> observable = Observable.create(new ObservableOnSubscribe<List<MediaItem>>() {

            @Override
            public void subscribe(ObservableEmitter<List<MediaItem>> e) throws Exception {
                List<MediaItem> list = new ArrayList<>();
                SmbFile smbFolder = new SmbFile(item.id, baseCIFSContext);
                // A folder that does not exist yields an empty list, which still arrives through
                // received rather than failure.
                if (smbFolder.exists()) {
                    SmbFile[] listFiles = smbFolder.listFiles();
                    for (int i = 0; i < listFiles.length; i++) {
                        // Skips names that contain $ anywhere, such as administrative shares like
                        // C$, and names that start with a dot.
                        if (listFiles[i].getName().contains("$") || listFiles[i].getName().startsWith(".")) {
                        } else {
                            MediaItem mediaItem = new MediaItem();
                            mediaItem.mediaUrl = listFiles[i].getCanonicalPath();
                            mediaItem.id = listFiles[i].getCanonicalPath();
                            // jCIFS ends directory names with a slash; removing every slash turns
                            // share/ into share for display and sorting.
                            mediaItem.title = listFiles[i].getName().replace("/", "");
                            mediaItem.serverId = getId();
                            // Folders become containers. Every other entry is added too, even when
                            // it is neither image, audio nor video, and then type and clazz keep
                            // their MediaItem defaults.
                            if (listFiles[i].isDirectory()) {
                                mediaItem.type = ItemType.Container;
                                mediaItem.clazz = "folder";
                                Log4j.info("----------isDirectory: " + listFiles[i].getCanonicalPath());
                                list.add(mediaItem);
                            } else {
                                FileUtils.FileType smbFileType = FileUtils.FileType.getSmbFileType(listFiles[i].getPath());
                                mediaItem.mediaUrl = listFiles[i].getCanonicalPath();
                                if (smbFileType == FileUtils.FileType.IMAGE) {
                                    mediaItem.clazz = "photos";
                                    mediaItem.type = ItemType.ImageItem;
                                    // An image uses its own URL as its thumbnail.
                                    mediaItem.thumbnailUrl = listFiles[i].getCanonicalPath();
                                    Log4j.info("----------photos: " + listFiles[i].getCanonicalPath());
                                } else if (smbFileType == FileUtils.FileType.AUDIO) {
                                    mediaItem.clazz = "music";
                                    mediaItem.type = ItemType.AudioItem;
                                    Log4j.info("----------music: " + listFiles[i].getCanonicalPath());
                                } else if (smbFileType == FileUtils.FileType.VIDEO) {
                                    mediaItem.clazz = "videos";
                                    mediaItem.type = ItemType.VideoItem;
                                    Log4j.info("----------videos: " + listFiles[i].getCanonicalPath());
                                }
                                list.add(mediaItem);
                            }
                        }
                    }
                }

                // Uses String.compareTo, which is case-sensitive, so Zoo sorts before apple.
                Collections.sort(list, new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem o1, MediaItem o2) {
                        return o1.title.compareTo(o2.title);
                    }
                });
                // Emits exactly one list and then completes.
                e.onNext(list);
                e.onComplete();
            }
        });
        // Listing runs on an io thread and both consumers run on the main thread; the Disposable
        // that subscribe returns is not kept.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MediaItem>>() {
                    @Override
                    public void accept(List<MediaItem> mediaItems) throws Exception {
                        // Offset 0 is passed because the whole folder is delivered in one list.
                        callback.received(item, 0, mediaItems);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Wraps a Throwable that is not an Exception, such as an Error, so failure
                        // always receives an Exception.
                        callback.failure(item, 0, throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
                    }
                });
    }

    @Override
    public void browser(MediaItem item, long startingIndex, long requestedCount, BrowsingCallback callback) {
        Observable<List<MediaItem>> observable = Observable.create(new ObservableOnSubscribe<List<MediaItem>>() {

            @Override
            public void subscribe(ObservableEmitter<List<MediaItem>> e) {
                List<MediaItem> list = new ArrayList<>();
                try {
                    // Falls back to id when mediaUrl is null or empty and writes the value back
                    // into item, so the caller's item keeps that URL afterwards.
                    if (TextUtils.isEmpty(item.mediaUrl)) {
                        item.mediaUrl = item.id;
                    }
                    SmbFile smbFolder = new SmbFile(item.mediaUrl, baseCIFSContext);
                    // When the folder does not exist nothing is emitted and no terminal event is
                    // sent, so the callback gets neither received nor failure.
                    if (smbFolder.exists()) {
                        SmbFile[] listFiles = smbFolder.listFiles();
                        for (int i = 0; i < listFiles.length; i++) {
                            if (listFiles[i].getName().contains("$") || listFiles[i].getName().startsWith(".")) {
                            } else {
                                MediaItem mediaItem = new MediaItem();
                                mediaItem.mediaUrl = listFiles[i].getCanonicalPath();
                                // The id is the current time in milliseconds as text, for example
                                // 1700000000000; entries built within the same millisecond get
                                // equal ids, and the path is carried in mediaUrl.
                                mediaItem.id = System.currentTimeMillis() + "";

                                mediaItem.title = listFiles[i].getName().replace("/", "");
                                mediaItem.serverId = getId();
                                if (listFiles[i].isDirectory()) {
                                    mediaItem.type = ItemType.Container;
                                    mediaItem.clazz = "folder";
                                    Log4j.info("----------isDirectory: " + listFiles[i].getCanonicalPath());
                                    list.add(mediaItem);
                                } else {
                                    FileUtils.FileType smbFileType = FileUtils.FileType.getSmbFileType(listFiles[i].getPath());
                                    mediaItem.mediaUrl = listFiles[i].getCanonicalPath();
                                    // The MIME type is also derived from the path string.
                                    mediaItem.mimeType = FileUtils.getMimeType(listFiles[i].getPath());
                                    // Unlike the first overload, this one adds only image, audio
                                    // and video files and drops all other files.
                                    if (smbFileType == FileUtils.FileType.IMAGE) {
                                        mediaItem.clazz = "photos";
                                        mediaItem.type = ItemType.ImageItem;
                                        mediaItem.thumbnailUrl = listFiles[i].getCanonicalPath();
                                        // For HEIC files this queues a background read that later
                                        // writes orientation, width and height into this same
                                        // item, possibly after the list has already been
                                        // delivered.
                                        SmbServerManager.getInstance().fillPhotoMetadata(listFiles[i], mediaItem);
                                        list.add(mediaItem);
                                        Log4j.info("----------photos: " + listFiles[i].getCanonicalPath());
                                    } else if (smbFileType == FileUtils.FileType.AUDIO) {
                                        mediaItem.clazz = "music";
                                        mediaItem.type = ItemType.AudioItem;
                                        // Audio and video items also get their own URL as
                                        // thumbnailUrl here.
                                        mediaItem.thumbnailUrl = listFiles[i].getCanonicalPath();
                                        list.add(mediaItem);
                                        Log4j.info("----------music: " + listFiles[i].getCanonicalPath());
                                    } else if (smbFileType == FileUtils.FileType.VIDEO) {
                                        mediaItem.clazz = "videos";
                                        mediaItem.type = ItemType.VideoItem;
                                        mediaItem.thumbnailUrl = listFiles[i].getCanonicalPath();
                                        list.add(mediaItem);
                                        Log4j.info("----------videos: " + listFiles[i].getCanonicalPath());
                                    }
                                }
                            }
                        }

                        Collections.sort(list, new Comparator<MediaItem>() {
                            @Override
                            public int compare(MediaItem o1, MediaItem o2) {
                                return o1.title.compareTo(o2.title);
                            }
                        });
                        // Emits the list without calling onComplete; the observer's onComplete is
                        // empty, so only onNext and onError reach the callback.
                        e.onNext(list);
                    }
                } catch (Exception ex) {
                    // Any exception, including one from exists or listFiles, goes to failure
                    // through onError.
                    e.onError(ex);
                }
            }
        });
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<MediaItem>>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(List<MediaItem> mediaItems) {
                        // A null callback is allowed; the listing still runs and its result is
                        // dropped.
                        if (callback != null) {
                            callback.received(item, 0, mediaItems);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) {
                            callback.failure(item, 0, (Exception) e);
                        }
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
