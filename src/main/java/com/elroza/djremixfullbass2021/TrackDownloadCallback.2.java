package com.elroza.djremixfullbass2021;

/** Passes download results and messages of a track on to the player activity */
final class TrackDownloadCallback implements DownloadCallback {

	final Audioplayer_1613422773_b8692cac5d owner;

	final AudioItem item;
	
	TrackDownloadCallback(final Audioplayer_1613422773_b8692cac5d owner, final AudioItem item) {
		
		this.owner = owner;
		this.item = item;
	}
	
	/** Result of downloading the track */
	@Override
	public final void onResult(final DownloadResult result) {
		
		// Writing the downloaded track to disk is left to the owner activity.
		owner.saveTrackToDisk(item, result);
	}
	
	@Override
	public final void onError(final String msg, final int errorCode){
		
		// Only codes -3 and -1 store the message; other error codes are ignored.
		if(errorCode == -3 || errorCode == -1){
				
				owner.errorMessage = msg;
		}
	}
}
