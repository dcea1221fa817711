package com.belnotix.app;

/**
 * Stand-in for the app's audio player, which lies outside this code: it keeps the playlist it is
 * handed as the one to play, and nothing more.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}
