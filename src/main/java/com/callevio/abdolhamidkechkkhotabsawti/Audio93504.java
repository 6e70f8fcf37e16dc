/*
 * Runs an audio playlist screen: a list of tracks, transport controls, a seek bar and shuffle and
 * repeat toggles, all driving an AudioService that is bound in onStart and unbound in onStop. The
 * playlist is either built at once from resource arrays or, when expandable, requested from
 * Audio93504_PlaylistManager; PlaylistManagerReceiver then adopts the result into the playlist
 * field and passes it on to the service. Playback changes come back through AudioServiceReceiver
 * broadcasts, which update the seek bar, title, play and pause buttons and the blinking time
 * display. Context menu actions share a track, show its info through a progress dialog and then an
 * info dialog, set it as a ringtone through a two-step permission chain, or manage its cached copy
 * through AudioCacheService. Shuffle and repeat modes persist in a shared preferences file and are
 * reapplied to every playlist the activity adopts.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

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
import android.support.v4.view.MenuItemCompat;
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
 * Audio list activity
 */
public class Audio93504 extends AndromoActivity implements
				View.OnClickListener,
				AudioListAdapter.OnItemClickListener,
				AudioListAdapter.OnItemContextMenuListener {

	private static boolean firstLaunch = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * Vibrant color from onToolbarSwatchReady, used as the background of the music controls bar.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitle, stored even while the title view is missing; it is saved
	 * in the instance state and compared against the no_track string before the title is cleared.
	 */
	private String statusText;
	/**
	 * Set from the binder in playerConnection and nulled in onDestroy; almost every control path
	 * checks it for null first, because clicks can arrive before the bind completes.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set from the bindService return value in onStart and from the connection callback; onStop
	 * unbinds only while it is true, so a failed bind is not unbound.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * A fresh task is created on each cache service connection and cancelled in onStop; its loop
	 * checks isCancelled between items.
	 */
	private CacheCheckTask cacheCheckTask;
	/**
	 * Root of the track info dialog (id 2), inflated in onCreateDialog; updateTrackInfoViews and
	 * onSaveInstanceState look up its children.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog's scroll view. It is reset to 0 for each new result, read
	 * back in onSaveInstanceState and reapplied after the description is set.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by setTrackInfo, saved and restored with the instance
	 * state, and turned into visible rows by updateTrackInfoViews; an empty value hides its row.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being loaded. It is set before dialog 3 is shown, cleared by
	 * showTrackInfo or by cancelling, and saved as a Parcelable across recreation.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info loader, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared with a live stream's uri in hasNewHtml; when they match, no metadata fetch starts
	 * and the dialog shows an empty result. Volatile, so a write from another thread is seen by
	 * the UI thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources need expanding by the playlist manager; it chooses between
	 * loading and building in onCreate, and it gates saving in onStop and reloading in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshList or player connection starts track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean pendingRestore;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Null until the options menu exists or when the refresh action was removed;
	 * startRefreshAnimation falls back to progressWhenReady in that case.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a refresh animation requested before the menu existed, so onCreateOptionsMenu can
	 * start it; it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps the refresh action; true for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and
	 * updateTrackInfoViews does nothing while it is false.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's own playlist. It can differ from the service's; isSamePlaylist comparisons
	 * decide whether controls go to the service or only move this list.
	 */
	private Playlist playlist;
	private CacheSession cacheTask;
	/**
	 * View fields are looked up lazily on first use; onStop nulls seekBar and trackTitleView so
	 * that the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not yet looked up; onCreate fills it, and the share fallbacks use it for the app
	 * name.
	 */
	int appLabelResId = -1;

	/**
	 * Holds the ringtone request type (1 ringtone, 2 notification, 3 alarm) and the list position
	 * across permission dialogs and the system settings screen; -1 in both means nothing is
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode playerType = PlayMode.STREAM;
	/**
	 * One Toast is created on first use and then reused, with only its text changed for each
	 * message.
	 */
	private Toast toast = null;
	/**
	 * Starting colors for the controls, replaced by applyThemeColors at the end of onCreate.
	 */
	private int themeTextColor = -536870913;
	private int inactiveColor = -536870913;
	/**
	 * serviceBound turns true on connection; serviceBindRequested turns true when bindService is
	 * called and stays true until onStop, which stops onStart and playTrack from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which context menu entries and which share action appear;
	 * onContextItemSelected checks them again.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Flipped on each blink tick; its value decides whether the next tick shows or hides the
	 * current time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created during construction, so posted work runs on the thread that built the activity; the
	 * track info code posts dialog changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Handles the player bind: it keeps the service, refreshes the seek bar, starts the blink if
	 * playback is paused, then reconciles the two playlists.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( final ComponentName className,  final IBinder service) {
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if ( audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			// If the service already holds a non-empty playlist that is this one, the activity
			// adopts the service's instance so current index and state agree; if the service holds
			// none or an empty one, it receives this playlist. A different non-empty service
			// playlist is left alone.
			if (playlist != null && audioService != null) {
				Playlist targetPlaylist = audioService.getPlaylist();
				if (targetPlaylist != null && targetPlaylist.size() != 0) {
					boolean playingCurrentPlaylist = playlist.isSamePlaylist(targetPlaylist);
					if (playingCurrentPlaylist) {
						playlist = targetPlaylist;
						audioService.playerType = 0;
						audioService.setContinuePlayback(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(targetPlaylist);
						}
					}
				}
				else {
					// The service had nothing to play, so this activity's list becomes its
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 0;
					audioService.setContinuePlayback(false);
				}
				// A pending restore begins at track 0 once the service is usable, and is then
				// cleared so it runs a single time.
				if ( pendingRestore ) {
					playTrack(0);
					pendingRestore = false;
				}
			}
			// Indicators are redrawn from the stored preferences, not from either playlist.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected( final ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * Handles the cache bind: it points the service at this activity's cache file, then starts a
	 * CacheCheckTask to reconcile cache records with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected( final ComponentName className,  final IBinder service) {
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.setCacheFile( "Audio93504_cache.dat");
			// An AsyncTask runs only once, so each connection gets a new task.
			cacheCheckTask = new CacheCheckTask();
			// Set before execute because doInBackground reads the playlist and services through
			// this reference.
			cacheCheckTask.activity = Audio93504.this;
			cacheCheckTask.execute();
		}

		@Override
		public final void onServiceDisconnected( final ComponentName className) {
			cacheServiceBound = false;
			cacheTask = null;
		}
	};

	/**
	 * Each BlinkTimer tick toggles the current time's visibility; it runs while playback is
	 * paused, and stopBlinking leaves the time visible.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if ( currentTimeView != null ) {
				if ( blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				// Toggled after use, so the ticks alternate: visible, hidden, visible, and so on.
				blinkVisible = blinkVisible ? false : true;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time about once a second; it reposts itself only while
	 * the service reports playing, so pausing or stopping ends the loop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if ( audioService == null ) {
				return;
			}
			if ( seekBar != null ) {
				int currentPosition = audioService.getCurrentPosition();
				// A position of -1 means the service has none yet, so the time shows 0:00.
				if ( currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				}
				else {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText("0:00");
				}
				// Each run schedules the next; updateSeekBar starts the first run.
				if ( audioService.isPlaying() ) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Builds the share text for one item: the title, then whichever of album, artist and year are
	 * non-empty in brackets, comma-separated and in that order, then the uri for web URLs. For
	 * example, title "Intro" with only artist "Band" gives "Intro (Band)".
	 */
	private String getNowPlayingText(final AudioItem audioItem) {
		String nowPlayingText = "";
		if ( audioItem != null) {
			String title = audioItem.title;
			if ( title != null && title.length() > 0) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveYear = year != null && year.length() > 0;
				// The brackets are added only when at least one detail exists, so a bare title
				// stays bare.
				if ( haveAlbum || haveArtist || haveYear) {
					title = title + " (";
					if ( haveAlbum) {
						title += album;
						if ( haveArtist) {
							title += ", " + artist;
						}
						if ( haveYear) {
							title += ", " + year;
						}
					}
					else if ( haveArtist) {
						title += artist;
						if ( haveYear) {
							title += ", " + year;
						}
					}
					else if ( haveYear) {
						title += year;
					}
					title += ")";
				}
				// Web items get their uri after a space, so the shared text carries the address
				// too.
				if ( audioItem.isWebUrl()) {
					if ( title.length() > 0) {
						title += " ";
					}
					title += audioItem.uri;
				}
				nowPlayingText = title;
			}
			else if ( audioItem.uri != null && audioItem.uri.length() > 0) {
				nowPlayingText = audioItem.uri;
			}
		}
		// The result is always wrapped in the listening_to string, even when the item is null.
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Records the pending request, then checks external storage write permission; if it is
	 * granted, the request type is mapped to a RingtoneManager type and setRingtone runs at once.
	 * The request type doubles as the permission request code, which is how
	 * onRequestPermissionsResult maps the answer back.
	 */
	private void saveWithPermission(final int requestType, final int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		String writePermission = "android.permission.WRITE_EXTERNAL_STORAGE";
		int permissionCheck = ContextCompat.checkSelfPermission(this, writePermission);
		// A result other than PERMISSION_GRANTED defers the action. The method
		// returns without touching the pending fields so the permission result can finish the job.
		if ( permissionCheck != PackageManager.PERMISSION_GRANTED) {
			// True when the user has denied before without blocking further prompts, so an
			// explanation dialog is shown first.
			boolean maybeRequestPermission = ActivityCompat.shouldShowRequestPermissionRationale(this, writePermission);
			if (maybeRequestPermission) {
				String message = this.getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch ( which ) {
							// Any other button drops the pending request.
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the field rather than the parameter because the click
								// arrives later; the request code is still 1, 2 or 3.
								ActivityCompat.requestPermissions(Audio93504.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRequestType);
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				// Dismissing with back or by touching outside drops the request, the same as the
				// Cancel button.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				this.showConfirmDialog(message, clickListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] { writePermission }, requestType);
			}
			return;
		}
		// Types 1 to 3 map to ringtone, notification and alarm; any other value does nothing but
		// still clears the pending fields.
		switch ( requestType ) {
			case 1: // Set ringtone
				this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // Set notification sound
				this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // Set alarm sound
				this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		// Cleared only after a completed synchronous attempt.
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist file, passing the age
	 * limit in the MAX_AGE_MILLISECS extra. The answer arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.action.LOAD", null, this, Audio93504_PlaylistManager.class);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93504_playlist.json");
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	private void setTrackInfo(final AudioItem audioItem, final LoadResult result) {
		// The empty result is detected by reference comparison with LoadResult.empty(), which the
		// failure paths pass in.
		if ( result != null && result != LoadResult.empty()) {
			String newline = System.getProperty("line.separator");
			// A known song title goes after a blank line, for example "Station" + newline +
			// newline + "Song".
			if ( result.getSongTitle().length() > 0) {
				this.trackInfoTitle = audioItem.title + newline + newline + result.getSongTitle();
			}
			else {
				this.trackInfoTitle = audioItem.title;
			}
			// Any non-zero streamStatus counts as online.
			String onlineText = result.streamStatus != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline);
			this.trackInfoShoutcast = onlineText + newline + this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) +
					newline + this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) +
					newline + this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) +
					newline + this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
		}
		else {
			// With no metadata, only the item title is shown and the stream section is emptied,
			// which hides it.
			this.trackInfoTitle = audioItem.title;
			this.trackInfoShoutcast = "";
		}
		// Artist, album and year always end up empty here, so updateTrackInfoViews hides those
		// rows.
		this.trackInfoArtist = "";
		this.trackInfoAlbum = "";
		this.trackInfoYear = "";
		this.trackInfoDescription = audioItem.description;
	}

	/**
	 * Completion callback of every info loader. It clears the loader state at once, then posts the
	 * dialog swap through the handler so the view work runs on the activity's thread.
	 */
	void showTrackInfo( final AudioItem audioItem,  final LoadResult result) {
		this.trackInfoTask = null;
		this.pendingTrackInfoItem = null;
		if ( this.handler != null) {
			// Order inside the post matters: the progress dialog goes first, the fields are filled
			// next, and showingTrackInfo turns true before showDialog, because onPrepareDialog(2)
			// fills the views only while that flag is set.
			this.handler.post(new Runnable() {
				@Override
				public final void run() {
					Audio93504.this.removeDialog( 3);
					Audio93504.this.setTrackInfo(audioItem, result);
					Audio93504.this.trackInfoScrollY = 0;
					Audio93504.this.showingTrackInfo = true;
					Audio93504.this.showDialog( 2);
					Audio93504.this.updateTrackInfoViews();
				}
			});
		}
	}

	/**
	 * SHUFFLE only recolors the button and keeps its current drawable; SEQUENTIAL and any other
	 * value restore the shuffle drawable with the inactive color.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		ImageButton indicatorView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
		if ( indicatorView != null) {
			switch ( mode) {
				case SEQUENTIAL:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					indicatorView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to this playlist and to the service's playlist, redraws the
	 * indicator, stores the mode name under PLAYLIST_MODE and shows the message if there is one.
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String feedbackMessage) {
		if ( this.playlist != null) {
			this.playlist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE) {
				this.playlist.shuffle();
			}
		}
		Playlist audioServicePlaylist = null;
		if ( this.audioService != null) {
			audioServicePlaylist = this.audioService.getPlaylist();
		}
		// The service's playlist is shuffled only when its order differs from this one; if this
		// playlist is already the service's, one shuffle has already reordered it and a second
		// would be wasted.
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = mode;
			if ( mode == Playlist.ShuffleMode.SHUFFLE && ( this.playlist != null ? !audioServicePlaylist.hasSameOrder(this.playlist) : true )) {
				audioServicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator( mode);
		// commit writes synchronously, so getShuffleMode sees the new value at once.
		SharedPreferences prefs = this.getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", Context.MODE_PRIVATE);
		if ( prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				edit.commit();
			}
		}
		if ( feedbackMessage != null && feedbackMessage.length() > 0) {
			this.showToast(feedbackMessage);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable. ONE_TRACK and ALL_TRACKS are tinted with the
	 * theme text color, while OFF and any other value use the inactive color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
		if ( indicatorView != null) {
			switch ( mode) {
				case OFF:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
					indicatorView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Sends the repeat mode to the service and this playlist, redraws the indicator, stores it
	 * under REPEAT_MODE and optionally shows a toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String feedbackMessage) {
		if ( this.audioService != null) {
			this.audioService.setRepeatMode(mode);
		}
		if ( this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
		this.updateRepeatIndicator(mode);
		SharedPreferences prefs = this.getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", Context.MODE_PRIVATE);
		if ( prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if ( edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}
		if ( feedbackMessage != null && feedbackMessage.length() > 0) {
			this.showToast(feedbackMessage);
		}
	}

	/**
	 * OK and Cancel share one click listener, which tells them apart by the button id; the cancel
	 * listener covers back and outside touches.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows exactly one of play and pause. Pause appears only when playback is active and the
	 * service is on this playlist; for example, while the service plays another playlist, play
	 * stays visible.
	 */
	private void updatePlayPauseButtons( boolean isPlaying) {
		isPlaying = isPlaying && isPlayingCurrentPlaylist();
		if ( this.playButton == null) {
			this.playButton = (ImageButton)this.findViewById(R.id.play);
		}
		if ( this.playButton != null) {
			if ( isPlaying) {
				this.playButton.setVisibility(View.GONE);
			}
			else {
				this.playButton.setVisibility(View.VISIBLE);
			}
		}
		if ( this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if ( this.pauseButton != null) {
			if ( isPlaying) {
				this.pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				this.pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only with a bound cache service, a non-empty uri and an existing file at the path the
	 * service maps that uri to.
	 */
	private boolean cacheFileExists(final String uri) {
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
	}

	/**
	 * Returns false for null and for the value stored in lastBadHtml.
	 */
	private boolean hasNewHtml(final String newHtml) {
		return newHtml != null && !newHtml.equals(lastBadHtml);
	}

	/**
	 * Stores the pending request, then explains why system-settings write access is needed. OK
	 * opens the system screen for this package with request code 50, and onActivityResult
	 * continues from there.
	 */
	private void requestWriteSettingsPermission(final int requestType, final int trackIndex) {
		this.pendingRequestType = requestType;
		this.pendingTrackIndex = trackIndex;
		String message = this.getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
						intent.setData(Uri.parse("package:com.callevio.abdolhamidkechkkhotabsawti"));
						// Code 50 is the value that onActivityResult matches.
						startActivityForResult(intent, 50);
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		this.showConfirmDialog(message, clickListener, cancelListener);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(final Playlist targetPlaylist) {
		// Nothing happens without both a service and a target; a service with no playlist simply
		// receives the target.
		if ( this.audioService != null && targetPlaylist != null) {
			Playlist servicePlaylist = this.audioService.getPlaylist();
			if ( servicePlaylist != null) {
				Playlist.logState();
				// A service playlist whose content matches this one skips the index search and
				// goes straight to the state copy.
				if ( !servicePlaylist.contentEquals(this.playlist)) {
					// The service is playing some other playlist, so it is left untouched and the
					// target is not handed over.
					if ( !servicePlaylist.isSamePlaylist(targetPlaylist)) {
						return;
					}
					// The service playlist's index is trusted only if its item is the track the
					// service is really playing; otherwise the playing item is searched for in the
					// target, first as an item and then by uri.
					int currentIndex = servicePlaylist.getCurrentIndex();
					if ( currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
						AudioItem playingItem = this.audioService.getCurrentItem();
						if ( playingItem != null) {
							currentIndex = targetPlaylist.indexOf(playingItem);
							if ( currentIndex == -1) {
								currentIndex = targetPlaylist.indexOfUri(playingItem.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// For example, if the playing item is found at position 2 of the target, the
					// target moves to index 2; if it is not found, the index stays -1 and the
					// target keeps its own current index.
					if ( targetPlaylist.isValidIndex(currentIndex)) {
						targetPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// Copies the service's playback state so list rows render the right playing or
				// paused marker.
				targetPlaylist.playbackState = this.audioService.getPlaybackState();
			}
			// Reached when the target matched the service's playlist, or when the service had
			// none.
			this.audioService.setPlaylist(targetPlaylist);
			this.audioService.playerType = 0;
		}
	}

	/**
	 * Ignores null or empty messages; otherwise the reused toast's text is replaced and shown
	 * again.
	 */
	private void showToast(final String message) {
		if ( message != null && message.length() > 0) {
			if ( this.toast == null) {
				this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if ( this.toast != null) {
				this.toast.setText(message);
				this.toast.show();
			}
		}
	}

	/**
	 * Apply theme colors
	 * @param toolbarThemeColor Toolbar theme color
	 */
	private void applyThemeColors(final int toolbarThemeColor) {
		// -1 means no color was supplied, so the foreground color of the toolbar_theme attribute
		// is used; if that attribute is missing, themeTextColor keeps its previous value.
		if ( toolbarThemeColor == -1) {
			int appTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if ( appTheme != 0) {
				this.themeTextColor = ThemeUtils.getForegroundColor(ThemeUtils.createThemedContext(this, appTheme));
			}
		}
		else {
			this.themeTextColor = toolbarThemeColor;
		}
		// The inactive color defaults to the text color and is replaced by the theme's own
		// inactive shade when the attribute exists.
		this.inactiveColor = this.themeTextColor;
		int appTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if ( appTheme != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, appTheme), this.themeTextColor);
		}
		// Tints every control found; missing views are skipped, so layouts without some controls
		// still work.
		ImageView playView = (ImageView)this.findViewById(R.id.play);
		if ( playView != null) {
			playView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if ( pauseView != null) {
			pauseView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if ( trackTitleView != null) {
			trackTitleView.setTextColor(this.themeTextColor);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if ( currentTimeView != null) {
			currentTimeView.setTextColor(this.themeTextColor);
		}
		ImageView prevView = (ImageView)this.findViewById(R.id.prev);
		if ( prevView != null) {
			prevView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)this.findViewById(R.id.next);
		if ( nextView != null) {
			nextView.setColorFilter(this.themeTextColor, PorterDuff.Mode.SRC_IN);
		}
		// Both indicators are reset to inactive here; updateShuffleIndicator and
		// updateRepeatIndicator recolor the active modes.
		ImageView indicatorShuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if ( indicatorShuffle != null) {
			indicatorShuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView indicatorRepeat = (ImageView)findViewById(R.id.indicator_repeat);
		if ( indicatorRepeat != null) {
			indicatorRepeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if ( totalTimeView != null) {
			totalTimeView.setTextColor(this.themeTextColor);
		}
	}

	/**
	 * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
	 * that the item is not a live stream and, for ringtones only, that the device has phone
	 * service, then hands the item to SetRingtoneService. Each failure shows its own toast.
	 */
	private void setRingtone(final int trackIndex, final int ringtoneType) {
		// Without external storage, nothing is handed to SetRingtoneService.
		if ( Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if ( this.playlist != null) {
				AudioItem audioItem = null;
				if ( this.playlist.isValidIndex(trackIndex)) {
					audioItem = this.playlist.getItem(trackIndex);
				}
				if ( audioItem != null) {
					// A live stream has no single file to use, so every ringtone type is refused.
					if ( audioItem.sourceType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if ( !hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						// The audio folder is passed so the service can locate asset files
						// relative to it.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
						intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						this.startService(intent);
					}
				}
				else {
					Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Looks the view up lazily and skips the update if the layout has no total time view.
	 */
	private void setTotalTimeText(final String text) {
		if ( this.totalTimeView == null) {
			this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
		}
		if ( this.totalTimeView != null) {
			this.totalTimeView.setText(text);
		}
	}

	/**
	 * Moves this playlist to the index, takes the item from the adapter, and only if both the item
	 * and the service exist hands the playlist over and sends a play intent carrying the index.
	 * recyclerView must already be set by onCreate.
	 */
	private void playTrack(final int newPlaylistIndex) {
		if ( this.playlist != null) {
			this.playlist.setCurrentIndex(newPlaylistIndex);
		}
		AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
		AudioItem audioItem = null;
		if ( adapter != null) {
			audioItem = adapter.getItem(newPlaylistIndex);
		}
		// Without a bound service nothing starts, although the playlist index has already moved.
		if ( audioItem != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 0;
			this.audioService.setContinuePlayback(false);
			Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
			intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TRACK_INDEX", newPlaylistIndex);
			this.startService(intent);
			// Nulling the cached title view makes updateSeekBar set the title again from the
			// service's now playing text.
			this.trackTitleView = null;
			// If not yet bound, the same intent is used to bind; playerConnection then refreshes
			// the seek bar.
			if ( !this.serviceBound) {
				this.serviceBindRequested = true;
				this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				this.updateSeekBar();
			}
		}
	}

	/**
	 * Looks the view up lazily; the blink timer changes the visibility of this same view.
	 */
	private void setCurrentTimeText(final String text) {
		if ( this.currentTimeView == null) {
			this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
		}
		if ( this.currentTimeView != null) {
			this.currentTimeView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The argument is a RingtoneManager type. Any other value throws.
	 */
	private String getRingtoneTypeName(final int type) {
		switch ( type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * statusText is updated before the view lookup, so the text survives in the saved state even
	 * without a view.
	 */
	private void setTrackTitle(final String text) {
		this.statusText = text;
		if ( this.trackTitleView == null) {
			this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
		}
		if ( this.trackTitleView != null) {
			this.trackTitleView.setText(text);
		}
	}

	/**
	 * Builds an empty playlist skeleton with this activity's id, modes and class name, publishes
	 * it through the manager's static setter and then asks the manager to expand it from the
	 * resource arrays and save it afterwards. Completion arrives as PLAYLIST_EXPANDED, and failure
	 * arrives as an ERROR broadcast carrying ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio93504_PlaylistManager.class);
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.id = "Audio93504/playlist_525315_550641_93504";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = this.getShuffleMode();
		playlistBuilder.repeatMode = this.getRepeatMode();
		playlistBuilder.activityClassName = this.getClass().getName();
		// Set before startService so the service finds the skeleton when it handles the intent.
		Audio93504_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILES_RES_ID", R.array.Audio93504_track_files);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio93504_track_titles);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio93504_track_descriptions);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio93504_track_types);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93504_playlist.json");
		// With saving requested here, the EXPANDED handler does not call savePlaylist itself.
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		this.startService(intent);
		// The spinner stops in stopRefreshAnimation, on EXPANDED, on ERROR_EXPANDING or in onStop.
		this.startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
	 * position saved by savePosition and runs any pending restore.
	 */
	void refreshList() {
		if ( this.recyclerView != null) {
			if ( this.recyclerView.getAdapter() == null) {
				this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist,
						R.layout.audio_list_row_audio93504));
			}
			else {
				AudioListAdapter audioListAdapter = (AudioListAdapter)this.recyclerView.getAdapter();
				if ( audioListAdapter != null) {
					audioListAdapter.setPlaylist(this.playlist);
				}
			}
			// getPreferences(0) is this activity's private preferences file, separate from the
			// shared AudioActivity file that holds the modes.
			SharedPreferences prefs = this.getPreferences(0);
			if ( prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if ( this.layoutManager != null) {
					this.layoutManager.scrollToPosition(listIndex);
				}
			}
			// A pending restore starts track 0 only when the service is stopped, or paused on a
			// different playlist; in every case the flag is cleared so it runs once.
			if ( this.pendingRestore && this.playlist != null && this.audioService != null) {
				boolean playingFromPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if ( this.audioService.isStopped() || (this.audioService.isPaused() && !playingFromPlaylist)) {
					this.playTrack(0);
				}
				this.pendingRestore = false;
			}
		}
	}

	/**
	 * The stored REPEAT_MODE name is read with OFF as the default; a null mode falls back to the
	 * playlist, then the service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", Context.MODE_PRIVATE);
		if ( prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if ( mode == null) {
			if ( this.playlist != null) {
				mode = this.playlist.repeatMode;
			}
			else if ( this.audioService != null) {
				mode = this.audioService.getRepeatMode();
			}
			else {
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Same pattern as getRepeatMode: the stored PLAYLIST_MODE with SEQUENTIAL as the default, then
	 * the same fallback chain.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = this.getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.AudioActivity", Context.MODE_PRIVATE);
		if ( prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if ( mode == null) {
			if ( this.playlist != null) {
				mode = this.playlist.shuffleMode;
			}
			else if ( this.audioService != null) {
				mode = this.audioService.getShuffleMode();
			}
			else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first fully visible row so refreshList can scroll back to it, plus this playlist's
	 * playback state name and current index.
	 */
	private void savePosition() {
		if ( this.layoutManager != null) {
			int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is fully visible, for example an empty list or one taller row, so
			// position 0 is stored.
			if ( firstCompletelyVisibleItemPosition == -1) {
				firstCompletelyVisibleItemPosition = 0;
			}
			SharedPreferences prefs = this.getPreferences(0);
			if ( prefs != null ) {
				SharedPreferences.Editor edit = prefs.edit();
				if ( edit != null ) {
					edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
					if ( this.playlist != null ) {
						edit.putString("playerState", playlist.playbackState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * True only when the service is bound and holds the same playlist as this activity.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no runtime check for writing system settings, so it returns true.
	 */
	private boolean canWriteSettings() {
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Leaves the time visible, so stopping mid-blink never leaves it hidden.
	 */
	private void stopBlinking() {
		if ( this.blinkHelper != null && this.currentTimeView != null) {
			this.blinkHelper.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A device without a TelephonyManager counts as having phone service; only PHONE_TYPE_NONE
	 * returns false.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			return true;
		}
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	/**
	 * With the menu item present, a progress view replaces its icon; otherwise the request is
	 * remembered for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if ( this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
			this.progressWhenReady = false;
		}
		else {
			this.progressWhenReady = true;
		}
	}

	/**
	 * Clears the deferred flag even when there is no menu item, so a later menu creation does not
	 * restart the spinner.
	 */
	void stopRefreshAnimation() {
		if ( this.refreshMenuItem != null) {
			MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
		}
		this.progressWhenReady = false;
	}

	/**
	 * Sets progress to 0 and the time to 0:00 without touching max or the total time.
	 */
	private void resetSeekBar() {
		if ( this.seekBar == null) {
			this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		}
		if ( this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		this.setCurrentTimeText("0:00");
	}

	/**
	 * Enables the seek bar only while the service plays this playlist. With a prepared track it
	 * sets max to the duration, writes both times and starts the once-a-second updater if playing.
	 */
	private void updateSeekBar() {
		// Always looked up again, unlike the other views, because onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ( this.seekBar != null) {
			if ( this.audioService != null && this.isPlayingCurrentPlaylist()) {
				this.seekBar.setEnabled(true);
				if ( this.audioService.isTrackPrepared()) {
					int totalDuration = this.audioService.getDuration();
					this.seekBar.setMax(totalDuration);
					// The title is refreshed only when the cached view was cleared, which
					// playTrack and onStop do.
					if ( this.trackTitleView == null) {
						this.setTrackTitle(this.audioService.getNowPlayingText());
					}
					int currentPosition = this.audioService.getCurrentPosition();
					if ( currentPosition != -1) {
						this.seekBar.setProgress(currentPosition);
						this.setCurrentTimeText(TimeFormat.format(currentPosition));
					}
					else {
						this.seekBar.setProgress(0);
						this.setCurrentTimeText("0:00");
					}
					int duration = this.audioService.getDuration();
					if ( duration != -1) {
						this.setTotalTimeText(TimeFormat.format(duration));
					}
					else {
						this.setTotalTimeText("0:00");
					}
					// Starts the progressUpdater chain, which reposts itself while playback
					// continues.
					if ( this.audioService.isPlaying()) {
						this.seekBar.postDelayed(this.progressUpdater, 1000L);
					}
				}
				else {
					this.seekBar.setProgress(0);
				}
				// Only user drags seek, and only on this playlist; the time text follows the thumb
				// either way.
				this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if ( fromUser && audioService != null) {
							if ( isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				this.updatePlayPauseButtons(this.audioService.isPlaying());
			}
			else {
				// Disabled while another playlist, or none, is playing, so drags cannot seek
				// someone else's track.
				this.seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Publishes this playlist through the manager's static setter before starting SAVE, which
	 * writes it to the shared JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.action.SAVE", null, this, Audio93504_PlaylistManager.class);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", "Audio93504_playlist.json");
		Audio93504_PlaylistManager.setCurrentPlaylist(this.playlist);
		this.startService(intent);
	}

	/**
	 * Starts the blink timer that toggles the current time display.
	 */
	private void startBlinking() {
		if ( this.blinkHelper != null) {
			this.blinkHelper.start();
		}
	}

	/**
	 * Both indicators are drawn from the stored preferences.
	 */
	private void updateModeIndicators() {
		this.updateShuffleIndicator(this.getShuffleMode());
		this.updateRepeatIndicator(this.getRepeatMode());
	}

	@Override
	public final void onItemClick(final int position) {
		// A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
		if ( position >= 0) {
			playTrack(position);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Called when a context menu for a list item is being displayed.
	 * @param menu The context menu that is being built.
	 * @param position The position of the list item relative to the adapter.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		// The group id of each entry picks the action and the item id carries the list position;
		// onContextItemSelected decodes both.
		if ( playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem audioItem = playlist.getItem(position);
		if ( audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			// Group 6 opens the track info flow.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry also requires phone service, matching the check in setRingtone.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareMenuEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio93504_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() { return "Audio"; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	/**
	 * Uses the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Code 50 returns from the system write-settings screen. The result code is not used; access
	 * is checked again instead, and on success the request continues into the storage permission
	 * step.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch ( requestCode) {
			case 50:
				if ( canWriteSettings()) {
					if ( pendingRequestType != -1 && pendingTrackIndex != -1) {
						saveWithPermission(pendingRequestType, pendingTrackIndex);
						break;
					}
					break;
				}
				// Still no write access, so the pending request is dropped.
				pendingRequestType = -1;
				pendingTrackIndex = -1;
				break;
		}
		// Every request code is still passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each control returns after its own action; prev and next move only this list when the
	 * service is on another playlist.
	 */
	@Override
	public void onClick(final View view) {
		if ( view != null) {
			int viewId = view.getId();
			// Play hands this playlist to the service and resumes at its current index, or index 0
			// when there is no playlist.
			if ( viewId == R.id.play) {
				if ( this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.playerType = 0;
					Intent startIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
					int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
					startIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TRACK_INDEX", trackIndex);
					startIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.PLAYER_TYPE", 0);
					this.startService(startIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				return;
			}
			if ( viewId == R.id.pause) {
				if ( this.audioService != null) {
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				return;
			}
			if ( viewId == R.id.stop) {
				if ( this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				return;
			}
			// While the service plays this playlist, it moves itself; otherwise only the
			// highlighted index here moves and the list redraws, without starting playback.
			if ( viewId == R.id.prev) {
				if ( isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
				}
				else if ( this.playlist != null) {
					this.playlist.moveToPrevious();
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if ( adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			if ( viewId == R.id.next) {
				if ( isPlayingCurrentPlaylist()) {
					this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
				}
				else if ( this.playlist != null) {
					this.playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
					if ( adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return;
			}
			// Toggles between SEQUENTIAL and SHUFFLE, based on the stored mode.
			if ( viewId == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist.ShuffleMode newShuffleMode;
				String text;
				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
					text = this.getString(R.string.audio_shuffle_is_on);
				}
				else {
					newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					text = this.getString(R.string.audio_shuffle_is_off);
				}
				setPlaylistMode(newShuffleMode, text);
				return;
			}
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			if ( viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode) {
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_current_song));
						break;
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeat_is_off));
						break;
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						this.setRepeatMode(repeatMode, this.getString(R.string.repeating_all_songs));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the list position set in onCreateItemContextMenu; -1 means the entry did
		// not come from that menu.
		int currentIndex = menuItem.getItemId();
		if ( currentIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}
		Intent intent;
		switch ( menuItem.getGroupId()) {
			// Groups 1 to 3 first need system-settings write access and then storage permission;
			// either step may defer to a dialog and resume later.
			case 1:
				if ( this.ringtoneMenuEnabled) {
					if ( this.canWriteSettings()) {
						this.saveWithPermission(1, currentIndex);
						break;
					}
					this.requestWriteSettingsPermission(1, currentIndex);
				}
				break;
			case 2:
				if ( this.notificationMenuEnabled) {
					if ( this.canWriteSettings()) {
						this.saveWithPermission(2, currentIndex);
						break;
					}
					this.requestWriteSettingsPermission(2, currentIndex);
				}
				break;
			case 3:
				if ( this.alarmMenuEnabled) {
					if ( this.canWriteSettings()) {
						this.saveWithPermission(3, currentIndex);
						break;
					}
					this.requestWriteSettingsPermission(3, currentIndex);
				}
				break;
			// Share builds the same text as getNowPlayingText for the chosen row.
			case 4:
				if ( this.shareMenuEnabled) {
					if ( this.playlist != null) {
						AudioItem audioItem = this.playlist.getItem(currentIndex);
						if ( audioItem != null) {
							String nowPlayingText = getNowPlayingText(audioItem);
							// Falls back to the app name when the built text is empty.
							if ( nowPlayingText.length() == 0) {
								String appName = AppLabels.getLabel(this, this.appLabelResId);
								nowPlayingText = getString(R.string.listening_to, appName);
							}
							intent = new Intent( "android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", nowPlayingText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					if ( intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Stores the item, then shows the progress dialog; onPrepareDialog(3) starts the
			// loader for it.
			case 6:
				if ( this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(currentIndex);
					if ( audioItem != null) {
						audioItem.sourceType.isLiveStream();
						this.pendingTrackInfoItem = audioItem;
						this.showDialog(3);
					}
				}
				break;
			// Groups 11 and 12 download the file, with autoplay on and off respectively; with no
			// bound cache service, an intent starts the service to do it.
			case 11:
				if ( this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(currentIndex);
					if ( audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
						if ( this.cacheService != null) {
							this.cacheService.download(audioItem.uri, false, true);
						}
						else { // The cache service is not running
							intent = new Intent( "com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", true);
							this.startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			case 12:
				if ( this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(currentIndex);
					if ( audioItem != null && audioItem.isCacheable() && !audioItem.sourceType.isLiveStream()) {
						if ( this.cacheService != null) {
							this.cacheService.download(audioItem.uri, false, false);
						}
						else { // The cache service is not running
							intent = new Intent( "com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", false);
							this.startService(intent);
						}
					}
				}
				break;
			// Cancel needs a bound cache service; without one the entry does nothing.
			case 13:
				if ( this.playlist != null && this.cacheService != null) {
					AudioItem audioItem = this.playlist.getItem(currentIndex);
					if ( audioItem != null) {
						this.cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			case 14:
				this.playTrack(currentIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			case 15:
				this.playTrack(currentIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only on the row that is the current track of the playlist the
			// service is playing.
			case 16:
				if ( this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentIndex)) {
					this.audioService.playerType = 0;
					this.audioService.setContinuePlayback(false);
					this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
				}
				break;
			case 17:
				if ( this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentIndex)) {
					this.audioService.playerType = 0;
					this.audioService.setContinuePlayback(false);
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				break;
			// Restart seeks to zero when the row is playing, and otherwise only resets the stored
			// cache position; the list redraws when something changed.
			case 18:
				if ( this.audioService != null && this.playlist != null) {
					boolean refresh;
					if ( this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(currentIndex)) {
						this.audioService.playerType = 0;
						this.audioService.setContinuePlayback(false);
						this.audioService.seekTo(0);
						if ( this.cacheService != null) {
							this.cacheService.setPlaybackPosition(this.playlist.getItemUri(currentIndex), 0);
						}
						refresh = true;
					}
					else if ( this.cacheService != null) {
						this.cacheService.setPlaybackPosition(this.playlist.getItemUri(currentIndex), 0);
						refresh = true;
					}
					else {
						refresh = false;
					}
					if ( refresh) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if ( adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if ( this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(currentIndex);
					if ( audioItem != null) {
						if ( this.cacheService != null) {
							this.cacheService.deleteCachedFile(audioItem.uri);
						}
						else { // The cache service is not running
							intent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", audioItem.uri);
							this.startService(intent);
						}
					}
				}
				break;
			default:
				// Unknown groups go to the superclass; every handled group returns true.
				return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Builds the controls, restores saved state and then picks the playlist source: it waits on a
	 * manager already loading or expanding, loads the saved file for an expandable playlist, or
	 * builds the playlist from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		boolean hasSavedGettingTrackInfoState;
		ViewStub stub;
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio93504_activity_title);
		// The stub is replaced by the music controls layout before any control lookup, since those
		// views live inside it.
		stub = (ViewStub) findViewById(R.id.music_controls); // Inflate Music Controls
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View trackControlsView = stub.inflate();
			if ( trackControlsView == null) { // Failed to inflate the music_controls
				stub.setVisibility(View.GONE);
			}
		}
		if ( this.playButton == null) {
			this.playButton = (ImageButton)findViewById(R.id.play);
		}
		if ( this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if ( this.pauseButton == null) {
			this.pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if ( this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if ( imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if ( imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
		this.recyclerView.setHasFixedSize(true);
		this.layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(this.layoutManager);
		if ( this.appLabelResId == -1) {
			this.appLabelResId = AppLabels.getLabelResId(this);
		}
		// Restores the track info and the refresh state written by onSaveInstanceState, under the
		// same keys.
		if ( savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// True when an info load was pending or the info dialog was open before recreation.
			hasSavedGettingTrackInfoState = this.pendingTrackInfoItem != null ? true : this.showingTrackInfo;
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if ( this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			hasSavedGettingTrackInfoState = false;
		}
		// Always starts false; only the service connection or refreshList acts on it.
		this.pendingRestore = false;
		// A load or expand started by an earlier instance is still running, so a second one is not
		// started; its broadcast will deliver the playlist.
		if ( Audio93504_PlaylistManager.isLoadingOrExpanding(this)) {
			if ( savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93504_track_types, R.array.Audio93504_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}
			if ( Audio93504_PlaylistManager.isExpanding(this)) {
				this.startRefreshAnimation();
			}
		}
		else {
			// Decided from the track type and file arrays, before choosing between load and build.
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio93504_track_types, R.array.Audio93504_track_files);
			if ( this.playlistExpandable) {
				this.needRefreshAction = true;
				// 86400000 ms is 24 hours; when track info was open or loading, 0 is passed
				// instead.
				long timeDifference = !this.showingTrackInfo && !hasSavedGettingTrackInfoState ? 86400000L : 0L;
				this.loadPlaylist(timeDifference);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown straight away.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.id = "Audio93504/playlist_525315_550641_93504";
				Playlist.Builder loadedBuilder = playlistBuilder.fromResources(this, R.array.Audio93504_track_files, R.array.Audio93504_track_titles, R.array.Audio93504_track_descriptions, R.array.Audio93504_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.activityClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshList();
			}
		}
		// The hardware volume keys control playback volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The ad goes into the contentAdLayout container.
		AdController.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		// Display rotation is recorded in lastRotation.
		Display display = windowManager.getDefaultDisplay();
		if ( display != null) {
			this.lastRotation = display.getRotation();
		}
		// -1 makes applyThemeColors take the color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 shows the track info view and dialog 3 is an indeterminate progress dialog shown
	 * while info loads; other ids go to the superclass.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch ( id) {
			// The inflated view is kept in trackInfoView so updateTrackInfoViews can fill it
			// later.
			case 2:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { // OK button
					@Override
					public void onClick( DialogInterface dialog, int which) {
						Audio93504.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audio93504.this.showingTrackInfo = false;
					}
				}).create();
				break;
			// The message is fixed; onPrepareDialog starts the actual loading.
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(this.getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops the running loader and removes the dialog; with no loader set,
				// the cancel changes nothing.
				progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel( DialogInterface dialog) {
						if ( trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							Audio93504.this.removeDialog(3);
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

	/**
	 * Inflates the options menu, keeps share as an action icon when enabled, and keeps refresh
	 * only when needed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareActionEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts a spinner that was requested before this menu existed.
			if (this.progressWhenReady) {
				this.startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Calls the superclass's three-argument overload with the inflater and false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any info loader and drops the service reference; the unbinding has already happened
	 * in onStop.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if ( this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		this.pendingTrackInfoItem = null;
		this.audioService = null;
	}

	/**
	 * Share, stop and refresh are consumed here; shuffle choices leave handled false, so the
	 * superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch ( item.getItemId()) {
			// Uses the service's now playing text when a track is prepared, skipping the no_track
			// placeholder and adding the uri for web items; otherwise it uses this playlist's
			// current item, and finally the app name.
			case R.id.share: {
				String nowPlayingText = "";
				if (this.audioService != null && audioService.isTrackPrepared()) {
					String nowPlayingTitle = this.audioService.getNowPlayingText();
					if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 && !nowPlayingTitle.equals(this.getString(R.string.no_track))) {
						nowPlayingText = this.getString(R.string.listening_to, nowPlayingTitle);
					}
					AudioItem audioItem = this.audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + audioItem.uri;
					}
				}
				else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
					// Reached only when this playlist has a current index.
					nowPlayingText = this.getNowPlayingText(this.playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					String appName = AppLabels.getLabel(this, this.appLabelResId);
					nowPlayingText = this.getString(R.string.listening_to, appName);
				}
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (this.audioService != null) {
					this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
				}
				handled = true;
				break;
			// Saves the scroll position first, so refreshList can restore it after expansion
			// replaces the list.
			case R.id.refresh: {
				this.savePosition();
				this.expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			// Repeat choices apply only when a playlist exists; otherwise the superclass handles
			// them.
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			// Only shows the no_current_track toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		// Unhandled items fall through to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The scroll position is saved on every pause, since refreshList reads it on the next load.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.savePosition();
		this.retainingInstance = false;
	}

	/**
	 * Writes the track info fields into the open track info dialog's views.
	 */
	void updateTrackInfoViews() {
		// The title falls back to track_has_no_title; each other section shows its heading,
		// divider and text only when its value is non-empty.
		if ( this.showingTrackInfo && this.trackInfoView != null) {
			TextView titleTextView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
			if ( titleTextView != null) {
				if ( this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
					titleTextView.setText(this.trackInfoTitle);
				}
				else {
					titleTextView.setText(this.getString(R.string.track_has_no_title));
				}
			}
			View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
			TextView artistTextView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
			if ( this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
				if ( artistHeading != null) {
					artistHeading.setVisibility(View.VISIBLE);
				}
				if ( artistLine != null) {
					artistLine.setVisibility(View.VISIBLE);
				}
				if ( artistTextView != null) {
					artistTextView.setText(this.trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( artistHeading != null) {
					artistHeading.setVisibility(View.GONE);
				}
				if ( artistLine != null) {
					artistLine.setVisibility(View.GONE);
				}
				if ( artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
			View albumLine = this.trackInfoView.findViewById(R.id.album_line);
			TextView albumTextView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
			if ( this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
				if ( albumHeading != null) {
					albumHeading.setVisibility(View.VISIBLE);
				}
				if ( albumLine != null) {
					albumLine.setVisibility(View.VISIBLE);
				}
				if ( albumTextView != null) {
					albumTextView.setText(this.trackInfoAlbum);
					albumTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( albumHeading != null) {
					albumHeading.setVisibility(View.GONE);
				}
				if ( albumLine != null) {
					albumLine.setVisibility(View.GONE);
				}
				if ( albumTextView != null) {
					albumTextView.setVisibility(View.GONE);
				}
			}
			View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
			View yearLine = this.trackInfoView.findViewById(R.id.year_line);
			TextView yearTextView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
			if ( this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
				if ( yearHeading != null) {
					yearHeading.setVisibility(View.VISIBLE);
				}
				if ( yearLine != null) {
					yearLine.setVisibility(View.VISIBLE);
				}
				if ( yearTextView != null) {
					yearTextView.setText(this.trackInfoYear);
					yearTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( yearHeading != null) {
					yearHeading.setVisibility(View.GONE);
				}
				if ( yearLine != null) {
					yearLine.setVisibility(View.GONE);
				}
				if ( yearTextView != null) {
					yearTextView.setVisibility(View.GONE);
				}
			}
			View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastTextView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
			if ( this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
				if ( shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.VISIBLE);
				}
				if ( shoutcastLine != null) {
					shoutcastLine.setVisibility(View.VISIBLE);
				}
				if ( shoutcastTextView != null) {
					shoutcastTextView.setText(this.trackInfoShoutcast);
					shoutcastTextView.setVisibility(View.VISIBLE);
				}
			}
			else {
				if ( shoutcastHeading != null) {
					shoutcastHeading.setVisibility(View.GONE);
				}
				if ( shoutcastLine != null) {
					shoutcastLine.setVisibility(View.GONE);
				}
				if ( shoutcastTextView != null) {
					shoutcastTextView.setVisibility(View.GONE);
				}
			}
			View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
			TextView descriptionTextView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
			if ( this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
				if ( descriptionHeading != null) {
					descriptionHeading.setVisibility(View.VISIBLE);
				}
				if ( descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if ( descriptionTextView != null) {
					descriptionTextView.setText(this.trackInfoDescription);
					descriptionTextView.setVisibility(View.VISIBLE);
					// The scroll is posted so it runs after the new description has been laid out;
					// otherwise the saved offset could exceed the content height.
					final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
					if ( scrollView != null) {
						scrollView.post(new Runnable() {
							@Override
							public final void run() {
								scrollView.scrollTo(0, Audio93504.this.trackInfoScrollY);
							}
						});
					}
				}
			}
			else {
				if ( descriptionHeading != null) {
					descriptionHeading.setVisibility(View.GONE);
				}
				if ( descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if ( descriptionTextView != null) {
					descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Dialog 2 is refilled on every show. Dialog 3 starts a loader chosen by item type: a metadata
	 * task for live streams, an asset metadata task for bundled files and a remote task otherwise.
	 * Each loader ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(final int dialogId, final Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch ( dialogId) {
			case 2:
				updateTrackInfoViews();
				break;
			case 3:
				// Taken from the field, which onContextItemSelected or the restored state set.
				final AudioItem audioItem = this.pendingTrackInfoItem;
				if ( audioItem != null) {
					if ( audioItem.sourceType.isLiveStream()) {
						// The live stream fetch runs only when the uri differs from lastBadHtml;
						// otherwise the empty result is shown at once.
						if ( this.hasNewHtml( audioItem.uri)) {
							this.pendingTrackInfoItem = audioItem;
							TrackInfoTaskCompleteListener callback = new TrackInfoTaskCompleteListener() {
								@Override
								public void onTrackInfoLoaded(final LoadResult result) {
									Audio93504.this.showTrackInfo(audioItem, result);
								}
							};
							ShoutcastTrackInfoTask getTrackInfoTask = new ShoutcastTrackInfoTask(callback);
							this.trackInfoTask = getTrackInfoTask;
							getTrackInfoTask.execute(new String[] { audioItem.uri });
						}
						else {
							showTrackInfo( audioItem, LoadResult.empty());
						}
					}
					else {
						this.pendingTrackInfoItem = audioItem;
						TrackInfoTaskCompleteListener callback = new TrackInfoTaskCompleteListener() {
							@Override
							public void onTrackInfoLoaded(final LoadResult result) {
								Audio93504.this.showTrackInfo(audioItem, result);
							}
						};
						// Asset paths are prefixed with the playlist's audio folder, for example
						// folder "audio" and uri "a.mp3" give "audio/a.mp3"; this path relies on
						// this.playlist being set.
						if ( audioItem.isAsset()) {
							AssetMetadataTask getMetaDataTask = new AssetMetadataTask(callback);
							this.trackInfoTask = getMetaDataTask;
							try {
								String path = audioItem.uri;
								String audioFolder = this.playlist.audioFolder;
								if ( audioFolder != null && !"".equals(audioFolder)) {
									path = audioFolder + "/" + path;
								}
								// openFd throws IOException for a missing asset, handled below.
								AssetFileDescriptor descriptor = getAssets().openFd(path);
								getMetaDataTask.execute(new AssetFileDescriptor[] { descriptor });
							}
							catch (IOException e) {
								// On failure the state is cleared and an empty result is posted,
								// so the dialog swap still happens.
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingTrackInfoItem = null;
								if ( handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											Audio93504.this.showTrackInfo(audioItem, LoadResult.empty());
										}
									});
								}
							}
						}
						else {
							RemoteTrackInfoTask getTrackInfoTask = new RemoteTrackInfoTask(callback);
							this.trackInfoTask = getTrackInfoTask;
							getTrackInfoTask.execute(new String[] { audioItem.uri });
						}
					}
				}
				else if ( handler != null) {
					// No item to load, as after a recreation with nothing pending, so the progress
					// dialog is removed; the removal is posted and runs after this method returns.
					handler.post(new Runnable() {
						@Override
						public void run() {
							Audio93504.this.removeDialog(3);
						}
					});
				}
				break;
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if ( shuffleItem != null) {
			SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
			if ( shuffleSubmenu != null) {
				int shuffleResId;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if ( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleResId = R.id.shuffle_mode_off;
				}
				else {
					shuffleResId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleOn = shuffleSubmenu.findItem(shuffleResId);
				if ( shuffleOn != null) {
					shuffleOn.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if ( repeatModeItem != null) {
			SubMenu repeatModeSubmenu = repeatModeItem.getSubMenu();
			if ( repeatModeSubmenu != null) {
				int repeatResId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch ( repeatMode) {
					case OFF:
						repeatResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						repeatResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatResId = R.id.repeat_mode_all;
						break;
					default:
						repeatResId = R.id.repeat_mode_off;
						break;
				}
				MenuItem repeatItem = repeatModeSubmenu.findItem(repeatResId);
				if ( repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the request types passed by saveWithPermission; the track index comes
	 * from the pending field, since permission results carry no extra data. A denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,final String[] permissions,final int[] grantResults) {
		switch ( requestCode) {
			case 1:
				// grantResults is empty when the request was interrupted. Request codes 1, 2 and 3
				// map to ringtone, notification and alarm.
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); // Set ringtone
				}
				break;
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); // Set notification sound
				}
				break;
			case 3:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM); // Set alarm sound
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Cleared for every request code, whether granted or not.
		this.pendingRequestType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, the manager's stored status picks the refresh: EXPANDED
	 * runs a new expansion and SAVED reloads with the one-day age; other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( this.playlistExpandable) {
			AdController.onActivityRestart();
			final PlaylistStatus playlistStatus = Audio93504_PlaylistManager.readStatus(this);
			if ( playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if ( playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes every field that onCreate restores; the keys must stay identical in both methods.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if ( this.pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", this.lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is read from the live dialog, since trackInfoScrollY is otherwise only
		// updated when the dialog is refilled.
		if ( this.showingTrackInfo && this.trackInfoView != null) {
			View boxView = this.trackInfoView.findViewById(R.id.scrollview);
			if ( boxView != null) {
				this.trackInfoScrollY = boxView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}

	/**
	 * Binds both services, registers the three receivers and refreshes the seek bar. onStop
	 * reverses each step, so they pair one to one.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		this.playerType = PodcastPreferences.getDefaultPlayMode(this);
		// Binding happens only once per start/stop cycle; serviceBindRequested also covers a bind
		// still in flight.
		if ( !this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent serviceIntent = new Intent("com.callevio.abdolhamidkechkkhotabsawti.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.PLAYER_TYPE", 0);
			this.bindService(serviceIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
		// The return value of bindService records whether the bind started, so onStop unbinds only
		// a real binding.
		if (!cacheServiceBound) {
			cacheServiceBound = bindService(new Intent("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Playback broadcasts go through the local receiver registration; the two other receivers
		// use the normal registration.
		if ( this.audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.POSITION_CHANGED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.TRACK_CHANGED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if ( this.audioServiceReceiver != null) {
				this.registerLocalReceiver(this.audioServiceReceiver, filter);
			}
		}
		if ( this.ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if ( this.ringtoneReceiver != null) {
				this.registerReceiver(this.ringtoneReceiver, filter);
			}
		}
		if ( this.playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( this.playlistManagerReceiver != null) {
				this.registerReceiver(this.playlistManagerReceiver, filter);
			}
		}
		// Brings the seek bar up to date for a service that may already be bound.
		this.updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache check, unbinds both services, unregisters the receivers and drops the cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio93504_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}
		// The loop in doInBackground checks isCancelled, so the cancel stops it between items.
		if (cacheCheckTask != null) {
			cacheCheckTask.cancel(true);
			cacheCheckTask = null;
		}
		// A requested bind is undone even before it connects. Both flags reset so the next
		// onStart binds again.
		if (this.serviceBindRequested) {
			this.unbindService(this.playerConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (this.audioServiceReceiver != null) {
			this.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}
		if (this.ringtoneReceiver != null) {
			this.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		if (this.playlistManagerReceiver != null) {
			this.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}
		// Cleared views are looked up again on the next start, in case the layout was rebuilt.
		this.trackTitleView = null;
		this.seekBar = null;
		this.stopRefreshAnimation();
	}

	/**
	 * -1 means no vibrant color, so the controls background is left unchanged; themeColor goes on
	 * to applyThemeColors, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int vibrantColor, final int themeColor) {
		if ( vibrantColor != -1) {
			this.toolbarColor = vibrantColor;
			LinearLayout llMusicCtlLabel = (LinearLayout)findViewById(R.id.music_controls);
			if ( llMusicCtlLabel != null) {
				llMusicCtlLabel.setBackgroundColor(this.toolbarColor);
			}
		}
		this.applyThemeColors(themeColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered in onStart for the SetRingtoneService result actions; the body matches the action
	 * without changing any state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ( !"com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.RINGTONE_SET".equals(action)) {
				if ( "com.callevio.abdolhamidkechkkhotabsawti.SetRingtoneService.ERROR".equals(action)) {
				}
			}
		}
	}

	/**
	 * Handles the playlist manager's broadcasts: loaded, not loaded, expanded and error.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent
		 * broadcast.
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ( "com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is replaced, so it compares the service with the old
				// playlist; a service with no playlist counts as playing this one.
				boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Audio93504.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio93504.this.getShuffleMode();
				// The loaded playlist is published through the manager's static field, not carried
				// in the intent.
				Playlist workPlaylist = Audio93504_PlaylistManager.getCurrentPlaylist();
				if (workPlaylist != null) {
					playlist = workPlaylist;
					// The stored modes override whatever the saved file held.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync comes before refreshList so the current index matches the track the
					// service is playing when rows are drawn.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					savePlaylist();
					// If the service was on the old instance, it now receives the new one.
					if (playingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
					updateSeekBar();
					if (audioService != null && Audio93504.this.isPlayingCurrentPlaylist()
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ( "com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the playlist is built by expansion instead.
				expandPlaylist();
			}
			else if ( "com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingCurrent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = Audio93504.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio93504.this.getShuffleMode();
				Playlist workPlaylist = Audio93504_PlaylistManager.getCurrentPlaylist();
				if (workPlaylist != null) {
					playlist = workPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (playingCurrent) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 0;
					}
				}
				stopRefreshAnimation();
			}
			else if ( "com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status travels as an enum name; only ERROR_EXPANDING changes anything,
				// stopping the spinner.
				String statusName = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.STATUS");
				if ( statusName != null ) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch ( status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent
		 * broadcast.
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
		}

	}

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so another
	 * playlist's events cannot change these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * This method is called when the BroadcastReceiver is receiving an Intent
		 * broadcast.
		 * @param context The Context in which the receiver is running.
		 * @param intent The Intent being received.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ( Audio93504.this.isPlayingCurrentPlaylist()) {
				if ( "com.callevio.abdolhamidkechkkhotabsawti.broadcast.STATE_CHANGED".equals(action)) {
					String stateName = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.STATE");
					// The state name extra is converted with valueOf into a PlaybackState.
					switch ( AudioService.PlaybackState.valueOf(stateName)) {
						// Preparing shows the pause button early, stops the blink and resets the
						// time for the new track.
						case Preparing:
							if ( Audio93504.this.audioService != null) {
								Audio93504.this.setTrackTitle(Audio93504.this.audioService.getNowPlayingText());
							}
							Audio93504.this.updatePlayPauseButtons(true);
							Audio93504.this.stopBlinking();
							if ( Audio93504.this.seekBar != null) {
								Audio93504.this.seekBar.setProgress(0);
							}
							Audio93504.this.setCurrentTimeText("0:00");
							break;
						// Stopped resets the seek bar and shows play; the title is cleared unless
						// it already shows the no_track text.
						case Stopped:
							Audio93504.this.resetSeekBar();
							Audio93504.this.updatePlayPauseButtons(false);
							Audio93504.this.stopBlinking();
							if ( Audio93504.this.statusText != null && !Audio93504.this.statusText.equals(Audio93504.this.getString(R.string.no_track))) {
								Audio93504.this.setTrackTitle("");
							}
							break;
						// Playing goes through updateSeekBar, which also restarts the
						// once-a-second updater.
						case Playing:
							Audio93504.this.updateSeekBar();
							Audio93504.this.updatePlayPauseButtons(true);
							Audio93504.this.stopBlinking();
							break;
						// Paused leaves the seek bar in place and blinks the time.
						case Paused:
							Audio93504.this.updatePlayPauseButtons(false);
							Audio93504.this.startBlinking();
							break;
						default:
							break;
					}
					// The list redraws after any state change so rows show the new playing or
					// paused marker.
					RecyclerView.Adapter adapter = Audio93504.this.recyclerView.getAdapter();
					if ( adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ( "com.callevio.abdolhamidkechkkhotabsawti.broadcast.POSITION_CHANGED".equals(action)) {
					// The position extra defaults to 0 when missing.
					if ( Audio93504.this.seekBar != null) {
						int seekPosition = intent.getIntExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.SEEK_POSITION", 0);
						Audio93504.this.seekBar.setProgress(seekPosition);
						Audio93504.this.setCurrentTimeText(TimeFormat.format(seekPosition));
					}
				}
				else if ( "com.callevio.abdolhamidkechkkhotabsawti.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.NOW_PLAYING_TEXT");
					// An empty text becomes no_track; while the service is stopped, any other text
					// blanks the title unless it already reads no_track.
					if ( nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = Audio93504.this.getString(R.string.no_track);
					}
					else if ( Audio93504.this.audioService != null && Audio93504.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio93504.this.statusText != null && !Audio93504.this.statusText.equals(Audio93504.this.getString(R.string.no_track))) {
						nowPlayingText = "";
					}
					Audio93504.this.setTrackTitle(nowPlayingText);
				}
				else if ( !"com.callevio.abdolhamidkechkkhotabsawti.broadcast.TRACK_CHANGED".equals(action)
						&& "com.callevio.abdolhamidkechkkhotabsawti.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ERROR_MESSAGE");
					if ( errorMessage != null) {
						Audio93504.this.setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's records with the playlist off the UI thread, and reports
	 * whether any record changed so the list can redraw.
	 */
	final class CacheCheckTask extends AsyncTask {
		/**
		 * Must be assigned before execute; the background work reads the playlist and services
		 * only through it.
		 */
		Audio93504 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			// With no playlist or no cache service, nothing is checked and the result is false.
			if ( activity.playlist != null && activity.cacheService != null) {
				boolean cachingEnabled = CachePreferences.isCachingEnabled();
				boolean queueDownloads = CachePreferences.isQueueDownloadsEnabled();
				if ( activity.audioService != null) {
					boolean audioServicePlaylistSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem playingAudioItem;
					// On another playlist, an empty item stands in for the playing track in the
					// isSameTrack comparisons below.
					if ( audioServicePlaylistSame ) {
						playingAudioItem = activity.audioService.getCurrentItem();
					}
					else {
						playingAudioItem = AudioItem.empty();
					}
					int itemCount = activity.playlist.size();
					changed = false;
					// Each pass checks isCancelled, so a cancel in onStop ends the loop early.
					for ( int currentItemIndex = 0; currentItemIndex < itemCount && !this.isCancelled(); ++currentItemIndex ) {
						AudioItem item = activity.playlist.getItem(currentItemIndex);
						if ( item != null ) {
							String uri = item.uri;
							boolean currentAudioItem = item.isSameTrack(playingAudioItem);
							if ( activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// drop the cached flag when caching is off or the cached file is gone
								if ( cacheItem.cached && !(cachingEnabled && activity.cacheFileExists(uri))) {
									activity.cacheService.setFlag(uri, false);
									changed = true;
								}
								CacheItem.CacheState cacheState = cacheItem.state;
								// With queueing enabled, queued entries are sent to download
								// again, but only for cacheable non-live items.
								if ( queueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
									if ( item.isCacheable() && !item.sourceType.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ( (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!audioServicePlaylistSame || !currentAudioItem)) {
									// A PLAYING or STREAMING state left on an item that is not the
									// current track is reset to STOPPED.
									activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's state is written after the reset above, so it
							// ends as STREAMING, PLAYING or PAUSED according to the service; in
							// any other service state it is left as it was.
							if ( audioServicePlaylistSame && currentAudioItem) {
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if ( activity.audioService.isPaused() ){
									activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without a player service only the cached flags are checked.
					int itemCount = activity.playlist.size();
					changed = false;
					for ( int currentItemIndex = 0; currentItemIndex < itemCount && !this.isCancelled(); ++currentItemIndex ) {
						AudioItem item = activity.playlist.getItem(currentItemIndex);
						if ( item != null ) {
							String uri = item.uri;
							if ( activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached && !(cachingEnabled && activity.cacheFileExists(uri))) {
								activity.cacheService.setFlag(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			// Boxed because this raw AsyncTask returns Object.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {

		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			// The list redraws only for an uncancelled run that changed something and while a list
			// exists.
			if ( !this.isCancelled() && changed != false && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
