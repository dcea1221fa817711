/*
 * On the IntentService worker thread, and in the foreground from onCreate on, it finds the open
 * map for the file name through AudioCacheService.findCache. It writes that map over the private
 * file, then broadcasts the outcome.
 */
package com.belnotix.app;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files, and reports SAVED,
 * ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    static final String EXTRA_FILENAME = "com.belnotix.app.extra.FILENAME";

    /**
     * Set by onDestroy and checked only before writing, so a stop during the write still ends as
     * SAVED or ERROR.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    /** Started with startForegroundService, so it goes to the foreground as AudioCacheService does. */
    static void startForegroundNotification(android.app.Service service) {
        // A minimal notification on the audio_cache channel; startForeground gets it under
        // R.id.audio_download_notification, and AudioCacheUpdater uses the same id through this
        // method.
        Notification notification = new NotificationCompat.Builder(service.getApplicationContext(), "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        service.startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundNotification(this);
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
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        // ERROR stands unless a write completes, covering both a missing map and a failed write.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            // MODE_PRIVATE replaces the file's previous contents.
            try (OutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE)) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.belnotix.app.AudioCacheSaver.broadcast." + result)
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA_FILENAME, fileName));
    }
}
