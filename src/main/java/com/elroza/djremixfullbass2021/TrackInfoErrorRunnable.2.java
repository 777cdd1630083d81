package com.elroza.djremixfullbass2021;

import android.widget.Toast;

/** Reports that the track info could not be fetched */
final class TrackInfoErrorRunnable implements Runnable {
	
	TrackInfoErrorRunnable(final Audioplayer_1613422773_b8692cac5d owner) {
		
		this.owner = owner;
	}
	
	/** Close the wait dialog and show an error message */
	@Override
	public final void run() {
		
		// Only the dialog is removed. The track fields and infoReady stay unchanged.
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	final Audioplayer_1613422773_b8692cac5d owner;
}
