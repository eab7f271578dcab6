/*
 * Acts only on the SET_DOWNLOADED action, on the IntentService worker thread. It prefers the map
 * still registered under the file name, so in-memory changes not yet saved go into the file too,
 * and it reads from disk only when no map is registered. KEY is added to the broadcast on both
 * outcomes, so a receiver can always tell which item the answer concerns.
 */
package com.fenvirel.danshay;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not current: KEY becomes merged and
 * DOWNLOADED at PATH in the map registered under AUDIO_CACHE_FILENAME, or else in that file read
 * from disk, and the file is written. Answers SAVED with KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT,
 * or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.fenvirel.danshay.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
        String filename = intent.getStringExtra("com.fenvirel.danshay.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenvirel.danshay.extra.KEY");
        String path = intent.getStringExtra("com.fenvirel.danshay.extra.PATH");
        Intent broadcast = new Intent("com.fenvirel.danshay.AudioCacheUpdater.broadcast.SAVED");
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // With no file yet, a new empty map with the service capacity is used, so the
                // first recorded download creates the file.
                map = file.isFile() ? AudioCacheMap.readFrom(file) : new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
            }
            // setPath adds the key if it is missing, which can evict the oldest item and delete
            // its file before this map is written.
            map.setPath(key, path);
            map.setMerged(key, true);
            // A registered map may carry a status listener, which then hears DOWNLOADED with the
            // path and the merged flag already set.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.writeTo(file);
            broadcast.putExtra("com.fenvirel.danshay.extra.PATH", path);
            broadcast.putExtra("com.fenvirel.danshay.extra.AUTOPLAY", intent.getBooleanExtra("com.fenvirel.danshay.extra.AUTOPLAY", false));
            Parcelable autoplayIntent = intent.getParcelableExtra("com.fenvirel.danshay.extra.AUTOPLAY_INTENT");
            if (autoplayIntent != null) {
                broadcast.putExtra("com.fenvirel.danshay.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        } catch (IOException | RuntimeException ex) {
            broadcast.setAction("com.fenvirel.danshay.AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvirel.danshay.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
