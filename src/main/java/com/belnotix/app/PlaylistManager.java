/*
 * Runs playlist work one intent at a time on the IntentService worker thread. ACTION_LOAD reads a
 * stored playlist and judges it by age, ACTION_EXPAND fills in the current playlist from
 * string-array resources and can save it afterwards, and ACTION_SAVE writes the current playlist
 * to a file. Each outcome goes out as a local broadcast. A static field carries the playlist from
 * one intent to the next. Every status change is written to private shared preferences so the
 * static queries work without a service instance. ACTION_CANCEL is caught in onStartCommand, ahead
 * of the queue, and sets volatile state that the worker checks.
 */
package com.belnotix.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists and reports the results
 * through local broadcasts.
 */
public class PlaylistManager extends IntentService {

    /**
     * Holds the playlist between intents: a load stores it, an expand reads it and replaces it
     * with the expanded one, and a save writes whatever is here.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return PlaylistManager.currentPlaylist;
    }

    /**
     * All action names are built from this prefix, so the service's incoming actions and its
     * broadcasts share one namespace.
     */
    static final String ACTION_PREFIX = getActionPrefix();
    public static String getActionPrefix() {
        return "com.belnotix.app.Audioplayer_1607238308_0cea2aaacf.PlaylistManager.";
    }

    // Name of the preferences file holding the status
    private static final String PREFS_NAME = "com.belnotix.app.Audioplayer_1607238308_0cea2aaacf.PlaylistManager";

    // Broadcast extra parameters
    static final String EXTRA_STATUS = "com.belnotix.app.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.belnotix.app.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.belnotix.app.PlaylistManager.extra.PLAYLIST_ID";

