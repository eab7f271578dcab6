/*
 * An AsyncTask that deletes every given path and passes one combined result to an optional
 * listener.
 */
package com.fenvirel.danshay;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the path given to execute off the main thread, and reports the result to its
 * listener on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteResultListener {
        void onResult(boolean success);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // No paths gives false. With several paths every delete is still tried, because &= does
        // not short-circuit, and any single failure makes the whole result false.
        boolean success = paths.length > 0;
        for (String path : paths) {
            success &= new File(path).delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (listener != null) {
            listener.onResult(success);
        }
    }
}
