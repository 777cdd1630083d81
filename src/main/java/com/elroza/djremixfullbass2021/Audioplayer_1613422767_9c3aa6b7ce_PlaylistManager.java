/*
 * Background service that loads, expands and saves playlists one request at a time on the
 * IntentService worker thread, and reports each outcome through local broadcasts. Load reads a
 * file through a PlaylistLoader and may reject it as stale, expand rebuilds the current playlist
 * with tracks from four string-array resources, and save writes the current playlist through a
 * loader. The playlist being worked on lives in a static field that other classes can read and
 * set. Each step records a PlaylistStatus both in a volatile field and in shared preferences, so
 * getStatus can query it from any context. A cancel intent is caught in onStartCommand on the main
 * thread, so it can flag the running loader or builder while the worker is still busy.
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

public class Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager extends IntentService {
    /**
     * Common prefix for the action and broadcast names below; those static finals are built from
     * it when the class is initialised.
     */
    public static String getActionPrefix() {
        return "com.elroza.djremixfullbass2021.Audioplayer_1613422767_9c3aa6b7ce.PlaylistManager.";
    }

    /**
     * Last status set by this instance; error and not-loaded broadcasts copy its name into
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy touch these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Set by a cancel intent and kept for the rest of this instance's life; load checks it after
     * reading, expand before building.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives a single request and service instance; expand and save act
     * on whatever is here, not on an intent extra.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {return currentPlaylist;}

    public Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager() {
        super("Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper sends through this manager, and onHandleIntent only runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the save loader, so it is left alone and the write
        // is not marked cancelled; a pending or running builder is cancelled in any state.
        if (status != PlaylistStatus.SAVING){
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
            }
        }
        if ((builder != null) && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work already
        // running in onHandleIntent instead of waiting behind it; the cancel intent itself is
        // still passed on and does nothing there.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    /**
     * Max age 0 turns off the staleness check in loadPlaylist, so any snapshot the loader reads is
     * accepted.
     */
    static Intent createLoadIntent(Context context, String filename){
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613422767_9c3aa6b7ce_PlaylistManager.class);
        intent.putExtra("com.elroza.djremixfullbass2021.PlaylistManager.extra.FILENAME",filename);
        intent.putExtra("com.elroza.djremixfullbass2021.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL  = getActionPrefix()+"action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";

    /**
     * Keys used both on requests to this service and on the broadcasts it sends back.
     */
    public static final String EXTRA_STATUS = "com.elroza.djremixfullbass2021.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.elroza.djremixfullbass2021.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.elroza.djremixfullbass2021.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elroza.djremixfullbass2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, snapshots older than 86,400,000 ms (24 hours) count as stale.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and no file access.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result: a playlist read before the cancel arrived
                    // is dropped and reported as CANCELLED_LOADING.
                    if (cancelled || ((loader != null && loader.isCancelled())) || ((builder != null) && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(playlistLoadedIntent);
                        } else {
                            // Reached for a stale snapshot, a missing file, a read error or a
                            // loader failure; EXTRA_STATUS tells which, and after a loader failure
                            // it still reads LOADING because loadPlaylist sets nothing then.
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist targetPlaylist = null;
                // Expansion copies metadata from the static current playlist, so without one it
                // fails at once.
                Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Each id defaults to 0, which is not a valid resource, and getStringArray would
                // throw Resources.NotFoundException, so callers must supply all four array ids.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs the extra set and a filename that is not empty; a null filename passes
                // this test and then ends in ERROR_SAVING inside savePlaylist.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Only sees cancels that arrived before building; one arriving during addTracks
                // shows up through builder.isCancelled below.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes the source id and name, and the lines below copy the
                        // rest of its metadata, so only the tracks come from the resource arrays.
                        builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (builder != null) {
                            String[] filesAsStrings = res.getStringArray(filesResId);
                            String[] titlesAsStrings = res.getStringArray(titlesResId);
                            String[] descriptionsAsStrings = res.getStringArray(descriptionsResId);
                            String[] trackTypesAsStrings = res.getStringArray(trackTypesResId);

                            builder.description = sourcePlaylist.description;
                            builder.artworkUrl = sourcePlaylist.artworkUrl;
                            builder.author = sourcePlaylist.author;
                            builder.version = sourcePlaylist.version;
                            targetPlaylist = builder.addTracks(
                                    filesAsStrings,
                                    titlesAsStrings,
                                    descriptionsAsStrings,
                                    trackTypesAsStrings)
                                    .build();
                        }
                    }
                }
                // A cancel during addTracks or build leaves the builder cancelled, and that
                // outcome wins even if build returned a playlist.
                if ((builder != null) && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                } else {
                    if (targetPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        // The audio service is told first, then currentPlaylist is replaced before
                        // the broadcast, so receivers calling getCurrentPlaylist see the expanded
                        // list.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(targetPlaylist);
                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = targetPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);
                        // Saving runs in the same worker call after the expanded broadcast and
                        // sends its own saved or error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(targetPlaylist, filename);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Uses whatever the static field holds when the request is handled; null ends in
                // ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load was neither cancelled nor failed and the snapshot is
     * fresh enough; every other path returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so time spent reading does not count toward the snapshot age.
                long fetchStart = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) return playlist;
                long snapshotAgeMillis = fetchStart - loader.timestamp;
                // Example: fetchStart 10,000 and timestamp 4,000 give an age of 6,000, which is
                // STALE under a max age of 5,000; a timestamp later than fetchStart gives a
                // negative age, also STALE. A max age of 0 or less skips the check.
                if ((maxAgeMillis > 0) && ((snapshotAgeMillis < 0) || snapshotAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success sets SAVED and broadcasts the filename; a null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null)
                && (filename != null)
            && ! "".equals(filename)){
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field, so a cancel or onDestroy during the write acts on this
            // save loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the shared error tail that every other path falls through
                // to.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Writing both the field and shared preferences lets other components read the status through
     * getStatus without holding this service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(STATUS, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.elroza.djremixfullbass2021.Audioplayer_1613422767_9c3aa6b7ce.PlaylistManager", 0);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously, so the stored status is current before the worker
                // thread takes its next step.
                editor.commit();
            }
        }
    }

    private static final String STATUS = "STATUS";

    /**
     * UNKNOWN when nothing has been stored; valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        "com.elroza.djremixfullbass2021.Audioplayer_1613422767_9c3aa6b7ce.PlaylistManager", 0);
        if (prefs != null && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
            return ((status == PlaylistStatus.LOADING)
            || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Also true while EXPANDING.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return ((status == PlaylistStatus.SAVING)
            || (status == PlaylistStatus.EXPANDING));
    }

    private void broadcastSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * Filename and id are added only when not null, while the status name is always attached so
     * receivers can tell which failure occurred.
     */
    private void broadcastError(String filename, String playlistId){
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }
}
