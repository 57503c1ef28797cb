/*
 * Runs playlist work on a single background worker: loading a saved playlist file, expanding the
 * current playlist from string-array resources, and saving it. Each finished load, expand or save,
 * and each failure, is reported to other components through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in a private preferences file, so the static is… helpers can
 * read the last state from any context. The static currentPlaylist links the actions: LOAD sets
 * it, EXPAND reads and replaces it, and SAVE writes it to a file. Cancel requests are caught in
 * onStartCommand on the main thread, which sets volatile flags that the worker checks between
 * steps.
 */
package best.song.ofultraman;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import best.song.ofultraman.Playlist.PlaylistExpander;
import best.song.ofultraman.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This {@link IntentService} loads, expands and saves {@link Playlist}s.
 */
public class AudioPlaylistManager extends IntentService {
    /**
     * Intent actions matched in onHandleIntent; CANCEL is also matched in onStartCommand.
     */
    private static final String ACTION_LOAD = "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.action.CANCEL";
    /**
     * Broadcast actions sent through LocalBroadcastManager, so only receivers in this process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys used both in incoming intents and in outgoing broadcasts.
     */
    private static final String EXTRA_FILENAME = "best.song.ofultraman.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_IN_MILLISECS = "best.song.ofultraman.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "best.song.ofultraman.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "best.song.ofultraman.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "best.song.ofultraman.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "best.song.ofultraman.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "best.song.ofultraman.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "best.song.ofultraman.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "best.song.ofultraman.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Key of the status entry inside the preferences file whose name is built from
     * getPreferencesPrefix.
     */
    private static final String KEY_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance and is visible to setCurrentPlaylist and
     * getCurrentPlaylist callers. It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread. The status field also supplies EXTRA_STATUS for
     * broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistFile playlistFile;
    private volatile PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent in onStartCommand, and read by the LOAD and EXPAND branches.
     */
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService names its worker thread.
     */
    public AudioPlaylistManager() {
        super("Audioplayer_1599387395_f2e3bee9af_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
     * onHandleIntent would fall back to one day.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                AudioPlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
        return intent;
    }

    /**
     * Return enumeration value for the last saved status of this service.
     *
     * @param context
     * @return
     * @see best.song.ofultraman.PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Returns UNKNOWN when no status has been stored. valueOf needs the stored text to be a
        // constant name, and saveStatus only writes name().
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The file name is the prefix minus its trailing dot, for example "...PlaylistManager."
        // becomes "...PlaylistManager". It must match the name used in saveStatus.
        SharedPreferences settings = context.getSharedPreferences(
                getPreferencesPrefix()
                        .substring(0, getPreferencesPrefix().length() - 1),
                Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * @return
     */
    public static String getPreferencesPrefix() {
        // Ends with a dot. getStatus and saveStatus drop that last character to get the
        // preferences file name.
        return "best.song.ofultraman.Audioplayer_1599387395_f2e3bee9af.PlaylistManager.";
    }

    /**
     * Sets the current playlist if you have a local playlist variable and want
     * this service to know about it.
     *
     * @param playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets a later EXPAND or SAVE intent work on a playlist built outside this service.
        AudioPlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Loads a saved PlaylistFile from internal storage, converts it to a
     * Playlist, and returns it.
     *
     * @param filename
     * @param maxAgeInMillisecs Maximum age in milliseconds. If the file is older, it's not used
     *                          and status returned is {@link best.song.ofultraman.PlaylistStatus#STALE}.
     *                          Use 0 or negative value to allow using stale files.
     * @return Playlist loaded from file, or null if file was not found, too old, or could not be
     * deserialized.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
        // load it from file
        this.playlistFile = new PlaylistFile();
        // Stays null unless the file loads, is not cancelled or failed, and passes the age check.
        Playlist loadedPlaylist = null;
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in its age.
                long currentLoadTime = System.currentTimeMillis();
                // A missing file throws FileNotFoundException. It is caught before the broader
                // IOException, so it gets NOT_FOUND instead of ERROR_LOADING.
                playlistFile.load(this, filename);
                // In this branch no status is set, so the stored status stays LOADING from
                // onHandleIntent, and null is returned.
                if (playlistFile.isCancelled()
                        || playlistFile.state == PlaylistFile.FileLoadState.FAILED) {
                    // cancelled or failed, nothing to use
                } else {
                    // the age is only an approximation and assumes system clocks are accurate
                    long ageInMillisecs = currentLoadTime
                            - playlistFile.timestamp;
                    // An example with maxAge 86,400,000 (one day) and a file saved 90,000,000 ms
                    // before the load: the age is larger than the limit, so the result is STALE
                    // and null. A timestamp in the future gives a negative age and is also treated
                    // as stale.
                    if (maxAgeInMillisecs > 0
                            && (ageInMillisecs < 0 || ageInMillisecs > maxAgeInMillisecs)) {
                        // file is too old to use
                        setStatus(PlaylistStatus.STALE);
                        return loadedPlaylist;
                    }

                    // file isn't too old, so use the file
                    loadedPlaylist = new Playlist(playlistFile, this);
                    // FRESH is stored before AudioService is told, and before onHandleIntent sends
                    // the LOADED broadcast.
                    setStatus(PlaylistStatus.FRESH);
                    AudioService
                            .onPlaylistLoaded(loadedPlaylist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves a Playlist by converting it to a PlaylistFile, and saving it.
     *
     * @param playlist
     */
    private void savePlaylist(Playlist playlist, String destinationFilename) {
        // A null or empty destination is rejected before any file work is done. The status is set
        // first, so the error broadcast carries ERROR_SAVING.
        if (playlist == null || destinationFilename == null
                || "".equals(destinationFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(destinationFilename, null);
            return;
        }
        // While this status is SAVING, onDestroy leaves playlistFile's state alone.
        setStatus(PlaylistStatus.SAVING);

        this.playlistFile = new PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }

        try {
            // The broadcast goes out only after save returns without an IOException. Any
            // IOException leads to ERROR_SAVING.
            playlistFile.save(this,
                    destinationFilename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(destinationFilename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(destinationFilename, null);
        }
    }

    /**
     * Keeps the in-memory and stored status in step. Callers set it before sending a broadcast,
     * because the broadcasts read status.name().
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /**
     * Carries the file name so receivers can tell which save finished.
     */
    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @param key
     * @param status
     */
    private void saveStatus(String key, PlaylistStatus status) {
        // Uses the same derived file name as getStatus, so status written here is what the static
        // helpers read.
        SharedPreferences settings = getSharedPreferences(
                getPreferencesPrefix()
                        .substring(0, getPreferencesPrefix().length() - 1),
                MODE_PRIVATE);
        if (settings == null)
            return;

        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
            return;
        editor.putString(key, status.name());
        // commit writes synchronously, which here blocks only the worker thread. A getStatus call
        // after it returns sees the new value.
        editor.commit();
    }

    /**
     * Sends the current status as the reason. The file name and playlist id are added only when
     * they are known.
     */
    private void sendErrorBroadcast(String filename, String playlist_id) {                                // Locally broadcast the action.
        Intent intent = new Intent();
        intent.setAction(
                BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Gets the current loaded or expanded playlist. If you just loaded one
     * playlist and launched a service to expand it (as per an Intent you passed
     * into this class that contains a filename for the playlist file), then you
     * will need to call this method to get the expanded playlist.
     *
     * @return
     */
    static Playlist getCurrentPlaylist() {
        // Replaced after each successful load or expand, so callers should read it after the
        // matching broadcast arrives.
        return AudioPlaylistManager.currentPlaylist;
    }

    /**
     * Returns true if the saved status is EXPANDING.
     *
     * @return
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the stored status, not the field, so it reports the last recorded step even when
        // no service instance is running.
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the saved status is LOADING or EXPANDING.
     *
     * @return
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // A load that was cancelled or failed inside PlaylistFile leaves LOADING stored, so this
        // can stay true after the work has ended.
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the saved status is SAVING or EXPANDING.
     *
     * @return
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    /**
     * onCreate runs before any intent reaches onHandleIntent, so the broadcast manager is ready
     * for every action.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);
    }

    /**
     * Flags a pending or running file load as CANCELLED, unless a save is in progress. Any pending
     * or running expansion is also cancelled before the worker is shut down.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.state == PlaylistFile.FileLoadState.PENDING || playlistFile.state == PlaylistFile.FileLoadState.RUNNING)) {
            playlistFile.state = PlaylistFile.FileLoadState.CANCELLED;
        }
        if (expander != null && (expander.state == PlaylistExpander.ExpanderState.PENDING || expander.state == PlaylistExpander.ExpanderState.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns,
     * IntentService stops the service, as appropriate.
     *
     * @param intent The value passed to {link {@link #startService(Intent)}
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            // nothing to handle
        } else {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, used only when the extra is absent. createLoadIntent
                // always supplies 0.
                long maxAgeInMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_IN_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                // An empty or missing name fails at once. The broadcast still carries the name,
                // which may be null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // loadPlaylist has already set NOT_FOUND, STALE, ERROR_LOADING or FRESH, or left
                // LOADING in place.
                Playlist loadedPlaylist = loadPlaylist(filename,
                        maxAgeInMillisecs);
                // Cancellation is checked after loading and wins over any result. It can come from
                // the flag, the file's own state, or the expander field left from an earlier
                // expansion.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    // A null result sends NOT_LOADED with whatever status loadPlaylist left, so
                    // receivers can tell "not found" from "stale" or "error".
                    if (loadedPlaylist == null) {
                        // unable to load the saved playlist
                        final Intent sendIntent = new Intent();
                        sendIntent.setAction(
                                BROADCAST_PLAYLIST_NOT_LOADED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sendIntent.putExtra(EXTRA_STATUS, status.name());
                        sendIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(sendIntent);
                    } else {
                        // successfully loaded the playlist
                        final Intent sendIntent = new Intent();
                        sendIntent.setAction(
                                BROADCAST_PLAYLIST_LOADED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before the broadcast, so receivers that call getCurrentPlaylist
                        // get the new playlist.
                        currentPlaylist = loadedPlaylist;
                        sendIntent.putExtra(AudioPlaylistManager.EXTRA_FILENAME,
                                filename);
                        sendIntent.putExtra(
                                AudioPlaylistManager.EXTRA_PLAYLIST_ID,
                                loadedPlaylist.id);
                        localBroadcastManager.sendBroadcast(sendIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored first, so isExpanding and the other helpers report it while
                // tracks are built.
                setStatus(PlaylistStatus.EXPANDING);
                // Creates a PlaylistExpander from the current playlist
                Playlist playlist = currentPlaylist;
                // Expansion needs a playlist from an earlier LOAD or from setCurrentPlaylist.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                } else {
                    String playlist_id = playlist.id;
                    // Absent extras give 0, which getStringArray cannot resolve, so callers must
                    // pass all four array IDs.
                    int filesResource
                            = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    int titlesResource = intent
                            .getIntExtra(
                                    EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResource = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResource = intent
                            .getIntExtra(
                                    EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a name that is not empty. A null name still passes
                    // this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING,
                                    false);

                    Playlist expandedPlaylist = null;
                    // A cancel received before this point skips building entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // addTracks runs.
                            expander = new PlaylistExpander(
                                    playlist.id,
                                    playlist.title);

                            if (expander != null) {
                                String[] files = resources
                                        .getStringArray(filesResource);
                                String[] titles = resources
                                        .getStringArray(titlesResource);
                                String[] descriptions = resources
                                        .getStringArray(descriptionsResource);
                                String[] trackTypes = resources
                                        .getStringArray(trackTypesResource);

                                // The title and id go in through the constructor, and the
                                // remaining metadata is copied across before the tracks are added.
                                expander.author = playlist.author;

                                expander.description = playlist.description;
                                expander.artwork = playlist.artwork;
                                expander.genre = playlist.genre;
                                // Tracks are added from the four resource arrays, and build
                                // produces the new playlist.
                                expandedPlaylist = expander.addTracks(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build wins over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, playlist_id);
                    } else if (expandedPlaylist != null) {
                        // successfully expanded the playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast and before currentPlaylist
                        // changes.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent sendIntent = new Intent();
                            sendIntent
                                    .setAction(
                                            BROADCAST_PLAYLIST_EXPANDED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one, and the broadcast
                            // carries only its id.
                            currentPlaylist = expandedPlaylist;
                            sendIntent.putExtra(
                                    AudioPlaylistManager.EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(sendIntent);
                        }
                        // Saving runs after the EXPANDED broadcast. The status then moves from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // expanding playlist failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        // Reached when the playlist was null or resources were unavailable.
                        sendErrorBroadcast(null, playlist_id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again after its checks, or ERROR_SAVING when
                // currentPlaylist or the file name is missing.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
     * worker is busy with an earlier intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // The flag and the states are set here and then checked by the worker at its next
                // checkpoint.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = PlaylistFile.FileLoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stops the service, and onDestroy then cancels any expander or file load still
                // pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

}
