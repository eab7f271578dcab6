/*
 * Streams an HTTP response into a file on the IntentService worker thread, one request at a time.
 * Every broadcast carries FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME, so a listener can tell which
 * download and which cache file it concerns. CANCELLED is sent on its own. Otherwise DOWNLOADING
 * comes first, then any PROGRESS events, and then either ERROR or DOWNLOADED.
 */
package com.fenvirel.danshay;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP or HTTPS into TO_PATH off the main thread and reports each step with
 * the FileDownloader.broadcast actions.
 */
public class FileDownloader extends IntentService {

    /** PROGRESS is broadcast at most this often, and once more when the file is whole. */
    private static final long PROGRESS_INTERVAL_MS = 250;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.fenvirel.danshay.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.fenvirel.danshay.extra.TO_PATH");
        String cacheFilename = intent.getStringExtra("com.fenvirel.danshay.extra.AUDIO_CACHE_FILENAME");
        File file = new File(toPath);
        // An existing target is kept unless OVERWRITE is set, and in that case nothing is fetched.
        if (file.exists() && !intent.getBooleanExtra("com.fenvirel.danshay.extra.OVERWRITE", false)) {
            send(newBroadcast("CANCELLED", fromUri, toPath, cacheFilename));
            return;
        }
        send(newBroadcast("DOWNLOADING", fromUri, toPath, cacheFilename));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.fenvirel.danshay.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request. Any status of 400 or more aborts before the body
            // is read, and ERROR_MESSAGE gets text such as HTTP 404 plus the server's message.
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Only the media type is compared, with parameters dropped and the rest
                // lowercased: "Audio/MPEG; charset=x" becomes "audio/mpeg". A missing Content-Type
                // is accepted.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.fenvirel.danshay.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable content type " + mimeType);
                }
            }
            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            // Starting at 0 makes the first chunk always report progress.
            long lastProgressTime = 0;
            // FileOutputStream truncates an existing file, which is how OVERWRITE replaces it;
            // both streams are closed before the final PROGRESS.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
                        lastProgressTime = now;
                        sendProgress(fromUri, toPath, cacheFilename, progressBytes, totalBytes);
                    }
                }
            }
            // The final report comes after the streams close, so a listener always sees the
            // complete byte count, even when the last chunk fell inside the interval.
            sendProgress(fromUri, toPath, cacheFilename, progressBytes, totalBytes);
        } catch (IOException | RuntimeException ex) {
            // Deletes the target whether or not this run wrote to it, so with OVERWRITE a failure
            // also removes the file that was there before.
            file.delete();
            Intent error = newBroadcast("ERROR", fromUri, toPath, cacheFilename);
            // String.valueOf turns a null message into the text "null", so the extra is always
            // present.
            error.putExtra("com.fenvirel.danshay.extra.ERROR_MESSAGE", String.valueOf(ex.getMessage()));
            send(error);
            return;
        } finally {
            // Runs on every way out of the try, including the early return after ERROR.
            if (connection != null) {
                connection.disconnect();
            }
        }
        Intent downloaded = newBroadcast("DOWNLOADED", fromUri, toPath, cacheFilename);
        // AUTOPLAY and AUTOPLAY_INTENT from the request are passed through untouched, and only on
        // DOWNLOADED.
        downloaded.putExtra("com.fenvirel.danshay.extra.AUTOPLAY", intent.getBooleanExtra("com.fenvirel.danshay.extra.AUTOPLAY", false));
        Parcelable autoplayIntent = intent.getParcelableExtra("com.fenvirel.danshay.extra.AUTOPLAY_INTENT");
        if (autoplayIntent != null) {
            downloaded.putExtra("com.fenvirel.danshay.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        send(downloaded);
    }

    private void sendProgress(String fromUri, String toPath, String cacheFilename, long progressBytes, long totalBytes) {
        Intent progress = newBroadcast("PROGRESS", fromUri, toPath, cacheFilename);
        progress.putExtra("com.fenvirel.danshay.extra.PROGRESS_BYTES", progressBytes);
        progress.putExtra("com.fenvirel.danshay.extra.TOTAL_BYTES", totalBytes);
        send(progress);
    }

    /**
     * The action is the fixed prefix plus name, for example ...broadcast.PROGRESS. Because
     * CATEGORY_DEFAULT is added, a receiver's filter must list that category to match.
     */
    private static Intent newBroadcast(String name, String fromUri, String toPath, String cacheFilename) {
        Intent intent = new Intent("com.fenvirel.danshay.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.fenvirel.danshay.extra.FROM_URI", fromUri);
        intent.putExtra("com.fenvirel.danshay.extra.TO_PATH", toPath);
        intent.putExtra("com.fenvirel.danshay.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
