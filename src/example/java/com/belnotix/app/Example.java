/*
 * Drives the playlist manager, the audio cache service and two controls in one Robolectric run.
 * Each phase uses a Host made with a broadcast action prefix and the result names to watch for. A
 * phase starts a service with an intent, awaits a condition over the intents the host has
 * received, prints them and closes the host before the next phase. When no url property is given,
 * a local HttpServer serves the download.
 */
package com.belnotix.app;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Plays the Android host's part once: loads, expands and saves a playlist, downloads a URL into the
 * cache and saves the cache, then places the two controls. Run it with the README's command; it
 * prints what happens and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Key prefix of the expand intent's extras, which are put one by one below rather than through
     * a helper such as createLoadIntent.
     */
    private static final String EXTRA = "com.belnotix.app.PlaylistManager.extra.";

    private static void print(Host host) {
        for (Intent intent : host.received)
            System.out.println(intent.getAction() + " " + intent.getExtras());
    }

    @Test
    public void run() throws Exception {
        // Playlist: copy the user's file into the app's files, load it, expand it and save it.
        File playlistFile = new File(System.getProperty("playlist", System.getProperty("example.dir") + "/playlist.txt"));
        Host playlists = new Host(PlaylistManager.ACTION_PREFIX + "broadcast.",
                "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR");
        // The load intent carries only the bare file name, so the file is first copied under that
        // name into the app's files directory. Files.copy without a replace option throws if that
        // name already exists there.
        Files.copy(playlistFile.toPath(), playlists.app.getFileStreamPath(playlistFile.getName()).toPath());
        playlists.start(PlaylistManager.createLoadIntent(playlists.app, playlistFile.getName()));
        // Any first result ends the wait, whether the playlist loaded or not.
        playlists.await(() -> !playlists.received.isEmpty());
        // Expanding is asked for only when the load succeeded.
        if (playlists.get("PLAYLIST_LOADED") != null) {
            playlists.start(new Intent(PlaylistManager.ACTION_EXPAND, null,
                    playlists.app, PlaylistManager.class)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.catalogue_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.catalogue_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.catalogue_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.catalogue_track_types)
                    .putExtra(EXTRA + "FILENAME", "expanded-" + playlistFile.getName())
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
            // More than two results means the loaded one plus two more; an ERROR ends the wait
            // sooner.
            playlists.await(() -> playlists.received.size() > 2 || playlists.get("ERROR") != null);
        }
        print(playlists);
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        // With no current playlist the loop runs over an empty list and prints no tracks.
        for (Playlist.Track track : playlist != null ? playlist.tracks : java.util.List.<Playlist.Track>of())
            System.out.println("track " + track.file + " | " + track.title + " | " + track.description + " | type " + track.trackType);
        playlists.close();

        // Cache: download the URL, running each service the cache starts, then save the cache.
        HttpServer server = null;
        String url = System.getProperty("url");
        if (url == null) {
            // Port 0 lets the system pick a free port, which is read back below; a backlog of 0
            // takes the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The declared length, 200000, matches the zero bytes written next, so the body
                // ends exactly where the header says.
                exchange.sendResponseHeaders(200, 200_000);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(new byte[200_000]);
                }
            });
            server.start();
            // The context at / answers any path, so the server does not check the path given here.
            url = "http://127.0.0.1:" + server.getAddress().getPort() + "/example.mp3";
        }
        Host cache = new Host("com.belnotix.app.AudioCache.broadcast.", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE");
        cache.start(new Intent("com.belnotix.app.AudioCache.action.DOWNLOAD", null, cache.app, AudioCacheService.class)
                .putExtra("com.belnotix.app.extra.FROM_URI", url));
        // Only a final outcome ends the wait; an earlier result such as DOWNLOADING does not.
        cache.await(() -> cache.get("DOWNLOADED") != null || cache.get("ALREADY_IN_CACHE") != null || cache.get("ERROR") != null);
        print(cache);
        // Without clearing, an ERROR left from the download would end the save's wait at once and
        // be printed again.
        cache.received.clear();
        cache.start(new Intent("com.belnotix.app.AudioCache.action.SAVE_CACHE", null, cache.app, AudioCacheService.class)
                .putExtra("com.belnotix.app.extra.FILENAME", System.getProperty("cache", "example.cache")));
        cache.await(() -> cache.get("SAVED") != null || cache.get("ERROR") != null || cache.get("CANCELLED") != null);
        print(cache);
        cache.close();
        if (server != null)
            server.stop(0);

        // Controls: a grid on a large screen, and a checkbox preference with a long title.
        RuntimeEnvironment.setQualifiers("w" + Integer.getInteger("screen.width", 1200) + "dp-h1600dp-large-mdpi");
        System.out.println("span count " + Host.placeGrid(Integer.getInteger("view.width", 1600)).getSpanCount());
        int maxLines = Host.bindPreferenceRow().getMaxLines();
        // Integer.MAX_VALUE is read as no line limit.
        System.out.println("title lines " + (maxLines == Integer.MAX_VALUE ? "as many as it needs" : "at most " + maxLines));
    }
}
