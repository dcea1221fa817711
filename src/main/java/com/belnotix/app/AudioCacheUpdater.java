/*
 * Marks one key as downloaded, pinned and stored at PATH in a cache map, then writes the whole map
 * back to its file. An open map from AudioCacheService.findCache is changed in place; otherwise
 * the file is read into a temporary map first.
 */
package com.belnotix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which need not
 * be the current one, and reports SAVED, ERROR or CANCELLED, echoing the extras of its intent.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.belnotix.app.extra.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are ignored with no broadcast.
        if (intent == null || !"com.belnotix.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        String fileName = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                // A temporary map with no delete listener, so files of records evicted when
                // setPath adds the key are deleted with no report.
                map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                }
            }
            // Checked once, after any read and before the changes.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                map.setPath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
                // Cached also pins the item, so eviction skips it from now on.
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    map.write(out);
                }
                result = "SAVED";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.belnotix.app.AudioCacheUpdater.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtras(intent));
    }
}
