/*
 * AudioCacheMap.setStatus calls it only when the status actually differs, after releasing the
 * map's lock.
 */
package com.fenvirel.danshay;

/**
 * Told of every status change of a cached item.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status newStatus);
}
