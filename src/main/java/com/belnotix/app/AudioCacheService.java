/*
 * Keeps one in-memory audio cache map for a chosen cache file and hands downloads, saves and loads
 * to other services, then follows their results through local broadcasts. Requests come as actions
 * to onStartCommand or as direct calls from bound clients. Each request starts FileDownloader,
 * AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater, and their replies return to one of four
 * inner receivers registered in onCreate. The receivers and the request methods share a few
 * fields: currentFileName, the in-flight save and load names that drop duplicate requests,
 * pendingFiles with activeDownloads, which holds the foreground notification, and the change and
 * save timestamps that decide whether a save is needed.
 */
package com.belnotix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind and call its
 * public final methods, while started clients send action intents; both paths work on the same
 * fields below.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file the current map belongs to; it stays empty until switchCache sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and startDownload stamps it on each download so
     * the receiver can tell whether a result still belongs to the current map.
     */
    String currentFileName = "";
    /**
     * Set in onCreate. Every broadcast this class sends and every receiver it registers goes
     * through this manager, so the traffic stays inside the app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Turns delete results reported by a map into DELETED or ERROR broadcasts. It is declared
     * above cache because field initializers run in textual order, so cache receives a listener
     * that has already been built rather than null.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String message, boolean success) {
            // A successful delete passes the key and message on unchanged. A failure wraps the
            // message in the unable_to_delete_file string and reports it under the key.
            if (success) {
                AudioCacheService.this.broadcastDeleted(key, message);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key,
                        AudioCacheService.this.getString(R.string.unable_to_delete_file, message));
            }
        }
    };

    /**
     * Built at construction with the default capacity. onCreate replaces it only when it is null
     * or AudioCacheMap.EMPTY, and attaches the status listener there, because cacheStatusListener
     * is declared further down.
     */
    AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), deleteListener);

    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * Preference keys are this prefix followed by the cache file name, so each file has its own
     * flag in the PREFS_NAME preferences.
     */
    private static final String NOTFOUND_KEY = "notfound_";

    /**
     * Remember that a file is no longer in the cache.
     */
    private static void markNotFound(Context context, String key) {
        // A null or empty name returns without touching preferences. Otherwise the flag is set to
        // true, and apply writes it in the background instead of blocking the caller.
        if (key == null || key.length() == 0) { return; }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_KEY + key, true);
                editor.apply();
            }
        }
    }

    /**
     * Runs when the last counted download finishes and again in onDestroy. It writes to
     * currentFileName, and saveFile ignores an empty name, so nothing is saved before a cache file
     * has been chosen.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            saveFile(currentFileName, cache);
        }
    }

    /**
     * The four receivers are created and registered in onCreate and unregistered and set back to
     * null in onDestroy. Each null check in onCreate keeps a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;

    /**
     * Save bookkeeping, in milliseconds from currentTimeMillis. saveStartTime is taken when a save
     * is sent, lastSaveTime copies it when that save reports SAVED, and lastChangeTime moves on
     * every status change and after every load or merge.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Names of the save and load in flight; an empty string means none. They make saveFile and
     * loadFile drop a second request for the same file, and the matching receivers clear them on
     * every result they accept.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * When not empty, the saver receiver starts loadFile with this name after the running save
     * reports SAVED, CANCELLED or ERROR, then clears it.
     */
    private String pendingLoadName = "";

    /**
     * Cache maps by file name, shared by all instances because the field is static. It stays null
     * until the first registerCache call, so findCache checks for null before reading.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * URIs whose download results are still awaited. The set is dropped to null whenever it
     * becomes empty, and isPending checks for that null.
     */
    private Set<String> pendingFiles;
    /**
     * Counts the requests that hold the foreground notification. Every decrement site clamps it at
     * zero, and on reaching zero it saves if anything changed and removes the notification.
     */
    private int activeDownloads;
    
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which makes
     * hasPendingChanges true, broadcasts STATUS_CHANGE with the status name and the key, and then
     * informs statusListener if one is set.
     */
    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus newStatus) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.belnotix.app.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.belnotix.app.extra.STATUS", newStatus.name());
            broadcast.putExtra("com.belnotix.app.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);
            if (statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused. startDownload and the PROGRESS handler change this same builder, so
     * whatever one of them sets stays on the builder until it is overwritten. startDownload resets
     * only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id matches the channel that onCreate creates on Android O and later.
            // Ongoing and only-alert-once keep progress updates from sounding again or being
            // swiped away.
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
    private void startForegroundNotification(Notification notification) {
        // Every call that gets past the pending check counts here. A download that returns early
        // as already cached or queues nothing gives its count back at once; a tracked one when it
        // sends a terminal result. The count is clamped at zero there.
        activeDownloads++;
        // Every call uses the same notification id, and PROGRESS updates use it too, so all
        // downloads share one notification that is replaced each time.
        startForeground(R.id.audio_download_notification, notification);
    }

    public AudioCacheService() {}

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before any receiver is registered and before the first
        // status change, because the status listener sends through it.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. Older versions create no channel and
        // ignore the channel id on the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // A low-importance channel, hidden on the lock screen, with no badge, lights or
            // vibration, for a notification that only shows download progress.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        // Runs on every onCreate, whichever map ends up in cache, so status changes from that
        // moment on stamp lastChangeTime and are broadcast.
        this.cache.statusListener = this.cacheStatusListener;

        if (this.downloaderReceiver == null) {
            // Receives the downloader's lifecycle actions. The filter lists CATEGORY_DEFAULT, so
            // it matches the downloader broadcasts that carry that category.
            android.content.IntentFilter filter = new android.content.IntentFilter("com.belnotix.app.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.belnotix.app.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.belnotix.app.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.belnotix.app.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.belnotix.app.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.belnotix.app.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.belnotix.app.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.belnotix.app.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, filter);
            // The save name is reset when the receiver is registered, so no stale name can make
            // saveFile drop the first save.
            this.savingFileName = "";
        }

        if (this.loaderReceiver == null) {
            android.content.IntentFilter filter = new android.content.IntentFilter("com.belnotix.app.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.belnotix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.belnotix.app.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.belnotix.app.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
            // Reset for the same reason, so the first loadFile for any name is not dropped as a
            // duplicate.
            this.loadingFileName = "";
        }

        if (this.updaterReceiver == null) {
            // Receives the results of AudioCacheUpdater, which records downloads made for a cache
            // file other than the current one.
            android.content.IntentFilter filter = new android.content.IntentFilter("com.belnotix.app.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.belnotix.app.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.belnotix.app.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /** Capacity of a newly created cache map. */
    static int defaultCapacity() { return 1024; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each branch compares the whole action string; an action that matches no branch does
        // nothing and still returns START_NOT_STICKY.
        String action = intent.getAction();

        if (action.equals("com.belnotix.app.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.belnotix.app.AudioCache.action.SAVE_CACHE")) {
            // With ONLY_IF_CHANGED set, the save runs only when a status changed after the last
            // confirmed save started. Without the flag it always runs.
            boolean conditional = intent.getBooleanExtra("com.belnotix.app.extra.ONLY_IF_CHANGED", false);
            String fileName = intent.getStringExtra("com.belnotix.app.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // saveFile drops the request.
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            if (!conditional || hasPendingChanges()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.belnotix.app.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.belnotix.app.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                fileName = this.currentFileName;
            }
            // The same fallback as for saving; loadFile ignores an empty name and drops a name
            // that is already loading.
            loadFile(fileName);
        } else if (action.equals("com.belnotix.app.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.belnotix.app.AudioCache.action.DOWNLOAD")) {
            // The boolean result of startDownload is discarded; results reach clients through the
            // broadcasts that the download sends.
            startDownload(
                    intent.getStringExtra("com.belnotix.app.extra.FROM_URI"),
                    intent.getBooleanExtra("com.belnotix.app.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.belnotix.app.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.belnotix.app.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.belnotix.app.AudioCache.action.DELETE")) {
            // The outcome comes back later as a DELETED or ERROR broadcast. An entry whose file is
            // already gone gets no broadcast.
            deleteCached(intent.getStringExtra("com.belnotix.app.extra.FROM_URI"));
        }

        // START_NOT_STICKY tells the system not to recreate the service after it is killed;
        // pending downloads and saves are not resumed.
        return START_NOT_STICKY;
    }

    final void saveCache(String fileName) {
        saveFile(fileName, this.cache);
    }

    /** Save a map to file. Returns immediately if that file is already being saved. */
    private void saveFile(String fileName, AudioCacheMap map) {
        // An empty name or a null map returns at once, and the save name and timestamp stay as
        // they were.
        if (fileName != null && fileName.length() > 0 &&
            map != null) {
            // Skip if already saving this file
            if (fileName.equals(this.savingFileName)) { return; }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the saver starts, because the intent carries only the
            // file name and the map has to be found by that name through findCache.
            registerCache(fileName, map);
            intent.putExtra("com.belnotix.app.extra.FILENAME", fileName);
            this.savingFileName = fileName;
            // Example: a change at 1000, this save starting at 1500 and another change at 1800.
            // SAVED then sets lastSaveTime to 1500, and 1800 > 1500 keeps the later change
            // pending.
            this.saveStartTime = System.currentTimeMillis();
            // ContextCompat calls startForegroundService on Android O and later and startService
            // before that. The loader below is started with plain startService.
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    final void loadFile(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A load of a file already being loaded is dropped. loadingFileName is cleared by
            // LOADED, CANCELLED, ERROR or FILE_NOT_FOUND.
            if (fileName.equals(this.loadingFileName)) { return; }
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.belnotix.app.extra.FILENAME", fileName);
            this.loadingFileName = fileName;
            startService(intent);
            // A load started here for the deferred name clears that name, so a later save result
            // does not start the same load again.
            if (fileName.equals(this.pendingLoadName)) { this.pendingLoadName = ""; }
        }
    }

    /**
     * An empty or null name changes nothing. A null map removes the entry for that name, and any
     * other map replaces the earlier entry, so each name holds one map.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, before any registration, or when no map is registered under
     * the name.
     */
    public static AudioCacheMap findCache(String fileName) {
        if (fileName != null && fileName.length() > 0 && caches != null) {
            return caches.get(fileName);
        }
        return null;
    }

    /**
     * Makes the map registered for the given file the current one. If none is registered,
     * a fresh map is created, registered and loaded from the file.
     */
    final void switchCache(String fileName, boolean merge) {
        // Example: with nothing registered for "b", a fresh map is registered and loadFile("b")
        // starts. When LOADED for "b" arrives, this method runs again, finds that map and takes
        // the else branch, where merge is skipped because the map is already current.
        AudioCacheMap registeredCache = findCache(fileName);

        if (registeredCache == null) {
            // Not in memory: create a fresh map and load it from the file
            this.cache = new AudioCacheMap(defaultCapacity(), deleteListener);
            this.cache.statusListener = this.cacheStatusListener;
            registerCache(fileName, this.cache);
            loadFile(fileName);
        } else {
            // Registered: use it directly
            registeredCache.deleteListener = deleteListener;
            // Listeners are set again because a registered map may have been created or held
            // elsewhere, or detached in onDestroy.
            registeredCache.statusListener = this.cacheStatusListener;
            // Only merge when explicitly requested
            if (merge && this.cache != null && registeredCache != this.cache) {
                // merge is called on the registered map with the current one as its argument, and
                // then the registered map becomes current.
                registeredCache.merge(this.cache);
            }
            this.cache = registeredCache;
        }

        // Set in both branches, so later saves, SAVE_CACHE and LOAD_CACHE fallbacks and new
        // downloads all refer to this file.
        this.currentFileName = fileName;
    }

    private boolean hasPendingChanges() {
        // True when a status changed after the last confirmed save started. lastSaveTime is set
        // only on a SAVED result for the file in savingFileName. If a save is cancelled or fails,
        // the changes stay pending.
        return this.lastChangeTime > this.lastSaveTime;
    }

    /** Marks a download as pending. */
    private void trackPending(String key) {
        // The set is created on first use. Adding a URI that is already present leaves a single
        // entry, so repeated tracking does not add entries.
        if (this.pendingFiles == null) {
            this.pendingFiles = new android.support.v4.util.ArraySet<String>();
        }
        this.pendingFiles.add(key);
    }

    final boolean isPending(String key) {
        // Returns false for a null key or while no download is tracked, when the set is null.
        return this.pendingFiles != null && key != null && this.pendingFiles.contains(key);
    }

    /** Public method to queue a background download without a custom autoplay intent. */
    public final boolean queueDownload(String fromUri) {
        // Without overwrite or autoplay, an entry already cached with its file on disk is answered
        // with ALREADY_IN_CACHE and nothing is downloaded.
        return startDownload(fromUri, false, false, null);
    }

    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, android.app.PendingIntent autoplayIntent) {
        // A URI that is already pending returns true before the count is raised, so a repeated
        // request does not hold the notification a second time.
        if (this.isPending(fromUri)) {
            return true;
        }
        // The notification is started before it is known whether anything will be downloaded; each
        // early exit below releases it again.
        Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();
        startForegroundNotification(notification);
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only decides whether this cached check is skipped; the downloader is
            // always told OVERWRITE false further down.
            if (!overwrite && this.cache.isCached(fromUri)) {
                // Already cached — check if file still exists on disk
                String existingPath = this.cache.getPath(fromUri);
                File existingFile = new File(existingPath);
                if (existingFile.exists()) {
                    // File present - signal ready, nothing to do
                    this.cache.setStatus(fromUri, CacheItem.CacheStatus.READY);

                    // Callers receive ALREADY_IN_CACHE here instead of DOWNLOADED. Nothing is
                    // tracked, so the count and the notification started above are released.
                    this.broadcastAlreadyCached(fromUri, existingPath);
                    // The release here follows the same pattern as every terminal result:
                    // decrement, clamp at zero, save if changed, stop the foreground.
                    this.activeDownloads--;
                    if (this.activeDownloads <= 0) {
                        this.activeDownloads = 0;
                        this.saveIfChanged();
                        this.stopForeground(true);
                    }
                    return true;
                }
                // File missing on disk - re-download below
            }
            // Without a network the request falls through to the release block below and the
            // method returns false, leaving the entry's status unchanged.
            if (NetworkChecker.isAvailable()) {
                // Setting QUEUED goes through the status listener, which stamps lastChangeTime and
                // broadcasts STATUS_CHANGE before the download starts.
                this.cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File destinationDirectory = new File(this.cache.getDirectory());
                destinationDirectory.mkdirs();
                // The generated path is stored on the entry and read back for TO_PATH, so the
                // downloader writes to the same path the map records.
                String destinationPath = this.cache.generatePath(fromUri);
                this.cache.setPath(fromUri, destinationPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.belnotix.app.extra.FROM_URI", fromUri);
                intent.putExtra("com.belnotix.app.extra.TO_PATH", this.cache.getPath(fromUri));
                intent.putExtra("com.belnotix.app.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.belnotix.app.extra.AUTOPLAY", autoplay);
                // The receiver compares this name with currentFileName when results arrive. If the
                // service has switched files by then, the result is passed on to AudioCacheUpdater
                // for this file.
                intent.putExtra("com.belnotix.app.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                intent.putExtra("com.belnotix.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.belnotix.app.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.belnotix.app.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // text/html is the only type sent in the downloader's unacceptable list.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.belnotix.app.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // Track this download until its result arrives
                this.trackPending(fromUri);
                return true;
            }
        }
        // Nothing was queued, so the count and the notification started above are released.
        this.activeDownloads--;
        if (this.activeDownloads <= 0) {
            this.activeDownloads = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
        return false;
    }

    public final boolean deleteCached(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // Returns false when the item is not marked cached. An entry with an empty path returns
            // true without any change.
            if (this.cache.isCached(fromUri)) {
                // The map and path are captured so the callback updates the map the delete started
                // on, even if cache has been switched before the result arrives.
                final AudioCacheMap map = this.cache;
                final String path = this.cache.getPath(fromUri);
                if (path != null && path.length() > 0) {
                    File targetFile = new File(path);
                    if (targetFile.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // The entry is kept and only marked not cached with status
                                    // READY, so later lookups still find the key.
                                    map.setCached(fromUri, false);
                                    map.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        // The result is delivered to the listener above, which updates the map and
                        // sends DELETED or an ERROR built from the path.
                        deleteTask.execute(path);
                    } else {
                        // File already gone - update metadata immediately
                        cache.setCached(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * These accessors return empty or false defaults when cache is null, as it is after onDestroy,
     * instead of throwing.
     */
    public final String getCacheDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    public final CacheItem getItem(final String key) {
        return this.cache != null ? this.cache.getItem(key) : CacheItem.empty();
    }

    /**
     * Delegates to contains rather than isCached, so it checks the presence of the key, not the
     * cached flag or the file on disk.
     */
    public final boolean isReady(final String key) {
        return this.cache != null && this.cache.contains(key);
    }

    public final boolean isCached(final String key) {
        return this.cache != null && this.cache.isCached(key);
    }

    /**
     * Pinning is stored as the map's cached flag, the same flag that downloads set and deletes
     * clear.
     */
    public final void setPinned(final String key, final boolean pinned) {
        if (this.cache != null) {
            this.cache.setCached(key, pinned);
        }
    }

    public final void setItemSize(final String key, final int size) {
        if (this.cache != null) {
            this.cache.setSize(key, size);
        }
    }

    public final void setItemStatus(final String key, final CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }

    public final void setItemSizeAndStatus(final String key, final int size, final CacheItem.CacheStatus status) {
        if (this.cache != null) {
            this.cache.setSizeAndStatus(key, size, status);
        }
    }

    public final String getItemPath(final String key) {
        return this.cache != null ? this.cache.getPath(key) : "";
    }

    public final String getItemName(final String key) {
        return this.cache != null ? this.cache.getName(key) : "";
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so results from services still running after this point are not
        // delivered to this instance.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing the names keeps them from blocking a save or load if the service is created
            // again.
            this.savingFileName = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // This save runs after the saver receiver is gone, so its SAVED result is not observed and
        // lastSaveTime is not updated by it.
        this.saveIfChanged();

        if (this.cache != null) {
            // A map that is still registered in the static caches stays reachable after the
            // service ends, so its listeners are detached to stop it calling into this instance.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        // With cache null, the public accessors return their empty defaults.
        this.cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this same instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again
        // after all clients have unbound.
        return true;
    }

    /**
     * This and the following broadcasts use CATEGORY_DEFAULT; the FileDownloader handler, for
     * example, sends the same DOWNLOADED action built there.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belnotix.app.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belnotix.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.belnotix.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A separate action lets listeners tell an existing file from a fresh download; it still
     * carries the URI and path.
     */
    private void broadcastAlreadyCached(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belnotix.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belnotix.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.belnotix.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belnotix.app.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belnotix.app.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the FILENAME extra tells listeners which
     * file it was.
     */
    final void broadcastCancelled(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belnotix.app.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belnotix.app.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Called from the delete listener and from deleteCached's callback, with the key and the
     * deleted path.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belnotix.app.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belnotix.app.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.belnotix.app.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries an empty FILE and no message, so listeners learn only that something failed.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belnotix.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belnotix.app.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /** Broadcast an error with a message string. */
    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.belnotix.app.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.belnotix.app.extra.ERROR_MESSAGE", errorMessage);
        broadcastIntent.putExtra("com.belnotix.app.extra.FILE", fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Results for URIs outside the current map are ignored unless they were stamped with the
     * current cache file name. DOWNLOADED for another file is passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Check if this broadcast is from the current file's download
            String audioCacheFileName = intent.getStringExtra("com.belnotix.app.extra.AUDIO_CACHE_FILENAME");
            // A missing AUDIO_CACHE_FILENAME counts as not current, so such a result is handled
            // only when the current map contains the URI.
            boolean isCurrentFile = (audioCacheFileName != null && audioCacheFileName.equals(currentFileName));

            if ("com.belnotix.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.belnotix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.contains(fromUri))) {
                    String toPath = intent.getStringExtra("com.belnotix.app.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Tracking here does not raise activeDownloads. A later terminal result may
                    // decrement for it, and the clamp at zero keeps the count from going negative.
                    AudioCacheService.this.trackPending(fromUri);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belnotix.app.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belnotix.app.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.belnotix.app.extra.TO_PATH", toPath);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // DOWNLOADING is handled without a return above, so this check still runs, but the two
            // actions never match together.
            if ("com.belnotix.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belnotix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.belnotix.app.extra.TO_PATH");
                        // The cached flag is set before the status, so a listener reacting to
                        // DOWNLOADED already sees the entry as cached.
                        AudioCacheService.this.cache.setCached(fromUri, true);
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.belnotix.app.extra.AUTOPLAY", false)) {
                            android.app.PendingIntent pendingIntent = intent.getParcelableExtra("com.belnotix.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                // A PendingIntent cancelled by its creator is skipped; the
                                // download is still recorded and reported.
                                try { pendingIntent.send(); } catch (android.app.PendingIntent.CanceledException ignored) {}
                            }
                        }

                        // Must be read before the URI is removed from pendingFiles below, or
                        // isPending would always be false and the count would never be released.
                        boolean isTracked = isCurrentFile || AudioCacheService.this.isPending(fromUri);
                        if (AudioCacheService.this.pendingFiles != null) {
                            AudioCacheService.this.pendingFiles.remove(fromUri);
                            if (AudioCacheService.this.pendingFiles.isEmpty()) { AudioCacheService.this.pendingFiles = null; }
                        }
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);

                        if (isTracked) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // When the name is not current but the current map also has the URI, both this
                    // block and the one above run.
                    if (!isCurrentFile) {
                        // Record the download in the cache file it belongs to
                        String toPath =
                            intent.getStringExtra("com.belnotix.app.extra.TO_PATH");
                        // All three values must be non-empty, because the updater needs the file,
                        // key and path to record the download.
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                "com.belnotix.app.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class );
                            // Every downloader extra is copied first, including AUTOPLAY and
                            // AUTOPLAY_INTENT, and then the file, key and path are set explicitly.
                            updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.belnotix.app.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updateIntent.putExtra("com.belnotix.app.extra.KEY", fromUri);
                            updateIntent.putExtra("com.belnotix.app.extra.PATH", toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(
                                    AudioCacheService.this, updateIntent);
                        }
                    }
                }
                return;
            }
            if ("com.belnotix.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.belnotix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.belnotix.app.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.belnotix.app.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.belnotix.app.extra.TO_PATH");
                        String filename = "";
                        if (toPath != null) {
                            // Example: "/data/cache/track1.mp3" gives "track1.mp3". A backslash is
                            // searched only when there is no forward slash, and a path with
                            // neither is shown whole.
                            int slashIdx = toPath.lastIndexOf('/');
                            if (slashIdx < 0) slashIdx = toPath.lastIndexOf('\\');
                            filename = (slashIdx >= 0) ? toPath.substring(slashIdx + 1) : toPath;
                        }
                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Reuses the foreground notification id, so this replaces the notification
                        // shown by startForeground.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            if ("com.belnotix.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.belnotix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(fromUri)) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // The status changes for any accepted URI, but the count is released only
                        // for the current file or a URI still pending.
                        if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingFiles != null) {
                                AudioCacheService.this.pendingFiles.remove(fromUri);
                                if (AudioCacheService.this.pendingFiles.isEmpty()) { AudioCacheService.this.pendingFiles = null; }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if ("com.belnotix.app.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.belnotix.app.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || AudioCacheService.this.cache.contains(fromUri)) {
                        AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errorMessage = intent.getStringExtra("com.belnotix.app.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // This variant carries the downloader's message but no FILE extra;
                            // broadcastError is used when no message came.
                            AudioCacheService.this.broadcastManager.sendBroadcast(new Intent()
                                    .setAction("com.belnotix.app.AudioCache.broadcast.ERROR")
                                    .addCategory(Intent.CATEGORY_DEFAULT)
                                    .putExtra("com.belnotix.app.extra.ERROR_MESSAGE", errorMessage));
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                        if (isCurrentFile || AudioCacheService.this.isPending(fromUri)) {
                            if (AudioCacheService.this.pendingFiles != null) {
                                AudioCacheService.this.pendingFiles.remove(fromUri);
                                if (AudioCacheService.this.pendingFiles.isEmpty()) { AudioCacheService.this.pendingFiles = null; }
                            }
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a result for the name in savingFileName is handled; results for any other file are
     * ignored, and the deferred load is then not started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnotix.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.belnotix.app.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // A change made while the save ran stays pending, so the next save writes it.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.belnotix.app.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.belnotix.app.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared after the SAVED broadcast, so the next saveFile for this name is no
                    // longer dropped.
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.belnotix.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.belnotix.app.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.savingFileName = "";
                    // A deferred load runs after a cancelled save too, without waiting for a
                    // successful one.
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            } else if ("com.belnotix.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.belnotix.app.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingFileName)) {
                    // lastSaveTime is not moved here, so the changes stay pending for the next
                    // conditional save.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingLoadName != null && AudioCacheService.this.pendingLoadName.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.pendingLoadName);
                        AudioCacheService.this.pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded in another cache file; only keys still
     * pending affect the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnotix.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.belnotix.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.belnotix.app.extra.PATH");
                    // Start autoplay if requested
                    if (intent.getBooleanExtra("com.belnotix.app.extra.AUTOPLAY", false)) {
                        android.app.PendingIntent pendingIntent = intent.getParcelableExtra("com.belnotix.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try { pendingIntent.send(); } catch (android.app.PendingIntent.CanceledException ignored) {}
                        }
                    }
                    // DOWNLOADED is broadcast either way; only a pending key also leaves
                    // pendingFiles and releases the count.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingFiles != null) {
                            AudioCacheService.this.pendingFiles.remove(key);
                            if (AudioCacheService.this.pendingFiles.isEmpty()) { AudioCacheService.this.pendingFiles = null; }
                        }
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.belnotix.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.belnotix.app.extra.KEY");
                // A cancelled update for a key that is not pending changes nothing and sends no
                // broadcast.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingFiles != null) {
                        AudioCacheService.this.pendingFiles.remove(key);
                        if (AudioCacheService.this.pendingFiles.isEmpty()) { AudioCacheService.this.pendingFiles = null; }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            } else if ("com.belnotix.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.belnotix.app.extra.KEY");
                // Errors are handled the same way as cancellations: the pending key is released,
                // and no broadcast is sent.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingFiles != null) {
                        AudioCacheService.this.pendingFiles.remove(key);
                        if (AudioCacheService.this.pendingFiles.isEmpty()) { AudioCacheService.this.pendingFiles = null; }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Plain loads are accepted only for loadingFileName. Results flagged MERGE_AND_DELETE are
     * handled apart and never clear loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belnotix.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.belnotix.app.extra.FILENAME");
                // With this flag the named file's map is folded into the current one and the file
                // is deleted, instead of the loaded map becoming current.
                boolean mergeAndDelete = intent.getBooleanExtra("com.belnotix.app.extra.MERGE_AND_DELETE", false);
                if (fileName != null && fileName.length() > 0) {
                    if (mergeAndDelete) {
                        boolean deleted = false;
                        // The current file is never merged into itself or deleted, and nothing
                        // happens when no map is registered under the name.
                        if (!fileName.equals(AudioCacheService.this.currentFileName)) {
                            AudioCacheMap deletedMap = AudioCacheService.findCache(fileName);
                            if (deletedMap != null) {
                                deletedMap.deleteListener = AudioCacheService.this.deleteListener;
                                deletedMap.statusListener = AudioCacheService.this.cacheStatusListener;
                                if (deletedMap != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    // Example: current "a", flagged LOADED for "b". The map for
                                    // "b" merges the map for "a", becomes current and is
                                    // registered under "a"; then file "b" is deleted, flagged not
                                    // found and unregistered.
                                    deletedMap.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = deletedMap;
                                // An empty currentFileName makes this registration a no-op,
                                // because registerCache ignores empty names.
                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                // Delete the merged file from disk
                                File deletedFile = AudioCacheService.this.getFileStreamPath(fileName);
                                String deletedPath = deletedFile.getAbsolutePath();
                                if (deletedFile.exists()) {
                                    // The delete result is not used; the map has already been
                                    // merged and re-registered whatever the outcome.
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    });
                                    deleteTask.execute(deletedPath);
                                }
                                // Remember that this file is no longer in the cache
                                markNotFound(AudioCacheService.this, fileName);
                                if (caches != null) {
                                    caches.remove(fileName);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping the change time makes the next conditional save write the
                            // merged map to currentFileName.
                            lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.loadingFileName)) {
                        // Only the load this service started replaces the map. Results for any
                        // other file name are ignored here.
                        AudioCacheService.this.switchCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.pendingLoadName)) {
                            AudioCacheService.this.pendingLoadName = "";
                        }
                        // Marked changed so the switched or merged map is saved on the next
                        // conditional save.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fileName);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.belnotix.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.belnotix.app.extra.FILENAME");
                // Only the load this service started is reported as cancelled and frees its name.
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.belnotix.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.belnotix.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belnotix.app.extra.MERGE_AND_DELETE", false);
                // With the merge flag only the not-found mark is written; markNotFound ignores a
                // null or empty name, and loadingFileName is left unchanged.
                if (mergeAndDelete) {
                    // Just remember that this file is no longer in the cache
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.belnotix.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.belnotix.app.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.belnotix.app.extra.MERGE_AND_DELETE", false);
                // Errors on merge loads are ignored completely; a plain load failure broadcasts
                // ERROR and frees the name.
                if (!mergeAndDelete && fileName != null && fileName.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }
}
