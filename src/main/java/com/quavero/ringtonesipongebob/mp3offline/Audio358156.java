package com.quavero.ringtonesipongebob.mp3offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio358156
extends AndromoActivity
implements View.OnClickListener,
PlaylistAdapter.OnRowClickListener,
PlaylistAdapter.OnRowContextListener{
    private static boolean debugEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    /**
     * Swatch colour delivered by onToolbarSwatchReady; it becomes the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text written into the track title label by setTrackTitleText. It is saved in the
     * instance state, restored in onCreate, and compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    /**
     * Set when serviceConnection connects and cleared in onDestroy. It stays null until the first
     * bind completes, so the controls and menu handlers test it before sending any command.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects. While it is null, the cache actions in the context menu
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background pass that reconciles cache records with files on disk; onStop cancels it and
     * drops the reference.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated anew each time onCreateDialog builds dialog 2. onPrepareDialog fills its sections
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. It is saved only while the dialog is
     * showing and reset to 0 whenever new texts are loaded.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo texts feed the info dialog; a null or empty text hides that section together
     * with its heading and divider line.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null means a fetch is under way; it is parcelled into
     * the saved state so onCreate can tell that a lookup was running.
     */
    AudioItem pendingTrackItem;
    /**
     * Background task currently fetching track info. Cancelling the progress dialog or destroying
     * the activity cancels it.
     */
    TrackInfoTask currentTask;
    /**
     * Address of the stream whose last lookup failed. Marked volatile so a write from a lookup
     * callback on another thread is seen by the UI thread; isNewBadHtml compares against it to
     * skip a repeat lookup.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need the playlist manager to load or expand them rather than
     * being read directly. It decides whether onStop saves the list and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first point that has both a playlist and a bound service starts track 0, then
     * clears it.
     */
    private boolean needsAutoPlay;
    /**
     * Set when a configuration change retains state and cleared again in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action of the options menu, or null before the menu exists or when the action
     * was removed. startRefreshAnimation only records a pending start while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * True while a refresh animation is wanted but could not be shown yet because the menu item
     * did not exist; onCreateOptionsMenu then starts it.
     */
    private boolean refreshAnimating;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should display its texts; OK and cancel on that dialog set it
     * back to false.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist, null until it is built from resources or delivered by the playlist
     * manager.
     */
    private Playlist playlist;
    private CacheEventListener pendingAction;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate asks DefaultTitles for a style; the style picks the default title used in
     * share text when no track text exists.
     */
    int styleId = -1;
    /**
     * -1 in both pending fields means no set-as-sound request is waiting.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Start value of both colours, replaced by applyTheme when a swatch or a toolbar theme colour
     * is found. Accent colours the play controls and time labels; tint colours the shuffle and
     * repeat indicators in their off state.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBound turns true only when the connection is made, while serviceBindRequested turns
     * true as soon as bindService is called. Checking both keeps onStart and playTrack from
     * binding twice, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * These switches gate both which context menu rows are added and whether the matching handler
     * acts; shareInMenu also decides whether the toolbar shows the share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;
    /**
     * Phase of the blinking time label: the next blink tick shows the label when true and hides it
     * when false.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread; the track info callbacks use it
     * to run dialog and toast work there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Row to start playing, read from the launching intent's AutoPlayTrack extra; -1 means none.
     * It is consumed once, by whichever of the service connection or refreshPlaylistView first has
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    /**
     * Keys written into the activity's own preferences by savePlaybackPosition;
     * refreshPlaylistView reads the list index back to restore the scroll position.
     */
    private static final String EXTRA_LIST_INDEX = "listIndex";
    private static final String EXTRA_PLAYER_STATE = "playerState";
    private static final String EXTRA_CURRENT_TRACK = "currentTrack";
    /**
     * Name of the shared preferences file that getPrefs opens; the shuffle and repeat modes are
     * stored there under the two keys that follow.
     */
    private static final String ACTIVITY_ID = "com.quavero.ringtonesipongebob.mp3offline.AudioActivity";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Bundle keys for the instance state written in onSaveInstanceState and read back in onCreate.
     */
    private static final String META_BAD_HTML = "LastBad7Html";
    private static final String META_PARCEL_ITEM = "GettingTrackInfo";
    private static final String META_SHOWING = "ShowingTrackInfo";
    private static final String META_SCROLL_Y = "TrackInfoScrollY";
    private static final String META_TITLE = "TrackInfoTitle";
    private static final String META_ALBUM = "TrackInfoAlbum";
    private static final String META_ARTIST = "TrackInfoArtist";
    private static final String META_YEAR = "TrackInfoYear";
    private static final String META_SHOUTCAST = "TrackInfoShoutcast";
    private static final String META_DESCRIPTION = "TrackInfoDescription";
    private static final String META_STATUS_TEXT = "StatusText";
    private static final String META_REFRESH_ANIM = "StartProgressWhenActionReady";
    private static final String META_REFRESH_ACTION = "NeedRefreshAction";
    private static final String META_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Connection to AudioService. On connect it stores the service, refreshes the seek bar,
     * reconciles the playlist with the one the service already holds, and runs any pending
     * auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes a reference to the service object itself, so calls go straight to
            // it rather than through intents.
            Audio358156.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio358156.this.serviceBound = true;
            // The seek bar could not show progress before a service existed, so it is refreshed as
            // soon as one arrives.
            Audio358156.this.updateSeekBar();
            Audio358156.isSeekBarPending();
            // A service already paused on connect makes the time label blink at once, as a Paused
            // broadcast would.
            if (Audio358156.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                Audio358156.this.startBlinker();
            }
            // If the service already holds a non-empty list, it is adopted only when it is this
            // same playlist, so rows show the service's live state; a different list the service
            // is playing is left untouched. If the service has none or an empty one, this screen's
            // list is handed to it.
            if (Audio358156.this.playlist != null && Audio358156.this.audioService != null) {
                Playlist servicePlaylist = Audio358156.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio358156.this.playlist.isSameAs(servicePlaylist)) {
                        Audio358156.this.playlist = servicePlaylist;
                        Audio358156.this.audioService.startIndex = 0;
                        // requestCacheSync returns false, so play-on-start is switched off and
                        // handing over the list does not start playback by itself.
                        Audio358156.this.audioService.setPlayOnStart(Audio358156.requestCacheSync());
                        Audio358156.requestCacheSync();
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio358156.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Audio358156.this.audioService.setPlaylist(Audio358156.this.playlist);
                    Audio358156.this.audioService.startIndex = 0;
                    Audio358156.this.audioService.setPlayOnStart(Audio358156.requestCacheSync());
                }
                Audio358156.requestCacheSync();
                // Auto-play runs in whichever of this callback or refreshPlaylistView first sees
                // both a playlist and a service. Both flags are cleared so it happens once. An
                // explicit AutoPlayTrack index wins over plain auto-play from track 0. As there, it
                // never interrupts playback: it starts only if the service is stopped, or is paused
                // on a different list.
                boolean idle = Audio358156.this.audioService.isStopped() || Audio358156.this.audioService.isPaused() && !Audio358156.this.playlist.isSameAs(Audio358156.this.audioService.getPlaylist());
                if (Audio358156.this.autoPlayTrack >= 0) {
                    if (idle) Audio358156.this.playTrack(Audio358156.this.autoPlayTrack);
                    Audio358156.this.autoPlayTrack = -1;
                    Audio358156.this.needsAutoPlay = false;
                } else if (Audio358156.this.needsAutoPlay) {
                    if (idle) Audio358156.this.playTrack(0);
                    Audio358156.this.needsAutoPlay = false;
                }
            }
            // Indicators are drawn from the saved preferences, which the service connection does
            // not change.
            Audio358156.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; the service reference stays set until onDestroy.
            Audio358156.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service switches to the shared cache file and is asked to load
            // this screen's own cache file.
            Audio358156.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio358156.this.cacheBound = true;
            Audio358156.this.audioCacheService.switchCache("audio_cache.dat");
            Audio358156.this.audioCacheService.requestLoad("Audio358156_cache.dat");
            Audio358156.requestCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Audio358156.this.cacheBound = false;
            // Any action waiting on the cache service is dropped, since the service it needed is
            // gone.
            Audio358156.this.pendingAction = null;
            Audio358156.requestCacheSync();
        }
    };
    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick sets the visibility from blinkOn and then flips it, so successive ticks
            // alternate between shown and hidden.
            if (Audio358156.this.currentTimeView != null) {
                Audio358156.this.currentTimeView.setVisibility(Audio358156.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio358156.this.blinkOn = !Audio358156.this.blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while a track plays. It reschedules itself only while
     * isPlaying is true, so it stops by itself on pause or stop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio358156.this.audioService != null) {
                if (Audio358156.this.seekBar != null) {
                    int position = Audio358156.this.audioService.getPosition();
                    // A position of -1 means the service has none, and the label then reads 0:00.
                    if (position != -1) {
                        Audio358156.this.seekBar.setProgress(position);
                        Audio358156.this.setCurrentTimeText(Audio358156.formatTime(position));
                    } else {
                        Audio358156.this.seekBar.setProgress(position);
                        Audio358156.this.setCurrentTimeText("0:00");
                    }
                    if (Audio358156.this.audioService.isPlaying()) {
                        Audio358156.this.seekBar.postDelayed(Audio358156.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio358156.isSeekBarPending();
            }
        }
    };
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it. A null or empty message shows nothing.
     */
    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(string);
                this.toast.show();
            }
        }
    }
    /**
     * True for a non-null address that differs from the last failed lookup; a null address gives
     * false. onPrepareDialog uses it to skip looking up a stream that just failed.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }
    /**
     * Builds the info texts from a stream lookup. With a result, the title gets two line breaks
     * and the now-playing text appended when that text is non-empty, for example title Radio and
     * now playing Song give Radio, a blank line, then Song. The shoutcast block holds five lines:
     * status, current and unique listeners, peak, maximum and bitrate. Artist, album and year are
     * cleared because this path has none.
     */
    private void setTrackInfo(AudioItem item, ItemResult result) {
        String shoutcast;
        // The empty result is tested by reference, so only the ItemResult.empty() instance itself
        // takes the plain-title branch.
        if (result != null && result != ItemResult.empty()) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = result.getNowPlaying().length() > 0 ? item.title + newline + newline + result.getNowPlaying() : item.title;
            shoutcast = this.getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                    + this.getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + this.getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + this.getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    /**
     * Receives a lookup result and moves the dialog work onto the handler, so it runs on the main
     * thread whichever thread delivered the result. Task and pending item are cleared first so a
     * save before the post runs does not restart the lookup.
     */
    void showTrackInfo(final AudioItem item, final ItemResult result) {
        this.currentTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never on screen together.
                    Audio358156.this.removeDialog(3);
                    Audio358156.this.setTrackInfo(item, result);
                    Audio358156.this.trackInfoScrollY = 0;
                    Audio358156.this.showingTrackInfo = true;
                    Audio358156.this.showDialog(2);
                    Audio358156.this.isNewBadHtml(item.uri);
                }
            });
        }
    }
    /**
     * Ends the lookup whose result is about to be shown. The task and pending item are cleared, so
     * a save in between does not restart it.
     */
    void resetTrackInfoState() {
        this.currentTask = null;
        this.pendingTrackItem = null;
    }
    /**
     * The labels hold new texts, so the dialog shows them from the top, not at the scroll offset
     * kept for the last ones.
     */
    void updateTrackInfoLabels() {
        this.trackInfoScrollY = 0;
    }
    /**
     * Drops the built info dialog, so that the next showDialog(2) binds a fresh trackInfoView
     * (onCreateDialog case 2) and onPrepareDialog fills it.
     */
    void refreshTrackInfoBinding() {
        this.removeDialog(2);
    }
    /**
     * Hands a lookup result for one item to Audio358156. On error it stores the address, so that
     * it is not looked up again, and reports the failure.
     */
    static final class LookupCallback implements LookupTask.ItemCallback
    {
        /**
         * The activity to update and the item whose info was requested; both are fixed when the
         * lookup starts.
         */
        final Audio358156 outer;
        final AudioItem item;

        LookupCallback(Audio358156 audio358156, final AudioItem audioItem)
        {
            outer = audio358156;
            item = audioItem;
        }

        @Override
        public void onResult(final ItemResult result)
        {
            outer.showTrackInfo(item, result);
        }

        @Override
        public void onError(String uri, int error)
        {
            // Keep the offending uri for these error codes
            if ( (error == LookupTask.ERROR_UNPARSABLE) ||
                 (error == LookupTask.ERROR_UNREADABLE) )
            {
                outer.lastBadHtml = uri;
            }
            // The lookup is ended before the error is posted, so the progress dialog's cancel
            // handling no longer sees a running task.
            outer.resetTrackInfoState();
            // ShowInfoError closes the progress dialog and shows the failure toast on the main
            // thread.
            outer.handler.post(new ShowInfoError(outer));
        }
    }
    /**
     * Receives file metadata for a non-stream item from AssetLoadTask or RemoteLoadTask and shows
     * it. Artist, album and year come from the info, and all three become empty when the info is
     * null.
     */
    static final class LoadCallback implements InfoCallback
    {
        final Audio358156 outer;
        final AudioItem item;

        LoadCallback(Audio358156 audio358156, final AudioItem audioItem)
        {
            outer = audio358156;
            item = audioItem;
        }

        @Override
        public void onInfo(TrackInfo info)
        {
            // Close the progress indicator
            outer.removeDialog(3);

            // Update the dynamic labels of the currently playing track
            outer.resetTrackInfoState();
            outer.trackInfoTitle = item.title;
            if (info != null)
            {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            }
            else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            // Files carry no stream statistics, so the shoutcast section is emptied and hidden.
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoLabels();

            // Update the onscreen dialog box display
            outer.showingTrackInfo = true;
            // The built dialog is dropped before showDialog so onCreateDialog inflates a fresh
            // view and onPrepareDialog fills it with the texts just set.
            outer.refreshTrackInfoBinding();
            outer.showDialog(2);
        }
    }
    /**
     * Shows track info without lookup data: only the title and description come from the item. The
     * binding is refreshed once the fields are set.
     */
    static final class ShowItemInfo implements Runnable
    {
        final Audio358156 outer;
        final AudioItem item;

        ShowItemInfo(Audio358156 audio358156, final AudioItem audioItem)
        {
            outer = audio358156;
            item = audioItem;
        }

        @Override
        public void run()
        {
            // Close the progress indicator
            outer.removeDialog(3);

            // Update the dynamic labels of the currently playing track
            outer.resetTrackInfoState();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoLabels();
            outer.refreshTrackInfoBinding();

            // Update the onscreen dialog box display
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
    /**
     * Closes the progress dialog and tells the user no track info could be read; the lookup
     * callback posts it through the handler.
     */
    static final class ShowInfoError implements Runnable
    {
        final Audio358156 outer;

        ShowInfoError(Audio358156 audio358156)
        {
            outer = audio358156;
        }

        @Override
        public void run()
        {
            // Close the progress indicator
            outer.removeDialog(3);

            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Entry point for the set-as-sound actions once WRITE_SETTINGS is available. requestCode 1, 2
     * or 3 selects ringtone, notification or alarm, and position is the playlist row. Both are
     * stored first because the permission result callback gets back only the code, so the row must
     * be read from pendingTrackIndex.
     */
    private void checkStoragePermissionAndSet(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        // Any result but PERMISSION_GRANTED means storage writing still has to be asked for.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int cmd) {
                        switch (cmd) {
                            // Any other button, and the cancel listener, also clear the pending
                            // pair, so -1/-1 always means nothing is waiting.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequestCode becomes the permission request code, so
                                // onRequestPermissionsResult can map it back to ringtone,
                                // notification or alarm.
                                ActivityCompat.requestPermissions(Audio358156.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio358156.this.pendingRequestCode);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio358156.this.pendingRequestCode = -1;
                                Audio358156.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                        Audio358156.this.pendingRequestCode = -1;
                        Audio358156.this.pendingTrackIndex = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio358156.this.pendingRequestCode = -1;
                        Audio358156.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown straight away with the same
            // code.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the sound is set at once and the pending pair is cleared
        // afterwards.
        switch (requestCode) {
            case 1: {
                this.setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    /**
     * Asks the user to open the system screen that grants WRITE_SETTINGS. The OK button starts it
     * with request code 50; onActivityResult then resumes with the parked code and row. Cancel,
     * any other button or dismissal clears the pending pair.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int cmd) {
                switch (cmd) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio358156.this.pendingRequestCode = -1;
                        Audio358156.this.pendingTrackIndex = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: data makes the settings screen open on this app's own
                        // entry.
                        intent.setData(Uri.parse("package:com.quavero.ringtonesipongebob.mp3offline"));
                        Audio358156.this.startActivityForResult(intent, 50);
                        return;
                    }
                }
                Audio358156.this.pendingRequestCode = -1;
                Audio358156.this.pendingTrackIndex = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio358156.this.pendingRequestCode = -1;
                Audio358156.this.pendingTrackIndex = -1;
            }
        });
    }
    private static boolean isPlaybackUiEnabled() {
        return true;
    }
    /**
     * False while the cache service is not bound or the name is null or empty; otherwise checks
     * that the file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0 && new File(this.audioCacheService.getCachedPath(filename)).exists();
    }
    private static String formatTime(int millis) {
        return TimeFormatter.format(millis);
    }
    /**
     * Reconciles a newly loaded playlist with the one the service holds and then hands the loaded
     * list to the service. If the service list differs from this screen's list and is not the same
     * playlist as the loaded one, nothing is changed. Otherwise the current row is carried over:
     * the service list's index is used when its item agrees with the service's current item, else
     * the current item is searched in the loaded list by item and then by address.
     */
    private void applyServiceState(Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service plays an item while its list reports index -1; the item
                    // is then looked up in the loaded list, and if found at row 5, row 5 becomes
                    // current there.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found, -1, is left unapplied, so the loaded list keeps its own
                    // current row.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the rows show playing or paused marks that match
                // the service.
                loaded.playbackState = this.audioService.getPlaybackState();
            }
            // Reached whenever the service and loaded list exist and the early return was not
            // taken, including when the service held no list at all.
            this.audioService.setPlaylist(loaded);
            this.audioService.startIndex = 0;
        }
    }
    private static boolean isSeekBarPending() {
        return false;
    }
    private static boolean isNowPlayingEnabled() {
        return true;
    }
    private static boolean requestCacheSync() {
        return false;
    }
    /**
     * The pause button shows only while this screen's playlist is playing, and the play button
     * otherwise. The other one is GONE, so only one of them takes the slot.
     */
    private void updatePlayPauseButtons(boolean show) {
        boolean mayShowPause = show && this.isPlayingThisPlaylist();
        // Views are looked up once and kept, since onCreate may run before the controls are
        // inflated; onStop does not clear these two.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(mayShowPause ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(mayShowPause ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * SEQUENTIAL shows the shuffle icon in the tint colour; SHUFFLE keeps the current icon and
     * colours it with the accent; any other mode falls back to the icon in tint colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies the mode to this screen's list and to the service's list, redraws the indicator,
     * stores the mode in preferences and shows the optional toast. Switching to SHUFFLE reorders
     * this list at once and refreshes the rows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when it lacks this screen's order or there is
                // no screen list, which avoids a second shuffle when the service already has the
                // order just made.
                boolean needsShuffle = this.playlist == null || !servicePlaylist.hasSameOrder(this.playlist);
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The constant's name is stored so getSavedShuffleMode can rebuild the mode with
                // valueOf.
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }
    /**
     * OFF shows the plain repeat icon in tint colour, ONE_TRACK the repeat-one icon in accent
     * colour, ALL_TRACKS the plain repeat icon in accent colour; any other mode falls back to the
     * plain icon in tint colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.tintColor;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies the mode to the service and the playlist, redraws the indicator, stores the mode
     * name under KEY_REPEAT_MODE and shows the optional toast. Service and playlist are each
     * skipped while null, yet the preference is still written.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }
    }
    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives; back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    /**
     * Asks the playlist manager service to rebuild the list from the track resource arrays. An
     * empty named playlist with the saved modes is registered as the manager's current list before
     * the intent is sent, so the manager fills that one. The result arrives as a PLAYLIST_EXPANDED
     * broadcast, or an ERROR with ERROR_EXPANDING, and both stop the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio358156_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio358156/playlist_826530_714185_358156";
        builder.type = Playlist.PlaylistType.AUTOMATIC;
        builder.shuffleMode = this.getSavedShuffleMode();
        builder.repeatMode = this.getSavedRepeatMode();
        // The activity class name marks the list as belonging to this screen.
        builder.playlistId = this.getClass().getName();
        Audio358156_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio358156_track_files);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio358156_track_titles);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio358156_track_descriptions);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio358156_track_types);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME", "Audio358156_playlist.json");
        // The manager is told to write the expanded list to the same JSON file that
        // requestPlaylistLoad reads.
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }
    /**
     * Asks the manager to read the saved playlist file, passing the age limit through unchanged.
     * The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver expand the
     * list from resources instead.
     */
    private void requestPlaylistLoad(long deltaToNow) {
        Intent intent = new Intent("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.action.LOAD", null, this, Audio358156_PlaylistManager.class);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME", "Audio358156_playlist.json");
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", deltaToNow);
        this.startService(intent);
    }
    /**
     * The list is registered with the manager before the SAVE intent is sent, because the manager
     * reads it from there instead of from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.action.SAVE", null, this, Audio358156_PlaylistManager.class);
        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME", "Audio358156_playlist.json");
        Audio358156_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    /**
     * Tells whether the service holds this screen's list, not whether it is playing; a paused or
     * stopped service holding this list still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    /**
     * Stops blinking and forces the label visible, so it cannot be left hidden on an off phase.
     */
    private void resetBlinker() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Puts progress and the current time label back to zero, looking up the seek bar first if
     * onStop had dropped it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    private void startBlinker() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    /**
     * Both indicators follow the saved preferences, not the current lists.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    /**
     * The text is kept in statusText as well, so it survives recreation and can be compared when
     * playback stops.
     */
    private void setTrackTitleText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    /**
     * Starts playback of one row. The row must exist in the adapter and a service must be present;
     * the list is then handed to the service with play-on-start off and a play intent carries
     * TRACK_INDEX. The cached title view is dropped so updateSeekBar reloads the new title. If the
     * service is not yet bound, a bind is requested and the seek bar is refreshed on connect
     * instead.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is set in onCreate before anything can call this.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setPlayOnStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TRACK_INDEX", index);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.updateSeekBar();
        }
    }
    /**
     * Puts the playlist into the RecyclerView, creating the adapter on first use and swapping the
     * list after that. It scrolls back to the row saved by savePlaybackPosition and then runs the
     * pending auto-play under the same rule as the service connection: playback starts only if the
     * service is stopped, or paused on a different list.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio358156));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Row index and player state live in the activity's own preferences, while shuffle and
        // repeat live in the shared file from getPrefs.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(EXTRA_LIST_INDEX, 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.needsAutoPlay) {
                    // No auto-play was requested, so needsAutoPlay is left as it is.
                    return;
                }
                boolean isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrack(0);
                }
            }
            this.needsAutoPlay = false;
        }
    }
    /**
     * Opens the shared preferences file named by ACTIVITY_ID that holds the shuffle and repeat
     * modes.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(ACTIVITY_ID, Context.MODE_PRIVATE);
    }
    /**
     * Reads the stored shuffle mode, defaulting to SEQUENTIAL when none was saved. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant. mode can only stay null
     * when no preferences object is returned; then the playlist, the service and finally
     * SEQUENTIAL are tried in turn.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    /**
     * Same scheme as getSavedShuffleMode for the repeat mode, defaulting to OFF, with the same
     * fallbacks when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index; it runs from onPause and before a refresh. Nothing is stored while no layout manager
     * exists.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION comes back when no row is fully visible, for example with an empty list,
            // and it is stored as row 0.
            if (firstItem == RecyclerView.NO_POSITION) {
                firstItem = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(EXTRA_LIST_INDEX, firstItem);
                    if (this.playlist != null) {
                        editor.putString(EXTRA_PLAYER_STATE, this.playlist.playbackState.name());
                        editor.putInt(EXTRA_CURRENT_TRACK, this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * swatchRgb of -1 means no swatch: the title colour of the toolbar theme attribute is taken if
     * that theme exists, otherwise the accent colour stays as it was. The tint is then derived
     * from the same theme for the accent colour, or equals the accent when there is no theme.
     * Play, pause, previous, next and both time labels and the title take the accent; the shuffle
     * and repeat indicators take the tint.
     */
    private void applyTheme(int swatchRgb) {
        if (swatchRgb == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                swatchRgb = ThemeUtils.getTitleColor(ThemeUtils.obtainStyle(this, themeId));
                this.accentColor = swatchRgb;
            }
        } else {
            this.accentColor = swatchRgb;
        }
        this.tintColor = this.accentColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.obtainStyle(this, themeId), this.accentColor);
        }
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.accentColor);
        }
        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.accentColor);
        }
        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.accentColor);
        }
    }
    /**
     * Before API 23 (M) WRITE_SETTINGS has no runtime grant, so writing is always treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * A missing TelephonyManager is treated as having a phone. PHONE_TYPE_NONE means a device
     * without a phone radio, which hides the ringtone action.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * With a menu item present, a progress view replaces the refresh icon and nothing is left
     * pending; without one, refreshAnimating records that onCreateOptionsMenu must start it later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.audio_refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshAnimating = pending;
    }
    /**
     * Restores the plain refresh icon and clears any pending start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }
        this.refreshAnimating = false;
    }
    /**
     * Binds the seek bar to the service, looking the bar up again each call since onStop drops it.
     * It is enabled only while the service holds this screen's list; otherwise it is disabled and
     * the play/pause buttons are left as they are.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The duration becomes the bar's maximum, so progress shares units with
                    // getPosition and seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // playTrack and onStop arrange by dropping it.
                    if (this.trackTitleView == null) {
                        this.setTrackTitleText(this.audioService.getTrackTitle());
                    }
                    int position = this.audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTimeText(timeText);
                    int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second poll; while paused or stopped the bar shows a
                        // fixed position.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio358156.this.audioService != null) {
                            // A drag moves playback only if the service still holds this list, but
                            // the time label follows the thumb in either case.
                            if (Audio358156.this.isPlayingThisPlaylist()) {
                                Audio358156.this.audioService.seekTo(progress);
                            }
                            Audio358156.this.setCurrentTimeText(Audio358156.formatTime(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }
    /**
     * Sends the row to SetRingtoneService after these checks, in order: external storage mounted,
     * playlist present, valid row, not a live stream, and a phone radio for a ringtone. Each
     * failed check shows its own toast.
     */
    private void setRingtoneFromItem(int index, int type) {
        // mounted is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (this.hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.AUDIO_ITEM", item);
                        // The playlist folder goes along with the item so the service can locate a
                        // bundled file.
                        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Only the ringtone, notification and alarm types are valid; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int typeStringId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeStringId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                typeStringId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                typeStringId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(typeStringId);
    }
    @Override
    protected boolean isParentReachable() {
        return helper.isParentReachable(this, "material");
    }
    private static String getEventName() {
        // Lowercases the type name and adds a suffix, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio358156_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Builds the share line for one item. Example: title Song, artist A, no album, year 1999 gives
     * Song (A, 1999); a shareable item then gets a space and its address appended. With no title,
     * the address alone is used. The result is wrapped in the listening_to string, even when it is
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else if (hasYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                if (item.isShareable()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the settings screen opened by requestSettingsPermission. If writing is now
        // allowed and both pending values are set, the storage check resumes with them; if not,
        // the parked request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (!(this.pendingRequestCode == -1 || this.pendingTrackIndex == -1)) {
                    this.checkStoragePermissionAndSet(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (this.audioService != null) {
                // The screen's list is handed over before play, so the service plays this list at
                // its current row, or row 0 when there is no list.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startIndex = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                Audio358156.getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // With the service holding this list, previous and next go to the service. Otherwise
            // only the list's current row moves and the rows are redrawn, without starting
            // playback.
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                this.startService(intent);
            } else if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the
            // lists.
            if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode mode = this.getSavedRepeatMode();
            switch (mode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                }
            }
        }
    }
    @Override
    public final void onRowClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio358156.getEventName();
        this.getActivityTitleForAnalytics();
    }
    /**
     * The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info) and the item id carries the row, which onContextItemSelected reads back. Track
     * info is offered only when the row's item exists.
     */
    @Override
    public final void onRowContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // The ringtone entry is hidden on devices without a phone radio, matching the
                // check in setRingtoneFromItem.
                if (this.ringtoneEnabled && this.hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
                if (this.ringtoneEnabled && this.hasPhoneService()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (this.notificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }
    /**
     * Dispatches a context action by group id for the row stored in the item id; an id of -1 goes
     * to the superclass. Sound actions go through the WRITE_SETTINGS check first, then the storage
     * permission. Cache actions talk to the bound cache service, or start AudioCacheService with
     * an intent when it is not bound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent shareIntent;
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (!this.ringtoneEnabled) return true;
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionAndSet(1, position);
                        return true;
                    }
                    this.requestSettingsPermission(1, position);
                    return true;
                }
                case 2: {
                    if (!this.notificationEnabled) return true;
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionAndSet(2, position);
                        return true;
                    }
                    this.requestSettingsPermission(2, position);
                    return true;
                }
                case 3: {
                    if (!this.alarmEnabled) return true;
                    if (this.canWriteSettings()) {
                        this.checkStoragePermissionAndSet(3, position);
                        return true;
                    }
                    this.requestSettingsPermission(3, position);
                    return true;
                }
                case 4: {
                    if (!this.shareEnabled) return true;
                    shareIntent = null;
                    if (this.playlist != null) {
                        // Share builds the same line as the share menu action, with the style's
                        // default title used when the built text is empty.
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = this.buildNowPlayingText(audioItem);
                            String source = nowPlaying;
                            if (nowPlaying.length() == 0) {
                                source = this.getString(R.string.listening_to, DefaultTitles.getDefaultTitle(this, this.styleId));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", source);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent == null) return true;
                    this.startActivity(shareIntent);
                    return true;
                }
                case 6: {
                    if (this.playlist == null) return true;
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // Parking the item and showing dialog 3 is what starts the fetch, since
                        // onPrepareDialog for dialog 3 reads pendingTrackItem.
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                    return true;
                }
                case 11: {
                    if (this.playlist == null) return true;
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Download and play: a PendingIntent that plays this row in AudioService is
                    // given to the cache as its autoplay action. It carries a second PendingIntent
                    // that reloads the playlist file, so the list can be rebuilt when the download
                    // finishes.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        int requestId = RequestIdGenerator.next();
                        Playlist playlist = this.playlist;
                        String trackTitle = audioItem.title;
                        Intent loadPlaylistIntent = new Intent("com.quavero.ringtonesipongebob.mp3offline.audio.action.PLAY", null, this, AudioService.class);
                        loadPlaylistIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TRACK_INDEX", position);
                        loadPlaylistIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            loadPlaylistIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        loadPlaylistIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio358156_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            loadPlaylistIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.TITLE", trackTitle);
                        }
                        Intent serviceLoadIntent = Audio358156_PlaylistManager.createLoadIntent(this, "Audio358156_playlist.json");
                        // Each PendingIntent gets a fresh request code; with flags 0 a matching
                        // earlier one would otherwise be returned with its old extras.
                        loadPlaylistIntent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestIdGenerator.next(), serviceLoadIntent, 0));
                        PendingIntent playTrack = PendingIntent.getService(this, requestId, loadPlaylistIntent, 0);
                        if (playTrack != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, playTrack);
                                // The break leads to the analytics calls after the switch.
                                break;
                            }
                            Intent intent = new Intent("com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY", true);
                            intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY_INTENT", playTrack);
                            this.startService(intent);
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                    return true;
                }
                case 12: {
                    if (this.playlist == null) return true;
                    AudioItem audioItem = this.playlist.getItem(position);
                    // Queue download only applies to downloadable items that are not live streams;
                    // others are silently ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY", false);
                        this.startService(intent);
                        return true;
                    }
                    return true;
                }
                case 13: {
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    return true;
                }
                case 14:
                case 15: {
                    // Both play groups start the row through playTrack.
                    this.playTrack(position);
                    break;
                }
                case 16: {
                    // Pause and stop act only when the service holds this list and the row is its
                    // current one.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayOnStart(false);
                        shareIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        this.startService(shareIntent);
                        return true;
                    }
                    return true;
                }
                case 17: {
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayOnStart(false);
                        shareIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        this.startService(shareIntent);
                        return true;
                    }
                    return true;
                }
                case 18: {
                    // Restart from the beginning: the current row of the service's list seeks to
                    // 0, and the cached progress for the row is reset to 0 where a cache service
                    // exists. Rows are redrawn only if something changed.
                    if (this.audioService != null && this.playlist != null) {
                        boolean shouldNotify = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.startIndex = 0;
                            this.audioService.setPlayOnStart(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            shouldNotify = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            shouldNotify = true;
                        }
                        if (shouldNotify) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                }
                case 19: {
                    if (this.playlist == null) return true;
                    AudioItem audioItem = this.playlist.getItem(position);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI", audioItem.uri);
                        this.startService(intent);
                        return true;
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Reached only through the breaks of the download-and-play and play branches.
            Audio358156.getEventName();
            this.getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    public void onCreate(Bundle bundle) {
        boolean gettingTrackInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio358156_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated root already has in its own layout.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicatorShuffleButton != null) {
            indicatorShuffleButton.setOnClickListener(this);
        }
        ImageButton indicatorRepeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (indicatorRepeatButton != null) {
            indicatorRepeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // Rows do not change the RecyclerView's own size, so it skips relayout on data changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.styleId == -1) {
            this.styleId = DefaultTitles.getDefaultStyleId(this);
        }
        gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean(META_SHOWING);
            this.lastBadHtml = bundle.getString(META_BAD_HTML);
            this.pendingTrackItem = (AudioItem)bundle.getParcelable(META_PARCEL_ITEM);
            // A parcelled pending item means a lookup was running when the state was saved.
            gettingTrackInfo = this.pendingTrackItem != null;
            this.trackInfoTitle = bundle.getString(META_TITLE);
            this.trackInfoAlbum = bundle.getString(META_ALBUM);
            this.trackInfoArtist = bundle.getString(META_ARTIST);
            this.trackInfoYear = bundle.getString(META_YEAR);
            this.trackInfoShoutcast = bundle.getString(META_SHOUTCAST);
            this.trackInfoDescription = bundle.getString(META_DESCRIPTION);
            this.trackInfoScrollY = bundle.getInt(META_SCROLL_Y, 0);
            this.statusText = bundle.getString(META_STATUS_TEXT);
            if (this.statusText != null) {
                // The saved title is shown at once, before any service broadcast arrives.
                this.setTrackTitleText(this.statusText);
            }
            this.refreshAnimating = bundle.getBoolean(META_REFRESH_ANIM);
            this.needRefreshAction = bundle.getBoolean(META_REFRESH_ACTION);
            this.playlistExpandable = bundle.getBoolean(META_EXPANDABLE);
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play from track 0 starts off; only the intent's AutoPlayTrack requests a track
        // here.
        this.needsAutoPlay = false;
        if (!Audio358156_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358156_track_types, R.array.Audio358156_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 0 is passed while track info is shown or still being fetched.
                long maxAgeMillisecs = this.showingTrackInfo || gettingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS;
                this.requestPlaylistLoad(maxAgeMillisecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio358156/playlist_826530_714185_358156";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audio358156_track_files, R.array.Audio358156_track_titles, R.array.Audio358156_track_descriptions, R.array.Audio358156_track_types);
                resourceBuilder.type = Playlist.PlaylistType.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getSavedShuffleMode();
                resourceBuilder.repeatMode = this.getSavedRepeatMode();
                resourceBuilder.playlistId = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            // A saved bundle already restored these flags; only a fresh start reads them from the
            // arrays.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio358156_track_types, R.array.Audio358156_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio358156_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The hardware volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdsHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // The rotation is read once at creation.
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        this.applyTheme(-1);
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, which tells onPrepareDialog and
                // onSaveInstanceState the dialog is closed.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio358156.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio358156.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(this.getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears its state so
                        // no result reopens the info dialog.
                        if (Audio358156.this.currentTask != null) {
                            Audio358156.this.currentTask.cancel(true);
                            Audio358156.this.currentTask = null;
                            Audio358156.this.pendingTrackItem = null;
                            Audio358156.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareInMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshAnimating) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdsHelper.loadAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    @Override
    protected void onDestroy() {
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.refresh: {
                this.savePlaybackPosition();
                this.expandPlaylist();
                Audio358156.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // With a current service track, the share text is listening_to with its title,
                // unless the title is the no_track text, plus the address of a shareable item.
                // Otherwise the current row of this list is described by buildNowPlayingText.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    AudioItem audioItem;
                    String trackTitle = this.audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        String noTrack = this.getString(R.string.no_track);
                        if (!trackTitle.equals(noTrack)) {
                            nowPlaying = this.getString(R.string.listening_to, trackTitle);
                        }
                    }
                    if ((audioItem = this.audioService.getCurrentItem()) != null && audioItem.isShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    nowPlaying = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String source = nowPlaying;
                if (nowPlaying.length() == 0) {
                    source = this.getString(R.string.listening_to, DefaultTitles.getDefaultTitle(this, this.styleId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", source);
                this.startActivity(intent);
                handled = true;
                break;
            }
        }
        if (handled) {
            return true;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The scroll row and playback state are written on every pause, so a restart restores
        // them.
        this.savePlaybackPosition();
        this.retainingConfig = false;
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled while the dialog is closed or has no view.
            if (!this.showingTrackInfo || this.trackInfoView == null) return;
            TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }
            View artistHeader = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistDivider = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.VISIBLE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeader != null) {
                    artistHeader.setVisibility(View.GONE);
                }
                if (artistDivider != null) {
                    artistDivider.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumHeader = this.trackInfoView.findViewById(R.id.album_heading);
            View albumDivider = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.VISIBLE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeader != null) {
                    albumHeader.setVisibility(View.GONE);
                }
                if (albumDivider != null) {
                    albumDivider.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeader = this.trackInfoView.findViewById(R.id.year_heading);
            View yearDivider = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.VISIBLE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeader != null) {
                    yearHeader.setVisibility(View.GONE);
                }
                if (yearDivider != null) {
                    yearDivider.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeader = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastDivider = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.VISIBLE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeader != null) {
                    shoutcastHeader.setVisibility(View.GONE);
                }
                if (shoutcastDivider != null) {
                    shoutcastDivider.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeader = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionDivider = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.VISIBLE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the new texts are laid out, when
                        // the offset can be reached.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio358156.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeader != null) {
                    descriptionHeader.setVisibility(View.GONE);
                }
                if (descriptionDivider != null) {
                    descriptionDivider.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
            return;
        }
        if (id != 3) {
            return;
        }
        final AudioItem item = this.pendingTrackItem;
        // No item to look up: the dialog is closed on the next main-loop pass and an error toast
        // shown.
        if (item == null) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio358156.this.removeDialog(3);
                        Toast.makeText(Audio358156.this, R.string.error_no_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            return;
        }
        boolean liveStream = item.source.isLiveStream();
        if (liveStream) {
            if (this.isNewBadHtml(item.uri)) {
                this.pendingTrackItem = item;
                LookupCallback callback = new LookupCallback(this, item);
                LookupTask task = new LookupTask(callback);
                this.currentTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            this.handler.post(new ShowItemInfo(this, item));
            return;
        }
        this.pendingTrackItem = item;
        LoadCallback callback = new LoadCallback(this, item);
        if (item.isAsset()) {
            AssetLoadTask task = new AssetLoadTask(callback);
            this.currentTask = task;
            try {
                String path = item.uri;
                String audioFolder = this.playlist.folder;
                // A non-empty playlist folder is prefixed, for example folder audio and address
                // a.mp3 give audio/a.mp3.
                if (audioFolder != null && !"".equals(audioFolder)) {
                    path = audioFolder + "/" + path;
                }
                task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.currentTask = null;
                this.pendingTrackItem = null;
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Audio358156.this.removeDialog(3);
                            Toast.makeText(Audio358156.this, Audio358156.this.getString(R.string.there_is_no_information_for_track, item.title), Toast.LENGTH_LONG).show();
                            Audio358156.this.lastBadHtml = item.uri;
                        }
                    });
                }
                return;
            }
        }
        RemoteLoadTask task = new RemoteLoadTask(callback);
        this.currentTask = task;
        task.execute(new String[]{item.uri});
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatMenuItem;
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
                int shuffleModeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = subMenu.findItem(shuffleModeId);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }
        if ((repeatMenuItem = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
                int repeatModeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                MenuItem repeatModeItem = subMenu.findItem(repeatModeId);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // pendingTrackIndex holds the row position saved by checkStoragePermissionAndSet. Codes
        // 1, 2 and 3 become the ringtone, notification and alarm types. The pending pair is
        // cleared after every result, granted or not.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty grantResults array, as for an interrupted request, counts as denied.
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) break;
                this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) break;
                this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (!granted) break;
                this.setRingtoneFromItem(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdsHelper.refresh();
            LoadStatus status = Audio358156_PlaylistManager.getStatus(this);
            if (status == LoadStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == LoadStatus.SAVED) {
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                this.requestPlaylistLoad(maxAgeMillisecs);
            }
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; onPause clears it.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending item is written only while a fetch runs, so onCreate can tell that one was in
        // progress.
        if (this.pendingTrackItem != null) {
            outState.putParcelable(META_PARCEL_ITEM, this.pendingTrackItem);
        }
        outState.putString(META_BAD_HTML, this.lastBadHtml);
        outState.putBoolean(META_SHOWING, this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(META_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(META_TITLE, this.trackInfoTitle);
        outState.putString(META_ALBUM, this.trackInfoAlbum);
        outState.putString(META_ARTIST, this.trackInfoArtist);
        outState.putString(META_YEAR, this.trackInfoYear);
        outState.putString(META_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(META_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(META_REFRESH_ANIM, this.refreshAnimating);
        outState.putBoolean(META_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(META_EXPANDABLE, this.playlistExpandable);
        outState.putString(META_STATUS_TEXT, this.statusText);
    }
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            // The START action binds the service with player type 0, the same value the play
            // intents send.
            Intent intent = new Intent("com.quavero.ringtonesipongebob.mp3offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavero.ringtonesipongebob.mp3offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        this.updateSeekBar();
    }
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio358156_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.serviceConnection);
            // Unbinding does not call onServiceDisconnected, so both flags are cleared here.
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgb) {
        if (swatchRgb != -1) {
            this.toolbarColor = swatchRgb;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyTheme(titleRgb);
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Installs playlists sent back by the manager. LOADED adopts the list with the saved modes,
     * reconciles it with the service, shows it, saves it, and may hand it to the service.
     * NOT_LOADED falls back to expanding from resources. EXPANDED does the same as LOADED without
     * saving and always stops the refresh animation. SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: the list goes to the service only
                // if the service has none or holds the list this screen had until now.
                boolean pushToService = Audio358156.this.audioService != null && (Audio358156.this.audioService.getPlaylist() == null || Audio358156.this.audioService.getPlaylist().isSameAs(Audio358156.this.playlist));
                Playlist.RepeatMode repeatMode = Audio358156.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio358156.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio358156_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio358156.this.playlist = loadedPlaylist;
                    // The saved modes override whatever the file held, so the loaded list follows
                    // the current settings.
                    Audio358156.this.playlist.repeatMode = repeatMode;
                    Audio358156.this.playlist.shuffleMode = shuffleMode;
                    Audio358156.this.applyServiceState(Audio358156.this.playlist);
                    Audio358156.this.refreshPlaylistView();
                    Audio358156.this.updateModeIndicators();
                    Audio358156.this.savePlaylist();
                    if (pushToService) {
                        Audio358156.this.audioService.setPlaylist(Audio358156.this.playlist);
                        Audio358156.this.audioService.startIndex = 0;
                    }
                    Audio358156.isPlaybackUiEnabled();
                    Audio358156.this.updateSeekBar();
                    Audio358156.isSeekBarPending();
                    // A service paused on this list makes the time label blink, as after a fresh
                    // connection.
                    if (Audio358156.this.audioService != null && Audio358156.this.isPlayingThisPlaylist() && Audio358156.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        Audio358156.this.startBlinker();
                    }
                    Audio358156.requestCacheSync();
                }
            } else if ("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio358156.this.expandPlaylist();
            } else if ("com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean pushToService = Audio358156.this.audioService != null && (Audio358156.this.audioService.getPlaylist() == null || Audio358156.this.audioService.getPlaylist().isSameAs(Audio358156.this.playlist));
                Playlist.RepeatMode repeatMode = Audio358156.this.getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio358156.this.getSavedShuffleMode();
                Playlist loadedPlaylist = Audio358156_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio358156.this.playlist = loadedPlaylist;
                    Audio358156.this.playlist.repeatMode = repeatMode;
                    Audio358156.this.playlist.shuffleMode = shuffleMode;
                    Audio358156.this.applyServiceState(Audio358156.this.playlist);
                    Audio358156.this.refreshPlaylistView();
                    Audio358156.this.updateModeIndicators();
                    if (pushToService) {
                        Audio358156.this.audioService.setPlaylist(Audio358156.this.playlist);
                        Audio358156.this.audioService.startIndex = 0;
                    }
                    Audio358156.requestCacheSync();
                }
                // Runs even when no list came back, so the animation never outlives the expand
                // request.
                Audio358156.this.stopRefreshAnimation();
            } else if (!"com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.quavero.ringtonesipongebob.mp3offline.Audio358156.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status must be a LoadStatus constant name; valueOf throws on
                    // any other string. Only ERROR_EXPANDING needs action here, to stop the
                    // refresh animation.
                    LoadStatus state = LoadStatus.valueOf(statusString);
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING: {
                            Audio358156.this.stopRefreshAnimation();
                            return;
                        }
                        default:
                            return;
                    }
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Audio358156.requestCacheSync();
        }
    }
    /**
     * Mirrors playback broadcasts into the controls, but only while the service holds this
     * screen's list; broadcasts about other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio358156.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.quavero.ringtonesipongebob.mp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.STATE");
                intent.getIntExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; valueOf throws on any other
                // string.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        // Preparing shows the new title, the pause button and a zeroed bar before
                        // the track starts.
                        if (Audio358156.this.audioService != null) {
                            Audio358156.this.setTrackTitleText(Audio358156.this.audioService.getTrackTitle());
                        }
                        Audio358156.this.updatePlayPauseButtons(true);
                        Audio358156.this.resetBlinker();
                        if (Audio358156.this.seekBar != null) {
                            Audio358156.this.seekBar.setProgress(0);
                        }
                        Audio358156.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // Stopped resets the bar and clears the title, except when the title
                        // already reads no_track.
                        Audio358156.this.resetSeekBar();
                        Audio358156.this.updatePlayPauseButtons(false);
                        Audio358156.this.resetBlinker();
                        if (Audio358156.this.statusText != null && !Audio358156.this.statusText.equals(Audio358156.this.getString(R.string.no_track))) {
                            Audio358156.this.setTrackTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio358156.isPlaybackUiEnabled();
                        // Playing goes through updateSeekBar, which sets the duration and starts
                        // the one-second poll.
                        Audio358156.this.updateSeekBar();
                        Audio358156.this.updatePlayPauseButtons(true);
                        Audio358156.this.resetBlinker();
                        break;
                    }
                    case Paused: {
                        Audio358156.this.updatePlayPauseButtons(false);
                        Audio358156.this.startBlinker();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change the rows are redrawn so their marks match the service.
                RecyclerView.Adapter adapter = Audio358156.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.quavero.ringtonesipongebob.mp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio358156.this.seekBar != null) {
                    // A missing extra gives 0, putting the bar back at the start.
                    int position = intent.getIntExtra("com.quavero.ringtonesipongebob.mp3offline.extra.SEEK_POSITION", 0);
                    Audio358156.this.seekBar.setProgress(position);
                    Audio358156.this.setCurrentTimeText(Audio358156.formatTime(position));
                    return;
                }
                Audio358156.isSeekBarPending();
            } else if ("com.quavero.ringtonesipongebob.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio358156.isNowPlayingEnabled();
                String text = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a non-empty text is blanked if the
                // title shows something other than no_track.
                if (text == null || text.length() == 0) {
                    text = Audio358156.this.getString(R.string.no_track);
                } else if (Audio358156.this.audioService != null && Audio358156.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio358156.this.statusText != null && !Audio358156.this.statusText.equals(Audio358156.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio358156.this.setTrackTitleText(text);
            } else if (!"com.quavero.ringtonesipongebob.mp3offline.broadcast.TRACK_CHANGED".equals(action) && "com.quavero.ringtonesipongebob.mp3offline.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a null message leaves the title unchanged.
                String errorMessage = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio358156.this.setTrackTitleText(errorMessage);
                }
            }
        }
    }
    /**
     * Background pass that makes the cache records agree with the files on disk and with the
     * service. activity must be set before execute, because doInBackground reads everything
     * through it. The result tells whether any record changed, so onPostExecute can redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio358156 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean updated = false;
            // Nothing is checked without a playlist or a bound cache service, and the result is
            // then false.
            if (playlist != null && this.activity.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean downloadEnabled = CacheSettings.isDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in as current, so
                    // no row is marked as playing.
                    AudioItem current = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    updated = false;
                    // Cancellation is checked on each row, so cancelling the task in onStop ends
                    // the loop early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(current);
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    // A saved record becomes unsaved when caching is off or its
                                    // file is gone.
                                    if (!(cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setSaved(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued records are sent to the download queue again when
                                // downloads are allowed, skipping items that cannot be downloaded
                                // and live streams.
                                if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            // The current row is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused; a stopped service leaves its record unchanged.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, status);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the saved and downloaded checks run, since no row can
                    // be current.
                    int count = this.activity.playlist.size();
                    updated = false;
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.saved) {
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setSaved(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setSaved(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean needUpdate = (Boolean)object;
            // A cancelled task or an unchanged cache leaves the rows as they are.
            if (!this.isCancelled() && needUpdate && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
