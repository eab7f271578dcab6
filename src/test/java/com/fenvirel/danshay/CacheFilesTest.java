/*
 * Covers the life of cache files through AudioCacheService and its loader, saver and updater. It
 * saves and loads, holds a load back behind a save, and records a download for a cache file that
 * is no longer current. It also merges another file into the current map and then deletes that
 * file.
 */
package com.fenvirel.danshay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Saving, loading, updating and merging cache files. */
@RunWith(RobolectricTestRunner.class)
public class CacheFilesTest {

    private static final String SONG = "http://a/1.mp3";

    @Test
    public void savesLoadsAndQueuesALoadBehindASave() throws Exception {
        Host host = new Host();
        host.send(host.service, "LOAD_CACHE", "FILENAME", "a.cache");
        // Loading a file that was never written ends in an ERROR broadcast.
        assertNotNull(host.last("ERROR"));
        // The path is set on cacheMap directly, and setMerged marks the item cached, so the save
        // has an entry to write.
        host.service.cacheMap.setPath(SONG, "/music/1.mp3");
        host.service.setMerged(SONG, true);
        host.send(host.service, "SAVE_CACHE", "FILENAME", "a.cache");
        assertEquals("a.cache", host.last("SAVED").getStringExtra(Host.EXTRA + "FILENAME"));

        // A change made while a save runs is still unsaved when that save ends.
        host.service.onStartCommand(new Intent(Host.ACTION + "SAVE_CACHE"), 0, 1);
        Thread.sleep(5);
        host.service.setStatus(SONG, CacheItem.Status.ERROR);
        host.run();
        host.broadcasts.clear();
        // ONLY_IF_CHANGED still saves, because the ERROR status came after the earlier save began.
        host.send(host.service, "SAVE_CACHE", "ONLY_IF_CHANGED", true);
        assertNotNull(host.last("SAVED"));

        // A new process: nothing is registered, the file is read.
        AudioCacheService.registerCache("a.cache", null);
        AudioCacheService second = host.start();
        host.send(second, "LOAD_CACHE", "FILENAME", "a.cache");
        assertEquals("a.cache", host.last("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        // These values are read back from the file: cached, the path, and the name derived from
        // that path.
        assertTrue(second.isCached(SONG));
        assertEquals("/music/1.mp3", second.getCachedPath(SONG));
        assertEquals("1.mp3", second.getCachedName(SONG));

        // A load of the current file while a save runs waits for the save.
        host.broadcasts.clear();
        second.onStartCommand(new Intent(Host.ACTION + "SAVE_CACHE").putExtra(Host.EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        // This load names no FILENAME. Only the saver has been started so far; the load is
        // answered once the save ends.
        second.onStartCommand(new Intent(Host.ACTION + "LOAD_CACHE"), 0, 1);
        List<Intent> waiting = shadowOf(host.app).getAllStartedServices();
        assertEquals(1, waiting.size());
        assertEquals(AudioCacheSaver.class.getName(), waiting.get(0).getComponent().getClassName());
        host.run();
        assertNotNull(host.last("SAVED"));
        assertNotNull(host.last("LOADED"));

        // A file of non-JSON text makes readFrom throw, which the loader answers with ERROR.
        try (FileOutputStream out = host.app.openFileOutput("bad.cache", 0)) {
            out.write("not a cache".getBytes());
        }
        host.broadcasts.clear();
        host.send(second, "LOAD_CACHE", "FILENAME", "bad.cache");
        assertNotNull(host.last("ERROR"));

        // A queued load whose file is no longer current when the save ends leaves later loads free.
        host.send(second, "LOAD_CACHE", "FILENAME", "a.cache");
        second.onStartCommand(new Intent(Host.ACTION + "SAVE_CACHE"), 0, 1);
        second.onStartCommand(new Intent(Host.ACTION + "LOAD_CACHE"), 0, 1);
        host.send(second, "LOAD_CACHE", "FILENAME", "bad.cache");
        host.send(second, "LOAD_CACHE", "FILENAME", "a.cache");
        host.broadcasts.clear();
        host.send(second, "LOAD_CACHE", "FILENAME", "a.cache");
        assertNotNull(host.last("LOADED"));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        Host host = new Host();
        // old.cache is current when the download starts, so the FileDownloader request names it.
        host.send(host.service, "LOAD_CACHE", "FILENAME", "old.cache");
        assertTrue(host.service.download(SONG));
        // download starts FileDownloader, and that request's extras, TO_PATH among them, are
        // reused below for its answer.
        Intent fetch = shadowOf(host.app).getNextStartedService();
        // Switching to new.cache before the answer arrives means the answer is for a file that is
        // no longer current.
        host.send(host.service, "LOAD_CACHE", "FILENAME", "new.cache");

        // FileDownloader's answer for the cache file that was current when it started.
        File song = new File(fetch.getStringExtra(Host.EXTRA + "TO_PATH"));
        // The file at TO_PATH must exist, as FileDownloader leaves it after a download.
        song.createNewFile();
        Intent downloaded = new Intent("com.fenvirel.danshay.FileDownloader.broadcast.DOWNLOADED");
        downloaded.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras, AUDIO_CACHE_FILENAME among them, so the
        // answer names old.cache.
        downloaded.putExtras(fetch);
        downloaded.putExtra(Host.EXTRA + "AUTOPLAY", true);
        downloaded.putExtra(Host.EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(host.app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloaded);
        host.run();

        // One AudioCacheUpdater run records the song in old.cache on disk, and the loaded
        // new.cache map does not get it.
        assertEquals(1, host.startedCount(AudioCacheUpdater.class));
        AudioCacheMap old = AudioCacheMap.readFrom(host.app.getFileStreamPath("old.cache"));
        assertTrue(old.isCached(SONG));
        assertEquals(song.getPath(), old.getPath(SONG));
        assertFalse(host.service.isLoaded(SONG));
        assertEquals(song.getPath(), host.last("DOWNLOADED").getStringExtra(Host.EXTRA + "TO_PATH"));
        // The autoplay PendingIntent was sent, as its broadcast shows, and the service has left
        // the foreground.
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(host.service).isForegroundStopped());
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        Host host = new Host();
        // main.cache is current and holds SONG, while other.cache is written directly with a
        // second song.
        host.send(host.service, "LOAD_CACHE", "FILENAME", "main.cache");
        host.service.setMerged(SONG, true);
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setPath("http://a/2.mp3", "/music/2.mp3");
        other.setMerged("http://a/2.mp3", true);
        File otherFile = host.app.getFileStreamPath("other.cache");
        other.writeTo(otherFile);

        // The loader is started directly with MERGE_AND_DELETE. Afterwards the current map holds
        // both songs and other.cache is gone, and the test waits for that.
        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "other.cache")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        host.waitFor(() -> !otherFile.exists());
        assertTrue(host.service.isCached(SONG));
        assertTrue(host.service.isCached("http://a/2.mp3"));
        assertEquals("other.cache", host.last("LOADED").getStringExtra(Host.EXTRA + "FILENAME"));
        // After the merge the file is marked not found, so a repeat merge of it answers
        // FILE_NOT_FOUND without reading the disk.
        assertTrue(AudioCacheService.isNotFound(host.app, "other.cache"));

        host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(Host.EXTRA + "FILENAME", "gone.cache")
                .putExtra(Host.EXTRA + "MERGE_AND_DELETE", true));
        host.run();
        // A missing file loaded with MERGE_AND_DELETE is marked not found as well.
        assertTrue(AudioCacheService.isNotFound(host.app, "gone.cache"));
    }
}
