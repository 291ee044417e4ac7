package com.AlteVo.islam.basem;

/**
 * Stand-in for the app's playback service. Playback is not part of this code: this class only
 * keeps the playlist that each hook hands it.
 */
public class AudioService {
    static Playlist loadedPlaylist = null;
    static Playlist expandedPlaylist = null;

    static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }
}
