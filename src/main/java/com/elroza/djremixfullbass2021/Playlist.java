package com.elroza.djremixfullbass2021;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its metadata and its tracks. Made by a PlaylistBuilder, or read from an
 * app-private JSON file by a PlaylistLoader, which also writes it.
 */
final class Playlist {
    final String id;
    final String name;
    final String title;
    final String description;
    final String version;
    final String checksum;
    final String uriBase;
    final String artworkUrl;
    final String artwork;
    final String author;
    final String creator;
    final String copyright;
    final String category;
    final String domainUrl;
    /** The tracks in playing order, never null */
    final List<AudioItem> tracks;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        title = builder.title;
        description = builder.description;
        version = builder.version;
        checksum = builder.checksum;
        uriBase = builder.uriBase;
        artworkUrl = builder.artworkUrl;
        artwork = builder.artwork;
        author = builder.author;
        creator = builder.creator;
        copyright = builder.copyright;
        category = builder.category;
        domainUrl = builder.domainUrl;
        tracks = new ArrayList<>(builder.tracks);
    }

    /** The file form: the fields by name, the tracks as an array of objects */
    private JSONObject toJson() throws JSONException {
        final JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            items.put(new JSONObject()
                    .put("id", track.id)
                    .put("title", track.title)
                    .put("path", track.path)
                    .put("description", track.description)
                    .put("trackType", track.trackType));
        }
        // put leaves out a null value, and optString reads a missing one back as null
        return new JSONObject()
                .put("id", id)
                .put("name", name)
                .put("title", title)
                .put("description", description)
                .put("version", version)
                .put("checksum", checksum)
                .put("uriBase", uriBase)
                .put("artworkUrl", artworkUrl)
                .put("artwork", artwork)
                .put("author", author)
                .put("creator", creator)
                .put("copyright", copyright)
                .put("category", category)
                .put("domainUrl", domainUrl)
                .put("tracks", items);
    }

    /** Reads what toJson wrote; the id and the tracks array must be there */
    private static Playlist fromJson(JSONObject json) throws JSONException {
        final PlaylistBuilder builder =
                new PlaylistBuilder(json.getString("id"), json.optString("name", null));
        builder.title = json.optString("title", null);
        builder.description = json.optString("description", null);
        builder.version = json.optString("version", null);
        builder.checksum = json.optString("checksum", null);
        builder.uriBase = json.optString("uriBase", null);
        builder.artworkUrl = json.optString("artworkUrl", null);
        builder.artwork = json.optString("artwork", null);
        builder.author = json.optString("author", null);
        builder.creator = json.optString("creator", null);
        builder.copyright = json.optString("copyright", null);
        builder.category = json.optString("category", null);
        builder.domainUrl = json.optString("domainUrl", null);
        final JSONArray items = json.getJSONArray("tracks");
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            builder.tracks.add(new AudioItem(item.getString("id"),
                    item.optString("title", null),
                    item.getString("path"),
                    item.optString("description", null),
                    item.optString("trackType", null)));
        }
        return builder.build();
    }

    /**
     * The progress of a load, save or build. Another thread may set CANCELLED at any time; after
     * that the work no longer changes it.
     */
    abstract static class Task {
        volatile PlaylistLoader.LoadStatus status = PlaylistLoader.LoadStatus.PENDING;

        /** Moves on to the next status, unless cancelled */
        void advance(PlaylistLoader.LoadStatus next) {
            if (status != PlaylistLoader.LoadStatus.CANCELLED) {
                status = next;
            }
        }

        boolean isPending() {
            return status == PlaylistLoader.LoadStatus.PENDING;
        }

        boolean isRunning() {
            return status == PlaylistLoader.LoadStatus.RUNNING;
        }

        boolean isCancelled() {
            return status == PlaylistLoader.LoadStatus.CANCELLED;
        }

        boolean isFailed() {
            return status == PlaylistLoader.LoadStatus.FAILED;
        }
    }

    /**
     * Reads a playlist from an app-private file, or writes one there.
     */
    static final class PlaylistLoader extends Task {
        enum LoadStatus {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        /** When the file read by load was last saved, in milliseconds since the epoch */
        long timestamp;

        private Playlist playlist;

        /** A loader that reads a playlist with load */
        PlaylistLoader() {
        }

        /** A loader that writes the given playlist with save */
        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist from the app-private file.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or holds no playlist
         */
        void load(Context context, String filename) throws IOException {
            advance(LoadStatus.RUNNING);
            LoadStatus outcome = LoadStatus.FAILED;
            try {
                final StringBuilder text = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        context.openFileInput(filename), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                }
                timestamp = context.getFileStreamPath(filename).lastModified();
                playlist = fromJson(new JSONObject(text.toString()));
                outcome = LoadStatus.FINISHED;
            } catch (JSONException e) {
                throw new IOException("No playlist in " + filename, e);
            } finally {
                advance(outcome);
            }
        }

        /**
         * @param context unused: load has read the playlist already
         * @return the playlist read by load, or the one given to the constructor
         */
        Playlist getPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist to the app-private file, replacing it */
        void save(Context context, String filename) throws IOException {
            advance(LoadStatus.RUNNING);
            LoadStatus outcome = LoadStatus.FAILED;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
                outcome = LoadStatus.FINISHED;
            } catch (JSONException e) {
                throw new IOException("Cannot write the playlist " + playlist.id, e);
            } finally {
                advance(outcome);
            }
        }
    }

    /**
     * Makes a playlist from its metadata and the entries of the track arrays.
     */
    static final class PlaylistBuilder extends Task {
        private final String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        public String name;
        public String title;
        public String description;
        public String version;
        public String checksum;
        public String uriBase;
        public String artworkUrl;
        public String artwork;
        public String author;
        public String creator;
        public String copyright;
        public String category;
        public String domainUrl;

        PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of the arrays, which must be as long as files. Each track's id
         * is its position in the playlist.
         */
        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            advance(PlaylistLoader.LoadStatus.RUNNING);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(String.valueOf(tracks.size()), titles[i], files[i],
                        descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** @return the playlist, or null once cancelled */
        Playlist build() {
            advance(PlaylistLoader.LoadStatus.FINISHED);
            return isCancelled() ? null : new Playlist(this);
        }

        void cancel() {
            status = PlaylistLoader.LoadStatus.CANCELLED;
        }
    }
}
