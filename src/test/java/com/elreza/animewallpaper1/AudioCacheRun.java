/*
 * Drives a whole run through AndroidHost. It switches to the named cache and settles so any load
 * finishes, then sends every ACTION_DOWNLOAD at once and settles until all downloads and saves are
 * idle. Last, it prints every broadcast and the cache file.
 */
package com.elreza.animewallpaper1;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, not a test: mvn -q test -Dtest=AudioCacheRun -Dcache=NAME -Durls=URL,URL
 * switches the service to cache NAME, downloads each URL, and prints every broadcast and the
 * saved cache file.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheRun {
    @Test
    public void run() throws Exception {
        String cache = System.getProperty("cache", "audio");
        AndroidHost host = new AndroidHost();
        host.service.switchCache(cache, false);
        host.settle();
        // With no urls property, splitting "" gives one empty string, so one download with an
        // empty URL is still requested.
        for (String url : System.getProperty("urls", "").split(",")) {
            host.service.onStartCommand(new Intent(AudioCacheService.ACTION_DOWNLOAD)
                    .putExtra(FileDownloader.EXTRA_FROM_URI, url), 0, 1);
        }
        host.settle();
        for (Intent intent : host.broadcasts) {
            // The pattern keeps only the action's last dotted segment and prefixes it with
            // BROADCAST_.
            System.out.println(intent.getAction().replaceFirst(".*\\.", "BROADCAST_")
                    + " " + intent.getExtras());
        }
        File file = host.app.getFileStreamPath(cache);
        System.out.println("cache file " + file + ":");
        // A missing cache file prints as "(none)".
        System.out.print(file.exists() ? new String(Files.readAllBytes(file.toPath())) : "(none)\n");
    }
}
