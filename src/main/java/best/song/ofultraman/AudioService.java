/*
 * Keeps the latest playlist the manager hands over, whether loaded or expanded; volatile so that
 * other threads read the last assignment.
 */
package best.song.ofultraman;

/**
 * The player is not among these files. This holds only what the playlist manager tells it: the
 * player's playlist.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
