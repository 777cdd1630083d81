package com.elroza.djremixfullbass2021;

/**
 * Keeps the playlist the app plays from. The playlist managers hand it over when they load or
 * expand one.
 */
final class AudioService {
    /** The playlist the app plays from */
    static volatile Playlist playlist;

    private AudioService() {
    }

    /** Called by the managers with each fresh playlist they load */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    /** Called by the managers with the playlist they have just expanded */
    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
