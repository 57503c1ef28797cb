/*
 * Called by AudioCacheMap.setStatus after its lock is released, with the entry's URI.
 */
package best.song.ofultraman;

/**
 * Told of each status set on an AudioCacheMap entry.
 */
public interface AudioCacheStatusListener {

    void onStatusChanged(String url, CacheItem.CacheItemStatus status);
}
