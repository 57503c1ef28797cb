/*
 * Tests the cache service's download path end to end: a loopback HTTP server serves the bytes, the
 * service gets a DOWNLOAD intent, and the test runs by hand each helper service the service asked
 * Android to start, in the order asked. The helpers are FileDownloader, AudioCacheLoader and
 * AudioCacheSaver. Local broadcasts are recorded before any work starts, so their whole order can
 * be compared as short action names. Tests wait with until instead of fixed sleeps, because
 * results are delivered only as the main looper is idled.
 */
package best.song.ofultraman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDownloadTest extends ServiceTestSupport {

    /**
     * Registers a recorder for every action the service reports a download with; the list fills
     * only from this call on, so it must be made before the service starts work or earlier reports
     * are lost.
     */
    private List<Intent> broadcasts() {
        return record("best.song.ofultraman.AudioCache.broadcast.DOWNLOADING",
                "best.song.ofultraman.AudioCache.broadcast.STATUS_CHANGE",
                "best.song.ofultraman.AudioCache.broadcast.DOWNLOADED",
                "best.song.ofultraman.AudioCache.broadcast.ALREADY_IN_CACHE",
                "best.song.ofultraman.AudioCache.broadcast.ERROR");
    }

    /**
     * Reduces each broadcast to its action's last dot-separated word, plus its STATUS extra when
     * present. For example, an action ending in .STATUS_CHANGE with STATUS DOWNLOADING becomes
     * "STATUS_CHANGE DOWNLOADING", so a test can compare the whole sequence as one list.
     */
    private static List<String> actions(List<Intent> broadcasts) {
        return broadcasts.stream().map(i -> i.getAction().substring(i.getAction().lastIndexOf('.') + 1)
                + (i.hasExtra("best.song.ofultraman.extra.STATUS") ? " " + extra(i, "STATUS") : ""))
                .collect(Collectors.toList());
    }

    @Test
    public void downloadFetchesIntoCacheThenPlaysAndSaves() throws Exception {
        String url = serve("/songs/first.mp3", 200, "audio/mpeg", SONG);
        List<Intent> broadcasts = broadcasts();
        Intent play = new Intent("play");
        // AUTOPLAY carries a PendingIntent that broadcasts "play"; the test later expects that
        // broadcast on the application once the file is cached.
        Intent download = downloadIntent(url).putExtra("best.song.ofultraman.extra.AUTOPLAY", true)
                .putExtra("best.song.ofultraman.extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, play, PendingIntent.FLAG_IMMUTABLE));
        // Created but not yet started, so selectFile can pick the cache file before the DOWNLOAD
        // command runs.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, download).create();
        AudioCacheService service = controller.get();
        // Selecting a file that is not in memory asks for an AudioCacheLoader; taking that start
        // here leaves the FileDownloader as the next recorded start.
        service.selectFile("downloads.cache", false);
        nextStarted(AudioCacheLoader.class);
        // Only now is the DOWNLOAD intent delivered, and the service goes foreground under the
        // download notification.
        controller.startCommand(0, 1);

        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        // The FileDownloader is run by hand, and the path it was told to write must lie inside the
        // service's cache directory.
        assertTrue(extra(runDownloader(), "TO_PATH").startsWith(service.getCacheDirectory()));
        until(() -> service.isCached(url));

        // Queued on receipt, DOWNLOADING once the downloader starts, then DOWNLOADED; each plain
        // broadcast follows its own STATUS_CHANGE.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), actions(broadcasts));
        // Index 4 is the final plain DOWNLOADED broadcast, which carries both the source URL and
        // the destination path.
        Intent downloaded = broadcasts.get(4);
        assertEquals(url, extra(downloaded, "FROM_URI"));
        assertEquals(service.getPath(url), extra(downloaded, "TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getPath(url)).toPath()));
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // After the download the foreground state ends, and a save of the selected file is
        // requested so the map reaches disk.
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("downloads.cache", extra(nextStarted(AudioCacheSaver.class), "FILENAME"));
    }

    /**
     * A URL already cached with its file present is not fetched again unless overwriting is asked
     * for.
     */
    @Test
    public void cachedUrlWithItsFileIsDownloadedAgainOnlyToOverwrite() throws Exception {
        AudioCacheService service = downloaded("/songs/again.mp3");
        String url = url("/songs/again.mp3");
        List<Intent> broadcasts = broadcasts();

        assertTrue(service.download(url));

        // Exactly two reports are expected: the READY status, then ALREADY_IN_CACHE with the
        // existing path, and no service start at all.
        until(() -> broadcasts.size() == 2);
        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), actions(broadcasts));
        assertEquals(service.getPath(url), extra(broadcasts.get(1), "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // The four-argument form with true in second place does start a FileDownloader, and its
        // intent carries OVERWRITE true.
        assertTrue(service.download(url, true, false, null));
        assertTrue(nextStarted(FileDownloader.class).getBooleanExtra("best.song.ofultraman.extra.OVERWRITE", false));
    }

    /**
     * Covers two failure kinds: a 404, and a 200 whose Content-Type is HTML instead of audio. Both
     * must end as ERROR items with no file and no cached flag.
     */
    @Test
    public void failedDownloadsEndInErrorWithNoFile() throws Exception {
        String missing = serve("/songs/missing.mp3", 404, "audio/mpeg", SONG);
        String page = serve("/songs/page.mp3", 200, "text/html; charset=utf-8", SONG);
        List<Intent> broadcasts = broadcasts();
        AudioCacheService service = start(AudioCacheService.class, downloadIntent(missing));
        runDownloader();
        // The first URL arrives by the start intent and the second through download on the running
        // service; each needs its own downloader run.
        assertTrue(service.download(page));
        runDownloader();

        // Both statuses are polled together because the two downloads may finish in either order.
        until(() -> service.getItem(missing).status == CacheItem.CacheItemStatus.ERROR
                && service.getItem(page).status == CacheItem.CacheItemStatus.ERROR);
        // There must be exactly one ERROR broadcast per failed URL.
        assertEquals(2, actions(broadcasts).stream().filter("ERROR"::equals).count());
        assertFalse(new File(service.getPath(missing)).exists());
        assertFalse(new File(service.getPath(page)).exists());
        assertFalse(service.isCached(missing));
    }

    @Test
    public void stoppedDownloaderCancelsAndLeavesNoPartialFile() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        // A handler of its own instead of serve, since this one must block in the middle of the
        // body; assigning the field lets the shared teardown stop it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/songs/slow.mp3", exchange -> {
            // The announced length is twice SONG's, so after the first copy the client keeps
            // waiting for more bytes.
            exchange.sendResponseHeaders(200, 2 * SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
                out.flush();
                stopped.await();
                out.write(SONG);
            } catch (InterruptedException e) {
                // Restores the interrupt flag if the server thread is interrupted while it waits.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        String url = url("/songs/slow.mp3");
        AudioCacheService service = start(AudioCacheService.class, downloadIntent(url));
        // Keeps the controller, not only the instance, so the test can destroy the downloader
        // mid-transfer.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                nextStarted(FileDownloader.class)).create().startCommand(0, 1);
        // The progress shows in the notification with the file's name
        until(() -> {
            Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                    .getNotification(R.id.audio_download_notification);
            return progress!=null && "slow.mp3".equals(progress.extras.getString(Notification.EXTRA_TEXT));
        });

        // The downloader is destroyed while the body is still incomplete; only then is the latch
        // released, letting the server thread finish.
        downloader.destroy();
        stopped.countDown();

        // A cancelled download must leave the item CANCELLED, remove the partial file and end the
        // foreground state.
        until(() -> service.getItem(url).status == CacheItem.CacheItemStatus.CANCELLED);
        assertFalse(new File(service.getPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * The bound client is used through the AudioCacheApi interface; nothing is fetched, only map
     * entries are set and read.
     */
    @Test
    public void boundClientGetsTheServiceAsItsApi() throws Exception {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<Intent> broadcasts = broadcasts();
        String url = "http://example.invalid/albums/one/track.mp3";

        api.setStatus(url, CacheItem.CacheItemStatus.QUEUED);
        // setStatus reports through the local broadcast manager, so the main looper is idled
        // before the broadcasts are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("STATUS_CHANGE QUEUED"), actions(broadcasts));
        // The STATUS_CHANGE broadcast names the URL in its FILE extra.
        assertEquals(url, extra(broadcasts.get(0), "FILE"));
        assertTrue(api.contains(url));
        assertFalse(api.isCached(url));
        assertEquals(CacheItem.CacheItemStatus.QUEUED, api.getItem(url).status);
        // A queued item has a status but no path yet, and its file name is the URL's last path
        // segment.
        assertEquals("", api.getPath(url));
        assertEquals("track.mp3", api.getFileName(url));
        // setDownloaded alone is enough for isCached to become true.
        api.setDownloaded(url, true);
        assertTrue(api.isCached(url));
        assertFalse(api.contains("http://example.invalid/other.mp3"));
    }
}
