/*
 * Keeps an in-memory map of downloaded audio files for the current cache file, and starts helper
 * services that download files, load and save maps, and update other cache files. Public methods
 * and start-command actions change the map or start those helpers. Results come back as local
 * broadcasts caught by four inner receivers, which update the map, a pending-download set and a
 * download counter, then re-broadcast under AudioCache actions. A static registry passes maps
 * between this service and the loader and saver by filename. Update and save timestamps decide
 * when the map must be written, and a load or save already running for a file is not started
 * again.
 */
package com.quavero.ringtonesipongebob.mp3offline;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.quavero.ringtonesipongebob.mp3offline.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started and a bound service. It enters the foreground while downloads are counted
 * and leaves it when the last counted one finishes, is cancelled or fails, saving the map first if
 * it changed.
 */
public class AudioCacheService extends Service implements CacheEventListener {
    // All cache maps known to the service, by cache filename
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Every broadcast into and out of this service goes through this manager, so only receivers in
     * the same process see them. It is set in onCreate, so the broadcast methods need onCreate to
     * have run first.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground notification from download and the later progress
     * updates share the same title, icon and channel.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the file behind the map held in cache. It stays empty until switchCache sets it, and
     * it is sent with every download and cancel so the receivers can tell whether a result belongs
     * to this map.
     */
    private String currentFilename = "";

    private CacheStatusListener listener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Count of downloads this service started and has not yet seen end. Foreground mode lasts
     * while it is above zero.
     */
    private int activeDownloads;

    // We track times of all updates and saves, in order to know what's dirty
    // and what isn't. Dirty is where last update is later than last save.
    // Default values are set so that dirty is false.
    private long lastUpdateTime;
    /**
     * Only the saver receiver sets this, by copying savingStartTime, so it moves only when the
     * save of the file being saved reports success.
     */
    private long lastSaveTime;
    // When the running save was started
    private long savingStartTime;

    // Urls of the downloads in progress
    private Set<String> pendingDownloads;

    // Tracks which file we're actively/currently saving and loading
    private String savingFilename;
    /**
     * This and savingFilename start null and are set to empty in onCreate. A non-empty value
     * blocks a second loader or saver for the same name until a result broadcast for that name
     * clears it.
     */
    private String loadingFilename;
    /**
     * A file waiting to be loaded. Each saver result that clears savingFilename starts its loader,
     * and startLoader clears this field once that name is loading.
     */
    private String queuedFilename = "";

