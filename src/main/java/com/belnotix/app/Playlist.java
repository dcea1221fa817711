/*
 * PlaylistStore parses and writes the pipe-separated file. PlaylistExpander copies each track,
 * replacing its text and type with catalogue values where its file is listed, then builds a new
 * Playlist from the copies. Each helper keeps a volatile state that another thread can set to
 * CANCELLED, checked between lines or tracks. Track images come from imageFor over the playlist's
 * three resource ids, set once when a Playlist is made from a store and again in build().
 */
package com.belnotix.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A playlist: an id and its tracks. A playlist file in the app's private files holds the id on
 * its first line, then one track a line: file|title|description|track type, where only the file
 * is required and the track type is 1, 2 or 3.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public String title = "";
        public String description = "";
        /** 1, 2 or 3 once known, 0 before. */
        public int trackType;
        /**
         * 0 when the track type is not 1, 2 or 3.
         */
        public int trackTypeImageResId;

        public Track(String file) {
            this.file = file;
        }
    }

    public final String id;
    public final List<Track> tracks;
    /** Set by the app's screens; carried over unchanged when the playlist is expanded. */
    public Object listener;
    /**
     * Bundled drawables by default; build() replaces all three with the expander's ids, which are
     * 0 unless set.
     */
    public int trackTypeImageResId1 = R.drawable.track_type_1;
    public int trackTypeImageResId2 = R.drawable.track_type_2;
    public int trackTypeImageResId3 = R.drawable.track_type_3;

    /**
     * Keeps the given list itself, so the playlist and its source share tracks.
     */
    Playlist(String id, List<Track> tracks) {
        this.id = id;
        this.tracks = tracks;
    }

    public Playlist(PlaylistStore store, Context context) {
        this(store.id, store.tracks);
        for (Track track : tracks) {
            // This writes into the store's own Track objects, as the list is shared.
            track.trackTypeImageResId = imageFor(track.trackType);
        }
    }

    int imageFor(int trackType) {
        return trackType == 1 ? trackTypeImageResId1 : trackType == 2 ? trackTypeImageResId2 :
               trackType == 3 ? trackTypeImageResId3 : 0;
    }

    /**
     * Reads and writes playlist files. load() stops early once loadState is set to CANCELLED.
     */
    public static class PlaylistStore {
        public enum LoadState { WAITING, LOADING, CANCELLED, DONE }

        public volatile LoadState loadState = LoadState.WAITING;
        /**
         * Taken after the file opens successfully.
         */
        public long lastModified;
        String id;
        List<Track> tracks = new ArrayList<>();

        public PlaylistStore() {}

        public PlaylistStore(Playlist playlist) {
            id = playlist.id;
            tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        /** Throws FileNotFoundException when the file is missing. */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts returns with nothing changed.
            if (isCancelled()) return;
            loadState = LoadState.LOADING;
            File file = context.getFileStreamPath(filename);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(filename), StandardCharsets.UTF_8))) {
                lastModified = file.lastModified();
                id = reader.readLine();
                // An empty file throws, leaving loadState at LOADING.
                if (id == null) throw new IOException("Empty playlist file " + filename);
                List<Track> loaded = new ArrayList<>();
                for (String line; (line = reader.readLine()) != null; ) {
                    // On cancel, the tracks read so far are dropped and tracks keeps its earlier
                    // list.
                    if (isCancelled()) return;
                    if (line.trim().isEmpty()) continue;
                    // Limit -1 keeps trailing empty fields, and copyOf pads to four with null or
                    // drops extras. a.mp3|Song gives a.mp3, Song, null, null, so the description
                    // is empty and the type is 0.
                    String[] fields = Arrays.copyOf(line.split("\\|", -1), 4);
                    Track track = new Track(fields[0]);
                    track.title = fields[1] != null ? fields[1] : "";
                    track.description = fields[2] != null ? fields[2] : "";
                    try {
                        // Any integer is accepted, not only 1 to 3; a non-number aborts the whole
                        // load.
                        track.trackType = fields[3] != null && !fields[3].isEmpty() ? Integer.parseInt(fields[3].trim()) : 0;
                    } catch (NumberFormatException e) {
                        throw new IOException("Bad track type in " + filename + ": " + line, e);
                    }
                    loaded.add(track);
                }
                tracks = loaded;
            }
            // A cancel that arrives after the last line still wins over DONE.
            if (!isCancelled()) loadState = LoadState.DONE;
        }

        public void save(Context context, String filename) throws IOException {
            try (Writer writer = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                writer.write(id + "\n");
                for (Track track : tracks) {
                    // Type 0 is written as an empty field, which load reads back as 0.
                    writer.write(track.file + "|" + track.title + "|" + track.description + "|" +
                                 (track.trackType > 0 ? track.trackType : "") + "\n");
                }
            }
        }
    }

    /**
     * Gives each track the title, description and track-type image that the catalogue arrays
     * hold at its file's index.
     */
    public static class PlaylistExpander {
        public enum ExpandState { WAITING, RUNNING, CANCELLED, DONE }

        public volatile ExpandState expandState = ExpandState.WAITING;
        public Object listener;
        public int trackTypeImageResId1;
        public int trackTypeImageResId2;
        public int trackTypeImageResId3;
        private final String id;
        private final List<Track> tracks;
        /**
         * Each expand call appends to this, so a second call on one expander adds another full
         * copy of the tracks.
         */
        private final List<Track> expanded = new ArrayList<>();

        public PlaylistExpander(String id, List<Track> tracks) {
            this.id = id;
            this.tracks = tracks;
        }

        public void cancel() {
            expandState = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        /**
         * The four arrays are parallel, and each must be at least as long as files. Example: with
         * files a.mp3, b.mp3, a track b.mp3 takes index 1 of titles, descriptions and trackTypes,
         * and a track not listed keeps its own values. The originals are copied, never changed.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) return this;
            expandState = ExpandState.RUNNING;
            List<String> catalogue = Arrays.asList(files);
            for (Track track : tracks) {
                // On cancel, the tracks expanded so far stay in the list and the state stays
                // CANCELLED.
                if (isCancelled()) return this;
                Track copy = new Track(track.file);
                copy.title = track.title;
                copy.description = track.description;
                copy.trackType = track.trackType;
                int index = catalogue.indexOf(track.file);
                if (index >= 0) {
                    copy.title = titles[index];
                    copy.description = descriptions[index];
                    // A non-numeric entry throws NumberFormatException out of expand, leaving the
                    // state at RUNNING.
                    copy.trackType = Integer.parseInt(trackTypes[index].trim());
                }
                expanded.add(copy);
            }
            expandState = ExpandState.DONE;
            return this;
        }

        /**
         * Builds from whatever has been expanded, even when not DONE, and sets each track's image
         * from the expander's three ids.
         */
        public Playlist build() {
            Playlist playlist = new Playlist(id, expanded);
            playlist.listener = listener;
            playlist.trackTypeImageResId1 = trackTypeImageResId1;
            playlist.trackTypeImageResId2 = trackTypeImageResId2;
            playlist.trackTypeImageResId3 = trackTypeImageResId3;
            for (Track track : expanded) {
                track.trackTypeImageResId = playlist.imageFor(track.trackType);
            }
            return playlist;
        }
    }
}
