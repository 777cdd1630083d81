package com.elroza.djremixfullbass2021;

/**
 * Receives the info read from a track, on the main thread.
 */
interface TrackInfoCallback {
    /** @param info the track's tags, or null when it has none */
    void onTrackInfo(TrackInfo info);
}
