/*
 * Resolves a YouTube watch URL to a playable MediaItem off the main thread. getVideoUri fetches
 * the formats JSON through VideoFormatsParser on an io scheduler, deserializes it with Gson and
 * picks a format with VideoFormats.getSuitable. It maps that format to a MediaItem and delivers it
 * to the callback on the Android main thread, or null when the item is not valid.
 */
package com.obtazo.nmh.streamingapp.youtube;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.List;

import org.apache.log4j.Logger;

public class YouTubeDetector {
    private static Logger log4j = Logger.getLogger(YouTubeDetector.class);

    public interface OnVideoUrlCallback {
        void callback(MediaItem mediaItem);
    }

    public static void getVideoUri(final String videoUrl, final OnVideoUrlCallback callback) {

        Observable.create(new ObservableOnSubscribe<VideoFormat>() {
            @Override
            public void subscribe(ObservableEmitter<VideoFormat> subscriber) throws Exception {

                VideoFormat item = null;
                // A fresh VideoFormat is emitted on every failure path instead of null, since
                // RxJava 2 rejects null values in onNext; the map step then decides with isValid
                // whether it holds a usable stream.
                String formats = VideoFormatsParser.parse(videoUrl);
                item = new VideoFormat();
                if (!TextUtils.isEmpty(formats)) {
                    VideoFormats videoFormats = new VideoFormats();
                    try {
                        Gson gson = new Gson();
                        Type type = new TypeToken<List<VideoFormat>>() {
                        }.getType();
                        // Gson parses the JSON array text straight into a List<VideoFormat>;
                        // malformed JSON emits the empty item and completes early.
                        videoFormats.setFormats(gson.fromJson(formats, type));
                    } catch (Exception e) {
                        subscriber.onNext(item);
                        subscriber.onComplete();
                        return;
                    }

                    item = videoFormats.getSuitable();
                    if (item == null || !item.isValid()) {
                        item = new VideoFormat();
                    }

                }
                subscriber.onNext(item);
                subscriber.onComplete();
            }
        }).map(new Function<VideoFormat, MediaItem>() {
            @Override
            public MediaItem apply(VideoFormat videoFormat) throws Exception {

                MediaItem mediaItem = new MediaItem();

                // An invalid format yields a bare MediaItem, which the subscriber checks with
                // MediaItem.isValid before calling back.
                if (!videoFormat.isValid()) {
                    return mediaItem;
                }

                mediaItem.mediaUrl = videoFormat.getUrl();
                mediaItem.type = ItemType.YouTubeItem;
                mediaItem.id = videoFormat.getItag() + "";
                mediaItem.duration = CommonUtils.durationToString(videoFormat.getApproxDurationMs());
                mediaItem.mimeType = videoFormat.getMimetypeUsable();
                try {
                    // A missing or non-numeric content length is only logged; the item is still
                    // returned with contentLength left at its default.
                    mediaItem.contentLength = Long.valueOf(videoFormat.getContentLength());
                } catch (Exception e){
                    log4j.info(e.getMessage());
                }

                return mediaItem;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<MediaItem>() {
                    @Override
                    public void accept(MediaItem item) throws Exception {
                        if (callback != null) {
                            callback.callback(!item.isValid() ? null : item);
                        }
                    }
                });
    }

    /**
     * Uses the same URL test as VideoFormatsParser's id extraction, so a URL that passes here can
     * still yield no id, for example when it has one parameter and extra = signs.
     */
    public static boolean isVideo(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("youtube.com/watch?") && url.contains("v=")) {
            return true;
        }
        return false;
    }
}
