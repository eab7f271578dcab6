/*
 * Keeps per-key CacheItem records in insertion order and bounds them by capacity. Every setter
 * goes through obtain, which adds an unknown key through put, and put evicts from the front of the
 * LinkedHashMap until there is room. Readers never get null, since a missing key answers a fresh
 * empty item. writeTo and readFrom turn the whole map into a JSON array and back in the same
 * order, so eviction order survives a save and a load. Status changes go to statusCallback outside
 * the lock, and evictions go to deleteCallback inside it.
 */
package com.fenvirel.danshay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The cached items by key (the audio URI), oldest first. A setter called with an unknown key adds
 * its item; past the capacity the oldest item is dropped and its file deleted. The same map is
 * read by the saver's thread, so every access is synchronized.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDelete(String key, String fullPath, boolean success);
    }

    /**
     * One shared instance with capacity 0 and no delete callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * statusCallback starts null. Both callbacks are public and may be swapped at any time; each
     * is read at the moment of an eviction or a status change.
     */
    public DeleteCallback deleteCallback;
    public StatusListener statusCallback;

    /**
     * Upper bound on items; put evicts before adding, so with capacity 2 and two items held, an
     * add leaves two, not three.
     */
    private final int capacity;
    /**
     * Insertion order only: updating an existing key keeps its place, so the front entry is always
     * the one added earliest and is evicted first.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    /**
     * An unknown or null key gives a new empty item, not null; for a known key it returns the live
     * record, not a copy.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key == null ? null : items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * For an unknown key these three readers answer false, an empty path and an empty name, all
     * taken from the empty item.
     */
    public synchronized boolean isCached(String key) {
        return getItem(key).merged;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getName(String key) {
        return getItem(key).name;
    }

    public synchronized void setPath(String key, String path) {
        // Adds the key if it is unknown, which can evict the oldest item; name is the last path
        // segment, so /x/b.mp3 gives b.mp3.
        CacheItem item = obtain(key);
        item.path = path;
        item.name = new File(path).getName();
    }

    public synchronized void setMerged(String key, boolean merged) {
        obtain(key).merged = merged;
    }

    public synchronized void setItemSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * The change is made under the lock and the listener is called after the lock is released, so
     * a listener can call back into this map. Setting the status an item already has is not
     * reported.
     */
    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = item.status != status;
            item.status = status;
        }
        // Read once into a local, so a concurrent reassignment can't make it null between the
        // check and the call.
        StatusListener callback = statusCallback;
        if (changed && callback != null) {
            callback.onStatusChanged(key, status);
        }
    }

    /**
     * Size is set first, so a status listener already sees the new size; a change of size alone is
     * never reported.
     */
    public void setItemSizeAndStatus(String key, int size, CacheItem.Status status) {
        setItemSize(key, size);
        setStatus(key, status);
    }

    /**
     * The folder that downloads go to, under java.io.tmpdir, which Android points at the app's
     * cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * A new path in getDirectory that does not exist yet.
     */
    public String newTempPath(String key) {
        File file;
        // Retries with a fresh UUID while a file by that name exists; the file itself is not
        // created here.
        do {
            file = new File(getDirectory(), "audio-" + UUID.randomUUID() + ".tmp");
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /**
     * Takes in other's entries; other's item wins for a key in both.
     */
    public void mergeFrom(AudioCacheMap other) {
        // Snapshots other's entries under other's lock only, so the two locks are never held
        // together.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            CacheItem from = entry.getValue();
            // Copies each item field by field, so a later change to other's item doesn't reach
            // this map.
            CacheItem item = new CacheItem();
            item.name = from.name;
            item.path = from.path;
            item.size = from.size;
            item.status = from.status;
            item.merged = from.merged;
            synchronized (this) {
                // Removing first makes put treat the key as new. A key already here therefore
                // moves to the newest end, merged entries end up newest in other's order, and they
                // may evict this map's oldest ones.
                items.remove(entry.getKey());
                put(entry.getKey(), item);
            }
        }
    }

    /**
     * Caller must hold this lock. A new item is READY, with an empty name and path, size 0, and
     * not merged.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
        }
        return item;
    }

    /**
     * Adds a new key, first dropping the oldest items that would take the map past its capacity.
     */
    private void put(String key, CacheItem item) {
        // The iterator walks from the oldest entry, and removing through it avoids a
        // ConcurrentModificationException. Example: with capacity 2 holding a and b, adding c
        // removes a and leaves b and c.
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() >= capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String path = entry.getValue().path;
            // An item that never got a path (empty) is dropped without a file delete or a
            // callback.
            if (path.length() > 0) {
                File file = new File(path);
                // A file that is already gone counts as success. A path that can't be deleted,
                // such as a non-empty folder, reports false, but the item is still removed.
                boolean success = !file.exists() || file.delete();
                // The callback runs while this map's lock is held.
                if (deleteCallback != null) {
                    deleteCallback.onDelete(entry.getKey(), path, success);
                }
            }
        }
        items.put(key, item);
    }

    /**
     * Writes the items to file as JSON, oldest first.
     */
    public void writeTo(File file) throws IOException {
        // Builds the whole array under the lock and writes the file after the lock is released, so
        // setters wait only for the snapshot, not for the disk.
        JSONArray array = new JSONArray();
        try {
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("key", entry.getKey())
                            .put("name", item.name)
                            .put("path", item.path)
                            .put("size", item.size)
                            .put("status", item.status.name())
                            .put("merged", item.merged));
                }
            }
        } catch (JSONException ex) {
            throw new IOException(ex);
        }
        // Overwrites the file and writes the JSON text as UTF-8, which is how readFrom decodes it.
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a map that writeTo wrote, with the service's capacity and no callbacks.
     */
    public static AudioCacheMap readFrom(File file) throws IOException {
        // Reads the whole file into one array sized from file.length(), looping because read may
        // return fewer bytes than asked; a file that ends early throws.
        byte[] bytes = new byte[(int) file.length()];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    throw new IOException("Unexpected end of " + file);
                }
                read += n;
            }
        }
        // Capacity comes from AudioCacheService.defaultCapacity, not from the file. A file with
        // more entries than that drops its oldest as they are put, and put still deletes their
        // files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        try {
            JSONArray array = new JSONArray(new String(bytes, StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.name = object.getString("name");
                item.path = object.getString("path");
                item.size = object.getInt("size");
                // An unknown status name throws IllegalArgumentException; like a missing field or
                // a wrong type, it ends as an IOException.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.merged = object.getBoolean("merged");
                map.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException ex) {
            throw new IOException(ex);
        }
        return map;
    }
}
