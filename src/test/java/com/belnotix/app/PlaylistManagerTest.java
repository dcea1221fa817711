/*
 * Drives PlaylistManager through Host: run clears the received list, starts the manager with an
 * intent, waits for the first broadcast and returns it. Playlist files sit in the app's private
 * files, with an id on the first line and one track per line after it, as file, then optionally
 * title, description and track type, separated by '|'. Tests check each reply's action and STATUS
 * extra, the current playlist that AudioService shares, and the status the manager records in its
 * preferences. setUp resets both static playlist fields because they outlive a test.
 */
package com.belnotix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's extra keys; tests append the key name.
     */
    private static final String EXTRA = "com.belnotix.app.PlaylistManager.extra.";
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private Host host;

    @Before
    public void setUp() {
        PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        // Host listens for these five broadcast names under the manager's broadcast prefix.
        host = new Host(PlaylistManager.ACTION_PREFIX + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void write(String name, String text) throws IOException {
        try (FileOutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Intent intent(String action) {
        return new Intent(PlaylistManager.ACTION_PREFIX + "action." + action,
                null, host.app, PlaylistManager.class);
    }

    private Intent expandIntent() {
        // The four resource arrays form the catalogue that expand looks each track's file up in.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.catalogue_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.catalogue_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalogue_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.catalogue_track_types);
    }

    /** Starts the manager with the intent and returns the first broadcast that follows. */
    private Intent run(Intent intent) throws InterruptedException {
        // Cleared first so get(0) is the reply to this intent and not an earlier one.
        host.received.clear();
        host.start(intent);
        host.await(() -> !host.received.isEmpty());
        return host.received.get(0);
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private Intent load(String name) throws InterruptedException {
        return run(PlaylistManager.createLoadIntent(host.app, name));
    }

    @Test
    public void loadsAPlaylistFile() throws Exception {
        // Two tracks: morning.mp3 has only a file, news.mp3 has title, description and track type
        // 2.
        write("list.txt", "mix-1\nmorning.mp3\nnews.mp3|My news|Read aloud|2\n");
        Intent loaded = load("list.txt");

        assertEquals(PlaylistManager.ACTION_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("list.txt", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("mix-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // Loading makes the same Playlist object current for both the manager and AudioService.
        assertSame(playlist, AudioService.playlist);
        assertEquals(2, playlist.tracks.size());
        Playlist.Track news = playlist.tracks.get(1);
        assertEquals("My news", news.title);
        assertEquals("Read aloud", news.description);
        // Track type 2 maps to the track_type_2 drawable.
        assertEquals(R.drawable.track_type_2, news.trackTypeImageResId);
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.getStatus(host.app));
    }

    @Test
    public void loadReportsMissingAndUnnamedFiles() throws Exception {
        Intent missing = load("none.txt");
        assertEquals(PlaylistManager.ACTION_PLAYLIST_NOT_LOADED, missing.getAction());
        // A missing file is reported as NOT_LOADED with NOT_FOUND, not as an error.
        assertEquals("NOT_FOUND", status(missing));

        Intent unnamed = load("");
        // An empty name is an error instead, and no playlist becomes current.
        assertEquals(PlaylistManager.ACTION_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", status(unnamed));
        assertNull(PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void ageRuleKeepsADayOldFileAndRejectsOlderOrFutureOnes() throws Exception {
        write("list.txt", "mix-1\nmorning.mp3\n");
        // The clock runs on while the service works, so the fresh case keeps a second in hand.
        long now = System.currentTimeMillis();
        String[] expected = {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"};
        // A LOAD with no age extra, as these cases show, accepts a file a day minus a second old
        // but rejects one a day and 1 ms old, or one dated a minute ahead, as STALE.
        long[] modified = {now - DAY + 1000, now - DAY - 1, now + 60_000};
        for (int i = 0; i < modified.length; i++) {
            // setLastModified must succeed, or the case would run against the wrong timestamp.
            assertTrue(host.app.getFileStreamPath("list.txt").setLastModified(modified[i]));
            Intent broadcast = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "list.txt"));
            assertTrue(broadcast.getAction(), broadcast.getAction().endsWith(expected[i]));
            if (i > 0)
                assertEquals("STALE", status(broadcast));
        }
        // createLoadIntent sets a maximum age of 0, which turns the check off.
        assertTrue(host.app.getFileStreamPath("list.txt").setLastModified(now - 400 * DAY));
        assertEquals(PlaylistManager.ACTION_PLAYLIST_LOADED, load("list.txt").getAction());
    }

    @Test
    public void expandFillsTracksFromTheCatalogueAndSaves() throws Exception {
        // news.mp3 and evening.mp3 are in the catalogue; unknown.mp3 isn't, so it keeps its own
        // title "Kept".
        write("list.txt", "mix-1\nnews.mp3\nunknown.mp3|Kept\nevening.mp3\n");
        load("list.txt");
        // SAVE_AFTER_EXPANDING makes the manager also write the expanded list to FILENAME after
        // EXPANDED is sent.
        Intent expanded = run(expandIntent().putExtra(EXTRA + "FILENAME", "expanded.txt")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals(PlaylistManager.ACTION_PLAYLIST_EXPANDED, expanded.getAction());
        assertEquals("mix-1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        Playlist.Track news = playlist.tracks.get(0);
        assertEquals("Daily News", news.title);
        assertEquals("The news of the day in ten minutes", news.description);
        assertEquals(R.drawable.track_type_2, news.trackTypeImageResId);
        assertEquals("Kept", playlist.tracks.get(1).title);
        assertEquals(R.drawable.track_type_3, playlist.tracks.get(2).trackTypeImageResId);
        // run returns only the first broadcast, so the later PLAYLIST_SAVED is waited for here.
        host.awaitBroadcast("PLAYLIST_SAVED");

        // Reloading the saved file shows the catalogue title and type were written out, not only
        // held in memory.
        load("expanded.txt");
        Playlist reloaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Evening Talk", reloaded.tracks.get(2).title);
        assertEquals(R.drawable.track_type_3, reloaded.tracks.get(2).trackTypeImageResId);
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() throws Exception {
        // setUp left no current playlist, so there is nothing to expand.
        Intent error = run(expandIntent());
        assertEquals(PlaylistManager.ACTION_ERROR, error.getAction());
        assertEquals("ERROR_EXPANDING", status(error));
    }

    @Test
    public void savesTheCurrentPlaylistSoThatItLoadsBack() throws Exception {
        write("list.txt", "mix-1\nmorning.mp3|Early|Quiet start|1\nnews.mp3\n");
        load("list.txt");
        Intent saved = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.txt"));
        assertEquals(PlaylistManager.ACTION_PLAYLIST_SAVED, saved.getAction());
        assertEquals("copy.txt", saved.getStringExtra(EXTRA + "FILENAME"));

        // Loading the copy back checks each saved field survives the round trip, including the
        // track type.
        load("copy.txt");
        Playlist copy = PlaylistManager.getCurrentPlaylist();
        assertEquals("mix-1", copy.id);
        Playlist.Track first = copy.tracks.get(0);
        assertEquals("morning.mp3", first.file);
        assertEquals("Early", first.title);
        assertEquals("Quiet start", first.description);
        assertEquals(1, first.trackType);
        assertEquals("news.mp3", copy.tracks.get(1).file);
    }

    @Test
    public void saveWithoutANameOrAPlaylistIsAnError() throws Exception {
        // Without a loaded playlist the save fails even with a file name.
        Intent noPlaylist = run(intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.txt"));
        assertEquals("ERROR_SAVING", status(noPlaylist));

        write("list.txt", "mix-1\nmorning.mp3\n");
        load("list.txt");
        Intent noName = run(intent("SAVE").putExtra(EXTRA + "FILENAME", ""));
        assertEquals(PlaylistManager.ACTION_ERROR, noName.getAction());
        assertEquals("ERROR_SAVING", status(noName));
        // Neither failed save created the file.
        assertFalse(host.app.getFileStreamPath("copy.txt").exists());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() throws Exception {
        write("list.txt", "mix-1\nmorning.mp3\n");
        load("list.txt");
        // After CANCEL, later loads and expands report a cancelled status instead of running.
        host.start(intent("CANCEL"));

        Intent load = load("list.txt");
        assertEquals(PlaylistManager.ACTION_ERROR, load.getAction());
        assertEquals("CANCELLED_LOADING", status(load));
        assertEquals("CANCELLED_EXPANDING", status(run(expandIntent())));
    }

    @Test
    public void statusQueriesReadTheRecordedStatus() throws Exception {
        // A load of a missing file records NOT_FOUND, which doesn't count as loading.
        load("none.txt");
        assertEquals(PlaylistStatus.NOT_FOUND, PlaylistManager.getStatus(host.app));
        assertFalse(PlaylistManager.isLoading(host.app));

        // Writes STATUS straight into the manager's preferences, so the queries read it without
        // any service running.
        host.app.getSharedPreferences("com.belnotix.app.Audioplayer_1607238308_0cea2aaacf.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(host.app));
        // EXPANDING counts as loading and as saving-or-expanding.
        assertTrue(PlaylistManager.isLoading(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
        host.app.getSharedPreferences("com.belnotix.app.Audioplayer_1607238308_0cea2aaacf.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "SAVING").commit();
        // SAVING counts only as saving-or-expanding, not as loading.
        assertFalse(PlaylistManager.isLoading(host.app));
        assertTrue(PlaylistManager.isSavingOrExpanding(host.app));
    }
}
