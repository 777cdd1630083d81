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
 * This IntentService loads, expands and saves playlists
 */
public class PlaylistManagerService extends IntentService {
    /**
     * Shared by the action and broadcast names below and returned by getPrefix. The extra keys use
     * a different prefix, so an extra name cannot be built from this one.
     */
    private static final String ACTION_PREFIX =
            "com.elroza.djremixfullbass2021.Audioplayer_1613422764_84db2e7c1b.PlaylistManager.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.elroza.djremixfullbass2021.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.elroza.djremixfullbass2021.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_FILES_RES_ID =
            "com.elroza.djremixfullbass2021.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.elroza.djremixfullbass2021.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.elroza.djremixfullbass2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.elroza.djremixfullbass2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.elroza.djremixfullbass2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID =
            "com.elroza.djremixfullbass2021.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_STATUS =
            "com.elroza.djremixfullbass2021.PlaylistManager.extra.STATUS";

    /**
     * The last loaded or expanded Playlist
     */
    private static Playlist loadedPlaylist;

    /**
     * Gives callers the prefix common to every action and broadcast name, but not to the extra
     * keys.
     */
    public static String getPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Sets the last loaded or expanding Playlist
     *
     * @param playlist The Playlist to set
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // Static, so the playlist outlives any one service instance and is shared with every
        // caller in the process. EXPAND and SAVE act on whatever was stored here last.
        loadedPlaylist = playlist;
    }

    /**
     * Gets the last loaded or expanding Playlist
     *
     * @return The last loaded or expanding Playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * The current status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * LocalBroadcastManager instance
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The PlaylistLoader used to load or save the playlist
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * The PlaylistBuilder used to expand the playlist
     */
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * True if the service has been stopped
     */
    private volatile boolean cancelled;

    /**
     * Constructor
     */
    public PlaylistManagerService() {
        // This is the name of the IntentService worker thread. Intents are handled one at a time
        // on that thread, in arrival order.
        super("Audioplayer_1613422764_84db2e7c1b_PlaylistManager");
    }

    /**
     * The system calls this to perform one-time setup procedures when the service is started for the first time
     */
    @Override
    public void onCreate() {
        // Always call superclass
        super.onCreate();

        // Create an instance of LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The system calls this as the service is shutting down
     */
    @Override
    public void onDestroy() {
        // Cancel the current loader
        if ((status != PlaylistStatus.SAVING) && (loader != null)
                && (loader.isPending() || loader.isRunning())) {
            // Skipped while SAVING, because savePlaylist reuses the loader field for the save and
            // a save in progress is left to finish.
            loader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
        }

        // Cancel the current builder
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }

        // Always call superclass
        super.onDestroy();
    }

    /**
     * The system calls this to start the service
     *
     * @param intent  the Intent supplied in startService(Intent)
     * @param flags   additional data about this request
     * @param startId a unique integer representing this specific request to start
     * @return Indicates what semantics the system should use for the service's current started state
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued. A CANCEL handled
        // only in onHandleIntent would wait behind the work it is meant to stop.
        if (intent != null) {
            final String action = intent.getAction();

            // If this is a request to cancel, then save the request so the service will stop
            if (ACTION_CANCEL.equals(action)) {
                // Never reset to false in this class. Once set, every later LOAD or EXPAND on this
                // instance reports cancelled; only a new service instance starts clear.
                cancelled = true;

                // Cancel the current loader
                if (loader != null) {
                    loader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
                }

                // Cancel the current builder
                if (builder != null) {
                    builder.cancel();
                }

                // Stop the service when possible
                stopSelf();
            }
        }

        // Always call superclass
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     *
     * @param intent Description of what work needs to be done
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            // A LOAD without EXTRA_MAX_AGE_MILLISECS accepts only playlists up to 1000 * 60 * 60 *
            // 24 = 86,400,000 ms (24 hours) old. createLoadIntent passes 0 to accept any age.
            final String action = intent.getAction();

            // If the Intent fires the Load action
            if (ACTION_LOAD.equals(action)) {
                // Start loading the playlist
                setStatus(PlaylistStatus.LOADING);

                // Pull the file name from the Intent
                String filename = intent.getStringExtra(PlaylistManagerService.EXTRA_FILENAME);

                // Pull out any max acceptable age from the Intent
                long maxAge = intent.getLongExtra(PlaylistManagerService.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                // If a filename was supplied
                if ((filename != null) && (!"".equals(filename))) {
                    // Attempt to load the playlist from the specified file
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If the load was cancelled
                    if (cancelled
                            || ((loader != null) && (loader.isCancelled()))
                            || ((builder != null) && builder.isCancelled())) {
                        // The builder field is kept from the last EXPAND, so a cancelled expansion
                        // also makes this load report CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    // If the playlist loaded
                    else if (playlist != null) {
                        // Notify any listeners that the playlist has loaded
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so a receiver that calls
                        // getLoadedPlaylist sees this playlist.
                        PlaylistManagerService.loadedPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(playlistIntent);
                    }
                    // If the playlist could not be loaded
                    else {
                        // Notify listeners that the playlist was not loaded
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                        // or still LOADING when the loader failed without throwing.
                        playlistIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(playlistIntent);
                    }
                }
                // If there was no filename
                else {
                    // Reached for a null or empty file name, in which case nothing is read.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            // If the Intent fires the Expand action
            else if (ACTION_EXPAND.equals(action)) {
                // Start expanding the playlist
                setStatus(PlaylistStatus.EXPANDING);

                // Get the currently loaded playlist
                Playlist unexpandedPlaylist = loadedPlaylist;

                // If there is a playlist to expand
                if (unexpandedPlaylist != null) {
                    Playlist playlist = null;
                    boolean saveAfterExpanding = false;
                    String filename = null;

                    // Kept so the error broadcasts below still name the playlist being expanded.
                    String unexpandedPlaylistId = unexpandedPlaylist.id;

                    // Pull the IDs of the string array resources from the Intent
                    final int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Every resource ID must be supplied. The default 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException for it, which is not
                    // caught here.
                    final int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // A null file name still passes the empty-string test. With the flag set,
                    // savePlaylist then runs and reports ERROR_SAVING.
                    saveAfterExpanding = ((!"".equals(filename)) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


                    // If the expansion was cancelled
                    if (cancelled) {
                        // Only a cancel requested before the build starts is seen here. A cancel
                        // during addTracks or build shows up through builder.isCancelled below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    }
                    // Get the audio file IDs to add to the playlist
                    else {
                        // Get the resources
                        Resources resources = getResources();

                        // If able to access the application's resources
                        if (resources != null) {
                            // Get a builder to help build the playlist
                            builder = new Playlist.PlaylistBuilder(
                                    unexpandedPlaylist.id,
                                    unexpandedPlaylist.title);
                            // Stored in the field before the arrays are read, so a CANCEL or
                            // onDestroy arriving during the build can reach it.
                            if (builder != null) {
                                // Get the string arrays
                                String[] audioFileIds = resources
                                        .getStringArray(filesResId);
                                String[] titles = resources
                                        .getStringArray(titlesResId);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                // Copy the metadata from the playlist being expanded
                                builder.creator = unexpandedPlaylist.creator;
                                builder.copyright = unexpandedPlaylist.copyright;
                                builder.description = unexpandedPlaylist.description;
                                builder.artwork = unexpandedPlaylist.artwork;

                                // Add the track information to the playlist
                                playlist = builder.addTracks(
                                                audioFileIds,
                                                titles,
                                                descriptions,
                                                trackTypes)
                                        .build();
                            }
                        }
                    }

                    // If the expansion was cancelled
                    if ((builder != null) && (builder.isCancelled())) {
                        // When the build never ran, this checks the builder left from an earlier
                        // EXPAND.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                    // If the expanded playlist exists
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the expanded playlist to the audio service
                        AudioService.onPlaylistExpanded(playlist);

                        // Notify any listeners that the playlist was expanded
                        // Send an Intent announcing that the loaded playlist was expanded
                        final Intent playlistIntent = new Intent();
                        playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before broadcasting so receivers read the expanded
                        // playlist. A later SAVE writes this one.
                        PlaylistManagerService.loadedPlaylist = playlist;
                        playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(playlistIntent);

                        // Save the expanded playlist?
                        if (saveAfterExpanding) {
                            // Runs after EXPANDED is stored and broadcast, so the final stored
                            // status becomes SAVED or ERROR_SAVING.
                            savePlaylist(playlist, filename);
                        }
                    }
                    // If the expansion failed
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, unexpandedPlaylistId);
                    }
                }
                // If there is no loaded playlist to expand
                else {
                    // EXPAND needs an earlier LOAD or setLoadedPlaylist in this process. This
                    // error carries neither file name nor playlist ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            // If the Intent fires the Save action
            else if (ACTION_SAVE.equals(action)) {
                // Start saving the playlist
                setStatus(PlaylistStatus.SAVING);

                // Get the currently loaded playlist
                Playlist playlist = PlaylistManagerService.loadedPlaylist;

                // Get the output file name from the Intent
                String filename = intent.getStringExtra(PlaylistManagerService.EXTRA_FILENAME);

                // Attempt to save the playlist
                savePlaylist(playlist, filename);
            }
            // If the Intent fires the Cancel action
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Loads the Playlist from the specified file, or returns null if the Playlist could
     * not be loaded
     *
     * @param filename    The name of the file to load the Playlist from
     * @param maxAgeMills The maximum acceptable age of the Playlist, in milliseconds
     * @return The loaded Playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(String filename, long maxAgeMills) {
        // Loads the Playlist
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        // If a PlaylistLoader was instantiated
        if (loader != null) {
            try {
                // Taken before load, so age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // If the load was neither cancelled nor failed
                if ((!loader.isCancelled()) && (!loader.isFailed())) {
                    // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now,
                    // the age exceeds the limit and the playlist is STALE. A negative age
                    // (timestamp after now) is also stale, and maxAge 0 or less skips the check.
                    long age = now - loader.timestamp;
                    // If the Playlist is stale
                    if ((maxAgeMills > 0) && ((age < 0) || (age > maxAgeMills))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh playlist is built and handed to AudioService; a stale one
                        // yields null.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Pass the loaded Playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must stay ahead of the IOException catch, because FileNotFoundException is a
                // subclass and its catch would otherwise be unreachable.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the Playlist to the specified file
     *
     * @param playlist The Playlist to save
     * @param filename The name of the file to save the Playlist to
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Any failure ends as ERROR_SAVING with an error broadcast: a null playlist, a null or
        // empty file name, or an IOException. SAVE passes loadedPlaylist here, so a SAVE before
        // any LOAD fails this way.
        boolean saved = false;

        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            // SAVING is set before the loader field is replaced, so onDestroy will not cancel the
            // save loader.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the current status
     *
     * @param newStatus The new status
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Also written to shared preferences so getStatus, isLoading and the other static checks
        // can read it from outside the service.
        saveStatus("STATUS", newStatus);
    }

    /**
     * Saves the current status to shared preferences
     *
     * @param key       The preference key to store the status under
     * @param newStatus The new status
     */
    private void saveStatus(String key, PlaylistStatus newStatus) {
        // Access the service's shared preferences
        SharedPreferences sp = this.getSharedPreferences(
                "com.elroza.djremixfullbass2021.Audioplayer_1613422764_84db2e7c1b.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            // Get an editor
            SharedPreferences.Editor editor = sp.edit();
            // commit writes synchronously on the worker thread, so the stored status is current
            // once setStatus returns.
            if (editor != null) {
                // Store the status under the key
                editor.putString(key, newStatus.name());

                // Commit the updated preferences
                editor.commit();
            }
        }
    }

    /**
     * Gets the current status from shared preferences
     *
     * @param caller The ContextWrapper in the current activity
     * @return The current status
     */
    static PlaylistStatus getStatus(ContextWrapper caller) {
        // Returned when nothing has been stored yet. The preferences file name must match the one
        // in saveStatus.
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        // Access the service's shared preferences
        SharedPreferences sp = caller.getSharedPreferences(
                "com.elroza.djremixfullbass2021.Audioplayer_1613422764_84db2e7c1b.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException for a name that is not a current
                // PlaylistStatus constant. Renaming a constant therefore breaks values already
                // stored.
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }

        return playlistStatus;
    }

    /**
     * Determines if the Playlist is currently expanding
     *
     * @param caller The ContextWrapper in the current activity
     * @return True if the Playlist is currently expanding
     */
    static boolean isExpanding(ContextWrapper caller) {
        return (getStatus(caller) == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if a Playlist is currently loading or expanding
     *
     * @param caller The ContextWrapper in the current activity
     * @return True if the Playlist is currently loading or expanding
     */
    static boolean isLoading(ContextWrapper caller) {
        PlaylistStatus playlistStatus = getStatus(caller);
        // EXPANDING counts as loading as well.
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines if a Playlist is currently saving or expanding
     *
     * @param caller The ContextWrapper in the current activity
     * @return True if the Playlist is currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper caller) {
        PlaylistStatus playlistStatus = getStatus(caller);
        // EXPANDING also counts here, since an expansion may end in a save.
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Creates starting Intent for loading the Playlist from the specified file
     *
     * @param sender   The sender of the Intent
     * @param filename The name of the file to load
     * @return The starting Intent for loading the Playlist from the specified file
     */
    static Intent createLoadIntent(Context sender, String filename) {
        // An explicit component, so the intent reaches only this service.
        Intent intent = new Intent(ACTION_LOAD, null, sender, PlaylistManagerService.class);

        // Add the file name to the Intent
        intent.putExtra(PlaylistManagerService.EXTRA_FILENAME, filename);

        // A max age of 0 accepts a Playlist of any age
        intent.putExtra(PlaylistManagerService.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Broadcasts that the specified playlist has been saved
     *
     * @param filename The file to which the playlist has been saved
     */
    private void broadcastSaved(String filename) {
        final Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(playlistIntent);
    }

    /**
     * Broadcasts an error for the specified file
     *
     * @param filename   The file for which an error occurred
     * @param playlistId The last loaded or expanding Playlist
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent playlistIntent = new Intent();
        playlistIntent.setAction(BROADCAST_ERROR);
        playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always present. File name and playlist ID are added only when
        // non-null, so receivers must check for them.
        playlistIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            playlistIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(playlistIntent);
    }
}
