/*
 * Handles one download per intent on the IntentService worker thread. It checks the HTTP status
 * and content type, broadcasts DOWNLOADING, then streams the body in 64 KiB reads with a PROGRESS
 * broadcast after each write. It reports DOWNLOADED, CANCELLED or ERROR.
 */
package com.belnotix.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP(S) to TO_PATH and reports through local broadcasts, each carrying
 * back the extras of its intent. A failed or stopped download leaves no partial file.
 */
public class FileDownloader extends IntentService {

    private static final String BROADCAST_PREFIX = "com.belnotix.app.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "com.belnotix.app.extra.";

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onDestroy and checked before each read; a read already in progress finishes first.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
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
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Codes below 400 go on to the type check and the download.
            if (code >= 400)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, lowercased and without parameters: Audio/MPEG;
            // charset=x is checked as audio/mpeg, so list entries must be lowercase to match. A
            // missing type or list skips the check.
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
                throw new IOException("Unacceptable MIME type " + type);
            broadcastManager.sendBroadcast(result(intent, "DOWNLOADING"));
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // The result of mkdirs is not checked; if the directory is still missing, opening the
            // file throws and the download ends in ERROR.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    broadcastManager.sendBroadcast(result(intent, "PROGRESS")
                            .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes)
                            .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
                }
            }
            // The partial file is removed before reporting.
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(result(intent, "CANCELLED"));
            } else {
                broadcastManager.sendBroadcast(result(intent, "DOWNLOADED"));
            }
        } catch (IOException e) {
            // This also runs when the failure came before the file was opened; deleting a missing
            // file just returns false.
            file.delete();
            broadcastManager.sendBroadcast(result(intent, "ERROR")
                    .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.toString()));
        } finally {
            // Runs on every path, errors included.
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Copies all extras of the request into a broadcast named by the prefix and the result.
     */
    private static Intent result(Intent intent, String name) {
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent);
    }
}
