/*
 * Runs playlist loading, expansion and saving one request at a time on a background worker thread,
 * and reports each outcome through local broadcasts and a status name stored in private shared
 * preferences. A load reads a file through Playlist.PlaylistLoader, rejects results older than an
 * allowed age, and makes the result the static current playlist. An expand takes that current
 * playlist, adds entries from four string-array resources through Playlist.PlaylistExpander, and
 * can go straight on to a save. A save writes the current playlist to a file. Cancel requests are
 * caught on the main thread in onStartCommand, so they reach the live loader or expander while
 * another request is still running, and static helpers let other components build a load intent
 * and read the stored status.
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

public class Audio358158_PlaylistManager extends IntentService
{
    /**
     * Preferences file holding one key, "STATUS", which setStatus writes and readStatus reads, so
     * other components can see progress without binding to the service.
     */
    private static final String PREFS_NAME = "com.quavero.ringtonesipongebob.mp3offline.Audio358158.PlaylistManager";

    /**
     * Base for both request actions and result broadcast actions; getActionPrefix exposes it to
     * callers.
     */
    private static final String ACTION_PREFIX = "com.quavero.ringtonesipongebob.mp3offline.Audio358158.PlaylistManager.";

    /**
     * 24 hours. Used when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_STALE_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX, so a receiver must use these
     * constants rather than building keys from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String ACTION_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
     * nothing here clears it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The most recent loader and expander, kept in fields so that onStartCommand and onDestroy can
     * cancel them from the main thread while the worker is using them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the value stored in preferences; broadcastError and the not-loaded broadcast send
     * its name, so it must be set before they run.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Static so the playlist outlives one service instance: a load sets it, a later expand reads
     * and replaces it, and a save writes it out.
     */
    private static Playlist currentPlaylist;

    public Audio358158_PlaylistManager()
    {
        super("Audio358158_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish so the file is not cut off mid-write, while loads
        // and expansions are cancelled.
        if (status != LoadStatus.SAVING)
        {
            if (loader != null
                &&
                (loader.isLoading() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }

        if (expander != null && (expander.isExpanding() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Each request is handled in turn on the single worker thread, so a load, expand and save
        // queued in that order run strictly one after another.
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                handleActionLoad(intent);
            }
            else if (ACTION_EXPAND.equals(action))
            {
                handleActionExpand(intent);
            }
            else if (ACTION_SAVE.equals(action))
            {
                handleActionSave(intent);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent joins the queue, so cancelling
        // takes effect at once instead of waiting behind the request being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;

            if (loader != null)
            {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }

            if (expander != null)
            {
                expander.cancel();
            }

            stopSelf();
        }

        // The cancel intent is still passed on and queued, and it reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    private void handleActionExpand(Intent intent)
    {
        // Stored first so that isExpanding and isLoadingOrExpanding report true for the whole
        // expansion.
        setStatus(LoadStatus.EXPANDING);

        boolean saveAfterExpanding = false;

        String playlistId = null;

        int trackTypesResId = 0;

        int titlesResId = 0;

        int descriptionsResId = 0;

        int filesResId = 0;

        Playlist playlist = null;

        Resources res = null;

        String filename = null;

        // This local hides the static field of the same name; it is read once, so a load finishing
        // meanwhile cannot change the playlist this expansion uses.
        Playlist currentPlaylist = getCurrentPlaylist();

        if (currentPlaylist != null)
        {
            playlistId = currentPlaylist.id;

            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            filename = intent.getStringExtra(EXTRA_FILENAME);

            // A null filename passes this test because "".equals(null) is false; savePlaylist then
            // rejects it and reports ERROR_SAVING, whereas "" turns the chained save off whatever
            // the flag says.
            saveAfterExpanding = (!"".equals(filename)
                    &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

            // Checked before any resources are read, so a cancel that is already pending skips the
            // whole expansion.
            if (cancelled)
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist != null)
            {
                res = getResources();

                if (res != null)
                {
                    expander =
                            new Playlist.PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.folder);
                    if (expander != null)
                    {
                        String[] files = res.getStringArray(filesResId);

                        String[] titles = res.getStringArray(titlesResId);

                        String[] descriptions = res.getStringArray(descriptionsResId);

                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // The expander starts from the current playlist's contents, and
                        // expand adds the resource entries on top of them.
                        expander.files = currentPlaylist.sourceFiles;
                        expander.descriptions = currentPlaylist.sourceDescriptions;
                        expander.titles = currentPlaylist.sourceTitles;
                        expander.types = currentPlaylist.sourceTypes;

                        // build produces a new Playlist from the expander's lists, leaving
                        // currentPlaylist unchanged until setCurrentPlaylist below.
                        playlist =
                                expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                    }
                }
            }

            // Checked after expand returns, so a cancel that arrives mid-expansion throws away the
            // built playlist and sends an error carrying the playlist id instead.
            if (expander != null && expander.isCancelled())
            {
                setStatus(LoadStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            }
            else
            {
                if (playlist != null)
                {
                    setStatus(LoadStatus.EXPANDED);

                    AudioService.notifyPlaylistExpanded(playlist);

                    if (playlist != null)
                    {
                        Intent notifyIntent = new Intent();
                        notifyIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Replaced before the broadcast so that receivers calling
                        // getCurrentPlaylist see the expanded playlist.
                        setCurrentPlaylist(playlist);

                        notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(notifyIntent);
                    }

                    // Runs on the same worker thread, so the status moves EXPANDED, then SAVING,
                    // then SAVED or ERROR_SAVING before the next queued request starts.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, filename);
                    }
                }
                else
                {
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        }
        else
        {
            // With no current playlist there is nothing to expand, so the error carries neither a
            // filename nor a playlist id.
            setStatus(LoadStatus.ERROR_EXPANDING);
            broadcastError(null, null);
        }
    }

    private void handleActionSave(Intent intent)
    {
        String filename;

        setStatus(LoadStatus.SAVING);

        filename = intent.getStringExtra(EXTRA_FILENAME);

        // If no playlist has been loaded or expanded, savePlaylist gets null and reports
        // ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), filename);
    }

    private void handleActionLoad(Intent intent)
    {
        Playlist loadedPlaylist;

        setStatus(LoadStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);

        // A missing extra gives a one-day limit, while createLoadIntent always passes 0, which
        // turns the age check in loadPlaylist off.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_STALE_AGE_MILLIS);

        if (filename == null || "".equals(filename))
        {
            setStatus(LoadStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
        }

        loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

        // The expander field keeps its value after an expansion ends, so a cancelled expander from
        // an earlier expand request also makes this load report CANCELLED_LOADING.
        if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
        {
            setStatus(LoadStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
        }
        else
        {
            if (loadedPlaylist != null)
            {
                Intent loadedIntent;
                if (loadedPlaylist != null)
                {
                    loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before broadcasting so receivers that react to the broadcast find the
                    // new playlist already current.
                    setCurrentPlaylist(loadedPlaylist);

                    loadedIntent.putExtra(EXTRA_FILENAME, filename);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                    broadcaster.sendBroadcast(loadedIntent);
                }
            }
            else
            {
                // The status tells receivers the reason: STALE, NOT_FOUND or ERROR_LOADING, or
                // LOADING when the loader ended in error without throwing, because loadPlaylist
                // leaves the status unchanged in that case.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(notLoadedIntent);
            }
        }
    }

    /**
     * Returns null when the file is missing, unreadable or stale, or when the loader ends
     * cancelled or in error. Only a fresh result is cached in AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist loadedPlaylist;
        loader = new Playlist.PlaylistLoader();
        loadedPlaylist = null;
        if (loader != null)
        {
            try
            {
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled()
                        &&
                    !loader.isError())
                {
                    long ageMillis = now - loader.loadedAtMillis;

                    // Example: with maxAgeMillis 86,400,000 and loadedAtMillis two days before
                    // now, ageMillis is 172,800,000, which is more than the limit, so the result
                    // is STALE; a negative age (a timestamp after now) is also stale; a limit of 0
                    // or less accepts any age.
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis))
                    {
                        setStatus(LoadStatus.STALE);
                        loadedPlaylist = null;
                    }
                    else
                    {
                        loadedPlaylist = loader.build(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(loadedPlaylist);
                    }
                }
            }
            catch (FileNotFoundException fne)
            {
                // Caught before IOException because FileNotFoundException is a subclass of it and
                // would otherwise be reported as ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);

            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);

            }
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(LoadStatus.SAVING);

            // Replacing the loader field points onStartCommand's cancel at this saving loader, but
            // onDestroy leaves it running because the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);

                setStatus(LoadStatus.SAVED);

                Intent savedIntent = new Intent();
                savedIntent.setAction(ACTION_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                savedIntent.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(savedIntent);

                return;
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();;
            }
        }

        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);

    }

    /**
     * Updates both the field and preferences; commit writes synchronously, so readStatus in
     * another component sees the new value as soon as this returns.
     */
    private void setStatus(LoadStatus status)
    {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null)
        {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * LoadStatus.valueOf throws IllegalArgumentException if the stored text is not the name of a
     * constant; with no stored key the result is UNKNOWN.
     */
    static LoadStatus readStatus(ContextWrapper context)
    {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (settings != null)
        {
            if (settings.contains("STATUS"))
            {
                String statusStr = settings.getString("STATUS", LoadStatus.UNKNOWN.name());
                loadStatus = LoadStatus.valueOf(statusStr);
            }
        }

        return loadStatus;
    }

    /**
     * LOADING and EXPANDING give true; every other stored status, including UNKNOWN, gives false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);
        switch (status)
        {
            case LOADING:
            case EXPANDING:

                return true;
        }

        return false;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        LoadStatus status = readStatus(context);
        switch (status)
        {
            case EXPANDING:
                return true;
        }

        return false;
    }

    /**
     * A max age of 0L turns the staleness check off, so a load built here accepts the file however
     * old its timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent =
                new Intent(ACTION_LOAD, null, context, Audio358158_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        boolean result = false;
        LoadStatus status = readStatus(context);

        switch (status)
        {
            case SAVING:
            case EXPANDING:
                result = true;
        }

        return result;
    }

    /**
     * Written from the worker thread and read from any thread without synchronization, so callers
     * may briefly see the previous playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
}
