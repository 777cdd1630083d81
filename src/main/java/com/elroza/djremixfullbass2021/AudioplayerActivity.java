package com.elroza.djremixfullbass2021;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen whose playlist PlaylistManagerService manages.
 */
public class AudioplayerActivity extends PlayerActivity {
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackDescription;
    /** True once the fields hold the selected track's info */
    boolean trackInfoShown;
    /** The message of the last failed download */
    String lastErrorMessage;

    /** Empties the track fields and the flag, and removes the pending fallback */
    void clearTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackComment = "";
        trackDescription = "";
        trackInfoShown = false;
        removeFallback();
    }

    /** Puts the fields into dialog 2, when it exists */
    void updateTrackInfo() {
        fillInfoDialog();
    }

    /** Shows the selected track as trackInfoShown says */
    void refreshControls() {
        showSelectedTrack(trackInfoShown, trackTitle);
    }

    /** Writes the downloaded track to the music folder */
    void onTrackDownloaded(AudioItem item, DownloadResult result) {
        writeTrack(result);
    }

    @Override
    String[] getInfoLines() {
        return new String[] {
                getString(R.string.info_title, trackTitle),
                getString(R.string.info_artist, trackArtist),
                getString(R.string.info_album, trackAlbum),
                getString(R.string.info_year, trackYear),
                getString(R.string.info_comment, trackComment),
                getString(R.string.info_description, trackDescription)};
    }

    @Override
    Intent createLoadIntent(String filename) {
        return PlaylistManagerService.createLoadIntent(this, filename);
    }

    @Override
    Class<? extends Service> getManagerClass() {
        return PlaylistManagerService.class;
    }

    @Override
    String getActionPrefix() {
        return PlaylistManagerService.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return PlaylistManagerService.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        PlaylistManagerService.setLoadedPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new TrackInfoLoadedCallback(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new ReloadTrackRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    Downloader.DownloadCallback createDownloadCallback(AudioItem item) {
        return new TrackDownloadListener(this, item);
    }
}
