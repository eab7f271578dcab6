/*
 * Runs an Android service that keeps an in-memory audio cache map, starts audio downloads, loads
 * and saves cache files through helper services, and reports each outcome as a local broadcast.
 * Requests come either as start intents handled in onStartCommand or as direct calls from a bound
 * client through AudioCacheApi. Downloads go to FileDownloader, loads to AudioCacheLoader, saves
 * to AudioCacheSaver, and downloads that finish for a cache file other than the current one go to
 * AudioCacheUpdater. Four inner receivers, registered in onCreate, take the helpers' result
 * broadcasts and update cacheMap, the pendingDownloads set and the activeDownloads counter. The
 * service stays in the foreground while activeDownloads is above zero; when it drops to zero, the
 * current map is saved if it changed and the notification is removed. Maps are shared through a
 * static registry keyed by file name, and savingFilename, loadingFilename and queuedFilename track
 * which save or load is in flight.
 */
package com.fenvirel.danshay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi so that a client bound through onBind can call the public final methods
 * directly, while the same work is also reachable with start intents in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registry of cache maps by file name, shared by every instance and by the static getCache and
     * registerCache. It stays null until the first registerCache, so getCache returns null until
     * then.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Handles FileDownloader broadcasts. A broadcast is acted on for the current map only when the
     * download was started under currentFilename or its URI is already an entry of cacheMap.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.fenvirel.danshay.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing or when the download was started under a cache file
            // that is no longer current, for example after switchCache moved to another file.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
            if("com.fenvirel.danshay.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.danshay.extra.FROM_URI");
                // Null or empty URIs are dropped. So are URIs that belong to neither the current
                // file nor the current map.
                if(fromUri == null || fromUri.length() == 0 || (!isCurrent && !cacheMap.contains(fromUri))) {
                    return;
                }
                String localPath = intent.getStringExtra("com.fenvirel.danshay.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                // pendingDownloads is a set, so a URI that startDownload already added is not
                // counted twice.
                addPendingDownload(fromUri);
                broadcastDownloading(fromUri, localPath);
            }
            if("com.fenvirel.danshay.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.danshay.extra.FROM_URI");
                if(fromUri == null || fromUri.length() == 0) {
                    return;
                }
                // Both this branch and the !isCurrent branch below can run for the same broadcast,
                // when a download from another cache file also has an entry in the current map.
                if(isCurrent || cacheMap.contains(fromUri)) {
                    String localPath = intent.getStringExtra("com.fenvirel.danshay.extra.TO_PATH");
                    cacheMap.setMerged(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    // The PendingIntent is the one startDownload put into the downloader intent as
                    // finishedIntent. If it has been cancelled, sending it is skipped without an
                    // error.
                    if (intent.getBooleanExtra("com.fenvirel.danshay.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvirel.danshay.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // The intent is no longer valid; ignore.
                            }
                        }
                    }
                    // Computed before the URI leaves pendingDownloads. isDownloading reads that
                    // set, so evaluating it after the removal below would give false for every
                    // download that is not current.
                    boolean mustDecrement = isCurrent || isDownloading(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            // The set is dropped when empty, and isDownloading treats null as
                            // "nothing pending".
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(fromUri, localPath);
                    if(mustDecrement) {
                        // Clamped at 0 so a completion with no matching start cannot drive the
                        // count negative. At zero, the current map is saved if it changed, and
                        // stopForeground(true) also removes the download notification.
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // The download belongs to another cache file, so AudioCacheUpdater is asked to
                // record it there. This needs a non-empty file name, URI and local path.
                if(!isCurrent) {
                    String localPath = intent.getStringExtra("com.fenvirel.danshay.extra.TO_PATH");
                    if(cacheFilename != null && !cacheFilename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            localPath != null && !localPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.fenvirel.danshay.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // All of the downloader's extras, including any AUTOPLAY and
                        // AUTOPLAY_INTENT, are copied first. The file name, KEY and PATH extras
                        // are then set explicitly on top of them.
                        updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.fenvirel.danshay.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        updaterIntent.putExtra("com.fenvirel.danshay.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.fenvirel.danshay.extra.PATH", localPath);
                        // ContextCompat uses startForegroundService on API 26 and later and plain
                        // startService below that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }


                }
            }
            // PROGRESS only refreshes the notification. It changes neither the map nor the
            // counters.
            if("com.fenvirel.danshay.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.danshay.extra.FROM_URI");
                if(fromUri == null || fromUri.length() == 0 || (!isCurrent && !cacheMap.contains(fromUri))) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.fenvirel.danshay.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.fenvirel.danshay.extra.TOTAL_BYTES", 0);
                String localPath = intent.getStringExtra("com.fenvirel.danshay.extra.TO_PATH");
                String infoText = "";
                // The text shown is the last path segment. For example, "/cache/audio/a1.tmp"
                // gives "a1.tmp". A backslash is used only when there is no '/', so "dir\clip.ogg"
                // gives "clip.ogg". A null path leaves the text empty.
                if(localPath != null) {
                    infoText = localPath;
                    int slashIdx = localPath.lastIndexOf('/');
                    if(slashIdx < 0) {
                        slashIdx = localPath.lastIndexOf('\\');
                    }
                    if(slashIdx >= 0) {
                        infoText = infoText.substring(slashIdx + 1);
                    }
                }
                // The builder is shared and mutated in place, so the text and progress set here
                // remain until they are next set. startDownload resets the text to "".
                Notification notification = getNotificationBuilder()
                        .setContentText(infoText)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Reusing the id given to startForeground replaces the foreground notification in
                // place instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            if("com.fenvirel.danshay.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.danshay.extra.FROM_URI");
                if(fromUri == null || fromUri.length() == 0 || (!isCurrent && !cacheMap.contains(fromUri))) {
                    return;
                }
                // The status is set to CANCELLED even for downloads this instance is not tracking.
                // The counters are touched only when the download is current or still pending.
                cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                if(!isCurrent && !isDownloading(fromUri)) {
                    return;
                }
                boolean mustDecrement = isCurrent || isDownloading(fromUri);
                if(pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if(pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                if(mustDecrement) {
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // The error is broadcast before the pending check, so listeners hear about failed
            // downloads that this instance did not count. A non-empty ERROR_MESSAGE selects the
            // variant that carries the message.
            if("com.fenvirel.danshay.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenvirel.danshay.extra.FROM_URI");
                if(fromUri == null || fromUri.length() == 0 || (!isCurrent && !cacheMap.contains(fromUri))) {
                    return;
                }
                cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                String errorMessage = intent.getStringExtra("com.fenvirel.danshay.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    broadcastErrorMessage(fromUri, errorMessage);
                } else {
                    broadcastError(fromUri);
                }

                if(!isCurrent && !isDownloading(fromUri)) {
                    return;
                }
                boolean mustDecrement = isCurrent || isDownloading(fromUri);
                if(pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if(pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                if(mustDecrement) {
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that were handed over because they belonged
     * to another cache file. These broadcasts identify the download by KEY, not FROM_URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvirel.danshay.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenvirel.danshay.extra.KEY");
                if(key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.fenvirel.danshay.extra.PATH");
                // This reads the same AUTOPLAY extras that FileDownloaderReceiver reads, so a
                // finished intent fires here whenever the updater's broadcast carries them.
                if(intent.getBooleanExtra("com.fenvirel.danshay.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.fenvirel.danshay.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException cex) {
                            // The intent is no longer valid; ignore.
                        }
                    }
                }
                // A key that is still pending was not settled by FileDownloaderReceiver, because
                // its URI was not in the current map. This broadcast therefore closes its count.
                // Otherwise only the DOWNLOADED broadcast is sent again for listeners.
                if(isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, path);
                }
            }
            if("com.fenvirel.danshay.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenvirel.danshay.extra.KEY");
                // CANCELLED and ERROR from the updater send nothing to listeners. They only
                // release the pending entry and the counter of a key that is still tracked.
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if("com.fenvirel.danshay.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenvirel.danshay.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Only a result that names savingFilename counts; a result
     * for an older save that a later one replaced is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvirel.danshay.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is set only on success, to the time the save started, so changes
                    // made during the save still count as unsaved. After a cancelled or failed
                    // save, hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    // Clearing savingFilename lets saveCache start the next save of this name.
                    savingFilename = "";
                    // A LOAD_CACHE request that arrived during the save was parked in
                    // queuedFilename and starts now. loadCache already clears the queue when the
                    // name matches, so the next line only covers the case where loadCache skipped
                    // a name that was already loading.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if("com.fenvirel.danshay.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, as the comment above
                    // explains for failures.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            if("com.fenvirel.danshay.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Save errors use the broadcastError overload with an empty FILE extra, so
                    // listeners see no file name.
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE selects between folding a loaded file
     * into the current map and deleting it, and an ordinary load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.fenvirel.danshay.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
                if(filename == null || filename.length() <= 0) {
                    return;
                }
                // In merge mode, the map registered under the loaded name takes in the current
                // entries and becomes current under currentFilename. Its file is then deleted and
                // marked not found, and the old name leaves the registry.
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvirel.danshay.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    boolean deleted = false;
                    // A file equal to currentFilename is never merged and deleted here. Neither is
                    // a file with no registered map; in both cases deleted stays false and nothing
                    // is broadcast.
                    if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap map = getCache(filename);
                        if(map != null) {
                            // The callbacks are moved over so that status changes and deletions in
                            // the adopted map reach this service.
                            map.deleteCallback = deleteCallback;
                            map.statusCallback = statusCallback;

                            // The identity check keeps a map from merging into itself.
                            if (map != cacheMap && cacheMap != null) {
                                map.mergeFrom(cacheMap);
                            }
                            cacheMap = map;
                            // The merged map now answers for currentFilename. The entry under the
                            // loaded name is removed a few lines below.
                            registerCache(currentFilename, cacheMap);
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete runs in the background and its outcome is ignored,
                                // whether or not it succeeds.
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean success) {
                                        // The result is not used.
                                    }
                                }).execute(path);
                            }
                            // From now on, isNotFound reports true for this name.
                            markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null && filename.length() > 0) {
                                cacheMaps.remove(filename);
                            }
                            deleted = true;
                        }
                    }
                    if(deleted) {
                        // Bumping lastChangeTime makes the next saveIfChanged write the merged map
                        // under currentFilename.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A load result for any file other than the current one is dropped; its map
                    // stays registered under its name. switchCache with merge=true merges
                    // the previous in-memory entries into the loaded map.
                    if (filename.equals(currentFilename)) {
                        switchCache(filename, true);
                        // The queued request for this file is dropped because its load has just
                        // finished.
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after switchCache. If no map is registered and switchCache
                        // calls loadCache, that guard still sees this name as loading and starts
                        // no second load.
                        loadingFilename = "";
                    } else if (filename.equals(loadingFilename)) {
                        // For a file that is no longer current, only the in-flight marker is
                        // cleared, so the file can be loaded again later.
                        loadingFilename = "";
                    }
                }
            }
            if("com.fenvirel.danshay.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
                // A cancellation counts only for the load in flight. Others are ignored.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            if("com.fenvirel.danshay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvirel.danshay.extra.MERGE_AND_DELETE", false);
                // In merge mode, a missing file is just recorded as not found (markNotFound
                // ignores a null or empty name). loadingFilename is not touched in that case.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            if("com.fenvirel.danshay.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenvirel.danshay.extra.MERGE_AND_DELETE", false);
                // Loader errors in merge mode are dropped without any broadcast.
                if(!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    // Services
    LocalBroadcastManager broadcastManager;
    /**
     * Non-null while registered. onCreate registers only when it is null, and onDestroy
     * unregisters it and sets it back to null.
     */
    private FileDownloaderReceiver downloaderReceiver;

    // Times of the last save and of the last change
    private long lastSaveTime;
    /**
     * Set when a save starts and copied to lastSaveTime only when that save succeeds.
     */
    private long saveStartTime;
    /**
     * Advanced by statusCallback on every status change and by the merge path in the loader
     * receiver. hasChangedSinceSave compares it with lastSaveTime.
     */
    private long lastChangeTime;

    // Variables to keep track of downloading
    private Set<String> pendingDownloads;
    /**
     * Number of downloads counted as started and not yet finished. It is incremented in
     * startForegroundNotification, decremented by the completion handlers, and never allowed below
     * 0. pendingDownloads holds their URIs and is null when empty.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built lazily by getNotificationBuilder and reused for every download and progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save last started, or "" when none is running. saveCache refuses a second save
     * of this same name while it is set, but a save of a different name replaces it.
     */
    private String savingFilename;

    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or "". loadCache refuses to start the same name twice, and the
     * loader receiver clears it on each outcome for that name.
     */
    private String loadingFilename;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name under which cacheMap is registered and saved. It is "" until the first switchCache, and
     * while it is empty saveIfChanged saves nothing.
     */
    String currentFilename = "";
    /**
     * A load of the current file requested while a save was running. The saver receiver starts it
     * once the save ends.
     */
    private String queuedFilename = "";

    // Callback for the AudioCacheMap
    private StatusListener statusCallback = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status newStatus) {
            // Every status change counts as an unsaved change, so the next saveIfChanged writes
            // the map.
            lastChangeTime = System.currentTimeMillis();
            // Broadcast the change
            Intent intent = new Intent();
            intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.fenvirel.danshay.extra.STATUS", newStatus.name());
            intent.putExtra("com.fenvirel.danshay.extra.FILE", key);
            // The status travels as its enum name in the STATUS extra. The bound client's
            // listener, if any, is told after the broadcast.
            broadcastManager.sendBroadcast(intent);
            if(statusListener != null) {
                statusListener.onStatusChanged(key, newStatus);
            }
        }
    };
    /**
     * Passed to every map created here. It turns the result of a map's file deletion into a
     * DELETED broadcast or an ERROR broadcast with a message.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String fullPath, boolean success) {
            if(success) {
                broadcastDeleted(key, fullPath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, fullPath));
            }
        }
    };

    /**
     * Capacity used for every AudioCacheMap this service creates.
     */
    static final int defaultCapacity() { return 1024; }
    /**
     * Field initializers run in declaration order, so deleteCallback, declared above, is already
     * set when this map is built. statusCallback is attached in onCreate.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);

    private StatusListener statusListener;

    /**
     * Holds a single listener; a later call replaces it and null removes it. The listener is
     * called from statusCallback after the STATUS_CHANGE broadcast.
     */
    public final void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    // Handles the notification for download progress and the foreground service
    private void startForegroundNotification(Notification notification) {
        // Counted once for every download that startDownload hands to FileDownloader. The
        // DOWNLOADED, CANCELLED and ERROR handlers count it back down.
        activeDownloads++;
        // Uses the same id that the PROGRESS handler notifies with, so both update one
        // notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The flag lives in private SharedPreferences named after this class, under "notfound_" plus
     * the file name, and markNotFound writes it. The name must not be null; an empty name gives
     * false.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;
        if(filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * An empty or null name is ignored and a null map removes the entry. The registry is created
     * on first use.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if(map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name whose save is already marked as
     * running.
     */
    private void saveCache(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the file name, and the map is registered under that name
                // just before the saver starts.
                registerCache(filename, map);
                intent.putExtra("com.fenvirel.danshay.extra.FILENAME", filename);
                savingFilename = filename;
                // Recorded before the saver starts, so any change made while it runs is newer than
                // the lastSaveTime a successful save will set.
                saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        AudioCacheMap result = null;
        if(filename != null && filename.length() > 0 && cacheMaps != null) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * editor.apply writes the flag asynchronously, while later reads through the same preferences
     * already see it.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Called when the active download count reaches zero and in onDestroy. It saves under
     * currentFilename, so nothing is written while that is empty.
     */
    private void saveIfChanged() {
        if(hasChangedSinceSave()) {
            saveCache(currentFilename, cacheMap);
        }
    }

    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.FROM_URI", key);
        intent.putExtra("com.fenvirel.danshay.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Example: a save that started at 1000 succeeds, so lastSaveTime is 1000. A status change at
     * 1500 sets lastChangeTime to 1500, and this returns true until a later save starts after 1500
     * and succeeds.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" matches the channel onCreate creates on API 26 and later. Only
     * the content text and progress vary between uses.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // Configure notifications
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use. It is set back to null by the handlers when it empties.
     */
    private void addPendingDownload(String key) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for load and save failures, where no single file applies, so FILE is sent empty.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastError(String file) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastErrorMessage(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.fenvirel.danshay.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.FROM_URI", uri);
        intent.putExtra("com.fenvirel.danshay.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.FROM_URI", uri);
        intent.putExtra("com.fenvirel.danshay.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String key, String fullPath) {
        Intent intent = new Intent();
        intent.setAction("com.fenvirel.danshay.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.FROM_URI", key);
        intent.putExtra("com.fenvirel.danshay.extra.TO_PATH", fullPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe for both the set and the URI. Any URI added by startDownload or a DOWNLOADING
     * broadcast stays true until a completion handler removes it.
     */
    final boolean isDownloading(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    /**
     * Uses the cached file when present, with no autoplay and no finished intent.
     */
    public final boolean download(String key) {
        // Download is just a special case of startDownload
        return startDownload(key, false, false, null);
    }
    /**
     * Returns true when the URI is already pending, when its cached file exists (status READY and
     * ALREADY_IN_CACHE broadcast), or when a download was started. It returns false for no map, an
     * empty or null URI, or no connectivity.
     */
    public final boolean startDownload(String uri, boolean overwriteCache, boolean autoplay, PendingIntent finishedIntent) {
        if(isDownloading(uri)) {
            return true;
        }
        if(cacheMap != null && uri != null && uri.length() > 0) {
            if(!overwriteCache && cacheMap.isCached(uri)) {
                String fullPath = cacheMap.getPath(uri);
                // A cached entry whose file has gone is downloaded again instead of being reported
                // as present.
                if(new File(fullPath).exists()) {
                    cacheMap.setStatus(uri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(uri, fullPath);
                    return true;
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                // The shared builder may still hold a file name from an earlier PROGRESS update,
                // so the text is reset. The count is raised before FileDownloader starts, so
                // completion broadcasts always follow the increment.
                Notification notification = getNotificationBuilder().setContentText("").build();
                startForegroundNotification(notification);
                cacheMap.setStatus(uri, CacheItem.Status.QUEUED);
                // The result of mkdirs is ignored, and it is also false when the directory already
                // exists.
                new File(cacheMap.getDirectory()).mkdirs();
                String tempPath = cacheMap.newTempPath(uri);
                // The entry points to the new temporary path, which is also sent as TO_PATH.
                cacheMap.setPath(uri, tempPath);
                Intent fileDownloaderIntent = new Intent(this, FileDownloader.class);
                fileDownloaderIntent.putExtra("com.fenvirel.danshay.extra.FROM_URI", uri);
                fileDownloaderIntent.putExtra("com.fenvirel.danshay.extra.TO_PATH", cacheMap.getPath(uri));
                fileDownloaderIntent.putExtra("com.fenvirel.danshay.extra.ACCEPT_HEADER", "audio/*");
                fileDownloaderIntent.putExtra("com.fenvirel.danshay.extra.AUTOPLAY", autoplay);
                // Stamps the current file name so the receivers can later tell whether the
                // download still belongs to the current map.
                fileDownloaderIntent.putExtra("com.fenvirel.danshay.extra.AUDIO_CACHE_FILENAME", currentFilename);
                fileDownloaderIntent.putExtra("com.fenvirel.danshay.extra.TIMESTAMP", System.currentTimeMillis());
                if (finishedIntent != null) {
                    fileDownloaderIntent.putExtra("com.fenvirel.danshay.extra.AUTOPLAY_INTENT", finishedIntent);
                }
                fileDownloaderIntent.putExtra("com.fenvirel.danshay.extra.OVERWRITE", false);
                ArrayList<String> mimeTypesBlacklist = new ArrayList<>();
                // HTML responses are listed as unacceptable MIME types for an audio download.
                mimeTypesBlacklist.add("text/html");
                fileDownloaderIntent.putStringArrayListExtra("com.fenvirel.danshay.extra.UNACCEPTABLE_MIME_TYPES", mimeTypesBlacklist);
                startService(fileDownloaderIntent);
                // The download's broadcasts are delivered later through the main looper by
                // LocalBroadcastManager, so the URI is already pending when the first one is
                // handled.
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns "" after onDestroy has cleared the map.
     */
    public final String getCacheDirectory() {
        if(cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    /**
     * A name that is already loading is skipped. The loader is started with plain startService,
     * not as a foreground service.
     */
    final void loadCache(String filename) {
        if(filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.fenvirel.danshay.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(intent);
                if (filename.equals(queuedFilename)) {
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Returns false for no map, an empty key, no connectivity, or an uncached key, and true
     * otherwise, including when the path is empty and nothing is done.
     */
    public final boolean delete(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            if (ConnectivityChecker.isAvailable() && cacheMap.isCached(key)) {
                final String path = cacheMap.getPath(key);
                if (path != null && path.length() > 0) {
                    if(new File(path).exists()) {
                        // The file is deleted in the background. Only on success is the entry
                        // reset to not merged and READY and DELETED broadcast; on failure an ERROR
                        // broadcast carries the message.
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean success) {
                                if(success) {
                                    cacheMap.setMerged(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // A file that is already gone resets the entry at once, without a DELETED
                        // broadcast.
                        cacheMap.setMerged(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    /**
     * Saves the current map under the given name, which need not be currentFilename.
     */
    final void save(String filename) {
        saveCache(filename, cacheMap);
    }

    /**
     * Returns CacheItem.empty() once onDestroy has cleared the map.
     */
    public final CacheItem getItem(String key) {
        if(cacheMap != null) {
            return cacheMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }
    /**
     * True when the map has an entry for the key, whether or not its file is cached.
     */
    public final boolean isLoaded(String key) {
        if(cacheMap != null) {
            return cacheMap.contains(key);
        } else {
            return false;
        }
    }
    public final boolean isCached(String key) {
        if(cacheMap != null) {
            return cacheMap.isCached(key);
        } else {
            return false;
        }
    }
    public final String getCachedPath(String key) {
        if(cacheMap != null) {
            return cacheMap.getPath(key);
        } else {
            return "";
        }
    }
    public final String getCachedName(String key) {
        if(cacheMap != null) {
            return cacheMap.getName(key);
        } else {
            return "";
        }
    }
    /**
     * This and the following setters do nothing once onDestroy has cleared the map.
     */
    public final void setStatus(String key, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }
    public final void setMerged(String key, boolean downloaded) {
        if(cacheMap != null) {
            cacheMap.setMerged(key, downloaded);
        }
    }
    public final void setItemSize(String key, int itemSize) {
        if(cacheMap != null) {
            cacheMap.setItemSize(key, itemSize);
        }
    }
    public final void setItemSizeAndStatus(String key, int itemSize, CacheItem.Status status) {
        if(cacheMap != null) {
            cacheMap.setItemSizeAndStatus(key, itemSize, status);
        }
    }

    /**
     * When no map is registered for filename, an empty map becomes current and the file is loaded
     * in the background, without merging the old entries. A registered map is reused, and with
     * merge it takes in the old entries.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap map = AudioCacheService.getCache(filename);
        if(map == null) {
            // The empty map is registered before loadCache starts, so a name appears in the
            // registry as soon as it becomes current.
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            AudioCacheService.registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;
            // The merge is skipped when the registered map is already the current one.
            if(merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        // Set last. The load started above is asynchronous, so by the time LOADED arrives,
        // currentFilename equals the name and the loader receiver switches to it.
        currentFilename = filename;
    }




    @Override
    public IBinder onBind(Intent intent) {
        // Wraps this instance in a new binder on each bind, for clients calling AudioCacheApi
        // directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below register and before any
        // broadcast is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(getApplicationContext());
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library
        String description = getString(R.string.audio_manager_notification_channel);
        // Low importance, hidden on the lock screen, with no badge, lights or vibration.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel channel = new NotificationChannel("audio_cache", description, importance);
        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
        channel.setShowBadge(false);
        channel.enableLights(false);
        channel.enableVibration(false);
        notificationManager.createNotificationChannel(channel);
    }
        // Create AudioCacheMap
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // The field initializer normally supplies a map. It is replaced only when the field is
            // null or holds the shared EMPTY instance.
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteCallback);
        }
        // Status changes in the current map advance lastChangeTime and send STATUS_CHANGE only
        // once this callback is set.
        cacheMap.statusCallback = statusCallback;

        // Register service receivers
        if (downloaderReceiver == null) {
            // Each receiver is registered only once, guarded by a null check that onDestroy
            // resets.
            IntentFilter downloaderFilter = new IntentFilter("com.fenvirel.danshay.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fenvirel.danshay.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fenvirel.danshay.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.fenvirel.danshay.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fenvirel.danshay.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.fenvirel.danshay.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenvirel.danshay.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenvirel.danshay.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, saverFilter);
            // Reset at registration so an earlier name cannot block the first save.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.fenvirel.danshay.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenvirel.danshay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fenvirel.danshay.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenvirel.danshay.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
            // Reset at registration so an earlier name cannot block the first load.
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.fenvirel.danshay.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fenvirel.danshay.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fenvirel.danshay.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
        }
    }

    @Override
    public void onDestroy() {

        // Unregister receivers
        if(downloaderReceiver != null) {
            // Receivers are unregistered first, so helper results that arrive afterwards,
            // including the result of the final save below, reach no receiver.
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }


        // Free resources
        saveIfChanged();
        // The map can stay in the static registry after the service ends, so its callbacks are
        // detached and no longer call into this instance.
        if(cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        // With no map, the delegating getters return their defaults and the setters do nothing.
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Expects a non-null intent with an action. Unknown actions fall through to the return.
        String action = intent.getAction();
        if(action.equals("com.fenvirel.danshay.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        } else if(action.equals("com.fenvirel.danshay.AudioCache.action.LOAD_CACHE")) {
            // A missing or empty FILENAME falls back to currentFilename.
            String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
            if(filename == null || filename.length() == 0) {
                if(currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Example: with current "a", a request for "b" switches to "b" without merging. A
            // request for "a" during a save of any file is queued. Otherwise "a" is loaded again.
            if(filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                switchCache(filename, false);
            } else if(savingFilename != null && savingFilename.length() > 0) {
                queuedFilename = filename;
            } else {
                loadCache(filename);
            }
        } else if(action.equals("com.fenvirel.danshay.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.fenvirel.danshay.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.fenvirel.danshay.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save always starts. With it, the save starts only if
            // lastChangeTime is newer than lastSaveTime.
            if(!onlyIfChanged || hasChangedSinceSave()) {
                save(filename);
            }
        } else if(action.equals("com.fenvirel.danshay.AudioCache.action.SET_ITEM")) {
            // Nothing to do.
        } else if(action.equals("com.fenvirel.danshay.AudioCache.action.DOWNLOAD")) {
            // The URI, overwrite flag, autoplay flag and finished intent are passed unchanged to
            // startDownload.
            startDownload(intent.getStringExtra("com.fenvirel.danshay.extra.FROM_URI"), intent.getBooleanExtra("com.fenvirel.danshay.extra.OVERWRITE", false), intent.getBooleanExtra("com.fenvirel.danshay.extra.AUTOPLAY", false), intent.getParcelableExtra("com.fenvirel.danshay.extra.AUTOPLAY_INTENT"));
        } else if(action.equals("com.fenvirel.danshay.AudioCache.action.DELETE")) {
            // The result is ignored, and failures beyond the guards in delete come back only as
            // broadcasts.
            delete(intent.getStringExtra("com.fenvirel.danshay.extra.FROM_URI"));
        }

        // The system does not recreate the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }
}
