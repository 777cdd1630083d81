package com.elroza.djremixfullbass2021;

/**
 * Handler for the download callback
 */
final class TrackDownloadListener implements Downloader.DownloadCallback {
    /**
     * The outer class
     */
    final AudioplayerActivity owner;

    /**
     * The item being downloaded
     */
    final AudioItem item;

    /**
     * Constructor
     * @param owner The outer class
     * @param item The item being downloaded
     */
    TrackDownloadListener(AudioplayerActivity owner,
                          AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // Passes the result on together with the item it belongs to.
        owner.onTrackDownloaded(item, result);
    }

    @Override
    public final void onError(String message, int errorType) {
        // Keep the message for error types -3 and -1
        if ((errorType == Downloader.ERROR_STATUS)
                || (errorType == Downloader.ERROR_CONNECTION)) {
            // Messages for any other error type are dropped. A kept message replaces the previous
            // one.
            owner.lastErrorMessage = message;
        }
    }
}
