package com.welletro.pocketcloudfree.adapters;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;

/**
 * Memory cache of file icons, keyed by the remote icon index. Icon loaders report back through it.
 */
public interface IconCache {

    void put(Integer key, SoftReference<Bitmap> value);

    /**
     * Marks an icon that could not be loaded.
     */
    void putError(Integer key);

    void onLowMemory();

    boolean containsKey(Integer key);

    boolean hasBitmap(Integer key);
}
