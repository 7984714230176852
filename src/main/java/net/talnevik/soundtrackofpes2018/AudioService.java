package net.talnevik.soundtrackofpes2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: compiles only; to be replaced by the real service.
public class AudioService extends Service {
	public enum PlayerState { Playing, Paused, Stopped, Preparing }

	public int trackIndex;
	private Playlist playlist;

	@Override
	public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
	public PlayerState getPlayerState() { return PlayerState.Stopped; }
	public boolean isPlaying() { return false; }
	public boolean isPaused() { return false; }
	public boolean isStopped() { return true; }
	public boolean isStreaming() { return false; }
	public String getPlayAction() { return ""; }
	public String getPauseAction() { return ""; }
	public String getStopAction() { return ""; }
	public String getPreviousAction() { return ""; }
	public String getNextAction() { return ""; }
	public void setPlaylist(Playlist playlist) { this.playlist = playlist; }
	public Playlist getPlaylist() { return playlist; }
	public void setPlayOnLoad(boolean play) { }
	public AudioItem getCurrentItem() { return null; }
	public boolean hasCurrentTrack() { return false; }
	public String getTrackTitle() { return ""; }
	public int getPosition() { return -1; }
	public int getDuration() { return -1; }
	public void seekTo(int ms) { }
	public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
	public void setRepeatMode(Playlist.RepeatMode mode) { }
	public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
