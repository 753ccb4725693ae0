/*
 * A device that lists child MediaItems from getRootItem downward, optionally paged, reporting to a
 * BrowsingCallback; browse requests can be cancelled.
 */
package com.obtazo.nmh.streaminglib;

public interface IBrowsing extends IDevice {

    void browser(MediaItem object, BrowsingCallback cb);

    void browser(MediaItem object, long startIndex, long count, BrowsingCallback cb);

    MediaItem getRootItem();

    void cancel(MediaItem object);

    void cancelAll();
}
