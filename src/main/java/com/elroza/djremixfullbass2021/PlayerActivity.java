package com.elroza.djremixfullbass2021;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * What the four player screens share: the playlist grid, the track info dialogs and saving the
 * shown track. Each screen names its playlist manager, its fields and its callbacks.
 */
abstract class PlayerActivity extends Activity {
    /** The playlist file the screen loads, and saves after expanding the bundled arrays */
    static final String PLAYLIST_FILE = "playlist";

    /** The track info dialog, built from the screen's fields */
    static final int DIALOG_INFO = 2;

    /** The wait dialog, shown while the track info is read */
    static final int DIALOG_WAIT = 3;

    /** Reads track info and downloads tracks off the main thread */
    HandlerThread worker;

    private Handler workerHandler;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver playlistReceiver = new PlaylistReceiver();

    private TrackAdapter adapter;

    private TextView selectedTrackView;

    private AlertDialog infoDialog;

    /** The fallback of the last lookup, until it runs or is removed */
    private Runnable fallback;

    /** The track last tapped, which the save button of dialog 2 downloads */
    private AudioItem selectedItem;

    /** The manager's LOAD intent for the file */
    abstract Intent createLoadIntent(String filename);

    abstract Class<? extends Service> getManagerClass();

    /** The start of the manager's action and broadcast names */
    abstract String getActionPrefix();

    /** The manager's current playlist */
    abstract Playlist getCurrentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract TrackInfoCallback createInfoCallback(AudioItem item);

    /** Runs when no track info came in time */
    abstract Runnable createFallback(AudioItem item);

    /** Runs when the track info cannot be read */
    abstract Runnable createErrorRunnable();

    abstract Downloader.DownloadCallback createDownloadCallback(AudioItem item);

    /** The lines of dialog 2, made from the screen's fields */
    abstract String[] getInfoLines();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        selectedTrackView = findViewById(R.id.selected_track);
        adapter = new TrackAdapter(this::showTrackInfo);
        final RecyclerView grid = findViewById(R.id.track_grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this,
                getResources().getInteger(R.integer.grid_span_count)));
        grid.setAdapter(adapter);

        worker = new HandlerThread(getClass().getSimpleName());
        worker.start();
        workerHandler = new Handler(worker.getLooper());

        final IntentFilter filter = new IntentFilter();
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        // The managers send their broadcasts in the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        mainHandler.removeCallbacksAndMessages(null);
        worker.quit();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_WAIT) {
            final ProgressDialog wait = new ProgressDialog(this);
            wait.setMessage(getString(R.string.reading_track_info));
            return wait;
        }
        if (id == DIALOG_INFO) {
            infoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(TextUtils.join("\n", getInfoLines()))
                    .setPositiveButton(R.string.save_track,
                            (dialog, which) -> saveTrack(selectedItem))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            return infoDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Shows the wait dialog and reads the track's info on the worker. The answer goes to the
     * screen's info callback, a failure to its error runnable, and the fallback runs when no
     * answer came in time.
     */
    final void showTrackInfo(AudioItem item) {
        selectedItem = item;
        showDialog(DIALOG_WAIT);
        fallback = createFallback(item);
        mainHandler.postDelayed(fallback, getResources().getInteger(R.integer.track_info_timeout));
        final TrackInfoCallback callback = createInfoCallback(item);
        final Runnable error = createErrorRunnable();
        workerHandler.post(() -> {
            try {
                final TrackInfo info = TrackInfo.read(item.path);
                mainHandler.post(() -> callback.onTrackInfo(info));
            } catch (IOException | RuntimeException e) {
                mainHandler.post(() -> {
                    removeFallback();
                    error.run();
                });
            }
        });
    }

    /** Keeps the pending fallback from running; the screens' clear methods call it */
    final void removeFallback() {
        mainHandler.removeCallbacks(fallback);
    }

    /** Puts the screen's fields into dialog 2, when it exists */
    final void fillInfoDialog() {
        if (infoDialog != null) {
            infoDialog.setMessage(TextUtils.join("\n", getInfoLines()));
        }
    }

    /** Shows the selected track's name, or that none is selected */
    final void showSelectedTrack(boolean selected, String name) {
        selectedTrackView.setText(selected ? name : getString(R.string.no_track_selected));
    }

    /** Downloads the track on the worker and tells the screen's download callback */
    private void saveTrack(AudioItem item) {
        final Downloader.DownloadCallback callback = createDownloadCallback(item);
        workerHandler.post(() -> Downloader.download(item.path, callback));
    }

    /** Writes the downloaded bytes to the app's music folder, named as in the URL */
    final void writeTrack(DownloadResult result) {
        final File file = new File(getExternalFilesDir(Environment.DIRECTORY_MUSIC),
                Uri.parse(result.url).getLastPathSegment());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(result.data);
        } catch (IOException e) {
            runOnUiThread(() -> Toast.makeText(this, R.string.unable_to_save_track,
                    Toast.LENGTH_LONG).show());
        }
    }

    /**
     * Shows the manager's playlist once it is loaded or expanded. When none was loaded, the
     * manager expands an empty playlist from the bundled arrays and saves it for the next start.
     */
    private final class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                setCurrentPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_FILE,
                        getString(R.string.app_name)).build());
                // Every manager reads the extra names of PlaylistManagerService.
                startService(new Intent(getActionPrefix() + "action.EXPAND", null,
                        PlayerActivity.this, getManagerClass())
                        .putExtra(PlaylistManagerService.EXTRA_FILES_RES_ID, R.array.audio_files)
                        .putExtra(PlaylistManagerService.EXTRA_TITLES_RES_ID, R.array.audio_titles)
                        .putExtra(PlaylistManagerService.EXTRA_DESCRIPTIONS_RES_ID,
                                R.array.audio_descriptions)
                        .putExtra(PlaylistManagerService.EXTRA_TRACK_TYPES_RES_ID,
                                R.array.audio_track_types)
                        .putExtra(PlaylistManagerService.EXTRA_FILENAME, PLAYLIST_FILE)
                        .putExtra(PlaylistManagerService.EXTRA_SAVE_AFTER_EXPANDING, true));
            } else {
                adapter.setTracks(getCurrentPlaylist().tracks);
            }
        }
    }
}
