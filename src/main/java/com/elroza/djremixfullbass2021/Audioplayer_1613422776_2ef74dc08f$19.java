package com.elroza.djremixfullbass2021;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast. Toast needs a thread with a Looper, so
 * this must run on the UI thread.
 */
final class Audioplayer_1613422776_2ef74dc08f$19
	implements Runnable {

	final Audioplayer_1613422776_2ef74dc08f outer;

	Audioplayer_1613422776_2ef74dc08f$19 (Audioplayer_1613422776_2ef74dc08f outerHandler) {
		outer = outerHandler;
	}

	@Override
	public void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
