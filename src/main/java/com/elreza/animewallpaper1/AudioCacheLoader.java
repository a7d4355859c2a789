/*
 * Loads a saved cache file into the process-wide cache registry on an IntentService worker thread,
 * then reports the outcome with a local broadcast. load is shared with AudioCacheUpdater: it
 * fetches the cache registered under the file name, or registers a new one, and then merges the
 * file's lines into it. onHandleIntent checks first that the file exists, so a missing file gives
 * BROADCAST_FILE_NOT_FOUND and registers no cache. A malformed line gives BROADCAST_ERROR, whether
 * from a bad number or an unknown status.
 */
package com.elreza.animewallpaper1;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's cache file named EXTRA_FILENAME into the cache registered under that name. The
 * broadcasts echo the request's extras, EXTRA_MERGE_AND_DELETE among them.
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_FILENAME = "com.elreza.animewallpaper1.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.elreza.animewallpaper1.extra.MERGE_AND_DELETE";
    public static final String BROADCAST_LOADED = "com.elreza.animewallpaper1.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.elreza.animewallpaper1.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.elreza.animewallpaper1.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * Registers a new cache of the default size when none is registered under fileName, then
     * adds the items of its file, if there is one.
     */
    static synchronized AudioCacheMap load(Context context, String fileName) throws IOException {
        // The method is synchronized on the class, so a loader and an updater cannot both register
        // a new cache under one name; the second caller finds the first one's cache here.
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
        if(cache == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            AudioCacheService.registerCache(fileName, cache);
        }
        File file = context.getFileStreamPath(fileName);
        // read adds only the keys the cache lacks, so entries already in memory win over the
        // file's lines.
        if(file.exists())
            cache.read(file);
        return cache;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String action = BROADCAST_FILE_NOT_FOUND;
        if(getFileStreamPath(fileName).exists()) {
            try {
                load(this, fileName);
                action = BROADCAST_LOADED;
            }
            catch(IOException | IllegalArgumentException e) {
                action = BROADCAST_ERROR;
            }
        }
        // putExtras copies every request extra, so receivers can read EXTRA_FILENAME and
        // EXTRA_MERGE_AND_DELETE from the broadcast alone.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
