/*
 * Playlist is the in-memory form the player uses, PlaylistFile is its JSON form in the app's
 * private files, and PlaylistExpander builds a Playlist from parallel track arrays. Saving goes
 * from Playlist to PlaylistFile to save(); loading calls PlaylistFile.load and then new
 * Playlist(file, context). PlaylistFile and PlaylistExpander each carry a volatile state that
 * another thread sets to CANCELLED. Each long step checks that state, so a cancelled load or build
 * stops early.
 */
package best.song.ofultraman;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {

    /**
     * Track fields are copied to and from the objects in the tracks array under the same four
     * keys.
     */
    public static class Track {
        public String file;
        public String title;
        public String description;
        public String type;
    }

    public String id;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public String genre;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Only PlaylistExpander builds a playlist without a file.
     */
    private Playlist() {}

    /**
     * Builds the playlist that a loaded file holds.
     */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        // A missing key gives null, so fields left out on saving come back as null.
        id = json.optString("id", null);
        title = json.optString("title", null);
        author = json.optString("author", null);
        description = json.optString("description", null);
        artwork = json.optString("artwork", null);
        genre = json.optString("genre", null);
        // A file with no tracks array gives a playlist with no tracks.
        JSONArray array = json.optJSONArray("tracks");
        for(int i = 0; array!=null && i < array.length(); i++) {
            JSONObject trackJson = array.optJSONObject(i);
            Track track = new Track();
            track.file = trackJson.optString("file", null);
            track.title = trackJson.optString("title", null);
            track.description = trackJson.optString("description", null);
            track.type = trackJson.optString("type", null);
            tracks.add(track);
        }
    }

    /**
     * A playlist in its saved form: loaded from or saved to the app's private files.
     */
    public static class PlaylistFile {

        public enum FileLoadState { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /** Set from another thread to cancel a load. */
        public volatile FileLoadState state = FileLoadState.PENDING;
        /** When the playlist was saved. */
        public long timestamp;
        /**
         * Starts empty; load replaces it only after the text parses and holds a timestamp.
         */
        private JSONObject json = new JSONObject();

        /** To load. */
        public PlaylistFile() {}

        /** To save the playlist. */
        public PlaylistFile(Playlist playlist) {
            try {
                // A put with a null value removes the key, so null fields are left out of the
                // file.
                json.put("id", playlist.id).put("title", playlist.title).put("author", playlist.author)
                        .put("description", playlist.description).put("artwork", playlist.artwork)
                        .put("genre", playlist.genre);
                JSONArray array = new JSONArray();
                for(Track track : playlist.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                json.put("tracks", array);
            } catch (JSONException e) {
                // put throws only for a null name or a non-finite number: neither is given
            }
        }

        public boolean isCancelled() {
            return state == FileLoadState.CANCELLED;
        }

        /**
         * Reads the named private file, stopping once the load is cancelled. Text that can't be
         * parsed leaves the state FAILED.
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read
         */
        public void load(Context context, String name) throws IOException {
            // Set before reading, so a cancel can arrive while the file is being read.
            state = FileLoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.openFileInput(name), StandardCharsets.UTF_8))) {
                String line;
                while((line = reader.readLine())!=null) {
                    // A cancel during the read returns at once; json and timestamp keep their old
                    // values, and the state stays CANCELLED.
                    if(isCancelled()) return;
                    text.append(line);
                }
            } catch (IOException e) {
                // FileNotFoundException is an IOException, so a missing file also ends in FAILED.
                state = FileLoadState.FAILED;
                throw e;
            }
            try {
                JSONObject loaded = new JSONObject(text.toString());
                // A missing or non-numeric timestamp throws JSONException, so a file not written
                // by save ends in FAILED and json stays as it was.
                timestamp = loaded.getLong("timestamp");
                json = loaded;
                // A cancel that lands during parsing keeps the state CANCELLED, although json and
                // timestamp have already been replaced.
                if(!isCancelled()) state = FileLoadState.DONE;
            } catch (JSONException e) {
                state = FileLoadState.FAILED;
            }
        }

        /**
         * Writes the playlist and the current time to the named private file.
         */
        public void save(Context context, String name) throws IOException {
            // The time is taken before the file is opened and is also put into json, so this
            // object then carries the timestamp that load requires.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /**
     * Builds a playlist from the metadata and the tracks it is given, unless it is cancelled.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        /** Set from another thread to cancel a build. */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Set these before build; they go straight into the playlist and are null if never set.
         */
        public String author;
        public String description;
        public String artwork;
        public String genre;
        private final String id;
        private final String title;
        /**
         * Empty by default, so a build without addTracks gives a playlist with no tracks.
         */
        private String[] files = {};
        private String[] titles = {};
        private String[] descriptions = {};
        private String[] trackTypes = {};

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The arrays themselves are kept, not copies, and they are read only when build runs.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * @return the playlist with the tracks, or null when cancelled or when the four track
         * arrays differ in length
         */
        public Playlist build() {
            // With three files and two titles this returns null at once, and the state stays
            // PENDING.
            if(isCancelled() || titles.length != files.length || descriptions.length != files.length
                    || trackTypes.length != files.length) return null;
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.author = author;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.genre = genre;
            for(int i = 0; i < files.length; i++) {
                // Checked for each track, so a cancel from another thread stops the loop and
                // discards the tracks added so far.
                if(isCancelled()) return null;
                Track track = new Track();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = trackTypes[i];
                playlist.tracks.add(track);
            }
            // Never reached by a cancelled or mismatched build.
            state = ExpanderState.DONE;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
