/*
 * Declares what a bound client can ask of the audio cache: start or delete downloads, read an
 * item's state by key, and set an item's size, status or merged flag, with one listener hearing
 * status changes.
 */
package com.fenvirel.danshay;

import android.app.PendingIntent;

/**
 * The calls that AudioCacheService offers a bound client.
 */
public interface AudioCacheApi {
    boolean download(String key);
    boolean startDownload(String uri, boolean overwriteCache, boolean autoplay, PendingIntent finishedIntent);
    boolean delete(String key);
    String getCacheDirectory();
    CacheItem getItem(String key);
    boolean isLoaded(String key);
    boolean isCached(String key);
    String getCachedPath(String key);
    String getCachedName(String key);
    void setStatus(String key, CacheItem.Status status);
    void setMerged(String key, boolean downloaded);
    void setItemSize(String key, int itemSize);
    void setItemSizeAndStatus(String key, int itemSize, CacheItem.Status status);
    void setStatusListener(StatusListener listener);
}
