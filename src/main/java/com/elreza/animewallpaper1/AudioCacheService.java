/*
 * Keeps the app's audio download cache as a set of AudioCacheMap objects, one per cache file name,
 * with one of them current, and hands the slow work to other services: AudioCacheSaver and
 * AudioCacheLoader write and read cache files, FileDownloader fetches audio, and AudioCacheUpdater
 * records downloads for a cache that is not current. Callers either bind through ServiceBinder and
 * call the public methods, or send ACTION_* intents that onStartCommand maps onto the same
 * methods. Each helper reports back through LocalBroadcastManager to one of four inner receivers
 * registered in onCreate. Those receivers update the map, clear the pending-save or pending-load
 * name and send public BROADCAST_* events. A foreground notification stays up while
 * activeDownloads is above zero, and when the count reaches zero the current map is saved if
 * lastActivityTime is newer than lastSaveTime.
 */
package com.elreza.animewallpaper1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that manages the cache of downloaded audio files.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /**
     * Name of the private SharedPreferences file where markNotFound records cache file names, each
     * under a key made of "notfound_" and the name.
     */
    public static final String PREFS_NAME = "AudioCacheService";

    /**
     * Extra keys shared with the helper services; EXTRA_TIMESTAMP is read back from the saver's
     * SAVED result and becomes lastSaveTime, and EXTRA_AUDIO_CACHE_FILENAME lets a downloader
     * result tell which cache its download was for.
     */
    private static final String EXTRA_FILENAME = "com.elreza.animewallpaper1.extra.FILENAME";
    private static final String EXTRA_ONLY_IF_CHANGED = "com.elreza.animewallpaper1.extra.ONLY_IF_CHANGED";
    private static final String EXTRA_FROM_URI = "com.elreza.animewallpaper1.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.elreza.animewallpaper1.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.elreza.animewallpaper1.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.elreza.animewallpaper1.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.elreza.animewallpaper1.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_AUTOPLAY = "com.elreza.animewallpaper1.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.elreza.animewallpaper1.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.elreza.animewallpaper1.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ERROR_MESSAGE = "com.elreza.animewallpaper1.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.elreza.animewallpaper1.extra.PROGRESS_BYTES";
    private static final String EXTRA_MERGE_AND_DELETE = "com.elreza.animewallpaper1.extra.MERGE_AND_DELETE";
    private static final String EXTRA_TOTAL_BYTES = "com.elreza.animewallpaper1.extra.TOTAL_BYTES";
    private static final String EXTRA_TIMESTAMP = "com.elreza.animewallpaper1.extra.TIMESTAMP";
    private static final String EXTRA_KEY = "com.elreza.animewallpaper1.extra.KEY";
    private static final String EXTRA_PATH = "com.elreza.animewallpaper1.extra.PATH";
    /**
     * Key of the item that a STATUS_CHANGE or ERROR broadcast is about; ACTION_SET_ITEM reads it
     * too.
     */
    public static final String EXTRA_FILE = "com.elreza.animewallpaper1.extra.FILE";
    /**
     * Holds a CacheStatus constant name, written with name() in cacheStatusCallback and turned
     * back with valueOf in ACTION_SET_ITEM.
     */
    public static final String EXTRA_STATUS = "com.elreza.animewallpaper1.extra.STATUS";

    /**
     * Commands handled by onStartCommand; ACTION_START has an empty branch, so it only gets the
     * service started.
     */
    public static final String ACTION_START = "com.elreza.animewallpaper1.AudioCache.action.START";
    public static final String ACTION_DOWNLOAD = "com.elreza.animewallpaper1.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.elreza.animewallpaper1.AudioCache.action.DELETE";
    public static final String ACTION_SAVE_CACHE = "com.elreza.animewallpaper1.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.elreza.animewallpaper1.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.elreza.animewallpaper1.AudioCache.action.SET_ITEM";

    /**
     * Public events sent on the local broadcast manager, each with CATEGORY_DEFAULT, so listeners
     * in this process can follow cache and download progress.
     */
    public static final String BROADCAST_ALREADY_IN_CACHE = "com.elreza.animewallpaper1.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_SAVED = "com.elreza.animewallpaper1.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_LOADED = "com.elreza.animewallpaper1.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_CANCELLED = "com.elreza.animewallpaper1.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.elreza.animewallpaper1.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_DELETED = "com.elreza.animewallpaper1.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_DOWNLOADING = "com.elreza.animewallpaper1.AudioCache.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.elreza.animewallpaper1.AudioCache.broadcast.DOWNLOADED";

    /**
     * Sent from cacheStatusCallback for every item status change, carrying EXTRA_FILE and
     * EXTRA_STATUS.
     */
    public static final String BROADCAST_STATUS_CHANGE = "com.elreza.animewallpaper1.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Actions FileDownloaderReceiver listens for as results of downloads started through
     * FileDownloader.
     */
    private static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.elreza.animewallpaper1.FileDownloader.broadcast.DOWNLOADED";
    private static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.elreza.animewallpaper1.FileDownloader.broadcast.DOWNLOADING";
    private static final String DOWNLOADER_BROADCAST_PROGRESS = "com.elreza.animewallpaper1.FileDownloader.broadcast.PROGRESS";
    private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.elreza.animewallpaper1.FileDownloader.broadcast.CANCELLED";
    private static final String DOWNLOADER_BROADCAST_ERROR = "com.elreza.animewallpaper1.FileDownloader.broadcast.ERROR";

    /**
     * Save results, matched against pendingSaveName by AudioCacheSaverReceiver.
     */
    private static final String SAVER_BROADCAST_SAVED = "com.elreza.animewallpaper1.AudioCacheSaver.broadcast.SAVED";
    private static final String SAVER_BROADCAST_CANCELLED = "com.elreza.animewallpaper1.AudioCacheSaver.broadcast.CANCELLED";
    private static final String SAVER_BROADCAST_ERROR = "com.elreza.animewallpaper1.AudioCacheSaver.broadcast.ERROR";

    /**
     * Load results; for FILE_NOT_FOUND and ERROR, a load flagged MERGE_AND_DELETE is handled apart
     * from an ordinary load.
     */
    private static final String LOADER_BROADCAST_LOADED = "com.elreza.animewallpaper1.AudioCacheLoader.broadcast.LOADED";
    private static final String LOADER_BROADCAST_FILE_NOT_FOUND = "com.elreza.animewallpaper1.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String LOADER_BROADCAST_CANCELLED = "com.elreza.animewallpaper1.AudioCacheLoader.broadcast.CANCELLED";
    private static final String LOADER_BROADCAST_ERROR = "com.elreza.animewallpaper1.AudioCacheLoader.broadcast.ERROR";

    /**
     * Results of AudioCacheUpdater runs, keyed by EXTRA_KEY; UPDATER_ACTION_SET_DOWNLOADED is the
     * action of the intent that starts one.
     */
    private static final String UPDATER_BROADCAST_SAVED = "com.elreza.animewallpaper1.AudioCacheUpdater.broadcast.SAVED";
    private static final String UPDATER_BROADCAST_CANCELLED = "com.elreza.animewallpaper1.AudioCacheUpdater.broadcast.CANCELLED";
    private static final String UPDATER_BROADCAST_ERROR = "com.elreza.animewallpaper1.AudioCacheUpdater.broadcast.ERROR";
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.elreza.animewallpaper1.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * Passed as the size argument of every AudioCacheMap this service creates, and returned by
     * defaultCacheSize.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Each receiver is created and registered once in onCreate and is unregistered and set to null
     * in onDestroy; the null checks there prevent a second registration.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the cache file the current map is saved to and loaded from; while it is empty,
     * saveCurrent does nothing because startSaver ignores empty names.
     */
    String currentFileName = "";
    /**
     * URLs whose download this instance is following; the set is created on first use and set back
     * to null whenever it becomes empty, so every reader checks for null.
     */
    private Set<String> downloadingUrls;
    /**
     * Name of the save in flight; another save request for the same name is dropped until a result
     * for that name arrives.
     */
    private String pendingSaveName;
    /**
     * Name of the load in flight, which guards loadCache against duplicates in the same way.
     */
    private String pendingLoadName;
    /**
     * Name of a load to run once the pending save ends; each of the three saver results starts it
     * and then clears it.
     */
    private String pendingLoadFile = "";
    /**
     * Static registry from cache file name to map, shared by every instance of this service and
     * reached through registerCache and getRegisteredCache; it is created lazily as a
     * ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    private CacheStatusListener.StatusCallback statusListener;
    /**
     * Time in milliseconds of the last status change or load; compared with lastSaveTime to decide
     * whether the current map has unsaved changes.
     */
    private long lastActivityTime;
    /**
     * Request time of the last save that succeeded for the pending name, not the time that save
     * finished.
     */
    private long lastSaveTime;
    /**
     * Map that the public methods and the receivers act on; it is null after onDestroy, and each
     * public accessor checks for that.
     */
    AudioCacheMap currentCache;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads this instance has put in the foreground. download raises it, and
     * downloader or updater results lower it. It is clamped at zero, and reaching zero saves the
     * map and removes the notification.
     */
    private int activeDownloads = 0;
    /**
     * Set in onCreate; the broadcast helpers assume it is already there.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Field initializers, including cacheCallback, run before this body, so the first map gets a
     * non-null delete callback; its status callback is only attached in onCreate.
     */
    public AudioCacheService() {
        broadcastManager = null;
        notificationManager = null;
        downloadingUrls = null;
        pendingSaveName = "";
        saverReceiver = null;
        pendingLoadName = "";
        loaderReceiver = null;
        updaterReceiver = null;
        downloaderReceiver = null;
        currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);
        statusListener = null;
        lastActivityTime = 0;
        lastSaveTime = 0;
    }

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Starts a save of the current map under currentFileName only when a change was recorded after
     * the last successful save was requested; startSaver also drops it when that name is empty or
     * already being saved.
     */
    private void saveCurrent() {
        if(isChanged()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * The intent carries only the name and the request time, so the map is first put in the static
     * registry under that name, where getRegisteredCache can find it. pendingSaveName is set
     * before the saver starts. ContextCompat.startForegroundService on Android O and later expects
     * the started service to call startForeground soon after it starts.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if(fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
            intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
            pendingSaveName = fileName;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Adds or replaces the map for a name, or removes the entry when cache is null; a null or
     * empty name is ignored. The same map can be registered under more than one name, as the merge
     * path in AudioCacheLoaderReceiver does.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if(fileName == null || fileName.length() <= 0) return;
        if(caches == null)
            caches =  new ConcurrentHashMap<>();
        if(caches != null)
        {
            if(cache != null)
                caches.put(fileName, cache);
            else
                caches.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, and for an
     * unknown name.
     */
    public static AudioCacheMap getRegisteredCache(String fileName) {
        if(fileName == null || fileName.length() <= 0 || caches == null) return null;
        return caches.get(fileName);
    }

    /**
     * The flag is written with apply, which stores it asynchronously; the null checks return
     * quietly when no preferences or editor are available.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if(fileName == null || fileName.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs == null) return;
        SharedPreferences.Editor edit = prefs.edit();
        if(edit == null) return;
        edit.putBoolean("notfound_"+fileName, true);
        edit.apply();
    }

    /**
     * Saves the current map under the given name, which may differ from currentFileName; the map
     * is then also registered under that name.
     */
    void saveCache(String fileName) {
        startSaver(fileName, currentCache);
    }

    /**
     * True once a status change or load was recorded after the request time of the last successful
     * save. Example: a save is requested at 1000, an item changes at 1500, and SAVED arrives
     * carrying 1000, so 1500 > 1000 and the map still counts as changed.
     */
    private boolean isChanged() {
        return lastActivityTime > lastSaveTime;
    }

    /**
     * This setter and the three after it do nothing once onDestroy has set currentCache to null.
     */
    public void setItemFlag(String fileName, boolean newFlag) {
        if(currentCache == null) return;
        currentCache.setFlag(fileName, newFlag);
    }

    public void setItemSizeAndStatus(String fileName, int size, CacheItem.CacheStatus status) {
        if(currentCache == null) return;
        currentCache.setSizeAndStatus(fileName, size, status);
    }

    public void setItemSize(String fileName, int size) {
        if(currentCache == null) return;
        currentCache.setSize(fileName, size);
    }

    public void setItemStatus(String fileName, CacheItem.CacheStatus status) {
        if(currentCache == null) return;
        currentCache.setStatus(fileName, status);
    }

    /**
     * Every broadcast helper sends on the local manager only, so receivers outside this process
     * never get these events; the deleted, downloaded and already-in-cache events reuse FROM_URI
     * and TO_PATH for the key and the path.
     */
    void broadcastDeleted(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toFile);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toFile);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toFile);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for save and load failures and for download errors without a message; EXTRA_FILE is an
     * empty string and no error text is attached.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Item-level error carrying the key in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
     */
    void broadcastErrorMessage(String fileName, String errmsg) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errmsg);
        intent.putExtra(EXTRA_FILE, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent for a cancelled save or a cancelled load of the named cache file.
     */
    void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Makes the map registered under newFileName current. With no registered map, a new empty one
     * is registered under that name and a load is started to fill it. Otherwise the registered map
     * is reused and gets this service's callbacks again; with merge set, it first takes in the
     * entries of the outgoing map, unless both are the same object.
     */
    void switchCache(String newFileName, boolean merge) {
        AudioCacheMap cache = getRegisteredCache(newFileName);
        if(cache == null) {
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);
            currentCache.statusCallback = cacheStatusCallback;
            registerCache(newFileName, currentCache);
            loadCache(newFileName);
        }
        else {
            cache.deleteCallback = cacheCallback;
            cache.statusCallback = cacheStatusCallback;
            if(merge && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        // currentFileName changes last, after loadCache, which does not read it.
        currentFileName = newFileName;
    }

    /**
     * Returns an empty string after onDestroy; otherwise the directory the current map reports.
     */
    public String getCacheDirectory() {
        if(currentCache == null) return "";
        return currentCache.getDirectory();
    }

    /**
     * The builder is created once and reused, so later setContentText and setProgress calls change
     * the same builder; its channel id audio_cache matches the channel made in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Counts the download and shows or replaces the single foreground notification; every download
     * uses the same id, so one notification stands for all running downloads.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * ArraySet keeps one entry per URL, so adding a URL twice leaves a single entry.
     */
    private void addDownloadingUrl(String fromUri) {
        if(downloadingUrls == null)
            downloadingUrls = new ArraySet<>();
        downloadingUrls.add(fromUri);
    }

    /**
     * Returns true when the URL is already tracked, already cached with its file present, or
     * handed to FileDownloader. It returns false only for a missing map, an empty URL or no
     * connection. Example: overwrite is false and the entry exists with its file on disk, so the
     * status becomes READY, ALREADY_IN_CACHE is sent and no download runs; if the file is gone,
     * the item is downloaded again.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        if(isDownloading(fromUri))
            return true; // make the caller think we took care of this

        if(currentCache == null || fromUri == null || fromUri.length() <= 0) return false;
        if(!overwrite && currentCache.contains(fromUri)) {
            String path = currentCache.getPath(fromUri);
            File file = new File(path);
            if(file.exists()) {
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, path);
                return true;
            }
        }
        // The connectivity check comes after the cache check, so items already cached resolve
        // offline; ConnectivityUtils is initialised in onCreate.
        if(!ConnectivityUtils.isConnected()) return false;
        // The item is marked QUEUED and given a fresh download path before the downloader starts,
        // so the path sent in EXTRA_TO_PATH is read back from the map after setDownloadPath.
        currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        File folder = new File(currentCache.getDirectory());
        // The result of mkdirs is not checked; it returns false when the folder already exists.
        folder.mkdirs();
        String path = currentCache.newDownloadPath(fromUri);
        currentCache.setDownloadPath(fromUri, path);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, currentCache.getPath(fromUri));
        intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
        intent.putExtra(EXTRA_AUTOPLAY, autoplay);
        // The cache file name goes with the download so that the downloader's result can tell
        // whether it still belongs to the current cache.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
        intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
        if(autoplayIntent != null)
            intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        intent.putExtra(EXTRA_OVERWRITE, false); // the AudioCacheService handles overwrite
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
        startService(intent);
        // Only a download handed to FileDownloader raises activeDownloads and shows the
        // notification; the downloader's result lowers it again.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        // The URL is tracked only after the notification is up; result handlers look it up here to
        // decide whether to lower activeDownloads.
        addDownloadingUrl(fromUri);
        return true;
    }

    /**
     * Plain background download with no overwrite and no autoplay.
     */
    public boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Deleting is local, so it works offline. Returns true without doing
     * anything when the stored path is empty. For an existing file the outcome arrives later
     * through the callback. A missing file is reset to READY at once with no broadcast.
     */
    public boolean deleteItem(final String fileName) {
        if(currentCache == null || fileName == null || fileName.length() <= 0 ||
            !currentCache.contains(fileName)) return false;
        final String path = currentCache.getPath(fileName);
        if(path != null && path.length() > 0) {
            File file = new File(path);
            if(file.exists()) {
                // This callback runs later. Only when the task reports success does it clear the
                // flag, reset the status to READY and send DELETED; otherwise it sends an
                // item-level error naming the path.
                FileCheckTask.FileCheckCallback callback = new FileCheckTask.FileCheckCallback() {
                    @Override
                    public void onComplete(boolean ok) {
                        if(ok) {
                            currentCache.setFlag(fileName, false);
                            currentCache.setStatus(fileName, CacheItem.CacheStatus.READY);
                            broadcastDeleted(fileName, path);
                        }
                        else {
                            broadcastErrorMessage(fileName,
                                        getString(R.string.unable_to_delete_file, path));
                        }
                    }
                };
                FileCheckTask task = new FileCheckTask(callback);
                task.execute(path);
            }
            else {
                currentCache.setFlag(fileName, false);
                currentCache.setStatus(fileName, CacheItem.CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Falls back to CacheItem.empty() only when there is no current map; for a key the map does
     * not hold, the map's own get decides the result.
     */
    public CacheItem getItem(String fileName) {
        if(currentCache != null) {
            return currentCache.get(fileName);
        }
        return CacheItem.empty();
    }

    /**
     * Null-safe membership test on the tracked URLs; it is false once the set has been reset to
     * null.
     */
    boolean isDownloading(String fromUri) {
        return downloadingUrls != null && fromUri != null && downloadingUrls.contains(fromUri);
    }

    /**
     * hasItem and isCached call different map methods; download decides cached state with
     * contains, while the downloader receiver uses hasItem to decide whether a result for another
     * cache applies here.
     */
    public boolean hasItem(String fileName) {
        if(currentCache != null)
            return currentCache.hasItem(fileName);
        return false;
    }

    public boolean isCached(String fileName) {
        if(currentCache != null)
            return currentCache.contains(fileName);
        return false;
    }

    public String getItemPath(String fileName) {
        if(currentCache != null)
            return currentCache.getPath(fileName);
        return "";
    }

    public String getItemFileName(String fileName) {
        if(currentCache != null)
            return currentCache.getFileName(fileName);
        return "";
    }

    /**
     * Each bind gets a new ServiceBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up what the rest of the service depends on: the broadcast manager used by every helper,
     * ConnectivityUtils for download, and on Android O and later the low-importance, silent
     * audio_cache channel used by the download notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityUtils.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            final String channelId = "audio_cache";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName,
                    importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Keeps the map made by the constructor unless it is missing or the shared EMPTY map, and
        // attaches the status callback that the constructor leaves unset.
        if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
            currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, cacheCallback);
        currentCache.statusCallback = cacheStatusCallback;
        // Each filter lists CATEGORY_DEFAULT so results sent with that category still match.
        if(downloaderReceiver == null) {
            // initialize the intent filter for the downloader
            IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
            filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
            filter.addAction(DOWNLOADER_BROADCAST_PROGRESS);
            filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
            filter.addAction(DOWNLOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // add a receiver for downloads
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
            filter.addAction(SAVER_BROADCAST_CANCELLED);
            filter.addAction(SAVER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // pendingSaveName starts empty whenever this receiver is registered, so no save is
                // treated as already pending; the loader block does the same for pendingLoadName.
                pendingSaveName = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
            filter.addAction(LOADER_BROADCAST_FILE_NOT_FOUND);
            filter.addAction(LOADER_BROADCAST_CANCELLED);
            filter.addAction(LOADER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(UPDATER_BROADCAST_SAVED);
            filter.addAction(UPDATER_BROADCAST_CANCELLED);
            filter.addAction(UPDATER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Receivers are unregistered above before this save, so the saver's result broadcast never
        // reaches this instance. pendingSaveName was also cleared above, so an earlier pending
        // save under the same name does not block this one.
        saveCurrent();
        // The map can stay in the static registry after this service is gone, so its callbacks are
        // cleared to stop it from calling into a destroyed service.
        if(currentCache != null) {
            currentCache.statusCallback = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sends one ACTION_* intent to the matching method; every branch returns START_NOT_STICKY, so
     * the system does not restart the service with these intents after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals(ACTION_START)) {

        }
        else if(action.equals(ACTION_SAVE_CACHE)) {
            // SAVE_CACHE and LOAD_CACHE fall back to currentFileName when no name is given; if
            // both are empty, startSaver or loadCache ignores the empty name.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if((fileName == null || fileName.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0)
                fileName = currentFileName;
            boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
            // With ONLY_IF_CHANGED set, nothing is saved unless a status change or load happened
            // after the last successful save was asked for.
            if(onlyIfChanged && !isChanged()) return START_NOT_STICKY;
            saveCache(fileName);
        }
        else if(action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if((fileName == null || fileName.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0)
                fileName = currentFileName;
            loadCache(fileName);
        }
        else if(action.equals(ACTION_SET_ITEM)) {
            // The extras are the ones BROADCAST_STATUS_CHANGE carries: the item key and a
            // CacheStatus name.
            String status = intent.getStringExtra(EXTRA_STATUS);
            // valueOf throws IllegalArgumentException for a name that is not a CacheStatus
            // constant.
            if(status != null)
                setItemStatus(intent.getStringExtra(EXTRA_FILE), CacheItem.CacheStatus.valueOf(status));
        }
        else if(action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals(ACTION_DELETE)) {
            // DELETE takes its key from EXTRA_FROM_URI, the same extra used for download URLs.
            String fileName = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fileName);
        }
        // no need to run again if it's killed
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * A load for the name already pending is dropped. pendingLoadName is cleared by a matching
     * non-merge LOADED, and by CANCELLED, FILE_NOT_FOUND or ERROR for the
     * same name.
     */
    void loadCache(String fileName) {
        // Empty names and duplicates of the pending load are dropped. The name is marked pending
        // before AudioCacheLoader starts. A pendingLoadFile with the same name is cleared because
        // this load covers it.
        if(fileName == null || fileName.length() <= 0 ||
                fileName.equals(pendingLoadName)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        pendingLoadName = fileName;
        startService(intent);
        if(fileName.equals(pendingLoadFile))
            pendingLoadFile = "";
    }

    /**
     * Delete callback given to every map this service creates or adopts; it turns the map's delete
     * result into DELETED or an item-level error.
     */
    private AudioCacheMap.DeleteCallback cacheCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String fileName, String path, boolean deleted) {
            if(deleted)
                broadcastDeleted(fileName, path);
            else
                broadcastErrorMessage(fileName,
                    getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Status callback for the current map. Stamping lastActivityTime here is what makes isChanged
     * true, so any status change leads to a later save. Each change also goes out as STATUS_CHANGE
     * and to statusListener when one is set.
     */
    private CacheStatusListener.StatusCallback cacheStatusCallback = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String fileName, CacheItem.CacheStatus status) {
            lastActivityTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILE, fileName);
            broadcastManager.sendBroadcast(intent);
            if(statusListener != null)
                statusListener.onStatusChanged(fileName, status);
        }
    };

    /**
     * Broadcast receiver for handling the AudioCacheSaver event broadcasts
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(SAVER_BROADCAST_SAVED.equals(action)) { // save succeeded
                String fileName = intent.getStringExtra(
                         AudioCacheService.EXTRA_FILENAME);
                if(fileName != null && fileName.equals(pendingSaveName)) {
                    // Only the result for the pending name counts; results for other names are
                    // ignored. lastSaveTime becomes the time the save was asked for, so a status
                    // change made while it ran still counts as a change.
                    lastSaveTime = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    Intent event = new Intent();
                    event.setAction(BROADCAST_SAVED);
                    event.addCategory(Intent.CATEGORY_DEFAULT);
                    event.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(event);
                    pendingSaveName = "";
                    // A load queued behind the save starts only now that the saver has reported.
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if(SAVER_BROADCAST_CANCELLED.equals(action)) {
                // save was cancelled
                String fileName = intent.getStringExtra(
                         AudioCacheService.EXTRA_FILENAME);
                if(fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
            else if(SAVER_BROADCAST_ERROR.equals(action)) {
                // save failed
                String fileName = intent.getStringExtra(
                         AudioCacheService.EXTRA_FILENAME);
                if(fileName != null && fileName.equals(pendingSaveName)) {
                    // Save failures are reported with the generic error, which carries no file
                    // name.
                    broadcastError();
                    pendingSaveName = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        loadCache(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for handling the AudioCacheLoader event broadcasts
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(LOADER_BROADCAST_LOADED.equals(action)) { // load succeeded
                String fileName = intent.getStringExtra(
                         AudioCacheService.EXTRA_FILENAME);
                // Merge-and-delete result: the map registered under the loaded name takes over as
                // current. Nothing happens, and no LOADED is sent, when the name is the current
                // one or has no registered map.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    boolean delete = false;
                    if(fileName != null && fileName.length() > 0 &&
                            !fileName.equals(currentFileName)) {
                        AudioCacheMap otherCache = getRegisteredCache(fileName);
                        if (otherCache != null) {
                            otherCache.deleteCallback = cacheCallback;
                            otherCache.statusCallback = cacheStatusCallback;
                            // The entries of the outgoing current map are merged into the loaded
                            // map, unless both are the same object.
                            if (otherCache != currentCache && currentCache != null)
                                otherCache.mergeFrom(currentCache);
                            currentCache = otherCache;
                            registerCache(currentFileName, currentCache); // connect currentCache to the currentFileName
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory; if that file exists, it goes to the same FileCheckTask
                            // that deleteItem uses, and the result is ignored.
                            File otherFile = getFileStreamPath(fileName);
                            String otherPath = otherFile.getAbsolutePath();
                            if(otherFile.exists()) {
                                FileCheckTask.FileCheckCallback callback =
                                                new FileCheckTask.FileCheckCallback() {
                                    @Override
                                    public void onComplete(boolean ok) {

                                    }
                                };
                                FileCheckTask task = new FileCheckTask(callback);
                                task.execute(otherPath);
                            }
                            // The old name is marked not found in preferences and dropped from the
                            // registry, so later lookups by that name return null.
                            markNotFound(AudioCacheService.this, fileName);
                            delete = true;
                            if (fileName.length() > 0 &&
                                    AudioCacheService.caches != null) {
                                AudioCacheService.caches.remove(fileName);
                            }
                        }
                    }
                    if(delete) {
                        // Stamping lastActivityTime makes the merged map count as changed, so the
                        // next save writes it under currentFileName.
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else {
                    // A LOADED broadcast for a name other than currentFileName only clears
                    // pendingLoadName, so that name can be loaded again. switchCache sets
                    // currentFileName before the loader starts, so the name of a freshly switched
                    // cache passes this check.
                    if(fileName != null && fileName.length() > 0 && fileName.equals(currentFileName)) {
                        // switchCache finds the map registered for the current name and, if it is
                        // a different object from currentCache, merges the old current map into
                        // it; the new activity time then marks the loaded state as unsaved.
                        switchCache(fileName, true);
                        if(fileName.equals(pendingLoadFile))
                            pendingLoadFile = "";
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        pendingLoadName = "";
                    }
                    else if(fileName != null && fileName.equals(pendingLoadName))
                        pendingLoadName = "";
                }
            }
            else if(LOADER_BROADCAST_CANCELLED.equals(action)) {
                // load was cancelled
                String fileName = intent.getStringExtra(
                         AudioCacheService.EXTRA_FILENAME);
                if(fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            }
            else if(LOADER_BROADCAST_FILE_NOT_FOUND.equals(action)) {
                // cache file does not exist
                String fileName = intent.getStringExtra(
                         AudioCacheService.EXTRA_FILENAME);
                // For a merge-and-delete load, a missing file is only recorded in preferences; no
                // error is sent and pendingLoadName is left as it is.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
            else if(LOADER_BROADCAST_ERROR.equals(action)) {
                // load failed
                String fileName = intent.getStringExtra(
                         AudioCacheService.EXTRA_FILENAME);
                // Errors of a merge-and-delete load are ignored.
                if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (fileName != null && fileName.equals(pendingLoadName)) {
                        broadcastError();
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for handling the AudioCacheUpdater event broadcasts
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(UPDATER_BROADCAST_SAVED.equals(action)) {
                // the item has been updated
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if(fromUri == null || fromUri.length() <= 0) return;
                String toPath = intent.getStringExtra(EXTRA_PATH);
                // The autoplay PendingIntent comes from the original download extras copied into
                // the updater intent; a cancelled one is ignored.
                if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplay = intent.getParcelableExtra(
                            EXTRA_AUTOPLAY_INTENT);
                    if(autoplay != null) {
                        try {
                            autoplay.send();
                        }
                        catch (PendingIntent.CanceledException ignore) {
                        }
                    }
                }
                // Only a tracked URL lowers activeDownloads, and at zero the current map is saved
                // if changed and the notification is removed. An untracked URL, for example one
                // the downloader result already removed, only gets the DOWNLOADED event.
                if(isDownloading(fromUri)) {
                    if(downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if(downloadingUrls.isEmpty())
                            downloadingUrls = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        // remove the foreground notification
                        saveCurrent();
                        stopForeground(true);
                    }
                }
                else
                    broadcastDownloaded(fromUri, toPath);
            }
            else if(UPDATER_BROADCAST_CANCELLED.equals(action)) {
                // update was cancelled
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                // Cancel and error results send no public event; they only end the tracking of the
                // URL and the count.
                if(fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if(downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if(downloadingUrls.isEmpty())
                            downloadingUrls = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        // remove the foreground notification
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
            else if(UPDATER_BROADCAST_ERROR.equals(action)) {
                // update failed
                String fromUri = intent.getStringExtra(EXTRA_KEY);
                if(fromUri != null && fromUri.length() > 0 && isDownloading(fromUri)) {
                    if(downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if(downloadingUrls.isEmpty())
                            downloadingUrls = null;
                    }
                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        // remove the foreground notification
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Broadcast receiver for handling the FileDownloader event broadcasts
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            boolean current = fileName != null && fileName.equals(currentFileName);
            if(DOWNLOADER_BROADCAST_DOWNLOADING.equals(action)) {
                // url is being downloaded
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri == null || fromUri.length() <= 0) return;
                if(!current) {
                    // currentCache is used here without a null check; onDestroy unregisters this
                    // receiver before it sets the map to null.
                    if(!currentCache.hasItem(fromUri))
                        return;
                }
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                // A URL reported as downloading is tracked even when this instance did not start
                // it and did not raise activeDownloads; the clamp at zero in the result handlers
                // keeps the counter from going negative then.
                addDownloadingUrl(fromUri);
                Intent event = new Intent();
                event.setAction(BROADCAST_DOWNLOADING);
                event.addCategory(Intent.CATEGORY_DEFAULT);
                event.putExtra(EXTRA_FROM_URI, fromUri);
                event.putExtra(EXTRA_TO_PATH, toPath);
                broadcastManager.sendBroadcast(event);
            }
            else if(DOWNLOADER_BROADCAST_PROGRESS.equals(action)) {
                // download progress for this url
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri == null || fromUri.length() <= 0) return;
                if(!current) {
                    if(!currentCache.hasItem(fromUri))
                        return;
                }
                // Progress only updates the shared notification, with no public event and no
                // status change.
                long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                String name = intent.getStringExtra(EXTRA_TO_PATH);
                // The title is the part of the target path after the last '/', or after the last
                // backslash when there is no '/'; for /data/audio/song.mp3 it is song.mp3, and a
                // path with neither separator is shown whole.
                String title = "";
                if(name != null) {
                    int ndx = name.lastIndexOf('/');
                    if(ndx < 0) ndx = name.lastIndexOf('\\');
                    title = name;
                    if(ndx >= 0) {
                        title = title.substring(ndx + 1);
                    }
                }
                // The byte counts are cast to int for setProgress, and notify under the foreground
                // id replaces that notification in place.
                Notification notification = getNotificationBuilder()
                        .setContentText(title)
                        .setProgress((int)total, (int)progress, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if(DOWNLOADER_BROADCAST_CANCELLED.equals(action)) {
                // the command was cancelled
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri != null && fromUri.length() > 0) {
                    if(!current) {
                        if(!currentCache.hasItem(fromUri))
                            return;
                    }
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // Only downloads for the current cache or tracked URLs lower the counter.
                    if(current || isDownloading(fromUri)) {
                        if (downloadingUrls != null) {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                                downloadingUrls = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // remove the foreground notification
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if(DOWNLOADER_BROADCAST_DOWNLOADED.equals(action)) {
                // url downloaded successfully
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri == null || fromUri.length() <= 0) return;

                // if this is the current file, add it to the current cache right away
                // and notify the receivers, otherwise place the item in the other cache
                if(current || currentCache.hasItem(fromUri)) {
                    // update the cached queue right away
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The item is flagged and marked DOWNLOADED before any event goes out or
                    // autoplay fires.
                    currentCache.setFlag(fromUri, true);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplay = intent.getParcelableExtra(
                                AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }
                    // decrement is read before the URL is removed below, because the removal would
                    // make isDownloading false.
                    boolean decrement = current || isDownloading(fromUri);
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty())
                            downloadingUrls = null;
                    }
                    broadcastDownloaded(fromUri, toPath);
                    if (decrement) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // remove the foreground notification
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }

                // A download for the current cache ends here; any other download is also handed to
                // AudioCacheUpdater so the cache file it belongs to records it.
                if(current) return;

                // add the item to the other cache and save it
                String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                if(fileName == null || fileName.length() <= 0 ||
                        fromUri == null || fromUri.length() <= 0 ||
                        toPath == null || toPath.length() <= 0) return;
                // The updater gets every original extra plus the cache file name, key and path
                // that its SAVED result is read back by; like the saver, it is started with
                // startForegroundService.
                Intent updater = new Intent(UPDATER_ACTION_SET_DOWNLOADED,
                        null, getApplicationContext(), AudioCacheUpdater.class);
                if(intent != null)
                    updater.putExtras(intent.getExtras());
                updater.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME, fileName);
                updater.putExtra(EXTRA_KEY, fromUri);
                updater.putExtra(EXTRA_PATH, toPath);
                ContextCompat.startForegroundService(AudioCacheService.this, updater);
            }
            else if(DOWNLOADER_BROADCAST_ERROR.equals(action)) {
                // failed to download the url for some reason
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if(fromUri == null || fromUri.length() <= 0) return;
                if(!current) {
                    if (!currentCache.hasItem(fromUri))
                        return;
                }
                // The ERROR status is set first, then the item error with the downloader's message
                // is sent, or the generic error when there is no message.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                String errmsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if(errmsg != null && errmsg.length() > 0)
                    broadcastErrorMessage(fromUri, errmsg);
                else
                    broadcastError();
                if(current || isDownloading(fromUri)) {
                    if (downloadingUrls != null) {
                        downloadingUrls.remove(fromUri);
                        if (downloadingUrls.isEmpty())
                            downloadingUrls = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // remove the foreground notification
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
