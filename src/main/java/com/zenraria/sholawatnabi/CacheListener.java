/*
 * AudioCacheMap.setStatus calls this for every status it sets, with the URI it applies to.
 */
package com.zenraria.sholawatnabi;

public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
