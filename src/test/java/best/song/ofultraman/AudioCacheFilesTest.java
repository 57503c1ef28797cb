/*
 * Tests how the cache service keeps its URL maps in named files. SAVE_CACHE, LOAD_CACHE and
 * selectFile make the service ask for an AudioCacheSaver or AudioCacheLoader, and the test starts
 * each one with the recorded intent, as the platform would. The maps are held by the service class
 * and reached through the static getCacheMap, so selecting a file already in memory reuses its map
 * instead of loading it. Results are checked from the SAVED, LOADED and ERROR broadcasts, and by
 * reading a saved file back into a fresh AudioCacheMap.
 */
package best.song.ofultraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest extends ServiceTestSupport {

    /**
     * This URL is never fetched; only its map entry is set and read.
     */
    static final String SONG_URL = "http://example.invalid/music/song.mp3";

    private AudioCacheService service() {
        return Robolectric.buildService(AudioCacheService.class).create().get();
    }

    /**
     * With an empty name the command acts on the file currently selected, as the load and merge
     * tests rely on.
     */
    private static Intent named(String action, String filename) {
        return cacheIntent(action).putExtra("best.song.ofultraman.extra.FILENAME", filename);
    }

    /** Runs the saver that the service asked for, as Android would, until the service reports. */
    private void runSaver(List<Intent> broadcasts) throws InterruptedException {
        // Takes the saver start the service recorded (failing if there is none) and checks that
        // the saver runs in the foreground under its own notification id.
        AudioCacheSaver saver = start(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        assertEquals(R.id.audio_cache_file_notification, shadowOf(saver).getLastForegroundNotificationId());
        // Any SAVED broadcast ends the wait, so the list should hold no earlier SAVED from another
        // save.
        until(() -> broadcasts.stream().anyMatch(i -> i.getAction().endsWith(".SAVED")));
    }

    /**
     * Unlike runSaver, the intent comes from the caller, so a test can also start a loader the
     * service never asked for.
     */
    private void runLoader(Intent intent, List<Intent> broadcasts, String result) throws InterruptedException {
        start(AudioCacheLoader.class, intent);
        until(() -> broadcasts.stream().anyMatch(i -> i.getAction().endsWith(result)));
    }

    private List<Intent> broadcasts() {
        return record("best.song.ofultraman.AudioCache.broadcast.SAVED",
                "best.song.ofultraman.AudioCache.broadcast.LOADED",
                "best.song.ofultraman.AudioCache.broadcast.DOWNLOADED",
                "best.song.ofultraman.AudioCache.broadcast.ERROR");
    }

    @Test
    public void saveWritesTheMapOnlyWhenChanged() throws Exception {
        AudioCacheService service = service();
        service.setDownloaded(SONG_URL, true);
        service.setStatus(SONG_URL, CacheItem.CacheItemStatus.DOWNLOADED);
        List<Intent> broadcasts = broadcasts();

        // An explicit SAVE_CACHE writes save.cache; reading it back into a new map proves the
        // cached entry reached disk.
        service.onStartCommand(named("SAVE_CACHE", "save.cache"), 0, 1);
        runSaver(broadcasts);

        assertEquals("save.cache", extra(broadcasts.get(0), "FILENAME"));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app, "save.cache");
        assertTrue(saved.isCached(SONG_URL));
        // Nothing changed since the last write, so with ONLY_IF_CHANGED no saver is started at
        // all.
        service.onStartCommand(named("SAVE_CACHE", "save.cache")
                .putExtra("best.song.ofultraman.extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadCacheRestoresSavedEntriesIntoTheCurrentMap() throws Exception {
        AudioCacheService service = service();
        List<Intent> broadcasts = broadcasts();
        // load.cache does not exist yet, so the loader started for it reports ERROR instead of
        // LOADED.
        service.selectFile("load.cache", false);
        // Nothing is saved under that name yet
        runLoader(nextStarted(AudioCacheLoader.class), broadcasts, ".ERROR");
        // The map is reached directly here to give the song a path before the empty-named save
        // writes load.cache.
        service.cacheMap.setPath(SONG_URL, "/music/song.mp3");
        service.setDownloaded(SONG_URL, true);
        service.onStartCommand(named("SAVE_CACHE", ""), 0, 1);
        runSaver(broadcasts);
        // After the save the in-memory map drifts: the song is uncached and a new URL is queued.
        // This lets the load show it restores one and keeps the other.
        service.setDownloaded(SONG_URL, false);
        service.setStatus("http://example.invalid/music/new.mp3", CacheItem.CacheItemStatus.QUEUED);
        AudioCacheMap before = service.cacheMap;

        // An empty name reloads the selected file, load.cache.
        service.onStartCommand(named("LOAD_CACHE", ""), 0, 2);
        runLoader(nextStarted(AudioCacheLoader.class), broadcasts, ".LOADED");

        assertEquals("load.cache", extra(broadcasts.get(broadcasts.size() - 1), "FILENAME"));
        // The load replaces the map object, yet the queued URL survives, while the saved cached
        // flag and path win over the in-memory ones.
        assertNotSame(before, service.cacheMap);
        assertTrue(service.isCached(SONG_URL));
        assertEquals("/music/song.mp3", service.getPath(SONG_URL));
        assertTrue(service.contains("http://example.invalid/music/new.mp3"));
    }

    @Test
    public void loadOfTheFileBeingSavedWaitsForTheSave() throws Exception {
        AudioCacheService service = service();
        List<Intent> broadcasts = broadcasts();
        // The save is requested, but its saver is held back.
        service.onStartCommand(named("SAVE_CACHE", "pending.cache"), 0, 1);
        Intent save = nextStarted(AudioCacheSaver.class);

        // A load of the same file while its save is pending starts nothing yet.
        service.onStartCommand(named("LOAD_CACHE", "pending.cache"), 0, 2);
        assertNull(shadowOf(app).getNextStartedService());
        // Once the saver runs and reports, the deferred loader for pending.cache is started.
        start(AudioCacheSaver.class, save);
        until(() -> !broadcasts.isEmpty());

        assertEquals("pending.cache", extra(nextStarted(AudioCacheLoader.class), "FILENAME"));
    }

    @Test
    public void selectFilePicksMapInMemoryOrLoadsANewOne() throws Exception {
        AudioCacheService service = service();
        // Each new name starts a loader and switches to a separate map, so a.mp3 is not visible
        // under select-b.
        service.selectFile("select-a.cache", false);
        assertEquals("select-a.cache", extra(nextStarted(AudioCacheLoader.class), "FILENAME"));
        service.setStatus("http://example.invalid/a.mp3", CacheItem.CacheItemStatus.READY);
        service.selectFile("select-b.cache", false);
        nextStarted(AudioCacheLoader.class);
        assertFalse(service.contains("http://example.invalid/a.mp3"));
        service.setStatus("http://example.invalid/b.mp3", CacheItem.CacheItemStatus.READY);

        // select-a is still in memory, so no loader starts and its registered map becomes current.
        // With true, the entries of the map being left, here b.mp3, are added into it.
        service.selectFile("select-a.cache", true);

        assertNull(shadowOf(app).getNextStartedService());
        assertSame(AudioCacheService.getCacheMap("select-a.cache"), service.cacheMap);
        assertTrue(service.contains("http://example.invalid/a.mp3"));
        assertTrue(service.contains("http://example.invalid/b.mp3"));
        // Without the flag, switching away does not carry a.mp3 into select-b's map.
        service.selectFile("select-b.cache", false);
        assertFalse(service.contains("http://example.invalid/a.mp3"));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIntoTheCurrentMap() throws Exception {
        AudioCacheService service = service();
        List<Intent> broadcasts = broadcasts();
        service.selectFile("old.cache", false);
        nextStarted(AudioCacheLoader.class);
        service.setStatus("http://example.invalid/old.mp3", CacheItem.CacheItemStatus.READY);
        service.onStartCommand(named("SAVE_CACHE", ""), 0, 1);
        runSaver(broadcasts);
        service.selectFile("main.cache", false);
        nextStarted(AudioCacheLoader.class);
        service.setStatus("http://example.invalid/main.mp3", CacheItem.CacheItemStatus.READY);

        // A loader started directly with MERGE_AND_DELETE on old.cache while main.cache is
        // selected, not requested by the service.
        runLoader(new Intent(app, AudioCacheLoader.class)
                .putExtra("best.song.ofultraman.extra.FILENAME", "old.cache")
                .putExtra("best.song.ofultraman.extra.MERGE_AND_DELETE", true), broadcasts, ".LOADED");

        assertEquals("old.cache", extra(broadcasts.get(broadcasts.size() - 1), "FILENAME"));
        // The old entries join main's map, which stays the registered one, while old.cache leaves
        // the registry.
        assertTrue(service.contains("http://example.invalid/old.mp3"));
        assertTrue(service.contains("http://example.invalid/main.mp3"));
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("main.cache"));
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        // The file's removal is awaited rather than asserted at once, and a notfound flag for it
        // is set in the service's preferences.
        until(() -> !app.getFileStreamPath("old.cache").exists());
        assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old.cache", false));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String url = serve("/songs/other.mp3", 200, "audio/mpeg", SONG);
        AudioCacheService service = service();
        List<Intent> broadcasts = broadcasts();
        service.selectFile("update-a.cache", false);
        nextStarted(AudioCacheLoader.class);
        // The download is requested while update-a is selected, but its FileDownloader is only run
        // after switching to update-b.
        service.download(url);
        Intent download = nextStarted(FileDownloader.class);
        service.selectFile("update-b.cache", false);
        nextStarted(AudioCacheLoader.class);

        start(FileDownloader.class, download);
        until(() -> shadowOf(app).peekNextStartedService()!=null);
        // Because the selection changed, the recorded start is an AudioCacheUpdater naming
        // update-a, not a change to the current map.
        Intent update = nextStarted(AudioCacheUpdater.class);
        assertEquals("update-a.cache", extra(update, "AUDIO_CACHE_FILENAME"));
        start(AudioCacheUpdater.class, update);
        until(() -> !broadcasts.isEmpty());

        assertEquals("best.song.ofultraman.AudioCache.broadcast.DOWNLOADED", broadcasts.get(0).getAction());
        assertEquals(url, extra(broadcasts.get(0), "FROM_URI"));
        // update-a's file now holds the URL as cached, at the path the downloader was given, while
        // update-b's map never learns of it.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app, "update-a.cache");
        assertTrue(saved.isCached(url));
        assertEquals(extra(download, "TO_PATH"), saved.getPath(url));
        assertFalse(service.contains(url));
    }
}
