package com.elroza.djremixfullbass2021;

/**
 * Download callback bound to one AudioItem. Success is passed to the outer handler together with
 * that item.
 */
final class Audioplayer_1613422776_2ef74dc08f$16
	implements Downloader.DownloadCallback {

	final Audioplayer_1613422776_2ef74dc08f outer;

	final AudioItem item;

	Audioplayer_1613422776_2ef74dc08f$16 (Audioplayer_1613422776_2ef74dc08f outerHandler, AudioItem audioItem) {
		outer = outerHandler;
		this.item = audioItem;
	}

	@Override
	public void onDownloaded(DownloadResult result) {
		Audioplayer_1613422776_2ef74dc08f.onTrackDownloaded(outer, item, result);
	}

	@Override
	public void onError(String message, int errorCode) {
		// Only codes -3 and -1 record the message on the outer handler; other codes are ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.errorMessage = message;
		}
	}
}
