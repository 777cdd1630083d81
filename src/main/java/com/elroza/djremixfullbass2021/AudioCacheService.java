/*
 * Runs an Android service that keeps a cache of downloaded audio files. It holds one active
 * AudioCacheMap tied to a cache filename and starts the downloader, saver, loader and updater
 * services through intents, then listens for their local broadcasts to update item status and send
 * its own AudioCache broadcasts. Each download request raises a foreground notification counted in
 * activeDownloads. A finished, cancelled or failed download reported by FileDownloader or
 * AudioCacheUpdater takes one count back, and at zero the map is saved if it changed. Maps are
 * kept per filename in a static registry, so a later instance can find a map by name and reattach
 * its callbacks.
 */
package com.elroza.djremixfullbass2021;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so that bound clients (through the binder from onBind) and intent
 * senders (through onStartCommand) reach the same methods and the same active map.
 */
public class AudioCacheService extends Service  implements AudioCacheApi {
    /**
     * Static registry from cache filename to its map. registerCacheMap creates it lazily, and it
     * lives longer than any one service instance. ConcurrentHashMap takes no null keys or values,
     * so registerCacheMap skips empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The four receivers are registered in onCreate and unregistered in onDestroy; a null field
     * means the receiver is not registered.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * When non-null, itemStatusListener forwards each status change to this listener after sending
     * the STATUS_CHANGE broadcast.
     */
    private AudioCacheApi.ItemStatusListener statusListener;

    // Keys of downloads started or reported by this service and not yet finished
    private Set<String> pendingDownloads;

    /**
     * Number of showForeground calls not yet matched by a finished, cancelled or failed download.
     * Every decrement clamps at zero. Reaching zero saves pending changes and leaves the
     * foreground state, removing the notification. A startDownload that starts no download
     * matches its own call through releaseForeground.
     */
    private int activeDownloads;

    /**
     * Built once by getNotificationBuilder and reused, so progress updates change the same builder
     * that produced the foreground notification.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * lastSaveTime is stamped when the saver confirms SAVED. lastChangeTime is stamped on every
     * item status change and on each load or merge. hasChanges compares the two millisecond
     * values.
     */
    private long lastSaveTime;
    private long lastChangeTime;

    /**
     * Stays null until onCreate. Every broadcast helper and itemStatusListener use it, so they
     * depend on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the file a saver run is writing, or "" when none is. While it is set, startSaver
     * refuses a second save of the same name; SAVED, CANCELLED or ERROR resets it. loadingFilename
     * plays the same role for loader runs.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Active cache file. An empty value means no file has been chosen yet, which switchFile treats
     * as the first activation.
     */
    private String currentFilename = "";
    /**
     * A load to start once the running save ends. Every saver outcome starts it and clears it;
     * startLoader also clears it when it starts that same file.
     */
    private String pendingLoadFilename = "";

