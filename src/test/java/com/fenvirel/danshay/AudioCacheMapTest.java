/*
 * JUnit checks of AudioCacheMap under Robolectric. Small capacities keep eviction easy to trace,
 * and lambdas record each callback as a string.
 */
package com.fenvirel.danshay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The rules of AudioCacheMap that the service rests on. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void statusCallbackHearsOnlyChanges() {
        List<String> heard = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.statusCallback = (key, status) -> heard.add(key + " " + status);
        // READY is the default status, so setting it on a new key changes nothing and is not
        // heard.
        map.setStatus("a", CacheItem.Status.READY);
        map.setStatus("a", CacheItem.Status.QUEUED);
        // Same status with a new size: the size is stored, but no callback fires.
        map.setItemSizeAndStatus("a", 7, CacheItem.Status.QUEUED);
        map.setItemSizeAndStatus("a", 8, CacheItem.Status.DOWNLOADED);
        assertEquals(List.of("a QUEUED", "a DOWNLOADED"), heard);
        assertEquals(8, map.getItem("a").getSize());
    }

    @Test
    public void mergeFromTakesTheOthersEntriesFirst() {
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.setPath("a", "/x/a-old.mp3");
        map.setPath("b", "/x/b.mp3");
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setPath("a", "/x/a-new.mp3");
        other.setMerged("a", true);
        other.setPath("c", "/x/c.mp3");
        map.mergeFrom(other);
        assertEquals("/x/a-new.mp3", map.getPath("a"));
        assertTrue(map.isCached("a"));
        assertEquals("b.mp3", map.getName("b"));
        assertTrue(map.contains("c"));
        // Changing other afterwards leaves map untouched, which shows that mergeFrom copied the
        // item.
        other.setMerged("a", false);
        assertTrue(map.isCached("a"));
    }

    @Test
    public void pastCapacityTheOldestGoesAndAFailedDeleteIsReported() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        File folder = File.createTempFile("audio", "");
        // Turns a temp file into a folder holding one entry, so the delete during eviction fails.
        folder.delete();
        new File(folder, "inside").mkdirs();
        map.setStatus("no-file", CacheItem.Status.QUEUED);
        map.setPath("folder", folder.getPath());
        // With capacity 2, no-file and folder fill the map. Adding new evicts no-file, which has
        // no path and so gives no callback. Adding newer evicts folder, whose delete fails.
        map.setMerged("new", true);
        map.setMerged("newer", true);
        assertEquals(List.of("folder false"), deleted);
        assertFalse(map.contains("no-file"));
        assertFalse(map.contains("folder"));
        assertTrue(map.contains("new") && map.contains("newer"));
        assertFalse(map.isCached("unknown"));
        assertEquals("", map.getPath("unknown"));
        assertFalse(map.contains("unknown"));
    }
}
