/*
 * Fills the player's info fields once track info for an item arrives. It removes the waiting
 * dialog and clears the old info. Title and path come from the item, while artist, album and genre
 * come from the info. It then refreshes the fields, marks the info ready, updates the display and
 * shows the info dialog.
 */
package com.elroza.djremixfullbass2021;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audioplayer_1613422770_2472d11ef5 player;
    final AudioItem item;

    TrackInfoLoadCallback(Audioplayer_1613422770_2472d11ef5 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        player.removeDialog(PlayerActivity.DIALOG_WAIT);
        Audioplayer_1613422770_2472d11ef5.clearTrackInfo(player);
        player.itemTitle = item.title;
        // A null info still opens the dialog, with artist, album and genre blank as in the
        // fallback runnable.
        if (info != null) {
            player.infoArtist = info.artist;
            player.infoAlbum = info.album;
            player.infoGenre = info.genre;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoGenre = "";
        }
        player.infoComment = "";
        player.itemPath = item.path;
        Audioplayer_1613422770_2472d11ef5.refreshTrackFields(player);
        player.infoReady = true;
        Audioplayer_1613422770_2472d11ef5.updateTrackDisplay(player);
        player.showDialog(PlayerActivity.DIALOG_INFO);
    }
}
