package com.belnotix.app;

/**
 * One cached URI's record. A cached item is also pinned: the map never evicts it.
 */
public class CacheItem {

    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public int size;
    public CacheStatus status = CacheStatus.READY;
    public boolean cached;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
