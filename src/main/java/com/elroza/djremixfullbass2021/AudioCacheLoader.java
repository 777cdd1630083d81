package com.elroza.djremixfullbass2021;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a map registered under that name
 * (AudioCacheService.registerCacheMap) and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the
 * request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX =
            "com.elroza.djremixfullbass2021.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.elroza.djremixfullbass2021.extra.FILENAME");
        String action;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(this, filename));
            action = PREFIX + "LOADED";
        } catch (FileNotFoundException e) {
            action = PREFIX + "FILE_NOT_FOUND";
        } catch (IOException e) {
            action = PREFIX + "ERROR";
        }
        AudioCacheSaver.broadcastResult(this, action, intent);
    }
}
