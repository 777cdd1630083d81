/*
 * Runnable that closes the player's waiting dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.elroza.djremixfullbass2021;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audioplayer_1613422770_2472d11ef5 player;

    TrackInfoErrorToast(Audioplayer_1613422770_2472d11ef5 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        player.removeDialog(PlayerActivity.DIALOG_WAIT);
        Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
