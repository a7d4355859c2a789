/*
 * Declares the callback that AudioCacheMap.setStatus calls, while holding the map's lock, with the
 * item's key (passed as fileName) and its new status.
 */
package com.elreza.animewallpaper1;

/**
 * Implemented by components that follow the status of cached items.
 */
public interface CacheStatusListener {
    interface StatusCallback {
        void onStatusChanged(String fileName, CacheItem.CacheStatus status);
    }
}
