package com.elroza.djremixfullbass2021;

/**
 * One entry of an AudioCacheMap: where the file of a URI lives and how far its download got.
 */
public final class CacheItem {
    public enum CacheItemStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String filePath;
    String tempPath;
    /** True while the file at filePath holds the downloaded audio */
    boolean cached;
    int progress;
    CacheItemStatus status;

    CacheItem(String filePath, String tempPath, boolean cached, int progress,
            CacheItemStatus status) {
        this.filePath = filePath;
        this.tempPath = tempPath;
        this.cached = cached;
        this.progress = progress;
        this.status = status;
    }

    /** An item with no file, not cached, READY */
    static CacheItem empty() {
        return new CacheItem("", "", false, 0, CacheItemStatus.READY);
    }

    CacheItem copy() {
        return new CacheItem(filePath, tempPath, cached, progress, status);
    }
}
