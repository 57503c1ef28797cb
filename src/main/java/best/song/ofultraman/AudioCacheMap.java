/*
 * Keeps entries in access order, so every get through items or item() moves that URI to the most
 * recently used end, while containsKey and iteration leave the order alone. A put that takes the
 * size past maxSize evicts the oldest entry within that same put. Entries are saved to and
 * restored from a JSON array in that order, so a reload keeps the recency ranking. Status changes
 * reach statusListener outside the lock.
 */
package best.song.ofultraman;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Maps each cached URI to its CacheItem, least recently used first. Beyond maxSize entries the
 * least recently used one is dropped and its downloaded file deleted. The service, the saver and
 * the updater reach one map from different threads, so every method holds its lock.
 */
public class AudioCacheMap {

    /**
     * Called for each evicted downloaded entry with the outcome of deleting its file; it runs
     * inside the put, so the map's lock is held.
     */
    interface DeleteListener {
        void onDelete(String fromUri, String path, boolean success);
    }

    /**
     * With maxSize 0, every entry that item() adds is evicted by the same put, so this map stays
     * empty and anything set on it is lost.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheStatusListener statusListener;
    DeleteListener deleteListener;

    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // With maxSize 3 and entries A, B and C, adding D makes the size 4, so A is dropped;
            // its file is deleted only if A was downloaded and has a path.
            if(size() <= maxSize) return false;
            CacheItem item = eldest.getValue();
            if(item.downloaded && item.path.length()>0) {
                boolean success = new File(item.path).delete();
                if(deleteListener!=null) deleteListener.onDelete(eldest.getKey(), item.path, success);
            }
            return true;
        }
    };

    AudioCacheMap(int maxSize, DeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * containsKey does not count as an access, so checking an entry doesn't shield it from
     * eviction.
     */
    synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * True when the entry is marked downloaded; the file itself is not checked.
     */
    synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item!=null && item.downloaded;
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // A missing URI gives a new empty item that isn't stored, so changing it has no effect on
        // the map.
        return item!=null ? item : CacheItem.empty();
    }

    synchronized String getPath(String uri) {
        return getItem(uri).path;
    }

    String getFileName(String uri) {
        // Only the last segment is kept: a URI ending in /songs/a.mp3 gives a.mp3, and a URI with
        // no path segment gives an empty name.
        String segment = Uri.parse(uri).getLastPathSegment();
        return segment!=null ? segment : "";
    }

    /**
     * The app's folder in the public music directory, which the downloads go into.
     */
    String getDirectory() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "ofultraman").getPath();
    }

    String getTargetPath(String uri) {
        return new File(getDirectory(), getFileName(uri)).getPath();
    }

    synchronized void setPath(String uri, String path) {
        item(uri).path = path;
    }

    synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    /**
     * The progress is stored first; then the status is set and the listener is told.
     */
    void setProgress(String uri, int progress, CacheItem.CacheItemStatus status) {
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    void setStatus(String uri, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // Read once into a local and called after the lock is released, so the listener doesn't
        // run with the lock held.
        AudioCacheStatusListener listener = statusListener;
        if(listener!=null) listener.onStatusChanged(uri, status);
    }

    /**
     * Adds the other map's entries that this map lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        ArrayList<Map.Entry<String, CacheItem>> entries;
        synchronized (other) {
            // The other map's entries are copied under its own lock and then added under this one,
            // so the two locks are never held together.
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for(Map.Entry<String, CacheItem> entry : entries) {
                // Existing entries win. Added entries share the same CacheItem objects with the
                // other map, and adding past maxSize evicts the oldest.
                if(!items.containsKey(entry.getKey())) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Reads the entries saved under the name in the app's private files.
     * @throws java.io.FileNotFoundException when there is no such file
     * @throws IOException when it can't be read
     */
    void readFrom(Context context, String name) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.openFileInput(name), StandardCharsets.UTF_8))) {
            String line;
            while((line = reader.readLine())!=null) text.append(line);
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            synchronized (this) {
                for(int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // item() creates missing entries and moves existing ones to the newest end, so
                    // the file's order becomes the recency order; entries already in the map are
                    // updated, not cleared.
                    CacheItem item = item(json.getString("uri"));
                    item.path = json.getString("path");
                    item.downloaded = json.getBoolean("downloaded");
                    item.progress = json.getInt("progress");
                    // A status name not in CacheItemStatus makes valueOf throw
                    // IllegalArgumentException, which is reported as an IOException just like bad
                    // JSON.
                    item.status = CacheItem.CacheItemStatus.valueOf(json.getString("status"));
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Unreadable cache file " + name, e);
        }
    }

    /**
     * Writes the entries, least recently used first, to the named private file.
     */
    void writeTo(Context context, String name) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only building the array holds the lock; the file write that follows does not.
            synchronized (this) {
                for(Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                            .put("downloaded", item.downloaded).put("progress", item.progress)
                            .put("status", item.status.name()));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if(item==null) {
            item = new CacheItem();
            // This put can evict the eldest entry, so creating a new entry can cost another entry
            // its file.
            items.put(uri, item);
        }
        return item;
    }
}
