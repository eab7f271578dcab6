/*
 * Runs on the IntentService worker thread, so the file is never read on the main thread. Each
 * non-null request ends in one local broadcast whose action suffix is the result. That broadcast
 * carries back the FILENAME and MERGE_AND_DELETE flag it was given, so the receiver can tell which
 * request it answers.
 */
package com.fenvirel.danshay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService.registerCache and answers LOADED; FILE_NOT_FOUND when there is no such file
 * (or, for MERGE_AND_DELETE, when the service has marked it not found); ERROR when it can't be
 * read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
        boolean mergeAndDelete = intent.getBooleanExtra("com.fenvirel.danshay.extra.MERGE_AND_DELETE", false);
        String result = "FILE_NOT_FOUND";
        File file = getFileStreamPath(filename);
        // A merge-and-delete request for a file that the service already marks not found is
        // answered FILE_NOT_FOUND without touching the disk, even if the file is still there; a
        // plain load only checks that the file exists.
        if (!(mergeAndDelete && AudioCacheService.isNotFound(this, filename)) && file.isFile()) {
            try {
                AudioCacheService.registerCache(filename, AudioCacheMap.readFrom(file));
                result = "LOADED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.fenvirel.danshay.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenvirel.danshay.extra.FILENAME", filename);
        broadcast.putExtra("com.fenvirel.danshay.extra.MERGE_AND_DELETE", mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