    /**
     * Every map made or adopted here gets this listener. A removal the map reports becomes a
     * DELETED broadcast, or an ERROR broadcast with a localized message naming the path when the
     * file could not be removed.
     */
    private AudioCacheMap.RemovalListener mapListener = new AudioCacheMap.RemovalListener(){
        public final void onRemoved(String url, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastFileError(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created at field setup so the service always has a map. onCreate replaces it only when it is
     * null or the shared EMPTY map.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Attached to the current map. Each change it reports marks the map dirty by stamping
     * lastUpdateTime, broadcasts STATUS_CHANGE, and is passed on to listener when that field is
     * set.
     */
    private CacheStatusListener statusListener = new CacheStatusListener(){
        public final void onStatusChanged(String url, CacheState status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(url, status);
            if (listener != null) {
                listener.onStatusChanged(url, status);
            }
        }
    };

    public AudioCacheService() {
    }

    /**
     * Registers or unregisters a map under a filename: a null or empty name does nothing, and a
     * null map removes the entry. Example: after putCache("a.dat", m), getCache("a.dat") returns
     * m; after putCache("a.dat", null), it returns null.
     */
    public static void putCache(String filename, AudioCacheMap cache)
    {
        if (filename == null || filename.length() <= 0) return;

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (cacheMaps != null) {
            if (cache != null) cacheMaps.put(filename, cache);
            else cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null for an empty name, before any map has been registered, or when no map is stored
     * under the name. setCurrent treats null as the signal to start a load.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename == null || filename.length() <= 0) return null;
        return cacheMaps != null ? cacheMaps.get(filename) : null;
    }

    private boolean isDirty()
    {
        // Both times start at zero, so a fresh service is clean. Example: an update at 1000 and a
        // save at 900 make it dirty; a save started at 1200 makes it clean again once its SAVED
        // broadcast arrives. lastSaveTime is when that save started, so an update made while the
        // saver is running keeps the cache dirty.
        return lastUpdateTime > lastSaveTime;
    }

    /**
     * Called when the download count drops to zero and on destroy. A save starts only when isDirty
     * holds, and startSaver still skips it when the current file is already being saved.
     */
    private void saveIfChanged()
    {
        if (isDirty()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * Static, so the receivers can call it with the outer service as context. It stores true under
     * notfound_ plus the filename in the service's private preferences, the same key requestLoad
     * reads, and apply writes it asynchronously.
     */
    private static void markNotFound(Context context, String audioFilename) {
        if (audioFilename != null && audioFilename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + audioFilename, true);
                    editor.apply();
                }
            }
        }
    }

    // Starts the saver service for the given cache, unless that file is
    // already being saved
    private void startSaver(String filename, AudioCacheMap cache)
    {
        // Needs a non-empty name, a map, and no save of the same name under way. A save of a
        // different name can start while another is running, and it then replaces savingFilename.
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            // The map is stored before the saver starts, so the saver can
            // look it up by filename
            putCache(filename, cache);

            saveIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME", filename);
            savingFilename = filename;
            savingStartTime = System.currentTimeMillis();

            // ContextCompat calls startForegroundService on Android 8.0 and later and plain
            // startService on older versions.
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    // Saves the current cache map under the given filename
    private void saveCache(String filename)
    {
        // Always saves the map held in cache, whatever name is given. switchCache depends on this
        // by calling it before the current map is replaced.
        startSaver(filename, cache);
    }

    /**
     * Uses the audio_cache channel that onCreate creates on Android 8.0 and later. The
     * notification is ongoing and alerts only once, so progress updates replace it silently.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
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


    private void addPending(String url) {
        // Created on first use and set back to null by the receivers once it is empty, so a null
        // set means no downloads are pending.
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }
    final boolean isQueued(String url) {
        // False for a null url or when nothing is pending. download uses it to ignore a second
        // request for the same url, and the receivers use it to decide whether to lower
        // activeDownloads.
        return pendingDownloads == null || url == null ? false : pendingDownloads.contains(url);
    }

    // Makes the given file the current cache, loading it if it isn't in memory
    // yet. If merge is set, the previous current cache is merged into it.
    private void setCurrent(String filename, boolean merge)
    {
        // Two cases. With no map registered under filename, the map held now (or a fresh one) is
        // registered under that name and a load starts. With a registered map, that map is
        // adopted. Example: switching from a.dat to b.dat with no b.dat map registers an empty map
        // under b.dat and starts loading b.dat.
        AudioCacheMap cached = getCache(filename);
        if (cached == null) {
            // Merging keeps the current map as the placeholder, so its entries are merged into
            // the loaded map when the load ends.
            if (!merge || cache == null) cache = new AudioCacheMap(mapListener);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            startLoader(filename);
        }
        else {
            // Listeners are set again because a map taken from the static registry may carry none,
            // or may still have the ones onDestroy cleared on an earlier instance.
            cached.removalListener = mapListener;
            cached.statusListener = statusListener;
            // The outgoing map is merged into the adopted one only when merging was asked for and
            // the two are distinct objects.
            if (merge && cache != null && cached != cache) cached.mergeFrom(cache);
            cache = cached;
        }
        // Set last; a LOADED broadcast for this name arrives later through the local manager and
        // is matched against this value.
        currentFilename = filename;
    }


    /**
     * Starts the cache loader service to load the cache from internal storage.
     */
    final void startLoader(String audioFilename)
    {
        // Skips empty names and a name that is already loading, so repeated LOAD_CACHE requests
        // start only one loader. The loader answers with broadcasts that carry the same FILENAME
        // extra.
        if (audioFilename != null && audioFilename.length() > 0 && !audioFilename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME", audioFilename);
            loadingFilename = audioFilename;
            startService(intent);
            if (audioFilename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * The broadcast helpers below all post through the local manager with the default category and
     * shared extra keys, so listeners tell them apart by action. This one is also used for
     * downloads recorded in another cache file.
     */
    final void broadcastDownloaded(String audioFilename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI", audioFilename);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String audioFilename) {
        Intent intent = new Intent();
        intent.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME", audioFilename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Listeners get the state as its enum constant name, for example READY, together with the url.
     */
    private void broadcastStatusChange(String url, CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.STATUS", state.name());
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI", url);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI", from);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TO_PATH", to);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for both loader and saver cancellations, and carries the name of the file that was
     * cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends the affected url and a message. broadcastError below sends the same action with an
     * empty FILE and no message.
     */
    final void broadcastFileError(String from, String message) {
        Intent intent = new Intent();
        intent.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILE", from);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * These read methods pass through to the current map and return neutral answers when the map
     * is null, which happens only after onDestroy.
     */
    public final CacheItem getItem(String url)
    {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }
    public final boolean hasItem(String url)
    {
        return cache != null ? cache.hasItem(url) : false;
    }
    public final boolean isCached(String filename)
    {
        return cache != null ? cache.isCached(filename) : false;
    }
    public final String getCachedPath(String filename)
    {
        return cache != null ? cache.getCachedPath(filename) : "";
    }
    /**
     * Example: with a.dat current, switchCache("b.dat") registers the map under a.dat, starts its
     * save whether or not it changed, then makes b.dat current; calling switchCache("b.dat") again
     * returns at once. When no name is current yet, the unnamed map is merged into b.dat instead
     * of being saved.
     */
    public final void switchCache(String filename)
    {
        if (filename.length() > 0) {
            if (cache != null) {
                // Don't reload a cache we're already using
                if (filename.equals(currentFilename)) return;
                // Without a valid current cache, the current map is merged
                // into the new one instead of being saved
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrent(filename, true);
                    return;
                }
                // Keep the old cache by name, and save it
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            setCurrent(filename, false);
        }
    }
    /**
     * These setters change entries of the current map only, and do nothing after destroy. Any
     * status callback the map raises goes through statusListener.
     */
    public final void setStatus(String url, CacheState state)
    {
        if (cache != null) cache.setStatus(url, state);
    }
    public final void setProgress(String url, int progress)
    {
        if (cache != null) cache.setProgress(url, progress);
    }
    public final void setSaved(String url, boolean saved)
    {
        if (cache != null) cache.setSaved(url, saved);
    }


    /**
     * Downloads the file from the given url into the cache.
     *
     * @param url The url of the file for download
     * @param overwrite Whether we download even if the file exists
     * @param autoplay Tells whether we attempt to play when the download completes
     * @param autoplayIntent A pending intent sent to play the file once it
     *                       has been downloaded
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Skip downloads that are already queued
        if (isQueued(url)) return true;
        // Create initial notification for user
        final NotificationCompat.Builder builder = getNotificationBuilder();
        // The text starts empty; progress broadcasts later set it to the target file name.
        String text = "";
        builder.setContentText(text);
        // Built before any check, but used only if a download actually starts.
        Notification notification = builder.build();

        // First check if the file already exists in persistent storage
        if (cache != null && url != null && url.length() > 0) {
            // Unless overwriting, a url already marked cached is served from storage while its
            // file still exists. If the file is gone, the code falls through and downloads it
            // again.
            if (!overwrite && cache.isCached(url)) {
                String path = cache.getCachedPath(url);
                File file = new File(path);
                if (file.exists()) {
                    // Mark it as ready so the player knows about it
                    cache.setStatus(url, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI", url);
                    intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }

            // With caching disabled nothing is started and false is returned.
            if (CacheSettings.isCacheEnabled()) {
                // Raised only for a download that is started. It is lowered by the downloader and
                // updater receivers, and it is clamped at zero before the foreground notification
                // is dropped.
                activeDownloads++;
                // Each started download repeats this call with the same id, which keeps a single
                // notification that the progress updates replace.
                startForeground(R.id.audio_download_notification, notification);
                // Marked QUEUED before the downloader starts, so cancelDownload can cancel it
                // right away.
                cache.setStatus(url, CacheState.QUEUED);
                // Make the cache directory, if necessary
                File path = new File(cache.getDirectory());
                path.mkdirs();
                // The generated path is stored on the entry first, and the downloader gets it back
                // through getCachedPath, so the map and the downloaded file agree on the location.
                String to = cache.generatePath(url);
                cache.setPath(url, to);

                // Setup download intent for the service
                Intent download = new Intent(this, FileDownloader.class);
                download.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI", url);
                download.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TO_PATH", cache.getCachedPath(url));
                download.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.ACCEPT_HEADER", "audio/*");
                download.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY", autoplay);
                // Tags the download with the current cache file. The receiver compares the tag
                // with currentFilename, and a mismatch sends the result on to the updater for that
                // file.
                download.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                download.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) download.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The overwrite parameter only decides the existing-file check above; the
                // downloader is always sent false.
                download.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                download.putStringArrayListExtra("com.quavero.ringtonesipongebob.mp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(download);
                // Recorded after the start, so isQueued turns away repeat requests for this url
                // until a finish, cancel or error broadcast removes it.
                addPending(url);
                return true;
            }
        }
        // Reached when there is no map, the url is empty, or caching is disabled. No state has
        // changed at this point.
        return false;
    }


    public final boolean queueDownload(String url) {
        // A plain download: an existing cached file is kept, and there is no autoplay and no
        // pending intent.
        return download(url, false, false, null);
    }

    public final void cancelDownload(String url) {
        // Only entries still QUEUED or DOWNLOADING get a CANCEL request. The downloader's
        // CANCELLED broadcast, handled in FileDownloaderReceiver, then updates the entry and the
        // download count.
        if (cache != null && url != null && url.length() > 0) {
            CacheState state = cache.getStatus(url);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent cancel = new Intent("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancel.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI", url);
                cancel.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                cancel.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancel);
            }
        }
    }

    public final void requestLoad(String audioFilename)
    {
        // The not-found flag is stored in preferences, so a name the loader reported missing in
        // merge mode, or one already merged, is skipped on every later call, even after the app
        // restarts.
        if (audioFilename.length() > 0) {
            boolean notfound = false;
            if (audioFilename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (prefs != null) {
                    notfound = prefs.getBoolean("notfound_" + audioFilename, false);
                }
            }

            // Load the file to be merged into the current cache and deleted
            if (!notfound && !audioFilename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME", audioFilename);
                intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }


    /**
     * Deletes the cached file of the given url.
     *
     * @param audioUrl The url of the file to be removed
     */
    public final boolean deleteCached(String audioUrl) {
        // Returns false without doing anything when there is no map, no url, caching is off, or
        // the url is not cached. Otherwise it returns true, even though the file removal finishes
        // later.
        if (cache == null || audioUrl == null || audioUrl.length() <= 0 || !CacheSettings.isCacheEnabled() || !cache.isCached(audioUrl)) {
            return false;
        }
        // An empty stored path returns true with nothing changed.
        final String path = cache.getCachedPath(audioUrl);
        if (path != null && path.length() > 0) {
            final String fileUri = audioUrl;
            File file = new File(path);
            if (file.exists()) {
                // FileDeleteTask runs the deletion and reports through this callback. The entry is
                // reset and DELETED is broadcast only on success; otherwise an ERROR names the
                // path.
                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleted(boolean bSuccess) {
                        if (bSuccess) {
                            // Set as not cached, so no references to the
                            // deleted file are left behind
                            cache.setSaved(fileUri, false);
                            cache.setStatus(fileUri, CacheState.READY);

                            broadcastDeleted(fileUri, path);
                        }
                        else {
                            broadcastFileError(fileUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                });
                deleter.execute(path);
            }
            else {
                // A file that is already gone counts as deleted: the entry is reset the same way,
                // but nothing is broadcast.
                cache.setSaved(fileUri, false);
                cache.setStatus(fileUri, CacheState.READY);
            }
        }
        return true;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Both must be set before any receiver or helper can report back, since every broadcast
        // method uses the local manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Required for Android 8.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Low importance, and no badge, lights, vibration or lock-screen content, keep the
            // download notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Make sure there is a cache object to work with until the real one
        // is loaded
        if (cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(mapListener);
        // Attached here because statusListener is declared after cache and is still null when the
        // field initializer builds the map.
        cache.statusListener = statusListener;

        // Each receiver is created and registered once per instance, with a filter for its own
        // helper's actions. onDestroy unregisters them.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavero.ringtonesipongebob.mp3offline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starting empty means no save counts as running.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavero.ringtonesipongebob.mp3offline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.quavero.ringtonesipongebob.mp3offline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.quavero.ringtonesipongebob.mp3offline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }


    /**
     * Handles the loader's results. A MERGE_AND_DELETE result folds another file into the current
     * map, and a plain result finishes the load of the current file. The other outcomes clear
     * loadingFilename only when they name the file that is loading.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavero.ringtonesipongebob.mp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.quavero.ringtonesipongebob.mp3offline.extra.MERGE_AND_DELETE", false)) {
                        // Merge the current cache into the loaded one, then
                        // delete the loaded file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map is looked up in the registry by the loaded file's
                            // name; without it, the result is ignored.
                            AudioCacheMap cached = getCache(filename);
                            if (cached != null) {
                                if (cached != null) {
                                    cached.removalListener = mapListener;
                                    cached.statusListener = statusListener;
                                    // The current map is merged into the loaded map. The loaded
                                    // map then replaces the current one and is registered under
                                    // the current name, so the merged data is saved as the current
                                    // file.
                                    if (cached != cache && cache != null) {
                                        cached.mergeFrom(cache);
                                    }
                                    cache = cached;
                                    putCache(currentFilename, cache);
                                }

                                // The loaded file is deleted from the app's private files
                                // directory, which getFileStreamPath resolves the name against.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean bSuccess) {
                                            // Nothing to do once the file is gone
                                        }
                                    });

                                    deleter.execute(path);
                                }
                                // Recording the name keeps requestLoad from asking for this file
                                // again, even if the delete above fails.
                                markNotFound(AudioCacheService.this, filename);
                                // The loaded name is dropped from the registry, so only the
                                // current name points to the merged map. The new lastUpdateTime
                                // marks it dirty for the next save.
                                if (filename != null && filename.length() > 0 && cacheMaps != null) cacheMaps.remove(filename);
                                lastUpdateTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else {
                        // A plain load is applied only if its file is still current. A load for a
                        // name that was switched away from is dropped.
                        if (filename.equals(currentFilename)) {
                            // Makes the map now registered under this name current, and merges the
                            // placeholder held until now into it when the two differ, so changes
                            // made during the load are kept.
                            setCurrent(filename, true);
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            // Stamped so the merged result counts as changed and gets saved.
                            lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
                return;
            }
            if ("com.quavero.ringtonesipongebob.mp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
                return;
            }
            if ("com.quavero.ringtonesipongebob.mp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // Mark the file as not found, so we don't keep trying over and over
                String filename = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME");
                // In merge mode the missing file is flagged so requestLoad stops asking for it.
                // For a normal load, the error is reported only when it names the file that is
                // loading.
                if (intent.getBooleanExtra("com.quavero.ringtonesipongebob.mp3offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
                return;
            }
            if ("com.quavero.ringtonesipongebob.mp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                boolean merge = intent.getBooleanExtra("com.quavero.ringtonesipongebob.mp3offline.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME");
                // Errors from merge loads are ignored here. Because the file is not flagged, a
                // later requestLoad tries it again.
                if (!merge)
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the saver's results. Each outcome counts only when it names the file being saved; it
     * then clears savingFilename and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.quavero.ringtonesipongebob.mp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME");
                // Only the file we are saving marks the cache as non-dirty
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = savingStartTime;
                    // Listeners of this service get the result under its own AudioCache SAVED
                    // action.
                    Intent saved = new Intent();
                    saved.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(saved);
                    // Start loading the queued file, if any
                    savingFilename = "";
                    // A queued load starts only after the save has ended, whatever the outcome;
                    // CANCELLED and ERROR below follow the same step.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.quavero.ringtonesipongebob.mp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    // Start loading the queued file, if any
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }

            if ("com.quavero.ringtonesipongebob.mp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    // Start loading the queued file, if any
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the downloader's broadcasts. bFromCurrent is true when the download was tagged with
     * the current cache file; other downloads are still applied to the current map when it has an
     * entry for the url.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUDIO_CACHE_FILENAME");
            boolean bFromCurrent = filename != null && filename.equals(currentFilename);

            if ("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                String url = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI");
                // The url is added to pending again, in case this instance did not start it, so
                // repeat download requests are ignored while it runs.
                if (url != null && url.length() > 0 && (bFromCurrent || cache.hasItem(url))) {
                    String path = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TO_PATH");
                    cache.setStatus(url, CacheState.DOWNLOADING);
                    addPending(url);
                    broadcastDownloading(url, path);
                }
            }
            if ("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileUri = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (bFromCurrent || cache.hasItem(fileUri)) {
                        String path = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TO_PATH");
                        // Saved and DOWNLOADED are also set on the current map for a download
                        // tagged with another file, as long as this map has the url.
                        cache.setSaved(fileUri, true);
                        cache.setStatus(fileUri, CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY_INTENT");
                            // A pending intent that was cancelled is ignored, and playback is
                            // skipped.
                            if (autoplay != null) try { autoplay.send(); } catch (PendingIntent.CanceledException e) {}
                        }

                        // Worked out before the url leaves the pending set, because isQueued would
                        // be false afterwards.
                        boolean update = bFromCurrent || isQueued(fileUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fileUri, path);
                        if (update) {
                            // When the last counted download ends, a changed map is saved and the
                            // foreground notification is removed. Cancels and errors below end the
                            // same way.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded there by the updater
                    if (!bFromCurrent) {
                        String path = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TO_PATH");
                        // The empty statement skips the forward when the cache file, the url or
                        // the path is missing.
                        if (filename == null || filename.isEmpty() || fileUri == null || fileUri.isEmpty() || path == null || path.isEmpty());
                        else {
                            Intent set = new Intent("com.quavero.ringtonesipongebob.mp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All of the downloader's extras are copied, so the updater also gets
                            // AUTOPLAY and the pending intent along with KEY and PATH.
                            if (intent != null) set.putExtras(intent.getExtras());

                            set.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUDIO_CACHE_FILENAME", filename);
                            set.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.KEY", fileUri);
                            set.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, set);
                        }
                    }
                }
                return;
            }
            if ("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUri = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (bFromCurrent || cache.hasItem(fileUri))) {
                    // Byte counts default to 0 when missing and are cast to int for the progress
                    // bar; a total of 0 gives a max of 0.
                    long progress = intent.getLongExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TOTAL_BYTES", 0);

                    // Show only the file name of the target path
                    String path = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TO_PATH");
                    String name = "";
                    if (path != null) {
                        // Example: /cache/songs/theme.mp3 shows theme.mp3; a path with only
                        // backslashes, such as C:\a\b.mp3, shows b.mp3; a path with neither
                        // separator is shown whole.
                        int index = path.lastIndexOf('/');
                        if (index < 0) index = path.lastIndexOf('\\');
                        if (index >= 0) name = path.substring(index+1);
                        else name = path;
                    }
                    int current = (int)progress;
                    int max = (int)total;
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    builder.setContentText(name);
                    builder.setProgress(max, current, false);
                    final Notification notification = builder.build();
                    // Posting under the startForeground id updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }
            if ("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0 && (bFromCurrent || cache.hasItem(fileUri))) {
                    // A cancelled download stays in the map with state CANCELLED; only counted
                    // ones lower activeDownloads.
                    cache.setStatus(fileUri, CacheState.CANCELLED);

                    if (bFromCurrent || isQueued(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if ("com.quavero.ringtonesipongebob.mp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI");
                // The empty statement skips urls that are missing, or that neither belong to the
                // current file nor exist in the current map; && binds tighter than ||.
                if (fileUri == null || fileUri.length() <= 0 || !bFromCurrent && !cache.hasItem(fileUri));
                else {
                    cache.setStatus(fileUri, CacheState.ERROR);
                    String error = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.ERROR_MESSAGE");
                    // The downloader's message is passed on when there is one; otherwise a bare
                    // ERROR with no url is sent.
                    if (error != null && error.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.quavero.ringtonesipongebob.mp3offline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILE", fileUri);
                        errorIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.ERROR_MESSAGE", error);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        broadcastError();
                    }
                    if (bFromCurrent || isQueued(fileUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles the updater's results for downloads recorded in cache files other than the current
     * one. Only urls still pending change the count, while DOWNLOADED is broadcast for every saved
     * url.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavero.ringtonesipongebob.mp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PATH");
                    // This autoplay fires once the updater has stored the entry in the other cache
                    // file.
                    if (intent.getBooleanExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) try { autoplay.send(); } catch (PendingIntent.CanceledException e) {}
                    }
                    if (isQueued(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(url, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(url, path);
                }
                return;
            }
            if ("com.quavero.ringtonesipongebob.mp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileUri = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.KEY");
                if (fileUri != null && fileUri.length() > 0 && isQueued(fileUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
            if ("com.quavero.ringtonesipongebob.mp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileUri = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.KEY");
                if (fileUri != null && fileUri.length() > 0 && isQueued(fileUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                return;
            }
        }
    }


    //--------------------------------------------
    // The following methods handle the service cycle and are not commonly used directly
    //--------------------------------------------
    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get a ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind when clients bind again.
        return true;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onDestroy() {
        // Unregister the receivers that were registered
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after the receivers are gone and savingFilename has been cleared, so a changed map
        // is saved even if a save was already running. No receiver here sees its result.
        saveIfChanged();
        if (cache != null) {
            // Listeners are detached because the map can stay in the static registry after this
            // instance is gone.
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Dispatches on the intent action. START and SET_ITEM only make sure the service is
        // running.
        String action = intent.getAction();
        if (action.equals("com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME");
            // A missing FILENAME falls back to the current file. With neither, saveCache gets a
            // null or empty name, and startSaver ignores it.
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // ONLY_IF_CHANGED skips the save when isDirty is false.
            boolean ifChanged = intent.getBooleanExtra("com.quavero.ringtonesipongebob.mp3offline.extra.ONLY_IF_CHANGED", false);
            if (!ifChanged || isDirty()) {
                saveCache(filename);
            }
        } else if (action.equals("com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // Loads without merging; the LOADED result is applied only if this name is current by
            // then.
            startLoader(filename);
        } else if (action.equals("com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.quavero.ringtonesipongebob.mp3offline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped; outcomes reach callers only as broadcasts, and a
            // refused download sends none.
            download(url, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI");
            deleteCached(url);

        }
        // Not sticky: if the process is killed, the service is not restarted until something
        // starts it again.
        return START_NOT_STICKY;
    }
}
