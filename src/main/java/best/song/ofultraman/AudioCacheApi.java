/*
 * Lets a bound client in the same process drive the cache by source URI: start or remove a
 * download, ask where a URI's file goes and whether it is cached, and set an entry's downloaded
 * flag, progress and status.
 */
package best.song.ofultraman;

import android.app.PendingIntent;

/**
 * The public methods of AudioCacheService, as a bound client in the same process sees them.
 */
public interface AudioCacheApi {

    boolean download(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String fromUri);

    String getCacheDirectory();

    String getFileName(String fromUri);

    String getPath(String fromUri);

    boolean isCached(String fromUri);

    boolean contains(String fromUri);

    CacheItem getItem(String fromUri);

    void setDownloaded(String fromUri, boolean downloaded);

    void setProgress(String fromUri, int progress);

    void setProgress(String fromUri, int progress, CacheItem.CacheItemStatus status);

    void setStatus(String fromUri, CacheItem.CacheItemStatus status);
}
