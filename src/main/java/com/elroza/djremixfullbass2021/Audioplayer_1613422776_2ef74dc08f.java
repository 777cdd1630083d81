/*
 * Declares a player screen that plugs into PlayerActivity by naming its playlist manager, load
 * intent and action prefix, and by creating the callbacks for track info, the fallback, info
 * errors and downloads. Track info, or the fallback in its place, resets the selection fields,
 * fills them from the AudioItem and any info, pushes them into the info dialog and the display,
 * then shows that dialog. The static helpers take the screen as outer, and the nested classes hold
 * that screen and call them. A finished download writes the track, and matching download errors
 * keep their message in errorMessage.
 */
package com.elroza.djremixfullbass2021;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen whose playlist Audioplayer_1613422776_2ef74dc08f_PlaylistManager manages.
 */
public class Audioplayer_1613422776_2ef74dc08f extends PlayerActivity {
    String selectedTrackId;
    String selectedArtist;
    String selectedDisplayName;
    String selectedDescription;
    /**
     * Both selection routines always set this to empty, so its info line carries an empty value.
     */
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
        // The second argument is selectedTrackPath, which the selection routines take from
        // item.path.
        outer.showSelectedTrack(outer.trackSelected, outer.selectedTrackPath);
    }

    /** Writes the downloaded track to the music folder */
    static void onTrackDownloaded(Audioplayer_1613422776_2ef74dc08f outer, AudioItem item,
            DownloadResult result) {
        outer.writeTrack(result);
    }

    @Override
    String[] getInfoLines() {
        // Each line formats one string resource with one field, in a fixed order; for example,
        // item id "t1" and path "a.mp3" with no info give "t1", four empty values, then "a.mp3".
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
        // The playlist is kept on the manager class, not on this activity, and is read and
        // replaced through its static methods.
        return Audioplayer_1613422776_2ef74dc08f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1613422776_2ef74dc08f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackInfoCallback createInfoCallback(AudioItem item) {
        return new ShowTrackInfoCallback(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new ShowTrackWithoutInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorRunnable() {
        return new ShowInfoErrorRunnable(this);
    }

    @Override
    Downloader.DownloadCallback createDownloadCallback(AudioItem item) {
        // Each download gets its own callback bound to that item, so results stay tied to the
        // track that started them.
        return new SaveTrackCallback(this, item);
    }

    /**
     * Download callback bound to one AudioItem. Success is passed to the screen together with
     * that item.
     */
    static final class SaveTrackCallback
        implements Downloader.DownloadCallback {

        final Audioplayer_1613422776_2ef74dc08f outer;

        final AudioItem item;

        SaveTrackCallback(Audioplayer_1613422776_2ef74dc08f outer, AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public void onDownloaded(DownloadResult result) {
            onTrackDownloaded(outer, item, result);
        }

        @Override
        public void onError(String message, int errorCode) {
            // Only codes -3 and -1 record the message on the screen; other codes are ignored.
            if (errorCode == Downloader.ERROR_STATUS || errorCode == Downloader.ERROR_CONNECTION) {
                // Each matching error replaces the previous message, and nothing in this class
                // clears it.
                outer.errorMessage = message;
            }
        }
    }

    static final class ShowTrackInfoCallback
        implements TrackInfoCallback {

        final Audioplayer_1613422776_2ef74dc08f outer;

        final AudioItem item;

        ShowTrackInfoCallback(Audioplayer_1613422776_2ef74dc08f outer, AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public void onTrackInfo(TrackInfo ti) {
            // The wait dialog closes before anything else, whether or not info arrived.
            outer.removeDialog(DIALOG_WAIT);
            // Besides emptying every field, this removes the pending fallback, so
            // ShowTrackWithoutInfoRunnable does not later overwrite the selection made here.
            clearTrackInfo(outer);
            outer.selectedTrackId = item.id;
            // Without track info the labels are left empty
            if (ti != null) {
                outer.selectedArtist = ti.artist;
                outer.selectedDisplayName = ti.displayName;
                outer.selectedDescription = ti.description;
            } else {
                outer.selectedArtist = "";
                outer.selectedDisplayName = "";
                outer.selectedDescription = "";
            }
            // The label never comes from track info, even when info is present.
            outer.selectedLabel = "";
            outer.selectedTrackPath = item.path;

            // The fields must be filled before this step, since it copies them into the info
            // dialog.
            updateTrackInfo(outer);
            // Must be set before updateTrackDisplay, which reads this flag to decide how the track
            // is shown.
            outer.trackSelected = true;
            updateTrackDisplay(outer);

            // Shown last, after the fields and the display are up to date.
            outer.showDialog(DIALOG_INFO);
        }
    }

    /**
     * Same selection as ShowTrackInfoCallback but without track info, so all text fields are
     * cleared.
     */
    static final class ShowTrackWithoutInfoRunnable
        implements Runnable {

        final Audioplayer_1613422776_2ef74dc08f outer;

        final AudioItem item;

        ShowTrackWithoutInfoRunnable(Audioplayer_1613422776_2ef74dc08f outer, AudioItem audioItem) {
            this.outer = outer;
            this.item = audioItem;
        }

        @Override
        public void run() {
            outer.removeDialog(DIALOG_WAIT);
            clearTrackInfo(outer);
            // Only the id and path survive; with item id "t1" and path "a.mp3" the info lines read
            // "t1", four empty values, "a.mp3".
            outer.selectedTrackId = item.id;
            outer.selectedArtist = "";
            outer.selectedDisplayName = "";
            outer.selectedDescription = "";
            outer.selectedLabel = "";
            outer.selectedTrackPath = item.path;

            updateTrackInfo(outer);
            outer.trackSelected = true;
            updateTrackDisplay(outer);

            outer.showDialog(DIALOG_INFO);
        }
    }

    static final class ShowInfoErrorRunnable
        implements Runnable {

        final Audioplayer_1613422776_2ef74dc08f outer;

        ShowInfoErrorRunnable(Audioplayer_1613422776_2ef74dc08f outer) {
            this.outer = outer;
        }

        @Override
        public void run() {
            // No field changes here, so the screen keeps whatever selection it had before.
            outer.removeDialog(DIALOG_WAIT);

            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
