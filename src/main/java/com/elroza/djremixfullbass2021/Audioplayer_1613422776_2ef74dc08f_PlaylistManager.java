/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onStartCommand handles cancel requests at once on
 * the main thread by flagging the loader and builder in use, while every intent is still queued to
 * onHandleIntent, which acts on load, expand and save. Each step records a PlaylistStatus both in
 * the volatile status field and in shared preferences, so the static getStatus helpers can read
 * progress from other components. The static currentPlaylist is the input to expand and save, and
 * it is replaced just before each loaded or expanded broadcast.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 * Can save, load, and generate Playlists based on input arrays.
 *
 */
public class Audioplayer_1613422776_2ef74dc08f_PlaylistManager extends IntentService {
    /**
     * Loader of the current load or save, replaced on each call of loadPlaylist or savePlaylist;
     * onStartCommand and onDestroy read it from the main thread to cancel it, hence volatile.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    /**
     * Last status passed to setStatus; broadcastError and the not-loaded broadcast send its name,
     * so it must be set before they are called.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Builder of the expansion in progress, kept in a field so a cancel from the main thread can
     * reach it while addTracks runs.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel intent and never cleared in this class, so after a cancel every later load
     * or expansion in the same service instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Playlist shared across the app: expand and save read it, and broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1613422776_2ef74dc08f_PlaylistManager() {
        super("Audioplayer_1613422776_2ef74dc08f_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast method uses it, so none of them may run before
        // onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks a pending or running load as cancelled unless the status says a save is in
        // progress, so a save is left to run on when the service is destroyed.
        if( status!=PlaylistStatus.SAVING && playlistStore != null && ( playlistStore.isPending() || playlistStore.isRunning() )) {
            playlistStore.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier load or expansion instead of waiting behind
        // it.
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // The cancel intent is still passed to super below and queued, and onHandleIntent
                // then ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default is 1000*60*60*24 = 86,400,000 ms (one day).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24 );

                Playlist playlist = null;
                // A null or empty filename is reported at once as ERROR_LOADING, without touching
                // storage.
                if( filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                    return;
                }
                // A cancel flag on the service, the loader or the builder turns the outcome into
                // CANCELLED_LOADING even if a playlist was read; otherwise a null playlist is
                // reported as not loaded, with the status loadPlaylist left, such as STALE or
                // NOT_FOUND.
                if( !cancelled && (playlistStore == null || !playlistStore.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                    if( playlist != null ) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        Intent notFoundIntent = new Intent();
                        notFoundIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notFoundIntent.putExtra(EXTRA_STATUS, status.name());
                        notFoundIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notFoundIntent);
                    }
                } else {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError(filename, null );
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING);
                // Reads the shared playlist once, so the rest of the expansion works on this one
                // object even if the static field is replaced meanwhile.
                final Playlist original = currentPlaylist;
                Playlist expanded = null;

                if( original != null) {
                    // The four resource IDs default to 0, which names no resource, so callers must
                    // supply every one for the getStringArray calls below to succeed.
                    final int fileResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typeResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a non-empty name; a null name passes this
                    // test, and savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveExpanded = !"".equals(expandedFilename)
                            && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expansion before any
                    // resources are read.
                    if( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null, original.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before addTracks runs, so onStartCommand or
                            // onDestroy can cancel it mid-build.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    original.id, original.name);
                            if (playlistBuilder != null) {
                                final String[] files = resources
                                        .getStringArray(fileResId);
                                final String[] titles = resources
                                        .getStringArray(titleResId);
                                final String[] descriptions = resources
                                        .getStringArray(descResId);
                                final String[] types = resources
                                        .getStringArray(typeResId);
                                final Playlist.PlaylistBuilder builder = playlistBuilder;
                                // Metadata is copied from the original, so the expanded playlist
                                // keeps its id, name, version, checksum, description and URI base.
                                builder.version = original.version;
                                builder.checksum = original.checksum;
                                builder.description = original.description;
                                builder.uriBase = original.uriBase;
                                expanded = builder
                                        .addTracks(files, titles, descriptions, types)
                                        .build();
                            }
                        }
                    }
                    // The builder's own cancelled state wins over a built result, so a cancel
                    // during addTracks is reported even if build returned a playlist.
                    if( playlistBuilder != null && playlistBuilder.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError(null,original.id);
                    } else if( expanded != null ) {
                        // update status
                        setStatus( PlaylistStatus.EXPANDED );
                        // update AudioService
                        AudioService.onPlaylistExpanded(expanded);
                        // broadcast result
                        broadcastExpanded( expanded );

                        // Saving runs after AudioService is told and the expanded broadcast is
                        // sent, so listeners see PLAYLIST_EXPANDED before PLAYLIST_SAVED or the
                        // error for the save.
                        if (saveExpanded) {
                            savePlaylist(expanded, expandedFilename);
                        }
                    } else {
                        // update status
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(null,original.id);
                    }
                } else {
                    // update status
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null,null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus( PlaylistStatus.SAVING );
                // Saves whatever the shared playlist is when this intent is handled; a null
                // playlist or a missing filename ends in ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Replaces any earlier loader, so cancel requests reach only this load from now on.
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if( playlistStore != null ) {
            try {
                // The clock is read before load, so the time spent reading does not count toward
                // the playlist's age.
                final long now = System.currentTimeMillis();
                playlistStore.load( this, filename);
                // A cancelled or failed load returns null and leaves the status at LOADING, as set
                // by onHandleIntent.
                if(!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    final long age = now - playlistStore.timestamp;
                    // A max age of 0 or less accepts any age; otherwise a timestamp in the future
                    // (negative age) also counts as stale. With the one-day default, a file
                    // stamped two days ago has an age of 172,800,000 ms, so it is STALE and null
                    // is returned.
                    if ( maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService learns of the playlist here, before onHandleIntent checks
                        // for cancellation and broadcasts.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch( FileNotFoundException e ) {
                // A missing file is told apart from other read errors: NOT_FOUND instead of
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist( Playlist playlist, String filename ){
        boolean saved = false;
        // Any failed check or IOException leaves saved false, which yields ERROR_SAVING and an
        // error broadcast below.
        if( playlist != null && filename!=null && !"".equals(filename) ){
            setStatus( PlaylistStatus.SAVING);
            // Wraps the playlist in a loader that does the writing; it also becomes the store that
            // onDestroy and a cancel look at.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if( playlistStore != null ) {
                try {
                    playlistStore.save(this, filename);
                    saved = true;
                    setStatus( PlaylistStatus.SAVED );
                    broadcastSaved( filename );
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if( !saved ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError(filename, null);
        }
    }

    private void setStatus( PlaylistStatus newStatus ) {
        // The field serves broadcasts from this instance, and the preference copy lets other
        // components read the state through getStatus.
        status = newStatus;
        saveStatus(PREF_STATUS, newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if( prefs != null ) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString( key, status.name() );
                // commit blocks until the value is written; every setStatus caller runs on the
                // worker thread.
                edit.commit();
            }
        }
    }

    /**
     * Reads the persisted status, or UNKNOWN when nothing was stored yet; a stored name that
     * matches no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE);
        if( prefs != null ) {
            if( prefs.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static final String PACKAGE_NAME = "com.elroza.djremixfullbass2021.Audioplayer_1613422776_2ef74dc08f";

    // IntentService commands are prefixed by this value
    public static String getActionPrefix(){
        // Every action and broadcast name starts with this prefix; the extras below use their own
        // fixed prefix instead.
        return PACKAGE_NAME + ".PlaylistManager.";
    }

    // IntentService commands
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // command action & categories (all carried by broadcast Intents)
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // PlaylistManager preferences
    private static final String PREF_FILENAME = PACKAGE_NAME + ".PlaylistManager";
    /**
     * Single key under which setStatus stores the status name.
     */
    private static final String PREF_STATUS = "STATUS";

