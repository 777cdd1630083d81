package com.elroza.djremixfullbass2021;

/**
 * Same selection as $17 but without track info, so all text fields are cleared.
 */
final class Audioplayer_1613422776_2ef74dc08f$18
	implements Runnable {

	final Audioplayer_1613422776_2ef74dc08f outer;

	final AudioItem item;

	Audioplayer_1613422776_2ef74dc08f$18 (Audioplayer_1613422776_2ef74dc08f outerHandler, AudioItem audioItem) {
		outer = outerHandler;
		this.item = audioItem;
	}

	@Override
	public void run() {
		outer.removeDialog(3);
		Audioplayer_1613422776_2ef74dc08f.clearTrackInfo(outer);
		outer.selectedTrackId = item.id;
		outer.selectedArtist = "";
		outer.selectedDisplayName = "";
		outer.selectedDescription = "";
		outer.selectedLabel = "";
		outer.selectedTrackPath = item.path;

		Audioplayer_1613422776_2ef74dc08f.updateTrackInfo(outer);
		outer.trackSelected = true;
		Audioplayer_1613422776_2ef74dc08f.updateTrackDisplay(outer);
		
		outer.showDialog(2);
	}
}
