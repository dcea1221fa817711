/*
 * Lets a client queue, start and delete downloads by URI, and read or change each item's size,
 * status, pin, path and name by key.
 */
package com.belnotix.app;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this after releasing its lock, passing the key and the status
     * just set.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus newStatus);
    }

    boolean queueDownload(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCached(String fromUri);

    String getCacheDirectory();

    CacheItem getItem(String key);

    boolean isReady(String key);

    boolean isCached(String key);

    void setPinned(String key, boolean pinned);

    void setItemSize(String key, int size);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

    String getItemPath(String key);

    String getItemName(String key);
}
