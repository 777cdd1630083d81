package com.elroza.djremixfullbass2021;

import android.app.Service;
import android.content.Intent;

/**
 * The player screen whose playlist Audioplayer_1613422776_2ef74dc08f_PlaylistManager manages.
 * Its callbacks are the top-level classes Audioplayer_1613422776_2ef74dc08f$16 to $19, so this
 * class keeps below 16 anonymous classes.
 */
public class Audioplayer_1613422776_2ef74dc08f extends PlayerActivity {
    String selectedTrackId;
    String selectedArtist;
    String selectedDisplayName;
    String selectedDescription;
    String selectedLabel;
    String selectedTrackPath;
    /** True once the fields hold the selected track's info */
    boolean trackSelected;
    /** The message of the last failed download */
    String errorMessage;

    /** Empties the track fields and the flag, and removes the pending fallback */
    static void clearTrackInfo(Audioplayer_1613422776_2ef74dc08f outer) {
        outer.selectedTrackId = "";
        outer.selectedArtist = "";
        outer.selectedDisplayName = "";
        outer.selectedDescription = "";
        outer.selectedLabel = "";
        outer.selectedTrackPath = "";
        outer.trackSelected = false;
        outer.removeFallback();
    }

    /** Puts the fields into dialog 2, when it exists */
    static void updateTrackInfo(Audioplayer_1613422776_2ef74dc08f outer) {
        outer.fillInfoDialog();
    }

    /** Shows the selected track as trackSelected says */
    static void updateTrackDisplay(Audioplayer_1613422776_2ef74dc08f outer) {
        outer.showSelectedTrack(outer.trackSelected, outer.selectedTrackPath);
    }

    /** Writes the downloaded track to the music folder */
    static void onTrackDownloaded(Audioplayer_1613422776_2ef74dc08f outer, AudioItem item,
            DownloadResult result) {
        outer.writeTrack(result);
    }

    @Override
    String[] getInfoLines() {
        return new String[] {
                getString(R.string.info_track, selectedTrackId),
                getString(R.string.info_artist, selectedArtist),
                getString(R.string.info_name, selectedDisplayName),
                getString(R.string.info_description, selectedDescription),
                getString(R.string.info_label, selectedLabel),
                getString(R.string.info_path, selectedTrackPath)};
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1613422776_2ef74dc08f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Class<? extends Service> getManagerClass() {
        return Audioplayer_1613422776_2ef74dc08f_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1613422776_2ef74dc08f_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1613422776_2ef74dc08f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1613422776_2ef74dc08f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new Audioplayer_1613422776_2ef74dc08f$17(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audioplayer_1613422776_2ef74dc08f$18(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new Audioplayer_1613422776_2ef74dc08f$19(this);
    }

    @Override
    Downloader.DownloadCallback createDownloadCallback(AudioItem item) {
        return new Audioplayer_1613422776_2ef74dc08f$16(this, item);
    }
}
