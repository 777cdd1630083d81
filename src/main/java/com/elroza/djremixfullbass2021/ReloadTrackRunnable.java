package com.elroza.djremixfullbass2021;

/**
 * The runnable that shows the track info without the extra details
 */
final class ReloadTrackRunnable implements Runnable {
    /**
     * The outer class
     */
    final AudioplayerActivity owner;

    /**
     * The item to show
     */
    final AudioItem item;

    /**
     * Constructor
     * @param owner The outer class
     * @param item The item to show
     */
    ReloadTrackRunnable(AudioplayerActivity owner,
                        AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(PlayerActivity.DIALOG_WAIT);

        owner.clearTrackInfo();

        // Set the track info from the item only
        owner.trackTitle = item.title;
        // Only title and description come from the item; every other field is blank.
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;

        owner.updateTrackInfo();
        owner.trackInfoShown = true;
        owner.refreshControls();
        owner.showDialog(PlayerActivity.DIALOG_INFO);
    }
}
