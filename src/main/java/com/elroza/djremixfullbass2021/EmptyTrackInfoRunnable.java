package com.elroza.djremixfullbass2021;

/** Fills in empty track info in the player activity and opens the edit dialog */
final class EmptyTrackInfoRunnable implements Runnable {
	
	EmptyTrackInfoRunnable(final Audioplayer_1613422773_b8692cac5d owner, final AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	/** Set the title and source of the track and leave artist, album, genre and comment empty */
	@Override
	public final void run() {
		
		owner.removeDialog(PlayerActivity.DIALOG_WAIT);
		
		owner.clearTrackInfo();
		
		owner.trackTitle = item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.comment = "";
		owner.source = item.path;
		owner.updateTrackInfo();
		// Set only after all fields are filled, before the screen shows the track.
		owner.infoReady = true;
		owner.updateTrackDisplay();
		owner.showDialog(PlayerActivity.DIALOG_INFO);
	}
	
	final Audioplayer_1613422773_b8692cac5d owner;
	
	final AudioItem item;
}
