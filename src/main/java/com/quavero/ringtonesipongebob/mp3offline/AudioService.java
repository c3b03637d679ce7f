/*
 * Each started track gets a fresh MediaPlayer: playOrStop releases the old one and prepares the
 * new one asynchronously, onPrepared starts it, and onCompletion advances the current Playlist and
 * loops back into playOrStop. Every state change is stored, copied onto the playlist and
 * broadcast. Playlist managers on any thread put lists into the shared static map, and a PLAY
 * waiting for a list is resumed on the main thread through the handler. Bound screens call the
 * getters and setters directly, while the actions arrive through onStartCommand.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the tracks of one playlist with a MediaPlayer. The screens bind to it, hand it their
 * playlist and send it the play, pause, stop, previous and next actions. It reports back through
 * local broadcasts, and posts a notification while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playOrStop until onPrepared; only Playing can be paused, and only
     * Paused resumes on a PLAY.
     */
    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Action, extra and broadcast names all start with this prefix; screens obtain the action
     * names from the getters below.
     */
    private static final String PREFIX = "com.quavero.ringtonesipongebob.mp3offline.";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Lists reported by the playlist managers, by playlist id, so that a PLAY for a list this
     * service does not hold can be served without loading it again.
     */
    private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();
    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance; volatile
     * because the static notify methods read it from any thread.
     */
    private static volatile AudioService runningService;

    /**
     * Set by the screens, always to 0 and always with setPlayOnStart(false): binding never starts a
     * track, only a PLAY does.
     */
    public int startIndex;
    private boolean playOnStart;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer; the position, duration and seek
     * methods check it so they never ask an unprepared player.
     */
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * A PLAY whose list was not kept waits here with its track index; a later such PLAY overwrites
     * both, so only the newest waiting request is served.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    /**
     * Posts list arrivals to the main thread, where onStartCommand also runs, so the pending
     * fields are only touched there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;

    /**
     * A manager has loaded a fresh list. A PLAY waiting for that list plays now.
     */
    public static void notifyPlaylistLoaded(final Playlist loaded) {
        // Locked because handlePlay reads the same map and the managers' calling threads are not
        // fixed.
        synchronized (loadedPlaylists) {
            loadedPlaylists.put(loaded.id, loaded);
        }
        // Read once into a local so the check and the post see the same instance even if onDestroy
        // clears the field meanwhile.
        final AudioService service = runningService;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(loaded);
                }
            });
        }
    }

    /**
     * A manager has expanded a list. The expanded list replaces the kept copy, so a PLAY for it
     * finds the added entries.
     */
    public static void notifyPlaylistExpanded(Playlist expanded) {
        // Unlike notifyPlaylistLoaded, this wakes no waiting PLAY and leaves the running service
        // untouched.
        synchronized (loadedPlaylists) {
            loadedPlaylists.put(expanded.id, expanded);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist from API 26 on; older versions post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) this.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            this.handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            this.pause();
        } else if (ACTION_STOP.equals(action)) {
            this.stop();
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT and PREVIOUS are ignored without a list; whatever index the playlist then holds
            // is played, and an invalid one ends playback.
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                this.playOrStop(this.playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (this.playlist != null) {
                this.playlist.previous();
                this.playOrStop(this.playlist.getCurrentIndex());
            }
        }
        // A killed service is not restarted with a null intent; playback does not resume on its
        // own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        this.releasePlayer();
        this.stopForeground(true);
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * PLAY with PLAYLIST_ID first makes that list the current one: the kept copy if there is one,
     * otherwise the list is loaded through PLAYLIST_LOAD_INTENT and played when it arrives. A
     * paused track resumes when asked for again; any other track starts from the beginning.
     */
    private void handlePlay(Intent intent) {
        // -1 stands for no index given; it becomes track 0 below, or in onPlaylistArrived when the
        // list is still loading.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A PLAY naming the current list skips the lookup, so the list object the service already
        // plays stays in use.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            Playlist kept;
            synchronized (loadedPlaylists) {
                kept = loadedPlaylists.get(playlistId);
            }
            if (kept == null) {
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                // Without a load intent the PLAY still waits, for a manager to report the list by
                // itself.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // An intent that can no longer be sent clears the pending id, so a list
                        // arriving later starts nothing.
                        this.pendingPlaylistId = null;
                    }
                }
                // Nothing changes yet: the current track, if any, keeps playing until the list
                // arrives.
                return;
            }
            // Switching lists does not stop the current player; playOrStop below releases it when
            // a new track starts.
            this.setPlaylist(kept);
        }
        if (this.playlist == null) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        // Compared by source and uri, not by index. Example: paused on track 2, a PLAY for 2
        // resumes where it paused; the same PLAY while Playing or Preparing does nothing; a PLAY
        // for 3 goes through playOrStop and starts afresh.
        if (this.currentItem != null && this.playlist.isValidIndex(index) && AudioItem.areSame(this.currentItem, this.playlist.getItem(index))) {
            if (this.state == PlaybackState.Paused) {
                this.player.start();
                this.setState(PlaybackState.Playing);
                this.showNotification();
            }
            return;
        }
        this.playOrStop(index);
    }

    private void onPlaylistArrived(Playlist loaded) {
        if (loaded.id.equals(this.pendingPlaylistId)) {
            this.pendingPlaylistId = null;
            this.setPlaylist(loaded);
            this.playOrStop(this.pendingTrackIndex < 0 ? 0 : this.pendingTrackIndex);
        }
    }

    /**
     * Starts the track at index, or stops when the index is not in the list (for example after
     * the last track with repeat off).
     */
    private void playOrStop(int index) {
        if (this.playlist == null || !this.playlist.isValidIndex(index)) {
            this.stop();
            return;
        }
        // Stored on the playlist first, so NEXT, PREVIOUS and onCompletion step from this track.
        this.playlist.setCurrentIndex(index);
        AudioItem item = this.playlist.getItem(index);
        // The old player goes before the new one is made, so at most one MediaPlayer exists at a
        // time.
        this.releasePlayer();
        this.currentItem = item;
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        // The state, track and title broadcasts go out before the data source is set, so listeners
        // see the new track even when it then fails.
        this.setState(PlaybackState.Preparing);
        this.broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
        this.broadcast(textIntent);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder: folder songs and uri a.mp3
                // open songs/a.mp3. setDataSource has read the descriptor by the time it returns,
                // so it is closed at once.
                AssetFileDescriptor afd = this.getAssets().openFd(this.playlist.folder + "/" + item.uri);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                // A plain path, a file: uri or an http URL.
                this.player.setDataSource(item.uri);
            }
            this.player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            // A track that cannot be opened stops the whole service rather than skipping ahead.
            this.fail(item);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        mp.start();
        this.setState(PlaybackState.Playing);
        // Foreground only while a track plays: pause and stop both drop the notification.
        this.showNotification();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.playlist != null) {
            // TRACK_ENDED rather than MANUAL tells the playlist why it moves on; an index it
            // leaves invalid stops playback.
            this.playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
            this.playOrStop(this.playlist.getCurrentIndex());
        } else {
            this.stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.fail(this.currentItem);
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion after
        // it.
        return true;
    }

    private void fail(AudioItem item) {
        this.stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + item.title);
        this.broadcast(intent);
    }

    private void pause() {
        // Ignored while Preparing, so a track still starts when its preparation finishes.
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            this.setState(PlaybackState.Paused);
            this.stopForeground(true);
        }
    }

    private void stop() {
        this.releasePlayer();
        // Cleared so a later PLAY of the same track starts afresh instead of trying to resume a
        // released player.
        this.currentItem = null;
        this.setState(PlaybackState.Stopped);
        this.stopForeground(true);
        // The service ends unless a screen is still bound to it.
        this.stopSelf();
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
    }

    private void setState(PlaybackState newState) {
        this.state = newState;
        if (this.playlist != null) {
            this.playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        this.broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification opens the playlist's screen, whose class name is the playlist id.
     */
    private void showNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(this.getTrackTitle())
                .setContentText(this.getApplicationInfo().loadLabel(this.getPackageManager()))
                .setOngoing(true)
                .setShowWhen(false);
        if (this.playlist != null) {
            try {
                Intent intent = new Intent(this, Class.forName(this.playlist.id));
                // The screen gets AutoPlayTrack -1 and the fromNotification flag; CLEAR_TOP with
                // SINGLE_TOP reuses an open instance of the screen instead of stacking a new one.
                intent.putExtra("AutoPlayTrack", -1);
                intent.putExtra("fromNotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_IMMUTABLE exists from API 23 on. With request code 0, UPDATE_CURRENT
                // rewrites the extras of the one pending intent that every notification shares.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
            } catch (ClassNotFoundException e) {
                // No screen to open; the notification is shown without one.
            }
        }
        this.startForeground(NOTIFICATION_ID, builder.build());
    }

    public PlaybackState getPlaybackState() {
        return this.state;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayOnStart(boolean playOnStart) {
        this.playOnStart = playOnStart;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Milliseconds into the track, or -1 when no track is loaded.
     */
    public int getPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /**
     * Length of the track in milliseconds, or -1 when no track is loaded.
     */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public String getTrackTitle() {
        return this.currentItem != null ? this.currentItem.title : "";
    }

    public boolean hasTrack() {
        return this.prepared;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    /**
     * True while the track comes over the network rather than from a bundled or local file.
     */
    public boolean isStreaming() {
        // Judged by the uri, not the Source: any non-asset uri starting with http counts, whether
        // the item is URL or STREAM.
        return this.currentItem != null && !this.currentItem.isAsset() && this.currentItem.uri.startsWith("http");
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public void seekTo(int millis) {
        if (this.prepared) {
            this.player.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            this.broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (this.playlist != null) {
            // Without a list the mode is dropped, and getRepeatMode then answers OFF.
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
