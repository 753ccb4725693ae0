package com.obtazo.nmh.streamingapp.common;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.cache.memory.LimitedMemoryCache;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

/**
 * Memory cache of at most the given number of bytes of bitmaps. When it is full the bitmap cached
 * earliest is dropped first; dropped bitmaps stay reachable through weak references until
 * collected.
 */
public class NspLimitedMemoryCache extends LimitedMemoryCache {

    /**
     * Bitmaps held strongly by the base class, oldest first.
     */
    private final LinkedList<Bitmap> mQueue = new LinkedList<>();

    public NspLimitedMemoryCache(int sizeLimit) {
        super(sizeLimit);
    }

    @Override
    public boolean put(String key, Bitmap value) {
        if (!super.put(key, value)) {
            return false;
        }
        // The base class only holds bitmaps smaller than the limit strongly.
        if (getSize(value) < getSizeLimit()) {
            synchronized (mQueue) {
                mQueue.add(value);
            }
        }
        return true;
    }

    @Override
    public Bitmap remove(String key) {
        // Looked up before super.remove, while the key still leads to the bitmap that must leave
        // the queue.
        Bitmap value = super.get(key);
        if (value != null) {
            synchronized (mQueue) {
                mQueue.remove(value);
            }
        }
        return super.remove(key);
    }

    @Override
    public void clear() {
        synchronized (mQueue) {
            mQueue.clear();
        }
        super.clear();
    }

    @Override
    protected int getSize(Bitmap value) {
        // Bytes held by the pixels, e.g. 100 x 100 in ARGB_8888: 400 row bytes x 100 = 40,000.
        return value.getRowBytes() * value.getHeight();
    }

    @Override
    protected Bitmap removeNext() {
        synchronized (mQueue) {
            // The base class asks for a bitmap to drop while over the limit; the oldest goes
            // first, and null when none is queued.
            return mQueue.isEmpty() ? null : mQueue.removeFirst();
        }
    }

    @Override
    protected Reference<Bitmap> createReference(Bitmap value) {
        // Every cached bitmap is also kept weakly, so one dropped from the strong set can still be
        // found until it is collected.
        return new WeakReference<Bitmap>(value);
    }
}
