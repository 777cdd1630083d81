package com.elroza.djremixfullbass2021;

/**
 * The audio cache as AudioCacheService offers it to bound clients.
 */
public interface AudioCacheApi {
    /**
     * Told of every status change of a cache item.
     */
    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
