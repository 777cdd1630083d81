package com.elroza.djremixfullbass2021;

/**
 * Handler for the track info loaded callback
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    /**
     * The outer class
     */
    final AudioplayerActivity owner;

    /**
     * The audio item whose info has loaded
     */
    final AudioItem item;

    /**
     * Constructor
     *
     * @param owner The outer class
     * @param item  The audio item whose info has loaded
     */
    TrackInfoLoadedCallback(AudioplayerActivity owner,
                            AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        owner.removeDialog(PlayerActivity.DIALOG_WAIT);

        owner.clearTrackInfo();

        // Set the track info
        owner.trackTitle = item.title;
        // Without track info, artist, album and year are blanked. Title and description always
        // come from the item.
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;

        owner.updateTrackInfo();
        // Set before refreshControls so the controls see the info as shown.
        owner.trackInfoShown = true;
        owner.refreshControls();

        // Show the track info dialog
        owner.showDialog(PlayerActivity.DIALOG_INFO);
    }
}
