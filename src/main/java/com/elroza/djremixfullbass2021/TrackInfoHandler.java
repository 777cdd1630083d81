package com.elroza.djremixfullbass2021;

/** Fills in the track info of the player activity and opens the edit dialog */
final class TrackInfoHandler implements TrackInfoCallback {
	
	TrackInfoHandler(final Audioplayer_1613422773_b8692cac5d owner, final AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	/** Set the title, artist, album and genre of the track, or empty values if no info was found */
	@Override
	public final void onTrackInfo(final TrackInfo info) {
		
		owner.removeDialog(PlayerActivity.DIALOG_WAIT);
		
		owner.clearTrackInfo();
		
		owner.trackTitle = item.title;
		
		// Null info clears the fields, so values from a previously shown track never appear in the
		// dialog.
		if(info != null) {
			
			owner.artist = info.artist;
			owner.album = info.album;
			owner.genre = info.genre;
		}
		else {
			
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		
		owner.comment = "";
		
		owner.source = item.path;
		
		owner.updateTrackInfo();
		
		// Set only after every field is filled, just before the dialog opens.
		owner.infoReady = true;
		
		owner.updateTrackDisplay();
		
		owner.showDialog(PlayerActivity.DIALOG_INFO);
	}
	
	final Audioplayer_1613422773_b8692cac5d owner;
	
	final AudioItem item;
}
