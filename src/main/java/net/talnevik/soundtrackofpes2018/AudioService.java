package net.talnevik.soundtrackofpes2018;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist with a MediaPlayer: asset items from the playlist's asset folder, stream and
 * live items by their uri. It is started with the action intents it names and bound by the screen,
 * which hands it the Playlist it shows; the service keeps that playlist's current index and
 * playerState in step with what plays, and reports every change as a broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlayerState { Playing, Paused, Stopped, Preparing }

	private static final String ACTION_PLAY = "net.talnevik.soundtrackofpes2018.audio.action.PLAY";
	private static final String ACTION_PAUSE = "net.talnevik.soundtrackofpes2018.audio.action.PAUSE";
	private static final String ACTION_STOP = "net.talnevik.soundtrackofpes2018.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "net.talnevik.soundtrackofpes2018.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "net.talnevik.soundtrackofpes2018.audio.action.NEXT";

	private static final String EXTRA_TRACK_INDEX = "net.talnevik.soundtrackofpes2018.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = "net.talnevik.soundtrackofpes2018.extra.PLAYER_TYPE";
	private static final String EXTRA_STATE = "net.talnevik.soundtrackofpes2018.extra.STATE";
	private static final String EXTRA_SEEK_POSITION = "net.talnevik.soundtrackofpes2018.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "net.talnevik.soundtrackofpes2018.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "net.talnevik.soundtrackofpes2018.extra.ERROR_MESSAGE";

	private static final String BROADCAST_STATE_CHANGED = "net.talnevik.soundtrackofpes2018.broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "net.talnevik.soundtrackofpes2018.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "net.talnevik.soundtrackofpes2018.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "net.talnevik.soundtrackofpes2018.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "net.talnevik.soundtrackofpes2018.broadcast.ERROR";

	/**
	 * Set by the screen after each setPlaylist. What plays follows the playlist's own current
	 * index, never this field.
	 */
	public int trackIndex;
	private Playlist playlist;
	private boolean playOnLoad;
	private MediaPlayer player;
	/** The track loaded in the player; null exactly while stopped. */
	private AudioItem currentItem;
	private PlayerState playerState = PlayerState.Stopped;
	/** The PLAYER_TYPE of the last PLAY, echoed in STATE_CHANGED. */
	private int playerType;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		} else if (ACTION_PAUSE.equals(action)) {
			if (playerState == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				skip(playlist.previous());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				skip(playlist.advance(Playlist.AdvanceType.MANUAL));
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/**
	 * True when what plays is not an asset.
	 */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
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

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * The very object the screen shows, so moving its cursor and state redraws the rows.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlayOnLoad(boolean play) {
		playOnLoad = play;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public boolean hasCurrentTrack() {
		return currentItem != null;
	}

	/**
	 * The "no track" text when nothing is loaded.
	 */
	public String getTrackTitle() {
		return currentItem != null ? currentItem.title : getString(R.string.no_track);
	}

	/**
	 * In ms, -1 unless a prepared track is playing or paused.
	 */
	public int getPosition() {
		return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
	}

	/**
	 * In ms, -1 unless a prepared track is playing or paused.
	 */
	public int getDuration() {
		return isPlaying() || isPaused() ? player.getDuration() : -1;
	}

	public void seekTo(int ms) {
		if (isPlaying() || isPaused()) {
			player.seekTo(ms);
			send(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * An invalid index plays the current track, or the first in play order when there is none.
	 * The track already loaded goes on: resumed when paused, untouched when playing or preparing.
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			index = playlist.currentIndex();
		}
		if (index == -1 && playlist.advance(Playlist.AdvanceType.MANUAL)) {
			index = playlist.currentIndex();
		}
		AudioItem item = playlist.itemAt(index);
		if (item == null) {
			return;
		}
		if (item.equals(currentItem)) {
			playlist.setCurrentIndex(index);
			if (isPaused()) {
				player.start();
				setState(PlayerState.Playing);
			}
		} else {
			load(index);
		}
	}

	/**
	 * Opens the track at index in a new player and prepares it; onPrepared starts it.
	 */
	private void load(int index) {
		release();
		playlist.setCurrentIndex(index);
		currentItem = playlist.itemAt(index);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor afd = getAssets().openFd(currentItem.assetPath(playlist.folder));
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			} else {
				player.setDataSource(currentItem.uri);
			}
			player.prepareAsync();
		} catch (IOException e) {
			fail();
			return;
		}
		setState(PlayerState.Preparing);
		send(new Intent(BROADCAST_TRACK_CHANGED));
		send(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, currentItem.title));
	}

	/**
	 * After NEXT or PREVIOUS moved the cursor: the new track plays unless the player is stopped,
	 * when only the rows are redrawn.
	 */
	private void skip(boolean moved) {
		if (moved) {
			if (isStopped()) {
				setState(PlayerState.Stopped);
			} else {
				load(playlist.currentIndex());
			}
		}
	}

	private void stop() {
		release();
		currentItem = null;
		setState(PlayerState.Stopped);
	}

	/**
	 * Stops, then reports that the current track could not be played.
	 */
	private void fail() {
		String title = currentItem.title;
		stop();
		send(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_playing, title)));
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlayerState state) {
		playerState = state;
		if (playlist != null) {
			playlist.playerState = state;
		}
		send(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	/**
	 * Moves on by the playlist's repeat and shuffle rules, or stops at the end of the list.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.advance(Playlist.AdvanceType.AUTOMATIC)) {
			load(playlist.currentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail();
		return true;
	}
}
