/*
 * Works on the worker thread, one intent at a time. It announces DOWNLOADING, connects with an
 * optional Accept header, and rejects HTTP errors and listed content types. It then streams the
 * body into the target file, broadcasting PROGRESS after each read. It ends with DOWNLOADED,
 * CANCELLED or ERROR, and the last two also delete the target file. onDestroy sets cancelled,
 * which the copy loop checks between reads.
 */
package best.song.ofultraman;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and reports each step with a local broadcast that carries
 * FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME. Stopped before the transfer ends, it removes the
 * partial file and broadcasts CANCELLED.
 */
public class FileDownloader extends IntentService {

    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent==null) return;
        String fromUri = intent.getStringExtra("best.song.ofultraman.extra.FROM_URI");
        String toPath = intent.getStringExtra("best.song.ofultraman.extra.TO_PATH");
        String accept = intent.getStringExtra("best.song.ofultraman.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("best.song.ofultraman.extra.UNACCEPTABLE_MIME_TYPES");
        // Sent before connecting, so listeners see DOWNLOADING even when the connection then
        // fails.
        broadcast(intent, "DOWNLOADING");
        File target = new File(toPath);
        try {
            URLConnection connection = new URL(fromUri).openConnection();
            if(accept!=null) connection.setRequestProperty("Accept", accept);
            if(connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // Any code of 400 or more ends the download before the target file is opened,
                // giving a message such as HTTP 404 Not Found.
                if(http.getResponseCode() >= 400) {
                    broadcastError(intent, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                    return;
                }
            }
            String type = connection.getContentType();
            // Only the media type is compared: "audio/MPEG; charset=x" becomes "audio/mpeg", so
            // the list must hold lower-case types.
            if(type!=null && unacceptableTypes!=null
                    && unacceptableTypes.contains(type.split(";")[0].trim().toLowerCase())) {
                broadcastError(intent, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the length is unknown, and TOTAL_BYTES then carries -1.
            long total = connection.getContentLengthLong();
            long progress = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                int read;
                // cancelled is checked before each read, so a stop is noticed within one buffer's
                // worth of data.
                while(!cancelled && (read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    progress += read;
                    // One broadcast per read: reads of 8192, 8192 and 3616 bytes give
                    // PROGRESS_BYTES of 8192, 16384 and 20000.
                    Intent progressIntent = broadcastIntent(intent, "PROGRESS");
                    progressIntent.putExtra("best.song.ofultraman.extra.PROGRESS_BYTES", progress);
                    progressIntent.putExtra("best.song.ofultraman.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                }
            }
            // Both streams are closed by this point, so the partial file can be deleted.
            if(cancelled) {
                target.delete();
                broadcast(intent, "CANCELLED");
            } else {
                // All of the start intent's extras go on, for the updater
                Intent downloadedIntent = broadcastIntent(intent, "DOWNLOADED");
                downloadedIntent.putExtras(intent);
                LocalBroadcastManager.getInstance(this).sendBroadcast(downloadedIntent);
            }
        } catch (IOException e) {
            // Covers a malformed URL, a failed connection and a failed read or write; the
            // exception's text becomes the message.
            broadcastError(intent, e.toString());
        }
    }

    private void broadcastError(Intent startIntent, String message) {
        // Deletes whatever is at TO_PATH, so an error doesn't leave a partial file there.
        new File(startIntent.getStringExtra("best.song.ofultraman.extra.TO_PATH")).delete();
        Intent errorIntent = broadcastIntent(startIntent, "ERROR");
        errorIntent.putExtra("best.song.ofultraman.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }

    private void broadcast(Intent startIntent, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(startIntent, name));
    }

    private Intent broadcastIntent(Intent startIntent, String name) {
        // Every broadcast gets this prefix, the DEFAULT category and the three extras that
        // identify the download; each extra is null when the start intent lacks it.
        Intent intent = new Intent("best.song.ofultraman.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("best.song.ofultraman.extra.FROM_URI", startIntent.getStringExtra("best.song.ofultraman.extra.FROM_URI"));
        intent.putExtra("best.song.ofultraman.extra.TO_PATH", startIntent.getStringExtra("best.song.ofultraman.extra.TO_PATH"));
        intent.putExtra("best.song.ofultraman.extra.AUDIO_CACHE_FILENAME", startIntent.getStringExtra("best.song.ofultraman.extra.AUDIO_CACHE_FILENAME"));
        return intent;
    }
}
