/*
 * Runs the audio cache service end to end under Robolectric, against a loopback HttpServer that
 * sends 100,000-byte bodies: a 404 for paths containing "missing", an HTML type for paths
 * containing "page", and, for "slow" paths, a pause after the first half until the release latch
 * opens. Each test sends action intents through Host, which also runs any service those intents
 * start and collects the cache broadcasts. It then waits for a broadcast or a status and checks
 * the cache map, the files on disk and the broadcast extras. The service built in setUp is the
 * instance every later intent reaches, because Host keeps one instance per class.
 */
package com.belnotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key the cache service and its helpers read or write; each test appends
     * the key name to it.
     */
    private static final String EXTRA = "com.belnotix.app.extra.";

    /**
     * Holds "slow" responses after their first 50,000 bytes; tearDown counts it down so no handler
     * thread stays blocked once a test ends.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Host host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port; url() reads the chosen port back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only the status code and content type vary by path, so a 404 or an HTML reply still
            // carries a full body.
            int code = path.contains("missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A fixed length of 100,000 is declared, so the two 50,000-byte writes make up the
            // whole body and a finished download is exactly that size.
            exchange.sendResponseHeaders(code, 100_000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[50_000]);
                out.flush();
                // The flush above has already sent the first half, so the client can report
                // DOWNLOADING while the rest waits for the latch or for ten seconds.
                if (path.contains("slow"))
                    release.await(10, TimeUnit.SECONDS);
                out.write(new byte[50_000]);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the server thread can still see that it was
                // interrupted.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        // Host listens for each of these names under the broadcast prefix, and get() later finds a
        // broadcast by that last name alone.
        host = new Host("com.belnotix.app.AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "STATUS_CHANGE");
        // START creates the service once; later intents for the same class reach this same
        // instance.
        service = host.start(action("START"));
    }

    @After
    public void tearDown() {
        // Opens the latch before stopping the server, so a handler still holding a slow response
        // can finish.
        release.countDown();
        host.close();
        server.stop(0);
    }

    private Intent action(String name) {
        // The explicit component is what Host uses to choose the service class by name.
        return new Intent("com.belnotix.app.AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent download(String uri) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri);
    }

    private void write(String name, String text) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(host.app.getFileStreamPath(name).toPath()), StandardCharsets.UTF_8);
    }

    /** An item cached at a file that exists, as a finished download leaves it. */
    private File cached(String uri) throws IOException {
        // The parent directory may not exist yet in a fresh cache, hence mkdirs before the write.
        File file = new File(service.cache.generatePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[10]);
        service.cache.setPath(uri, file.getPath());
        service.setPinned(uri, true);
        return file;
    }

    @Test
    public void downloadFillsTheCacheAndShowsProgress() throws Exception {
        String uri = url("song.mp3");
        // Array cell so the anonymous receiver can hand back the last notification text and
        // progress it saw.
        String[] progressText = new String[1];
        IntentFilter progress = new IntentFilter("com.belnotix.app.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reads the download notification at each progress broadcast; the last read is
                // what the assertion checks.
                Notification notification = shadowOf((NotificationManager) host.app.getSystemService(
                        Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
                progressText[0] = notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " "
                        + notification.extras.getInt(Notification.EXTRA_PROGRESS);
            }
        }, progress);
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(uri).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        host.awaitBroadcast("DOWNLOADED");

        assertNotNull(host.get("DOWNLOADING"));
        String path = host.get("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(uri, host.get("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(service.getItemPath(uri), path);
        assertEquals(100_000, new File(path).length());
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        // The last progress broadcast found the notification showing the item's name and a
        // progress of 100,000, the whole body length.
        assertEquals(service.getItemName(uri) + " 100000", progressText[0]);
        // The autoplay intent is expected as the first broadcast the shadow application records;
        // cache broadcasts go through LocalBroadcastManager instead.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void secondDownloadFindsTheFileInTheCache() throws Exception {
        String uri = url("song.mp3");
        File file = cached(uri);
        host.start(download(uri));
        host.awaitBroadcast("ALREADY_IN_CACHE");
        // The hit reports the existing file's path, and the item stays READY rather than being
        // downloaded again.
        assertEquals(file.getPath(), host.get("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
        // A cache hit starts no downloader service.
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A download that queues nothing also takes its notification down.
        host.start(action("DOWNLOAD"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void rejectedTypeAndHttpErrorLeaveNoFile() throws Exception {
        // page.mp3 returns 200 with an HTML type, missing.mp3 returns the audio type with a 404;
        // each must end in ERROR.
        for (String uri : new String[] {url("page.mp3"), url("missing.mp3")}) {
            // Cleared each round so get("ERROR") finds this round's broadcast, not the one before.
            host.received.clear();
            host.start(download(uri));
            host.awaitBroadcast("ERROR");
            // The message names the rejected content type or the HTTP code, whichever caused the
            // failure.
            assertTrue(host.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains(uri.contains("page") ? "text/html" : "404"));
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertFalse(service.isCached(uri));
        }
    }

    @Test
    public void downloadStoppedPartWayIsCancelled() throws Exception {
        String uri = url("slow.mp3");
        host.start(download(uri));
        // Waits until the first half has arrived, then destroys the running FileDownloader and
        // releases the rest; the item must end CANCELLED with no partial file left behind.
        host.awaitBroadcast("DOWNLOADING");
        host.stop(FileDownloader.class);
        release.countDown();
        host.await(() -> service.getItem(uri).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(service.getItemPath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = url("song.mp3");
        File file = cached(uri);
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        host.awaitBroadcast("DELETED");
        assertEquals(file.getPath(), host.get("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteOfAFileAlreadyGoneOnlyUncaches() throws Exception {
        String uri = url("song.mp3");
        // Removes the file but keeps the cache entry; assertTrue confirms the file existed to be
        // deleted.
        assertTrue(cached(uri).delete());
        host.start(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
        // No broadcast is awaited because none is expected: the item is uncached but stays READY,
        // and no DELETED is sent.
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);
        assertNull(host.get("DELETED"));
    }

    @Test
    public void saveCacheWritesTheMap() throws Exception {
        service.setItemSizeAndStatus("http://host/a.mp3", 42, CacheItem.CacheStatus.QUEUED);
        host.start(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "main.cache"));
        host.awaitBroadcast("SAVED");
        assertEquals("main.cache", host.get("SAVED").getStringExtra(EXTRA + "FILENAME"));
        // Each saved line holds URI, path, size, status and pinned flag, separated by tabs; the
        // path is empty here because none was set.
        assertTrue(read("main.cache").startsWith("http://host/a.mp3\t\t42\tQUEUED\tfalse"));
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedCache() throws Exception {
        Intent save = action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "main.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.start(save);
        // The cache has no changes yet, so a save asked for only on change starts no further
        // service.
        assertNull(shadowOf(host.app).getNextStartedService());

        service.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.QUEUED);
        host.start(save);
        // A change made while the save runs is still pending after it.
        Thread.sleep(5);
        service.setItemStatus("http://host/a.mp3", CacheItem.CacheStatus.DOWNLOADING);
        host.awaitBroadcast("SAVED");
        host.received.clear();
        // The change made during the first save is still pending, so this save runs and writes
        // again.
        host.start(save);
        host.awaitBroadcast("SAVED");
        host.start(save);
        // With nothing pending any more, the last request starts nothing.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void loadCacheBringsTheItemsBackAndSwitches() throws Exception {
        // Same tab-separated layout the save writes: URI, path, size, status, pinned.
        write("other.cache", "http://host/b.mp3\t/music/b.mp3\t7\tDOWNLOADED\ttrue\n");
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"));
        host.awaitBroadcast("LOADED");
        // A successful load also makes the loaded file the current cache.
        assertEquals("other.cache", service.currentFileName);
        assertTrue(service.isCached("http://host/b.mp3"));
        assertEquals("/music/b.mp3", service.getItemPath("http://host/b.mp3"));

        // The same file loads again once the first load has ended.
        host.received.clear();
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "other.cache"));
        // Clearing received first makes this wait for a second LOADED instead of matching the
        // first.
        host.awaitBroadcast("LOADED");
    }

    @Test
    public void loadOfAMissingCacheFileIsAnError() throws Exception {
        host.start(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "none.cache"));
        host.awaitBroadcast("ERROR");
        // A failed load leaves no current cache file name.
        assertEquals("", service.currentFileName);
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCache() throws Exception {
        // An item already in the current cache, to show that the merge keeps it.
        service.setItemStatus("http://host/new.mp3", CacheItem.CacheStatus.QUEUED);
        write("old.cache", "http://host/old.mp3\t/music/old.mp3\t7\tDOWNLOADED\ttrue\n");
        // Starts the loader directly: MERGE_AND_DELETE folds old.cache into the current map, drops
        // its registration and removes its file.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.awaitBroadcast("LOADED");
        assertTrue(service.isCached("http://host/old.mp3"));
        assertTrue(service.isReady("http://host/new.mp3"));
        assertNull(AudioCacheService.findCache("old.cache"));
        // The file is waited for separately because LOADED may arrive before the file has been
        // removed.
        host.await(() -> !host.app.getFileStreamPath("old.cache").exists());
    }

    @Test
    public void downloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        AudioCacheMap first = new AudioCacheMap(10, null);
        AudioCacheService.registerCache("first.cache", first);
        AudioCacheService.registerCache("second.cache", new AudioCacheMap(10, null));
        // first.cache is current when the download starts and second.cache when it ends, so the
        // result must go to the cache the download began in.
        service.switchCache("first.cache", false);
        String uri = url("song.mp3");
        host.start(download(uri));
        service.switchCache("second.cache", false);
        host.awaitBroadcast("DOWNLOADED");

        assertTrue(first.isCached(uri));
        // The finished item is written into first.cache's own file, with a recorded size of 0
        // here.
        assertTrue(read("first.cache").contains(uri + "\t" + first.getPath(uri) + "\t0\tDOWNLOADED\ttrue"));
        assertFalse(service.isReady(uri));
        // Sets both static entries back to null so later tests don't find these maps.
        AudioCacheService.registerCache("first.cache", null);
        AudioCacheService.registerCache("second.cache", null);
    }

    @Test
    public void boundClientUsesTheApi() {
        // onBind returns a ServiceBinder whose service is the cache service itself, used here
        // through its AudioCacheApi type.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent(host.app, AudioCacheService.class))).getService();
        assertSame(service, api);
        api.setItemSizeAndStatus("http://host/c.mp3", 9, CacheItem.CacheStatus.DOWNLOADING);
        api.setPinned("http://host/c.mp3", true);
        assertTrue(api.isCached("http://host/c.mp3"));
        assertEquals(9, api.getItem("http://host/c.mp3").size);
        // STATUS_CHANGE arrives through the main looper, so the looper is run before the broadcast
        // is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent change = host.get("STATUS_CHANGE");
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/c.mp3", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void fullCacheEvictsItsOldestUnpinnedItems() throws Exception {
        // In this trace the third unpinned-or-pinned entry is what triggers eviction: pinned.mp3,
        // oldest.mp3, then next.mp3 brings DELETED for oldest.mp3, the oldest unpinned item.
        AudioCacheService.registerCache("small.cache", new AudioCacheMap(2, null));
        service.switchCache("small.cache", false);
        cached("http://host/pinned.mp3");
        File oldest = new File(service.cache.generatePath("http://host/oldest.mp3"));
        Files.write(oldest.toPath(), new byte[1]);
        service.cache.setPath("http://host/oldest.mp3", oldest.getPath());
        // A directory holding a file can't be removed with File.delete, so evicting next.mp3
        // fails.
        File undeletable = new File(service.cache.getDirectory(), "undeletable");
        new File(undeletable, "inside").mkdirs();
        service.cache.setPath("http://host/next.mp3", undeletable.getPath());
        host.awaitBroadcast("DELETED");

        assertEquals("http://host/oldest.mp3", host.get("DELETED").getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(oldest.exists());
        assertTrue(service.isCached("http://host/pinned.mp3"));
        // Another entry forces next.mp3 out, and deleting its non-empty directory brings ERROR
        // with the unable_to_delete_file message.
        service.cache.setPath("http://host/last.mp3", "");
        host.awaitBroadcast("ERROR");
        assertEquals(host.app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                host.get("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        AudioCacheService.registerCache("small.cache", null);
    }
}
