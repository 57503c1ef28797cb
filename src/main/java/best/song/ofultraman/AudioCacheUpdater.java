/*
 * Handles only SET_DOWNLOADED intents on the worker thread. It edits the map that
 * AudioCacheService holds for AUDIO_CACHE_FILENAME when there is one, so the change shows there at
 * once; otherwise it edits a map read from that file. Either way, the map is then written back.
 * The outcome (SAVED, ERROR or CANCELLED) becomes the end of a local broadcast's action.
 */
package best.song.ofultraman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY
 * downloaded at PATH in that file's map and writes the file. It is started as a foreground
 * service, so it shows a notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.getFileNotification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, or one with another action, is dropped with no broadcast.
        if(intent==null || !"best.song.ofultraman.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("best.song.ofultraman.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("best.song.ofultraman.extra.KEY");
        String result = "ERROR";
        try {
            // The map in memory, else the saved file's, else a new one
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if(map==null) {
                // A map loaded here has no delete listener, so files it evicts while reading are
                // removed without anyone being told.
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                try {
                    map.readFrom(this, filename);
                } catch (FileNotFoundException e) {
                    // Nothing saved yet: the new map starts the file
                }
            }
            if(!cancelled) {
                // Setting the path first creates the entry when it is missing.
                map.setPath(key, intent.getStringExtra("best.song.ofultraman.extra.PATH"));
                map.setDownloaded(key, true);
                map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
                // setStatus tells the map's status listener, if there is one, before the write.
                map.writeTo(this, filename);
                result = "SAVED";
            }
        } catch (IOException e) {
            // The result stays ERROR
        }
        if(cancelled) result = "CANCELLED";
        Intent resultIntent = new Intent("best.song.ofultraman.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // On SAVED every extra of the start intent goes along; on any other result only KEY is
        // added.
        if("SAVED".equals(result)) resultIntent.putExtras(intent);
        resultIntent.putExtra("best.song.ofultraman.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
