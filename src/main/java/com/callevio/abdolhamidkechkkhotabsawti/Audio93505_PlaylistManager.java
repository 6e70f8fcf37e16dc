package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Playlist Manager.
 *
 * Loads, expands and saves playlists from within a background service and reports the results by broadcast.
 * The current status is also written to the shared preferences, so it can be read from outside.
 */
public class Audio93505_PlaylistManager extends IntentService {
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the loaded playlist outlives this service instance and can be read through
	 * getCurrentPlaylist() after the service stops.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent, so
	 * it must stay volatile.
	 */
	private volatile boolean cancelled;

	public Audio93505_PlaylistManager() {
		// Used to name the worker thread, important only for debugging.
		super("Audio93505_PlaylistManager");
	}

	/**
	 * Get the current Loaded Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Read a Playlist. If the stored Playlist is older than maxAgeMsecs, the status is set to stale and null is returned.
	 *
	 * @param fileName
	 *            name of the file to load
	 * @param maxAgeMsecs
	 *            maximum age in milliseconds that we'll accept the playlist to be; 0 or less accepts any age.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMsecs) {
		Playlist playlist = null;

		// A new store is created for every load.
		loader = new Playlist.PlaylistStore();

		if (loader != null) {
			try {
				// The time is taken before loading, so the age is measured from when the load
				// started.
				final long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled load returns null and leaves the status unchanged; a failed one
				// without an exception sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed()) {
					final long deltaAge = now - loader.timestampMillis;
					// With the one-day default of 86400000 ms, a file modified 90000000 ms ago is
					// stale. A modification time in the future (negative age) is also stale.
					if (maxAgeMsecs > 0 && (deltaAge < 0 || deltaAge > maxAgeMsecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Read the Playlist Manager's status from a preference (so it can be read from outside).
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is no longer a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Set the current Playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a Playlist to storage
	 *
	 * @param filename
	 *            name of the file to save to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loader = new Playlist.PlaylistStore(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here keeps the error broadcast below for failures only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input and after an IOException from the save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Write the status to preferences so it can be read by others.
		SharedPreferences prefs = getSharedPreferences("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value once this returns. This is acceptable because it runs on the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcast an error on loading | expansion | saving
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the status field, so callers set the status before broadcasting.
		broadcastIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Is it still expanding?
	 */
	static boolean isExpanding(ContextWrapper c) {
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is it still loading or expanding?
	 */
	static boolean isLoadingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Is it still saving or expanding?
	 */
	static boolean isSavingOrExpanding(ContextWrapper c) {
		PlaylistStatus status = readStatus(c);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left unmarked, so stopping the service does not flag it as
		// cancelled.
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isLoading() || this.loader.isSaving()) {
					this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
			}
		}

		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				//
				// Carry out the action and report the result.
				//
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after loading and wins over a successfully loaded
					// playlist.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only when the load succeeds.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Notify unsuccessful-ness.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason set by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expand the currently loaded playlist, if any.
				Playlist expanded = null;
				Playlist playlist = currentPlaylist;
				String createdFrom = null;
				if (playlist != null) {
					// Kept for error broadcasts because currentPlaylist may be replaced by the
					// expanded playlist.
					createdFrom = playlist.id;
					// All four ids must be supplied. The default 0 is not a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME");
					// A missing filename (null) still passes this check, so savePlaylist then
					// reports ERROR_SAVING.
					final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						// Attempt to expand.
						if (playlist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								expander = new Playlist.Builder(playlist.id, playlist.title);
								if (expander != null) {
									final String[] filesArray = resources.getStringArray(filesResId);
									final String[] titlesArray = resources.getStringArray(titlesResId);
									final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
									final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
									expander.type = playlist.type;
									expander.description = playlist.description;
									expander.source = playlist.source;
									expander.extra = playlist.extra;
									expanded = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								}
							}
						}
					}

					// Cancellation during expansion wins over any built playlist. A cancel seen before
					// expanding was reported above.
					final boolean reported = status == PlaylistStatus.CANCELLED_EXPANDING;
					if (!reported && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, createdFrom);
					} else if (expanded != null) {
						// Successful expansion.
						setStatus(PlaylistStatus.EXPANDED);

						// Notify.
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later SAVE actions save the expanded playlist, not the loaded one.
							currentPlaylist = expanded;
							broadcastIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcastIntent);
						}

						// May need to save.
						if (saveAfterExpansion) {
							// Runs after the EXPANDED broadcast, so the final status becomes SAVED
							// or ERROR_SAVING.
							savePlaylist(expanded, filename);
						}
					} else if (!reported) {
						// Error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, createdFrom);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME"));
			} else if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.callevio.abdolhamidkechkkhotabsawti.Audio93505.PlaylistManager.action.CANCEL".equals(action)) {
				// onStartCommand runs on the main thread, so CANCEL takes effect while the worker
				// is still busy with an earlier intent.
				this.cancelled = true;
				if (loader != null) {
					this.loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				}
				if (expander != null) {
					this.expander.cancel();
				}
				// Requests a stop. onDestroy then cancels any loader or expander still working.
				stopSelf();
			}
		}
		// CANCEL is still queued to the worker thread, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