    /**
     * Handed to every map this service creates or reattaches, so deletions started by the map are
     * reported as a DELETED broadcast or as an ERROR broadcast carrying the URI and a message.
     */
    private AudioCacheMap.DeleteCallback mapDeleteCallback = (String fromUri, String path, boolean success) -> {
        if (success) {
            broadcastDeleted(fromUri, path);
        } else {
            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Runs at construction, before onCreate. onCreate replaces this map again if it is null or
     * AudioCacheMap.EMPTY. getDefaultCapacity is static, so it can be called this early.
     */
    private AudioCacheMap cacheMap
            = new AudioCacheMap(getDefaultCapacity(), mapDeleteCallback);

    private AudioCacheApi.ItemStatusListener itemStatusListener;

    {
        // Each change stamps lastChangeTime so that hasChanges reports unsaved work. It then
        // broadcasts STATUS_CHANGE and notifies statusListener. broadcastManager is read when the
        // lambda runs, not when it is created.
        itemStatusListener = (String key, CacheItem.CacheItemStatus status) -> {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.elroza.djremixfullbass2021.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The enum constant's name is sent, so receivers can turn it back into a
            // CacheItemStatus with valueOf.
            intent.putExtra("com.elroza.djremixfullbass2021.extra.STATUS", status.name());
            intent.putExtra("com.elroza.djremixfullbass2021.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        };
    }

    @Override
    public void onCreate() {
        // Creates the notification channel, attaches the status listener to the map and registers
        // one local receiver per helper service. Each registration is guarded by a null check, so
        // a receiver is never registered twice.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O. The id "audio_cache" must match the one
        // getNotificationBuilder passes to the builder. Low importance with no badge, lights or
        // vibration keeps the download notification quiet, and VISIBILITY_SECRET hides it on the
        // lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel
                    = new NotificationChannel(
                            "audio_cache", name, importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // Makes sure the map is real before the listener is attached below.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteCallback);
        }
        // Without this, item status changes on the map would send no STATUS_CHANGE broadcast.
        cacheMap.statusListener = itemStatusListener;

        if (downloaderReceiver == null) {
            // Lists the five downloader actions that FileDownloaderReceiver branches on.
            IntentFilter filter = new IntentFilter("com.elroza.djremixfullbass2021.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elroza.djremixfullbass2021.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elroza.djremixfullbass2021.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elroza.djremixfullbass2021.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elroza.djremixfullbass2021.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elroza.djremixfullbass2021.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elroza.djremixfullbass2021.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elroza.djremixfullbass2021.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // Cleared together with the registration so that a stale name cannot block the first
            // save.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elroza.djremixfullbass2021.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elroza.djremixfullbass2021.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elroza.djremixfullbass2021.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elroza.djremixfullbass2021.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            // Cleared for the same reason, so that the first startLoader call is not skipped.
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.elroza.djremixfullbass2021.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elroza.djremixfullbass2021.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elroza.djremixfullbass2021.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action is dereferenced at once, so every start intent must carry one. Actions not
        // listed below fall through and do nothing.
        String action=intent.getAction();

        if (action.equals("com.elroza.djremixfullbass2021.AudioCache.action.START")) {
            // No action to perform on START
        } else if (action.equals("com.elroza.djremixfullbass2021.AudioCache.action.SAVE_CACHE")) {
            String filename
                    = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FILENAME");
            // An absent or empty FILENAME falls back to currentFilename. If both are empty, the
            // name stays empty and startSaver ignores it.
            if (((filename == null) || (filename.length() == 0))
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true. The default
            // false saves unconditionally.
            if (!intent.getBooleanExtra("com.elroza.djremixfullbass2021.extra.ONLY_IF_CHANGED", false)
                    || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.elroza.djremixfullbass2021.AudioCache.action.LOAD_CACHE")) {
            String filename
                    = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FILENAME");
            // Same fallback to currentFilename as for SAVE_CACHE.
            if (((filename == null) || (filename.length() == 0))
                    && (currentFilename != null) && (currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // startLoader ignores an empty name and a name that is already being loaded.
            startLoader(filename);
        } else if (action.equals("com.elroza.djremixfullbass2021.AudioCache.action.SET_ITEM")) {
            // No action to perform on SET_ITEM
        } else if (action.equals("com.elroza.djremixfullbass2021.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras default to false and a missing AUTOPLAY_INTENT to null, which
            // startDownload accepts.
            startDownload(intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FROM_URI"),
                    intent.getBooleanExtra("com.elroza.djremixfullbass2021.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.elroza.djremixfullbass2021.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.elroza.djremixfullbass2021.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.elroza.djremixfullbass2021.AudioCache.action.DELETE")) {
            // The boolean result of deleteFile is dropped on this path; the outcome arrives as a
            // DELETED or ERROR broadcast.
            deleteFile(intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FROM_URI"));
        }

        // Not to recreate dead service without the need
        return Service.START_NOT_STICKY;
    }

    private void showForeground(Notification notification) {
        // The count rises before startForeground. Every caller must therefore balance the call,
        // either through releaseForeground or through a receiver that handles the download's end.
        activeDownloads++;

        // The same notification id is later passed to notificationManager.notify for progress, so
        // those updates replace this notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /** Takes back one showForeground call; the receivers call it when a download ends */
    private void releaseForeground() {
        // Example: two downloads bring the count to 2. The first end leaves 1, so the service
        // stays in the foreground. The second brings it to 0, saves if changed and removes the
        // notification. A further release would give -1, which is clamped back to 0, and the save
        // and stop run again.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private void saveIfChanged() {
        // Saves to currentFilename. startSaver does nothing while that name is empty.
        if (hasChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    private void saveCache(String filename) {
        // Starts a save unconditionally, unlike saveIfChanged.
        startSaver(filename, cacheMap);
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // Skips an empty name, a null map and a second save of the name already in progress. A
        // save of a different name may start while another runs. It then replaces savingFilename,
        // and only the newer run's SAVED is matched.
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)
                && (!filename.equals(savingFilename))) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the filename, so the map is registered under that name
            // first; findCacheMap(filename) then returns it.
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.elroza.djremixfullbass2021.extra.FILENAME", filename);
            savingFilename = filename;
            // On Android O and later, ContextCompat uses startForegroundService, which requires
            // the started service to call startForeground soon. Below O it falls back to
            // startService.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    final void startLoader(String filename) {
        // Same guard as startSaver: an empty name or one already loading is ignored, so repeated
        // LOAD_CACHE requests start one loader run.
        if ((filename != null) && (filename.length() > 0)
                && (!filename.equals(loadingFilename))) {

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.elroza.djremixfullbass2021.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            // Starting the queued file here means the saver receiver will not start it a second
            // time.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    // Asks the loader to load the given cache file so that it gets merged into the
    // current map and deleted, unless the file was already marked as not found.
    public final void mergeAndDelete(String filename) {
        // filename must be non-null because it is dereferenced. A file once flagged under
        // "notfound_" + filename, whether reported missing or already merged, is not requested
        // again. The active file is skipped because mergeCacheMap rejects it too.
        if (filename.length() > 0) {
            boolean notFound = false;
            SharedPreferences preferences = getSharedPreferences(
                    "AudioCacheService", 0);
            if (preferences != null) {
                notFound
                    = preferences.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elroza.djremixfullbass2021.extra.FILENAME", filename);
                // The loader sends this flag back on its broadcasts. LOADED then goes to
                // mergeCacheMap, FILE_NOT_FOUND to markNotFound, and ERROR is ignored.
                intent.putExtra("com.elroza.djremixfullbass2021.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        // An empty or null filename is ignored. A null map removes the entry for that name.
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMap != null) {
                cacheMaps.put(filename, cacheMap);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap findCacheMap(String filename) {
        // Returns null for an empty name, before any registration, or when nothing is registered
        // under the name.
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Writes the flag that mergeAndDelete reads. apply() commits the edit asynchronously, and
     * later reads through the same SharedPreferences see the new value at once.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences
                = context.getSharedPreferences("AudioCacheService", 0);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + filename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    /**
     * Makes the map for filename the active one and records filename as current. With no
     * registered map, it starts from an empty one, or with load set from a copy of the map
     * active so far, registers it and asks the loader to fill it;
     * the LOADED broadcast later calls back here with load set. With a registered map, this
     * service's callbacks are reattached, since onDestroy of an earlier instance detaches them.
     */
    private void activateFile(String filename, boolean load) {
        AudioCacheMap map = findCacheMap(filename);

        if (map == null) {
            // No map registered for this file yet: start with a new one and load it
            AudioCacheMap activeMap = cacheMap;
            cacheMap = new AudioCacheMap(getDefaultCapacity(), mapDeleteCallback);
            // With load false (the switchFile path) the new map starts empty. The old map is left
            // registered under its old name by switchFile.
            if (load && (activeMap != null)) {
                cacheMap.mergeFrom(activeMap);
            }
            cacheMap.statusListener = itemStatusListener;
            registerCacheMap(filename, cacheMap);
            // The loader's LOADED broadcast then calls activateFile(filename, true). That call
            // finds this registered map and takes the else branch.
            startLoader(filename);
        } else {
            // Reattach this service's callbacks
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = itemStatusListener;
            // Entries of the map active so far are merged into the registered one. The merge is
            // skipped when both are the same object.
            if (load && (cacheMap != null) && (map != cacheMap)) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set in both branches after the swap, so currentFilename always names the map now in
        // cacheMap.
        currentFilename = filename;
    }

    public final void switchFile(String filename) {
        // filename must be non-null. Example with current "a": switchFile("a") returns at once.
        // switchFile("b") registers and saves the map under "a", then activates "b" without
        // merging. With no current file, the entries gathered so far are merged into "b" (load
        // true).
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    activateFile(filename, true);
                    return;
                } else {
                    registerCacheMap(currentFilename, cacheMap);
                    saveCache(currentFilename);
                }
            }
            // Also reached when cacheMap is null, and then the new map starts empty.
            activateFile(filename, false);
        }
    }

    private boolean hasChanges() {
        // Example: both times start at 0, so this is false. A change at 2000 gives true. A save
        // confirmed at 2500 gives false again until the next change.
        return (lastChangeTime > lastSaveTime);
    }

    private void addPending(String fromUri) {
        // Created lazily. The receivers set the field back to null when it empties, which is why
        // isPending checks for null.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        // A null URI or no pending set counts as not pending.
        return ((pendingDownloads != null) && (fromUri != null)
                && (pendingDownloads.contains(fromUri)));
    }

    public final boolean download(String fromUri) {
        // Plain download with no overwrite, no autoplay and no PendingIntent.
        return startDownload(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Content text and progress set on this shared builder stay set until a later call changes
        // them, because the builder is reused for every notification.
        if (notificationBuilder == null) {
            notificationBuilder
                = new NotificationCompat.Builder(
                        getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public final boolean startDownload(String fromUri,
            boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once, before showForeground, so a repeated request
        // adds no second count.
        if (isPending(fromUri)) {
            return true;
        }

        Notification notification
                = getNotificationBuilder()
                    .setContentText("")
                    .build();
        // Raised before any check, so each exit below that starts no download calls
        // releaseForeground to undo it.
        showForeground(notification);

        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // A cached entry counts only if its file still exists. If the file is gone, the code
            // falls through and downloads it again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String filePath = cacheMap.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    // Release follows the broadcast, so the ALREADY_IN_CACHE event goes out before
                    // any save triggered when the count reaches zero.
                    broadcastAlreadyCached(fromUri, filePath);
                    releaseForeground();
                    return true;
                }
            }
            // Offline, or with an empty or null URI or no map, the code goes to the release at the
            // end and returns false.
            if (NetworkChecker.isConnected()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);

                // Make sure directory exists
                File file = new File(cacheMap.getDirectory());
                // mkdirs creates any missing parents. Its result is not checked, and it returns
                // false when the directory already exists.
                file.mkdirs();

                String tempPath = cacheMap.reserveTempPath(fromUri);
                // Records the reserved temporary path on the item, where getTempPath can read it.
                cacheMap.setTempPath(fromUri, tempPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra("com.elroza.djremixfullbass2021.extra.FROM_URI", fromUri);
                // TO_PATH is the item's final file path, not the temporary one stored above.
                downloadIntent.putExtra("com.elroza.djremixfullbass2021.extra.TO_PATH",
                        cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.elroza.djremixfullbass2021.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.elroza.djremixfullbass2021.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver compare the file a download was started for with the
                // file active when the result arrives (sameList).
                downloadIntent.putExtra(
                        "com.elroza.djremixfullbass2021.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra(
                        "com.elroza.djremixfullbass2021.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloadIntent.putExtra(
                            "com.elroza.djremixfullbass2021.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloadIntent.putExtra("com.elroza.djremixfullbass2021.extra.OVERWRITE", overwrite);
                // A response of type text/html is listed as unacceptable for this audio download.
                ArrayList<String> mimes = new ArrayList<>();
                mimes.add("text/html");
                downloadIntent.putStringArrayListExtra(
                        "com.elroza.djremixfullbass2021.extra.UNACCEPTABLE_MIME_TYPES", mimes);
                startService(downloadIntent);
                // Marked pending only after the downloader was started. The count raised above
                // stays up until a receiver releases it.
                addPending(fromUri);
                return true;
            }
        }
        releaseForeground();
        return false;
    }

    public final void cancelDownload(String key) {
        // Only QUEUED or DOWNLOADING items get a cancel request; any other status is ignored. The
        // downloader's CANCELLED broadcast then updates the status and releases the foreground
        // count.
        if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
            CacheItem.CacheItemStatus status = cacheMap.getStatus(key);
            if ((status == CacheItem.CacheItemStatus.QUEUED)
                    || (status == CacheItem.CacheItemStatus.DOWNLOADING)) {
                // Uses an explicit component together with the CANCEL action, so the request goes
                // to FileDownloader's onStartCommand.
                Intent intent = new Intent("com.elroza.djremixfullbass2021.FileDownloader.action.CANCEL",
                        null, getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.elroza.djremixfullbass2021.extra.FROM_URI", key);
                intent.putExtra("com.elroza.djremixfullbass2021.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elroza.djremixfullbass2021.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    public final boolean deleteFile(final String fromUri) {
        // Returns false when offline, when the URI is empty or not cached, or when there is no
        // map. It returns true once those pass, even if the path is empty and nothing is done.
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            if (NetworkChecker.isConnected() && cacheMap.isCached(fromUri)) {
                final String filePath = cacheMap.getFilePath(fromUri);
                if ((filePath != null) && (filePath.length() > 0)) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        // The file is deleted through FileDeleteTask. On success the cached flag
                        // is cleared, the status set to READY and DELETED broadcast; on failure an
                        // ERROR with the path goes out.
                        FileDeleteTask task
                            = new FileDeleteTask((boolean success) -> {
                                if (success) {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(fromUri, filePath);
                                } else {
                                    broadcastErrorFor(fromUri,
                                            getString(R.string.unable_to_delete_file, filePath));
                                }
                            });

                        task.execute(filePath);
                    } else {
                        // A file that is already gone only has its flag cleared and its status
                        // reset, with no broadcast.
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        // Like the accessors that follow, this forwards to the active map. With no map, as after
        // onDestroy, it returns "", false or CacheItem.empty(), or does nothing.
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        } else {
            return "";
        }
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean hasItem(String key) {
        if (cacheMap != null) {
            return cacheMap.hasItem(key);
        } else {
            return false;
        }
    }

    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }

    public final void setItemFlag(String key, boolean cached) {
        // Stores whether the item's file is held in the cache; FileDownloaderReceiver sets it true
        // on DOWNLOADED.
        if (cacheMap != null) {
            cacheMap.setFlag(key, cached);
        }
    }

    public final void  setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgressStatus(String key, int progress,
            CacheItem.CacheItemStatus status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(key);
        } else {
            return "";
        }
    }

    public final String getTempPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(key);
        } else {
            return "";
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind rather than onBind when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no broadcast reaches this instance while it tears
        // down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here means saveIfChanged below cannot be blocked by a save
            // still in flight.
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cacheMap is still set. startSaver registers the map under currentFilename, so
        // the saver can still find it after this instance drops it.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may stay in the static registry. Detaching stops it from calling into this
            // destroyed service; activateFile and mergeCacheMap reattach the callbacks.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        // With the map gone, the public accessors return their empty fallbacks.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new AudioCacheBinder<AudioCacheService>(this);
    }

    /**
     * Handles results from AudioCacheUpdater, which records a download in a cache file other than
     * the active one. Each outcome drops the key from pendingDownloads and releases one foreground
     * count, but only if the key was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elroza.djremixfullbass2021.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.PATH");
                    if (intent.getBooleanExtra("com.elroza.djremixfullbass2021.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent
                                = intent.getParcelableExtra(
                                        "com.elroza.djremixfullbass2021.extra.AUTOPLAY_INTENT");
                        // If the PendingIntent was cancelled by its creator, send throws
                        // CanceledException, which is caught, so autoplay is skipped.
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // Set back to null when empty, so isPending and addPending start again
                            // from null.
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        // A key that DOWNLOADING marked pending without a matching showForeground
                        // is released too; the count stops at zero.
                        releaseForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.elroza.djremixfullbass2021.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // CANCELLED only settles the pending count; no broadcast is sent for it.
                String key = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        releaseForeground();
                    }
                }
            } else if ("com.elroza.djremixfullbass2021.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // As with CANCELLED, an ERROR only releases a pending key.
                String key = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        releaseForeground();
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts. A
     * broadcast is acted on when it belongs to the active file or when the active map already
     * holds the URI. cacheMap is dereferenced, which holds because onDestroy unregisters this
     * receiver before clearing the map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename
                = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.AUDIO_CACHE_FILENAME");
            // Whether the broadcast belongs to the currently active cache file
            boolean sameList = ((audioCacheFilename != null)
                    && audioCacheFilename.equals(currentFilename));
            // Marks the URI pending even if this instance never counted it, for example after the
            // service was recreated, so later end events still find it.
            if ("com.elroza.djremixfullbass2021.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (sameList || cacheMap.hasItem(fromUri))) {
                    String path = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.TO_PATH");

                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPending(fromUri);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.elroza.djremixfullbass2021.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elroza.djremixfullbass2021.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.elroza.djremixfullbass2021.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
            if ("com.elroza.djremixfullbass2021.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // Updates the active map only when it owns the URI. The updater path below can
                    // run as well.
                    if (sameList || cacheMap.hasItem(fromUri)) {
                        String path = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.TO_PATH");

                        cacheMap.setFlag(fromUri, true /* cached */);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.elroza.djremixfullbass2021.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent
                                = intent.getParcelableExtra("com.elroza.djremixfullbass2021.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Only downloads counted by this service release the foreground state
                        boolean shouldDecrement = sameList || isPending(fromUri);

                        // Removed only after shouldDecrement was computed, because isPending would
                        // be false afterwards.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }

                        // The DOWNLOADED status is set before releaseForeground, so a save started
                        // when the count reaches zero includes it.
                        broadcastDownloaded(fromUri, path);

                        if (shouldDecrement) {
                            releaseForeground();
                        }
                    }
                    // Example: a download starts while "a" is active, then the user switches to
                    // "b". The result carries "a", so sameList is false and the updater records it
                    // in "a". If "b" also holds the URI, the branch above already released it; if
                    // not, the key stays pending until the updater's SAVED releases it.
                    if (!sameList) {
                        // Let the updater record the download in the cache file it belongs to
                        String path = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.TO_PATH");
                        if ((audioCacheFilename != null) && !audioCacheFilename.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (path != null) && !path.isEmpty()) {

                            Intent updateIntent = new Intent(
                                    "com.elroza.djremixfullbass2021.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, AUTOPLAY and AUTOPLAY_INTENT
                                // included, before the explicit values below are set on top of
                                // them.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra(
                                    "com.elroza.djremixfullbass2021.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.elroza.djremixfullbass2021.extra.KEY", fromUri);
                            updateIntent.putExtra("com.elroza.djremixfullbass2021.extra.PATH", path);
                            // Goes through ContextCompat for the same Android O rule that
                            // startSaver follows.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.elroza.djremixfullbass2021.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (sameList || cacheMap.hasItem(fromUri))) {

                    // Missing extras default to 0. setProgress takes ints, so both byte counts are
                    // narrowed with an int cast.
                    long progressBytes = intent.getLongExtra("com.elroza.djremixfullbass2021.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.elroza.djremixfullbass2021.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.TO_PATH");

                    // Show only the file name part of the target path
                    String filename = "";
                    if (path != null) {
                        int pos = path.lastIndexOf('/');
                        if (pos < 0) {
                            pos = path.lastIndexOf('\\');
                        }
                        if (pos >= 0) {
                            filename = path.substring(pos + 1);
                        } else {
                            filename = path;
                        }
                    }

                    Notification notification
                        = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    // Same id as startForeground, so this replaces the text and progress of the
                    // foreground notification.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            } else if ("com.elroza.djremixfullbass2021.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (sameList || cacheMap.hasItem(fromUri))) {

                    // The status is set even when this instance holds no count for the download.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);

                    // Catch an outstanding cancellation message from the previous file
                    boolean shouldDecrement = sameList || isPending(fromUri);

                    if (shouldDecrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        releaseForeground();
                    }
                }
            } else if ("com.elroza.djremixfullbass2021.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (sameList || cacheMap.hasItem(fromUri))) {

                    // An ERROR_MESSAGE becomes a per-URI error broadcast; without one, a generic
                    // error with an empty FILE is sent.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);

                    String errorMessage
                            = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        broadcastErrorFor(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }

                    // Catch an outstanding error message from the previous file
                    boolean shouldDecrement = sameList || isPending(fromUri);
                    if (shouldDecrement) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        releaseForeground();
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Example with current "b": loading "a" for merging registers its map under "a". Here the
         * entries of "b" are merged into that map, which becomes active and is registered under
         * "b". The file "a" is then deleted, flagged not found and unregistered. It returns false
         * when "a" is current, empty or unregistered.
         */
        private boolean mergeCacheMap(String filename) {
            if ((filename != null) && (filename.length() > 0)
                    && !filename.equals(currentFilename)) {

                AudioCacheMap map = findCacheMap(filename);

                if (map != null) {
                    // Reattach this service's callbacks
                    map.deleteCallback = mapDeleteCallback;
                    map.statusListener = itemStatusListener;
                    if ((map != cacheMap) && (cacheMap != null)) {
                        map.mergeFrom(cacheMap);
                    }
                    cacheMap = map;
                    registerCacheMap(currentFilename, cacheMap);

                    // getFileStreamPath resolves the name inside the app's private files
                    // directory.
                    File file = getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        // The delete result is not used; the merged data already lives in the
                        // active map.
                        FileDeleteTask task
                            = new FileDeleteTask((boolean success) -> {
                                // Result is ignored
                            });
                        task.execute(path);
                    }

                    // Make sure, no attempts to automerge will happen
                    markNotFound(AudioCacheService.this, filename);

                    // Remove entry from the map
                    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                        cacheMaps.remove(filename);
                    }

                    return true;
                }
            }
            return false;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A LOADED for a merge request stamps a change only when the merge happened, so the
            // combined map counts as unsaved.
            if ("com.elroza.djremixfullbass2021.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.elroza.djremixfullbass2021.extra.MERGE_AND_DELETE", false)) {
                        if (mergeCacheMap(filename)) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else {
                        // A normal load is applied only if its file is still current. A finished
                        // load for a file switched away from only clears loadingFilename.
                        if (filename.equals(currentFilename)) {
                            // Finds the map registered for this file and merges the map active so
                            // far into it.
                            activateFile(filename, true /* load */);

                            if (filename.equals(pendingLoadFilename)) pendingLoadFilename = "";
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);

                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.elroza.djremixfullbass2021.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FILENAME");
                // Cancellations of loads other than the one in flight are ignored.
                if ((filename != null) && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.elroza.djremixfullbass2021.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FILENAME");

                // A missing file for a merge request is flagged, so mergeAndDelete does not ask
                // for it again. A missing file for a normal load is reported as an error only if
                // that load is the one in flight.
                if (intent.getBooleanExtra("com.elroza.djremixfullbass2021.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.elroza.djremixfullbass2021.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FILENAME");
                // Errors from merge requests are ignored. Only the load in flight reports an
                // error.
                if (!intent.getBooleanExtra("com.elroza.djremixfullbass2021.extra.MERGE_AND_DELETE", false)) {
                    if ((filename != null) && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Matches results only against the save in flight. Every outcome clears savingFilename and
     * then starts a queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.elroza.djremixfullbass2021.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    // Makes hasChanges false until the next status change or load.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.elroza.djremixfullbass2021.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.elroza.djremixfullbass2021.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFilename = "";

                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoader(pendingLoadFilename);
                        // Cleared here as well, because startLoader skips a name that is already
                        // loading and would then leave it queued.
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.elroza.djremixfullbass2021.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ("com.elroza.djremixfullbass2021.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FILENAME");
                if ((filename != null) && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if ((pendingLoadFilename != null) && (pendingLoadFilename.length() > 0)) {
                        startLoader(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Helpers that send local broadcasts with CATEGORY_DEFAULT. Item events carry FROM_URI and
     * TO_PATH; cache-file events carry FILENAME.
     */
    final void broadcastDownloaded(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elroza.djremixfullbass2021.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyCached(String fromUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.elroza.djremixfullbass2021.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elroza.djremixfullbass2021.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elroza.djremixfullbass2021.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elroza.djremixfullbass2021.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.FROM_URI", fromUri);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorFor. Receivers can tell the generic case by its
     * empty FILE and missing ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elroza.djremixfullbass2021.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.elroza.djremixfullbass2021.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.elroza.djremixfullbass2021.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Capacity passed to every AudioCacheMap created in this service. Being static, it can be
     * called from the field initializer before onCreate.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

}
