/*
 * Drives an audio playlist screen. Its controls send play, pause, stop, next and previous requests
 * to a bound AudioService, and a bound AudioCacheService keeps per-track download and play status.
 * The playlist is loaded, expanded and saved by starting Audio227082_PlaylistManager with intents.
 * Results come back as broadcasts, and the playlist object itself is read from the manager's
 * static getPlaylist. The shared `playlist` field is the working copy; it is handed to
 * AudioService whenever playback starts or modes change. Shuffle and repeat choices persist in
 * SharedPreferences. onStart binds both services and registers the receivers, and onStop undoes
 * all of it.
 */
package net.talnevik.soundtrackofpes2018;

import android.Manifest;
import android.app.Dialog;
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
import android.content.res.Resources;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import java.util.ArrayList;

/**
 * Three listeners are implemented: View.OnClickListener for the music-control buttons, and the two
 * PlaylistAdapter callbacks for row taps and row context menus; refreshPlaylistView passes this
 * activity to the adapter for all three roles.
 */
public class Audio227082 extends AndromoActivity implements View.OnClickListener,
                                                            PlaylistAdapter.PlaylistItemClickListener,
                                                            PlaylistAdapter.PlaylistContextMenuListener {
	/**
	 * The same file name goes out as the FILENAME extra on every LOAD, EXPAND and SAVE request, so
	 * all three manager actions read and write one playlist file.
	 */
	private final static String PLAYLIST_FILENAME = "Audio227082_playlist.json";
	/**
	 * Compared with the cache service's currentFile on connect to decide whether to load this
	 * cache directly, or to save the other file first and queue this one as pendingFile.
	 */
	private final static String CACHE_FILENAME = "Audio227082_cache.dat";

	private final static String EVENT_NAME = "Audio";

	/**
	 * Holds only the shuffle and repeat mode names; the list scroll position and player state go
	 * to getPreferences instead, a separate per-activity file.
	 */
	private final static String FILENAME_PREFS = "net.talnevik.soundtrackofpes2018.AudioActivity";
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

	/**
	 * Bundle keys used in pairs by onSaveInstanceState and onCreate; renaming one side alone would
	 * silently drop that piece of state on rotation.
	 */
	private final static String STATE_SHOWING_TRACKINFO = "ShowingTrackInfo";
	private final static String STATE_GETTING_TRACKINFO = "GettingTrackInfo";
	private final static String STATE_LAST_ERROR_URL = "LastBad7Html";
	private final static String STATE_TRACKINFO_TITLE = "TrackInfoTitle";
	private final static String STATE_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private final static String STATE_TRACKINFO_ARTIST = "TrackInfoArtist";
	private final static String STATE_TRACKINFO_YEAR = "TrackInfoYear";
	private final static String STATE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String STATE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
	private final static String STATE_SHOW_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private final static String STATE_NEEDS_REFRESH = "NeedRefreshAction";
	private final static String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATE_STATUS_TEXT = "StatusText";
	
	private final static int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int, so the int product is exact
	 * before it widens to long; passed as the max age of a cached playlist in loadPlaylist.
	 */
	private final static long ONE_DAY = (1000 * 60 * 60 * 24);

	private static boolean firstStart = true;

	/**
	 * pendingRingtoneType holds the ringtone group (1 ringtone, 2 notification, 3 alarm) and
	 * pendingTrackIndex holds the track index, as stored by
	 * requestStoragePermission and requestWriteSettingsPermission. Either field at -1 means
	 * nothing is pending, and every path that ends a request resets both.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Set in playerConnection.onServiceConnected and cleared only in onDestroy, so it can stay
	 * non-null after a disconnect; serviceBound is the flag that tells whether the binding is
	 * live.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop, so a second onStart before the
	 * connection arrives does not bind twice.
	 */
	private boolean serviceBinding = false;
	/**
	 * Each receiver field is non-null exactly while it is registered: onStart creates and
	 * registers it when null, onStop unregisters it and nulls it.
	 */
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheTask cacheTask;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The running CacheSyncTask started on each cache-service connect; onStop cancels it so the
	 * background loop stops at its next isCancelled check.
	 */
	private CacheSyncTask metadataTask;
	/**
	 * The track whose info dialog is being prepared; set before showDialog(3), cleared when a task
	 * finishes or fails, and saved in the bundle so a rotation mid-fetch restarts the fetch.
	 */
	AudioItem pendingTrackItem;
	
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	
	/**
	 * When true, the next playlist delivery or service connection starts track 0; onCreate sets it
	 * false, and both consumers reset it after acting.
	 */
	private boolean expandPending;
	/**
	 * These flags gate both the entries added in onCreatePlaylistContextMenu and the matching
	 * handlers in onContextItemSelected, so a stale menu item cannot act once its flag is off.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	/**
	 * Read by onCreateOptionsMenu: true pins the share action to the toolbar with its icon, false
	 * removes it from the menu.
	 */
	private boolean shareMenuVisible = true;
	
	/**
	 * The activity's working playlist. It is replaced wholesale by manager broadcasts, by the
	 * local build in onCreate, or by the service's own instance when both describe the same list.
	 */
	private Playlist playlist;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Contents of the track-info dialog (id 2), filled by fetchTrackInfo and saved across
	 * rotation; an empty or null value hides that section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * True while dialog 2 is meant to be visible; onPrepareDialog fills views only when it is set,
	 * and a restored true value forces a fresh playlist load in onCreate.
	 */
	boolean showingTrackInfo;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it once the item is found.
	 */
	private boolean progressWhenReady;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; set true for expandable
	 * playlists and carried through the bundle.
	 */
	private boolean needsRefresh;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewErrorUrl before a live stream's remote info fetch; volatile because info
	 * tasks run off the main thread.
	 */
	volatile String lastErrorUrl;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	private Toast toast = null;
	/**
	 * Starting value only; applyThemeColors in onCreate replaces dimColor in every case and
	 * replaces accentColor whenever a color is passed or the toolbar style resolves.
	 */
	private int accentColor = -536870913;
	private int dimColor = -536870913;
	private int toolbarColor;
	/**
	 * Holds the visibility the next blink step will apply, so each step toggles currentTimeView.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that constructs the
	 * activity; used to defer dialog changes out of onPrepareDialog and task callbacks.
	 */
	private final Handler handler = new Handler();
	/**
	 * Mirror of the title text, kept by setTitleText so it can be saved and compared against the
	 * no_track string when playback stops.
	 */
	private String statusText;
	/**
	 * Captured once in onCreate from the default display.
	 */
	private int screenRotation = -1;

	/**
	 * Position of this class in the activity_000_classes array, or -1 when not found; used as the
	 * title lookup key for share text.
	 */
	int activityIndex = -1;
	/**
	 * Vertical scroll of the info dialog's description, saved on rotation and reapplied after
	 * layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * Decides whether the playlist is loaded and expanded through the manager (true) or built
	 * locally from resource arrays in onCreate (false).
	 */
	private boolean playlistExpandable;

	/**
	 * Each run flips currentTimeView between visible and invisible. Blinking starts elsewhere by
	 * posting blinker.blinkRunnable after blinker.interval and setting blinker.blinking; it stops
	 * through removeCallbacks.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				// The view takes the state stored in the flag first, then the flag is inverted, so
				// the first run after a reset with the flag false hides the time.
				if (blinkVisible == true) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second to move the seek bar and time label; started by
	 * updateSeekBar when the service is playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// -1 means the service has no position; setProgress(-1) is clamped by SeekBar
					// to its minimum and the label shows 0:00.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					// Reposts itself only while playing, so the loop ends on its own after pause
					// or stop; updateSeekBar restarts it when play resumes.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	/*---------------------------------------------------------------------*
	 * Service Connections
	\*---------------------------------------------------------------------*/
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Casts the binder to ServiceBinder and reads the service through its service field;
			// every other member here depends on this assignment.
			audioService = (AudioService) ((ServiceBinder) rawBinder).service.get();
			serviceBound = true;

			// Refreshes the seek bar, times and play/pause buttons first, so the controls match
			// the service before the playlist is reconciled.
			updateSeekBar();

			// Restart blinking if necessary
			if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinker != null) {
					if (!blinker.blinking) {
						blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
						blinker.blinking = true;
					}
				}
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();

				// A service with no playlist, or an empty one, receives ours with no autoplay, so
				// binding alone never starts sound.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);
				} else if (playlist.isSameAs(servicePlaylist)) {
					// Update the activity's local copy of the
					// playlist to make sure the current info is there.
					playlist = servicePlaylist;
					audioService.trackIndex = 0;
					audioService.setPlayOnLoad(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				
				// Start playing if the user wanted to play it right away.
				if (expandPending == true) {
					// Honors a pending play-right-away request now that the service can accept it.
					playTrackAt(0);
					expandPending = false;
				}
			}

			// Icons follow the saved preference values, not the service, so they show what the
			// next playlist handoff will apply.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its old reference, which is why callers
			// check serviceBound before assuming a live binding.
			serviceBound = false;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
			// Cache reconciliation has three cases: another file is loaded (queue ours in
			// pendingFile and save the other), ours is loaded (clear pendingFile), or none is
			// loaded (load ours).
			audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).service.get();
			cacheBound = true;

			AudioCacheService service = audioCacheService;
			
			if (CACHE_FILENAME.length() > 0) {
				if (service.currentFile != null && service.currentFile.length() != 0) {
					if (CACHE_FILENAME.equals(service.currentFile) == false) {
						// Changing playlists, save first, then load.
						service.pendingFile = CACHE_FILENAME;
						service.saveCache(service.currentFile);
					} else {
						// Just to be safe.
						service.pendingFile = "";
					}
				} else {
					// No cache file is loaded yet, so just load.
					service.loadCache(CACHE_FILENAME);
				}
			}

			// A fresh CacheSyncTask runs on every connect, so cache statuses are rechecked each
			// time the screen comes back to the foreground.
			metadataTask = new CacheSyncTask();
			metadataTask.activity = Audio227082.this;
			metadataTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// cacheTask is nulled alongside the flag; audioCacheService keeps its last reference.
			cacheBound = false;
			cacheTask = null;
		}
	};
	
	/*---------------------------------------------------------------------*
	 * Broadcast Receivers
	\*---------------------------------------------------------------------*/
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// Every broadcast is dropped unless the service is playing this activity's playlist,
			// so another screen's playback never moves these controls.
			if (isPlayingThisPlaylist() == false) {
				return;
			}

			AudioService.PlayerState playerState;

			if ("net.talnevik.soundtrackofpes2018.broadcast.STATE_CHANGED".equals(action)) {
				/*
				 * AudioService's play/pause/stop state has changed.
				 */
				String stateString = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.STATE");

				// The STATE extra must be an exact PlayerState constant name, because valueOf
				// throws on an unknown name and on null.
				playerState = AudioService.PlayerState.valueOf(stateString);

				switch (playerState) {
					case Playing:
						// Playing stops the blink and forces the time visible, since a stopped
						// blink could otherwise leave it hidden.
						updateSeekBar();
						updatePlayPauseButtons(true);

						// Stop blinking now that play has started!
						if (blinker != null && currentTimeView != null) {
							blinker.handler.removeCallbacks(blinker.blinkRunnable);
							blinker.blinking = false;
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Paused:
						// Paused shows the play button and starts the blink only when it is not
						// already running.
						updatePlayPauseButtons(false);

						// Start blinking the current time view when paused
						if (blinker != null) {
							if (!blinker.blinking) {
								blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
								blinker.blinking = true;
							}
						}
						break;
					case Stopped:
						// seekBar is nulled in onStop, so it is looked up again before being reset
						// to 0.
						if (seekBar == null) {
							seekBar = findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);

						// Stop blinking now that play has stopped!
						if (blinker != null && currentTimeView != null) {
							blinker.handler.removeCallbacks(blinker.blinkRunnable);
							blinker.blinking = false;
							currentTimeView.setVisibility(View.VISIBLE);
						}

						// Remove the initial title text extra info when stopped
						if (statusText != null &&
								statusText.equals(getString(R.string.no_track)) == false) {
							setTitleText("");
						}
						break;
					case Preparing:
						// Preparing shows the new title and the pause button right away, and
						// resets the blink so a paused-state blink does not carry into the new
						// track.
						if (audioService != null) {
							setTitleText(audioService.getTrackTitle());
						}

						updatePlayPauseButtons(true);

						// Kick-start blinking by resetting it in the Preparing state
						if (blinker != null && currentTimeView != null) {
							blinker.handler.removeCallbacks(blinker.blinkRunnable);
							blinker.blinking = false;
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					default:
						break;
				}

				// The list is redrawn after every state change so row indicators match the new
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.talnevik.soundtrackofpes2018.broadcast.POSITION_CHANGED".equals(action)) {
				/*
				 * AudioService has reported a change in the current position.
				 */
				if (seekBar != null) {
					// A missing extra reads as position 0, which moves the bar to the start.
					int position = intent.getIntExtra("net.talnevik.soundtrackofpes2018.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("net.talnevik.soundtrackofpes2018.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				/*
				 * AudioService has reported a change in the "Now Playing..." text.
				 */
				String nowPlayingText = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.NOW_PLAYING_TEXT");
				// Empty or missing text becomes the no_track placeholder.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else {
					// While stopped, any real track text is blanked unless the placeholder is
					// already showing, matching the Stopped case above.
					if ( audioService != null &&
						 audioService.getPlayerState() == AudioService.PlayerState.Stopped ) {
						if (statusText != null &&
							statusText.equals(getString(R.string.no_track)) == false) {
							nowPlayingText = "";
						}
					}
				}
				setTitleText(nowPlayingText);
			} else if ("net.talnevik.soundtrackofpes2018.broadcast.TRACK_CHANGED".equals(action)) {
				/*
				 * AudioService has reported a change in the current track.
				 */
			} else if ("net.talnevik.soundtrackofpes2018.broadcast.ERROR".equals(action)) {
				// A non-null error message replaces the title; a null one leaves the title
				// unchanged.
				String error = intent.getStringExtra("net.talnevik.soundtrackofpes2018.extra.ERROR_MESSAGE");
				if (error != null) {
					setTitleText(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("net.talnevik.soundtrackofpes2018.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("net.talnevik.soundtrackofpes2018.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			// LOAD succeeded. sameTrack is computed before `playlist` is replaced: it stays true
			// when the service has no playlist or one matching the old local list, and it is false
			// when there is no service.
			if ("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				/*
				 * LOAD: Got a loaded playlist from the service.
				 */
				boolean sameTrack = true;

				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null &&
						audioServicePlaylist.isSameAs(playlist) == false) {
						sameTrack = false;
					}
				} else {
					sameTrack = false;
				}

				// Saved preference modes override whatever modes the loaded file carried.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the playlist over through a static field, not the intent.
				Playlist loadedPlaylist = Audio227082_PlaylistManager.getPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Aligns the new list's current index with what the service is actually
					// playing before the view is redrawn.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					// Saves straight back so the file records the preference modes just applied.
					savePlaylistState();

					// sameTrack can only be true when audioService is non-null, so this call
					// cannot hit a null service.
					if (sameTrack == true) {
						// Make sure we handle a possible change in repeat/shuffle modes
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					
					updateSeekBar();
					// Re-arms the blink when this list is the service's and it is paused, as after
					// a rotation.
					if (audioService != null) {
						if (isPlayingThisPlaylist() &&
							audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinker != null) {
								if (!blinker.blinking) {
									blinker.handler.postDelayed(blinker.blinkRunnable, blinker.interval);
									blinker.blinking = true;
								}
							}
						}
					}
				}
			} else if ("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				/*
				 * LOAD: No playlist found, so we need to EXPAND.
				 */
				expandPlaylist();
			} else if ("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				/*
				 * EXPAND: Got an EXPANDED playlist from the service.
				 */
				boolean sameTrack = true;

				// EXPAND finished. Same reconciliation as LOAD, but without a save here, because
				// expandPlaylist asks the manager to save after expanding.
				if (audioService != null) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist != null &&
						audioServicePlaylist.isSameAs(playlist) == false) {
						sameTrack = false;
					}
				} else {
					sameTrack = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio227082_PlaylistManager.getPlaylist();

				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					
					if (sameTrack == true) {
						// Make sure we handle a possible change in repeat/shuffle modes
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}

				// The spinner stops whether or not a playlist came back.
				stopRefreshSpinner();
			} else if ("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				/*
				 * SAVE: Got a SAVED playlist from the service.
				 */
			} else if ("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.ERROR".equals(action)) {
				/*
				 * An error has occurred in the service.
				 */
				String stateString = intent.getStringExtra("net.talnevik.soundtrackofpes2018.PlaylistManager.extra.STATUS");
				// The STATUS extra must be a PlaylistStatus name, since valueOf throws otherwise;
				// only ERROR_EXPANDING needs a reaction, stopping the spinner.
				if (stateString != null) {
					final PlaylistStatus playlistState = PlaylistStatus.valueOf(stateString);
					switch (playlistState) {
						case ERROR_EXPANDING:
							// Stop progress indicator
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/*---------------------------------------------------------------------*
	 * Dialogs and dialog related methods
	\*---------------------------------------------------------------------*/
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.support.v7.app.AlertDialog.Builder builder;

		// Two dialog ids are built here: 2 is the track-info view and 3 is the indeterminate
		// progress shown while info is fetched; any other id goes to super.
		switch (id) {
			case 2:
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog, int which) {
								// Both OK and cancel clear showingTrackInfo so a later rotation
								// does not reopen the dialog.
								showingTrackInfo = false;
							}})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}})
						.create();
				break;
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;

				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the running task and removes
						// dialog 3, so its listener never opens dialog 2.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 2 is filled from the trackInfo fields, while dialog 3 starts the fetch: preparing
		// it is the trigger for loading info.
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			if (showingTrackInfo == true && trackInfoView != null) {
				TextView tv;
				View headingView;
				View lineView;

				tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// A missing title falls back to track_has_no_title instead of hiding, so the
					// dialog always has a heading line.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tv.setText(trackInfoTitle);
					} else {
						tv.setText(getString(R.string.track_has_no_title));
					}
				}

				// Artist, album, year, trackInfoShoutcast and description each follow one rule:
				// with a non-empty value the heading, divider and text are shown; otherwise all
				// three are GONE.
				headingView = trackInfoView.findViewById(R.id.artist_heading);
				lineView = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}

				headingView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingView != null) {
						headingView.setVisibility(View.VISIBLE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						// The scroll is posted so it runs after the text has been laid out;
						// scrolling immediately would clamp to the old content height.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}});
						}
					}
				} else {
					if (headingView != null) {
						headingView.setVisibility(View.GONE);
					}
					if (lineView != null) {
						lineView.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Fetch strategy by item kind: live sources use RemoteTrackInfoTask, assets use
			// AssetTrackInfoTask with an opened descriptor, and anything else uses
			// StreamTrackInfoTask on the URI.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.source.isLive()) {
					// A live URL equal to lastErrorUrl skips the remote query and shows the dialog
					// with an empty status.
					if (isNewErrorUrl(item.uri) == true) {
						pendingTrackItem = item;
						RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(new TrackInfoTask.TrackInfoTaskListener() {
							@Override
							public final void onTrackInfoReady(final AudioItem infoItem, final ShoutcastStatus status) {
								fetchTrackInfo(infoItem, status);
							}
						});
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[] { item.uri });
					} else {
						fetchTrackInfo(item, ShoutcastStatus.empty());
					}
				} else {
					pendingTrackItem = item;
					TrackInfoTask.TrackInfoTaskListener listener = new TrackInfoTask.TrackInfoTaskListener() {
						@Override
						public final void onTrackInfoReady(final AudioItem infoItem, final ShoutcastStatus status) {
							fetchTrackInfo(infoItem, status);
						}};
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						trackInfoTask = assetTask;

						try {
							String filename = item.uri;
							// A non-empty playlist folder is prefixed, so an asset "a.mp3" in
							// folder "music" opens as "music/a.mp3".
							String folder = playlist.folder;
							if (folder != null && "".equals(folder) == false) {
								filename = folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException ex) {
							// A missing asset clears the pending state; removing dialog 3 is
							// posted because this runs inside the showDialog call that is
							// preparing it.
							ex.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										showingTrackInfo = true;
									}});
							}
						}
					} else {
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no pending item, such as after a process restart, the progress dialog is
				// removed on the next loop pass.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							showingTrackInfo = true;
						}});
				}
			}
		}
	}

	/*---------------------------------------------------------------------*
	 * Audio context menu
	\*---------------------------------------------------------------------*/
	@Override
	public final void onCreatePlaylistContextMenu(ContextMenu menu, int index) {
		// The menu item id carries the track index so onContextItemSelected can find the row;
		// group ids pick the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info).
		if (playlist != null && playlist.isValidIndex(index)== true) {
			AudioItem audioItem = playlist.itemAt(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry also needs telephony; devices reporting PHONE_TYPE_NONE never see
			// it.
			if (ringtoneAllowed && isPhoneCapable() == true) {
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		Intent intent = null;
		String message;
		int index;

		// A -1 item id means the item did not come from a playlist row, so it goes straight to
		// super.
		if ((index = item.getItemId()) != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Ringtone setting is a permission chain: the write-settings screen first when
					// needed, then storage permission, then setAsRingtone.
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							// Permission is granted
							requestStoragePermission(1, index);
						} else {
							// WRITE_SETTINGS permission is needed to set settings params
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							// Permission is granted
							requestStoragePermission(2, index);
						} else {
							// WRITE_SETTINGS permission is needed to set settings params
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							// Permission is granted
							requestStoragePermission(3, index);
						} else {
							// WRITE_SETTINGS permission is needed to set settings params
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				// The selected row, not the playing track, is shared; the activity title stands in
				// when the text comes back empty.
				case 4:
					if (shareAllowed) {
						if (playlist != null) {
							AudioItem shareItem = playlist.itemAt(index);
							if (shareItem != null) {
								String shareText = buildNowPlayingText(shareItem);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								message = getString(R.string.error_could_not_get_selected_item);
								Toast.makeText(this, message, Toast.LENGTH_LONG).show();
							}
						} else {
							message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
						
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				// Info starts by recording the item and showing dialog 3, whose preparation begins
				// the fetch.
				case 6:
					if (playlist != null) {
						AudioItem trackItem = playlist.itemAt(index);
						if (trackItem != null) {
							pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					break;
				// Group 11 downloads with autoplay. A bound cache service is called directly;
				// otherwise a DOWNLOAD intent starts the service. Live and non-cacheable items are
				// skipped.
				case 11:
					if (playlist != null) {
						AudioItem cacheableItem = playlist.itemAt(index);
						if (cacheableItem != null && cacheableItem.isCacheable() && !cacheableItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(cacheableItem.uri, false, true);
							} else {
								Intent serviceIntent = new Intent("net.talnevik.soundtrackofpes2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI", cacheableItem.uri);
								serviceIntent.putExtra("net.talnevik.soundtrackofpes2018.extra.AUTOPLAY", true);
								startService(serviceIntent);
							}

							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				// Group 12 queues the same download without autoplay.
				case 12:
					if (playlist != null) {
						AudioItem queueableItem = playlist.itemAt(index);
						if (queueableItem != null && queueableItem.isCacheable() && !queueableItem.source.isLive()) {
							if (audioCacheService != null) {
								audioCacheService.download(queueableItem.uri, false, false);
							} else {
								Intent serviceIntent = new Intent("net.talnevik.soundtrackofpes2018.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI", queueableItem.uri);
								serviceIntent.putExtra("net.talnevik.soundtrackofpes2018.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
					break;
				case 13:
					// Cancelling needs the bound cache service, because the current status is read
					// from its cache.
					if (playlist != null && audioCacheService != null) {
						AudioItem cancelableItem = playlist.itemAt(index);
						if (cancelableItem != null) {
							AudioCacheService service = audioCacheService;
							String uri = cancelableItem.uri;
							// Needs a non-null cache and a non-empty URI before the status lookup;
							// a cancel intent goes to FileDownloader only for DOWNLOADING.
							if (service.cache != null && uri != null && uri.length() > 0) {
								CacheItem.Status status = service.cache.getStatus(uri);
								// Only a running download can be cancelled.
								if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING) {
									Intent cancelIntent = new Intent("net.talnevik.soundtrackofpes2018.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI", uri);
									service.startService(cancelIntent);
								}
							}
						}
					}
					break;
				// Groups 14 and 15 both play the selected index.
				case 14:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Pause and stop (16, 17) act only when the row is the current track of the
				// service's own playlist, so a row from another list cannot pause the service.
				case 16:
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentTrack(index)) {
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);
						startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					}
					break;
				case 17:
					if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentTrack(index)) {
						audioService.trackIndex = 0;
						audioService.setPlayOnLoad(false);
						startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					}
					break;
				// Rewind of the current track seeks the service to 0 and zeroes the cached
				// position. Any other track only has its cached position zeroed, which needs the
				// cache service.
				case 18:
					if (audioService != null && playlist != null) {
						boolean rewound;
						if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentTrack(index)) {
							audioService.trackIndex = 0;
							audioService.setPlayOnLoad(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setPlayPosition(playlist.uriAt(index), 0);
							}
							rewound = true;
						} else if (audioCacheService != null) {
							audioCacheService.setPlayPosition(playlist.uriAt(index), 0);
							rewound = true;
						} else {
							rewound = false;
						}

						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file, directly or through a DELETE intent when the cache
				// service is unbound.
				case 19:
					if (playlist != null) {
						AudioItem deleteItem = playlist.itemAt(index);
						if (deleteItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(deleteItem.uri);
							} else {
								Intent serviceIntent = new Intent("net.talnevik.soundtrackofpes2018.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("net.talnevik.soundtrackofpes2018.extra.FROM_URI", deleteItem.uri);
								startService(serviceIntent);
							}
						}
					}
					break;

				// Unknown groups return super's answer directly, skipping the handled = true
				// below.
				default:
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/*---------------------------------------------------------------------*
	 * Options menu
	\*---------------------------------------------------------------------*/
	@Override
	public boolean onCreateOptionsMenu(Menu aMenu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, aMenu);
		
		if (shareMenuVisible) {
			// Shown share items are forced into the toolbar with a fixed icon; otherwise the share
			// item is removed from the inflated menu.
			MenuItem shareItem = aMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			aMenu.removeItem(R.id.share);
		}

		if (needsRefresh) {
			// The refresh item is kept only for refreshable playlists, and a spinner requested
			// before menu creation is started now that the item exists.
			refreshMenuItem = aMenu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			aMenu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, aMenu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry for the saved shuffle mode, so the radio group always
				// opens on the stored choice.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				int checkedId;
				// Any repeat mode outside the three known ones is shown as off.
				switch (getRepeatMode()) {
					case OFF:
						checkedId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						checkedId = R.id.repeat_mode_off;
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent intent;
		String text;
		
		// Handle all of the possible menu actions.
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
		
				handled = true;
				break;

			case R.id.refresh:
				// The list position is saved before expanding, so refreshPlaylistView can scroll
				// back once the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
	
				handled = true;
				break;

			case R.id.share:
				text = "";

				// Share priority: the service's current title plus URI, then the local current
				// item, then the activity title. Example: title "X" with URI "u" gives the
				// listening_to text for "X", then " u".
				if (audioService != null && audioService.hasCurrentTrack()) {
					String track = audioService.getTrackTitle();
					if (track != null) {
						if (track.length() > 0 && track.equals(getString(R.string.no_track)) == false) {
							text = getString(R.string.listening_to, track);
						}
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.hasUri()) {
							if (text.length() > 0) {
								text += " ";
							}
							text += currentItem.uri;
						}
					}
				} else {
					if (playlist != null && playlist.currentIndex() != -1) {
						text = buildNowPlayingText(playlist.currentItem());
					}
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex));
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);
	
				handled = true;
				break;

			case R.id.shuffle_mode_on:
				// Shuffle choices leave handled false, so the result comes from
				// super.onOptionsItemSelected.
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.repeat_mode_off:
				// Repeat choices are taken only when a playlist exists.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			default:
				break;
		}
	
		return handled || super.onOptionsItemSelected(item);
	}

	/*---------------------------------------------------------------------*
	 * Lifecycle
	\*---------------------------------------------------------------------*/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_WRITE_SETTINGS (50) is kept apart from the storage request codes 1–3. The
		// outcome is taken from canWriteSettings() and resultCode is not consulted. On success the flow
		// carries on to the storage permission with the saved group and track index.
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					requestStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				// Permission was NOT granted, or something else went wrong.
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio227082_activity_title);

		// The control bar is inflated from a ViewStub; a failed inflate hides the stub.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		
		recyclerView = findViewById(R.id.recycler);
		// Rows are fixed-size, so adapter changes do not trigger a RecyclerView relayout.
		recyclerView.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The class name is matched against the resource list with the package prefix added.
		// Package "p" and entry "Audio227082" give "p.Audio227082", which matches when this class
		// lives in package p. No match leaves -1.
		if (activityIndex == -1) {
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";
			int length = classNames.length;
			int index = -1;

			for (int i = 0; i < length; i++) {
				if (className.equals(prefix + classNames[i])) {
					index = i;
					break;
				}
			}

			activityIndex = index;
		}

		boolean playlistLoaded = false;
		// Restores info-dialog and menu state; a restored pending track marks the playlist as
		// needing a full load.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACKINFO);
			lastErrorUrl = savedInstanceState.getString(STATE_LAST_ERROR_URL);
			pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACKINFO);
			if (pendingTrackItem != null) {
				playlistLoaded = true;
			}

			trackInfoTitle = savedInstanceState.getString(STATE_TRACKINFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_TRACKINFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_TRACKINFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_TRACKINFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_TRACKINFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_TRACKINFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLLY, 0);

			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				// The title view is updated from the saved text right away.
				setTitleText(statusText);
			}

			progressWhenReady = savedInstanceState.getBoolean(STATE_SHOW_PROGRESS_WHEN_READY);
			needsRefresh = savedInstanceState.getBoolean(STATE_NEEDS_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		/*
		 * Don't load the playlist if PlaylistManager is already doing it
		 * for us.
		 */
		expandPending = false;
		// If the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist.
		if (Audio227082_PlaylistManager.isLoadingOrExpanding(this) == false) {
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable == true) {
				needsRefresh = true;
				// Max age 0 forces a reload when a dialog is being restored; otherwise a saved
				// playlist up to ONE_DAY old is accepted.
				loadPlaylist(showingTrackInfo == true || playlistLoaded == true ? 0 /* Always attempt to load*/ : ONE_DAY);
			} else {
				// Non-expandable playlists are built in place from the four track resource arrays;
				// the key matches the one expandPlaylist uses.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.key = "Audio227082/playlist_704655_652434_227082";
				playlistExpander.state = Playlist.PlaylistExpander.State.UNEXPANDED;

				Resources res = getResources();
				String[] expandedTracks = res.getStringArray(R.array.Audio227082_track_files);
				String[] expandedTitles = res.getStringArray(R.array.Audio227082_track_titles);
				String[] expandedDescriptions = res.getStringArray(R.array.Audio227082_track_descriptions);
				String[] expandedTypes = res.getStringArray(R.array.Audio227082_track_types);

				playlistExpander.setTracks(expandedTracks, expandedTitles, expandedDescriptions, expandedTypes);

				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.ownerClassName = getClass().getName();
				playlist = playlistExpander.build();

				refreshPlaylistView();
			}
		} else {
			// Only a fresh start recomputes these flags; after rotation the bundle values stand.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this);
				needsRefresh = playlistExpandable;
			}

			// A manager still expanding means a refresh is under way, so the spinner is shown (or
			// deferred until the menu exists).
			if (Audio227082_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, adLayout);

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			screenRotation = display.getRotation();
		}

		// Palette swatch handling has all the code for handling theme changes.
		applyThemeColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The player type is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binding is skipped when bound or already in flight; the START intent carries PLAYER_TYPE
		// 0.
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent serviceIntent = new Intent("net.talnevik.soundtrackofpes2018.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("net.talnevik.soundtrackofpes2018.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound whenever not bound; its connection callback starts the
		// metadata sync.
		if (cacheBound == false) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			// Only the five service actions are accepted; other intents never reach
			// AudioServiceReceiver.
			IntentFilter intentFilter = new IntentFilter("net.talnevik.soundtrackofpes2018.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.talnevik.soundtrackofpes2018.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.talnevik.soundtrackofpes2018.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.talnevik.soundtrackofpes2018.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.talnevik.soundtrackofpes2018.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.talnevik.soundtrackofpes2018.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.talnevik.soundtrackofpes2018.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Updates controls with whatever service reference is held before reconnection completes.
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Returning to a stopped screen re-syncs an expandable playlist: EXPANDED status triggers
		// another expand, SAVED triggers a load accepting up to a day's age.
		if (playlistExpandable) {
			AdHelper.showInterstitial();

			// Either load, or expand the playlist.
			PlaylistStatus playlistState = Audio227082_PlaylistManager.readStatus(this);
			if (playlistState == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistState == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY);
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
	protected void onPause() {
		super.onPause();
		// Saves list position, player state and current index each time the screen leaves the
		// foreground.
		savePlaybackState();
		retainingInstance = false;
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set just before a configuration change and reset on the next onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// The pending track is saved only when present, so onCreate can tell from a null read that
		// no fetch was in progress.
		if (pendingTrackItem != null) {
			savedInstanceState.putParcelable(STATE_GETTING_TRACKINFO, pendingTrackItem);
		}
		savedInstanceState.putString(STATE_LAST_ERROR_URL, lastErrorUrl);
		savedInstanceState.putBoolean(STATE_SHOWING_TRACKINFO, showingTrackInfo);

		if (showingTrackInfo == true && trackInfoView != null) {
			// The scroll is read from the live dialog view, since trackInfoScrollY may be stale.
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				// Save the scroll position for later
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt(STATE_TRACKINFO_SCROLLY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(STATE_TRACKINFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(STATE_TRACKINFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(STATE_TRACKINFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(STATE_TRACKINFO_YEAR, trackInfoYear);
		savedInstanceState.putString(STATE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(STATE_TRACKINFO_DESCRIPTION, trackInfoDescription);

		savedInstanceState.putBoolean(STATE_SHOW_PROGRESS_WHEN_READY, progressWhenReady);
		savedInstanceState.putBoolean(STATE_NEEDS_REFRESH, needsRefresh);
		savedInstanceState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);

		savedInstanceState.putString(STATE_STATUS_TEXT, statusText);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			// Saves the playlist unless the manager is mid-save or mid-expand, so two writes to
			// the file do not overlap.
			if (Audio227082_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylistState();
			}
		}
		// The sync task is cancelled before the cache service is unbound.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		if (serviceBound) {
			// Both flags are cleared so the next onStart binds afresh.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// View references are dropped so they are looked up again after restart; updateSeekBar
		// treats a null titleView as a cue to set the title.
		titleView = null;
		seekBar = null;

		// The spinner is cleared so it is not left running on a hidden menu.
		stopRefreshSpinner();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The fetch task is cancelled so its listener cannot post dialog changes to a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;

		audioService = null;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/*---------------------------------------------------------------------*
	 * View.OnClickListener methods
	\*---------------------------------------------------------------------*/
	@Override
	public void onClick(View v) {
		String message;
		int index;
		Intent intent;

		if (v != null) {
			switch (v.getId()) {
				case R.id.indicator_shuffle:
					// Shuffle toggles between the two modes and shows a toast for the new one.
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					}
					break;

				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
					switch (getRepeatMode()) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;

				case R.id.play:
					if (audioService != null) {
						// Play always hands the local playlist to the service first, so the index
						// sent matches this list.
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;

						intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						// A null playlist sends index 0.
						index = playlist != null ? playlist.currentIndex() : 0;  
						intent.putExtra("net.talnevik.soundtrackofpes2018.extra.TRACK_INDEX", index);
						intent.putExtra("net.talnevik.soundtrackofpes2018.extra.PLAYER_TYPE", 0);
						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service plays this list, previous goes to the service; otherwise
					// only the local cursor moves and the rows are redrawn.
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					// Next follows the same rule, advancing the local cursor with MANUAL when the
					// service plays another list.
					if (isPlayingThisPlaylist()) {
						intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.advance(Playlist.AdvanceType.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							message = getString(R.string.error_no_playlist);
							Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						}
					}
					break;
			}
		}
	}

	@Override
	public final void onItemClick(int index) {
		// Negative indexes from the adapter are ignored.
		if (index >= 0) {
			playTrackAt(index);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/*---------------------------------------------------------------------*
	 * Interface implementations
	\*---------------------------------------------------------------------*/
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio227082_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// The parent check is delegated to the shared ParentChecker with the "material" style.
		return parentChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onToolbarSwatchReady(int bgColor, int fgColor) {
		// A -1 background means no swatch color, so the control bar keeps its color; the
		// foreground goes to applyThemeColors, where -1 means read from the theme.
		if (bgColor != -1) {
			toolbarColor = bgColor;
			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(fgColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * requestCode is the ringtone group used as the request code (1, 2 or 3), and
	 * pendingTrackIndex carries the track index. The pending pair is cleared on every outcome,
	 * denial included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
				// Only the first grant result is checked, since each request asks for the single
				// storage permission.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	/*---------------------------------------------------------------------*
	 * Private methods
	\*---------------------------------------------------------------------*/
	private final void applyThemeColors(int fgColor) {
		// With fgColor -1 the accent comes from the toolbar theme style when it resolves; any
		// other value is used as given.
		if (fgColor == -1) {
			int toolbarStyleId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
			if (toolbarStyleId != 0) {
				accentColor = ThemeUtils.readToolbarColor(ThemeUtils.obtainStyle(this, toolbarStyleId));
			}
		} else {
			accentColor = fgColor;
		}

		// dimColor starts equal to the accent and is then blended with the toolbar style when that
		// resolves.
		dimColor = accentColor;
		int toolbarStyleId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
		if (toolbarStyleId != 0) {
			dimColor = ThemeUtils.blendColor(ThemeUtils.obtainStyle(this, toolbarStyleId), accentColor);
		}

		ImageView imageView;
		TextView textView;

		// Transport buttons, title and time labels take the accent color.
		imageView = findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Shuffle and repeat indicators start dim; updateShuffleIcon and updateRepeatIcon raise
		// them to the accent when active.
		imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	private final String buildNowPlayingText(AudioItem item) {
		String text;
		// Example: title "Song", artist "A", no album, year "1999" and a URI "u" give "Song (A,
		// 1999) u". With no title the URI alone is used, and with neither the result is empty;
		// every case is wrapped in listening_to.
		if (item != null) {
			text = item.title;
			if (text != null && text.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					text = details + ")";
				}

				// The URI is added only when item.hasUri() is true.
				if (item.hasUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.uri;
				}
			} else {
				if (item.uri != null && item.uri.length() > 0) {
					text = item.uri;
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		return getString(R.string.listening_to, text);
	}

	private final void setAsRingtone(int trackIndex, int type) {
		String state = Environment.getExternalStorageState();
		String message;

		// Setting a sound requires mounted external storage; otherwise a toast names the type and
		// nothing else happens.
		if (Environment.MEDIA_MOUNTED.equals(state) == false) {
			message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		final AudioItem item;
		if (playlist != null) {
			// An invalid index yields a null item and the could-not-get-item toast.
			item = playlist.isValidIndex(trackIndex) ? playlist.itemAt(trackIndex) : null;
		} else {
			message = getString(R.string.error_no_playlist);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (item != null) {
			// Live streams cannot become sounds, and a ringtone on a device without telephony is
			// refused.
			if (item.source.isLive()) {
				message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			} else if (isPhoneCapable() == false && type == RingtoneManager.TYPE_RINGTONE) {
				message = getString(R.string.unable_to_set_ringtone_on_wifi);
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			} else {
				// The work is handed to SetRingtoneService with the item, the playlist folder and
				// the RingtoneManager type.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("net.talnevik.soundtrackofpes2018.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("net.talnevik.soundtrackofpes2018.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("net.talnevik.soundtrackofpes2018.SetRingtoneService.RINGTONE_TYPE", type);
				startService(intent);
			}
		} else {
			message = getString(R.string.error_could_not_get_selected_item);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	private final void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private final void setTitleText(String text) {
		// statusText is recorded even when the view is missing, so saved state still has the text.
		statusText = text;

		if (titleView == null) {
			titleView = findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private final void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private final void updatePlayPauseButtons(boolean isPlaying) {
		// Pause shows only when playing and the service's playlist is this one; in every other
		// case play shows.
		boolean isThisPlaylist = (isPlaying && isPlayingThisPlaylist());

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isThisPlaylist == true) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isThisPlaylist == true) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private final void playTrackAt(int index) {
		if (playlist != null) {
			// The local current index is moved first, so the list highlights the choice even
			// without a service.
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		// The item is read from the adapter's playlist, which refreshPlaylistView keeps pointed at
		// `playlist`.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			Playlist p = adapter.playlist;
			if (p != null) {
				item = p.itemAt(index);
			}
		}
		
		// Nothing is sent when the index has no item or the service is null.
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.trackIndex = 0;
				audioService.setPlayOnLoad(false);

				Intent intent;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.talnevik.soundtrackofpes2018.extra.TRACK_INDEX", index);
				startService(intent);

				// titleView is cleared so updateSeekBar sets the new track's title.
				titleView = null;
				// An unbound service is bound again with the play intent; a bound one just
				// refreshes the controls.
				if (serviceBound == false) {
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	private final void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once and afterwards only given the new playlist, so scroll
			// and view holders survive refreshes.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the first fully visible row saved by savePlaybackState, default 0.
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			// Start playing if the user wanted to play it right away.
			if (expandPending && playlist != null && audioService != null) {
				boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Autoplay runs when the service is stopped, or paused on a different list. A
				// service paused on this same list is left paused.
				if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
					playTrackAt(0);
				}
				expandPending = false;
			}
		}
	}

	private final void syncWithServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing happens; with a service but no service playlist,
		// the new list is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.reset();

				// identical compares the old local list with the service's, field by field, when
				// they are not the same object; a null local list is never identical.
				boolean identical = false;
				Playlist current = playlist;
				if (current == servicePlaylist) {
					identical = true;
				} else if (current instanceof Playlist) {
					if (ObjectUtils.equal(servicePlaylist.expandMode, current.expandMode) &&
						ObjectUtils.equal(servicePlaylist.id, current.id) &&
						ObjectUtils.equal(servicePlaylist.ownerClassName, current.ownerClassName) &&
						ObjectUtils.equal(servicePlaylist.folder, current.folder) &&
						ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode) &&
						ObjectUtils.equal(servicePlaylist.titles, current.titles) &&
						ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode) &&
						ObjectUtils.equal(servicePlaylist.descriptions, current.descriptions) &&
						ObjectUtils.equal(servicePlaylist.items, current.items) &&
						ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems)) {
						identical = true;
					}
				}

				// When the two differ, a service list that is not the same as the new one is left
				// alone: return before handing anything to the service.
				if (identical == false) {
					if (servicePlaylist.isSameAs(newPlaylist) == false) {
						return;
					}

					// Check to see if the audio service is playing a
					// different index than its playlist says.
					int index = servicePlaylist.currentIndex();
					// If the service's own index is -1 or points at a different track than it is
					// playing, the playing item is searched in the new list by equals, then by URI
					// ignoring case.
					if (index == -1 ||
						AudioItem.isSameTrack(servicePlaylist.itemAt(index), audioService.getCurrentItem()) == false) {
						// Look up the track the service is playing in the new playlist.
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (newPlaylist.items != null) {
								for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
									if (currentItem.equals(newPlaylist.items.get(i))) {
										index = i;
										break;
									}
								}
							}
							if (index == -1) {
								String keyOrUri = currentItem.uri;
								if (newPlaylist.items != null && keyOrUri != null) {
									for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
										if (keyOrUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											index = i;
											break;
										}
									}
								}
							}
						}
					}
					// Out-of-range results, including -1 when nothing matched, leave the new
					// list's index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new list takes on the service's player state so savePlaybackState records
				// it.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// Ends by handing the new list to the service, with trackIndex reset to 0 as every
			// handoff here does.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}
	
	private static String getEventName() {
		// "Audio" lowercased gives "audio_event".
		return EVENT_NAME.toLowerCase() + "_event";
	}
	
	private final String getRingtoneTypeName(int type) {
		String ringtoneType;
		// Only the three RingtoneManager types have names; any other value throws
		// IllegalArgumentException.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				ringtoneType = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				ringtoneType = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				ringtoneType = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return ringtoneType;
	}

	private void fetchTrackInfo(final AudioItem item, final ShoutcastStatus status) {
		// Task and pending item are cleared first, so the cancel handler of dialog 3 finds nothing
		// to cancel.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					// With a non-empty status, any now-playing text goes under the title after a
					// blank line, and the status block lists online state, listeners, peak, max
					// and bitrate, one per line.
					if (status != null && status != ShoutcastStatus.empty()) {
						String eol = System.getProperty("line.separator");
						if (status.getNowPlaying().length() > 0) {
							trackInfoTitle = item.title + eol + eol + status.getNowPlaying();
						} else {
							trackInfoTitle = item.title;
						}
						trackInfoShoutcast = (status.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol
								+ getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners) + eol
								+ getString(R.string.metadata_peak_listeners, status.peakListeners) + eol
								+ getString(R.string.metadata_max_listeners, status.maxListeners) + eol
								+ getString(R.string.metadata_bitrate, status.bitrate);
					} else {
						// Without status the title alone is used and the status section is empty,
						// which hides it.
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are cleared, so their sections are hidden; the
					// description comes from the item and the scroll starts at the top.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewErrorUrl(item.uri);
				}});
		}
	}
	
	private final Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		// Preferences win, and OFF is the default; the stored name must be a RepeatMode constant
		// because valueOf throws otherwise.
		SharedPreferences prefs = getSharedPreferences(FILENAME_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		// Playlist, then service, then OFF are consulted only when no repeat mode was read from
		// preferences.
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}

		return repeatMode;
	}
	
	private final Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		SharedPreferences prefs = getSharedPreferences(FILENAME_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			// Same precedence as getRepeatMode, with SEQUENTIAL as the default.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}

		return shuffleMode;
	}
	
	private boolean isPlayingThisPlaylist() {
		// True only when both service and playlist exist and the playlist is the same as the
		// service's.
		return (audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()));
	}
	
	private final boolean canWriteSettings() {
		// First, check to see if permission has already been granted
		boolean canWrite = true;
		// Before API 23 writing settings needs no runtime grant, so the answer is true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private final boolean isPhoneCapable() {
		boolean isCapable = true;

		// Get the telephony manager.
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			// Only PHONE_TYPE_NONE counts as incapable; a missing TelephonyManager is treated as
			// capable.
			int phoneType = tm.getPhoneType();
			if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
				// The phone is WiFi or Bluetooth only
				isCapable = false;
			}
		}
		
		return isCapable;
	}

	private final boolean isNewErrorUrl(String url) {
		// Null is never new; any other URL is new unless it equals lastErrorUrl.
		return (url != null && url.equals(lastErrorUrl) == false);
	}

	private void requestStoragePermission(int ringtoneType, int trackIndex) {
		// The pending pair is stored first because the permission callback and the rationale
		// dialog read it later.
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(
								this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// When a rationale is due, a confirm dialog comes first; otherwise the request is made
			// with the group as its request code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
								this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String prompt = getString(R.string.file_save_permission_request);
				showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The positive button reuses pendingRingtoneType as the request
								// code, so onRequestPermissionsResult sees 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio227082.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRingtoneType);
								break;
							default:
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingRingtoneType = -1;
							pendingTrackIndex = -1;
						}
					});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(Audio227082.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, ringtoneType);
			}
		} else {
			// With storage already granted, the group maps straight to the RingtoneManager type,
			// and the pending pair is cleared since no callback will come.
			switch (ringtoneType) {
				case 1:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Opens the system write-settings screen for this package. The answer comes back through
	 * onActivityResult under REQUEST_WRITE_SETTINGS, with the pending pair still set.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = trackIndex;

		String prompt = getString(R.string.write_settings_permission_request);
		showConfirmDialog(prompt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The data URI names this app's package so the system opens its own
						// write-settings toggle.
						intent.setData(Uri.parse("package:" + "net.talnevik.soundtrackofpes2018"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
						break;
					default:
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRingtoneType = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	private void showConfirmDialog(String prompt
							, DialogInterface.OnClickListener listener
							, DialogInterface.OnCancelListener cancelListener) {
		// OK and cancel share one listener and are told apart by the which argument; dismissing
		// any other way calls cancelListener.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(prompt)
				.setPositiveButton(android.R.string.ok, listener);
		// The cancel button shares the confirm listener.
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private final void showToast(String message) {
		if (message != null && message.length() > 0) {
			// A single Toast is reused, so quick taps replace the text instead of stacking.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private final void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			// The repeat-one icon marks ONE_TRACK; OFF and ALL_TRACKS share the repeat icon, told
			// apart only by dim versus accent tint.
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private final void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
				// SHUFFLE only changes the tint and keeps the current drawable.
				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private final void savePlaybackState() {
		if (layoutManager != null) {
			// The first fully visible row is saved; NO_POSITION, as with an empty list, is stored
			// as 0.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstIndex == RecyclerView.NO_POSITION) {
				firstIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstIndex);
					if (playlist != null) {
						// Player state and current index are saved only with a playlist; commit
						// writes synchronously before onPause returns.
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private final void loadPlaylist(long maxAge) {
		Intent intent = new Intent("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.action.LOAD", null, this, Audio227082_PlaylistManager.class);
		intent.putExtra("net.talnevik.soundtrackofpes2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The manager is told how old a saved file may be; 0 forces it past any saved copy.
		intent.putExtra("net.talnevik.soundtrackofpes2018.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private final void expandPlaylist() {
		Intent intent = new Intent("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio227082_PlaylistManager.class);
		// An empty template with the key, modes and owner is placed in the manager's static slot
		// before the EXPAND intent; the track arrays travel as resource ids.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

		playlistExpander.key = "Audio227082/playlist_704655_652434_227082";
		playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.ownerClassName = getClass().getName();
		Audio227082_PlaylistManager.setPlaylist(playlistExpander.build());

		intent.putExtra("net.talnevik.soundtrackofpes2018.PlaylistManager.extra.FILES_RES_ID", R.array.Audio227082_track_files);
		intent.putExtra("net.talnevik.soundtrackofpes2018.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio227082_track_titles);
		intent.putExtra("net.talnevik.soundtrackofpes2018.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio227082_track_descriptions);
		intent.putExtra("net.talnevik.soundtrackofpes2018.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio227082_track_types);
		intent.putExtra("net.talnevik.soundtrackofpes2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// Asking the manager to save after expanding is why the EXPANDED handler does not save.
		intent.putExtra("net.talnevik.soundtrackofpes2018.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	private final void startRefreshSpinner() {
		// Without a menu item yet, the request is only remembered in progressWhenReady.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private final void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		progressWhenReady = false;
	}

	private final void updateSeekBar() {
		// The seek bar is looked up afresh each time because onStop nulls it.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Enabled only when the service plays this list; otherwise the bar is disabled and
			// left as is.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasCurrentTrack()) {
					// Bar max is the track duration, so progress values share its units with
					// getPosition and seekTo.
					seekBar.setMax(audioService.getDuration());
					
					// The title is set only when titleView is null, as right after onStop or
					// playTrackAt.
					if (titleView == null) {
						setTitleText(audioService.getTrackTitle());
					}

					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					// Starts the one-second poll only during playback.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while this list is the service's; the
						// label follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								// Deal with streams and local tracks identically.
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// The buttons are synced to the service state after every refresh.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	private final void savePlaylistState() {
		Intent intent = new Intent("net.talnevik.soundtrackofpes2018.Audio227082.PlaylistManager.action.SAVE", null, this, Audio227082_PlaylistManager.class);
		intent.putExtra("net.talnevik.soundtrackofpes2018.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The playlist goes through the manager's static slot, then the SAVE intent tells it to
		// write.
		Audio227082_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private final void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		// Repeat mode is applied to service, playlist, icon and preferences in that order; a null
		// service or playlist is skipped.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		
		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getSharedPreferences(FILENAME_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private final void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		// Choosing SHUFFLE reshuffles the local list each time.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean useBackup = false;
				
				// The backup only needs to be copied if it was generated with the
				// exact same contents of the service playlist.  If the number of
				// items doesn't match, it will be assumed that the backup was
				// a different version of the playlist from an earlier time.
				if( playlist != null ) {
					// The local shuffled order is copied to the service when its size matches the
					// service list or the service list is empty. Example: 10 local and 10 service
					// items copy; 10 and 12 reshuffle the service list.
					if (playlist.shuffledItems != null) {
						if (servicePlaylist.items == null ||
							servicePlaylist.items.size() == 0 ||
							playlist.shuffledItems.size() == servicePlaylist.items.size()) {
							servicePlaylist.shuffledItems = new ArrayList<>( playlist.shuffledItems );
							useBackup = true;
						}
					}
				}

				if (useBackup == false) {
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIcon(shuffleMode);
		
		// The mode is stored after the lists change, so getShuffleMode reports the new mode from
		// here on.
		SharedPreferences prefs = getSharedPreferences(FILENAME_PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Walks the activity's playlist in the background and corrects the cache service's stored item
	 * state, returning whether anything changed so onPostExecute can redraw.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Assigned right after construction and before execute; doInBackground reads playlist and
		 * services through it.
		 */
		Audio227082 activity;

		@Override
		protected final Boolean doInBackground(Void... voids) {
			boolean metadataChanged = false;

			// Nothing is done without both a playlist and a cache service.
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean isMounted = false;
				String mountState = Environment.getExternalStorageState();
				// Read-only mounts count as mounted, since a file only needs to be found, not
				// written.
				if (Environment.MEDIA_MOUNTED.equals(mountState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(mountState)) {
					isMounted = true;
				}
				// Auto-download comes from DownloadPolicy and decides whether QUEUED items start
				// now.
				boolean autoCache = DownloadPolicy.isAutoDownload();

				AudioItem currentItem;
				CacheItem.Status itemStatus;
				String uri;
				boolean isCurrent, isSameInstance;
				
				String key, currentKey;
				
				if (activity.audioService != null) {
					isCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// Off this playlist, the current item is AudioItem.empty(), so no row matches
					// the playing track.
					currentItem = (isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// The loop also tests isCancelled, so onStop's cancel ends it at the next
					// item.
					for (int i = 0, size = activity.playlist.size(); i < size && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.itemAt(i);

						if (item == null) {
							continue;
						}
						uri = item.uri;

						isSameInstance = false;
						// Rows are matched to the playing track by AudioItem.keyOf of both URIs,
						// ignoring case.
						if (currentItem != null && item.uri != null && currentItem.uri != null) {
							key = AudioItem.keyOf(item.uri);
							currentKey = AudioItem.keyOf(currentItem.uri);
							isSameInstance = key.equalsIgnoreCase(currentKey);
						}

						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// Items pending deletion are only looked for
							// while external storage is mounted.
							boolean found = false;

							// A pendingDelete flag is cleared when the file is missing, and also
							// when storage is not mounted, because the search is skipped then.
							if (cacheItem.pendingDelete == true) {
								if (isMounted == true && activity.audioCacheService != null &&
									uri != null && uri.length() > 0) {
									File file = new File(activity.audioCacheService.getPath(uri));
									if (file.exists()) {
										found = true;
									}
								}

								if (found == false) {
									//  Not found, so remove the pendingDelete tag.
									activity.audioCacheService.setItemFlag(uri, false);
									metadataChanged = true;
								}
							}

							// Check to see if it's waiting for auto download to occur...
							itemStatus = cacheItem.status;
							// With auto-download on, QUEUED rows that are cacheable and not live
							// are downloaded without autoplay.
							if (autoCache == true && itemStatus == CacheItem.Status.QUEUED) {
								if (item.isCacheable() == true) {
									if (item.source.isLive() == false) {
										activity.audioCacheService.download(item.uri, false, false);
									}
								}
							} else if (itemStatus == CacheItem.Status.PLAYING ||
									itemStatus == CacheItem.Status.STREAMING) {
								// Check to make sure the service isn't currently playing the item...
								if (isCurrent == false || isSameInstance == false) {
									// PLAYING or STREAMING is reset to STOPPED for any row that is
									// not the service's current track on this playlist.
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
									metadataChanged = true;
								}
							}
						}
						// Now check to make sure the item has the correct status compared to AudioService.
						if (isCurrent && isSameInstance) {
							// The playing row gets STREAMING or PLAYING from the service, and
							// PAUSED when paused.
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
									metadataChanged = true;
								} else {
									activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
									metadataChanged = true;
								}
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
								metadataChanged = true;
							}
						}
					}
				} else {
					// Without an AudioService only the pendingDelete check runs, since play status
					// cannot be compared.
					for (int i = 0, size = activity.playlist.size(); i < size && isCancelled() == false; i++) {
						AudioItem item = activity.playlist.itemAt(i);

						if (item == null) {
							continue;
						}
						uri = item.uri;
						
						if (activity.audioCacheService.hasItem(uri)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(uri);

							// Items pending deletion are only looked for
							// while external storage is mounted.
							boolean found = false;

							if (cacheItem.pendingDelete == true) {
								if (isMounted == true && activity.audioCacheService != null &&
									uri != null && uri.length() > 0) {
									File file = new File(activity.audioCacheService.getPath(uri));
									if (file.exists()) {
										found = true;
									}
								}

								if (found == false) {
									//  Not found, so remove the pendingDelete tag.
									activity.audioCacheService.setItemFlag(uri, false);
									metadataChanged = true;
								}
							}
						}
					}
				}
			}

			// True when any setItemFlag or setStatus call ran, even one that set an existing
			// value.
			return metadataChanged;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Rows are redrawn only when the task was not cancelled and something changed.
			if (isCancelled() == false) {
				if (result && activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
