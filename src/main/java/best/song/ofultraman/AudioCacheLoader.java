/*
 * Builds a fresh map of the default size from the named private file, one intent at a time on the
 * IntentService worker thread. It hands the map to AudioCacheService unless the service is being
 * destroyed. Every outcome (LOADED, FILE_NOT_FOUND, ERROR or CANCELLED) becomes the end of one
 * local broadcast's action.
 */
package best.song.ofultraman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the saved cache file FILENAME into a new map and registers it with AudioCacheService.
 * Each broadcast carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy on another thread; volatile so that the worker thread sees it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent==null) return;
        String filename = intent.getStringExtra("best.song.ofultraman.extra.FILENAME");
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            map.readFrom(this, filename);
            if(!cancelled) AudioCacheService.registerCacheMap(filename, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        // CANCELLED wins over every other outcome, including a read that succeeded.
        if(cancelled) result = "CANCELLED";
        Intent resultIntent = new Intent("best.song.ofultraman.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("best.song.ofultraman.extra.FILENAME", filename);
        // Passed back as given, false when absent; nothing in this service acts on it.
        resultIntent.putExtra("best.song.ofultraman.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("best.song.ofultraman.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
