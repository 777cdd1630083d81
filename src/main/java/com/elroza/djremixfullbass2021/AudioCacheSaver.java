package com.elroza.djremixfullbass2021;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerCacheMap) to that
 * app-private file and broadcasts SAVED or ERROR with the request's extras. Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.elroza.djremixfullbass2021.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        String action = "com.elroza.djremixfullbass2021.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            try {
                map.write(this, filename);
                action = "com.elroza.djremixfullbass2021.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                // Reported as ERROR
            }
        }
        broadcastResult(this, action, intent);
    }

    /**
     * Puts a service that writes a cache file into the foreground, as a service started with
     * startForegroundService must, on the channel AudioCacheService creates.
     */
    static void showForeground(Service service) {
        service.startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.status_saving_cache))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setOngoing(true)
                        .setShowWhen(false)
                        .build());
    }

    /** Sends the local broadcast of a result, carrying every extra of the request */
    static void broadcastResult(Context context, String action, Intent request) {
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(FileDownloader.result(action, request));
    }
}
