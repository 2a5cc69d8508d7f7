/*
 * One path per execute: only the first path given is deleted.
 */
package com.zenraria.sholawatnabi;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and hands the result to the callback on it.
 */
class DeleteFileTask extends AsyncTask<String, Void, Boolean> {
    private final DeleteFileCallback callback;

    DeleteFileTask(DeleteFileCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // File.delete returns false, with no exception, when the path is missing or cannot be
        // removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
