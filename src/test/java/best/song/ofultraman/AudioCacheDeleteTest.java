/*
 * Robolectric tests of deleting through AudioCacheService in three ways: a DELETE start intent, a
 * delete() call whose file removal fails, and eviction when the map grows past the default size.
 * Each test listens for the DELETED and ERROR broadcasts and waits for the first one before
 * checking the file and the entry.
 */
package best.song.ofultraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheDeleteTest extends ServiceTestSupport {

    private List<Intent> broadcasts() {
        return record("best.song.ofultraman.AudioCache.broadcast.DELETED",
                "best.song.ofultraman.AudioCache.broadcast.ERROR");
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        AudioCacheService service = downloaded("/songs/delete.mp3");
        String url = url("/songs/delete.mp3");
        String path = service.getPath(url);
        List<Intent> broadcasts = broadcasts();

        service.onStartCommand(cacheIntent("DELETE").putExtra("best.song.ofultraman.extra.FROM_URI", url), 0, 2);

        until(() -> !broadcasts.isEmpty());
        assertEquals("best.song.ofultraman.AudioCache.broadcast.DELETED", broadcasts.get(0).getAction());
        assertEquals(url, extra(broadcasts.get(0), "FROM_URI"));
        assertEquals(path, extra(broadcasts.get(0), "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(url));
        assertEquals(CacheItem.CacheItemStatus.READY, service.getItem(url).status);
        // A second delete of a URI that is no longer cached returns false.
        assertFalse(service.delete(url));
    }

    @Test
    public void fileThatCannotBeDeletedGivesError() throws Exception {
        AudioCacheService service = downloaded("/songs/stuck.mp3");
        String url = url("/songs/stuck.mp3");
        File path = new File(service.getPath(url));
        // A directory that holds a file can't be deleted
        assertTrue(path.delete() && path.mkdir() && new File(path, "inside").createNewFile());
        List<Intent> broadcasts = broadcasts();

        // delete() returns true even though the removal then fails; the failure arrives only as
        // the ERROR broadcast.
        assertTrue(service.delete(url));

        until(() -> !broadcasts.isEmpty());
        assertEquals("best.song.ofultraman.AudioCache.broadcast.ERROR", broadcasts.get(0).getAction());
        assertEquals("Unable to delete file " + path, extra(broadcasts.get(0), "ERROR_MESSAGE"));
        // A failed removal leaves the entry marked as downloaded.
        assertTrue(service.isCached(url));
    }

    @Test
    public void fullMapDropsLeastRecentlyUsedEntryAndItsFile() throws Exception {
        AudioCacheService service = downloaded("/songs/oldest.mp3");
        String url = url("/songs/oldest.mp3");
        String path = service.getPath(url);
        List<Intent> broadcasts = broadcasts();

        // The downloaded entry plus these fill the map to exactly its default size; with a size of
        // 3, that would be oldest.mp3, 1.mp3 and 2.mp3.
        for(int i = 1; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setStatus("http://example.invalid/" + i + ".mp3", CacheItem.CacheItemStatus.READY);
        }
        // At exactly the maximum size nothing has been evicted yet.
        assertTrue(service.contains(url));
        // One more entry takes the size past the maximum, so the oldest entry and its file go and
        // DELETED is broadcast.
        service.setStatus("http://example.invalid/last.mp3", CacheItem.CacheItemStatus.READY);

        until(() -> !broadcasts.isEmpty());
        assertEquals("best.song.ofultraman.AudioCache.broadcast.DELETED", broadcasts.get(0).getAction());
        assertEquals(url, extra(broadcasts.get(0), "FROM_URI"));
        assertFalse(new File(path).exists());
        assertFalse(service.contains(url));
    }
}
