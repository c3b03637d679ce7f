/*
 * Activity that lists a playlist of audio tracks and drives playback through a bound AudioService,
 * with play, pause, previous, next, shuffle, repeat and a seek bar. In onCreate the playlist is
 * either built at once from resource arrays or requested from Audio358159_PlaylistManager; the
 * manager's broadcasts, handled by PlaylistManagerReceiver, later install it, sync it into the
 * service and refresh the list. onStart binds the service and registers three local broadcast
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so service callbacks and
 * broadcasts only arrive between those two calls. Row clicks and context-menu groups start
 * playback, downloads, cache deletion, ringtone setting after two permission steps, or a
 * track-info lookup shown through progress dialog 3 and info dialog 2. Shuffle and repeat modes
 * are kept in shared preferences and pushed to both the local and the service playlists.
 */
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

/**
 * The activity is its own click listener for the control buttons and its own row click and row
 * context listener; refreshList passes it three times when it creates the PlaylistAdapter.
 */
public class Audio358159 extends AndromoActivity implements
		View.OnClickListener, PlaylistAdapter.OnRowClickListener,
		PlaylistAdapter.OnRowContextListener {

	/**
	 * Found in onCreate and never reassigned; several handlers call recycler.getAdapter() without
	 * a null check, so the audio_main layout must contain R.id.recycler.
	 */
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView elapsedText;
	private TextView totalText;
	private TextView titleText;
	/**
	 * Stays -1 until onCreate asks DefaultTitles for a style; the chosen value then picks the
	 * default title used in share texts when nothing else describes the track.
	 */
	int styleId = -1;
	/**
	 * Set only when onToolbarSwatchReady receives a color other than -1, and then painted behind
	 * the music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text put in the title view by setTrackTitle. It is saved in onSaveInstanceState and
	 * re-applied in onCreate, and AudioServiceReceiver compares it with the no_track string before
	 * blanking the title.
	 */
	private String statusText;
	/**
	 * Ringtone menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission answer;
	 * -1 when nothing is pending. Every way out of the permission flow, granted, denied or
	 * cancelled, resets it together with pendingTrackIndex.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Playlist row that the pending ringtone request applies to; -1 when nothing is pending.
	 */
	private int pendingTrackIndex = -1;

	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy. It stays null until
	 * the bind completes, so most callers check it before sending intents.
	 */
	private AudioService audioService;
	/**
	 * Filled by cacheConnection. When it is null, the download and delete actions fall back to
	 * starting AudioCacheService with an explicit intent; cancelling a download has no such
	 * fallback.
	 */
	private AudioCacheService cacheService;
	/**
	 * Tracks the cache connection; cleared together with pendingAction when the cache service
	 * disconnects.
	 */
	private boolean cacheServiceBound;
	private CacheEventListener pendingAction;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Receivers are created and registered in onStart only when their field is null, and
	 * unregistered and nulled in onStop, so a null field means not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and dropped in onStop; its background loop checks isCancelled on each track, so
	 * cancelling ends the pass early.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * One Toast is reused by showToast, so a new shuffle or repeat message replaces the shown text
	 * instead of queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Both icon colors start at the same fixed value and are recomputed by applyThemeColors from
	 * the toolbar theme or from the swatch text color.
	 */
	private int activeIconColor = -536870913;
	private int inactiveIconColor = -536870913;
	/**
	 * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
	 * requested. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These four flags decide which entries onRowContextMenu adds and whether
	 * onContextItemSelected acts on a group; all start enabled.
	 */
	private boolean contextRingtoneEnabled = true;
	private boolean contextNotificationEnabled = true;
	private boolean contextAlarmEnabled = true;
	private boolean contextShareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the options menu.
	 */
	private boolean shareMenuEnabled = true;

	private static boolean defaultEnabled = true;

	/**
	 * Shared by all instances; only isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();

	/**
	 * True while info dialog 2 is meant to be open. onPrepareDialog fills the dialog only when it
	 * is set, its OK and cancel handlers clear it, and onCreate passes a max age of 0 to the
	 * playlist load when it was set before recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog. onSaveInstanceState reads it from the live view,
	 * onCreate restores it, and onPrepareDialog scrolls back to it after putting in the
	 * description.
	 */
	int trackInfoScrollY;
	/**
	 * The six track-info texts are written by showTrackInfo, LoadCallback and ShowItemInfo and
	 * read by onPrepareDialog; a null or empty artist, album, year, stream or description value
	 * hides that section of the dialog.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Item whose info is being fetched. It is set before showDialog(3), consumed when
	 * onPrepareDialog starts the lookup, cleared when a result or error arrives, and saved as a
	 * parcelable so a lookup still running survives recreation.
	 */
	AudioItem pendingItem;
	/**
	 * Lookup task in flight; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask pendingTask;
	/**
	 * URI of the last live stream whose lookup failed as unparsable or unreadable; such a stream
	 * is not looked up again. Being volatile, a write from whichever thread runs the lookup
	 * callback is visible to the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * Created with the activity, so it posts to the main thread; the dialog steps of the info flow
	 * are posted through it.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Null until a playlist is built in onCreate or delivered by the playlist manager, so the
	 * handlers check it before use.
	 */
	private Playlist playlist;
	/**
	 * True when the track resource arrays need expanding by the playlist manager. It decides
	 * whether onCreate loads instead of building, whether onRestart reloads, and whether onStop
	 * saves.
	 */
	private boolean playlistExpandable;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. Whichever of
	 * onServiceConnected or refreshList first sees both a service and a playlist consumes it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Request to start from track 0, consumed under the same rule as autoPlayTrack; onCreate sets
	 * it to false.
	 */
	private boolean startPlaybackPending;
	/**
	 * Set when a spinner was asked for before the menu existed, so onCreateOptionsMenu can start
	 * it later; also saved across recreation.
	 */
	private boolean refreshAnimating;
	/**
	 * Refresh menu item, or null when the menu is not built yet or the item was removed because no
	 * refresh is needed.
	 */
	private MenuItem refreshItem;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
	 */
	private boolean configChanging;
	/**
	 * Decides whether the refresh menu item is kept; set for expandable playlists and saved across
	 * recreation.
	 */
	private boolean needRefresh;
	/**
	 * Visibility the next blink tick applies to the elapsed-time text; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * Connection for the AudioService bind started in onStart or playTrack. On connect it
	 * reconciles this screen's playlist with the one the service holds and may start a requested
	 * track.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
											 IBinder serviceBinder) {
			// The cast relies on the service returning a ServiceBinder inside this process;
			// serviceRef then yields the AudioService instance.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef
					.get();
			serviceBound = true;
			// Seek bar, times and play or pause buttons are refreshed as soon as the service can
			// be asked for its state.
			updateSeekBar();
			// A service that is already paused starts the blinking of the elapsed time, as a
			// Paused broadcast would.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinkHelper != null) {
					blinkHelper.start();
				}
			}
			// A non-empty service playlist that isSameAs this one replaces the local instance, so
			// screen and service share one playlist object and its current index. A non-empty
			// service playlist for something else is left alone. An empty or missing one is
			// replaced by this screen's playlist.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						// Reset of startIndex to 0 and of play-on-start to false; the same pair is
						// set wherever this activity hands the service a playlist.
						audioService.startIndex = 0;
						audioService.setPlayOnStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recycler
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayOnStart(false);
				}
				// A track index passed in the launching intent wins over the generic
				// start-from-the-top request. Both flags are cleared after use, so a later
				// reconnect won't replay the track. Playback already under way is never
				// interrupted: it starts only if the service is stopped, or paused on a different
				// playlist.
				boolean idle = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				if (autoPlayTrack >= 0) {
					if (idle) playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else {
					if (startPlaybackPending) {
						if (idle) playTrack(0);
						startPlaybackPending = false;
					}
				}
			}
			// Icons follow the stored modes once the service is connected, since getShuffleMode
			// and getRepeatMode may fall back on it.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * Connection for AudioCacheService; on connect it selects the cache file and asks for this
	 * screen's cache data to load.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name,
											 IBinder serviceBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef
					.get();
			cacheServiceBound = true;
			// The cache file is switched before the screen-specific load is requested.
			cacheService.switchCache("audio_cache.dat");
			cacheService.requestLoad("Audio358159_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A stored cache action is dropped together with the connection.
			pendingAction = null;
		}
	};
	/**
	 * Each tick shows or hides the elapsed-time text. It starts when playback pauses, and the
	 * Preparing, Playing and Stopped broadcasts stop it and force the text visible, so it never
	 * stays hidden once playback resumes.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (elapsedText != null) {
				elapsedText.setVisibility(blinkVisible ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Fixed type name for analytics; getEventName builds its event name from the same word.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio358159_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Request codes 1, 2 and 3 are the context menu groups (ringtone, notification, alarm). They
	 * map to the ringtone types that getRingtoneTypeName accepts. A denied or empty result does
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					break;
				}
				setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					break;
				}
				setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					break;
				}
				setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending state is cleared for every request code, including denials and codes passed on
		// to the superclass, so a later result cannot act on a stale row.
		this.pendingRequestCode = -1;
		this.pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 comes only from the system write-settings screen opened in
		// requestWriteSettingsPermission. The result code is ignored and the permission is re-read
		// with canWriteSettings; when granted, the stored request goes on to the storage check in
		// startRingtoneAction, otherwise it is forgotten.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRequestCode != -1
						&& this.pendingTrackIndex != -1) {
					startRingtoneAction(this.pendingRequestCode,
							this.pendingTrackIndex);
				}
			} else {
				this.pendingRequestCode = -1;
				this.pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int vid = v.getId();
			// Play hands this playlist to the service, then starts the service with its play
			// action, the playlist's current index (0 without a playlist) and player type 0.
			if (vid == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					Intent serviceIntent = new Intent(
							audioService.getPlayAction(), null,
							this, audioService
							.getClass()
					);
					int trackIndex = playlist != null ? playlist
							.getCurrentIndex() : 0;
					serviceIntent.putExtra(
							"com.quavero.ringtonesipongebob.mp3offline.extra.TRACK_INDEX",
							trackIndex);
					serviceIntent.putExtra(
							"com.quavero.ringtonesipongebob.mp3offline.extra.PLAYER_TYPE",
							0);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else {
				// Pause and stop only send the service its own action intents; they need a bound
				// service.
				if (vid == R.id.pause) {
					if (audioService != null) {
						Intent serviceIntent = new Intent(
								audioService.getPauseAction(),
								null,
								this,
								audioService.getClass()
						);
						startService(serviceIntent);
					}
				} else {
					if (vid == R.id.stop) {
						if (audioService != null) {
							Intent serviceIntent = new Intent(
									audioService.getStopAction(),
									null,
									this,
									audioService.getClass()
							);
							startService(serviceIntent);
						}
					} else {
						// When the service holds this playlist, previous goes to the service.
						// Otherwise only the local selection moves back and the list is redrawn,
						// so playback elsewhere is not disturbed.
						if (vid == R.id.prev) {
							if (isPlayingThisPlaylist()) {
								Intent serviceIntent = new Intent(
										audioService.getPrevAction(),
										null,
										this,
										audioService.getClass()
								);
								startService(serviceIntent);
							} else {
								if (playlist != null) {
									playlist.previous();
									RecyclerView.Adapter adapter = recycler
											.getAdapter();
									if (adapter != null) {
										adapter.notifyDataSetChanged();
									}
								} else {
									Toast.makeText(
											this,
											R.string.error_no_playlist,
											Toast.LENGTH_LONG)
											.show();
								}
							}
						} else {
							// Next follows the same split as previous; the local path advances
							// with the MANUAL reason.
							if (vid == R.id.next) {
								if (isPlayingThisPlaylist()) {
									Intent serviceIntent = new Intent(
											audioService.getNextAction(),
											null,
											this,
											audioService.getClass()
									);
									startService(serviceIntent);
								} else {
									if (playlist != null) {
										playlist.advance(Playlist.AdvanceReason.MANUAL);
										RecyclerView.Adapter adapter = recycler
												.getAdapter();
										if (adapter != null) {
											adapter.notifyDataSetChanged();
										}
									} else {
										Toast.makeText(
												this,
												R.string.error_no_playlist,
												Toast.LENGTH_LONG)
												.show();
									}
								}
							} else {
								// The shuffle button toggles between SEQUENTIAL and SHUFFLE and
								// shows a toast naming the new state.
								if (vid == R.id.indicator_shuffle) {
									if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
										setShuffleMode(
												Playlist.ShuffleMode.SHUFFLE,
												getString(R.string.audio_shuffle_is_on));
									} else {
										setShuffleMode(
												Playlist.ShuffleMode.SEQUENTIAL,
												getString(R.string.audio_shuffle_is_off));
									}
								} else {
									// The repeat button cycles OFF, then ONE_TRACK, then
									// ALL_TRACKS, then back to OFF; for example, two presses from
									// OFF leave ALL_TRACKS.
									if (vid == R.id.indicator_repeat) {
										switch (getRepeatMode()) {
											case OFF:
												setRepeatMode(
														Playlist.RepeatMode.ONE_TRACK,
														getString(R.string.repeating_current_song));
												break;
											case ONE_TRACK:
												setRepeatMode(
														Playlist.RepeatMode.ALL_TRACKS,
														getString(R.string.repeating_all_songs));
												break;
											case ALL_TRACKS:
												setRepeatMode(
														Playlist.RepeatMode.OFF,
														getString(R.string.repeat_is_off));
												break;
											default:
												break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu items carry the track index as their item id and the action as their group
		// id (see onRowContextMenu). An id of -1 has no track and goes to the superclass.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		switch (group) {
			// Group 4 shares the row as plain text. Should describeItem return an empty text, the
			// default title stands in; a missing item or playlist shows an error toast instead.
			case 4: {
				if (this.contextShareEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem playlistItem = this.playlist
								.getItem(index);
						if (playlistItem != null) {
							String text = describeItem(playlistItem);
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
										DefaultTitles.getDefaultTitle(this, this.styleId));
							}
							shareIntent = new Intent("android.intent.action.SEND");
							shareIntent.setType("text/plain");
							shareIntent.putExtra("android.intent.extra.TEXT",
									text);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast
								.makeText(this, R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
						return true;
					}
					return true;
				}
				return true;
			}
			// Groups 1 to 3 need two permissions in turn. WRITE_SETTINGS comes first, checked here
			// or requested through the system settings screen; the storage permission is then
			// checked in startRingtoneAction.
			case 1: {
				if (this.contextRingtoneEnabled) {
					if (canWriteSettings()) {
						startRingtoneAction(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
				}
				return true;
			}
			case 2: {
				if (this.contextNotificationEnabled) {
					if (canWriteSettings()) {
						startRingtoneAction(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				return true;
			}
			case 3: {
				if (this.contextAlarmEnabled) {
					if (canWriteSettings()) {
						startRingtoneAction(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				return true;
			}
			// Group 6 remembers the item and shows progress dialog 3. Preparing that dialog starts
			// the actual lookup, so the choice between file tags and stream status is made in
			// onPrepareDialog.
			case 6: {
				if (this.playlist == null) {
					return true;
				}
				AudioItem playlistItem = this.playlist.getItem(index);
				if (playlistItem == null) {
					return true;
				}
				boolean liveStream = playlistItem.source.isLiveStream();
				if (!liveStream) {
					this.pendingItem = playlistItem;
					showDialog(3);
					return true;
				}
				this.pendingItem = playlistItem;
				showDialog(3);
				return true;
			}
			// Groups 14 and 15 both play the row's track.
			case 14:
			case 15: {
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				return true;
			}
			// Group 16 pauses only when the service holds this playlist and the row is its current
			// track; on any other row it does nothing.
			case 16: {
				if (this.audioService != null) {
					if (this.playlist != null) {
						boolean triggerPause;
						boolean isPlayingThisPlaylist = this.playlist
								.isSameAs(this.audioService.getPlaylist());
						triggerPause = isPlayingThisPlaylist
								&& this.playlist.isCurrentIndex(index);
						if (triggerPause) {
							this.audioService.startIndex = 0;
							this.audioService.setPlayOnStart(false);
							Intent serviceIntent = new Intent(
									this.audioService.getPauseAction(),
									null,
									this,
									this.audioService.getClass()
							);
							startService(serviceIntent);
							return true;
						}
					}
					return true;
				} else {
					return true;
				}
			}
			// Group 17 stops under the same rule as group 16.
			case 17: {
				if (this.audioService != null) {
					if (this.playlist != null) {
						boolean triggerStop;
						boolean isPlayingThisPlaylist = this.playlist
								.isSameAs(this.audioService.getPlaylist());
						triggerStop = isPlayingThisPlaylist
								&& this.playlist.isCurrentIndex(index);
						if (triggerStop) {
							this.audioService.startIndex = 0;
							this.audioService.setPlayOnStart(false);
							Intent serviceIntent = new Intent(
									this.audioService.getStopAction(),
									null,
									this,
									this.audioService.getClass()
							);
							startService(serviceIntent);
							return true;
						}
					}
					return true;
				} else {
					return true;
				}
			}
			// Group 18 restarts from 0. For the current track it seeks the service to 0 and resets
			// the cached progress; for any other row only the cached progress is reset, which
			// needs the cache service. The list is redrawn only when something was reset.
			case 18: {
				if (this.audioService == null || this.playlist == null) {
					return true;
				} else {
					boolean triggerSetProgress = false;
					if (this.playlist
							.isSameAs(this.audioService.getPlaylist())
							&& this.playlist.isCurrentIndex(index)) {
						this.audioService.startIndex = 0;
						this.audioService.setPlayOnStart(false);
						this.audioService.seekTo(0);
						if (this.cacheService != null) {
							this.cacheService.setProgress(
									this.playlist.getUri(index), 0);
						}
						triggerSetProgress = true;
					} else {
						if (this.cacheService != null) {
							this.cacheService.setProgress(
									this.playlist.getUri(index), 0);
							triggerSetProgress = true;
						}
					}
					if (triggerSetProgress) {
						RecyclerView.Adapter adapter = this.recycler
								.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
					return true;
				}
			}
			// Group 11 downloads a non-live, downloadable track and plays it when done. It builds
			// a play intent for AudioService carrying the row index, player type, playlist id,
			// manager prefix, title and a PendingIntent for the playlist manager's load intent,
			// and passes that play intent as the download's auto-play PendingIntent.
			case 11: {
				if (this.playlist == null) {
					return true;
				}
				AudioItem playlistItem = this.playlist.getItem(index);
				if (playlistItem == null) {
					return true;
				}
				if (playlistItem.isDownloadable()) {
					boolean liveStream = playlistItem.source.isLiveStream();
					if (!liveStream) {
						// Each PendingIntent gets its own request code from RequestIdGenerator.
						// With flags 0 an equal intent under an equal code returns the existing
						// PendingIntent with its old extras, so separate codes keep each one's
						// extras.
						int requestId = RequestIdGenerator.next();
						Playlist thisPlaylist = this.playlist;
						String itemTitle = playlistItem.title;
						PendingIntent autoPlay;
						Intent playIntent = new Intent(
								"com.quavero.ringtonesipongebob.mp3offline.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent
								.putExtra(
										"com.quavero.ringtonesipongebob.mp3offline.extra.TRACK_INDEX",
										index);
						playIntent
								.putExtra(
										"com.quavero.ringtonesipongebob.mp3offline.extra.PLAYER_TYPE",
										0);
						if (thisPlaylist != null) {
							playIntent
									.putExtra(
											"com.quavero.ringtonesipongebob.mp3offline.extra.PLAYLIST_ID",
											thisPlaylist.id);
						}
						playIntent
								.putExtra(
										"com.quavero.ringtonesipongebob.mp3offline.extra.PLAYLIST_MANAGER_PREFIX",
										Audio358159_PlaylistManager.getActionPrefix());

						if (itemTitle != null && !itemTitle.isEmpty()) {
							playIntent
									.putExtra(
											"com.quavero.ringtonesipongebob.mp3offline.extra.TITLE",
											itemTitle);
						}
						Intent plManagerIntent = Audio358159_PlaylistManager.buildLoadIntent(this, "Audio358159_playlist.json");
						// The load PendingIntent must exist before the play intent is wrapped,
						// because it travels inside the play intent as an extra.
						autoPlay = PendingIntent.getService(this,
								RequestIdGenerator.next(), plManagerIntent, 0);
						playIntent
								.putExtra(
										"com.quavero.ringtonesipongebob.mp3offline.extra.PLAYLIST_LOAD_INTENT",
										autoPlay);
						autoPlay = PendingIntent.getService(this, requestId,
								playIntent, 0);
						// A null PendingIntent makes it show an error toast instead of starting
						// the download.
						if (autoPlay != null) {
							if (this.cacheService != null) {
								this.cacheService.download(
										playlistItem.uri, false, true,
										autoPlay);
							} else {
								// Without a cache connection the same download is requested by a
								// DOWNLOAD intent with the source URI, auto-play on and the
								// auto-play PendingIntent.
								Intent serviceIntent = new Intent(
										"com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								serviceIntent
										.putExtra(
												"com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI",
												playlistItem.uri);
								serviceIntent
										.putExtra(
												"com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY",
												true);
								serviceIntent
										.putExtra(
												"com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY_INTENT",
												autoPlay);
								startService(serviceIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						} else {
							Toast
									.makeText(
											this,
											R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
							return true;
						}
					} else {
						return true;
					}
				} else {
					return true;
				}
			}
			// Group 12 queues a non-live, downloadable track without auto-play; the fallback
			// intent sets AUTOPLAY to false.
			case 12: {
				if (this.playlist == null) {
					return true;
				}
				AudioItem playlistItem = this.playlist.getItem(index);
				if (playlistItem == null) {
					return true;
				}
				if (playlistItem.isDownloadable()) {
					boolean liveStream = playlistItem.source.isLiveStream();
					if (!liveStream) {
						if (this.cacheService != null) {
							this.cacheService.queueDownload(playlistItem.uri);
							return true;
						} else {
							Intent serviceIntent = new Intent(
									"com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							serviceIntent
									.putExtra(
											"com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI",
											playlistItem.uri);
							serviceIntent
									.putExtra(
											"com.quavero.ringtonesipongebob.mp3offline.extra.AUTOPLAY",
											false);
							startService(serviceIntent);
							return true;
						}
					} else {
						return true;
					}
				} else {
					return true;
				}
			}
			// Group 19 deletes the cached copy, by direct call when connected or by a DELETE
			// intent otherwise.
			case 19: {
				if (this.playlist == null) {
					return true;
				}
				AudioItem playlistItem = this.playlist.getItem(index);
				if (playlistItem == null) {
					return true;
				}
				if (this.cacheService != null) {
					this.cacheService.deleteCached(playlistItem.uri);
					return true;
				} else {
					Intent serviceIntent = new Intent(
							"com.quavero.ringtonesipongebob.mp3offline.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					serviceIntent
							.putExtra(
									"com.quavero.ringtonesipongebob.mp3offline.extra.FROM_URI",
									playlistItem.uri);
					startService(serviceIntent);
					return true;
				}
			}
			// Group 13 cancels a download only through a connected cache service; without one it
			// silently does nothing.
			case 13: {
				if (this.playlist == null) {
					return true;
				}
				if (this.cacheService == null) {
					return true;
				}
				AudioItem playlistItem = this.playlist.getItem(index);
				if (playlistItem == null) {
					return true;
				}
				this.cacheService.cancelDownload(playlistItem.uri);
				return true;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: the controls stub is inflated before the buttons are looked up, because
		// they live in the music_controls layout.
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager
				.getInstance(this);

		setToolbarTitle(R.string.Audio358159_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// An inflated id of NO_ID keeps the ids set in the music_controls layout, which
			// findViewById relies on below.
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The button fields may already hold views, so each is looked up only when still null.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// The recycler comes from the audio_main layout set by setContentView; a fixed size lets
		// it skip relayout when items change.
		this.recycler = (RecyclerView) findViewById(R.id.recycler);
		this.recycler.setHasFixedSize(true);

		this.layoutManager = new LinearLayoutManager(this);
		this.recycler.setLayoutManager(this.layoutManager);

		// styleId is passed to DefaultTitles as an index; -1 means not yet picked.
		if (this.styleId == -1) {
			this.styleId = DefaultTitles.getDefaultStyleId(this);
		}

		boolean gettingTrackInfo = false;
		// Values saved by onSaveInstanceState are read back under the same keys; a saved pending
		// item means a lookup was running.
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (this.pendingItem != null) {
				gettingTrackInfo = true;
			}
			this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackYear = savedInstanceState.getString("TrackInfoYear");
			this.trackShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			this.trackDescription = savedInstanceState
					.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.refreshAnimating = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// The "fromNotification" extra is read but its value is not kept.
		Intent callingIntent = getIntent();
		if (callingIntent != null) {
			this.autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
			callingIntent.getBooleanExtra("fromNotification", false);
		}
		this.startPlaybackPending = false;
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist. Expandability is only recomputed on a fresh start, since a
		// restored state already carries it, and the spinner resumes if an expansion is running.
		if (!Audio358159_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio358159_track_types,
					R.array.Audio358159_track_files);
			// Expandable playlists are loaded from the saved JSON file by the manager. A
			// PLAYLIST_LOADED broadcast installs the result; PLAYLIST_NOT_LOADED triggers
			// expandPlaylist.
			if (this.playlistExpandable) {
				this.needRefresh = true;
				long maxAgeMillis;
				// A max age of 0 is passed when the track-info dialog was open or a lookup was
				// pending; otherwise it is one day.
				if (this.showingTrackInfo || gettingTrackInfo) {
					maxAgeMillis = 0L;
				} else {
					maxAgeMillis = DateUtils.DAY_IN_MILLIS;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// Non-expandable playlists are built at once from the four track resource arrays,
				// with stored shuffle and repeat modes and the class name as playlist id, as
				// expandPlaylist also sets.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio358159/playlist_826530_714185_358159";
				Playlist.PlaylistBuilder tracksBuilder = builder
						.withResources(this, R.array.Audio358159_track_files,
								R.array.Audio358159_track_titles,
								R.array.Audio358159_track_descriptions,
								R.array.Audio358159_track_types);
				tracksBuilder.type = Playlist.PlaylistType.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.playlistId = getClass().getName();
				playlist = tracksBuilder.build();

				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio358159_track_types,
						R.array.Audio358159_track_files);
				this.needRefresh = this.playlistExpandable;
			}
			if (Audio358159_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// While this screen is in front, the volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdsHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// "window" is the value of Context.WINDOW_SERVICE.
		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the icon color from the toolbar theme until a swatch
		// color arrives.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 3: {
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(
						R.string.getting_track_info));
				dialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels a running lookup, forgets its item and
				// removes the dialog so the next showDialog(3) builds a fresh one; with no task
				// running it does nothing.
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (Audio358159.this.pendingTask != null) {
							Audio358159.this.pendingTask
									.cancel(true);
							Audio358159.this.pendingTask = null;
							Audio358159.this.pendingItem = null;
							Audio358159.this.removeDialog(3);
						}
					}
				});
				return dialog;
			}
			case 2: {
				// trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
				// views; a new one is inflated whenever dialog 2 is rebuilt after removeDialog(2).
				this.trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null
				);

				return new AlertDialog.Builder(this)
						.setTitle(R.string.audio_context_menu_track_info)
						.setView(
								this.trackInfoView
						).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog, int which) {
										// Closing the dialog with OK or by cancelling clears
										// showingTrackInfo, so onPrepareDialog and onCreate no
										// longer treat it as open.
										Audio358159.this.showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
									DialogInterface dialog) {
								Audio358159.this.showingTrackInfo = false;
							}
						}).create();
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is shown in the toolbar when sharing is on, and removed from the menu
		// otherwise.
		if (this.shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only while a refresh is needed; a spinner requested earlier,
		// before the menu was built, starts now that the item is known.
		if (this.needRefresh) {
			this.refreshItem = menu.findItem(R.id.refresh);
			if (this.refreshAnimating) {
				startRefreshAnimation();
			}
		} else {
			this.refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdsHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A lookup still running is cancelled so its result cannot reach a destroyed activity.
		if (this.pendingTask != null) {
			this.pendingTask.cancel(true);
			this.pendingTask = null;
		}
		this.pendingItem = null;

		this.audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			// Refresh first stores the scroll position and playback state, then rebuilds the
			// playlist from resources through the manager.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			// The two shuffle entries leave handled false, so after setting the mode the item is
			// also passed to the superclass.
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			// Repeat entries count as handled only when a playlist exists; without one the item
			// goes to the superclass and the mode stays unchanged.
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			// This entry only shows a toast saying there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.stop: {
				if (this.audioService != null) {
					Intent serviceIntent = new Intent(
							this.audioService.getStopAction(),
							null,
							this,
							this.audioService.getClass()
					);

					startService(serviceIntent);
				}
				handled = true;
				break;
			}
			// Share prefers the service's track: "listening to" its title, unless that title is
			// the no_track text, followed by the item's URI when shareable. Without a service
			// track it falls back to describeItem of the local current item, and then to the
			// default title.
			case R.id.share: {
				String shareText = "";
				String subjectText;
				if (this.audioService != null && this.audioService.hasTrack()) {
					String title = this.audioService.getTrackTitle();
					if (title != null && title.length() > 0) {
						if (!title
								.equals(getString(R.string.no_track))) {
							shareText = getString(
									R.string.listening_to,
									title);
						}
					}
					AudioItem playerItem = this.audioService
							.getCurrentItem();
					if (playerItem != null && playerItem.isShareable()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + playerItem.uri;
					}
				} else {
					if (this.playlist != null
							&& this.playlist.getCurrentIndex() != -1) {
						shareText = describeItem(this.playlist
								.getCurrentItem());
					}
				}
				subjectText = shareText;
				if (subjectText.length() == 0) {

					subjectText = getString(R.string.listening_to,
							DefaultTitles.getDefaultTitle(this, this.styleId));

				}

				Intent shareIntent = new Intent(
						"android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT",
						subjectText);

				startActivity(shareIntent);

				handled = true;
				break;
			}
		}
		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		} else {
			return true;
		}
	}

	@Override
	protected void onPause() {
		// Scroll position and playback state are written on every pause, so they survive the
		// process being killed while hidden.
		super.onPause();
		savePlaybackState();
		this.configChanging = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			// The info dialog is filled only while showingTrackInfo is set and its view exists;
			// otherwise it keeps its previous contents.
			case 2: {
				TextView bodyText;
				if (this.showingTrackInfo
						&& this.trackInfoView != null) {

					// An empty title shows the track_has_no_title text instead of a blank line.
					TextView titleText = (TextView) this.trackInfoView
							.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText
								.setText((this.trackTitle == null || this.trackTitle
										.length() <= 0) ? getString(R.string.track_has_no_title)
										: this.trackTitle);
					}

					// Artist, album, year, stream status and description each have a heading, a
					// separator line and a text view; all three are shown when the value is
					// non-empty and set to GONE otherwise, and a missing view is skipped.
					View artistHeading = this.trackInfoView
							.findViewById(R.id.artist_heading);
					View artistTop = this.trackInfoView
							.findViewById(R.id.artist_line);
					TextView artistText = (TextView) this.trackInfoView
							.findViewById(R.id.artist_text);
					if (this.trackArtist != null && this.trackArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistTop != null) {
							artistTop.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(this.trackArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistTop != null) {
							artistTop.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = this.trackInfoView
							.findViewById(R.id.album_heading);
					View albumTop = this.trackInfoView
							.findViewById(R.id.album_line);
					TextView albumText = (TextView) this.trackInfoView
							.findViewById(R.id.album_text);
					if (this.trackAlbum != null && this.trackAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumTop != null) {
							albumTop.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(this.trackAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumTop != null) {
							albumTop.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = this.trackInfoView
							.findViewById(R.id.year_heading);
					View yearTop = this.trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) this.trackInfoView
							.findViewById(R.id.year_text);
					if (this.trackYear != null && this.trackYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearTop != null) {
							yearTop.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(this.trackYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearTop != null) {
							yearTop.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = this.trackInfoView
							.findViewById(R.id.shoutcast_heading);
					View shoutcastTop = this.trackInfoView
							.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) this.trackInfoView
							.findViewById(R.id.shoutcast_text);
					if (this.trackShoutcast != null
							&& this.trackShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastTop != null) {
							shoutcastTop.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(this.trackShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastTop != null) {
							shoutcastTop.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = this.trackInfoView
							.findViewById(R.id.description_heading);
					View descriptionTop = this.trackInfoView
							.findViewById(R.id.description_line);
					bodyText = (TextView) this.trackInfoView
							.findViewById(R.id.description_text);
					if (this.trackDescription != null
							&& this.trackDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading
									.setVisibility(View.VISIBLE);
						}
						if (descriptionTop != null) {
							descriptionTop.setVisibility(View.VISIBLE);
						}
						if (bodyText != null) {
							bodyText.setText(this.trackDescription);
							bodyText.setVisibility(View.VISIBLE);
							final ScrollView scrollbox = (ScrollView) this.trackInfoView
									.findViewById(R.id.scrollview);
							if (scrollbox != null) {
								// Scrolling is posted so it runs after the new description has
								// been laid out; scrolling at once could be limited by the old
								// content height.
								scrollbox.post(new Runnable() {
									@Override
									public final void run() {
										scrollbox.scrollTo(
												0, Audio358159.this.trackInfoScrollY
										);
									}
								});
							}
							return;
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionTop != null) {
							descriptionTop.setVisibility(View.GONE);
						}
						if (bodyText != null) {
							bodyText.setVisibility(View.GONE);
						}
					}
				}
				return;
			}
			default: {
				return;
			}
			// Preparing the progress dialog is what starts the lookup. Assets are read locally,
			// other non-live items by RemoteLoadTask, and live streams by LookupTask when their
			// URI differs from lastBadHtml. Each task's callback fills and shows the info dialog.
			case 3: {
				// A final local copy lets the posted runnable below use the item after the field
				// is cleared.
				final AudioItem pendingItem = this.pendingItem;
				if (pendingItem != null) {
					boolean liveStream = pendingItem.source.isLiveStream();
					if (!liveStream) {
						this.pendingItem = pendingItem;
						LoadCallback listener = new LoadCallback(this, pendingItem);
						// Asset paths are joined with the playlist folder when it is non-empty;
						// for example folder "music" and uri "a.mp3" open "music/a.mp3".
						if (pendingItem.isAsset()) {
							AssetLoadTask atask = new AssetLoadTask(listener);
							this.pendingTask = atask;
							try {
								String assetPath = pendingItem.uri;
								String pathPrefix = this.playlist
										.folder;
								String fullPath = pathPrefix != null
										&& !"".equals(pathPrefix) ? pathPrefix
										+ "/" + assetPath : assetPath;
								atask.execute(new AssetFileDescriptor[] {
										getAssets().openFd(fullPath)
								});
								return;
							} catch (IOException e) {
								e.printStackTrace();
								this.pendingTask = null;
								this.pendingItem = null;
								if (this.handler != null) {
									this.handler
											.post(new Runnable() {
												@Override
												public void run() {
													Audio358159.this.showTrackInfo(
															pendingItem, ItemResult.empty());
												}
											});
								}
								return;
							}
						}
						// Other non-live items are read by RemoteLoadTask from their URI;
						// LoadCallback receives the tags.
						RemoteLoadTask task = new RemoteLoadTask(listener);
						this.pendingTask = task;
						task.execute(new String[] { pendingItem.uri });
						return;
					}
					if (isNewBadHtml(pendingItem.uri)) {
						this.pendingItem = pendingItem;
						LookupCallback lookupListener = new LookupCallback(this, pendingItem);
						LookupTask task = new LookupTask(lookupListener);
						this.pendingTask = task;
						task.execute(new String[] { pendingItem.uri });
						return;
					}
					// A stream that already failed skips the lookup and shows title and
					// description at once.
					this.handler.post(new ShowItemInfo(this, pendingItem));
					return;
				}
				// With no pending item, for example after recreation without one, the progress
				// dialog is removed on a later turn of the main loop instead of while it is being
				// prepared.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public void run() {
							Audio358159.this.removeDialog(3);
						}
					});
					return;
				}
				return;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Each time the menu opens, the checked shuffle and repeat sub-items follow the stored
		// modes, so changes made with the buttons show up here.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem shuffleMenuItem;
				Playlist.ShuffleMode currentMode = getShuffleMode();
				if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMenuItem = subMenu
							.findItem(R.id.shuffle_mode_off);
				} else {
					shuffleMenuItem = subMenu
							.findItem(R.id.shuffle_mode_on);
				}
				if (shuffleMenuItem != null) {
					shuffleMenuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				MenuItem repeatMenuItem;
				Playlist.RepeatMode currentMode = getRepeatMode();
				switch (currentMode) {
					case OFF:
					default: {
						repeatMenuItem = subMenu
								.findItem(R.id.repeat_mode_off);
						break;
					}
					case ONE_TRACK: {
						repeatMenuItem = subMenu
								.findItem(R.id.repeat_mode_single);
						break;
					}
					case ALL_TRACKS: {
						repeatMenuItem = subMenu
								.findItem(R.id.repeat_mode_all);
						break;
					}
				}
				if (repeatMenuItem != null) {
					repeatMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back from the background, an expandable playlist is refreshed from the manager's state:
		// EXPANDED re-runs the expansion, SAVED reloads the file with a one-day max age, and any
		// other status does nothing.
		if (this.playlistExpandable) {
			AdsHelper.refresh();
			LoadStatus status = Audio358159_PlaylistManager.getStatus(this);
			if (status == LoadStatus.EXPANDED) {
				expandPlaylist();
			} else {
				if (status == LoadStatus.SAVED) {
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
					return;
				}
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
		// Marks that the activity is being recreated for a configuration change; onPause clears
		// it.
		this.configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The pending item is stored only while a lookup runs; its presence on restore sets
		// gettingTrackInfo in onCreate.
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is open; otherwise the last
		// stored value is not written.
		if (this.showingTrackInfo && this.trackInfoView != null) {
			View scrollbox = this.trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollbox != null) {
				this.trackInfoScrollY = scrollbox.getScrollY();
				outState
						.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackTitle);
		outState.putString("TrackInfoAlbum", this.trackAlbum);
		outState.putString("TrackInfoArtist", this.trackArtist);
		outState.putString("TrackInfoYear", this.trackYear);
		outState.putString("TrackInfoShoutcast", this.trackShoutcast);
		outState.putString("TrackInfoDescription",
				this.trackDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				this.refreshAnimating);
		outState.putBoolean("NeedRefreshAction", this.needRefresh);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		IntentFilter broadcastFilter;

		// Order: player type, bind, then receivers. The bind is requested only once until onStop
		// undoes it.
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBinding) {
			this.serviceBinding = true;
			Intent startIntent = new Intent(
					"com.quavero.ringtonesipongebob.mp3offline.audio.action.START",
					null, this, AudioService.class);
			startIntent.putExtra(
					"com.quavero.ringtonesipongebob.mp3offline.extra.PLAYER_TYPE",
					0);
			// BIND_AUTO_CREATE: binding also creates the service.
			bindService(startIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		// Receivers go through LocalBroadcastManager, so only senders inside this process reach
		// them; the null checks stop a second onStart from registering a receiver twice.
		if (this.audioServiceReceiver == null) {
			broadcastFilter = new IntentFilter(
					"com.quavero.ringtonesipongebob.mp3offline.broadcast.STATE_CHANGED");
			broadcastFilter
					.addAction("com.quavero.ringtonesipongebob.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			broadcastFilter
					.addAction("com.quavero.ringtonesipongebob.mp3offline.broadcast.POSITION_CHANGED");
			broadcastFilter
					.addAction("com.quavero.ringtonesipongebob.mp3offline.broadcast.TRACK_CHANGED");
			broadcastFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.broadcast.ERROR");
			broadcastFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.audioServiceReceiver, broadcastFilter
				);
			}
		}
		if (this.setRingtoneReceiver == null) {
			broadcastFilter = new IntentFilter(
					"com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.RINGTONE_SET"
			);
			broadcastFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.ERROR"
			);
			broadcastFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (this.setRingtoneReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.setRingtoneReceiver, broadcastFilter
				);
			}
		}
		if (this.playlistManagerReceiver == null) {
			broadcastFilter = new IntentFilter(
					"com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.broadcast.PLAYLIST_LOADED"
			);
			broadcastFilter
					.addAction("com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					);
			broadcastFilter
					.addAction("com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.broadcast.PLAYLIST_SAVED"
					);
			broadcastFilter
					.addAction("com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					);
			broadcastFilter.addAction("com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.broadcast.ERROR"
			);
			broadcastFilter
					.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (this.playlistManagerReceiver != null) {
				this.broadcastManager.registerReceiver(
						this.playlistManagerReceiver, broadcastFilter
				);
			}
		}
		// The service is usually not bound yet here, so the seek bar starts disabled and
		// onServiceConnected refreshes it.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The playlist is saved only when the manager is not already saving or expanding, so two
		// writes of the same file don't overlap.
		if (this.playlistExpandable) {
			if (!Audio358159_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		if (this.cacheSyncTask != null) {
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		// Unbinding whenever a bind was at least requested keeps bind and unbind calls paired.
		if (this.serviceBound || this.serviceBinding) {
			unbindService(this.serviceConnection);
			this.serviceBound = false;
			this.serviceBinding = false;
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
		// Dropping the cached views makes updateSeekBar and the setters look them up again; a null
		// titleText also makes updateSeekBar re-apply the service's track title.
		this.titleText = null;
		this.seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		// -1 means no swatch color; then only the icon colors are recomputed, with the given text
		// color.
		if (color != -1) {
			this.toolbarColor = color;
			LinearLayout buttonsBox = (LinearLayout) findViewById(R.id.music_controls);
			if (buttonsBox != null) {
				buttonsBox.setBackgroundColor(this.toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	public void onRowContextMenu(ContextMenu menu, int index) {
		AudioItem item;
		if (this.playlist != null && this.playlist.isValidIndex(index)) {
			item = this.playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0,
						R.string.audio_context_menu_track_info
				);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (this.contextRingtoneEnabled && isPhoneDevice()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (this.contextNotificationEnabled) {
				menu.add(2, index, 0,
						R.string.audio_context_menu_notification_sound
				);
			}
			if (this.contextAlarmEnabled) {
				menu.add(3, index, 0,
						R.string.audio_context_menu_alarm_sound
				);
			}
			if (this.contextShareEnabled) {
				menu.add(4, index, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
				R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Builds the lower-cased type name plus "_event", giving "audio_event".
	 */
	private static String getEventName() {
		String activityTypeName = "Audio".toLowerCase();

		return new StringBuilder(activityTypeName).append("_event")
				.toString();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing maxAgeMilliSecs as its max age;
	 * the result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliSecs) {
		Intent loadIntent = new Intent(
				"com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.action.LOAD",
				null, this, Audio358159_PlaylistManager.class);
		loadIntent
				.putExtra(
						"com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME",
						"Audio358159_playlist.json");
		loadIntent
				.putExtra(
						"com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAgeMilliSecs
				);
		startService(loadIntent);
	}

	/**
	 * The manager reads the playlist from its static current-playlist slot, so the slot is filled
	 * before the SAVE intent is sent.
	 */
	private void savePlaylist() {
		Intent saveIntent = new Intent(
				"com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.action.SAVE",
				null, this, Audio358159_PlaylistManager.class);
		saveIntent
				.putExtra(
						"com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME",
						"Audio358159_playlist.json");
		Audio358159_PlaylistManager.setCurrentPlaylist(this.playlist);
		startService(saveIntent);
	}

	/**
	 * Reuses the adapter with the new playlist or creates the first one, then scrolls to the row
	 * stored as listIndex, defaulting to 0. It then applies a pending auto-play under the same
	 * idle rule as onServiceConnected.
	 */
	private void refreshList() {
		if (this.recycler == null) {
			return;
		}
		if (this.recycler.getAdapter() != null) {
			PlaylistAdapter adapter = (PlaylistAdapter) this.recycler
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		} else {
			this.recycler
					.setAdapter(new PlaylistAdapter(
							this, this, this,
							this.playlist,
							R.layout.audio_list_row_audio358159
					));
		}
		SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if (sp != null) {
			int currentIndex = sp.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(currentIndex);
			}
		}
		if (this.playlist != null && this.audioService != null) {
			boolean playThisPlaylist = false;
			// Auto-play plays only when the service is stopped, or paused on a different playlist;
			// the request is cleared either way, so it cannot fire on a later refresh.
			if (this.autoPlayTrack >= 0) {
				boolean alreadyPlaying = this.playlist
						.isSameAs(this.audioService.getPlaylist());
				if (this.audioService.isStopped()
						|| (this.audioService.isPaused() && !alreadyPlaying)) {
					playThisPlaylist = true;
				}
				if (playThisPlaylist) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
				this.startPlaybackPending = false;
			} else {
				if (!this.startPlaybackPending) {
					return;
				} else {
					boolean alreadyPlaying = this.playlist
							.isSameAs(this.audioService.getPlaylist());
					if (this.audioService.isStopped()
							|| (this.audioService.isPaused() && !alreadyPlaying)) {
						playThisPlaylist = true;
					}
					if (playThisPlaylist) {
						playTrack(0);
					}
					this.startPlaybackPending = false;
				}
			}
		}
	}

	/**
	 * Seeds the manager with an empty playlist carrying this screen's name, type, modes and id,
	 * then asks it to fill that playlist from the four track resource arrays and save it to the
	 * JSON file. The spinner runs until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(
				"com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio358159_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio358159/playlist_826530_714185_358159";
		builder.type = Playlist.PlaylistType.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.playlistId = getClass().getName();
		Audio358159_PlaylistManager.setCurrentPlaylist(builder.build());
		expandIntent
				.putExtra(
						"com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILES_RES_ID",
						R.array.Audio358159_track_files);
		expandIntent
				.putExtra(
						"com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Audio358159_track_titles);
		expandIntent
				.putExtra(
						"com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Audio358159_track_descriptions
				);
		expandIntent
				.putExtra(
						"com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Audio358159_track_types);
		expandIntent
				.putExtra(
						"com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.FILENAME",
						"Audio358159_playlist.json");
		expandIntent
				.putExtra(
						"com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
						true
				);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * A textColor of -1 takes the active color from the toolbar theme's title color; any other
	 * value is used as given. The inactive color is the theme's tint of the active one, or the
	 * active color itself without a theme. Shuffle and repeat start inactive and the other
	 * controls active.
	 */
	private void applyThemeColors(int textColor) {
		if (textColor == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				this.activeIconColor = ThemeUtils.getTitleColor(
						ThemeUtils.obtainStyle(this, themeId));
			}
		} else {
			this.activeIconColor = textColor;
		}

		this.inactiveIconColor = this.activeIconColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			this.inactiveIconColor = ThemeUtils.getTintColor(
					ThemeUtils.obtainStyle(this, themeId),
					this.activeIconColor);
		}

		ImageView playbackButton = (ImageView) findViewById(R.id.play);
		if (playbackButton != null) {
			playbackButton.setColorFilter(this.activeIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		playbackButton = (ImageView) findViewById(R.id.pause);
		if (playbackButton != null) {

			playbackButton.setColorFilter(this.activeIconColor,
					PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.activeIconColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(this.activeIconColor);
		}
		ImageView controlIcon = (ImageView) findViewById(R.id.prev);
		if (controlIcon != null) {
			controlIcon.setColorFilter(this.activeIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		controlIcon = (ImageView) findViewById(R.id.next);
		if (controlIcon != null) {
			controlIcon.setColorFilter(this.activeIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		controlIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (controlIcon != null) {
			controlIcon.setColorFilter(this.inactiveIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		controlIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (controlIcon != null) {
			controlIcon.setColorFilter(this.inactiveIconColor,
					PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(this.activeIconColor);
		}
	}

	// Hands a freshly loaded playlist to the service, keeping the track the service is on selected.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service already holds a playlist that doesn't match and isn't the same as the
		// new one, the service is left untouched. Otherwise its current track is kept: the service
		// index is used if it still points at the service's current item, else the item is
		// searched by identity, then by URI. For example, a track at index 3 in the old list and 5
		// in the new one selects 5.
		if (this.audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				// checkState is called before matches.
				Playlist.checkState();
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(trackIndex),
									this.audioService.getCurrentItem())) {
						AudioItem item = this.audioService.getCurrentItem();
						if (item != null) {
							trackIndex = newPlaylist.indexOf(item);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new playlist takes over the service's playback state before it replaces the
				// service's playlist.
				newPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.startIndex = 0;
		}
	}

	/**
	 * With the menu item present, the spinner layout replaces its icon; otherwise the request is
	 * remembered in refreshAnimating for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		this.refreshAnimating = false;
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, R.layout.audio_refresh_progress);
		} else {
			this.refreshAnimating = true;
		}
	}

	/**
	 * The item's icon returns and any remembered request is dropped, so the spinner doesn't start
	 * with the next menu build.
	 */
	private void stopRefreshAnimation() {
		if (this.refreshItem != null) {
			MenuItemCompat.setActionView(this.refreshItem, null);
		}
		this.refreshAnimating = false;
	}

	/**
	 * Reads the mode name stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL. Enum valueOf
	 * throws on an unknown name. Only when no preferences are returned does it fall back to the
	 * playlist, then the service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences sp = getPrefs();
		Playlist.ShuffleMode shuffleMode;
		if (sp != null) {
			shuffleMode = Playlist.ShuffleMode
					.valueOf(sp
							.getString(
									"PLAYLIST_MODE",
									Playlist.ShuffleMode.SEQUENTIAL
											.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.shuffleMode;
			} else {
				if (this.audioService != null) {
					shuffleMode = this.audioService
							.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * Same scheme as getShuffleMode, with "REPEAT_MODE" and default OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences sp = getPrefs();
		Playlist.RepeatMode result;
		if (sp != null) {
			result = Playlist.RepeatMode
					.valueOf(sp
							.getString(
									"REPEAT_MODE",
									Playlist.RepeatMode.OFF
											.name()));
		} else {
			result = null;
		}
		if (result == null) {
			if (this.playlist != null) {
				result = this.playlist.repeatMode;
			} else {
				if (this.audioService != null) {
					result = this.audioService
							.getRepeatMode();
				} else {
					result = Playlist.RepeatMode.OFF;
				}
			}
		}
		return result;
	}

	/**
	 * Second permission step for ringtones. Without the storage permission the request is stored
	 * and asked for, after a rationale dialog when the system suggests one; the menu group is
	 * reused as the request code so onRequestPermissionsResult maps it back. With the permission,
	 * the group becomes a ringtone type right away.
	 */
	private void startRingtoneAction(int requestCode, int index) {
		int permissionCheck = ContextCompat.checkSelfPermission(this,
				"android.permission.WRITE_EXTERNAL_STORAGE"
		);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			this.pendingRequestCode = requestCode;
			this.pendingTrackIndex = index;
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this,
							"android.permission.WRITE_EXTERNAL_STORAGE")) {
				String needReason = getString(
						R.string.file_save_permission_request);

				showConfirmDialog(needReason,
						new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								String[] permissionsNeeded = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };

								ActivityCompat
										.requestPermissions(
												Audio358159.this,
												permissionsNeeded,
												Audio358159.this.pendingRequestCode
										);
								return;
							}

							case DialogInterface.BUTTON_NEGATIVE: {
								Audio358159.this.pendingRequestCode = -1;
								Audio358159.this.pendingTrackIndex = -1;
								return;
							}
						}

						Audio358159.this.pendingRequestCode = -1;
						Audio358159.this.pendingTrackIndex = -1;
					}
				},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								Audio358159.this.pendingRequestCode = -1;
								Audio358159.this.pendingTrackIndex = -1;
							}
						}
				);
			} else {
				String[] storagePermissionRequests = new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" };

				ActivityCompat.requestPermissions(this,
						storagePermissionRequests, requestCode);
			}
		} else {
			// Request codes 1, 2 and 3 become the ringtone types, as in onRequestPermissionsResult.
			switch (requestCode) {
				case 1: {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			this.pendingRequestCode = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * First permission step. The request is stored, and OK opens the system write-settings page
	 * for this app with request code 50, answered in onActivityResult; Cancel or dismissing clears
	 * it.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = index;
		String message = getString(
				R.string.write_settings_permission_request);
		showConfirmDialog(message,
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(
							DialogInterface dialog, int buttonId) {
						switch (buttonId) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(
										"android.settings.action.MANAGE_WRITE_SETTINGS");
								intent.setData(Uri
										.parse("package:com.quavero.ringtonesipongebob.mp3offline"));
								Audio358159.this
										.startActivityForResult(
												intent,
												50
										);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Audio358159.this.pendingRequestCode = -1;
								Audio358159.this.pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						Audio358159.this.pendingRequestCode = -1;
						Audio358159.this.pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id it receives.
	 */
	private void showConfirmDialog(String message,

								   DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				this
		);
		builder.setMessage(message
		);
		builder.setPositiveButton(android.R.string.ok, clickListener);
		builder.setNegativeButton(android.R.string.cancel, clickListener);
		builder.setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Stores the first fully visible row as listIndex and, when a playlist exists, its playback
	 * state name and current index; commit writes synchronously. Nothing is stored before the
	 * layout manager exists.
	 */
	private void savePlaybackState() {
		int startIndex = 0;
		if (this.layoutManager != null) {
			startIndex = this.layoutManager
					.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION when no row is fully
			// visible; row 0 is stored instead.
			if (startIndex == RecyclerView.NO_POSITION)
				startIndex = 0;
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor editor = sp.edit();
				if (editor != null) {
					editor.putInt("listIndex", startIndex);
					if (this.playlist != null) {
						editor.putString("playerState",
								this.playlist.playbackState.name());
						editor.putInt("currentTrack", this.playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True for any non-null URI other than the remembered bad one; null URIs are never looked up.
	 * With nothing remembered, every non-null URI counts.
	 */
	private boolean isNewBadHtml(String uri) {
		return uri != null && !uri.equals(this.lastBadHtml);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause shows only when the service is playing and holds this playlist; exactly one of the
		// two buttons is visible at a time.
		playing = playing && isPlayingThisPlaylist();
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			if (playing) {
				this.playButton.setVisibility(View.GONE);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			if (playing) {
				this.pauseButton.setVisibility(View.VISIBLE);
			} else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (this.toast == null) {
				this.toast = Toast.makeText(this, "",
						Toast.LENGTH_SHORT);
			}
			if (this.toast != null) {
				this.toast.setText(text);
				this.toast.show();
			}
		}
	}

	/**
	 * True when bound and the service's playlist isSameAs this one; it does not check whether
	 * audio is actually playing.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean playingThisPlaylist;
		playingThisPlaylist = this.audioService != null
				&& this.playlist != null
				&& this.playlist.isSameAs(this.audioService.getPlaylist());
		return playingThisPlaylist;
	}

	/**
	 * The local playlist takes the mode and is reshuffled and redrawn when switching to SHUFFLE.
	 * The service playlist takes the mode too. Then the icon, the stored preference and the
	 * optional toast follow, so the mode also applies to playlists built later.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		Playlist audioServicePlaylist;
		if (this.audioService != null) {
			audioServicePlaylist = this.audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			// When shuffling, the service's playlist is reshuffled only if its tracks aren't
			// already in this one's order.
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean playlistsMatch = this.playlist != null
						&& audioServicePlaylist.hasSameOrder(this.playlist);
				if (!playlistsMatch) {
					audioServicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * SEQUENTIAL sets the plain shuffle drawable in the inactive color; SHUFFLE keeps the current
	 * drawable and uses the active color.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
				default:
					shuffleIndicator.setImageDrawable(getResources()
							.getDrawable(
									R.drawable.ic_shuffle_black_24dp));
					color = this.inactiveIconColor;
					break;
				case SHUFFLE:
					color = this.activeIconColor;
					break;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applied to the service and the local playlist when present, then stored, so playlists built
	 * later pick it up through getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		if (this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences sp = getPrefs();
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the repeat drawable in the inactive color, ONE_TRACK the repeat-one drawable in
	 * the active color, and ALL_TRACKS the repeat drawable in the active color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (mode) {
				case OFF:
				default:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(
									R.drawable.ic_repeat_black_24dp));
					color = this.inactiveIconColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(
									R.drawable.ic_repeat_one_black_24dp));
					color = this.activeIconColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources()
							.getDrawable(
									R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					color = this.activeIconColor;
					break;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Named preferences file for shuffle and repeat modes, separate from the activity's own
	 * getPreferences file that holds the list position and playback state.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(
				"com.quavero.ringtonesipongebob.mp3offline.AudioActivity",
				MODE_PRIVATE
		);
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so only newer systems need
	 * the check.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * Refuses with a toast, naming the ringtone type, when external storage is not mounted
	 * ("mounted" is Environment.MEDIA_MOUNTED) or the item is a live stream. Then it hands the
	 * item, its playlist folder and the type to SetRingtoneService, which reports back through the
	 * RINGTONE_SET or ERROR broadcasts.
	 */
	private void setRingtone(int index, int type) {
		String state = Environment.getExternalStorageState();
		boolean storageAvailable = "mounted".equals(state);
		if (!storageAvailable) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}
		Playlist playlist = this.playlist;
		if (playlist != null) {
			AudioItem item;
			if (playlist.isValidIndex(index)) {
				item = playlist.getItem(index);
			} else {
				item = null;
			}
			if (item != null) {
				if (item.source.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// Devices without telephony can't use a ringtone.
				if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					return;
				}
				Intent setRingtoneIntent = new Intent(this,
						SetRingtoneService.class);
				setRingtoneIntent
						.putExtra(
								"com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.AUDIO_ITEM",
								item);
				setRingtoneIntent
						.putExtra(
								"com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
				setRingtoneIntent
						.putExtra(
								"com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.RINGTONE_TYPE",
								type);
				startService(setRingtoneIntent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
	}

	private boolean isPhoneDevice() {
		TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager still counts as a phone.
		return tManager == null || tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Clears the pending lookup at once, then on the main thread removes the progress dialog and
	 * fills the info fields. With real metadata the title gets the now-playing text after a blank
	 * line, for example "Live", a blank line, "Song", and the stream block lists online state,
	 * listeners and bitrate. Artist, album and year are cleared and dialog 2 is shown.
	 */
	void showTrackInfo(final AudioItem item, final ItemResult metadata) {
		this.pendingTask = null;
		this.pendingItem = null;
		if (this.handler != null) {
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio358159.this.removeDialog(3);
					String shoutcastString;
					// Compared by identity with the ItemResult.empty() sentinel; only real
					// metadata produces the listener and bitrate block.
					if (metadata != null && metadata != ItemResult
							.empty()) {
						String newline = System.getProperty("line.separator");
						String titleString;
						if (metadata.getNowPlaying().length() > 0) {
							titleString = item.title
									+ newline
									+ newline
									+ metadata.getNowPlaying();
						} else {
							titleString = item.title;
						}
						Audio358159.this.trackTitle = titleString;
						String onlineString;
						if (metadata.online != 0) {
							onlineString = Audio358159.this
									.getString(R.string.metadata_status_online);
						} else {
							onlineString = Audio358159.this
									.getString(R.string.metadata_status_offline);
						}
						shoutcastString = onlineString
								+ newline
								+ Audio358159.this
								.getString(
										R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
								+ newline
								+ Audio358159.this
								.getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
								+ newline
								+ Audio358159.this
								.getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
								+ newline
								+ Audio358159.this
								.getString(R.string.metadata_bitrate,
										metadata.bitrate);
					} else {
						Audio358159.this.trackTitle = item.title;
						shoutcastString = "";
					}

					Audio358159.this.trackShoutcast = shoutcastString;
					Audio358159.this.trackArtist = "";
					Audio358159.this.trackAlbum = "";
					Audio358159.this.trackYear = "";
					Audio358159.this.trackDescription = item.description;
					Audio358159.this.trackInfoScrollY = 0;
					Audio358159.this.showingTrackInfo = true;
					Audio358159.this.showDialog(2);
					Audio358159.this.isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the lookup whose result is about to be shown. The task and pending item are cleared, so
	 * a save in between does not restart it.
	 */
	void resetTrackInfoState() {
		this.pendingTask = null;
		this.pendingItem = null;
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
		removeDialog(2);
	}

	/**
	 * Passes a live-stream lookup result to showTrackInfo, or turns an error into a toast after
	 * closing the progress dialog.
	 */
	static final class LookupCallback
	  implements LookupTask.ItemCallback
	{
	  final Audio358159 outer;
	  final AudioItem item;

	  LookupCallback(Audio358159 audio358159, AudioItem audioItem)
	  {
	    this.outer = audio358159;
	    this.item = audioItem;
	  }

	  @Override
	  public final void onError(String uri, int error)
	  {
	    // Only these codes keep the address in lastBadHtml, so it is not looked up again.
	    if ((error == LookupTask.ERROR_UNPARSABLE) || (error == LookupTask.ERROR_UNREADABLE))
	      this.outer.lastBadHtml = uri;
	    // Every failure closes the progress dialog and says so.
	    this.outer.resetTrackInfoState();
	    this.outer.handler.post(new ShowInfoError(this.outer));
	  }

	  @Override
	  public final void onResult(ItemResult result)
	  {
	    this.outer.showTrackInfo(this.item, result);
	  }
	}

	/**
	 * Receives file tags from AssetLoadTask or RemoteLoadTask; null tags leave artist, album and
	 * year empty. The progress dialog goes first, and dialog 2 is dropped before showing so it is
	 * rebuilt and refilled with these values.
	 */
	static final class LoadCallback
	  implements InfoCallback
	{
	  final Audio358159 outer;
	  final AudioItem item;

	  LoadCallback(Audio358159 audio358159, AudioItem audioItem)
	  {
	    this.outer = audio358159;
	    this.item = audioItem;
	  }

	  @Override
	  public final void onInfo(TrackInfo info)
	  {
	    this.outer.removeDialog(3);
	    this.outer.resetTrackInfoState();
	    this.outer.trackTitle = this.item.title;
	    if (info != null)
	    {
	      this.outer.trackArtist = info.artist;
	      this.outer.trackAlbum = info.album;
	      this.outer.trackYear = info.year;
	    }
	    else
	    {
	      this.outer.trackArtist = "";
	      this.outer.trackAlbum = "";
	      this.outer.trackYear = "";
	    }
	    this.outer.trackShoutcast = "";
	    this.outer.trackDescription = this.item.description;
	    this.outer.updateTrackInfoLabels();
	    // showingTrackInfo is set before the refresh and showDialog so both see the filled-in fields.
	    this.outer.showingTrackInfo = true;
	    this.outer.refreshTrackInfoBinding();
	    this.outer.showDialog(2);
	  }
	}

	/**
	 * Posted when no lookup is needed; shows only the item's title and description, with the other
	 * fields empty.
	 */
	static final class ShowItemInfo
	  implements Runnable
	{
	  final Audio358159 outer;
	  final AudioItem item;

	  ShowItemInfo(Audio358159 audio358159, AudioItem audioItem)
	  {
	    this.outer = audio358159;
	    this.item = audioItem;
	  }

	  @Override
	  public final void run()
	  {
	    this.outer.removeDialog(3);
	    this.outer.resetTrackInfoState();
	    this.outer.trackTitle = this.item.title;
	    this.outer.trackArtist = "";
	    this.outer.trackAlbum = "";
	    this.outer.trackYear = "";
	    this.outer.trackShoutcast = "";
	    this.outer.trackDescription = this.item.description;
	    this.outer.updateTrackInfoLabels();
	    this.outer.refreshTrackInfoBinding();
	    this.outer.showingTrackInfo = true;
	    this.outer.showDialog(2);
	  }
	}

	/**
	 * Posted after a failed stream lookup: closes the progress dialog and tells the user the info
	 * could not be read.
	 */
	static final class ShowInfoError
	  implements Runnable
	{
	  final Audio358159 outer;

	  ShowInfoError(Audio358159 audio358159)
	  {
	    this.outer = audio358159;
	  }

	  @Override
	  public final void run()
	  {
	    this.outer.removeDialog(3);
	    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	  }
	}

	/**
	 * Re-finds the seek bar on every call and leaves it disabled unless the service holds this
	 * playlist. With a track it sets the maximum to the duration and writes both times, using
	 * "0:00" when the service reports -1, and starts the one-second updater while playing. It then
	 * installs the seek listener and updates the buttons.
	 */
	private void updateSeekBar() {
		this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (this.seekBar != null) {
			if (this.audioService == null || !isPlayingThisPlaylist()) {
				this.seekBar.setEnabled(false);
				return;
			} else {
				this.seekBar.setEnabled(true);
			}
			if (this.audioService.hasTrack()) {
				this.seekBar.setMax(this.audioService.getDuration());
				if (this.titleText == null) {
					setTrackTitle(this.audioService.getTrackTitle());
				}
				String timeString;
				int trackPosition = this.audioService.getPosition();
				if (trackPosition != -1) {
					this.seekBar.setProgress(trackPosition);
					timeString = TimeFormatter.format(trackPosition);
				} else {
					this.seekBar.setProgress(0);
					timeString = "0:00";
				}
				setElapsedTimeText(timeString);
				int trackDuration = this.audioService.getDuration();
				if (trackDuration != -1) {
					timeString = TimeFormatter.format(trackDuration);
				} else {
					timeString = "0:00";
				}
				setTotalTimeText(timeString);
				// The updater keeps posting itself once a second for as long as the service
				// reports playing.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater,
							1000L);
				}

			} else {
				this.seekBar.setProgress(0);
			}
			this.seekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						@Override
						public final void onProgressChanged(SeekBar seekBar,
															int progress, boolean fromUser) {
							// Only user drags count. The service seeks only when it holds this
							// playlist, but the elapsed text follows the thumb either way.
							if (fromUser && Audio358159.this.audioService != null) {
								if (Audio358159.this.isPlayingThisPlaylist()) {
									Audio358159.this.audioService.seekTo(progress);
								}
								Audio358159.this
										.setElapsedTimeText(TimeFormatter
												.format(progress));
							}
						}

						@Override
						public final void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public final void onStartTrackingTouch(SeekBar seekBar) {
						}
					});
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Ticks once a second while playing. It stops rescheduling when playback pauses or stops, and
	 * once onStop has nulled seekBar the next tick returns without posting again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			String timeString;
			if (Audio358159.this.audioService != null) {
				if (Audio358159.this.seekBar != null) {
					int trackPosition = Audio358159.this.audioService
							.getPosition();
					if (trackPosition != -1) {
						Audio358159.this.seekBar.setProgress(trackPosition);
						timeString = TimeFormatter.format(trackPosition);
					} else {
						Audio358159.this.seekBar.setProgress(trackPosition);
						timeString = "0:00";
					}
					Audio358159.this.setElapsedTimeText(timeString);
					if (Audio358159.this.audioService.isPlaying()) {
						Audio358159.this.seekBar.postDelayed(
								Audio358159.this.progressUpdater, 1000L);
					}

					return;
				}
			}
			return;
		}
	};

	/**
	 * Views are looked up lazily because onStop drops them and the controls may be missing from
	 * the layout.
	 */
	private void setTotalTimeText(String timeString) {
		if (this.totalText == null) {
			this.totalText = (TextView) findViewById(R.id.time_total);
		}
		if (this.totalText != null) {
			this.totalText.setText(timeString);
		}
	}

	private void setElapsedTimeText(String timeString) {
		if (this.elapsedText == null) {
			this.elapsedText = (TextView) findViewById(R.id.time_current);
		}
		if (this.elapsedText != null) {
			this.elapsedText.setText(timeString);
		}
	}

	/**
	 * The text is also kept in statusText, so it is saved and restored even when the view is
	 * missing.
	 */
	private void setTrackTitle(String itemTitle) {
		this.statusText = itemTitle;
		if (this.titleText == null) {
			this.titleText = (TextView) findViewById(R.id.track_title);
		}
		if (this.titleText != null) {
			this.titleText.setText(itemTitle);
		}
	}

	/**
	 * Moves the local selection first, then plays only when the adapter has an item at that row
	 * and the service is bound; otherwise nothing is sent. titleText is cleared so the next
	 * updateSeekBar re-applies the service's title. When the bind is gone, the play intent is also
	 * used to bind again.
	 */
	private void playTrack(int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.recycler
				.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex)
				: null;
		if (item != null) {
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.startIndex = 0;
				this.audioService.setPlayOnStart(false);
				Intent serviceIntent = new Intent(this.audioService
						.getPlayAction(), null, this, this.audioService
						.getClass());
				serviceIntent
						.putExtra(
								"com.quavero.ringtonesipongebob.mp3offline.extra.TRACK_INDEX",
								trackIndex);
				startService(serviceIntent);
				this.titleText = null;
				if (!this.serviceBound) {
					this.serviceBinding = true;
					bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
					return;
				}
				updateSeekBar();
				return;
			}
		}
	}

	/**
	 * Builds the share text: the title, then album, artist and year in parentheses,
	 * comma-separated and skipping empty ones, then the URI when shareable. For example, title
	 * "T", artist "B" and a shareable URI "u" give "T (B) u". Without a title it uses the URI
	 * alone, and the result is wrapped in the listening_to format.
	 */
	private String describeItem(AudioItem audioItem) {
		String itemTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean albumFound = album != null && album.length() > 0;
				boolean artistFound = artist != null && artist.length() > 0;
				boolean yearFound = year != null && year.length() > 0;
				itemTitle = title;
				if (albumFound || artistFound || yearFound) {
					itemTitle = itemTitle + " (";
					if (albumFound) {
						itemTitle = itemTitle + album;
						if (artistFound) {
							itemTitle = itemTitle + ", " + artist;
						}
						if (yearFound) {
							itemTitle = itemTitle + ", " + year;
						}
					} else {
						if (artistFound) {
							itemTitle = itemTitle + artist;
							if (yearFound) {
								itemTitle = itemTitle + ", " + year;
							}
						} else {
							if (yearFound) {
								itemTitle = itemTitle + year;
							}
						}
					}
					itemTitle = itemTitle + ")";
				}
				if (audioItem.isShareable()) {
					if (itemTitle.length() > 0) {
						itemTitle = itemTitle + " ";
					}
					itemTitle = itemTitle + audioItem.uri;
				}
			} else {
				String newTitle = audioItem.uri;
				if (newTitle != null) {
					if (newTitle.length() > 0) {
						itemTitle = audioItem.uri;
					}
				}
			}
		}
		return getString(R.string.listening_to, itemTitle);
	}

	/**
	 * Only the ringtone, notification and alarm types are valid; anything else throws, so callers
	 * must translate menu groups first.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		String nameString;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				nameString = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameString = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				nameString = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: "
						+ ringtoneType);
		}
		return nameString;
	}

	@Override
	public void onRowClick(int row) {
		if (row < 0) {
			return;
		}
		playTrack(row);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Background pass that reconciles cache records with files on disk and with the player,
	 * reading state through its activity field. It returns whether any record changed, so the list
	 * is redrawn only then.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio358159 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist playlist = this.activity.playlist;
			boolean changed = false;
			if (playlist != null && this.activity.cacheService != null) {
				boolean manualCacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownloadEnabled = CacheSettings.isDownloadEnabled();
				// With a service, the pass also corrects play states; without one, only the file
				// checks below run.
				if (this.activity.audioService != null) {
					boolean playingThisPlaylist = this.activity.playlist
							.isSameAs(this.activity.audioService
									.getPlaylist());
					// When the service holds another playlist, an empty item stands in for the
					// current one, so no track here counts as current.
					AudioItem playerItem = playingThisPlaylist ? this.activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int trackCount = this.activity.playlist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < trackCount
							&& !isCancelled(); trackIndex++) {
						AudioItem item = this.activity.playlist
								.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrentItem = item
									.isSameAs(playerItem);
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cItem = this.activity.cacheService
										.getItem(uri);
								boolean hasCachedFile;
								// A saved entry whose file is missing, or whose caching is off, is
								// marked unsaved. A DOWNLOADED entry becomes saved when its file
								// exists, and returns to NONE otherwise.
								if (cItem.saved) {
									hasCachedFile = manualCacheEnabled
											&& this.activity.cacheService != null
											&& cItem.fileName != null
											&& cItem.fileName
											.length() > 0
											&& new File(
											this.activity.cacheService
													.getCachedPath(cItem.fileName
													)
									).exists();
									if (!hasCachedFile) {
										this.activity.cacheService
												.setSaved(uri,
														false);
										changed = true;
									}
								} else {
									if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
										hasCachedFile = manualCacheEnabled
												&& this.activity.cacheService != null
												&& cItem.fileName != null
												&& cItem.fileName
												.length() > 0
												&& new File(
												this.activity.cacheService
														.getCachedPath(cItem.fileName
														)
										).exists();
										if (hasCachedFile) {
											this.activity.cacheService
													.setSaved(uri,
															true);
										} else {
											this.activity.cacheService
													.setStatus(uri,
															CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
								CacheItem.CacheState state = cItem.state;
								// With auto-download on, QUEUED entries are queued again;
								// otherwise a PLAYING or STREAMING mark left on a track that is
								// not current becomes STOPPED.
								if (autoDownloadEnabled
										&& state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.source.isLiveStream()) {
											this.activity.cacheService
													.queueDownload(item.uri);
										}
									}
								} else {
									if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
											&& (!playingThisPlaylist || !isCurrentItem)) {
										this.activity.cacheService
												.setStatus(uri,
														CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current track's entry is set to STREAMING or PLAYING while
							// playing, or to PAUSED while paused.
							if (playingThisPlaylist && isCurrentItem) {
								if (this.activity.audioService
										.isPlaying()) {
									if (this.activity.audioService
											.isStreaming()) {
										this.activity.cacheService
												.setStatus(uri,
														CacheItem.CacheState.STREAMING);
									} else {
										this.activity.cacheService
												.setStatus(uri,
														CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else {
									if (this.activity.audioService
											.isPaused()) {
										this.activity.cacheService
												.setStatus(uri,
														CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
				} else {
					int trackCount = this.activity.playlist.size();
					changed = false;
					for (int trackIndex = 0; trackIndex < trackCount
							&& !isCancelled(); trackIndex++) {
						AudioItem item = this.activity.playlist
								.getItem(trackIndex);
						if (item != null) {
							String uri = item.uri;
							if (this.activity.cacheService.hasItem(uri)) {
								CacheItem cItem = this.activity.cacheService
										.getItem(uri);
								boolean hasCachedFile;
								if (cItem.saved) {
									hasCachedFile = manualCacheEnabled
											&& this.activity.cacheService != null
											&& cItem.fileName != null
											&& cItem.fileName
											.length() > 0
											&& new File(
											this.activity.cacheService
													.getCachedPath(cItem.fileName
													)
									).exists();
									if (!hasCachedFile) {
										this.activity.cacheService
												.setSaved(uri,
														false);
										changed = true;
									}
								} else {
									if (cItem.state == CacheItem.CacheState.DOWNLOADED) {
										hasCachedFile = manualCacheEnabled
												&& this.activity.cacheService != null
												&& cItem.fileName != null
												&& cItem.fileName
												.length() > 0
												&& new File(
												this.activity.cacheService
														.getCachedPath(cItem.fileName
														)
										).exists();
										if (hasCachedFile) {
											this.activity.cacheService
													.setSaved(uri,
															true);
										} else {
											this.activity.cacheService
													.setStatus(uri,
															CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The background result is a boxed Boolean; a cancelled task or a missing recycler
			// skips the redraw.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed
					&& this.activity.recycler != null) {
				RecyclerView.Adapter adapter = this.activity.recycler
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.quavero.ringtonesipongebob.mp3offline.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
	 * one, a missing file starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Computed before the playlist is replaced, because isSameAs must compare with the
				// old instance. It is also true when the service holds no playlist, but false
				// without a service.
				boolean playingThisPlaylist = true;
				if (Audio358159.this.audioService == null
						|| (Audio358159.this.audioService
						.getPlaylist() != null && !Audio358159.this.audioService
						.getPlaylist().isSameAs(Audio358159.this.playlist))) {
					playingThisPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = Audio358159.this
						.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio358159.this.getShuffleMode();
				Playlist managedPlaylist = Audio358159_PlaylistManager.getCurrentPlaylist();
				// The stored modes override whatever the loaded playlist carried. The list, icons
				// and service are updated, and the result is saved again.
				if (managedPlaylist != null) {
					Audio358159.this.playlist = managedPlaylist;
					Audio358159.this.playlist.repeatMode = repeatMode;
					Audio358159.this.playlist.shuffleMode = shuffleMode;
					Audio358159.this.syncServicePlaylist(Audio358159.this.playlist);
					Audio358159.this.refreshList();
					Audio358159.this.updateShuffleIcon(Audio358159.this
							.getShuffleMode());
					Audio358159.this.updateRepeatIcon(Audio358159.this
							.getRepeatMode());
					Audio358159.this.savePlaylist();
					if (playingThisPlaylist) {
						Audio358159.this.audioService
								.setPlaylist(Audio358159.this.playlist);
						Audio358159.this.audioService.startIndex = 0;
					}
					Audio358159.this.updateSeekBar();
					if (Audio358159.this.audioService != null
							&& Audio358159.this
							.isPlayingThisPlaylist()
							&& Audio358159.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (Audio358159.this.blinkHelper != null) {
							Audio358159.this.blinkHelper.start();
						}
					}
				}
			} else {
				// No usable saved file, so the playlist is rebuilt from resources.
				if ("com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action)) {
					Audio358159.this.expandPlaylist();
				} else {
					// Same steps as a load, without saving here, since expansion was asked to save
					// itself; the spinner stops even when the manager has no playlist.
					if ("com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							.equals(action)) {
						boolean playingThisPlaylist = true;
						if (Audio358159.this.audioService == null
								|| (Audio358159.this.audioService
								.getPlaylist() != null && !Audio358159.this.audioService
								.getPlaylist().isSameAs(Audio358159.this.playlist))) {
							playingThisPlaylist = false;
						}
						Playlist.RepeatMode repeatMode = Audio358159.this
								.getRepeatMode();
						Playlist.ShuffleMode shuffleMode = Audio358159.this
								.getShuffleMode();
						Playlist managedPlaylist = Audio358159_PlaylistManager.getCurrentPlaylist();
						if (managedPlaylist != null) {
							Audio358159.this.playlist = managedPlaylist;
							Audio358159.this.playlist.repeatMode = repeatMode;
							Audio358159.this.playlist.shuffleMode = shuffleMode;
							Audio358159.this.syncServicePlaylist(Audio358159.this.playlist);
							Audio358159.this.refreshList();
							Audio358159.this.updateShuffleIcon(Audio358159.this
									.getShuffleMode());
							Audio358159.this.updateRepeatIcon(Audio358159.this
									.getRepeatMode());
							if (playingThisPlaylist) {
								Audio358159.this.audioService
										.setPlaylist(Audio358159.this.playlist);
								Audio358159.this.audioService.startIndex = 0;
							}
						}
						Audio358159.this.stopRefreshAnimation();
					} else {
						// For the ERROR action, the STATUS extra names a LoadStatus. Only
						// ERROR_EXPANDING acts, by stopping the spinner; a missing status does
						// nothing, and SAVED broadcasts are ignored.
						if (!"com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.broadcast.PLAYLIST_SAVED"
								.equals(action)
								&& "com.quavero.ringtonesipongebob.mp3offline.Audio358159.PlaylistManager.broadcast.ERROR"
								.equals(action)) {
							String statusString = intent
									.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.PlaylistManager.extra.STATUS");
							if (statusString != null) {
								LoadStatus state = LoadStatus
										.valueOf(statusString);
								switch (state) {
									case ERROR_SAVING:
									case ERROR_LOADING:
										break;
									case ERROR_EXPANDING:
										Audio358159.this.stopRefreshAnimation();
										return;
									default:
										return;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the service's broadcasts, ignoring all of them while the service holds another
	 * playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isThisPlaylist = Audio358159.this.isPlayingThisPlaylist();
			if (!isThisPlaylist) {
				return;
			}
			if ("com.quavero.ringtonesipongebob.mp3offline.broadcast.STATE_CHANGED"
					.equals(action)) {
				String state = intent
						.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.STATE");
				intent.getIntExtra("com.quavero.ringtonesipongebob.mp3offline.extra.PLAYER_TYPE",
						0);
				// The STATE extra must name a PlaybackState: Enum valueOf throws on null or on an
				// unknown name.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing shows the new title and the pause button, ends blinking with the
					// time visible, and resets progress to "0:00".
					case Preparing:
						if (Audio358159.this.audioService != null) {
							Audio358159.this.setTrackTitle(Audio358159.this.audioService
									.getTrackTitle());
						}
						Audio358159.this.updatePlayPauseButtons(true);
						if (Audio358159.this.blinkHelper != null) {
							if (Audio358159.this.elapsedText != null) {
								Audio358159.this.blinkHelper.stop();
								Audio358159.this.elapsedText
										.setVisibility(View.VISIBLE);
							}
						}
						if (Audio358159.this.seekBar != null) {
							Audio358159.this.seekBar.setProgress(0);
						}
						Audio358159.this.setElapsedTimeText("0:00");
						break;
					case Playing:
						Audio358159.this.updateSeekBar();
						Audio358159.this.updatePlayPauseButtons(true);
						if (Audio358159.this.blinkHelper != null) {
							if (Audio358159.this.elapsedText != null) {
								Audio358159.this.blinkHelper.stop();
								Audio358159.this.elapsedText
										.setVisibility(View.VISIBLE);
							}
						}
						break;
					// Paused shows play and starts blinking the elapsed time.
					case Paused:
						Audio358159.this.updatePlayPauseButtons(false);
						if (Audio358159.this.blinkHelper != null) {
							Audio358159.this.blinkHelper.start();
						}
						break;
					// Stopped resets progress and buttons, ends blinking, and blanks the title
					// unless it already shows the no_track text.
					case Stopped:
						if (Audio358159.this.seekBar == null) {
							Audio358159.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (Audio358159.this.seekBar != null) {
							Audio358159.this.seekBar.setProgress(0);
						}
						Audio358159.this.setElapsedTimeText("0:00");
						Audio358159.this.updatePlayPauseButtons(false);
						if (Audio358159.this.blinkHelper != null) {
							if (Audio358159.this.elapsedText != null) {
								Audio358159.this.blinkHelper.stop();
								Audio358159.this.elapsedText
										.setVisibility(View.VISIBLE);
							}
						}
						if (Audio358159.this.statusText != null) {
							if (!Audio358159.this.statusText
									.equals(Audio358159.this
											.getString(R.string.no_track))) {
								Audio358159.this.setTrackTitle("");
							}
						}
						break;
					default:
						break;
				}
				// Every state change redraws the list so the rows reflect the new state.
				RecyclerView.Adapter adapter = Audio358159.this.recycler.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			// Position updates move the bar and the elapsed text to the given position, which
			// defaults to 0.
			if ("com.quavero.ringtonesipongebob.mp3offline.broadcast.POSITION_CHANGED"
					.equals(action)) {
				if (Audio358159.this.seekBar != null) {
					int position = intent.getIntExtra("com.quavero.ringtonesipongebob.mp3offline.extra.SEEK_POSITION",
							0);
					Audio358159.this.seekBar.setProgress(position);
					Audio358159.this.setElapsedTimeText(TimeFormatter.format(position));
				}
			}
			if ("com.quavero.ringtonesipongebob.mp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track string. A non-empty one is blanked while the
				// service is stopped and the title does not already show no_track.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (Audio358159.this.audioService != null) {
						if (Audio358159.this.audioService
								.getPlaybackState() == AudioService.PlaybackState.Stopped) {
							if (Audio358159.this.statusText != null) {
								if (!Audio358159.this.statusText
										.equals(Audio358159.this
												.getString(R.string.no_track))) {
									nowPlaying = "";
								}
							}
						}
					}
				} else {
					nowPlaying = Audio358159.this.getString(R.string.no_track);
				}
				Audio358159.this.setTrackTitle(nowPlaying);
			} else {
				if ("com.quavero.ringtonesipongebob.mp3offline.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else {
					// Service errors replace the title with the error message.
					if ("com.quavero.ringtonesipongebob.mp3offline.broadcast.ERROR"
							.equals(action)) {
						String error = intent
								.getStringExtra("com.quavero.ringtonesipongebob.mp3offline.extra.ERROR_MESSAGE");
						if (error != null) {
							Audio358159.this.setTrackTitle(error);
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
}
