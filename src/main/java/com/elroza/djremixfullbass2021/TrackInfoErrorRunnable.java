package com.elroza.djremixfullbass2021;

import android.widget.Toast;

/**
 * The runnable that displays the message when track info cannot be loaded
 */
final class TrackInfoErrorRunnable implements Runnable {
    /**
     * The outer class
     */
    final AudioplayerActivity owner;

    /**
     * Constructor
     * @param owner The outer class
     */
    TrackInfoErrorRunnable(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3 and shows a toast; the track info fields are left as they were.
        owner.removeDialog(PlayerActivity.DIALOG_WAIT);

        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
