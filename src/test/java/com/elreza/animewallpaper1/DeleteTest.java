/*
 * Tests deletion of cached audio, both through the service's delete command and through
 * size-bounded eviction in the cache map. The first test reports no active network, sends delete
 * intents to the service, and reads the outcome from the last broadcast the host recorded. A
 * successful delete removes the file and leaves the item READY but no longer cached. A failed
 * delete sends an error broadcast and keeps the entry. The second test runs a two-entry map alone
 * and records every eviction through its callback.
 */
package com.elreza.animewallpaper1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {

    /**
     * Makes the key count as cached: it creates an empty real file at the path the cache chooses,
     * then records that path and sets the flag. The deletion code then finds something on disk to
     * remove.
     */
    private static File cachedFile(AudioCacheMap cache, String key) throws Exception {
        File file = new File(cache.newDownloadPath(key));
        // The cache directory may not exist yet, and createNewFile throws an IOException when the
        // parent is missing.
        file.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so this also guards against a
        // file left over from an earlier run.
        assertTrue(file.createNewFile());
        cache.setDownloadPath(key, file.getPath());
        cache.setFlag(key, true);
        return file;
    }

    @Test
    public void deletesCachedFilesOffline() throws Exception {
        AndroidHost host = new AndroidHost();
        ConnectivityManager connectivity =
                (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, which shows that deleting needs no
        // connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        String url = "http://127.0.0.1/one.mp3";
        File file = cachedFile(host.service.currentCache, url);

        host.command(new Intent(AudioCacheService.ACTION_DELETE).putExtra(FileDownloader.EXTRA_FROM_URI, url));

        assertFalse(file.exists());
        Intent deleted = host.broadcasts.get(host.broadcasts.size() - 1);
        assertEquals(AudioCacheService.BROADCAST_DELETED, deleted.getAction());
        assertEquals(url, deleted.getStringExtra(FileDownloader.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(FileDownloader.EXTRA_TO_PATH));
        assertFalse(host.service.isCached(url));
        assertEquals(CacheItem.CacheStatus.READY, host.service.getItem(url).status);

        // A folder that still holds a file cannot be deleted.
        String folderUrl = "http://127.0.0.1/folder";
        File folder = cachedFile(host.service.currentCache, folderUrl);
        // The empty file is swapped for a directory with the same path that holds a child. File
        // deletion then fails on the path the cache recorded.
        folder.delete();
        assertTrue(new File(folder, "inside").mkdirs());
        host.command(new Intent(AudioCacheService.ACTION_DELETE).putExtra(FileDownloader.EXTRA_FROM_URI, folderUrl));

        Intent error = host.broadcasts.get(host.broadcasts.size() - 1);
        assertEquals(AudioCacheService.BROADCAST_ERROR, error.getAction());
        assertEquals(folderUrl, error.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(host.service.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // A failed delete must not drop the entry from the cache.
        assertTrue(host.service.isCached(folderUrl));
    }

    @Test
    public void evictsTheLeastRecentlyUsedItem() throws Exception {
        List<String> results = new ArrayList<>();
        // The capacity is 2, and the listener records each eviction as key, path and deleted flag.
        AudioCacheMap cache = new AudioCacheMap(2,
                (key, path, deleted) -> results.add(key + " " + path + " " + deleted));
        File first = cachedFile(cache, "http://127.0.0.1/1.mp3");
        File second = cachedFile(cache, "http://127.0.0.1/2.mp3");
        // Reading entry 1 makes it the most recent. The order becomes 2, 1, so adding 3 overflows
        // the capacity and evicts 2, not 1.
        cache.get("http://127.0.0.1/1.mp3");

        File third = cachedFile(cache, "http://127.0.0.1/3.mp3");

        assertFalse(second.exists());
        assertTrue(first.exists() && third.exists());
        assertEquals(Arrays.asList("http://127.0.0.1/2.mp3 " + second.getPath() + " true"), results);
        assertFalse(cache.hasItem("http://127.0.0.1/2.mp3"));
    }
}
