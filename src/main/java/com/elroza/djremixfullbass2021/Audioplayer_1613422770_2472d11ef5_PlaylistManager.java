/*
 * Runs playlist jobs one at a time on a background worker: LOAD reads a cached playlist file and
 * accepts it only if it is fresh enough, EXPAND builds a full playlist from the last loaded one
 * plus string-array resources, and SAVE writes the last playlist back to a file. The static
 * lastPlaylist carries results from one job to the next, so EXPAND and SAVE depend on an earlier
 * LOAD or setLastPlaylist. Each step records its status both in memory and in shared preferences,
 * where the static query methods read it. Results go out as local broadcasts whose actions are
 * getActionPrefix() plus a Broadcasts suffix. CANCEL is handled at once on the main thread by
 * flagging the running loader or builder.
 */
package com.elroza.djremixfullbass2021;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service that manages loading/expanding/persisting a local playlist (with a local cache).
 * The service only supports a single playlist at a time.
 */
public class Audioplayer_1613422770_2472d11ef5_PlaylistManager extends IntentService {


    /**
     * Action suffixes only; senders prepend getActionPrefix() to each, so receivers must register
     * for the full prefixed string.
     */
    protected static final class Broadcasts {
        static final String ERROR = "broadcast.ERROR";

        static final String PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
        static final String PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    }

    protected static final class Actions {
        static final String CANCEL = "com.elroza.djremixfullbass2021.Audioplayer_1613422770_2472d11ef5.PlaylistManager.action.CANCEL";
        static final String LOAD = "com.elroza.djremixfullbass2021.Audioplayer_1613422770_2472d11ef5.PlaylistManager.action.LOAD";
        static final String SAVE = "com.elroza.djremixfullbass2021.Audioplayer_1613422770_2472d11ef5.PlaylistManager.action.SAVE";
        static final String EXPAND = "com.elroza.djremixfullbass2021.Audioplayer_1613422770_2472d11ef5.PlaylistManager.action.EXPAND";
    }

    protected static final class Extras {
        static final String PLAYLIST_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.PLAYLIST_ID";
        static final String STATUS = "com.elroza.djremixfullbass2021.PlaylistManager.extra.STATUS";
        static final String FILENAME = "com.elroza.djremixfullbass2021.PlaylistManager.extra.FILENAME";
        static final String MAX_AGE_MILLISECS = "com.elroza.djremixfullbass2021.PlaylistManager.extra.MAX_AGE_MILLISECS";

        static final String FILES_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.FILES_RES_ID";
        static final String TITLES_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.TITLES_RES_ID";
        static final String DESCRIPTIONS_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        static final String TRACK_TYPES_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";

