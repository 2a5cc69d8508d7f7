/*
 * Mutable entry that callers change in place; a new one has an empty path, NONE status, progress 0
 * and is not downloaded.
 */
package com.zenraria.sholawatnabi;

/**
 * The cache entry of one URI.
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY }

    public String path = "";
    public CacheState status = CacheState.NONE;
    public int progress;
    public boolean downloaded;

    /**
     * Returns a new instance on each call, so no two entries share state.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
