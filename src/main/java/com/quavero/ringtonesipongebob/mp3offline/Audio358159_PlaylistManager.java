/*
 * Runs playlist work that arrives as intents. A load reads a playlist file and checks its age, an
 * expand builds a new playlist from the loaded one plus string-array resources, and a save writes
 * the current playlist to a file. Intents are handled one at a time on the IntentService worker
 * thread, while a cancel acts at once in onStartCommand on the main thread through volatile
 * fields. The result of a load or expand is kept in the static sharedPlaylist, so an expand or
 * save only has something to work on after a successful load. Each step records a LoadStatus in a
 * field and in shared preferences, where the static status queries read it, and ends with a local
 * broadcast.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audio358159_PlaylistManager extends IntentService {
    /**
     * The prefix ends in a dot, so every action and broadcast name below is the prefix plus a
     * suffix; with the dot removed, it also names the shared preferences file used by setStatus
     * and getStatus.
     */
    public static String getActionPrefix() {
        return "com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.";
    }

    /**
     * ACTION_CANCEL is acted on in onStartCommand rather than in onHandleIntent.
     */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Sent only through LocalBroadcastManager, so only receivers registered with it in this
     * process get them.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";
    public static final String PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    public static final String PARAM_FILENAME = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME";
    public static final String PARAM_STATUS = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.STATUS";
    public static final String PARAM_MAX_AGE_MILLISECS = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String PARAM_PLAYLIST_ID = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Ids of string-array resources read by an expand; an absent extra yields 0, which
     * Resources.getStringArray rejects by throwing, so a caller must supply all four.
     */
    public static final String PARAM_FILES_RES_ID = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILES_RES_ID";
    public static final String PARAM_TITLES_RES_ID = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String PARAM_DESCRIPTIONS_RES_ID = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String PARAM_TRACK_TYPES_RES_ID = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String PARAM_SAVE_AFTER_EXPANDING = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 hours.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Static, so it outlives a single service instance; it holds the playlist from the last
     * successful load or expand and is read by expand and save.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and use these while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a cancel and never cleared, so every later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast send
     * its name, so setStatus must run before them.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audio358159_PlaylistManager() {
        super("Audio358159_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast below can use this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancels a load or an expansion that is pending or in progress; while status is SAVING,
        // the loader is writing a file and is left alone.
        if (status != LoadStatus.SAVING && loader != null && (loader.isLoading() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isExpanding() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch sets a starting status, does its work, and ends with a success broadcast or with
     * broadcastError carrying the final status; a null intent or an unknown action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                final long maxAgeMillisecs = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // A missing or empty filename fails with ERROR_LOADING before any loader is
                // created.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns null on cancellation, a loader error, a missing file or an expired
                // playlist.
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // A cancel can arrive while loadPlaylist runs, so the flags are checked again
                // here; the result is CANCELLED_LOADING even if a playlist was built.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so a receiver calling getCurrentPlaylist sees
                    // the new playlist.
                    sharedPlaylist = playlist;
                    statusIntent.putExtra(PARAM_FILENAME, filename);
                    statusIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                } else {
                    // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(PARAM_STATUS, status.name());
                    statusIntent.putExtra(PARAM_FILENAME, filename);
                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                // Read once into a local, so the whole expansion works on one playlist even if
                // setCurrentPlaylist replaces the static field meanwhile.
                Playlist sourcePlaylist = sharedPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Kept so the error broadcasts after expansion can name the playlist that was
                // being expanded.
                String sourcePlaylistId = sourcePlaylist.id;

                int filesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(PARAM_FILENAME);
                // An empty filename turns saving off; a null one passes this test, and
                // savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);

                if (cancelRequested) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expanding, so onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.folder);

                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expander starts from the source lists of the loaded
                                // playlist, and the four resource arrays read above are passed to
                                // expand.
                                expander.files = sourcePlaylist.sourceFiles;
                                expander.descriptions = sourcePlaylist.sourceDescriptions;
                                expander.titles = sourcePlaylist.sourceTitles;
                                expander.types = sourcePlaylist.sourceTypes;

                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }

                        }
                    }
                }

                // Checked after expand returns, because a cancel from onStartCommand can
                // arrive while it runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(LoadStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(LoadStatus.EXPANDED);
                    // The listener receives the expanded playlist, before sharedPlaylist is
                    // replaced with it.
                    AudioService.notifyPlaylistExpanded(expandedPlaylist);

                    Intent statusIntent = new Intent();
                    statusIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, as with a load, so receivers find the
                    // expanded playlist through getCurrentPlaylist.
                    sharedPlaylist = expandedPlaylist;
                    statusIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(statusIntent);
                } else {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, sourcePlaylistId);
                    return;
                }

                // Reached only after a successful expansion, so the save runs on a non-null
                // playlist and sends its own broadcast after the expanded one.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // Saves whatever the last load or expand left in sharedPlaylist; with nothing
                // there, savePlaylist reports ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return sharedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so this load accepts a playlist file
     * of any age; without the extra, the one-day default would apply.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio358159_PlaylistManager.class);
        loadIntent.putExtra(PARAM_FILENAME, filename);
        loadIntent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the status last committed by setStatus, so it works from any ContextWrapper, even with
     * the service stopped; it returns UNKNOWN when no status was stored.
     */
    static LoadStatus getStatus(ContextWrapper contextWrapper) {
        LoadStatus result = LoadStatus.UNKNOWN;

        // The file name is the action prefix without its trailing dot, the same name that
        // setStatus writes to.
        final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name is no longer a constant
            // of LoadStatus.
            result = LoadStatus.valueOf(sharedPrefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        LoadStatus status = getStatus(contextWrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    /**
     * Saves only with a playlist and a non-empty filename; otherwise, or when loader.save throws
     * IOException, control falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);

            // The save loader replaces the field, so a cancel from onStartCommand targets it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(LoadStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(PARAM_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }

        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Builds and returns a playlist only if the loader reports neither cancellation nor error and
     * the file passes the age check; it leaves FRESH, STALE, NOT_FOUND or ERROR_LOADING, or
     * LOADING when the loader reports cancellation or an error.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before load, so the age is measured from when this request began.
                final long loadPlaylistStartedAtMillisecs = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.isError()) {
                    // Loading did not complete; the caller reports the status
                    return result;
                }

                boolean checkAge = maxAgeMillisecs > 0;
                if (checkAge) {
                    // Check if the playlist file is not too old to be used

                    final long loadedHowManyMillisecsAgo = loadPlaylistStartedAtMillisecs - loader.loadedAtMillis;
                    // With the one-day default, loadedAtMillis 1,000 and a start at 5,000 give an
                    // age of 4,000 ms, which passes; a loadedAtMillis after the start gives a
                    // negative age, which also counts as stale.
                    if (loadedHowManyMillisecsAgo < 0 || loadedHowManyMillisecsAgo > maxAgeMillisecs) {
                        // The playlist has expired

                        setStatus(LoadStatus.STALE);
                        return result;
                    }
                }

                result = loader.build(this);

                setStatus(LoadStatus.FRESH);

                // AudioService hears of the new playlist before onHandleIntent stores it in
                // sharedPlaylist and broadcasts.
                AudioService.notifyPlaylistLoaded(result);
            } catch (FileNotFoundException exc) {
                // FileNotFoundException extends IOException, so it is caught first to tell
                // NOT_FOUND apart from other read errors.
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException exc) {
                exc.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * commit writes synchronously, so getStatus called after this returns sees the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        final SharedPreferences sharedPrefs = this.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(ERROR_BROADCAST);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(PARAM_STATUS, status.name());

        if (filename != null) {
            statusIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work that
     * onHandleIntent is already doing on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // stopSelf with no start id stops the service even with intents still queued;
                // onDestroy then repeats the cancellation of the loader and expander.
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on to be queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
