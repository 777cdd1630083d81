package com.elroza.djremixfullbass2021;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;

/**
 * Records a download that ended while another cache file was active: SET_DOWNLOADED marks KEY
 * cached at PATH in the map of AUDIO_CACHE_FILENAME (the registered one, else read from its file),
 * saves that file and broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.elroza.djremixfullbass2021.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            String filename = intent.getStringExtra(
                    "com.elroza.djremixfullbass2021.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.KEY");
            String action = "com.elroza.djremixfullbass2021.AudioCacheUpdater.broadcast.SAVED";
            try {
                AudioCacheMap map = AudioCacheService.findCacheMap(filename);
                if (map == null) {
                    map = AudioCacheMap.read(this, filename);
                }
                map.setFilePath(key,
                        intent.getStringExtra("com.elroza.djremixfullbass2021.extra.PATH"));
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                map.write(this, filename);
            } catch (IOException e) {
                action = "com.elroza.djremixfullbass2021.AudioCacheUpdater.broadcast.ERROR";
            }
            AudioCacheSaver.broadcastResult(this, action, intent);
        }
    }
}
