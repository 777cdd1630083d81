package com.elroza.djremixfullbass2021;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of one track. Each field comes from its metadata key and is empty when the track has
 * no such tag.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String genre;
    final String year;
    /** From the title tag */
    final String displayName;
    /** No metadata key holds a description, so it stays empty. */
    final String description = "";

    private TrackInfo(MediaMetadataRetriever retriever) {
        artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        displayName = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        final String value = retriever.extractMetadata(key);
        return (value == null) ? "" : value;
    }

    /**
     * Reads the tags of the track at a URL. Slow: call it off the main thread.
     *
     * @return the tags, or null when the track has none
     * @throws IOException when the retriever cannot be released; a RuntimeException when the
     *         track cannot be read
     */
    static TrackInfo read(String path) throws IOException {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path, new HashMap<String, String>());
            final TrackInfo info = new TrackInfo(retriever);
            final boolean tagged = !(info.artist + info.album + info.genre + info.year
                    + info.displayName).isEmpty();
            return tagged ? info : null;
        } finally {
            retriever.release();
        }
    }
}
