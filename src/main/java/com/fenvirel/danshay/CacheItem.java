/*
 * A plain record whose defaults describe a key never set: READY, an empty name and path, size 0,
 * not merged. Its fields are package-private, so AudioCacheMap sets them directly while other code
 * reads through the getters.
 */
package com.fenvirel.danshay;

/**
 * One cached audio item. merged is true once its downloaded file is in the cache.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    String name = "";
    String path = "";
    int size;
    Status status = Status.READY;
    boolean merged;

    /**
     * The item for an unknown key.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public Status getStatus() {
        return status;
    }

    public boolean isMerged() {
        return merged;
    }
}
