package com.mivorio.dev645423.app654753;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the UI thread and tells the callback whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean fileDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean fileDeleted) {
        if (callback != null)
            callback.onComplete(fileDeleted);
    }
}
