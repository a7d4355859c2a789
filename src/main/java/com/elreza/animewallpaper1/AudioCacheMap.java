/*
 * Keeps cache items in an access-ordered LinkedHashMap capped at the size given to the
 * constructor, so every get, put or setter counts as a use and the least recently used entry is
 * evicted. Eviction deletes the item's file only when flag marks it as cached, and then reports to
 * deleteCallback. All setters go through item(), which creates a missing entry, so setting
 * anything on an unknown key adds it and may evict another. read and mergeFrom first gather their
 * entries unlocked, then add them under the map's lock through addMissing, which never overwrites.
 * write lists items least recently used first, and read keeps that order.
 */
package com.elreza.animewallpaper1;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by URL, at most size of them: past that the least recently used item is
 * dropped and its file deleted. Worker services use it too, so every access is synchronized.
 * A cache file holds one line an item: key, path, size, flag and status, separated by tabs.
 */
public class AudioCacheMap {
    public interface DeleteCallback {
        void onDeleteResult(String fileName, String path, boolean deleted);
    }

    /**
     * With size 0, removeEldestEntry evicts each entry right after it is put, so EMPTY stays empty
     * even when a setter is called on it.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteCallback deleteCallback;
    CacheStatusListener.StatusCallback statusCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int size, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // 16 and 0.75 are the usual capacity and load factor; true switches iteration to access
        // order, which is what makes eviction least-recently-used.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put: with size 2, putting a third key makes size() 3, so the
                // eldest is evicted and removed, leaving 2.
                if(size() <= size) return false;
                evict(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void evict(String key, CacheItem item) {
        // An item with flag false or no path has nothing on disk to delete and gets no callback.
        if(!item.flag || item.path.length() <= 0) return;
        File file = new File(item.path);
        // A file that is already gone counts as deleted.
        boolean deleted = !file.exists() || file.delete();
        if(deleteCallback != null)
            deleteCallback.onDeleteResult(key, item.path, deleted);
    }

    /**
     * Returns the item itself, or an empty one when the key has none.
     */
    public synchronized CacheItem get(String key) {
        // items.get counts as a use, so reading an item moves it to the most recently used end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Setters create a missing item.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        // containsKey leaves access order alone, and it is true even for an item whose flag is
        // false.
        return items.containsKey(key);
    }

    /**
     * True when the key's file is in the cache.
     */
    public synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        // A queued item exists with flag false, so hasItem is true for it while contains is false.
        return item != null && item.flag;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getFileName(String key) {
        // An unknown key gives an empty path, and so an empty name.
        return new File(getPath(key)).getName();
    }

    public synchronized void setFlag(String key, boolean flag) {
        item(key).flag = flag;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    public synchronized void setStatus(String key, CacheItem.CacheStatus status) {
        item(key).status = status;
        // The callback runs while this map's lock is held.
        if(statusCallback != null)
            statusCallback.onStatusChanged(key, status);
    }

    public synchronized void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        item(key).size = size;
        setStatus(key, status);
    }

    public synchronized void setDownloadPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A file in getDirectory named after the URL's last path segment, with a number added before
     * its extension while that name is taken by a file or another item.
     */
    public synchronized String newDownloadPath(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if(name == null || name.length() <= 0) name = "audio";
        int dot = name.lastIndexOf('.');
        // dot > 0 treats a leading dot as part of the name, so ".mp3" becomes ".mp3-1" rather than
        // "-1.mp3".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Item paths are checked as well as the disk, so a path already given to an item whose
        // file isn't written yet is not handed out twice.
        for(int i = 1; file.exists() || isPathTaken(file.getPath()); i++)
            file = new File(getDirectory(), base + "-" + i + extension);
        return file.getPath();
    }

    private boolean isPathTaken(String path) {
        for(CacheItem item : items.values()) {
            if(path.equals(item.path)) return true;
        }
        return false;
    }

    /**
     * Public storage, so that no Context is needed and the files outlive the app's own folders.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "AudioCache").getPath();
    }

    /**
     * Copies the entries that this map lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Copies are made under other's lock and added later under this map's lock, so the two
        // locks are never held together and no CacheItem is shared between the maps.
        Map<String, CacheItem> copy = new LinkedHashMap<>();
        synchronized(other) {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem item = entry.getValue();
                copy.put(entry.getKey(), new CacheItem(item.path, item.size, item.flag, item.status));
            }
        }
        addMissing(copy);
    }

    /**
     * Adds the items of a cache file that this map lacks, least recently used first.
     */
    public void read(File file) throws IOException {
        // Parsing finishes before anything is added, so a bad line throws and leaves the map
        // unchanged.
        Map<String, CacheItem> loaded = new LinkedHashMap<>();
        try(BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while((line = reader.readLine()) != null) {
                // Limit -1 keeps trailing empty fields, so a line with an extra trailing tab
                // splits into six parts and is rejected.
                String[] parts = line.split("\t", -1);
                if(parts.length != 5) throw new IOException("Bad cache line: " + line);
                // parseBoolean never throws, and any text but "true" reads as false; a repeated
                // key keeps its last line.
                loaded.put(parts[0], new CacheItem(parts[1], Integer.parseInt(parts[2]),
                        Boolean.parseBoolean(parts[3]), CacheItem.CacheStatus.valueOf(parts[4])));
            }
        }
        addMissing(loaded);
    }

    private synchronized void addMissing(Map<String, CacheItem> entries) {
        for(Map.Entry<String, CacheItem> entry : entries.entrySet()) {
            // Present keys keep their values, so the state in memory wins; each put may still
            // evict the eldest once the cap is passed.
            if(!items.containsKey(entry.getKey()))
                items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized void write(File file) throws IOException {
        try(Writer writer = new BufferedWriter(new FileWriter(file))) {
            // Iterating entrySet does not call get, so writing leaves access order unchanged.
            for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" +
                        item.flag + "\t" + item.status.name() + "\n");
            }
        }
    }
}
