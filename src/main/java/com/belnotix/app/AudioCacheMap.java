/*
 * Records live in a LinkedHashMap guarded by the instance lock. A setter on an unknown key creates
 * the record, which can evict. Eviction walks from the oldest entry, skips cached items and the
 * new key, and removes the rest until the size fits, deleting each file and telling the delete
 * listener. Status changes also go to the status listener. write and read share one line format,
 * so a written map reads back into a new one.
 */
package com.belnotix.app;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cache's items by URI, oldest first. Past its capacity it drops its oldest items that are not
 * pinned and deletes their files. A cache file holds one item a line:
 * uri TAB path TAB size TAB status TAB cached.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String message, boolean success);
    }

    /**
     * With capacity 0, every setter that adds a record evicts all other unpinned records, so this
     * map keeps at most one unpinned item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int capacity;
    /**
     * Insertion order: updating an existing key does not move it, so the oldest is the first one
     * added.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return contains(key) && items.get(key).cached;
    }

    /**
     * An unknown key yields a new empty item that is not stored, so changes to it do not reach the
     * map; a known key yields the live record.
     */
    public synchronized CacheItem getItem(String key) {
        return contains(key) ? items.get(key) : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getName(String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
    }

    /**
     * The listener runs after the lock is released, so other threads are not blocked on this map
     * while it runs.
     */
    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setSizeAndStatus(String key, int size, CacheItem.CacheStatus status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A file in the cache directory named after the URI, keeping its extension. */
    public String generatePath(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot).replaceAll("[^.A-Za-z0-9]", "") : "";
        // A name-based UUID of the URI's UTF-8 bytes, so the same URI always yields the same path.
        return new File(getDirectory(), UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)) + extension).getPath();
    }

    /** Adds the other map's items that this one lacks. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies the other map under its lock, then adds under this lock, never holding both at
        // once; the CacheItem objects themselves end up shared by both maps.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
        evict(null);
    }

    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.size + "\t" + item.status + "\t" + item.cached + "\n");
        }
        // Flushed but not closed; the caller owns and closes the stream.
        writer.flush();
    }

    public synchronized void read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            String[] fields = line.split("\t");
            // Blank lines are skipped; a short line throws, leaving the lines read before it in
            // the map. Fields past the fifth are ignored.
            if (fields.length < 5) {
                if (line.trim().isEmpty()) continue;
                throw new IOException("Bad cache line: " + line);
            }
            CacheItem item = new CacheItem();
            item.path = fields[1];
            try {
                item.size = Integer.parseInt(fields[2]);
                item.status = CacheItem.CacheStatus.valueOf(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Bad cache line: " + line, e);
            }
            item.cached = Boolean.parseBoolean(fields[4]);
            items.put(fields[0], item);
        }
    }

    /**
     * Callers hold the lock; a missing key gets a new record, which may evict others.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            evict(key);
        }
        return item;
    }

    /** Drops the oldest unpinned items but the one just added past capacity, deleting their files. */
    private synchronized void evict(String added) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Example: with capacity 2, A cached, B and C unpinned and D just added, A is skipped, B
        // and C are removed and D stays. The loop also stops at the end, still over capacity, when
        // only pinned items remain.
        while (items.size() > capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.cached || entry.getKey().equals(added)) continue;
            iterator.remove();
            File file = new File(item.path);
            // Success also when there was no path or no file to delete; the listener runs while
            // this lock is held.
            boolean success = item.path.isEmpty() || !file.exists() || file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDelete(entry.getKey(), item.path, success);
            }
        }
    }
}
