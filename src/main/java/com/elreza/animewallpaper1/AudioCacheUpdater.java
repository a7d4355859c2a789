/*
 * Handles ACTION_SET_DOWNLOADED for a cache that may not be in memory. It takes the registered
 * cache or loads it through AudioCacheLoader.load, which also registers it, then marks the key as
 * downloaded at the given path and writes the whole cache back. Any other action, and any failure
 * to load or write, broadcasts BROADCAST_ERROR. Both outcomes echo the request's extras. The
 * service runs in the foreground with its own notification id, apart from the saver's.
 */
package com.elreza.animewallpaper1;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache that is not the service's current one: the cache
 * registered under EXTRA_AUDIO_CACHE_FILENAME, or else its file, gets the item at EXTRA_KEY
 * flagged and DOWNLOADED at EXTRA_PATH, and the file is written. The broadcasts echo the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public static final String ACTION_SET_DOWNLOADED = "com.elreza.animewallpaper1.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elreza.animewallpaper1.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.elreza.animewallpaper1.extra.KEY";
    public static final String EXTRA_PATH = "com.elreza.animewallpaper1.extra.PATH";
    public static final String BROADCAST_SAVED = "com.elreza.animewallpaper1.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.elreza.animewallpaper1.AudioCacheUpdater.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;
        String action = BROADCAST_ERROR;
        if(ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            try {
                AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
                // The unlocked lookup is only a shortcut, because load checks the registry again
                // under its class lock.
                if(cache == null)
                    cache = AudioCacheLoader.load(this, fileName);
                // Each setter creates the item if it is missing, so a key the file never held is
                // added; setStatus also notifies statusCallback when one is set.
                cache.setDownloadPath(key, intent.getStringExtra(EXTRA_PATH));
                cache.setFlag(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // The size is never set here, so the written line keeps whatever size the item
                // had, 0 for a merely queued one.
                cache.write(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            }
            catch(IOException | IllegalArgumentException ignore) {
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
