package com.elroza.djremixfullbass2021;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

/**
 * The player screen whose playlist Audioplayer_1613422773_b8692cac5d_PlaylistManager manages.
 */
public class Audioplayer_1613422773_b8692cac5d extends PlayerActivity {
	
	String trackTitle;
	String artist;
	String album;
	String genre;
	String comment;
	String source;
	
	/** True once the fields hold the selected track's info */
	boolean infoReady;
	
	/** The message of the last failed download */
	String errorMessage;
	
	/** Empties the track fields and the flag, and removes the pending fallback */
	void clearTrackInfo() {
		
		trackTitle = "";
		artist = "";
		album = "";
		genre = "";
		comment = "";
		source = "";
		infoReady = false;
		removeFallback();
	}
	
	/** Puts the fields into dialog 2, when it exists */
	void updateTrackInfo() {
		
		fillInfoDialog();
	}
	
	/** Shows the selected track as infoReady says */
	void updateTrackDisplay() {
		
		showSelectedTrack(infoReady, trackTitle);
	}
	
	/** Writes the downloaded track to the music folder */
	void saveTrackToDisk(final AudioItem item, final DownloadResult result) {
		
		writeTrack(result);
	}
	
	@Override
	String[] getInfoLines() {
		
		return new String[] {
				getString(R.string.info_title, trackTitle),
				getString(R.string.info_artist, artist),
				getString(R.string.info_album, album),
				getString(R.string.info_genre, genre),
				getString(R.string.info_comment, comment),
				getString(R.string.info_path, source)};
	}
	
	@Override
	Intent createLoadIntent(final String filename) {
		
		return Audioplayer_1613422773_b8692cac5d_PlaylistManager.createLoadIntent(this, filename);
	}
	
	@Override
	Class<? extends Service> getManagerClass() {
		
		return Audioplayer_1613422773_b8692cac5d_PlaylistManager.class;
	}
	
	@Override
	String getActionPrefix() {
		
		return Audioplayer_1613422773_b8692cac5d_PlaylistManager.getActionPrefix();
	}
	
	@Override
	Playlist getCurrentPlaylist() {
		
		return Audioplayer_1613422773_b8692cac5d_PlaylistManager.getLoadedPlaylist();
	}
	
	@Override
	void setCurrentPlaylist(final Playlist playlist) {
		
		Audioplayer_1613422773_b8692cac5d_PlaylistManager.setLoadedPlaylist(playlist);
	}
	
	@Override
	TrackInfoCallback createInfoCallback(final AudioItem item) {
		
		return new TrackInfoHandler(this, item);
	}
	
	@Override
	Runnable createFallback(final AudioItem item) {
		
		return new EmptyTrackInfoRunnable(this, item);
	}
	
	@Override
	Runnable createErrorRunnable() {
		
		return new TrackInfoErrorRunnable(this);
	}
	
	@Override
	Downloader.DownloadCallback createDownloadCallback(final AudioItem item) {
		
		return new TrackDownloadCallback(this, item);
	}
	
	/** Reports that the track info could not be fetched */
	static final class TrackInfoErrorRunnable implements Runnable {
		
		TrackInfoErrorRunnable(final Audioplayer_1613422773_b8692cac5d owner) {
			
			this.owner = owner;
		}
		
		/** Close the wait dialog and show an error message */
		@Override
		public final void run() {
			
			// Only the dialog is removed. The track fields and infoReady stay unchanged.
			owner.removeDialog(DIALOG_WAIT);
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
		
		final Audioplayer_1613422773_b8692cac5d owner;
	}
	
	/** Passes download results and messages of a track on to the player activity */
	static final class TrackDownloadCallback implements Downloader.DownloadCallback {

		final Audioplayer_1613422773_b8692cac5d owner;

		final AudioItem item;
		
		TrackDownloadCallback(final Audioplayer_1613422773_b8692cac5d owner, final AudioItem item) {
			
			this.owner = owner;
			this.item = item;
		}
		
		/** Result of downloading the track */
		@Override
		public final void onDownloaded(final DownloadResult result) {
			
			// Writing the downloaded track to disk is left to the owner activity.
			owner.saveTrackToDisk(item, result);
		}
		
		@Override
		public final void onError(final String msg, final int errorCode){
			
			// Only codes -3 and -1 store the message; other error codes are ignored.
			if(errorCode == Downloader.ERROR_STATUS || errorCode == Downloader.ERROR_CONNECTION){
					
					owner.errorMessage = msg;
			}
		}
	}
}