        static final String SAVE_AFTER_EXPANDING = "com.elroza.djremixfullbass2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    /**
     * Static, so it outlives each service instance and is shared with callers of getLastPlaylist
     * and setLastPlaylist; LOAD and EXPAND replace it on success.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because CANCEL and onDestroy read these on the main thread while onHandleIntent
     * writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Kept in fields, not locals, so that CANCEL and onDestroy can reach the job that is running
     * now.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;


    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audioplayer_1613422770_2472d11ef5_PlaylistManager() {
        super("Audioplayer_1613422770_2472d11ef5_PlaylistManager");
    }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Local broadcasts stay inside this app's process; every result and error goes out through
        // this manager.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING, because savePlaylist reuses this field for the
        // write and marking it cancelled would affect a save in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so it is only passed on to the superclass.
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.CANCEL.equals(action)) {
                // Sets the flag before stopSelf so the worker sees it at its next cancellation
                // check.
                cancelled = true;
                if (loader != null) {
                    loader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (Actions.LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Extras.FILENAME);
            // 86400000 ms is 24 hours; this default applies only when the extra is absent, and
            // createLoadIntent passes 0 instead.
            final long maxAgeMS = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);

            } else {
                final Playlist playlist = loadPlaylist(filename, maxAgeMS);

                // Check if the task was cancelled before proceeding
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    // A cancelled load is reported through the generic ERROR broadcast, not
                    // PLAYLIST_NOT_LOADED.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Null here covers STALE, NOT_FOUND, ERROR_LOADING and a loader that failed
                // without an exception; the STATUS extra carries whichever status loadPlaylist
                // last set.
                if (playlist == null) {
                    // An error occured loading the playlist

                    Intent error = new Intent();
                    error.setAction(Audioplayer_1613422770_2472d11ef5_PlaylistManager.getActionPrefix() +
                            Broadcasts.PLAYLIST_NOT_LOADED);
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra(Audioplayer_1613422770_2472d11ef5_PlaylistManager.Extras.STATUS,
                            status.name());
                    error.putExtra(Extras.FILENAME, filename);
                    broadcaster.sendBroadcast(error);

                } else {
                    // Loaded successfully! Notify the UI (if available)

                    Intent done = new Intent();
                    done.setAction(Audioplayer_1613422770_2472d11ef5_PlaylistManager.getActionPrefix() +
                            Broadcasts.PLAYLIST_LOADED);
                    done.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored so that a following EXPAND or SAVE works on this playlist.
                    lastPlaylist = playlist;
                    done.putExtra(Extras.FILENAME, filename);
                    done.putExtra(Extras.PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(done);
                }
            }

        } else if (Actions.EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Copied to a local so that a setLastPlaylist call during this job does not change
            // which playlist is expanded.
            final Playlist original = lastPlaylist;
            if (original == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = original.id;
            Resources res = null;

            int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(Extras.FILENAME);
            // An empty filename turns saving off; a null filename still allows saving, but
            // savePlaylist then rejects it and broadcasts ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
            String[] files = null;
            String[] titles = null;
            String[] descriptions = null;
            String[] trackTypes = null;

            Playlist.PlaylistBuilder builder;
            Playlist playlist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, original.id);
                return;
            } else {
                res = getResources();
                if (res != null) {
                    // Assigned to the field before building so that CANCEL can call cancel() on
                    // this builder while addTracks runs.
                    expander = new Playlist.PlaylistBuilder(original.id, original.title);
                    builder = expander;
                    if (builder != null) {
                        // Each of the four resource-id extras must name a string-array resource;
                        // the arrays are passed together to addTracks.
                        files = res.getStringArray(filesResId);
                        titles = res.getStringArray(titlesResId);
                        descriptions = res.getStringArray(descriptionsResId);
                        trackTypes = res.getStringArray(trackTypesResId);
                        // Only the playlist metadata is copied from the loaded playlist; the track
                        // list comes from the resource arrays.
                        builder.description = original.description;
                        builder.artwork = original.artwork;
                        builder.author = original.author;
                        builder.category = original.category;

                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Check if the task was cancelled before proceeding
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the new playlist before the EXPANDED broadcast goes
                // out.
                AudioService.onPlaylistExpanded(playlist);

                // Expanded successfully! Notify the UI (if available)
                Intent done = new Intent();
                done.setAction(Audioplayer_1613422770_2472d11ef5_PlaylistManager.getActionPrefix() +
                        Broadcasts.PLAYLIST_EXPANDED);
                done.addCategory(Intent.CATEGORY_DEFAULT);
                lastPlaylist = playlist;
                done.putExtra(Extras.PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(done);

                // If requested, save the playlist to a local file
                if (save) {
                    // Runs after the EXPANDED broadcast, so listeners receive EXPANDED first and
                    // then SAVED or ERROR.
                    savePlaylist(playlist, filename);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (Actions.SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no earlier LOAD, EXPAND or setLastPlaylist this is null, and savePlaylist
            // reports ERROR_SAVING.
            final Playlist playlist = lastPlaylist;
            final String filename = intent.getStringExtra(Extras.FILENAME);
            savePlaylist(playlist, filename);

        } else if (Actions.CANCEL.equals(action)) {
            // No action necessary
        }
    }

    /**
     * Returns the cached playlist only if the load succeeded and the file is young enough;
     * otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        loader = new Playlist.PlaylistLoader();
        // A local copy, so that a later replacement of the field by savePlaylist cannot change the
        // loader this call checks.
        Playlist.PlaylistLoader loader = this.loader;
        Playlist playlist = null;
        if (loader == null) {
            return playlist;
        } else {
            try {
                boolean isFresh = false;
                // The time is taken before loading, so the age is measured from when the request
                // started.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: now 10000, timestamp 4000, maxAgeMS 5000 gives ageDiff 6000, which
                    // is over the limit, so the result is STALE and null; a timestamp later than
                    // now makes ageDiff negative and is also stale.
                    final long ageDiff = now - loader.timestamp;
                    // A zero or negative maximum age turns the age check off, so any cached file
                    // counts as fresh.
                    if (maxAgeMS <= 0L) {
                        isFresh = true;
                    } else {
                        isFresh = 0 <= ageDiff && ageDiff <= maxAgeMS;
                    }
                    if (!isFresh) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    return playlist;
                } else {
                    return playlist;
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException must be caught before IOException, its superclass, so that
                // a missing file gets NOT_FOUND and not ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
            return playlist;
    }

    /**
     * Writes the playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED; a null
     * playlist, a null or empty filename, or an IOException ends in ERROR_SAVING.
     */
    private void savePlaylist(final Playlist playlist, final String cacheFilename) {
        if (playlist != null && cacheFilename != null && !"".equals(cacheFilename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so CANCEL and onDestroy now refer to this save loader;
            // onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, cacheFilename);

                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(cacheFilename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached on invalid arguments or after an IOException, since a successful save returns
        // earlier.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(cacheFilename, null);
    }

    /**
     * Every status change is written through to preferences, so the static queries see it from any
     * component, not only this instance.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus("STATUS", newStatus);
    }

    /**
     * commit() writes synchronously, so the persisted status is already updated when setStatus
     * returns on the worker thread.
     */
    private void persistStatus(String key, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(
                "com.elroza.djremixfullbass2021.Audioplayer_1613422770_2472d11ef5.PlaylistManager",
                Context.MODE_PRIVATE);

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, not the instance field, so it works without a running
     * service and returns UNKNOWN before any job has run.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Use the UNKNOWN status if the manager has not been run yet
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Try to retrieve persisted status
        final SharedPreferences prefs = context.getSharedPreferences(
                "com.elroza.djremixfullbass2021.Audioplayer_1613422770_2472d11ef5.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            // The stored string always comes from name() in persistStatus, so valueOf turns it
            // back into the same constant.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * True only while an EXPAND job has set EXPANDING and not yet moved on to another status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both states mean a job has started but has no result yet.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here too, because an EXPAND job may go on to save when asked to.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Create an intent that loads the given playlist file, regardless of its age
     *
     * @param context the context to be used for creating the intent
     * @param filename the name of the playlist file
     * @return the intent to load the given playlist file
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A MAX_AGE_MILLISECS of 0 makes loadPlaylist take its maxAgeMS <= 0 branch, so the age
        // check is skipped.
        Intent intent = new Intent(Audioplayer_1613422770_2472d11ef5_PlaylistManager.Actions.LOAD, null, context,
                Audioplayer_1613422770_2472d11ef5_PlaylistManager.class);
        intent.putExtra(Extras.FILENAME, filename);
        intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Sent only after loader.save returns without throwing.
     */
    private void broadcastSaved(String filename) {
        Intent done = new Intent();
        done.setAction(Audioplayer_1613422770_2472d11ef5_PlaylistManager.getActionPrefix() +
                Broadcasts.PLAYLIST_SAVED);
        done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra(Extras.FILENAME, filename);
        broadcaster.sendBroadcast(done);
    }

    /**
     * The STATUS extra is always set from the current status; FILENAME and PLAYLIST_ID are added
     * only when not null, so receivers must allow for either to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(Audioplayer_1613422770_2472d11ef5_PlaylistManager.getActionPrefix() +
                Broadcasts.ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(Audioplayer_1613422770_2472d11ef5_PlaylistManager.Extras.STATUS, status.name());
        if (filename != null) {
            error.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(error);
    }
    /**
     * Example: the saved broadcast action is
     * "com.elroza.djremixfullbass2021.Audioplayer_1613422770_2472d11ef5.PlaylistManager.broadcast.PLAYLIST_SAVED".
     */
    public static String getActionPrefix() {return "com.elroza.djremixfullbass2021.Audioplayer_1613422770_2472d11ef5.PlaylistManager.";}
}
