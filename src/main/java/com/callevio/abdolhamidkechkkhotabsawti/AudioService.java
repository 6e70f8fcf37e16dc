package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the playlist handed over by the audio screens with one MediaPlayer, takes its commands
 * as started intents and reports every change by broadcast.
 */
public class AudioService extends Service {
	public enum PlaybackState { Preparing, Stopped, Playing, Paused }

	private static final String ACTION_PLAY = "com.callevio.abdolhamidkechkkhotabsawti.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.callevio.abdolhamidkechkkhotabsawti.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.callevio.abdolhamidkechkkhotabsawti.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.callevio.abdolhamidkechkkhotabsawti.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.callevio.abdolhamidkechkkhotabsawti.audio.action.NEXT";

	/** Echoed as the PLAYER_TYPE extra of STATE_CHANGED. */
	public int playerType;
	private Playlist playlist;
	private boolean continuePlayback;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private MediaPlayer player;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent == null ? null : intent.getAction();
		if (action == null) return START_NOT_STICKY;
		switch (action) {
			case ACTION_PLAY:
				playerType = intent.getIntExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.PLAYER_TYPE", 0);
				play(intent.getIntExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TRACK_INDEX", -1));
				break;
			case ACTION_PAUSE:
				if (state == PlaybackState.Playing) {
					player.pause();
					setState(PlaybackState.Paused);
				}
				break;
			case ACTION_STOP:
				stop();
				break;
			case ACTION_PREVIOUS:
				if (playlist != null) {
					playlist.moveToPrevious();
					playCurrent();
				}
				break;
			case ACTION_NEXT:
				if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.MANUAL)) playItem(playlist.getCurrentItem());
				else stop();
				break;
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) player.release();
		super.onDestroy();
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Keeps this very instance; does not start or change playback. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setContinuePlayback(boolean continuePlayback) {
		this.continuePlayback = continuePlayback;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** Whether the player is prepared, so that duration and position are valid. */
	public boolean isTrackPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/** Whether the current item is played from its web URL. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isWebUrl();
	}

	/** Duration in ms, -1 when no track is prepared. */
	public int getDuration() {
		return isTrackPrepared() ? player.getDuration() : -1;
	}

	/** Position in ms, -1 when no track is prepared. */
	public int getCurrentPosition() {
		return isTrackPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Seeks the prepared track; POSITION_CHANGED is broadcast when the seek completes. */
	public void seekTo(int ms) {
		if (isTrackPrepared()) player.seekTo(ms);
	}

	/** The item being prepared, played or paused, else null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		if (currentItem == null) return getString(R.string.no_track);
		return TextUtils.isEmpty(currentItem.title) ? currentItem.uri : currentItem.title;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) playlist.repeatMode = repeatMode;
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
	 * Plays the given row; -1 or an invalid index resumes a paused track, else plays the current
	 * row, else the first one.
	 */
	private void play(int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			playlist.setCurrentIndex(index);
			playCurrent();
		} else if (state == PlaybackState.Paused) {
			resume();
		} else if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			playCurrent();
		} else if (playlist != null && playlist.size() > 0) {
			playlist.setCurrentIndex(0);
			playCurrent();
		}
	}

	/** Plays the playlist's current item; when the player already holds it, resumes or goes on. */
	private void playCurrent() {
		final AudioItem item = playlist.getCurrentItem();
		if (state != PlaybackState.Stopped && AudioItem.areSameTrack(currentItem, item)) {
			if (state == PlaybackState.Paused) resume();
		} else if (item != null) {
			playItem(item);
		}
	}

	private void resume() {
		player.start();
		setState(PlaybackState.Playing);
	}

	private void playItem(AudioItem item) {
		setCurrentItem(item);
		setState(PlaybackState.Preparing);
		broadcastNowPlayingText();
		if (player == null) {
			player = new MediaPlayer();
			player.setOnPreparedListener(mp -> {
				mp.start();
				setState(PlaybackState.Playing);
			});
			player.setOnCompletionListener(mp -> {
				if (playlist != null && playlist.moveToNext(Playlist.AdvanceReason.COMPLETED)) playItem(playlist.getCurrentItem());
				else stop();
			});
			player.setOnErrorListener((mp, what, extra) -> {
				fail();
				return true;
			});
			player.setOnSeekCompleteListener(mp -> broadcast(new Intent("com.callevio.abdolhamidkechkkhotabsawti.broadcast.POSITION_CHANGED")
					.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.SEEK_POSITION", mp.getCurrentPosition())));
		} else {
			player.reset();
		}
		try {
			if (item.isAsset()) {
				final String path = TextUtils.isEmpty(playlist.audioFolder) ? item.uri : playlist.audioFolder + "/" + item.uri;
				try (AssetFileDescriptor fd = getAssets().openFd(path)) {
					player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				}
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail();
		}
	}

	private void stop() {
		if (player != null) player.reset();
		setCurrentItem(null);
		setState(PlaybackState.Stopped);
		broadcastNowPlayingText();
	}

	/**
	 * Stops, then reports that the item cannot be played: the screens blank their title on Stopped,
	 * so the ERROR text must come after it to stay shown.
	 */
	private void fail() {
		final String message = getString(R.string.no_audio_source, currentItem.uri);
		stop();
		broadcast(new Intent("com.callevio.abdolhamidkechkkhotabsawti.broadcast.ERROR")
				.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ERROR_MESSAGE", message));
	}

	private void setCurrentItem(AudioItem item) {
		final boolean changed = !AudioItem.areSameTrack(currentItem, item);
		currentItem = item;
		if (changed) broadcast(new Intent("com.callevio.abdolhamidkechkkhotabsawti.broadcast.TRACK_CHANGED"));
	}

	private void setState(PlaybackState newState) {
		state = newState;
		final Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED")
				.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.STATE", state.name())
				.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.PLAYER_TYPE", playerType);
		if (currentItem != null) intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.CURRENT_ITEM", currentItem);
		broadcast(intent);
	}

	private void broadcastNowPlayingText() {
		broadcast(new Intent("com.callevio.abdolhamidkechkkhotabsawti.broadcast.NOW_PLAYING_TEXT_CHANGED")
				.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
	}

	/** Brings the held playlist's state and current row up to date, then sends the intent. */
	private void broadcast(Intent intent) {
		if (playlist != null) {
			playlist.playbackState = state;
			if (currentItem != null && !currentItem.isSameTrack(playlist.getCurrentItem())) {
				final int index = playlist.indexOf(currentItem);
				if (playlist.isValidIndex(index)) playlist.setCurrentIndex(index);
			}
		}
		sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
	}
}
