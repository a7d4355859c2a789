/*
 * Deletes each given path on AsyncTask's background thread, then hands the callback, on the main
 * thread, true when every path is gone.
 */
package com.elreza.animewallpaper1;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files in the background and tells the callback whether they are all gone.
 */
public class FileCheckTask extends AsyncTask<String, Void, Boolean> {
    public interface FileCheckCallback {
        void onComplete(boolean ok);
    }

    private final FileCheckCallback callback;

    public FileCheckTask(FileCheckCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for(String path : paths) {
            File file = new File(path);
            // A path that doesn't exist counts as gone, and one failed delete makes the result
            // false while the rest are still tried; with no paths the result is true.
            if(file.exists() && !file.delete())
                ok = false;
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // A null callback just drops the result.
        if(callback != null)
            callback.onComplete(ok);
    }
}
