/*
 * On the IntentService worker thread, parses one saved cache file into a fresh map. It registers
 * the map only when the read finished uncancelled, then broadcasts the outcome.
 */
package com.belnotix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME into a new map and registers it with AudioCacheService before it
 * reports LOADED; otherwise FILE_NOT_FOUND, ERROR or CANCELLED. Each result echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String EXTRA_MERGE_AND_DELETE = "com.belnotix.app.extra.MERGE_AND_DELETE";

    /**
     * Set by onDestroy and checked once, after the whole file is read, so a stop during the read
     * turns LOADED into CANCELLED and the map is dropped.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // read() puts entries straight into the map, so this capacity is not enforced while
        // loading. With no delete listener, later evictions go unreported.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        String result;
        try (InputStream in = openFileInput(fileName)) {
            map.read(in);
            result = cancelled ? "CANCELLED" : "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        if ("LOADED".equals(result))
            AudioCacheService.registerCache(fileName, map);
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.belnotix.app.AudioCacheLoader.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName)
                        .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }
}
