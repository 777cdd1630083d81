/*
 * Downloads requested URIs into files one at a time and reports each step through local
 * broadcasts. onStartCommand runs on the main thread for every intent: it records a request's URI
 * in queued, or marks a queued URI in cancelled for a CANCEL. IntentService then hands each
 * intent, in order, to onHandleIntent on its worker thread, which skips URIs already cancelled and
 * otherwise calls download. download checks cancelled between reads, so a CANCEL stops a running
 * transfer. Both sets are concurrent because the main thread writes them while the worker reads
 * them.
 */
package com.elroza.djremixfullbass2021;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports through local
 * broadcasts that carry FROM_URI, TO_PATH and every extra of the request.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.elroza.djremixfullbass2021.FileDownloader.";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FROM_URI = "com.elroza.djremixfullbass2021.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.elroza.djremixfullbass2021.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER =
            "com.elroza.djremixfullbass2021.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.elroza.djremixfullbass2021.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES =
            "com.elroza.djremixfullbass2021.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES =
            "com.elroza.djremixfullbass2021.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.elroza.djremixfullbass2021.extra.ERROR_MESSAGE";

    /** URIs whose download is queued or running */
    private final Set<String> queued = ConcurrentHashMap.newKeySet();

    /** URIs among queued whose download is to stop */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL reaches the download it stops
     * instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // A CANCEL for a URI that is not queued is dropped, so it cannot cancel a request
                // that arrives later for the same URI.
                if ((fromUri != null) && queued.contains(fromUri)) {
                    cancelled.add(fromUri);
                }
            } else if (fromUri != null) {
                queued.add(fromUri);
            }
        }
        // super queues every intent, CANCEL included, for onHandleIntent, which ignores the CANCEL
        // ones.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || ACTION_CANCEL.equals(intent.getAction())) {
            // Cancellation is handled in onStartCommand
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        try {
            // A request cancelled while it waited gets only CANCELLED, with no DOWNLOADING before
            // it.
            if (cancelled.contains(fromUri)) {
                broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, intent));
            } else {
                download(intent, fromUri, intent.getStringExtra(EXTRA_TO_PATH));
            }
        } finally {
            // Clearing both sets lets a later request for the same URI start fresh.
            queued.remove(fromUri);
            cancelled.remove(fromUri);
        }
    }

    /** Downloads into toPath; a cancelled or failed download leaves no file there */
    private void download(Intent request, String fromUri, String toPath) {
        broadcastManager.sendBroadcast(result(BROADCAST_DOWNLOADING, request));
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 counts as success; any other code, such as 204 or 206, becomes an ERROR
            // broadcast.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " "
                        + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable
                    = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((mimeType != null) && (unacceptable != null)) {
                // Drop parameters such as "; charset=utf-8"
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // This is -1 when the server sends no length, and the percent logic below then treats
            // the length as unknown.
            long total = connection.getContentLengthLong();
            long done = 0;
            long lastPercent = -1;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                int count;
                // Cancellation is checked before each read, so it takes effect once a blocking
                // read returns, not in the middle of one.
                while (!cancelled.contains(fromUri) && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    done += count;
                    // With a known length, at most one PROGRESS per percent
                    long percent = (total > 0) ? (done * 100 / total) : -1;
                    if ((percent < 0) || (percent != lastPercent)) {
                        lastPercent = percent;
                        Intent progress = result(BROADCAST_PROGRESS, request);
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            // The loop ends either at end of stream or on cancel, so the set is checked again. The
            // stream is already closed here, which lets the partial file be deleted.
            if (cancelled.contains(fromUri)) {
                file.delete();
                broadcastManager.sendBroadcast(result(BROADCAST_CANCELLED, request));
            } else {
                broadcastManager.sendBroadcast(result(BROADCAST_DOWNLOADED, request));
            }
        } catch (IOException e) {
            // This also runs when the failure came before the file was created; deleting a missing
            // file just returns false.
            file.delete();
            Intent error = result(BROADCAST_ERROR, request);
            // The user-facing message names the URI and the exception's message through the
            // download_failed string.
            error.putExtra(EXTRA_ERROR_MESSAGE,
                    getString(R.string.download_failed, fromUri, e.getMessage()));
            broadcastManager.sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** A broadcast carrying every extra of the request */
    static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        // Only receivers whose filter names the default category match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FROM_URI, TO_PATH and any extras the caller added travel with every broadcast, so
        // receivers can tell which request it concerns.
        intent.putExtras(request);
        return intent;
    }
}
