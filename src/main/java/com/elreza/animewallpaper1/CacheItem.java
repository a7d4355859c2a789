/*
 * A mutable record for one cached URL: the file's path, its size, whether the file is cached, and
 * the download status. The fields are package-private, so AudioCacheMap's setters change them
 * directly under the map's lock.
 */
package com.elreza.animewallpaper1;

/**
 * One entry of an AudioCacheMap. flag is set while the file at path is in the cache.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path;
    int size;
    boolean flag;
    CacheStatus status;

    CacheItem(String path, int size, boolean flag, CacheStatus status) {
        this.path = path;
        this.size = size;
        this.flag = flag;
        this.status = status;
    }

    public static CacheItem empty() {
        // A new object is made on each call, so changing one empty item never affects another.
        return new CacheItem("", 0, false, CacheStatus.READY);
    }
}
