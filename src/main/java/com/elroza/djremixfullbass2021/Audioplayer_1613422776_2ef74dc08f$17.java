package com.elroza.djremixfullbass2021;

final class Audioplayer_1613422776_2ef74dc08f$17
	implements TrackInfoCallback {

	final Audioplayer_1613422776_2ef74dc08f outer;

	final AudioItem item;

	Audioplayer_1613422776_2ef74dc08f$17 (Audioplayer_1613422776_2ef74dc08f outerHandler, AudioItem audioItem) {
		outer = outerHandler;
		this.item = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo ti) {
		outer.removeDialog(3);
		Audioplayer_1613422776_2ef74dc08f.clearTrackInfo(outer);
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
		// The label is cleared whether or not track info came back.
		outer.selectedLabel = "";
		outer.selectedTrackPath = item.path;
		
		Audioplayer_1613422776_2ef74dc08f.updateTrackInfo(outer);
		outer.trackSelected = true;
		Audioplayer_1613422776_2ef74dc08f.updateTrackDisplay(outer);

		outer.showDialog(2);
	}
}
