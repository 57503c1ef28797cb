/*
 * Each given path is deleted in turn, and the combined flag is handed to an optional callback.
 */
package best.song.ofultraman;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and hands the result to its callback on the main thread:
 * true when every file went.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface FileDeleteCallback {
        void onDeleteResult(boolean result);
    }

    private final FileDeleteCallback callback;

    FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for(String path : paths) {
            // A failed delete doesn't stop the loop, so the remaining paths are still tried; with
            // no paths at all the result is true.
            if(!new File(path).delete()) result = false;
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // A null callback is allowed; the result is then dropped.
        if(callback!=null) callback.onDeleteResult(result);
    }
}
