/*
 * Writes a registered cache map to its file on the IntentService worker thread, so the disk write
 * never runs on the main thread. The outcome goes out in one local broadcast carrying FILENAME.
 * The map is looked up again for each request, so the file gets whatever the map holds when
 * writeTo takes its snapshot; a change made after that needs a later save.
 */
package com.fenvirel.danshay;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * files, and answers SAVED, ERROR when it can't write, or CANCELLED when no map is registered.
 */
public class AudioCacheSaver extends IntentService {

    /** The id of the notification that the saver and the updater show while they work. */
    static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, the saver and the updater must be in the foreground.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Done first for each request, before any file work. AudioCacheUpdater posts under the
        // same id, so the two share one notification.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
        String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // A null map means nothing is registered under this name, and the file on disk is left as
        // it was.
        String result = "CANCELLED";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.fenvirel.danshay.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvirel.danshay.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
