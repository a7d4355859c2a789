/*
 * Round-trips cache files through the real services. A save writes one tab-separated line per item
 * in use order, a repeat save with only-if-changed sends nothing, and a fresh host loads the file
 * back. Other tests cover a change made while a saver finishes, a missing file, merging another
 * cache's file into the current one and deleting it, and a download that ends after the service
 * has switched caches. Registered caches are static, so tests call registerCache(name, null) to
 * force a read from disk.
 */
package com.elreza.animewallpaper1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {
    private static final String EXTRA_ONLY_IF_CHANGED = "com.elreza.animewallpaper1.extra.ONLY_IF_CHANGED";

    private static List<String> lines(AndroidHost host, String name) throws Exception {
        return Files.readAllLines(host.app.getFileStreamPath(name).toPath());
    }

    private static Intent save(String name) {
        return new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheSaver.EXTRA_FILENAME, name);
    }

    @Test
    public void savesAndLoadsTheCurrentCache() throws Exception {
        AndroidHost host = new AndroidHost();
        host.service.switchCache("list", false);
        host.settle();
        host.service.currentCache.setDownloadPath("http://127.0.0.1/a.mp3", "/music/a.mp3");
        host.service.setItemFlag("http://127.0.0.1/a.mp3", true);
        host.service.setItemSizeAndStatus("http://127.0.0.1/a.mp3", 7, CacheItem.CacheStatus.DOWNLOADED);
        host.service.setItemStatus("http://127.0.0.1/b.mp3", CacheItem.CacheStatus.QUEUED);
        host.settle();
        host.broadcasts.clear();

        host.command(save("list"));
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_SAVED), host.actions());
        // Item b was only given a status, so its path is empty, its size 0 and its flag false; a
        // comes first because it was used least recently.
        assertEquals(Arrays.asList("http://127.0.0.1/a.mp3\t/music/a.mp3\t7\ttrue\tDOWNLOADED",
                "http://127.0.0.1/b.mp3\t\t0\tfalse\tQUEUED"), lines(host, "list"));
        host.broadcasts.clear();
        // Nothing has changed since the last save, so the assertion below expects no saver
        // broadcast at all.
        host.command(save("list").putExtra(EXTRA_ONLY_IF_CHANGED, true));
        assertEquals(Collections.emptyList(), host.actions());

        // Destroying the service and unregistering "list" makes the fresh host read the file
        // instead of reusing the map in memory.
        host.controller.destroy();
        AudioCacheService.registerCache("list", null);
        AndroidHost fresh = new AndroidHost();
        fresh.service.switchCache("list", false);
        fresh.settle();

        // The load is the only broadcast the fresh host records.
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_LOADED), fresh.actions());
        CacheItem a = fresh.service.getItem("http://127.0.0.1/a.mp3");
        assertEquals("/music/a.mp3 7 true DOWNLOADED", a.path + " " + a.size + " " + a.flag + " " + a.status);
        assertEquals(CacheItem.CacheStatus.QUEUED, fresh.service.getItem("http://127.0.0.1/b.mp3").status);
    }

    @Test
    public void changeMadeWhileSavingIsSavedAtDestroy() throws Exception {
        AndroidHost host = new AndroidHost();
        host.service.switchCache("busy", false);
        host.settle();
        host.service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.QUEUED);
        host.service.saveCache("busy");
        // The saver runs by hand so that the item changes after that saver has written and
        // stopped, but before the host's settle destroys it.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class,
                shadowOf(host.app).getNextStartedService()).create().startCommand(0, 1);
        do Thread.sleep(5); while (!shadowOf(saver.get()).isStoppedBySelf());
        host.service.setItemStatus("http://127.0.0.1/a.mp3", CacheItem.CacheStatus.READY);
        host.service.saveCache("busy");
        host.settle();

        // Destroying the service must save again, so the file shows READY, the later status,
        // rather than QUEUED.
        host.controller.destroy();
        host.settle();
        assertEquals(Arrays.asList("http://127.0.0.1/a.mp3\t\t0\tfalse\tREADY"), lines(host, "busy"));
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception {
        AndroidHost host = new AndroidHost();
        // AudioCacheLoader answers a missing file with BROADCAST_FILE_NOT_FOUND, while what the
        // host records is AudioCacheService's own BROADCAST_ERROR.
        host.command(new Intent(AudioCacheService.ACTION_LOAD_CACHE)
                .putExtra(AudioCacheLoader.EXTRA_FILENAME, "missing"));
        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_ERROR), host.actions());
    }

    @Test
    public void mergesAnotherCacheAndDeletesIt() throws Exception {
        AndroidHost host = new AndroidHost();
        host.service.switchCache("other", false);
        host.settle();
        host.service.setItemStatus("http://127.0.0.1/other.mp3", CacheItem.CacheStatus.READY);
        host.command(save("other"));
        host.service.switchCache("main", false);
        host.settle();
        host.service.setItemStatus("http://127.0.0.1/main.mp3", CacheItem.CacheStatus.READY);
        // Unregistering "other" after its save means the loader must take it from the file.
        AudioCacheService.registerCache("other", null);
        host.settle();
        host.broadcasts.clear();

        // The loader is started straight on the application, and the service reacts only to its
        // broadcast carrying the merge flag.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheLoader.EXTRA_FILENAME, "other")
                .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, true));
        host.settle();

        assertEquals(Arrays.asList(AudioCacheService.BROADCAST_LOADED), host.actions());
        // The echoed EXTRA_FILENAME shows that the load was for "other" while "main" stays
        // current.
        assertEquals("other", host.broadcasts.get(0).getStringExtra(AudioCacheLoader.EXTRA_FILENAME));
        assertSame(AudioCacheService.getRegisteredCache("main"), host.service.currentCache);
        assertTrue(host.service.hasItem("http://127.0.0.1/other.mp3"));
        assertTrue(host.service.hasItem("http://127.0.0.1/main.mp3"));
        assertNull(AudioCacheService.getRegisteredCache("other"));
        assertFalse(host.app.getFileStreamPath("other").exists());
        assertTrue(host.app.getSharedPreferences(AudioCacheService.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean("notfound_other", false));
    }

    @Test
    public void downloadForAnotherCacheIsRecordedInItsFile() throws Exception {
        AndroidHost host = new AndroidHost();
        String url = host.serve("/a.mp3", AndroidHost.body("audio/mpeg", new byte[100]));
        host.service.switchCache("a", false);
        host.settle();
        // The download is queued in "a" and the switch to "b" comes before settle, so it finishes
        // after "a" is no longer current.
        host.service.queueDownload(url);
        String path = host.service.getItemPath(url);
        host.service.switchCache("b", false);
        host.broadcasts.clear();

        host.settle();
        host.close();

        // The size stays 0 because the updater sets only path, flag and status.
        assertEquals(Arrays.asList(url + "\t" + path + "\t0\ttrue\tDOWNLOADED"), lines(host, "a"));
        // Cache "b" never receives the item.
        assertFalse(host.service.hasItem(url));
        int downloaded = 0;
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().equals(AudioCacheService.BROADCAST_DOWNLOADED)) {
                downloaded++;
                assertEquals(url, intent.getStringExtra(FileDownloader.EXTRA_FROM_URI));
                assertEquals(path, intent.getStringExtra(FileDownloader.EXTRA_TO_PATH));
            }
        }
        // Exactly one DOWNLOADED broadcast shows that the switch neither repeated nor dropped the
        // download.
        assertEquals(1, downloaded);
    }
}
