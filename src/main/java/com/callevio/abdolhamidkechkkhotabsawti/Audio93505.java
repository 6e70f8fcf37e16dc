/*
 * Runs a screen that lists a playlist of audio tracks and controls their playback through a bound
 * AudioService, with an AudioCacheService for downloads and an Audio93505_PlaylistManager service
 * that loads, expands and saves the playlist as Audio93505_playlist.json. onCreate either builds
 * the playlist straight from resource arrays or asks the manager for it. PlaylistManagerReceiver
 * then installs what the manager broadcasts back, reconciles it with the list the player service
 * already holds and redraws the RecyclerView. onStart binds both services and registers the
 * broadcast receivers, and onStop releases them again. Shuffle and repeat choices are stored in a
 * shared preferences file and read back through shuffleMode() and repeatMode(). Track info runs in
 * order: context menu, progress dialog 3, a background task, showTrackInfo, then dialog 2.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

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

/**
 * Acts as the click listener for the control buttons wired in onCreate and as the item and context
 * menu listener of the AudioListAdapter, so list and control input arrives in onClick,
 * onItemClick, onCreateItemContextMenu and onContextItemSelected.
 */
public class Audio93505 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
	/**
	 * Vertical scroll offset of the track info dialog. It is captured from the live scroll view in
	 * onSaveInstanceState, restored in onCreate, reset to 0 by showTrackInfo and applied by
	 * updateTrackInfoViews after the description text is set.
	 */
	int trackInfoScrollY;

	/**
	 * Texts shown by the track info dialog, one per section. showTrackInfo fills them,
	 * onSaveInstanceState and onCreate carry them across recreation, and updateTrackInfoViews
	 * hides each section whose text is null or empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Last text handed to setTrackTitle. It is kept so it survives recreation under StatusText,
	 * and so AudioServiceReceiver can tell whether the title currently shows the no_track string.
	 */
	private String statusText;

	/**
	 * True only between onServiceConnected of playerConnection and either onServiceDisconnected or
	 * onStop; playTrack binds again when it is false.
	 */
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called for the player, before the connection arrives, so
	 * onStart does not issue a second bind and onStop knows an unbind is owed.
	 */
	private boolean serviceStartRequested;
	/**
	 * Feature switches for the context menu entries and the options menu share item; the context
	 * menu ones are checked both when the menu is built and again when an entry is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * When true, the next point where both a playlist and a connected service exist
	 * (refreshAdapter or onServiceConnected) starts track 0 and clears the flag; onCreate resets
	 * it to false.
	 */
	private boolean pendingRefresh;
	private boolean retainedForConfigChange;
	/**
	 * Whether Playlist.isExpandable reports that the track resources need expanding by the manager
	 * service; only such lists are saved in onStop and resynchronised in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes that item when this
	 * is false.
	 */
	private boolean refreshNeeded;
	/**
	 * Records that a refresh spinner was requested before the options menu existed, so
	 * onCreateOptionsMenu can show it once refreshMenuItem is found; saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Asks the manager service to read the saved JSON playlist. maxAgeMillis is forwarded as the
	 * maximum age extra; onCreate passes 0 when the track info dialog is involved and 86400000,
	 * one day, otherwise. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast to PlaylistManagerReceiver.
	 */
	private void startPlaylistLoad(final long maxAgeMillis) {
		final Intent loadIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.action.LOAD", null, this, Audio93505_PlaylistManager.class);
		loadIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93505_playlist.json");
		loadIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}
	/**
	 * Stays -1 until onCreate resolves it through AppLabels; used to build the fallback share text
	 * when no track text is available.
	 */
	int appLabelResId = -1;
	/**
	 * Request kind (1 ringtone, 2 notification sound, 3 alarm) and track index waiting for a
	 * permission answer. Both are -1 when nothing is pending, and the dialog callbacks and
	 * permission results reset them to -1 once handled.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionIndex = -1;
	/**
	 * Vibrant swatch color painted behind the music controls by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Visibility phase of the elapsed time label, flipped on each blinker tick.
	 */
	private boolean blinkOn;
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * Created on the activity's main thread, so runnables posted from background task callbacks
	 * run their dialog and toast work on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * List of tracks; its AudioListAdapter is created by refreshAdapter and redrawn after playback
	 * and cache state changes.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh item of the options menu, or null before the menu is created or when refreshNeeded
	 * is false; showRefreshAction and hideRefreshAction swap its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Playlist shown by this screen. It is replaced by manager broadcasts and, when the service
	 * already holds the same playlist, by the service's own instance so both sides share one
	 * current index.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;
	/**
	 * Finishes a track info request on the UI thread: drops the task references, closes progress
	 * dialog 3, fills the track info fields from the item and the optional metadata result and
	 * opens dialog 2. With an item titled Intro and a song title Live, the dialog title becomes
	 * Intro, a blank line, then Live; without metadata it is just Intro and the stream section
	 * stays hidden.
	 */
	void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
		// Cleared before the post, so a later cancel in dialog 3's listener or in onDestroy finds
		// nothing to cancel for a finished request.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					// A null result, or the object returned by LoadResult.empty(), means no
					// metadata was obtained, so only the item title is shown and the stream
					// section is blanked.
					if (loadResult == null || loadResult == LoadResult.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else {
						final String newline = System.getProperty("line.separator");

						if (loadResult.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newline + newline + loadResult.getSongTitle();
						}
						else {
							trackInfoTitle = audioItem.title;
						}
						// Builds the stream status block line by line: online or offline depending
						// on whether streamStatus is nonzero, then current and unique listeners,
						// peak listeners, maximum listeners and bitrate, each on its own line.
						final StringBuilder shoutcastBuilder = new StringBuilder();
						shoutcastBuilder.append(
								loadResult.streamStatus != 0
										? getString(R.string.metadata_status_online)
										: getString(R.string.metadata_status_offline))
								.append(newline)
								.append(getString(R.string.metadata_current_listeners, loadResult.currentListeners, loadResult.uniqueListeners))
								.append(newline)
								.append(getString(R.string.metadata_peak_listeners, loadResult.peakListeners))
								.append(newline)
								.append(getString(R.string.metadata_max_listeners, loadResult.maxListeners))
								.append(newline)
								.append(getString(R.string.metadata_bitrate, loadResult.bitrate));
						trackInfoShoutcast = shoutcastBuilder.toString();
					}
					// Artist, album and year are cleared on each call so values from an earlier
					// dialog do not reappear; updateTrackInfoViews then hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					// The flag must be set before showDialog, because onPrepareDialog(2) calls
					// updateTrackInfoViews, which does nothing while the flag is false.
					showingTrackInfo = true;
					showDialog(2);
					updateTrackInfoViews();
				}
			});
		}
	}
	/**
	 * True while the track info dialog is open. Its OK and cancel listeners clear it, it is saved
	 * across recreation, and in onCreate it forces a zero maximum age for the playlist load.
	 */
	boolean showingTrackInfo;
	/**
	 * Content view of dialog 2, inflated in onCreateDialog; updateTrackInfoViews and
	 * onSaveInstanceState look up sections inside it.
	 */
	private View trackInfoView;
	/**
	 * Applies a shuffle mode to both the local playlist and the one held by the player service. It
	 * then updates the icon, stores the mode name under PLAYLIST_MODE for shuffleMode() to read,
	 * and shows the optional message; the options menu passes null so it shows no toast.
	 */
	private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playlistInUse = null;
		if (audioService != null) {
			playlistInUse = audioService.getPlaylist();
		}
		if (playlistInUse != null) {
			playlistInUse.shuffleMode = shuffleMode;
			// The service list is reshuffled only when there is no local list or hasSameOrder
			// reports a different order, so a service list that already matches the freshly
			// shuffled local order is left as it is.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || playlistInUse.hasSameOrder(playlist) == false)) {
				playlistInUse.shuffle();
			}
		}
		updateShuffleIcon(shuffleMode);
		// Same preferences file that shuffleMode() and repeatMode() read; commit writes
		// synchronously, so the value is in place before the next read.
		final SharedPreferences preferences = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Shuffle on only changes the tint to the accent color and keeps the current drawable;
	 * sequential and any other mode reset the drawable and use the inactive color.
	 */
	private void updateShuffleIcon(final Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Sets the repeat mode on the service and the local playlist, updates the icon, persists the
	 * mode name under REPEAT_MODE for repeatMode() and shows the optional message.
	 */
	private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		final SharedPreferences preferences = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}
	/**
	 * Off uses the plain repeat drawable with the inactive color, one track swaps to the
	 * repeat-one drawable, and all tracks uses the plain drawable; both active modes end tinted
	 * with the accent color.
	 */
	private void updateRepeatIcon(final Playlist.RepeatMode repeatMode) {
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	/**
	 * Volatile string saved and restored under LastBad7Html; isNewErrorHtml compares a live stream
	 * URL against it before dialog 3 starts a stream metadata request.
	 */
	volatile String lastErrorHtml;
	/**
	 * True only for a non-null value that differs from lastErrorHtml, so a null URL or one equal
	 * to the stored value yields false and dialog 3 shows the info without querying the stream.
	 */
	private boolean isNewErrorHtml(final String errorHtml) {
		return
				errorHtml != null &&
						errorHtml.equals(lastErrorHtml) == false;
	}
	/**
	 * The pause button shows only when playing is true and the service is playing this screen's
	 * playlist; in every other case the play button shows instead. Buttons are looked up lazily
	 * because the fields may still be null.
	 */
	private void updatePlayButtons(final boolean playing) {
		final boolean playingPlaylist = (playing && isPlayingPlaylist());

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingPlaylist) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Remembers the request, then asks for external storage write access, through a rationale
	 * dialog when the system says one is due or directly otherwise. If access is already granted
	 * it applies the sound at once. The request code doubles as the sound kind, so
	 * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
	 */
	private void requestStoragePermission(final int permissionRequest, final int index) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored request as request code so the later
										// onRequestPermissionsResult switch sees 1, 2 or 3.
										ActivityCompat.requestPermissions(
												Audio93505.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingPermissionRequest);
										break;
									// Cancel, or any other button, abandons the request.
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingPermissionRequest = -1;
										pendingPermissionIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							// Dismissing the dialog without pressing a button also abandons the
							// request.
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
							}
						}
				);
			}
			else {
				ActivityCompat.requestPermissions(
						this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						permissionRequest);
			}
		}
		else {
			// We already have permission
			switch (permissionRequest) {
				// Already granted: the index passed in is used directly and pending state is
				// cleared, since no permission callback will follow.
				case 1:
					setSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSound(index, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionIndex = -1;
		}
	}
	/**
	 * Used when the app may not modify system settings: explains why, then opens the system screen
	 * for this package with request code 50. The pending request and index stay set so
	 * onActivityResult can resume with requestStoragePermission once the user returns.
	 */
	private void requestWriteSettingsPermission(final int permissionRequest, final int index) {
		pendingPermissionRequest = permissionRequest;
		pendingPermissionIndex = index;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.callevio.abdolhamidkechkkhotabsawti"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionIndex = -1;
					}
				}
		);
	}
	/**
	 * One Toast is created lazily and reused, so each showToast call changes the text of the same
	 * toast instead of building a new one; empty or null messages are ignored.
	 */
	private Toast toast = null;
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
	/**
	 * Writes the elapsed time label, finding the view on first use; does nothing if the layout has
	 * no such view.
	 */
	private void setCurrentTime(final String str) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(str);
		}
	}
	/**
	 * Starts a given track. It moves the local playlist's current index, takes the item from the
	 * adapter to check the index is usable, hands the playlist to the service and sends the play
	 * action with the track index. Nothing is played when there is no adapter item or no connected
	 * service.
	 */
	private void playTrack(final int trackNumber) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackNumber);
		}
		final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		final AudioItem audioItem;
		if (adapter != null) {
			audioItem = adapter.getItem(trackNumber);
		}
		else {
			audioItem = null;
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
			audioService.setContinuePlayback(false);
			final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TRACK_INDEX", trackNumber);
			startService(playIntent);
			// updatePlaybackUi only sets the title when this reference is null, so clearing it
			// makes the next UI update show the new track's text.
			trackTitleView = null;
			// Binding here lets onServiceConnected refresh the UI when the service comes up; if
			// already bound, the UI is refreshed immediately.
			if (serviceBound == false) {
				serviceStartRequested = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlaybackUi();
			}
		}
	}
	private AudioService audioService;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView trackTitleView;
	/**
	 * Updates the title view and keeps the text in statusText, which is saved with the instance
	 * state and compared by AudioServiceReceiver.
	 */
	private void setTrackTitle(final String str) {
		statusText = str;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(str);
		}
	}
	/**
	 * A value of -1 is treated as no color. Without a vibrant color the controls keep their
	 * background, and a -1 muted color makes applyThemeColors fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int vibrantColor, final int mutedColor) {
		if (vibrantColor != -1) {
			toolbarColor = vibrantColor;
			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(mutedColor);
	}
	/**
	 * Localised name of a RingtoneManager type for the error toasts. Only ringtone, notification
	 * and alarm are accepted; anything else throws IllegalArgumentException, so callers must pass
	 * one of those three.
	 */
	private String soundTypeName(final int type) {
		final String result;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}
	/**
	 * Always returns audio_event.
	 */
	private static String eventName() {
		return "Audio".toLowerCase() + "_event";
	}
	/**
	 * Start values until applyThemeColors runs: the accent color tints active controls and text,
	 * and the inactive color tints shuffle and repeat while they are off.
	 */
	private int accentColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	/**
	 * Writes the track length label, finding the view on first use.
	 */
	private void setTotalTime(final String str) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(str);
		}
	}
	/**
	 * Chooses the accent color: the muted swatch, or with -1 the foreground color of the toolbar
	 * theme when that attribute resolves. It derives the inactive color from it through the same
	 * theme, then tints the controls. Shuffle and repeat get the inactive color here;
	 * updateShuffleIcon and updateRepeatIcon retint them for active modes when the service
	 * connects or a list loads.
	 */
	private void applyThemeColors(final int mutedColor) {
		if (mutedColor == -1) {
			int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				accentColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else {
			accentColor = mutedColor;
		}
		// Without a toolbar theme the inactive color simply equals the accent.
		inactiveColor = accentColor;
		int toolbarThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
		}
		final ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(accentColor);
		}
		final TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(accentColor);
		}
		final ImageView prevIcon = (ImageView)findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextIcon = (ImageView)findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(accentColor);
		}
	}
	/**
	 * Asks SetRingtoneService to install a track as ringtone, notification or alarm sound after
	 * checks in this order: external storage mounted, playlist present, valid index with an item,
	 * not a live stream, and for ringtones a phone radio. Each failed check shows a long toast
	 * naming the problem instead.
	 */
	private void setSound(final int index, final int type) {
		final String resourceState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(resourceState)) {
			final AudioItem audioItem;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					audioItem = playlist.getItem(index);
				}
				else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.sourceType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The service receives the item, the playlist's audio folder and the
						// RingtoneManager type.
						final Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
						intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Rebuilds the playlist from the track resource arrays through the manager service. A bare
	 * playlist with this screen's id and current modes is published with setCurrentPlaylist, then
	 * the EXPAND intent names the four resource arrays and asks for the result to be saved to the
	 * JSON file. The refresh spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist() {
		final Intent expandIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio93505_PlaylistManager.class);
		final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		// Same id as the resource playlist built in onCreate.
		playlistBuilder.id = "Audio93505/playlist_525315_550641_93505";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = shuffleMode();
		playlistBuilder.repeatMode = repeatMode();
		playlistBuilder.activityClassName = this.getClass().getName();
		Audio93505_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		expandIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93505_track_files);
		expandIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93505_track_titles);
		expandIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93505_track_descriptions);
		expandIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93505_track_types);
		expandIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93505_playlist.json");
		expandIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}
	/**
	 * Binds the playlist to the list, creating the adapter the first time and swapping its
	 * playlist afterwards. It then scrolls to the row saved by savePlaylistPosition, or 0 when
	 * none is stored. With pendingRefresh set, it starts track 0 if the service is stopped, or
	 * paused on a different playlist.
	 */
	void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				final AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio93505);
				recyclerView.setAdapter(adapter);
			}
			else {
				final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}
			if (pendingRefresh && playlist != null && audioService != null) {
				final Playlist serviceList = audioService.getPlaylist();
				final boolean playingList = playlist.isSamePlaylist(serviceList);
				if (audioService.isStopped() ||
						(audioService.isPaused() && !playingList)) {
					playTrack(0);
				}
				pendingRefresh = false;
			}
		}
	}
	/**
	 * Builds the share text for an item: the title, with artist, album and year in parentheses
	 * when present, and the URI appended for web items; without a title the URI is used alone. For
	 * title Intro, artist Band and album Live, the text is Intro (Band, Live), which is then
	 * wrapped by the listening_to string.
	 */
	private String nowPlayingText(final AudioItem audioItem) {
		String songTitle = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			if (title != null && title.length() > 0) {
				songTitle = title;
				final String artistName = audioItem.artist;
				final String albumTitle = audioItem.album;
				final String yearString = audioItem.year;
				final boolean hasArtist = (artistName != null && artistName.length() > 0);
				final boolean hasAlbum = (albumTitle != null && albumTitle.length() > 0);
				final boolean hasYear = (yearString != null && yearString.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					// Only the fields present are listed, joined by a comma and a space; the
					// parentheses are added only when at least one is present.
					String artistInfo = songTitle + " (";
					if (hasArtist == true) {
						artistInfo += artistName;
						if (hasAlbum == true) {
							artistInfo += ", " + albumTitle;
						}
						if (hasYear == true) {
							artistInfo += ", " + yearString;
						}
					}
					else if (hasAlbum == true) {
						artistInfo += albumTitle;
						if (hasYear == true) {
							artistInfo += ", " + yearString;
						}
					}
					else if (hasYear == true) {
						artistInfo += yearString;
					}
					songTitle = artistInfo + ")";
				}
				// Web items also carry their address, so the shared text includes the link.
				if (audioItem.isWebUrl() == true) {
					if (songTitle.length() > 0) {
						songTitle += " ";
					}
					songTitle += audioItem.uri;
				}
			}
			else {
				final String descriptionOrFilename = audioItem.uri;
				if (descriptionOrFilename != null && descriptionOrFilename.length() > 0) {
					songTitle = audioItem.uri;
				}
			}
		}
		// A null item, or one with neither title nor URI, still yields listening_to formatted with
		// an empty title.
		return getString(R.string.listening_to, songTitle);
	}
	/**
	 * Title and type reported to the base class for analytics.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio93505_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	/**
	 * Class names of parent screens come from the activity_000_classes array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	/**
	 * Reachability is decided by the shared static ParentChecker with the string material.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}
	private static boolean initialized = true;
	private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
	/**
	 * Looked up again in each updatePlaybackUi and nulled in onStop, so no view reference is kept
	 * across stops.
	 */
	private SeekBar seekBar;
	/**
	 * Polls the service once a second while it plays: it shows the position on the seek bar and
	 * time label and reposts itself. It stops rescheduling as soon as the service is not playing,
	 * or the seek bar or service is gone. A position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};
	/**
	 * Each tick toggles the elapsed time label between visible and invisible, giving a blink while
	 * playback is paused; callers that stop it set the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkOn) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Handles the control buttons by view id. Play and pause go to the service. Previous and next
	 * use the service only when it plays this playlist; otherwise they just move the local current
	 * index and redraw the list without starting playback. Shuffle toggles between sequential and
	 * shuffle, and repeat cycles off, one track, all tracks, then back to off.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int viewId = view.getId();
			if (viewId == R.id.play) {
				// Play hands this playlist to the service first, so pressing it takes over
				// playback from whatever list the service held.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Resumes at the playlist's current index, or track 0 without a playlist.
					playIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TRACK_INDEX", (playlist != null)?playlist.getCurrentIndex():0);
					playIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// isPlayingPlaylist is true only with a connected service, so the service calls in
				// this branch have a service.
				if (isPlayingPlaylist()) {
					final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.moveToPrevious();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				final Playlist.RepeatMode currentMode = repeatMode();
				switch (currentMode) {
					case OFF:
						applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}
	/**
	 * Saves the scroll position and playback details each time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaylistPosition();
		retainedForConfigChange = false;
	}
	/**
	 * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
	 * playback state and current index, in this activity's own preferences, a file separate from
	 * the shared mode preferences; refreshAdapter later scrolls back to listIndex.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						editor.putString("playbackState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	/**
	 * Treats a missing TelephonyManager as having telephony; only a phone type of none counts as a
	 * device without a phone radio.
	 */
	private boolean hasTelephony() {
		final boolean result;
		final TelephonyManager telephonyService = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telephonyService == null || telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			result = true;
		}
		else {
			result = false;
		}
		return result;
	}
	/**
	 * Swaps the refresh item for a progress layout. Before the options menu exists, it only
	 * records the request in progressWhenReady so onCreateOptionsMenu can show it.
	 */
	private void showRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}
	/**
	 * Restores the refresh item's normal look and drops any deferred spinner request.
	 */
	void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}
	/**
	 * Rebuilds the seek bar and time area from the service. The bar is enabled only while the
	 * service plays this playlist. Once the track is prepared, its maximum is the duration and the
	 * bar and labels show the current position, with -1 values shown as 0:00. In that branch it
	 * also schedules progressUpdater while playing, reinstalls the seek listener and updates the
	 * play and pause buttons.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isTrackPrepared() == true) {
					seekBar.setMax(audioService.getDuration());
					// The title is only set when the view reference was cleared by playTrack or
					// onStop; otherwise broadcasts keep it current.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int currentPosition = audioService.getCurrentPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormat.format(currentPosition));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					final int totalTime = audioService.getDuration();
					if (totalTime != -1) {
						setTotalTime(TimeFormat.format(totalTime));
					}
					else {
						setTotalTime("0:00");
					}
					// Starts the one-second polling loop; progressUpdater keeps rescheduling
					// itself while playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					// Before preparation finishes, the bar sits at 0 and the duration is not yet
					// applied.
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onStartTrackingTouch(final SeekBar seekBar) {
								// Called when the user starts moving the slider
							}
							@Override
							public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
								// Called when the user is moving the slider

								if (fromUser == true) {
									// Only take action if this is from the user
									if (audioService != null) {
										// Seeking is sent only while this playlist is still the
										// one playing, but the time label follows the drag in any
										// case.
										if (isPlayingPlaylist() == true) {
											audioService.seekTo(progress);
										}
										setCurrentTime(TimeFormat.format(progress));
									}
								}

							}
							@Override
							public void onStopTrackingTouch(final SeekBar seekBar) {
								// Called when the user stops moving the slider
							}
						}
				);

				updatePlayButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}
	/**
	 * True when the connected service's playlist is the same playlist as this screen's, as judged
	 * by isSamePlaylist; false without a service or playlist.
	 */
	private boolean isPlayingPlaylist() {
		final boolean result;
		if (audioService != null && playlist != null) {
			result = playlist.isSamePlaylist(audioService.getPlaylist());
		}
		else {
			result = false;
		}
		return result;
	}
	private int rotation = -1;
	/**
	 * Binds AudioService once per start, binds AudioCacheService, registers receivers for player,
	 * ringtone and playlist manager broadcasts, then refreshes the playback area. If the player is
	 * not connected yet, the seek bar ends up disabled until onServiceConnected runs
	 * updatePlaybackUi again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		if (serviceBound == false && serviceStartRequested == false) {
			serviceStartRequested = true;
			final Intent playIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// The return value of bindService records whether a binding exists, so onStop only
			// unbinds what was bound.
			cacheBound = bindService(new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			// Player broadcasts use the local receiver registration; ringtone and playlist manager
			// broadcasts below use the normal one.
			final IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.POSITION_CHANGED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.TRACK_CHANGED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerLocalReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}
	/**
	 * Cancels any track info task and drops the pending item and the service reference, so a
	 * running fetch is stopped and the service is no longer referenced.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
	}
	/**
	 * Reverses onStart. It saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache refresh, unbinds both services and unregisters the receivers.
	 * It also clears cached view references and the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable == true) {
			if (Audio93505_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}
		// Cancelled here because the task reads this activity's cache service and playlist, and
		// the cache binding ends just below.
		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}
		// The binding is dropped on every stop, even before it connects. Both flags go back to
		// false so onStart rebinds.
		if (serviceStartRequested == true) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStartRequested = false;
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
		// Cleared so the next onStart looks the views up again and updatePlaybackUi rewrites the
		// title.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}
	/**
	 * Sends the current playlist to the manager to be written to Audio93505_playlist.json. The
	 * playlist itself goes through the static setCurrentPlaylist before the intent, which carries
	 * only the file name.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.action.SAVE", null, this, Audio93505_PlaylistManager.class);
		saveIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93505_playlist.json");
		Audio93505_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}
	/**
	 * Receives the player service. On connect it refreshes the playback area, starts the blinker
	 * if playback is paused, and reconciles playlists. A non-empty service list that is the same
	 * playlist replaces the local one, while a service with no list or an empty one receives the
	 * local list. Icons are then redrawn from the persisted modes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder)binder;
			// The binder must be a ServiceBinder holding the service; any other binder fails this
			// cast.
			audioService = (AudioService)serviceBinder.serviceReference.get();
			serviceBound = true;

			updatePlaybackUi();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}

			// Now assign the local playlist to the service...
			if (playlist != null && audioService != null) {
				final Playlist currentServiceList = audioService.getPlaylist();
				if (currentServiceList != null && currentServiceList.size() != 0) {
					// We have a current playlist in service. Use it if it is the same list
					if (playlist.isSamePlaylist(currentServiceList)) {
						// Adopting the service's instance keeps the current index and playback
						// state shared, and the adapter is pointed at the same object so rows show
						// the live state.
						playlist = currentServiceList;
						audioService.playerType = 0;
						audioService.setContinuePlayback(false);
						final AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
						if (audioListAdapter != null) {
							audioListAdapter.setPlaylist(currentServiceList);
						}
					}
				}
				else {
					// We don't have a playlist. Assign it.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setContinuePlayback(false);
				}
				if (pendingRefresh == true) {
					playTrack(0);
					pendingRefresh = false;
				}
			}
			updateShuffleIcon(shuffleMode());
			updateRepeatIcon(repeatMode());
		}
		@Override
		public void onServiceDisconnected(final ComponentName componentName) {
			// Only the bound flag changes; audioService is left as it was until onDestroy.
			serviceBound = false;
		}
	};
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position starts
	 * that track.
	 */
	@Override
	public final void onItemClick(final int position) {
		if (position >= 0) {
			playTrack(position);
			eventName();
			getActivityTitleForAnalytics();
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * Builds a row's context menu. The group id names the action (6 track info, 1 ringtone, 2
	 * notification, 3 alarm, 4 share), and the item id carries the track index, which
	 * onContextItemSelected reads back. Invalid indexes get no menu entries.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index) == true) {
				final AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (ringtoneEnabled && hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	/**
	 * Dispatches on the group id set by onCreateItemContextMenu, using the item id as track index;
	 * an item id of -1 or an unknown group goes to the base class. Sound groups first make sure
	 * the app may write system settings, then ask for storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		final int index = item.getItemId();
		if (index != -1) {
			switch (item.getGroupId()) {
				case 1:
					// Ringtone
					if (ringtoneEnabled) {
						// With write access already present the flow skips the settings screen;
						// otherwise onActivityResult continues it.
						if (canWriteSettings()) {
							requestStoragePermission(1, index);
						} else {
							requestWriteSettingsPermission(1, index);
						}
					}
					break;
				case 2:
					// Notification sound
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(2, index);
						} else {
							requestWriteSettingsPermission(2, index);
						}
					}
					break;
				case 3:
					// Alarm
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStoragePermission(3, index);
						} else {
							requestWriteSettingsPermission(3, index);
						}
					}
					break;
				case 4:
					// Share
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							final AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null) {
								String textToShare = nowPlayingText(audioItem);
								// Falls back to a listening_to text with the app label when the
								// track text is empty.
								if (textToShare.length() == 0) {
									textToShare = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				case 6:
					// Show track info
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							final boolean remoteFile = audioItem.sourceType.isLiveStream();

							// Stored before showDialog(3) because onPrepareDialog reads the item
							// to start the metadata request.
							pendingTrackItem = audioItem;
							showDialog(3);
						}
					}
					break;
				case 11:
					// Download into the cache and play
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						// Only cacheable items that are not live streams are downloaded. The bound
						// service is used directly; otherwise a DOWNLOAD intent with autoplay
						// starts the cache service.
						if (audioItem != null && audioItem.isCacheable() == true && audioItem.sourceType.isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							} else {
								final Intent addToCacheIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								addToCacheIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", audioItem.uri);
								addToCacheIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", true);
								startService(addToCacheIntent);
							}
							eventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:
					// Download into the cache
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null && audioItem.isCacheable() == true && audioItem.sourceType.isLiveStream() == false) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								final Intent addToCacheIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								addToCacheIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", audioItem.uri);
								addToCacheIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", false);
								startService(addToCacheIntent);
							}
						}
					}
					break;
				case 13:
					// Remove from the cache
					if (playlist != null && cacheService != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						}
					}
					break;
				case 14:
					// Play now
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case 15:
					// Start playlist from here
					playTrack(index);
					eventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// Pause
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setContinuePlayback(false);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					// Stop
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
						audioService.playerType = 0;
						audioService.setContinuePlayback(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18:
					// Reset the playback position
					if (audioService != null && playlist != null) {
						boolean positionReset;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.playerType = 0;
							audioService.setContinuePlayback(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
							}
							positionReset = true;
						}
						else if (cacheService != null) {
							cacheService.setPlaybackPosition(playlist.getItemUri(index), 0);
							positionReset = true;
						}
						else {
							positionReset = false;
						}
						if (positionReset == true) {
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 19:
					// Delete the cached file
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								final Intent deleteFromCacheIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteFromCacheIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", audioItem.uri);
								startService(deleteFromCacheIntent);
							}
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Saves what onCreate restores: the pending track info item, the LastBad7Html string, the
	 * dialog flag and scroll offset, the dialog texts, the spinner and refresh flags, the
	 * expandable flag and the status text.
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedState) {
		super.onSaveInstanceState(savedState);
		if (pendingTrackItem != null) {
			savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		savedState.putString("LastBad7Html", lastErrorHtml);
		savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				final View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
				if (trackInfoScrollView != null) {
					// Reads the offset from the live scroll view so a recreated dialog reopens at
					// the same place.
					trackInfoScrollY = trackInfoScrollView.getScrollY();
					savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedState.putString("TrackInfoTitle", trackInfoTitle);
		savedState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedState.putString("TrackInfoArtist", trackInfoArtist);
		savedState.putString("TrackInfoYear", trackInfoYear);
		savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedState.putString("TrackInfoDescription", trackInfoDescription);
		savedState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		savedState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedState.putString("StatusText", statusText);
	}
	/**
	 * Adds nothing; onCreate already reads the saved state.
	 */
	@Override
	protected void onRestoreInstanceState(final Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	/**
	 * Inflates the options menu. The share item is pinned as an always visible action with its
	 * icon, or removed. The refresh item is kept only when refreshNeeded is set, and any deferred
	 * spinner is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			final MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshNeeded == true) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady == true) {
				showRefreshAction();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	/**
	 * Applies options menu choices. Items that set result to false (shuffle choices, repeat
	 * choices without a playlist, and unknown ids) are also passed to the base class through the
	 * final or-expression.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		final int menuId = item.getItemId();
		switch (menuId) {
			//region Stop was selected
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			//endregion Stop was selected
			//region Shuffle mode is on
			case R.id.shuffle_mode_on:
				// No toast from the menu; the message is only shown for the shuffle button.
				applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				result = false;
				break;
			//endregion Shuffle mode is on
			//region Shuffle mode is off
			case R.id.shuffle_mode_off:
				applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				result = false;
				break;
			//endregion Shuffle mode is off
			//region Repeat mode is off
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					result = false;
				}
				break;
			//endregion Repeat mode is off
			//region Repeat mode is single track
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					result = false;
				}
				break;
			//endregion Repeat mode is single track
			//region Repeat mode is all tracks
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					result = false;
				}
				break;
			//endregion Repeat mode is all tracks
			case R.id.refresh:
				// Saves the scroll position before the list is rebuilt, so refreshAdapter can
				// restore it.
				savePlaylistPosition();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();
				break;
			// Share text prefers the service's now playing text when a track is prepared, skipping
			// the no_track string, and appends the URL of web items. Otherwise the local current
			// item is described with nowPlayingText, and an empty result falls back to the app
			// label.
			case R.id.share: {
				String textToShare = "";
				if (audioService != null && audioService.isTrackPrepared()) {
					final String songTitle = audioService.getNowPlayingText();
					if (songTitle != null && songTitle.length() > 0 && !songTitle.equals(getString(R.string.no_track))) {
						textToShare = getString(R.string.listening_to, songTitle);
					}
					final AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebUrl() == true) {
						if (textToShare.length() > 0) {
							textToShare += " ";
						}
						textToShare += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					final AudioItem currentItem = playlist.getCurrentItem();
					textToShare = nowPlayingText(currentItem);
				}
				if (textToShare.length() == 0) {
					textToShare = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelResId));
				}
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
				startActivity(shareIntent);
				break;
			}
			// Always answers with the no current track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			default:
				result = false;
				break;
		}
		return (result || super.onOptionsItemSelected(item));
	}
	/**
	 * Maps request codes 1, 2 and 3 to ringtone, notification and alarm, and applies the
	 * remembered index only when the first result is a grant. Pending state is cleared afterwards
	 * for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionIndex = -1;
	}
	/**
	 * Request code 50 is the return from the system write settings screen. Its result code is not
	 * used; write access is checked again. If granted, the saved request continues with
	 * requestStoragePermission; otherwise it is dropped.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings() == true) {
				if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
					requestStoragePermission(pendingPermissionRequest, pendingPermissionIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingPermissionIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Before Android 6.0 (API 23) there is no separate write settings permission, so this returns
	 * true.
	 */
	private boolean canWriteSettings() {
		final boolean result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		else {
			result = true;
		}
		return result;
	}
	/**
	 * For expandable playlists, resynchronises with the manager when coming back from a stop. An
	 * expanded status expands again and a saved status reloads with a one-day maximum age; other
	 * statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable == true) {
			AdController.onActivityRestart();
			final PlaylistStatus playlistStatus = Audio93505_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Sets up the screen and chooses how the playlist arrives. If the manager is already loading
	 * or expanding, the activity waits for its broadcast. Otherwise an expandable list is loaded
	 * from the saved JSON file, and a non-expandable list is built at once from the four resource
	 * arrays and shown through refreshAdapter.
	 */
	@Override
	public void onCreate(final Bundle savedState) {
		super.onCreate(savedState);

		setToolbarTitle(R.string.Audio93505_activity_title);
		final ViewStub controlsViewStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsViewStub != null) {
			controlsViewStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated controls keep the id from their own layout.
			controlsViewStub.setInflatedId(View.NO_ID);
			if (controlsViewStub.inflate() == null) {
				// ViewStub did not inflate
				controlsViewStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		final ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (appLabelResId == -1) {
			appLabelResId = AppLabels.getLabelResId(this);
		}
		final boolean pendingTrackInfo;
		if (savedState != null) {
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastErrorHtml = savedState.getString("LastBad7Html");
			pendingTrackItem = savedState.getParcelable("GettingTrackInfo");
			// A track info fetch or an open dialog at save time counts as pending, which later
			// forces a zero maximum age for the playlist load.
			pendingTrackInfo = (pendingTrackItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");
			// Restores the title text shown before recreation.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else {
			pendingTrackInfo = false;
		}
		pendingRefresh = false;
		if (Audio93505_PlaylistManager.isLoadingOrExpanding(this) == true) {
			// On a fresh start the expandable flag is computed; after recreation the saved values
			// are kept.
			if (savedState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio93505_track_types, R.array.Audio93505_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner shows only for expansion, not for a plain load.
			if (Audio93505_PlaylistManager.isExpanding(this) == true) {
				showRefreshAction();
			}
		}
		else {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio93505_track_types, R.array.Audio93505_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// Maximum age is 0 when track info was showing or pending, and 86400000, one day,
				// otherwise.
				final long playlistMaxAge = (showingTrackInfo || pendingTrackInfo) ? 0L : 86400000L;
				startPlaylistLoad(playlistMaxAge);
			} else {
				final Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.id = "Audio93505/playlist_525315_550641_93505";
				final Playlist.Builder resourceBuilder = playlistBuilder
						.fromResources(this, R.array.Audio93505_track_files, R.array.Audio93505_track_titles, R.array.Audio93505_track_descriptions, R.array.Audio93505_track_types);
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = shuffleMode();
				resourceBuilder.repeatMode = repeatMode();
				resourceBuilder.activityClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdController.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		//region Check whether the device rotated
		final Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
		//endregion Check whether the device rotated
		applyThemeColors(-1);
	}
	/**
	 * Checks the submenu entries that match the persisted shuffle and repeat modes before the menu
	 * is shown; an unmatched repeat mode checks off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
			if (shuffleSubMenu != null) {
				MenuItem modeItem;
				if (shuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
				}
				else {
					modeItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatSubMenu = repeatItem.getSubMenu();
			if (repeatSubMenu != null) {
				int modeResId = 0;
				final Playlist.RepeatMode currentMode = repeatMode();
				switch (currentMode) {
					case OFF:
						modeResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						modeResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeResId = R.id.repeat_mode_all;
						break;
					default:
						modeResId = R.id.repeat_mode_off;
						break;
				}
				MenuItem modeItem = repeatSubMenu.findItem(modeResId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * Returns the persisted repeat mode, or OFF when none was stored; valueOf throws
	 * IllegalArgumentException for a stored name that is not a RepeatMode. The playlist, service
	 * and OFF fallbacks below are reached only if the preferences object is null.
	 */
	private Playlist.RepeatMode repeatMode() {
		Playlist.RepeatMode mode = null;
		final SharedPreferences preferences = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}
	/**
	 * Returns the persisted shuffle mode, or SEQUENTIAL when none was stored; valueOf throws
	 * IllegalArgumentException for an unknown stored name. The fallbacks below are reached only if
	 * the preferences object is null.
	 */
	private Playlist.ShuffleMode shuffleMode() {
		Playlist.ShuffleMode mode = null;
		final SharedPreferences preferences = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}
	/**
	 * Writes the track info fields into the open track info dialog's views.
	 */
	void updateTrackInfoViews() {
		// Works only while the dialog flag is set and the view has been inflated, so calls before
		// onCreateDialog(2) do nothing.
		if (showingTrackInfo && trackInfoView != null) {
			final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
			if (titleTextView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					titleTextView.setText(trackInfoTitle);
				} else {
					// An empty title is shown as the track_has_no_title string; the title section
					// is never hidden.
					titleTextView.setText(getString(R.string.track_has_no_title));
				}
			}
			final View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
			final View artistDivider = trackInfoView.findViewById(R.id.artist_line);
			final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
			// Each section below follows one rule: header, divider and text are shown together
			// when the text is non-empty and hidden together otherwise.
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.VISIBLE);
				}
				if (artistDivider != null) {
					artistDivider.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeader != null) {
					artistHeader.setVisibility(View.GONE);
				}
				if (artistDivider != null) {
					artistDivider.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			final View albumHeader = trackInfoView.findViewById(R.id.album_heading);
			final View albumDivider = trackInfoView.findViewById(R.id.album_line);
			final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.VISIBLE);
				}
				if (albumDivider != null) {
					albumDivider.setVisibility(View.VISIBLE);
				}
				if (albumTextView != null) {
					albumTextView.setText(trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeader != null) {
					albumHeader.setVisibility(View.GONE);
				}
				if (albumDivider != null) {
					albumDivider.setVisibility(View.GONE);
				}
				if (albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			final View yearHeader = trackInfoView.findViewById(R.id.year_heading);
			final View yearDivider = trackInfoView.findViewById(R.id.year_line);
			final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.VISIBLE);
				}
				if (yearDivider != null) {
					yearDivider.setVisibility(View.VISIBLE);
				}
				if (yearTextView != null) {
					yearTextView.setText(trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeader != null) {
					yearHeader.setVisibility(View.GONE);
				}
				if (yearDivider != null) {
					yearDivider.setVisibility(View.GONE);
				}
				if (yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			final View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
			final View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
			final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.VISIBLE);
				}
				if (shoutcastDivider != null) {
					shoutcastDivider.setVisibility(View.VISIBLE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setText(trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeader != null) {
					shoutcastHeader.setVisibility(View.GONE);
				}
				if (shoutcastDivider != null) {
					shoutcastDivider.setVisibility(View.GONE);
				}
				if (shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			final View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
			final View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
			final TextView descriptionTextView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (descriptionHeader != null) {
					descriptionHeader.setVisibility(View.VISIBLE);
				}
				if (descriptionDivider != null) {
					descriptionDivider.setVisibility(View.VISIBLE);
				}
				if (descriptionTextView != null) {
					descriptionTextView.setText(trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new text has been laid out; it is
					// only restored when a description is shown.
					final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public void run() {
								scrollView.scrollTo(0, trackInfoScrollY);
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
				if (descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Dialog 2 refreshes its views from the fields. Dialog 3 starts fetching metadata for
	 * pendingTrackItem each time it is shown: live streams through ShoutcastTrackInfoTask, asset
	 * tracks through AssetMetadataTask on an asset file descriptor, and other tracks through
	 * RemoteTrackInfoTask, all finishing in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				updateTrackInfoViews();
				break;
			case 3:
				if (pendingTrackItem != null) {
					final AudioItem audioItem = pendingTrackItem;
					if (audioItem.sourceType.isLiveStream()) {
						final String url = audioItem.uri;
						// When isNewErrorHtml is false (a null URL or one equal to lastErrorHtml),
						// the dialog goes straight to showTrackInfo with the empty result.
						if (isNewErrorHtml(url)) {
							pendingTrackItem = audioItem;
							final ShoutcastTrackInfoTask shoutcastTask = new ShoutcastTrackInfoTask(
									new TrackInfoTaskCompleteListener() {
										public void onTrackInfoLoaded(final LoadResult loadResult) {
											showTrackInfo(audioItem, loadResult);
										}
									}
							);
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(url);
						}
						else {
							showTrackInfo(audioItem, LoadResult.empty());
						}
					}
					else {
						pendingTrackItem = audioItem;
						final TrackInfoTaskCompleteListener metadataListener = new TrackInfoTaskCompleteListener() {
							public void onTrackInfoLoaded(final LoadResult loadResult) {
								showTrackInfo(audioItem, loadResult);
							}
						};
						if (audioItem.isAsset()) {
							final AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
							trackInfoTask = assetTask;
							try {
								final String trackFile = audioItem.uri;
								final String audioFolder = playlist.audioFolder;
								// With audio folder audio and track a.mp3 the asset path is
								// audio/a.mp3; a null or empty folder uses a.mp3 as it is.
								final String fileName = (audioFolder != null && !"".equals(audioFolder)) ? audioFolder + "/" + trackFile : trackFile;
								assetTask.execute(getAssets().openFd(fileName));
							}
							catch (IOException e) {
								// A missing asset clears the request, closes the progress dialog
								// and reports the URI, posted through the handler like the success
								// path.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											Toast.makeText(Audio93505.this, getString(R.string.no_audio_source, audioItem.uri), Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							final RemoteTrackInfoTask urlTask = new RemoteTrackInfoTask(metadataListener);
							trackInfoTask = urlTask;
							urlTask.execute(audioItem.uri);
						}
					}
				}
				else {
					// Without a pending item nothing is fetched; only a toast is posted.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Audio93505.this, "No track selected", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
				break;
		}
	}
	/**
	 * Item whose track info is being fetched. It is saved as GettingTrackInfo so onCreate gets it
	 * back after recreation, and cleared when the request ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	@Override
	protected void onUserLeaveHint() {
	}
	/**
	 * Shows a message with OK and Cancel that share one click listener, which tells the buttons
	 * apart by the which argument, plus a listener for dismissal without a button.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * Connected cache service, or null before connection; onContextItemSelected falls back to
	 * intents when it is null.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	/**
	 * On connect, points the cache service at Audio93505_cache.dat and starts a CacheRefreshTask
	 * to bring cache states in line with the player.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			final ServiceBinder serviceBinder = (ServiceBinder)binder;
			cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
			cacheBound = true;
			cacheService.setCacheFile("Audio93505_cache.dat");
			// The owner is set before execute because the task reads the activity's playlist and
			// services through it.
			cacheRefreshTask = new CacheRefreshTask();
			cacheRefreshTask.owner = Audio93505.this;
			cacheRefreshTask.execute();
		}
		@Override
		public void onServiceDisconnected(final ComponentName name) {
			cacheBound = false;
			cacheSession = null;
		}
	};
	// Brings the cache states of the playlist's tracks in line with the player
	final class CacheRefreshTask extends AsyncTask {
		Audio93505 owner;
		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean updateNeeded;
			if (owner.playlist != null && owner.cacheService != null) {
				// autoRemove comes from isCachingEnabled and autoDownload from
				// isQueueDownloadsEnabled.
				final boolean autoRemove = CachePreferences.isCachingEnabled();
				final boolean autoDownload = CachePreferences.isQueueDownloadsEnabled();
				// Are we playing the playlist?
				if (owner.audioService != null) {
					final boolean playingList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					final AudioItem currentTrack;
					if (playingList == true) {
						currentTrack = owner.audioService.getCurrentItem();
					}
					else {
						currentTrack = AudioItem.empty();
					}
					// Loop through all tracks
					final int trackCount = owner.playlist.size();
					updateNeeded = false;
					// The loop stops early once onStop has cancelled the task.
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String audioFileName = audioItem.uri;
							final boolean currentTrackSelected = audioItem.isSameTrack(currentTrack);
							if (owner.cacheService.contains(audioFileName) == true) {
								final CacheItem audioCacheItem = owner.cacheService.getItem(audioFileName);
								// The cached flag is cleared unless caching is enabled and the
								// file exists at the service's path; for example, with caching
								// disabled it is cleared even when the file is present.
								if (audioCacheItem.cached && !(autoRemove && owner.cacheService != null && audioFileName != null && audioFileName.length() > 0 && new File(owner.cacheService.getPath(audioFileName)).exists())) {
									owner.cacheService.setFlag(audioFileName, false);
									updateNeeded = true;
								}
								final CacheItem.CacheState cacheState = audioCacheItem.state;
								// Queued tracks start downloading when queued downloads are on.
								// Otherwise a track still marked playing or streaming that is not
								// the current track of the playing list is set to stopped.
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isCacheable() == true && audioItem.sourceType.isLiveStream() == false) {
										owner.cacheService.download(audioItem.uri, false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING ||
										cacheState == CacheItem.CacheState.STREAMING) &&
										(playingList == false || currentTrackSelected == false)) {
									owner.cacheService.setState(audioFileName, CacheItem.CacheState.STOPPED);
									updateNeeded = true;
								}
							}
							// The current track of the playing list is marked streaming or playing
							// while the player plays, paused while it is paused, and left as it is
							// otherwise.
							if (playingList && currentTrackSelected) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming() == true) {
										owner.cacheService.setState(audioFileName, CacheItem.CacheState.STREAMING);
										updateNeeded = true;
									} else {
										owner.cacheService.setState(audioFileName, CacheItem.CacheState.PLAYING);
										updateNeeded = true;
									}
								} else if (owner.audioService.isPaused()) {
									owner.cacheService.setState(audioFileName, CacheItem.CacheState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				}
				else {
					// Loop through all tracks
					final int trackCount = owner.playlist.size();
					updateNeeded = false;
					for (int i = 0; i < trackCount && !isCancelled(); i++) {
						final AudioItem audioItem = owner.playlist.getItem(i);
						if (audioItem != null) {
							final String audioFileName = audioItem.uri;
							if (owner.cacheService.contains(audioFileName) && owner.cacheService.getItem(audioFileName).cached
									&& !(autoRemove && owner.cacheService != null && audioFileName != null && audioFileName.length() > 0 && new File(owner.cacheService.getPath(audioFileName)).exists())) {
								owner.cacheService.setFlag(audioFileName, false);
								updateNeeded = true;
							}
						}
					}
				}
			}
			else {
				if (owner.playlist != null) {
					final AudioCacheService service = owner.cacheService;
				}
				// Without a playlist or cache service nothing is checked, and false is returned.
				updateNeeded = false;
			}
			return new Boolean(updateNeeded);
		}
		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean updateNeeded = (Boolean)result;
			if (isCancelled() == false && updateNeeded.booleanValue() == true && owner.recyclerView != null) {
				final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected final void onCancelled() {
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context receiverContext, final Intent receivedIntent) {
		}
	}
	// Adjusts the current track of a newly loaded playlist to the service's playlist and hands it to the service
	private void attachPlaylistToService(final Playlist newPlaylist) {
		// Only runs with both a service and a new playlist. If the service holds a list whose
		// contents differ from the activity's playlist, a different playlist leaves the method
		// early and the service keeps its list. The same playlist gets its current index matched
		// to the service's current item, found by item and then by URI.
		if (audioService != null && newPlaylist != null) {
			final Playlist currentServiceList = audioService.getPlaylist();
			if (currentServiceList != null) {
				Playlist.logState();
				if (currentServiceList.contentEquals(playlist) == false) {
					if (currentServiceList.isSamePlaylist(newPlaylist) == false) {
						return;
					}
					// For example, the service list says index 3 but the service plays a track
					// found at index 5 of the new list, so the new list's current index becomes 5.
					int currentTrackFromService = currentServiceList.getCurrentIndex();
					if (currentTrackFromService == -1 || AudioItem.areSameTrack(currentServiceList.getItem(currentTrackFromService), audioService.getCurrentItem()) == false) {
						final AudioItem currentLoadedItem = audioService.getCurrentItem();
						if (currentLoadedItem != null) {
							currentTrackFromService = newPlaylist.indexOf(currentLoadedItem);
							if (currentTrackFromService == -1) {
								currentTrackFromService = newPlaylist.indexOfUri(currentLoadedItem.uri);
							}
						}
						else {
							currentTrackFromService = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackFromService)) {
						newPlaylist.setCurrentIndex(currentTrackFromService);
					}
				}
				// The playback state is copied from the service whenever the service has a list,
				// even when the contents match.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Use the audio service playlist from now on
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 0;
		}
	}
	/**
	 * Reacts to the manager service. A loaded or expanded playlist replaces the local one, keeps
	 * the persisted modes, is reconciled with the service, shown, and has its icons redrawn; a
	 * loaded one is also saved back and the playback area refreshed. A failed load falls back to
	 * expansion, and an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context receiverContext, final Intent receivedIntent) {
			final String action = receivedIntent.getAction();
			if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// The service counts as playing the old list when its list is the same playlist,
				// or when it has no list at all; without a service it does not.
				boolean currentPlaylistPlaying;
				if (audioService != null) {
					final Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null) {
						currentPlaylistPlaying = serviceList.isSamePlaylist(playlist);
					} else {
						currentPlaylistPlaying = true;
					}
				} else {
					currentPlaylistPlaying = false;
				}
				// Modes are read before the swap and written onto the new list, so the file's
				// modes do not override the persisted choice.
				final Playlist.RepeatMode oldRepeatMode = repeatMode();
				final Playlist.ShuffleMode oldShuffleMode = shuffleMode();
				final Playlist loadedPlaylist = Audio93505_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					attachPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIcon(shuffleMode());
					updateRepeatIcon(repeatMode());
					// Saving right after loading writes the list back with the current modes.
					savePlaylist();
					// Only hand the playlist to the service if it was playing the old one
					if (currentPlaylistPlaying) {
						// currentPlaylistPlaying can only be true with a connected service, so
						// audioService is non-null here.
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			} else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist available, the list is rebuilt from the resources.
				expandPlaylist();
			}
			else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean currentPlaylistPlaying;
				if (audioService != null) {
					final Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null) {
						currentPlaylistPlaying = serviceList.isSamePlaylist(playlist);
					}
					else {
						currentPlaylistPlaying = true;
					}
				}
				else {
					currentPlaylistPlaying = false;
				}
				final Playlist.RepeatMode oldRepeatMode = repeatMode();
				final Playlist.ShuffleMode oldShuffleMode = shuffleMode();
				final Playlist loadedPlaylist = Audio93505_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;
					attachPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIcon(shuffleMode());
					updateRepeatIcon(repeatMode());
					if (currentPlaylistPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				// Expansion is finished, so the spinner started by expandPlaylist or onCreate
				// stops.
				hideRefreshAction();
			} else if (!"com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = receivedIntent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// The status extra must name a PlaylistStatus; valueOf throws for any other
					// string.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING:
							// Hide the progress indicator if the expander failed
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context receiverContext, final Intent receivedIntent) {
			final String action = receivedIntent.getAction();
			if (!"com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Updates the playback area from player broadcasts, ignoring all of them unless the service is
	 * playing this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context receiverContext, final Intent receivedIntent) {
			final String action = receivedIntent.getAction();
			if (isPlayingPlaylist() == true) {
				if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED".equals(action)) {
					final String playerState = receivedIntent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.STATE");
					switch (AudioService.PlaybackState.valueOf(playerState)) {
						// Stopped: the bar and time go to 0:00, the play button shows, blinking
						// stops, and the title is cleared unless it already shows the no_track
						// string.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							updatePlayButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
								setTrackTitle("");
							}
							break;
						// Preparing already shows the pause button and the new title while the
						// position is reset.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						case Playing:
							updatePlaybackUi();
							updatePlayButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stop();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						// Paused starts the blinking time label; Playing and Stopped stop it and
						// make the label visible again.
						case Paused:
							updatePlayButtons(false);
							if (blinker != null) {
								blinker.start();
							}
							break;
						default:
							break;
					}
					// Each state change redraws the rows so they reflect the new player state.
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						final int playerPosition = receivedIntent.getIntExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.SEEK_POSITION", 0);
						seekBar.setProgress(playerPosition);
						setCurrentTime(TimeFormat.format(playerPosition));
					}
				}
				else if ("com.callevio.abdolhamidkechkkhotabsawti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track string. A non-empty text arriving while
					// the player is stopped is replaced by an empty title, unless the title
					// currently shows no_track.
					String nowPlayingText = receivedIntent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = (getString(R.string.no_track));
					}
					else {
						if (audioService != null) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
								if (statusText != null) {
									if (statusText.equals(getString(R.string.no_track)) == false) {
										nowPlayingText = "";
									}
								}
							}
						}
					}
					setTrackTitle(nowPlayingText);
				} else if (!"com.callevio.abdolhamidkechkkhotabsawti.broadcast.TRACK_CHANGED".equals(action)
						&& "com.callevio.abdolhamidkechkkhotabsawti.broadcast.ERROR".equals(action)) {
					// Errors replace the title with the message from the broadcast.
					final String errorMessage = receivedIntent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Creates the two managed dialogs of the track info flow: 2 shows the inflated track info
	 * layout with an OK button, and 3 is an indeterminate progress dialog shown while metadata
	 * loads.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				final LayoutInflater layoutInflater = LayoutInflater.from(this);
				// Kept in trackInfoView so updateTrackInfoViews and onSaveInstanceState can reach
				// the dialog's sections.
				trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialogInterface, final int which) {
								// OK and Back both clear the flag, so the dialog is not recorded
								// as open in the saved state.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialogInterface) {
								// Cancel (Back)
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				final ProgressDialog trackDialog = new ProgressDialog(this);
				dialog = trackDialog;
				trackDialog.setMessage(getString(R.string.getting_track_info));
				trackDialog.setIndeterminate(true);
				trackDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
								// Cancelling the progress dialog stops the running task, forgets
								// the item and removes the dialog, so the next showDialog(3)
								// builds a fresh one.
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
}
