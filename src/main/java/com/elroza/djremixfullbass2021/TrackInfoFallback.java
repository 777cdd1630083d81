/*
 * Runnable that opens the info dialog using only what the item itself holds. It clears the
 * player's track info, takes title and path from the item, leaves artist, album, genre and comment
 * empty, then refreshes the fields, marks the info ready and updates the display before showing
 * the dialog.
 */
package com.elroza.djremixfullbass2021;

final class TrackInfoFallback implements Runnable {
    final Audioplayer_1613422770_2472d11ef5 player;
    final AudioItem item;

    TrackInfoFallback(Audioplayer_1613422770_2472d11ef5 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        player.removeDialog(PlayerActivity.DIALOG_WAIT);
        Audioplayer_1613422770_2472d11ef5.clearTrackInfo(player);
        player.itemTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoGenre = "";
        player.infoComment = "";
        player.itemPath = item.path;
        Audioplayer_1613422770_2472d11ef5.refreshTrackFields(player);
        player.infoReady = true;
        Audioplayer_1613422770_2472d11ef5.updateTrackDisplay(player);
        player.showDialog(PlayerActivity.DIALOG_INFO);
    }
}
