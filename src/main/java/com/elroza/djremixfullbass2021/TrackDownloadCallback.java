/*
 * Passes download outcomes back to the player: a finished download goes to the player's static
 * result handler together with the item, and only status or connection errors are stored in
 * lastError; other error codes are ignored.
 */
package com.elroza.djremixfullbass2021;

final class TrackDownloadCallback implements Downloader.DownloadCallback {
    final Audioplayer_1613422770_2472d11ef5 player;
    final AudioItem item;

    TrackDownloadCallback(Audioplayer_1613422770_2472d11ef5 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        Audioplayer_1613422770_2472d11ef5.applyDownloadResult(player, item, result);
    }

    @Override
    public final void onError(String error, int statusCode) {
        if (statusCode == Downloader.ERROR_STATUS || statusCode == Downloader.ERROR_CONNECTION) {
            player.lastError = error;
        }
    }
}
