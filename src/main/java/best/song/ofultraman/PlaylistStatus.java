/*
 * Each stage (loading, expanding and saving) has one running constant followed by its possible
 * outcomes.
 */
package best.song.ofultraman;

/**
 * What AudioPlaylistManager last did with a playlist; it saves this in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
