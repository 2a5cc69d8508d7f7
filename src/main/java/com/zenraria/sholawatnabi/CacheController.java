/*
 * AudioCacheMap implements this contract, keeping one entry per URI. Getters on an unknown URI
 * return defaults, while setters there add the URI.
 */
package com.zenraria.sholawatnabi;

/**
 * The audio cache: one CacheItem per URI, with its path, status, progress and downloaded flag.
 */
public interface CacheController {
    CacheItem getItem(String uri);

    String getCacheFolder();

    void setListener(CacheListener listener);

    boolean contains(String uri);

    boolean hasFile(String uri);

    CacheItem.CacheState getStatus(String uri);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    String getPath(String uri);

    void setPath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    String getTempPath(String uri);

    String generatePath(String uri);
}
