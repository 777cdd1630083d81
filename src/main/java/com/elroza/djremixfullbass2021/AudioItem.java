package com.elroza.djremixfullbass2021;

/**
 * One track of a playlist: the playlist builder makes one per entry of the string arrays.
 */
final class AudioItem {
    final String id;
    final String title;
    /** The track's file or URL */
    final String path;
    final String description;
    final String trackType;

    AudioItem(String id, String title, String path, String description, String trackType) {
        this.id = id;
        this.title = title;
        this.path = path;
        this.description = description;
        this.trackType = trackType;
    }
}
