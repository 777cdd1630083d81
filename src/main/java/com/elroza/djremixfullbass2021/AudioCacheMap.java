package com.elroza.djremixfullbass2021;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items keyed by URI, kept in least recently used order. Beyond its capacity the map drops
 * the least recently used item, deletes its file and reports that through deleteCallback. The
 * saver, loader and updater use it from worker threads, so every access locks the map.
 */
public class AudioCacheMap {
    /**
     * Told on the main thread whether the file of an item dropped beyond the capacity was deleted.
     */
    public interface DeleteCallback {
        void onDeleted(String fromUri, String path, boolean success);
    }

    /** Stands for no map at all */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile AudioCacheApi.ItemStatusListener statusListener;
    public volatile DeleteCallback deleteCallback;

    private final int capacity;

    /** Access ordered: every get or put moves the item to the end */
    private final LinkedHashMap<String, CacheItem> items
            = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                    if (size() > capacity) {
                        deleteFile(eldest.getKey(), eldest.getValue().filePath);
                        return true;
                    }
                    return false;
                }
            };

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The folder of every cached file: the app's own folder on the shared storage, which needs no
     * context to find.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.elroza.djremixfullbass2021/files/audio_cache").getPath();
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** A copy of the item, or an empty item for an unknown key */
    public synchronized CacheItem getItem(String key) {
        return find(key).copy();
    }

    public synchronized boolean isCached(String key) {
        return find(key).cached;
    }

    public synchronized String getFilePath(String key) {
        return find(key).filePath;
    }

    public synchronized String getTempPath(String key) {
        return find(key).tempPath;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return find(key).status;
    }

    // The setters add an unknown key as a new item with a file path of its own

    public synchronized void setFilePath(String key, String path) {
        obtain(key).filePath = path;
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    public synchronized void setFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        reportStatus(key, status);
    }

    public void setProgressStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            CacheItem item = obtain(key);
            item.progress = progress;
            item.status = status;
        }
        reportStatus(key, status);
    }

    /**
     * A path in the folder, named after the item's file, that no item uses as its file or temp
     * path and no file stands at.
     */
    public synchronized String reserveTempPath(String key) {
        return freePath(new File(obtain(key).filePath).getName() + ".tmp");
    }

    /** Takes in copies of the other map's items; they replace items under the same key. */
    public void mergeFrom(AudioCacheMap other) {
        synchronized (this) {
            synchronized (other) {
                for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                    items.put(entry.getKey(), entry.getValue().copy());
                }
            }
        }
    }

    /**
     * Writes the items to the app-private file, least recently used first: one line per item with
     * key, file path, temp path, cached flag, progress and status, separated by tabs.
     */
    public void write(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                text.append(entry.getKey()).append('\t').append(item.filePath).append('\t')
                        .append(item.tempPath).append('\t').append(item.cached).append('\t')
                        .append(item.progress).append('\t').append(item.status.name()).append('\n');
            }
        }
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map written by write, with the service's default capacity and no callbacks. A
     * missing file throws FileNotFoundException, a malformed line IOException.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(filename), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                try {
                    map.items.put(fields[0], new CacheItem(fields[1], fields[2],
                            Boolean.parseBoolean(fields[3]), Integer.parseInt(fields[4]),
                            CacheItem.CacheItemStatus.valueOf(fields[5])));
                } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                    throw new IOException("Malformed line in " + filename + ": " + line, e);
                }
            }
        }
        return map;
    }

    private CacheItem find(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            String name = Uri.parse(key).getLastPathSegment();
            item = new CacheItem(freePath((name != null) ? name : "audio"), "", false, 0,
                    CacheItem.CacheItemStatus.READY);
            items.put(key, item);
        }
        return item;
    }

    /** The path of name in the folder, numbered when an item or a file already uses it */
    private String freePath(String name) {
        String path = new File(getDirectory(), name).getPath();
        for (int n = 1; isUsed(path); n++) {
            path = new File(getDirectory(), n + "_" + name).getPath();
        }
        return path;
    }

    private boolean isUsed(String path) {
        if (new File(path).exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (path.equals(item.filePath) || path.equals(item.tempPath)) {
                return true;
            }
        }
        return false;
    }

    private void reportStatus(String key, CacheItem.CacheItemStatus status) {
        AudioCacheApi.ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    /** Deletes the file of a dropped item, if it has one on disk, and reports the outcome */
    private void deleteFile(final String key, final String path) {
        if (new File(path).exists()) {
            new FileDeleteTask((boolean success) -> {
                DeleteCallback callback = deleteCallback;
                if (callback != null) {
                    callback.onDeleted(key, path, success);
                }
            }).execute(path);
        }
    }
}