    // Defines local broadcast actions
    static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent actions
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Arguments for ACTION_LOAD
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.belnotix.app.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Arguments for ACTION_EXPAND
    private static final String EXTRA_FILES_RES_ID = "com.belnotix.app.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.belnotix.app.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.belnotix.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.belnotix.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.belnotix.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it and the main thread reads it in onDestroy;
     * broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set on the main thread by ACTION_CANCEL and read by the worker; it is never reset, so it
     * lasts for the rest of this service instance.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super(PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel all async tasks.
        if (status != PlaylistStatus.SAVING) {
            // A load still waiting or running is marked cancelled so the worker drops its result,
            // unless the current status is SAVING.
            if (playlistStore != null && (
                    playlistStore.loadState == Playlist.PlaylistStore.LoadState.WAITING ||
                            playlistStore.loadState == Playlist.PlaylistStore.LoadState.LOADING)) {
                playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
        }
        // An expansion that is waiting or running is always cancelled here, whatever the status.
        if (playlistExpander != null &&
                (playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.WAITING ||
                        playlistExpander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect at once instead of waiting behind the work it is meant to stop.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel all async tasks.
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.loadState = Playlist.PlaylistStore.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued, which is why onHandleIntent has an
        // empty branch for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, the maximum age defaults to 24 hours; a value of 0 or less turns the
            // staleness check off in loadPlaylist.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
            // A missing or empty filename is reported as ERROR_LOADING without touching storage.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // A cancel may arrive while loadPlaylist runs, so the result is dropped if the service
            // flag, the store or a leftover expander reports cancellation.
            if (cancelled || playlistStore != null && playlistStore.isCancelled() ||
                    playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Broadcast result.
            if (playlist != null) {
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The loaded playlist becomes the current one, so a later ACTION_EXPAND or
                // ACTION_SAVE works on it.
                setCurrentPlaylist(playlist);
                localIntent.putExtra(EXTRA_FILENAME, filename);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(localIntent);
            } else {
                // Error loading. No need to check for CANCELLED_LOADING because
                // we've already done that.
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells the receiver why nothing was loaded: STALE, NOT_FOUND or
                // ERROR_LOADING, as set by loadPlaylist.
                localIntent.putExtra(EXTRA_STATUS, status.name());
                localIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(localIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion needs a playlist left by an earlier load or expand; without one,
            // ERROR_EXPANDING is broadcast with neither filename nor id.
            Playlist partialPlaylist = getCurrentPlaylist();
            if (partialPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept here so the cancel and error broadcasts below can name the playlist
            // even when no expanded playlist is produced.
            String playlistId = partialPlaylist.id;
            // Resource ids default to 0 when an extra is missing, and getStringArray throws
            // Resources.NotFoundException for an id that does not exist.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off; a null filename leaves the choice to the extra,
            // and savePlaylist then rejects it with ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) &&
                                         intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, partialPlaylist.id);
                return;
            } else {
                Resources res = getResources();
                if (res != null) {
                    // The expander is stored in a volatile field so that onStartCommand and
                    // onDestroy can cancel it while expand runs.
                    playlistExpander = new Playlist.PlaylistExpander(partialPlaylist.id, partialPlaylist.tracks);
                    String[] allFiles = res.getStringArray(filesResId);
                    String[] allTitles = res.getStringArray(titlesResId);
                    String[] allDescriptions = res.getStringArray(descriptionsResId);
                    String[] trackTypes = res.getStringArray(trackTypesResId);
                    // The listener and the three track-type image ids are copied from the partial
                    // playlist so the expanded playlist keeps them.
                    playlistExpander.listener = partialPlaylist.listener;
                    playlistExpander.trackTypeImageResId1 = partialPlaylist.trackTypeImageResId1;
                    playlistExpander.trackTypeImageResId2 = partialPlaylist.trackTypeImageResId2;
                    playlistExpander.trackTypeImageResId3 = partialPlaylist.trackTypeImageResId3;
                    playlist = playlistExpander.expand(allFiles, allTitles, allDescriptions, trackTypes)
                            .build();
                }
            }

            // Checked after expand returns, since a cancel from the main thread may arrive while
            // it runs.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            // Broadcast result.
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the new playlist before the broadcast goes out.
                AudioService.onPlaylistExpanded(playlist);
                Intent localIntent = new Intent();
                localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                setCurrentPlaylist(playlist);
                localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(localIntent);
                // Saving happens only after the EXPANDED broadcast, and savePlaylist then moves
                // the status on to SAVED or ERROR_SAVING.
                if (saveAfterExpanding)
                    savePlaylist(playlist, filename);
            } else {
                // Error expanding. No need to check for CANCELLED_EXPANDING because
                // we've already done that.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = getCurrentPlaylist();
            // A null current playlist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // A new store is made for each load and kept in a field so a cancel from the main thread
        // can reach it.
        playlistStore = new Playlist.PlaylistStore();
        Playlist playlist = null;
        try {
            long timeLoadStarted = System.currentTimeMillis();
            playlistStore.load(this, filename);
            // A result counts only if the store finished loading and was not cancelled; otherwise
            // null is returned with the status left at LOADING.
            if (!playlistStore.isCancelled() &&
                 playlistStore.loadState == Playlist.PlaylistStore.LoadState.DONE) {
                // Age is measured from when loading began. Example: start at 10,000 ms with
                // lastModified 4,000 gives an age of 6,000; with a maximum of 5,000 this is STALE,
                // and with a maximum of 0 it is accepted.
                long ageMillis = timeLoadStarted - playlistStore.lastModified;
                // A negative age, meaning a modification time later than the load start, also
                // counts as stale when a maximum is set.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is reported as NOT_FOUND, apart from other read failures, which
            // become ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, a null filename or an empty filename all fall through to ERROR_SAVING,
        // as does an IOException from save.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Every status change is both kept in memory for broadcasts and persisted for the static
     * queries.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPreference("STATUS", status);
    }

    private void saveStatusPreference(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                // commit writes at once and blocks, so a query made right after setStatus reads
                // the new value.
                editor.commit();
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // Static methods

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when nothing has been stored yet; valueOf throws
        // IllegalArgumentException if the stored name matches no constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }



    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(PlaylistManager.ACTION_LOAD, null, context,
                                   PlaylistManager.class);
        intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the staleness check off, so a playlist loaded through this
        // intent is accepted whatever its age.
        intent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // -----------------------------------------------------------------------------------------
    // Helper methods

    private void broadcastSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(localIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status rides along so one error action can stand for load, expand, save and
        // cancel failures; the filename and id are added only when known.
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(localIntent);
    }
}
