/*
 * Tests the playlist manager service, which acts on EXPAND, SAVE, LOAD and CANCEL intents against
 * one current playlist set through static methods. It reports each outcome as a local broadcast
 * with a STATUS extra. Every test starts the manager with one intent, waits for a given count of
 * broadcasts, and checks their actions and extras and the current playlist, which must be the same
 * object as AudioService.playlist. Expanded tracks come from four string arrays in the test
 * resources, named by resource id in the intent.
 */
package best.song.ofultraman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioPlaylistManagerTest extends ServiceTestSupport {

    /**
     * Actions and broadcasts use this prefix, extras the shorter one below; an intent built with
     * the wrong one would not match.
     */
    static final String PREFIX = "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.";
    static final String EXTRA = "best.song.ofultraman.PlaylistManager.extra.";

    private List<Intent> broadcasts() {
        return record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.ERROR");
    }

    /** Starts the manager with the intent, as Android would, and waits for its broadcasts. */
    private Intent run(Intent intent, List<Intent> broadcasts, int count) throws InterruptedException {
        // Earlier broadcasts are cleared first so count covers only this run; the one returned is
        // the count-th, the last awaited.
        broadcasts.clear();
        start(AudioPlaylistManager.class, intent);
        until(() -> broadcasts.size() >= count);
        return broadcasts.get(count - 1);
    }

    /**
     * Produces the action's last word plus the STATUS extra; for example ERROR with
     * ERROR_EXPANDING gives "ERROR ERROR_EXPANDING", and a missing extra shows as null.
     */
    private static String kind(Intent broadcast) {
        return broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1)
                + " " + broadcast.getStringExtra(EXTRA + "STATUS");
    }

    private static Intent action(String name) {
        return new Intent(PREFIX + "action." + name);
    }

    /**
     * The four arrays must line up one entry per track; one test swaps in a platform array to
     * break that.
     */
    private static Intent expandIntent() {
        return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Has full metadata but no tracks, so any track seen later was added by an expand.
     */
    private static Playlist playlist(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(id, "Songs of light");
        expander.author = "Someone";
        expander.description = "Theme songs";
        expander.artwork = "cover.png";
        expander.genre = "Anime";
        return expander.addTracks(new String[0], new String[0], new String[0], new String[0]).build();
    }

    /**
     * Flattens the metadata and each track's file, title, description and type into one string, so
     * two playlists compare with assertEquals whatever Playlist's own equals does.
     */
    private static String describe(Playlist p) {
        return String.join(" ", p.id, p.title, p.author, p.description, p.artwork, p.genre) + " "
                + p.tracks.stream().map(t -> String.join(" ", t.file, t.title, t.description, t.type))
                .collect(java.util.stream.Collectors.toList());
    }

    @Test
    public void expandAddsTheArraysTracksThenSaves() throws Exception {
        List<Intent> broadcasts = broadcasts();
        AudioPlaylistManager.setCurrentPlaylist(playlist("expand"));

        // With SAVE_AFTER_EXPANDING two broadcasts are awaited, EXPANDED then SAVED, and run
        // returns the second.
        Intent saved = run(expandIntent().putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILENAME", "expanded.json"), broadcasts, 2);

        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("expand", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        Playlist expanded = AudioPlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The metadata is kept as set and the two tracks from the resource arrays are appended.
        assertEquals("expand Songs of light Someone Theme songs cover.png Anime"
                + " [track1.mp3 Track 1 The first track audio, track2.mp3 Track 2 The second track audio]",
                describe(expanded));
        assertEquals(PlaylistStatus.SAVED, AudioPlaylistManager.getStatus(app));
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithUnevenArrays() throws Exception {
        List<Intent> broadcasts = broadcasts();
        AudioPlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, the expand fails at once.
        assertEquals("ERROR ERROR_EXPANDING", kind(run(expandIntent(), broadcasts, 1)));

        AudioPlaylistManager.setCurrentPlaylist(playlist("uneven"));
        // The track types array is swapped for a platform one of another length; the expand fails
        // but still names the playlist it worked on.
        Intent uneven = expandIntent().putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes);
        assertEquals("ERROR ERROR_EXPANDING", kind(run(uneven, broadcasts, 1)));
        assertEquals("uneven", broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        List<Intent> broadcasts = broadcasts();
        AudioPlaylistManager.setCurrentPlaylist(playlist("round-trip"));
        // Expanded first so the saved playlist has tracks to carry through the round trip.
        run(expandIntent(), broadcasts, 1);
        Playlist saved = AudioPlaylistManager.getCurrentPlaylist();
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED",
                run(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"), broadcasts, 1).getAction());
        // Cleared so that the loaded playlist can only have come from the file.
        AudioPlaylistManager.setCurrentPlaylist(null);

        Intent loaded = run(AudioPlaylistManager.createLoadIntent(app, "saved.json"), broadcasts, 1);

        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("saved.json", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("round-trip", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = AudioPlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        // A freshly loaded playlist is FRESH rather than SAVED, and no load or expand is left
        // running.
        assertEquals(PlaylistStatus.FRESH, AudioPlaylistManager.getStatus(app));
        assertFalse(AudioPlaylistManager.isLoadingOrExpanding(app));
        assertEquals(describe(saved), describe(playlist));
    }

    @Test
    public void loadAndSaveFailuresAreReported() throws Exception {
        List<Intent> broadcasts = broadcasts();
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND",
                kind(run(AudioPlaylistManager.createLoadIntent(app, "missing.json"), broadcasts, 1)));
        assertEquals("ERROR ERROR_LOADING", kind(run(AudioPlaylistManager.createLoadIntent(app, ""), broadcasts, 1)));

        AudioPlaylistManager.setCurrentPlaylist(playlist("old"));
        // A SAVE without FILENAME fails with ERROR_SAVING.
        assertEquals("ERROR ERROR_SAVING", kind(run(action("SAVE"), broadcasts, 1)));
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"), broadcasts, 1);
        // Sleeping 20 ms past the 10 ms MAX_AGE_MILLISECS makes the file just saved count as
        // stale, so it is reported but not loaded.
        Thread.sleep(20);
        Intent loadFresh = AudioPlaylistManager.createLoadIntent(app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("PLAYLIST_NOT_LOADED STALE", kind(run(loadFresh, broadcasts, 1)));
    }

    /**
     * On a fresh manager CANCEL arrives before the work intent, and the load or expand that
     * follows ends as CANCELLED_LOADING or CANCELLED_EXPANDING.
     */
    @Test
    public void cancelTakenByOnStartCommandStopsALoadOrAnExpand() throws Exception {
        List<Intent> broadcasts = broadcasts();
        AudioPlaylistManager.setCurrentPlaylist(playlist("cancel"));
        List<String> results = new java.util.ArrayList<>();
        for(Intent work : new Intent[] {AudioPlaylistManager.createLoadIntent(app, "any.json"), expandIntent()}) {
            broadcasts.clear();
            // Each pass builds its own manager so each work intent meets its own preceding cancel.
            ServiceController<AudioPlaylistManager> controller =
                    Robolectric.buildService(AudioPlaylistManager.class).create();
            controller.withIntent(action("CANCEL")).startCommand(0, 1);
            controller.withIntent(work).startCommand(0, 2);
            until(() -> !broadcasts.isEmpty());
            results.add(kind(broadcasts.get(0)));
        }
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), results);
    }
}
