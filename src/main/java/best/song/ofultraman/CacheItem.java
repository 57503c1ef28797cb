/*
 * A mutable record whose public fields are read and written directly. A new one has an empty path,
 * downloaded false, progress 0 and status READY.
 */
package best.song.ofultraman;

/**
 * One cached URI: where its file goes, whether it is downloaded, its progress and its status.
 */
public class CacheItem {

    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public boolean downloaded;
    public int progress;
    public CacheItemStatus status = CacheItemStatus.READY;

    /**
     * An item with no path, not downloaded.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
