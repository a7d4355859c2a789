/*
 * Checks three things: starting AudioCacheService creates the "audio_cache" notification channel,
 * and binding hands back the same instance the controller built. Third, ACTION_SET_ITEM stores the
 * status on the item and broadcasts the change with the key and the status name.
 */
package com.elreza.animewallpaper1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    public void startsBindsAndSetsItems() throws Exception {
        AndroidHost host = new AndroidHost();
        NotificationManager notifications =
                (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(notifications.getNotificationChannel("audio_cache") != null);
        // assertSame proves that the binder wraps the very service the controller started, not a
        // copy.
        assertSame(host.controller.get(), host.service);

        host.command(new Intent(AudioCacheService.ACTION_SET_ITEM)
                .putExtra(AudioCacheService.EXTRA_FILE, "http://x/a.mp3")
                .putExtra(AudioCacheService.EXTRA_STATUS, "QUEUED"));

        assertEquals(CacheItem.CacheStatus.QUEUED, host.service.getItem("http://x/a.mp3").status);
        // Index 0 assumes the set-item change is the first broadcast recorded since the host was
        // built.
        Intent change = host.broadcasts.get(0);
        assertEquals(AudioCacheService.BROADCAST_STATUS_CHANGE, change.getAction());
        assertEquals("http://x/a.mp3", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        // The status travels as its enum name, the same text that ACTION_SET_ITEM took in.
        assertEquals("QUEUED", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
    }
}
