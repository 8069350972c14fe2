/*
 * Declares the calls that a caller bound through ServiceBinder makes on the audio cache, and the
 * listener that an AudioCacheMap tells of each state change.
 */
package com.torvalin.relatrisuaka;

import android.app.PendingIntent;

/**
 * The item operations of the audio cache, reached by a bound caller through ServiceBinder.
 */
public interface CacheOperations {

    /**
     * AudioCacheMap.setState calls this while it holds the map's lock, on whatever thread set the
     * state, and updateState reaches it too.
     */
    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemState state);
    }

    CacheItem getItem(String key);

    boolean isItemKnown(String key);

    boolean isItemCached(String key);

    String getItemPath(String key);

    String getItemKey(String key);

    String getCacheDirectory();

    void setItemState(String key, CacheItem.CacheItemState state);

    void updateItemState(String key, int length, CacheItem.CacheItemState state);

    void setItemFlag(String key, boolean flag);

    void setDownloadProgress(String key, int bytesDownloaded);

    boolean downloadCache(String key);

    boolean download(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCache(String key);
}