    // Intent extras
    private static final String EXTRA_FILENAME = "com.elroza.djremixfullbass2021.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.elroza.djremixfullbass2021.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.elroza.djremixfullbass2021.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.elroza.djremixfullbass2021.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.elroza.djremixfullbass2021.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Create an Intent for use with Context.startService() to load a Playlist. *
     * Settings:
     * * load local playlist file
     * * force reload by setting max age to zero
     *
     * @param context An Android {@link Context} to use for creating the Intent
     * @return An Intent ready to use with Context.startService()
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Names this service class directly, so the LOAD action reaches onHandleIntent; a null or
        // empty filename ends there in ERROR_LOADING.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1613422776_2ef74dc08f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // extra = 0 to ensure a re-load
        return intent;
    }

    private void broadcastLoaded( Playlist playlist, String filename ){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending, so a receiver calling getCurrentPlaylist sees the playlist named by
        // the id extra.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    private void broadcastExpanded( Playlist playlist ){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Same order as broadcastLoaded: shared playlist first, then the broadcast with its id.
        currentPlaylist = playlist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved( String filename ){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError( String filename, String playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is the one set just before the call, such as CANCELLED_EXPANDING; the
        // filename and playlist id are added only when non-null, so receivers must expect either
        // to be absent.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if( filename!=null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId!=null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
