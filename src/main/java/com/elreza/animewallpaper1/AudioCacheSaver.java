/*
 * Writes a registered cache to the app's private file of the same name as a foreground
 * IntentService, then broadcasts BROADCAST_SAVED or BROADCAST_ERROR along with the request's
 * extras. The cache is looked up by name when the intent is handled, so its state at that moment
 * is what gets written. An unregistered name and a failed write both report an error.
 */
package com.elreza.animewallpaper1;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache registered under EXTRA_FILENAME to the app's file of that name.
 */
public class AudioCacheSaver extends IntentService {
    public static final String EXTRA_FILENAME = "com.elreza.animewallpaper1.extra.FILENAME";
    public static final String BROADCAST_SAVED = "com.elreza.animewallpaper1.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.elreza.animewallpaper1.AudioCacheSaver.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must call startForeground as they start.
     */
    static void showForeground(Service service, int id) {
        // AudioCacheUpdater shares this helper and passes its own id; "audio_cache" is the channel
        // that AudioCacheServiceTest finds registered once the service has started.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It is called in onCreate, before any intent is handled.
        showForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
        String action = BROADCAST_ERROR;
        try {
            if(cache != null) {
                // write holds the cache's lock, so setters on other threads wait until the file is
                // complete.
                cache.write(getFileStreamPath(fileName));
                action = BROADCAST_SAVED;
            }
        }
        catch(IOException ignore) {
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
