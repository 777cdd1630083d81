/*
 * Runs playlist work on a background worker: it loads a playlist file, expands the currently
 * loaded playlist with tracks from string-array resources, and saves it to a file. Each request
 * arrives as an Intent carrying one of the action strings and is handled in onHandleIntent. That
 * method calls loadPlaylist or savePlaylist, keeps the shared static loadedPlaylist up to date and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * also writes it to shared preferences so other components can poll it with readStatus and the
 * is... helpers. A cancel is acted on at once in onStartCommand on the main thread, by flagging
 * the service and the running tasks, instead of waiting in the worker queue.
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

public class Audioplayer_1613422773_b8692cac5d_PlaylistManager extends IntentService {

	/**
	 * All action and broadcast names start with this prefix, and getActionPrefix exposes it
	 * because those constants are private.
	 */
	private static final String ACTION_PREFIX = "com.elroza.djremixfullbass2021.Audioplayer_1613422773_b8692cac5d.PlaylistManager.";

	/**
	 * Extra keys use their own shorter prefix, so they do not share ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.elroza.djremixfullbass2021.PlaylistManager.extra.";

	/**
	 * Name of the private preferences file that holds the status under the key "STATUS";
	 * readStatus must use the same name to see what setStatus wrote.
	 */
	private static final String PREFERENCES_NAME = "com.elroza.djremixfullbass2021.Audioplayer_1613422773_b8692cac5d.PlaylistManager";

	// Broadcast action constants
	private static final String ACTION_LOAD                   = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND                 = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE                   = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL                 = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Carries the filename and playlist id, and loadedPlaylist is already replaced when it goes
	 * out.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when no playlist came back and no cancel was seen; its status extra tells why, such as
	 * STALE, NOT_FOUND or ERROR_LOADING.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Shared by bad input, cancellation and failure of every action, so receivers tell them apart
	 * by EXTRA_STATUS.
	 */
	private static final String BROADCAST_ERROR               = ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent extras
	private static final String EXTRA_FILENAME                = EXTRA_PREFIX + "FILENAME";
	/**
	 * Falls back to DEFAULT_MAX_AGE, 24*60*60*1000 = 86,400,000 ms; zero or less turns the age
	 * check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS       = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID            = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                  = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID             = EXTRA_PREFIX + "PLAYLIST_ID";
	
	// Default max age for playlist files is one day
	private static final long DEFAULT_MAX_AGE = 24L * 60 * 60 * 1000;
	
	// The playlist which is currently loaded
	private static Playlist loadedPlaylist;
	
	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel on the main thread and read by the worker; it is never reset, so it holds
	 * for the rest of this service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;

	/**
	 * The loader of the latest load or save, kept in a field so onStartCommand and onDestroy can
	 * mark it cancelled from the main thread.
	 */
	private volatile Playlist.PlaylistLoader fileTask;

	/**
	 * The builder of the latest expand, kept so a cancel from the main thread can reach it.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	
	public static String getActionPrefix () {
		return ACTION_PREFIX;
	}

	public Audioplayer_1613422773_b8692cac5d_PlaylistManager() {
		super("Audioplayer_1613422773_b8692cac5d_PlaylistManager");
	}

	/**
	 * Static, so the playlist outlives the service instance; expand reads it, and load and expand
	 * replace it.
	 */
	static void setLoadedPlaylist (Playlist playlist) {
		Audioplayer_1613422773_b8692cac5d_PlaylistManager.loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist () {
		return Audioplayer_1613422773_b8692cac5d_PlaylistManager.loadedPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Stops pending or running work on teardown, but leaves the loader alone while status is
	 * SAVING so a write in progress can finish; the builder is cancelled in every case.
	 */
	@Override
	public void onDestroy() {
		// Don't cancel an operation that's trying to save data
		if (status != PlaylistStatus.SAVING) {
			// cancel running fileTask
			if ((fileTask != null) && (fileTask.isPending() || fileTask.isRunning())) {
				fileTask.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
			}
		}
		if ((expandTask != null) && (expandTask.isPending() || expandTask.isRunning())) {
			// cancel running expandTask
			expandTask.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while
	 * onHandleIntent is still busy with an earlier request. The cancel intent is still handed to
	 * the superclass, which queues it, and onHandleIntent then does nothing for it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// cancel running fileTask
				if (fileTask != null) {
					fileTask.status = Playlist.PlaylistLoader.LoadStatus.CANCELLED;
				}
				// cancel running expandTask
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order, so load,
     * expand and save never overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	Intent broadcastIntent = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	// LOADING is persisted first so isLoadingOrExpanding reports true while the read
            	// runs.
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				// A null or empty filename fails at once with ERROR_LOADING and no read is
				// attempted.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// A cancel flag on the service or on either task wins over any result: the
					// outcome is CANCELLED_LOADING and a playlist that was read is not published.
					if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
	            		// operation was cancelled
		            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		            	broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastUpdate(filename, playlist);
					} else {
						// could not load file.  Send broadcast event
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        	broadcaster.sendBroadcast(broadcastIntent);
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion builds on the loaded playlist; without one it fails with
            	// ERROR_EXPANDING and no id.
            	Playlist oldPlaylist = loadedPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = oldPlaylist.id;
					// A missing extra gives id 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so all four
					// arrays must be passed.
					int filesId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	                int titlesId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so the flag can be true and savePlaylist
					// then ends in ERROR_SAVING; an empty filename turns saving off.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	Playlist newPlaylist = null;
					// A cancel that arrived earlier stops the expansion before any resources are
					// read, and the broadcast names the old playlist id.
					if (cancelled) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the old id and name, and the other metadata is
							// copied below, so the expanded playlist replaces the old one under
							// the same id. Storing it in expandTask first lets a cancel reach it
							// while addTracks and build run.
							expandTask = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
							if (expandTask != null) {
				                String[] files        = res.getStringArray(filesId);
				                String[] titles       = res.getStringArray(titlesId);
				                String[] descriptions = res.getStringArray(descriptionsId);
				                String[] trackTypes   = res.getStringArray(trackTypesId);
				                Playlist.PlaylistBuilder builder = expandTask;
				                builder.domainUrl = oldPlaylist.domainUrl;
				                builder.category = oldPlaylist.category;
				                builder.title = oldPlaylist.title;
				                builder.description = oldPlaylist.description;
				                newPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
				            }
						}
					}
					// As in loading, a cancelled builder overrides any playlist it returned.
					if (expandTask != null && expandTask.isCancelled()) {
		            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
		            	// The caches are updated first. loadedPlaylist is replaced before the
		            	// broadcast, so receivers calling getLoadedPlaylist see the new tracks.
		            	// Saving comes after the broadcast.
		            	setStatus(PlaylistStatus.EXPANDED);
		            	// Update data in the disk caches
		            	AudioService.onPlaylistExpanded(newPlaylist);
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
		            	if (saveAfterExpanding) {
		            		savePlaylist(newPlaylist, filename);
		            	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is loaded now; savePlaylist turns a null playlist or
            	// filename into an error.
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// nothing needed, except to exit
            }
        }
    }

    /**
     * Reads the file through a new PlaylistLoader and returns the playlist only when it is fresh.
     * Otherwise it returns null and leaves the reason in status. The clock is read before the
     * load, so read time does not count toward the age.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
		fileTask = new Playlist.PlaylistLoader();
    	Playlist playlist = null;
		if (fileTask != null) {
	    	try {
	    		// Read from specified file in filesystem.  Report any errors on console
	    		long currentTime = System.currentTimeMillis();
	    		fileTask.load(this, filename);
				if ( (fileTask.isCancelled()) ||
	    			 (fileTask.isFailed()) ) {
					playlist = null;
				} else {
					long age = currentTime - fileTask.timestamp;
					// With maxAge 86,400,000, a file stamped 3,600,000 ms ago is FRESH and one
					// stamped 90,000,000 ms ago is STALE. A future timestamp gives a negative age
					// and is also STALE. With maxAge 0, as createLoadIntent sends, any age passes.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = fileTask.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// Store playlist in Cache
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every path that does not reach saved = true ends in ERROR_SAVING with an error broadcast: a
	 * null playlist, a null or empty filename, or an IOException. So each call sends exactly one
	 * saved or error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
        	// Setting SAVING here too covers the call from expand, so onDestroy leaves this loader
        	// alone during the write.
        	setStatus(PlaylistStatus.SAVING);
			// Replacing fileTask means a later cancel marks this saving loader, not the earlier
			// reading one.
			fileTask = new Playlist.PlaylistLoader(playlist);
			if (fileTask != null) {
				// Write to specified file in filesystem.  Report any errors on console
				try {
					fileTask.save(this, filename);
                	setStatus(PlaylistStatus.SAVED);
                	// broadcast saving
                	broadcastSaved(filename);
                	saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	if (!saved) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
	}

	/**
	 * Every status change in this class goes through here, keeping the field and the persisted
	 * copy in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus value) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus right after sees the new value; the
				// disk write happens on the calling thread.
				editor.commit();
			}
		}
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    	broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastUpdate(String filename, Playlist playlist) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	loadedPlaylist = playlist;
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status extra is always present, but filename and playlist id are added only when
	 * non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
    	broadcaster.sendBroadcast(broadcastIntent);
	}

    /**
     * Returns UNKNOWN when nothing has been stored. A stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, 0);
    	if (preferences != null) {
			if (preferences.contains("STATUS")) {
				String name = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
    	}
    	return status;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they need no running
	 * service. A status left by an instance that died mid-operation stays until the next
	 * setStatus.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((PlaylistStatus.EXPANDING == status));
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}

	/**
	 * Max age 0 disables the age check in loadPlaylist, so any readable file is accepted however
	 * old.
	 */
	static Intent createLoadIntent(Context packageContext,
			String filename) {
		final Intent intent;
		intent = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1613422773_b8692cac5d_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

}
