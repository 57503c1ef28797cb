/*
 * FileDeleteTask callback for a merged cache file's deletion; keeps the service and path but does
 * nothing with the result.
 */
package best.song.ofultraman;

final class MergedCacheDeleteCallback implements FileDeleteTask.FileDeleteCallback {
    final AudioCacheService service;
    final String absolutePath;

    MergedCacheDeleteCallback(AudioCacheService service, String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onDeleteResult(boolean result) {}
}
