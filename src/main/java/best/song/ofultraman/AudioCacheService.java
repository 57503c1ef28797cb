/*
 * Runs an Android service that keeps an in-memory AudioCacheMap of audio URIs for the selected
 * album key, starts the FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater
 * services, and reacts to their local broadcasts. A download goes from download() to a
 * FileDownloader intent, and that service's DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR
 * broadcasts update item status, the progress notification, pendingSet and activeDownloads; when
 * the count drops to zero the map is saved and the foreground state ends. Status changes inside
 * the map reach statusForwarder, which stamps lastChangeMillis and rebroadcasts them, so
 * isChanged() compares that stamp with the start time of the last successful save. Maps outlive an
 * instance through the static cacheMaps registry keyed by file name. savingFile, loadingFile and
 * pendingFile order disk work, so a load asked for while the same file is being saved waits in
 * pendingFile until the saver reports back.
 */
package best.song.ofultraman;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most public getters and setters below delegate to cacheMap and fall back to "", false or an
 * empty item when cacheMap is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Creates the notification channel, makes sure a usable map is current, and registers four
     * local receivers. Each registration sits behind a null check so a receiver already held is
     * not registered twice; onDestroy nulls them so the next onCreate registers fresh ones.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and above. The id "audio_cache" must match
        // the one given to NotificationCompat.Builder in getNotificationBuilder, and low
        // importance with no lights, vibration, badge or lockscreen display keeps the progress
        // notification quiet.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer gives a map before onCreate, but onDestroy sets it to null, so a
        // null or the shared EMPTY sentinel is replaced here before anything dereferences it.
        if(cacheMap==null || cacheMap== AudioCacheMap.EMPTY) {
            // This won't have a file name and so start off empty
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Make sure cacheMap is set to forward status updates
        cacheMap.statusListener = statusForwarder;
        // Set up the receivers
        if(downloaderReceiver==null) {
            // Listens for the five FileDownloader lifecycle actions; CATEGORY_DEFAULT is added so
            // intents carrying that category still match the filter.
            IntentFilter filter = new IntentFilter("best.song.ofultraman.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("best.song.ofultraman.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("best.song.ofultraman.FileDownloader.broadcast.PROGRESS");
            filter.addAction("best.song.ofultraman.FileDownloader.broadcast.CANCELLED");
            filter.addAction("best.song.ofultraman.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver!=null) broadcaster.registerReceiver(downloaderReceiver,filter);
        }
        // Results from AudioCacheSaver; savingFile is reset to "" to mean no save is being
        // tracked, which startSaver and load compare against.
        if(saverReceiver==null) {
            IntentFilter filter = new IntentFilter("best.song.ofultraman.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("best.song.ofultraman.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("best.song.ofultraman.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        // Results from AudioCacheLoader, including MERGE_AND_DELETE loads; loadingFile is reset to
        // "" to mean no load is being tracked.
        if(loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("best.song.ofultraman.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("best.song.ofultraman.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("best.song.ofultraman.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("best.song.ofultraman.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        // Results from AudioCacheUpdater, which records downloads that finished for an album other
        // than the current one.
        if(updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("best.song.ofultraman.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("best.song.ofultraman.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("best.song.ofultraman.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null) broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Receivers are unregistered first, so the result of the save started by saveCurrent below
     * will not reach this instance; savingFile and loadingFile are reset for that reason. The
     * map's listeners are then detached, since the map may stay in the static registry after this
     * instance is gone.
     */
    @Override
    public void onDestroy() {
        if(downloaderReceiver!=null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver!=null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver!=null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver!=null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Save anything that's changed
        saveCurrent();
        // Unhook the cache Map
        if(cacheMap!=null) {
            // Clearing both listeners stops a map that later becomes current elsewhere from
            // calling back into this destroyed service; selectFile reattaches them when it picks
            // the map up.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // From here the delegating accessors return their defaults until onCreate makes a new map.
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Saves to currentFile only when a status change is newer than the start of the last
     * successful save; startSaver also skips an empty currentFile or a save of the same file
     * already running.
     */
    private void saveCurrent() {
        if(isChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Saves no matter what isChanged() says; onStartCommand checks ONLY_IF_CHANGED itself before
     * calling this.
     */
    final void save(String fileName) {
        // Save the current cache map
        startSaver(fileName, cacheMap);
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean download(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already cached with its file still on disk, or
     * a download was started; returns false for a null or empty URI, a null map, or no
     * connectivity. Example: a cached URI whose file was removed from disk falls through and is
     * downloaded again even though overwrite is false.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A second request for a URI already in pendingSet reports success without starting
        // another FileDownloader or counting another active download.
        if(isPending(fromUri)) return true;
        // Construct the request and kick of a downloader
        if(cacheMap!=null && fromUri!=null && fromUri.length()>0) {
            // isCached is not enough on its own: the file at the stored path must still exist,
            // otherwise the code goes on to a fresh download.
            if(!overwrite && cacheMap.isCached(fromUri)) {
                // We already have it, let folks know
                String path = cacheMap.getPath(fromUri);
                if(new File(path).exists()) {
                    // READY plus the ALREADY_IN_CACHE broadcast tell listeners the file can be
                    // used straight away, with no download and no change to activeDownloads.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            // Cannot do anything while offline
            if(!ConnectivityChecker.isAvailable()) return false;
            // A download that starts keeps this service in the foreground until it ends
            startForegroundNotification(getNotificationBuilder().setContentText("").build());
            // QUEUED is set before the downloader starts; its DOWNLOADING broadcast later moves
            // the item to DOWNLOADING.
            cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
            // Create the directory that will hold the cache
            File dir = new File(cacheMap.getDirectory());
            // The boolean from mkdirs is not used; it is also false when the directory already
            // exists.
            dir.mkdirs();
            // Target path for file that will be downloaded
            String toPath = cacheMap.getTargetPath(fromUri);
            // The target path is stored in the map first, so TO_PATH below reads it back from
            // there and getPath() already points at the file being written.
            cacheMap.setPath(fromUri, toPath);
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("best.song.ofultraman.extra.FROM_URI", fromUri);
            downloadIntent.putExtra("best.song.ofultraman.extra.TO_PATH", cacheMap.getPath(fromUri));
            downloadIntent.putExtra("best.song.ofultraman.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("best.song.ofultraman.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver reads AUDIO_CACHE_FILENAME from the downloader's broadcasts
            // and compares it with currentFile to decide whether the event belongs to the current
            // album.
            downloadIntent.putExtra("best.song.ofultraman.extra.AUDIO_CACHE_FILENAME", currentFile);
            downloadIntent.putExtra("best.song.ofultraman.extra.TIMESTAMP", System.currentTimeMillis());
            if(autoplayIntent!=null) downloadIntent.putExtra("best.song.ofultraman.extra.AUTOPLAY_INTENT", autoplayIntent);
            downloadIntent.putExtra("best.song.ofultraman.extra.OVERWRITE", overwrite);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            downloadIntent.putStringArrayListExtra("best.song.ofultraman.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            startService(downloadIntent);
            // pendingSet marks the URI as one counted in this instance's activeDownloads; the
            // receivers decrement the count only for URIs found here or events for the current
            // album.
            addPending(fromUri);
            return true;
        }
        return false;
    }

    /**
     * Called once per started download, so activeDownloads matches the number of downloads still
     * to report back; calling startForeground again with the same id replaces the notification
     * instead of adding one.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Created lazily; the receivers set pendingSet back to null whenever it empties, and isPending
     * treats null as empty.
     */
    private void addPending(String fromUri) {
        if(pendingSet==null) pendingSet = new android.support.v4.util.ArraySet<>();
        pendingSet.add(fromUri);
    }

    /**
     * Returns true once the map is present, the URI is non-empty and cached and connectivity is
     * available, even when the stored path is empty or the deletion later fails; failure is
     * reported later through an ERROR broadcast with the unable_to_delete_file message.
     */
    public final boolean delete(final String fromUri) {
        if(cacheMap!=null && fromUri!=null && fromUri.length()>0
                && ConnectivityChecker.isAvailable() && cacheMap.isCached(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            if(path!=null && path.length()>0) {
                final String absolutePath = path;
                // An existing file is removed off the calling thread by FileDeleteTask, and the
                // map is changed only in the callback once the outcome is known.
                if((new File(absolutePath)).exists()) {
                    // delete the file at path asynchronously
                    @SuppressWarnings("unchecked")
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean result) {
                            if(result) {
                                // The entry stays in the map, marked not downloaded with READY
                                // status, so the URI remains known and can be downloaded again.
                                cacheMap.setDownloaded(fromUri, false);
                                cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                                broadcastDeleted(fromUri, absolutePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, absolutePath));
                            }
                        }
                    });
                    task.execute(absolutePath);
                } else {
                    // The file is already gone, so the map is corrected at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Make the map for the given key the current one. If a map for the key is already
     * in memory it is picked up, and when doNotUpdate is set the previous current map
     * is merged into it. Otherwise a new empty map is registered and its load is started.
     * @param newMapKey is the string used to identify the audio album
     */
    final void selectFile(String newMapKey, boolean doNotUpdate) {
        // Get a map for the new file name, creating one if needed
        AudioCacheMap newMap = getCacheMap(newMapKey);
        // No map registered for the key: a fresh empty map becomes current straight away and is
        // registered under the key before the load starts, so a later selectFile for the same key
        // finds it instead of making another.
        if(newMap==null) {
            // Initiate the load
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cacheMap.statusListener = statusForwarder;
            registerCacheMap(newMapKey, cacheMap);
            // Asynchronously load the cache album
            load(newMapKey);
        } else {
            // Listeners are reattached because a map taken from the static registry may have had
            // them cleared by an earlier instance's onDestroy.
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusForwarder;
            // Merge files into new map
            if(doNotUpdate) {
                // With doNotUpdate the outgoing current map's entries are merged into the chosen
                // map; the identity check stops a map being merged into itself. Without
                // doNotUpdate the outgoing map is just replaced.
                if(newMap!=cacheMap && cacheMap!=null) {
                    newMap.mergeFrom(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        // currentFile changes in both branches, even while the new key's load is still running;
        // the LOADED handler calls selectFile again only when the loaded name still equals
        // currentFile.
        currentFile = newMapKey;
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        if(cacheMap!=null) return cacheMap.getDirectory();
        return "";
    }

    public final String getFileName(String fromUri) {
        if(cacheMap!=null) return cacheMap.getFileName(fromUri);
        return "";
    }

    public final String getPath(String fromUri) {
        if(cacheMap!=null) return cacheMap.getPath(fromUri);
        return "";
    }

    public final boolean isCached(String fromUri) {
        if(cacheMap!=null) return cacheMap.isCached(fromUri);
        return false;
    }

    public final boolean contains(String fromUri) {
        if(cacheMap!=null) return cacheMap.contains(fromUri);
        return false;
    }

    /**
     * CacheItem.empty() rather than null, so callers need no null check.
     */
    public final CacheItem getItem(String fromUri) {
        if(cacheMap!=null) return cacheMap.getItem(fromUri);
        return CacheItem.empty();
    }

    /**
     * Setters are silently ignored while cacheMap is null.
     */
    public final void setDownloaded(String fromUri, boolean downloaded) {
        if(cacheMap!=null) cacheMap.setDownloaded(fromUri, downloaded);
    }

    public final void setProgress(String fromUri, int progress) {
        if(cacheMap!=null) cacheMap.setProgress(fromUri, progress);
    }

    public final void setProgress(String fromUri, int progress, CacheItem.CacheItemStatus status) {
        if(cacheMap!=null) cacheMap.setProgress(fromUri, progress, status);
    }

    public final void setStatus(String fromUri, CacheItem.CacheItemStatus status) {
        if(cacheMap!=null) cacheMap.setStatus(fromUri, status);
    }

    /**
     * Starts the loader service for the file with the given filename
     * unless that file is already being loaded.
     * @param filename is the name of the file to be loaded
     */
    final void load(String filename) {
        // Start the loader for the cached saved file.
        // If a file with the same name is already being loaded return.
        if(filename!=null && filename.length()>0) {
            // A load already running for this file is not restarted. loadingFile is cleared by the
            // loader receiver on CANCELLED, FILE_NOT_FOUND, ERROR, or on LOADED when the file is
            // still the current one.
            if(filename.equals(loadingFile)) {
                return;
            } else if(filename.equals(savingFile)) {
                // The saver receivers start this load once the save reports
                pendingFile = filename;
            } else {
                // Otherwise a load starts now and its name replaces loadingFile, so only one load
                // is tracked at a time.
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("best.song.ofultraman.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                // If this is the pending file then it won't be pending once we get to
                // the point of starting the load.
                if(filename.equals(pendingFile)) pendingFile = "";
            }
        } // There is nothing to do here for an empty filename
    }

    /**
     * Every AudioCache broadcast is sent through LocalBroadcastManager with CATEGORY_DEFAULT, so
     * it is delivered only to receivers registered in this app's process.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("best.song.ofultraman.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("best.song.ofultraman.extra.FROM_URI", url);
        intent.putExtra("best.song.ofultraman.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent when a download finishes, from FileDownloaderReceiver or from AudioCacheUpdaterReceiver
     * for downloads recorded in another album.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("best.song.ofultraman.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("best.song.ofultraman.extra.FROM_URI", url);
        intent.putExtra("best.song.ofultraman.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent from the FileDeleteTask callback in delete() and from deleteListener.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("best.song.ofultraman.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("best.song.ofultraman.extra.FROM_URI", url);
        intent.putExtra("best.song.ofultraman.extra.TO_PATH", path);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent for both ordinary loads and MERGE_AND_DELETE loads, carrying the loaded file name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("best.song.ofultraman.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("best.song.ofultraman.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Used for cancelled saves and cancelled loads alike; the FILENAME extra is the only way to
     * tell them apart.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("best.song.ofultraman.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("best.song.ofultraman.extra.FILENAME", filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Generic ERROR for save, load and download failures that come without a message; FILE is set
     * to "".
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("best.song.ofultraman.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("best.song.ofultraman.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Same ERROR action as broadcastError, but FILE holds the URI and ERROR_MESSAGE the text, so
     * listeners have to check for the extra.
     */
    final void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("best.song.ofultraman.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("best.song.ofultraman.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("best.song.ofultraman.extra.FILE", fromUri);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Built once and reused: later calls get the same builder, so content text and progress set by
     * an earlier update stay until they are overwritten.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder==null) {
            // Set up the notification object
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                            "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Example: a save started at 4000 ms and reported SAVED, then a status change at 5000 ms gives
     * 5000 > 4000, so the map is still changed. Both start at 0, so nothing counts as changed
     * before the first status change or load.
     */
    private boolean isChanged() {
        return lastChangeMillis > lastSavedMillis;
    }

    /**
     * Registers the map under the file name before starting the saver, so getCacheMap(filename)
     * returns it. A request for the file already being saved is dropped; a request for another
     * file replaces savingFile, and the saver receiver then accepts results only for the new name.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Start the saver service to write the in memory cache to disk.
        // The SAVED broadcast handled by AudioCacheSaverReceiver clears the saving marker.
        if(filename!=null && filename.length()>0 && map!=null) {
            if(filename.equals(savingFile)) {
                return;
            } else {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, map);
                intent.putExtra("best.song.ofultraman.extra.FILENAME", filename);
                savingFile = filename;
                // Taken when the save starts, not when it ends, so a change made while the save
                // runs still counts as unsaved after SAVED.
                saveStartedMillis = System.currentTimeMillis();
                // ContextCompat calls startForegroundService on API 26 and above and startService
                // below it.
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        } // There is nothing to do here for an empty filename or cache map
    }

    /**
     * Static registry shared by every instance of the service and its receivers, keyed by cache
     * file name; created lazily as a ConcurrentHashMap and kept for the life of the process,
     * across service restarts.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name is
     * unknown.
     */
    static public AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap m = null;
        if(filename!=null && filename.length()>0 && cacheMaps!=null) {
            m = cacheMaps.get(filename);
        }
        return m;
    }

    /**
     * Passing a null map removes the entry; null or empty names are ignored.
     */
    static public void registerCacheMap(String filename, AudioCacheMap map) {
        if(filename!=null && filename.length()>0) {
            if(cacheMaps==null) cacheMaps = new ConcurrentHashMap<>();
            if(cacheMaps!=null) {
                if(map!=null) cacheMaps.put(filename,map);
                else cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Stores "notfound_" plus the file name as true in the private preferences named
     * AudioCacheService; apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0) {
            SharedPreferences p = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(p!=null) {
                SharedPreferences.Editor e = p.edit();
                if(e!=null) {
                    e.putBoolean("notfound_"+filename, true);
                    e.apply();
                }
            }
        }
    }

    /**
     * Null-safe: false when there is no set or no URI.
     */
    final boolean isPending(String fromUri) {
        return pendingSet!=null && fromUri!=null && pendingSet.contains(fromUri);
    }

    /**
     * Handles downloader broadcasts for any album. An event is applied to cacheMap when its album
     * key equals currentFile or the URI is already in cacheMap; for DOWNLOADED of another album
     * the updater is also started. Counter decrements in DOWNLOADED, CANCELLED and ERROR happen
     * only for the current album or a URI in pendingSet, matching the increments made by
     * download().
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The file(s) being downloaded here could be for the current
            // filename or any other open filename in the system.
            String filename = intent.getStringExtra("best.song.ofultraman.extra.AUDIO_CACHE_FILENAME");
            // Example: a download for album A ends after the user switched to album B, so
            // matchesCurrent is false; if B's map lacks the URI the local map is untouched and
            // only the updater hand-off runs.
            boolean matchesCurrent = filename!=null && filename.equals(currentFile);
            // A separate if rather than part of the chain below; an action can match only one of
            // the branches anyway.
            if("best.song.ofultraman.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("best.song.ofultraman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0
                        && (matchesCurrent || cacheMap.contains(fromUri))) {
                    String toPath = intent.getStringExtra("best.song.ofultraman.extra.TO_PATH");
                    // Moves the item on from QUEUED; addPending below also covers downloads this
                    // instance did not start itself.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    addPending(fromUri); // to make sure we know who is downloading
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("best.song.ofultraman.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("best.song.ofultraman.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra("best.song.ofultraman.extra.TO_PATH", toPath);
                    broadcaster.sendBroadcast(downloadingIntent);
                }
            }
            if("best.song.ofultraman.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("best.song.ofultraman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(matchesCurrent || cacheMap.contains(fromUri)) {
                        String toPath = intent.getStringExtra("best.song.ofultraman.extra.TO_PATH");
                        // Both the downloaded flag and the status change; the status change also
                        // stamps lastChangeMillis through statusForwarder.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
                        // Send separate autoplay pending intent if there is one
                        if (intent.getBooleanExtra("best.song.ofultraman.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("best.song.ofultraman.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                /* Do nothing if it is cancelled */
                                }
                            }
                        }
                        // Pending tracks files that are downloading to any open map so it is
                        // only appropriate to decrement the active download counter to take
                        // account of this download if THIS is a "pending" one.
                        boolean wasPending = matchesCurrent || isPending(fromUri);
                        // The URI leaves pendingSet whether or not this event is counted.
                        if(pendingSet!=null) {
                            pendingSet.remove(fromUri);
                            if(pendingSet.isEmpty()) pendingSet = null;
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Example: two downloads started, so activeDownloads is 2; the first
                        // DOWNLOADED leaves 1 and the notification stays, the second reaches 0,
                        // starts the save and leaves the foreground. The clamp keeps extra
                        // decrements from going below 0.
                        if(wasPending) {
                            activeDownloads--;
                            if(activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Make sure the save is started before the service gets stopped
                                saveCurrent();
                                stopForeground(true); // and remove the notification
                            }
                        }
                    }
                    // For another album, the downloaded state must also reach that album's saved
                    // file, which this cacheMap does not hold; this runs even when the local map
                    // was updated above because it contained the URI.
                    if(!matchesCurrent) {
                        // Notify the updater to record this download in the other cache file.
                        String toPath = intent.getStringExtra("best.song.ofultraman.extra.TO_PATH");
                        if(filename!=null && !filename.isEmpty()
                                && fromUri!=null && !fromUri.isEmpty()
                                && toPath!=null && !toPath.isEmpty()) {
                            // The updater gets every extra of the downloader broadcast, autoplay
                            // ones included, plus the album key, URI and path under the names it
                            // reads.
                            Intent updateIntent = new Intent("best.song.ofultraman.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("best.song.ofultraman.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("best.song.ofultraman.extra.KEY", fromUri);
                            updateIntent.putExtra("best.song.ofultraman.extra.PATH", toPath);
                            // Runs as a foreground start, so on API 26 and above the updater has
                            // to call startForeground itself.
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if("best.song.ofultraman.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("best.song.ofultraman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(matchesCurrent || cacheMap.contains(fromUri)) {
                        // Missing byte counts default to 0.
                        long progress = intent.getLongExtra("best.song.ofultraman.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("best.song.ofultraman.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("best.song.ofultraman.extra.TO_PATH");
                        // Show only the file name part of the target path
                        String fileName = "";
                        if (path != null) {
                            // Example: "a/b/track.mp3" gives s at the last '/', so the text is
                            // "track.mp3"; a backslash is tried only when there is no '/', and a
                            // path with neither is shown whole.
                            int s = path.lastIndexOf('/');
                            if (s < 0) s = path.lastIndexOf('\\');
                            fileName = path;
                            if (s >= 0) fileName = path.substring(s + 1);
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        // Using the startForeground notification id updates the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if("best.song.ofultraman.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("best.song.ofultraman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(matchesCurrent || cacheMap.contains(fromUri)) {
                        // The item is always marked CANCELLED, but pendingSet and the counter are
                        // cleaned up only for downloads this instance counted.
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                        if (matchesCurrent || isPending(fromUri)) {
                            // The inner if guards us against decrementing
                            // the active download counter to take
                            // account of this cancel unless THIS is
                            // one for which we were counting.
                            if(pendingSet!=null) {
                                pendingSet.remove(fromUri);
                                if(pendingSet.isEmpty()) {
                                    pendingSet = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Make sure the save is started before the service gets stopped
                                saveCurrent();
                                stopForeground(true); // and remove the notification
                            }
                        }
                    }
                }
            } else if("best.song.ofultraman.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("best.song.ofultraman.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(matchesCurrent || cacheMap.contains(fromUri)) {
                        // The downloader's message is passed on when present, otherwise the
                        // generic ERROR is sent.
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                        String message = intent.getStringExtra("best.song.ofultraman.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        if (matchesCurrent || isPending(fromUri)) {
                            // The inner if guards us against decrementing
                            // the active download counter to take
                            // account of this error unless THIS is
                            // one for which we were counting.
                            if(pendingSet!=null) {
                                pendingSet.remove(fromUri);
                                if(pendingSet.isEmpty()) pendingSet = null;
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Make sure the save is started before the service gets stopped
                                saveCurrent();
                                stopForeground(true); // and remove the notification
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results are accepted only for the name in savingFile. SAVED, CANCELLED and ERROR each clear
     * it and then start the load parked in pendingFile, since load() parks a file there while that
     * same file is being saved. Only SAVED moves lastSavedMillis forward, so after CANCELLED or
     * ERROR the map still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("best.song.ofultraman.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("best.song.ofultraman.extra.FILENAME");
                if(filename!=null && filename.equals(savingFile)) {
                    // The save holds what the map had when it started. A change recorded while it
                    // ran is newer than that and still counts as unsaved.
                    lastSavedMillis = saveStartedMillis;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("best.song.ofultraman.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("best.song.ofultraman.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(savedIntent);
                    // Clear out the saving field so we can start up another save on some other file
                    savingFile = "";
                    // Start up loading of any pending file
                    if(pendingFile!=null && pendingFile.length()>0) {
                        // savingFile was cleared just above, so load() no longer parks the file
                        // and starts the loader.
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("best.song.ofultraman.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("best.song.ofultraman.extra.FILENAME");
                if(filename!=null && filename.equals(savingFile)) {
                    // Cancelled saves reuse the CANCELLED broadcast with the file name.
                    broadcastCancelled(filename);
                    savingFile = "";
                    // Start up loading of any pending file
                    if(pendingFile!=null && pendingFile.length()>0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if("best.song.ofultraman.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("best.song.ofultraman.extra.FILENAME");
                if(filename!=null && filename.equals(savingFile)) {
                    // A failed save reports the generic ERROR, with no file name.
                    broadcastError();
                    savingFile = "";
                    // Start up loading of any pending file
                    if(pendingFile!=null && pendingFile.length()>0) {
                        load(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Two kinds of load result arrive here: ordinary loads of the current album, and
     * MERGE_AND_DELETE loads, where another file's registered map takes in the current map and
     * that file is then removed. Ordinary results are acted on only for the name in loadingFile,
     * and LOADED only while that name is still currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("best.song.ofultraman.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("best.song.ofultraman.extra.FILENAME");
                if(filename!=null && filename.length()>0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("best.song.ofultraman.extra.MERGE_AND_DELETE", false);
                    if(mergeAndDelete) {
                        // Merge the loaded map into the current one and drop its saved file
                        boolean loaded = false;
                        // Example: current album B, LOADED for A with MERGE_AND_DELETE. A's
                        // registered map takes B's entries, becomes cacheMap, is registered under
                        // B, A's saved file is deleted, A is marked not found and dropped from the
                        // registry.
                        if(filename!=null && filename.length()>0 && !filename.equals(currentFile)) {
                            // Pick up the named cache map that is registered in memory
                            AudioCacheMap recalledMap = AudioCacheService.getCacheMap(filename);
                            if(recalledMap!=null) {
                                recalledMap.deleteListener = deleteListener;
                                recalledMap.statusListener = statusForwarder;
                                // Merge goes from the current map into the recalled one, which
                                // then replaces it.
                                if(recalledMap!=cacheMap && cacheMap!=null) recalledMap.mergeFrom(cacheMap);
                                cacheMap = recalledMap;
                                // Registered under currentFile so later lookups for the current
                                // album find the merged map.
                                AudioCacheService.registerCacheMap(currentFile, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the saved cache is looked for.
                                File savedFile = getFileStreamPath(filename);
                                String absolutePath = savedFile.getAbsolutePath();
                                if(savedFile.exists()) {
                                    // Deletion runs asynchronously; its callback does nothing with
                                    // the result.
                                    new FileDeleteTask(new MergedCacheDeleteCallback(AudioCacheService.this, absolutePath))
                                            .execute(absolutePath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                // The merged file's key is dropped so getCacheMap no longer
                                // returns its map.
                                if(filename!=null && filename.length()>0 && cacheMaps!=null) cacheMaps.remove(filename);
                                loaded = true;
                            }
                        }
                        // The merged map counts as changed, so the next saveCurrent or
                        // ONLY_IF_CHANGED save writes it.
                        if(loaded) {
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Results for a file that is no longer current are dropped.
                        if (filename.equals(currentFile)) {
                            // selectFile with doNotUpdate true picks up the map registered for
                            // this file and merges in the map that was current during the load
                            // whenever it is a different instance.
                            selectFile(filename, true);
                            // If this is the pending file then it won't be so once we get to
                            // the point where the load has completed.
                            if(filename.equals(pendingFile)) pendingFile = "";
                            // The loaded state counts as a change, so the next conditional save
                            // writes it back.
                            lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if("best.song.ofultraman.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("best.song.ofultraman.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if("best.song.ofultraman.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("best.song.ofultraman.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("best.song.ofultraman.extra.MERGE_AND_DELETE", false);
                // For a merge load a missing file is only recorded as not found; for an ordinary
                // load it becomes a generic ERROR.
                if(mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if("best.song.ofultraman.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("best.song.ofultraman.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("best.song.ofultraman.extra.MERGE_AND_DELETE", false);
                // Errors in merge loads produce no broadcast.
                if(!mergeAndDelete && filename!=null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles results of the updater started for downloads that finished under another album.
     * Example: a download for A started here (activeDownloads 1, URI pending), then the user
     * switched to B whose map lacks the URI; DOWNLOADED skipped the local branch, so the URI is
     * still pending, and SAVED here removes it, drops the count to 0, saves and leaves the
     * foreground.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("best.song.ofultraman.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("best.song.ofultraman.extra.KEY");
                if(key!=null && key.length()>0) {
                    String path = intent.getStringExtra("best.song.ofultraman.extra.PATH");
                    // Notify autoplay pending intent if any
                    if (intent.getBooleanExtra("best.song.ofultraman.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("best.song.ofultraman.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            /* Do nothing if it is cancelled */
                            }
                        }
                    }
                    // Pending tracks files that are downloading to any open map so it is only
                    // appropriate to decrement the active download counter to take
                    // account of this download if THIS is a "pending" one.
                    if(isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) pendingSet = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Save the current map if it has changed
                            saveCurrent();
                            stopForeground(true); // and remove the notification
                        }
                    } else {
                        // DOWNLOADED goes out whether or not the key was counted here.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if("best.song.ofultraman.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("best.song.ofultraman.extra.KEY");
                // Nothing is broadcast for a cancelled update; only a counted key is released.
                if(key!=null && key.length()>0 && isPending(key)) {
                    // The inner if guards us against decrementing
                    // the active download counter to take
                    // account of this cancel unless THIS is
                    // one for which we were counting.
                    if(pendingSet!=null) {
                        pendingSet.remove(key);
                        if(pendingSet.isEmpty()) pendingSet = null;
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true); // to remove notifications
                    }
                }
            } else if("best.song.ofultraman.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("best.song.ofultraman.extra.KEY");
                // Like CANCELLED, an updater error only releases a counted key and sends no
                // broadcast.
                if(key!=null && key.length()>0 && isPending(key)) {
                    // The inner if guards us against decrementing
                    // the active download counter to take
                    // account of this error unless THIS is
                    // one for which we were counting.
                    if(pendingSet!=null) {
                        pendingSet.remove(key);
                        if(pendingSet.isEmpty()) pendingSet = null;
                    }
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true); // and remove the notification
                    }
                }
            }
        }
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Dispatches on the intent action; START and SET_ITEM do nothing beyond keeping the service
     * started. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless intents are still waiting to be delivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if(action.equals("best.song.ofultraman.AudioCache.action.START")) {
        } else if(action.equals("best.song.ofultraman.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("best.song.ofultraman.extra.FILENAME");
            // A missing FILENAME falls back to currentFile; if that is also empty, startSaver
            // ignores the request.
            if((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("best.song.ofultraman.extra.ONLY_IF_CHANGED",false);
            // Example: ONLY_IF_CHANGED true with both timestamps still 0 skips the save;
            // ONLY_IF_CHANGED false always saves.
            if(!onlyIfChanged || isChanged()) save(filename);
        } else if(action.equals("best.song.ofultraman.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("best.song.ofultraman.extra.FILENAME");
            // Same fallback as SAVE_CACHE; load() ignores an empty name.
            if((filename==null || filename.length()==0) && currentFile!=null && currentFile.length()>0) {
                filename = currentFile;
            }
            load(filename);
        } else if(action.equals("best.song.ofultraman.AudioCache.action.SET_ITEM")) {
        } else if(action.equals("best.song.ofultraman.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("best.song.ofultraman.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("best.song.ofultraman.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("best.song.ofultraman.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("best.song.ofultraman.extra.AUTOPLAY_INTENT");
            // Download options travel as the same extra names that download() puts on the
            // FileDownloader intent.
            download(url, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("best.song.ofultraman.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("best.song.ofultraman.extra.FROM_URI");
            delete(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind creates a new LocalBinder constructed with this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // True if you would like to have the service's onRebind(Intent) method later called when new clients bind to it.
        return true;
    }

    /**
     * Set as statusListener on every map this service makes current. Each status change marks the
     * map changed for isChanged(), rebroadcasts STATUS_CHANGE with the status name and URI, and
     * then calls listener if one is set.
     */
    private class AudioCacheStatusListenerImpl implements AudioCacheStatusListener {

        @Override
        public void onStatusChanged(String url, CacheItem.CacheItemStatus status) {
            // Forward the notification
            lastChangeMillis = System.currentTimeMillis(); // trigger database save if needed
            Intent intent = new Intent();
            intent.setAction("best.song.ofultraman.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("best.song.ofultraman.extra.STATUS", status.name());
            intent.putExtra("best.song.ofultraman.extra.FILE", url);
            broadcaster.sendBroadcast(intent);
            if(listener!=null) listener.onStatusChanged(url, status);
        }

    }

    /**
     * Key of the current album; "" until selectFile runs, and then saves and loads without
     * FILENAME do nothing.
     */
    String currentFile = "";

    private AudioCacheStatusListener listener;
    /**
     * One forwarder instance is shared by every map this service makes current.
     */
    private AudioCacheStatusListener statusForwarder = new AudioCacheStatusListenerImpl();

    /**
     * Turns deletion results reported by AudioCacheMap into a DELETED broadcast or an ERROR with
     * the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String fromUri, String path, boolean success) {
            if(success) broadcastDeleted(fromUri, path);
            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * All three are System.currentTimeMillis values: lastChangeMillis comes from status changes
     * and loads, lastSavedMillis copies saveStartedMillis on SAVED, and saveStartedMillis is set
     * when a saver starts.
     */
    private long lastChangeMillis = 0;
    private long lastSavedMillis = 0;
    private long saveStartedMillis = 0;
    /**
     * Field initializers run in textual order, so deleteListener declared above is already set
     * when this map is built.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save being tracked, "" when none; null until onCreate registers the saver
     * receiver.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load being tracked, "" when none; null until onCreate registers the loader
     * receiver.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private String pendingFile = ""; // file whose load waits for the current save to finish
    /**
     * Set in onCreate; every receiver and broadcast helper depends on it.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Raised once per started download, lowered by the receivers, and clamped at 0 before the
     * foreground state is dropped.
     */
    private int activeDownloads = 0; // track number that are active
    private Set<String> pendingSet = null; // identifies in process downloads
    /**
     * Created lazily by getNotificationBuilder and reused for every notification update.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

}
