/*
 * Runs playlist loading, expansion and saving as queued intents on an IntentService worker thread,
 * and reports results by local broadcast. Each action records a LoadStatus both in the status
 * field and in private shared preferences, so other components can poll it through the static
 * getStatus helpers without a service instance. A loaded or expanded playlist is published in the
 * static currentPlaylist before its success broadcast goes out, and EXPAND and SAVE work on
 * whatever list is held there. CANCEL is acted on in onStartCommand on the main thread, flagging
 * the loader and expander the worker is using.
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

public class Audio358156_PlaylistManager extends IntentService
{
    /**
     * Shared through the static accessors; replaced on the worker thread after a successful LOAD
     * or EXPAND, and read there by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because setStatus writes it on the worker thread and onDestroy reads it on the main
     * thread; broadcasts copy its name into their STATUS extra.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;
    /**
     * The loader and expander in use, replaced by each load, save and expand; volatile so
     * onStartCommand and onDestroy on the main thread see the current ones to cancel.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set by a CANCEL intent and never cleared, so any LOAD or EXPAND handled later by this same
     * service instance reports a cancellation.
     */
    private volatile boolean cancelRequested;

    public Audio358156_PlaylistManager()
    {
        super("Audio358156_PlaylistManager");
    }

    /**
     * This intent turns the age test off. A LOAD intent without the extra uses 24 hours.
     */
    static Intent createLoadIntent(final Context cx, final String playlistFileName)
    {
        Intent intent = new Intent("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.action.LOAD",
                                   null, cx, Audio358156_PlaylistManager.class);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME", playlistFileName);
        // Zero means:  do NOT do the age test
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Prefix shared by the action and broadcast names; the extra keys use a different prefix
     * without Audio358156.
     */
    public static String getActionPrefix()
    {
        return "com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.";
    }

    static LoadStatus getStatus(ContextWrapper cx)
    {
        LoadStatus stat = LoadStatus.UNKNOWN;

        // Reads the status persisted by setStatus. Without the key the result is UNKNOWN, and a
        // stored name must match a LoadStatus constant because valueOf rejects any other.
        SharedPreferences prefs = cx.getSharedPreferences("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager",
                                                          Context.MODE_PRIVATE);
        if ( (prefs != null) && prefs.contains("STATUS") )
            stat = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));

        return stat;
    }

    static boolean isExpanding(ContextWrapper cx)
    {
        LoadStatus stat = getStatus(cx);
        return (stat == LoadStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper cx)
    {
        LoadStatus stat = getStatus(cx);
        return ( (stat == LoadStatus.LOADING) || (stat == LoadStatus.EXPANDING) );
    }

    /**
     * This grouping covers an EXPAND with SAVE_AFTER_EXPANDING, whose status goes from EXPANDING
     * through EXPANDED to SAVING.
     */
    static boolean isSavingOrExpanding(ContextWrapper cx)
    {
        LoadStatus stat = getStatus(cx);
        return (stat == LoadStatus.SAVING) || (stat == LoadStatus.EXPANDING);
    }

    static void setCurrentPlaylist(final Playlist pl)
    {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created before any intent is handled, and used by every broadcast this service sends.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader still running is cancelled through its state field unless the status is SAVING,
        // so a save in progress at destruction is left to finish; the expander is cancelled
        // whatever the status.
        if ( (status != LoadStatus.SAVING) && (playlistLoader != null) &&
             ( playlistLoader.isLoading() || playlistLoader.isPending() ) )
        {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if ( (playlistExpander != null) &&
             ( playlistExpander.isPending() || playlistExpander.isExpanding() ) )
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so CANCEL reaches the loader or
        // expander while the worker is still busy in onHandleIntent. The CANCEL intent still goes
        // to super and later reaches onHandleIntent, where it does nothing.
        if ( (intent != null) &&
             ( "com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) )
        {
            cancelRequested = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping leads to onDestroy, which repeats the cancellation for anything still
            // pending or running.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ( "com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.action.LOAD".equals(action) )
            {
                // LOADING is set first; loadPlaylist then moves it to FRESH, STALE, NOT_FOUND or
                // ERROR_LOADING.
                setStatus(LoadStatus.LOADING);

                String fileName = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME");
                long maxAge = intent.getLongExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                  DateUtils.DAY_IN_MILLIS);
                if ( (fileName != null) && !("".equals(fileName)) )
                {
                    Playlist pl = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked before the result, so a playlist that finished
                    // loading is still discarded, and CANCELLED_LOADING is reported, if a cancel
                    // arrived meanwhile.
                    if (cancelRequested || ( (playlistLoader != null) && playlistLoader.isCancelled() ) ||
                                           ( (playlistExpander != null) && playlistExpander.isCancelled() ) )
                    {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (pl != null)
                    {
                        // Playlist was loaded
                        if (pl != null)
                        {
                            // Update the global playlist instance object
                            Intent loadIntent = new Intent();
                            loadIntent.setAction("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers of PLAYLIST_LOADED get the new
                            // list from getCurrentPlaylist; the status stays FRESH as set by
                            // loadPlaylist.
                            currentPlaylist = pl;
                            loadIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME", fileName);
                            loadIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            localBroadcastManager.sendBroadcast(loadIntent);
                        }
                    }
                    else
                    {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent loadIntent = new Intent();
                        loadIntent.setAction("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.STATUS", status.name());
                        loadIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME", fileName);
                        localBroadcastManager.sendBroadcast(loadIntent);
                    }
                }
                else
                {
                    // A null or empty file name is rejected without creating a loader;
                    // broadcastError leaves a null name out of the extras.
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            }
            else if ( "com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.action.EXPAND".equals(action) )
            {
                setStatus(LoadStatus.EXPANDING);

                // Copied once, so the whole expansion works on one list even if the static field
                // is replaced meanwhile.
                Playlist currList = currentPlaylist;
                if (currList != null)
                {
                    Playlist pl = null;
                    String playListId = currList.id;
                    // Each of the four ids must name a string-array resource; the 0 default names
                    // none, and getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILES_RES_ID",
                                                        0);
                    int titlesResId = intent.getIntExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.TITLES_RES_ID",
                                                         0);
                    int descsResId = intent.getIntExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                                        0);
                    int typesResId = intent.getIntExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                                        0);
                    String fileName = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME");
                    // Saving is off for an empty name; a null name still reads the flag, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) ?
                                intent.getBooleanExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    // A cancel received before expansion starts ends the action here with
                    // CANCELLED_EXPANDING.
                    if (cancelRequested)
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currList.id);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            playlistExpander = new Playlist.PlaylistExpander(currList.id, currList.folder);
                            if (playlistExpander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] types = res.getStringArray(typesResId);
                                // The expander gets the current list's source arrays before expand
                                // receives the four resource arrays, and build produces the new
                                // list.
                                playlistExpander.files = currList.sourceFiles;
                                playlistExpander.descriptions = currList.sourceDescriptions;
                                playlistExpander.titles = currList.sourceTitles;
                                playlistExpander.types = currList.sourceTypes;
                                pl = playlistExpander.expand(files, titles, descs, types).build();
                            }
                        }
                    }

                    // The expander's own cancel flag is checked before the result, so a list built
                    // before the cancel arrived is dropped.
                    if ( (playlistExpander != null) && playlistExpander.isCancelled() )
                    {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playListId);
                    }
                    else if (pl != null)
                    {
                        setStatus(LoadStatus.EXPANDED);

                        // Receives the expanded list; currentPlaylist is replaced just below.
                        AudioService.notifyPlaylistExpanded(pl);

                        // Playlist was expanded, notify UI
                        if (pl != null)
                        {
                            // Update the global playlist instance object
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, as on LOAD, and after AudioService
                            // has been told.
                            currentPlaylist = pl;
                            expandedIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            localBroadcastManager.sendBroadcast(expandedIntent);
                        }

                        // Save the expanded playlist if requested
                        if (saveAfterExpanding)
                            savePlaylist(pl, fileName);
                    }
                    else
                    {
                        // Reached when resources were unavailable or build returned null.
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError(null, playListId);
                    }
                }
                else
                {
                    // There is no current list to expand, so the error broadcast carries neither a
                    // file name nor an id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ( "com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.action.SAVE".equals(action) )
            {
                setStatus(LoadStatus.SAVING);

                String saveName = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME");
                // Saves whatever list is current; when none has been set yet, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, saveName);
            }
            else if ( "com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.action.CANCEL".equals(action) )
            {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Loads the named file with a new loader and returns the built playlist only when it is fresh
     * enough, setting the status for each outcome it handles. When the loader reports cancellation
     * or an error, no status is set here and null is returned.
     */
    private Playlist loadPlaylist(final String listFileName, long maxAgeMillis)
    {
        Playlist loadedPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null)
        {
            try
            {
                // The time is taken before loading, so the file's age is measured from when the
                // request started.
                long loadTime = System.currentTimeMillis();
                playlistLoader.load(this, listFileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isError())
                {
                    // Age of the saved data: with the one-day default, a file stamped 10 hours
                    // earlier has lifetime 36,000,000 ms and is FRESH, and one stamped 30 hours
                    // earlier is STALE. A negative lifetime, from a stamp later than loadTime,
                    // also counts as STALE unless maxAgeMillis is zero or negative.
                    long lifetime = loadTime - playlistLoader.loadedAtMillis;

                    // Zero means:  do NOT do the age test. Honor maximum age if it is specified.
                    if ( (maxAgeMillis <= 0L) || ( (lifetime >= 0L) && (lifetime <= maxAgeMillis) ) )
                    {
                        // AudioService is notified here, before onHandleIntent publishes the list
                        // in currentPlaylist.
                        loadedPlaylist = playlistLoader.build(this);
                        setStatus(LoadStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(loadedPlaylist);
                    }
                    else
                        setStatus(LoadStatus.STALE);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is caught ahead of IOException because it is a subclass,
                // so a missing file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    /**
     * Writes the list to the named file through a loader that wraps it, then sets SAVED and
     * broadcasts PLAYLIST_SAVED. A null list, a null or empty name, or an IOException gives
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist list, final String listFileName)
    {
        if ( (list != null) && (listFileName != null) && !("".equals(listFileName)) )
        {
            setStatus(LoadStatus.SAVING);

            // This replaces the load's loader in playlistLoader; because the status is SAVING,
            // onDestroy leaves it running.
            playlistLoader = new Playlist.PlaylistLoader(list);
            if (playlistLoader != null)
            {
                try
                {
                    playlistLoader.save(this, listFileName);
                    setStatus(LoadStatus.SAVED);

                    // Let the UI know the playlist has been saved
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME", listFileName);
                    localBroadcastManager.sendBroadcast(savedIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();

                    setStatus(LoadStatus.ERROR_SAVING);
                    broadcastError(listFileName, null);
                }
            }
        }
        else
        {
            setStatus(LoadStatus.ERROR_SAVING);
            broadcastError(listFileName, null);
        }
    }

    /**
     * Keeps the status in memory for broadcasts and onDestroy, and in preferences for the static
     * getters. commit() writes before returning, so the stored value is current before any
     * broadcast sent after this call.
     */
    private void setStatus(LoadStatus stat)
    {
        status = stat;

        // Save the current status in preferences
        SharedPreferences prefs = getSharedPreferences("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager",
                                                       Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("STATUS", stat.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra is the current status, so callers set it first; a null file name or id is
     * left out of the intent rather than sent as null.
     */
    private void broadcastError(final String fileName, final String playListId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null)
            errorIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME", fileName);

        if (playListId != null)
            errorIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.PLAYLIST_ID", playListId);

        localBroadcastManager.sendBroadcast(errorIntent);
    }
}
