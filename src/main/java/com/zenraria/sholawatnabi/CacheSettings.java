/*
 * Gives a static check of external storage, the place where getCacheFolder puts the cache.
 */
package com.zenraria.sholawatnabi;

import android.os.Environment;

final class CacheSettings {
    /** The cache folder lies in the external storage, so it is usable only while that is mounted. */
    static boolean isStorageReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
