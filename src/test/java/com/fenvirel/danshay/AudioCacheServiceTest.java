/*
 * Drives AudioCacheService directly under Robolectric through Host. Its send, run, waitFor and
 * last calls deliver a request, let pending work finish, wait on a condition and fetch the latest
 * broadcast by action suffix. The tests cover a bound client, deleting a downloaded file and a
 * folder that can't be deleted, and eviction at the default capacity.
 */
package com.fenvirel.danshay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Start and bind, a bound client, delete, capacity. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    @Test
    @SuppressWarnings("unchecked")
    public void startBindAndClientCalls() {
        Host host = new Host();
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The audio_cache channel must exist once the service is up, since the foreground
        // notification is built for it.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));

        IBinder binder = host.service.onBind(new Intent(host.app, AudioCacheService.class));
        // The binder is a ServiceBinder whose service object implements AudioCacheApi, and the
        // unchecked cast relies on that.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) binder).getService();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((key, status) -> heard.add(key + " " + status));

        assertFalse(api.isLoaded("http://a/1.mp3"));
        assertEquals(CacheItem.Status.READY, api.getItem("http://a/1.mp3").getStatus());
        // Size 42 and QUEUED on an unknown key; the first change the listener hears is QUEUED.
        api.setItemSizeAndStatus("http://a/1.mp3", 42, CacheItem.Status.QUEUED);
        // Repeating QUEUED is not heard, and neither setMerged nor setItemSize reports anything.
        api.setStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
        api.setMerged("http://a/1.mp3", true);
        api.setItemSize("http://a/1.mp3", 43);
        // setMerged alone made the key loaded and cached, while its path stays empty because none
        // was set.
        assertTrue(api.isLoaded("http://a/1.mp3"));
        assertTrue(api.isCached("http://a/1.mp3"));
        assertEquals(43, api.getItem("http://a/1.mp3").getSize());
        assertEquals("", api.getCachedPath("http://a/1.mp3"));
        assertEquals(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath(), api.getCacheDirectory());

        // The receivers are registered: a FileDownloader event for the current file is handled.
        Intent downloading = new Intent("com.fenvirel.danshay.FileDownloader.broadcast.DOWNLOADING");
        downloading.addCategory(Intent.CATEGORY_DEFAULT);
        downloading.putExtra(Host.EXTRA + "FROM_URI", "http://a/1.mp3");
        downloading.putExtra(Host.EXTRA + "AUDIO_CACHE_FILENAME", "");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(downloading);
        host.run();

        // The service handled the event as belonging to its current file. The listener heard
        // DOWNLOADING, a STATUS_CHANGE broadcast carried it in STATUS, and a DOWNLOADING broadcast
        // was sent too.
        assertEquals(List.of("http://a/1.mp3 QUEUED", "http://a/1.mp3 DOWNLOADING"), heard);
        assertEquals("DOWNLOADING", host.last("STATUS_CHANGE").getStringExtra(Host.EXTRA + "STATUS"));
        assertNotNull(host.last("DOWNLOADING"));
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        Host host = new Host();
        File file = File.createTempFile("audio", ".mp3");
        // cacheMap is reached directly because the API has no path setter; the item is then marked
        // merged and DOWNLOADED like a finished download.
        host.service.cacheMap.setPath("http://a/1.mp3", file.getPath());
        host.service.setMerged("http://a/1.mp3", true);
        host.service.setStatus("http://a/1.mp3", CacheItem.Status.DOWNLOADED);

        // A DELETE request with FROM_URI. The result comes back as a DELETED broadcast, so the
        // test waits for it before checking the file.
        host.send(host.service, "DELETE", "FROM_URI", "http://a/1.mp3");
        host.waitFor(() -> host.last("DELETED") != null);
        assertFalse(file.exists());
        assertFalse(host.service.isCached("http://a/1.mp3"));
        // After the delete, the key reads as READY and not cached.
        assertEquals(CacheItem.Status.READY, host.service.getItem("http://a/1.mp3").getStatus());

        // A non-empty folder can't be deleted, even by root.
        File folder = File.createTempFile("audio", "");
        folder.delete();
        new File(folder, "inside").mkdirs();
        host.service.cacheMap.setPath("http://a/2.mp3", folder.getPath());
        host.service.setMerged("http://a/2.mp3", true);
        // delete returns true once the request is made. The failure arrives later as ERROR with
        // the folder path in its message, and the item stays cached.
        assertTrue(host.service.delete("http://a/2.mp3"));
        host.waitFor(() -> host.last("ERROR") != null);
        assertEquals("Unable to delete file " + folder.getPath(), host.last("ERROR").getStringExtra(Host.EXTRA + "ERROR_MESSAGE"));
        assertTrue(host.service.isCached("http://a/2.mp3"));
    }

    @Test
    public void theOldestItemGoesPastTheCapacity() throws Exception {
        Host host = new Host();
        File file = File.createTempFile("audio", ".mp3");
        host.service.cacheMap.setPath("http://a/0.mp3", file.getPath());
        // Key 0 holds a real file, and adding defaultCapacity more keys pushes it out. Its file is
        // deleted and DELETED names it, while key 1, the next oldest, survives.
        for (int i = 1; i <= AudioCacheService.defaultCapacity(); i++) {
            host.service.setStatus("http://a/" + i + ".mp3", CacheItem.Status.QUEUED);
        }
        host.run();
        assertFalse(host.service.isLoaded("http://a/0.mp3"));
        assertFalse(file.exists());
        assertEquals("http://a/0.mp3", host.last("DELETED").getStringExtra(Host.EXTRA + "FROM_URI"));
        assertTrue(host.service.isLoaded("http://a/1.mp3"));
    }
}
