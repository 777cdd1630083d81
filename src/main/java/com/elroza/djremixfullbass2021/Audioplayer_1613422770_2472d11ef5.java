/*
 * A player screen that fills in PlayerActivity's hooks. It holds six text fields and a ready flag
 * for the selected track, and turns them into six info lines. Playlist loading and the current
 * playlist go through static methods of Audioplayer_1613422770_2472d11ef5_PlaylistManager. The
 * static helpers take the screen as an argument and only clear its fields, refresh dialog 2,
 * update the display or write a downloaded track.
 */
package com.elroza.djremixfullbass2021;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen whose playlist Audioplayer_1613422770_2472d11ef5_PlaylistManager manages.
 */
public class Audioplayer_1613422770_2472d11ef5 extends PlayerActivity {
    /**
     * The six fields feed getInfoLines in this order: title, artist, album, genre, comment, path.
     * Until clearTrackInfo first sets them to empty strings, they are null.
     */
    String itemTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String itemPath;
    /** True once the fields hold the selected track's info */
    boolean infoReady;
    /** The message of the last failed download */
    String lastError;

    /** Empties the track fields and the flag, and removes the pending fallback */
    static void clearTrackInfo(Audioplayer_1613422770_2472d11ef5 player) {
        player.itemTitle = "";
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.itemPath = "";
        // updateTrackDisplay passes this flag to showSelectedTrack, so it is reset together with
        // the fields.
        player.infoReady = false;
        player.removeFallback();
    }

    /** Puts the fields into dialog 2, when it exists */
    static void refreshTrackFields(Audioplayer_1613422770_2472d11ef5 player) {
        player.fillInfoDialog();
    }

    /** Shows the selected track as infoReady says */
    static void updateTrackDisplay(Audioplayer_1613422770_2472d11ef5 player) {
        // The title goes along with the flag, so after clearTrackInfo the text passed is an empty
        // string.
        player.showSelectedTrack(player.infoReady, player.itemTitle);
    }

    /** Writes the downloaded track to the music folder */
    static void applyDownloadResult(Audioplayer_1613422770_2472d11ef5 player, AudioItem item,
            DownloadResult result) {
        player.writeTrack(result);
    }

    @Override
    String[] getInfoLines() {
        // Each line formats one field into its string resource; the array length and order stay
        // fixed at six.
        return new String[] {
                getString(R.string.info_title, itemTitle),
                getString(R.string.info_artist, infoArtist),
                getString(R.string.info_album, infoAlbum),
                getString(R.string.info_genre, infoGenre),
                getString(R.string.info_comment, infoComment),
                getString(R.string.info_path, itemPath)};
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1613422770_2472d11ef5_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<? extends Service> getManagerClass() {
        return Audioplayer_1613422770_2472d11ef5_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1613422770_2472d11ef5_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The current playlist is read and written through the manager class, not through a field
        // of this screen.
        return Audioplayer_1613422770_2472d11ef5_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1613422770_2472d11ef5_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        // Each factory hands the new object this screen and, where it takes one, the selected
        // item.
        return new TrackInfoLoadCallback(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new TrackInfoFallback(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new TrackInfoErrorToast(this);
    }

    @Override
    Downloader.DownloadCallback createDownloadCallback(AudioItem item) {
        return new TrackDownloadCallback(this, item);
    }
}
