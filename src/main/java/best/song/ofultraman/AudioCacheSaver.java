/*
 * Writes the map that AudioCacheService holds in memory for FILENAME to the private file of the
 * same name, on the worker thread. startForeground in onCreate puts the service in the foreground
 * before the first intent is handled. The result (SAVED, ERROR or CANCELLED) becomes the end of a
 * local broadcast's action, and the broadcast carries FILENAME.
 */
package best.song.ofultraman;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file. It is
 * started as a foreground service, so it shows a notification while it runs.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Set by onDestroy; checked before writing and again when the result is chosen.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of the services that write cache files, in the "audio_cache" channel.
     */
    static Notification getFileNotification(Context context) {
        // Shared with AudioCacheUpdater, which shows the same notification under the same id.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called once per service instance, before any intent is handled.
        startForeground(R.id.audio_cache_file_notification, getFileNotification(this));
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
        // When no map is registered under the name, the result is ERROR and the file is never
        // touched.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if(map!=null && !cancelled) {
            try {
                map.writeTo(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // The result stays ERROR
            }
        }
        // CANCELLED replaces even SAVED when onDestroy ran during the write.
        if(cancelled) result = "CANCELLED";
        Intent resultIntent = new Intent("best.song.ofultraman.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("best.song.ofultraman.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
