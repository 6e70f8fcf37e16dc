/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: loading a playlist
 * file, expanding the current playlist with tracks from resource arrays, and saving it. Each
 * outcome is sent as a broadcast. Every step records a PlaylistStatus in a volatile field and in
 * private shared preferences, so other components can check progress through the static readStatus
 * helpers. A loaded or expanded playlist is held in a static field shared across the package, so
 * expand and save act only on what an earlier load or expand left there. Cancel requests arrive in
 * onStartCommand on the main thread and mark the running loader and expander cancelled; the worker
 * checks these after each step.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;


public class Audio93504_PlaylistManager extends IntentService {

	public static final String ACTION_CANCEL =
			"com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.action.CANCEL";
	public static final String ACTION_LOAD =
			"com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND =
			"com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE =
			"com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.action.SAVE";

	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			"com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			"com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME =
			"com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID =
			"com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			"com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			"com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.callevio.abdolhamidkechkkhotabsawti.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			"com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager.broadcast.ERROR";

	private static final String PREF_STATUS = "STATUS";
	private static final String PREFS_NAME =
			"com.callevio.abdolhamidkechkkhotabsawti.Audio93504.PlaylistManager";

	/**
	 * Static, so it outlives this service instance. It is set only after a successful load or
	 * expand, and read by expand and save.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by the worker thread and read from onStartCommand and onDestroy on the main thread,
	 * hence volatile; a cancel sets its state directly.
	 */
	private volatile Playlist.PlaylistStore loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set by a cancel request and never reset in this class, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value written by setStatus; broadcastError sends it as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio93504_PlaylistManager() {
		super("Audio93504_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, is not found or throws. On cancel
	 * the status stays LOADING; a failure without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, long maxAgeMillis) {

		Playlist pl = null;

		// Stored in the field before loading so a cancel from onStartCommand can reach this load
		// while it runs.
		loader = new Playlist.PlaylistStore();
		if (loader != null) {
			try {
				// The start time is taken before loading, so the age is measured from when the
				// request began.
				long started = System.currentTimeMillis();
				loader.load(
						this,
						playlistFilename);

				if (!loader.isCancelled() && !loader.isFailed()) {

					// Example with the default maximum of 86,400,000 ms: a timestamp 90,000,000 ms
					// before the start gives an age above the maximum, so the status is STALE and
					// null is returned. A negative age, from a timestamp later than the start,
					// also counts as stale. A maxAgeMillis of zero or less turns the age check
					// off.
					long age = started - loader.timestampMillis;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
						setStatus(PlaylistStatus.STALE);
					else {
						pl = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must come before the IOException catch because FileNotFoundException
				// is its subclass; it gives the separate NOT_FOUND status.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	/**
	 * Reads the status persisted by setStatus, possibly from another service instance, and gives
	 * UNKNOWN when none has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {

		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, ContextWrapper.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	static void setCurrentPlaylist(Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is written through a new PlaylistStore, and success is broadcast with
	 * the filename.
	 */
	private void savePlaylist(final Playlist pl, final String playlistFilename) {

		if (pl == null || playlistFilename == null || "".equals(playlistFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(
					playlistFilename,
					null);
		} else {

			setStatus(PlaylistStatus.SAVING);

			// Kept in the loader field so onDestroy can see it; onDestroy leaves it running while
			// the status is SAVING.
			loader = new Playlist.PlaylistStore(pl);
			if (loader == null)
				return;

			try {
				loader.save(
						this, playlistFilename);
				setStatus(PlaylistStatus.SAVED);

				final Intent i = new Intent();
				i.setAction(BROADCAST_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_FILENAME, playlistFilename);
				sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(playlistFilename, null);
			}
		}
	}

	/**
	 * commit writes synchronously. A receiver in this process that calls readStatus after the
	 * broadcast that follows therefore sees the new status.
	 */
	private void setStatus(final PlaylistStatus status) {

		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(
						PREF_STATUS,
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so setStatus must be called before this. The filename and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(
			final String playlistFilename,
			final String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null)
			i.putExtra(EXTRA_FILENAME, playlistFilename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(i);
	}

	static boolean isExpanding(final ContextWrapper cw) {

		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper cw) {

		final PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper cw) {

		final PlaylistStatus s = readStatus(cw);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A load still loading or saving is marked
		// cancelled, and a pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving())
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so isLoadingOrExpanding is
				// true from the moment the request is taken.
				setStatus(PlaylistStatus.LOADING);

				final String playListFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Default maximum age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
				if (playListFilename == null || "".equals(playListFilename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playListFilename, null);
				} else {

					Playlist pl = null;

					pl = loadPlaylist(
							playListFilename,
							maxAge);

					// Checked before the null case because loadPlaylist also returns null when
					// cancelled. In the other order, a cancel would be reported as
					// PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playListFilename, null);
					} else if (pl == null) {
						final Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers can tell the reason from this status: STALE, NOT_FOUND or
						// ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, playListFilename);
						sendBroadcast(i);
					} else {
						if (pl != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is published before the broadcast, so a receiver can
							// read it through getCurrentPlaylist.
							setCurrentPlaylist(pl);
							i.putExtra(EXTRA_FILENAME, playListFilename);
							sendBroadcast(i);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Without a current playlist, ERROR_EXPANDING is broadcast with no filename or id.
				final Playlist pl = currentPlaylist;
				if (pl != null) {

					final String playlistId = pl.id;
					// Each of the four ids is read with getStringArray, so the caller must supply
					// all of them; an absent extra gives 0.
					final int filesResId =
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId =
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId =
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId =
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// Needs the extra set to true and a filename that is not empty. A null
					// filename passes this test and is then rejected by savePlaylist with
					// ERROR_SAVING.
					final boolean saveAfterExpanding =
							("".equals(filename) == false
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
					} else if (pl != null) {
						final Resources res = getResources();
						if (res != null) {

							// Stored in the field so a cancel from onStartCommand or onDestroy can
							// stop this expansion.
							expander = new Playlist.Builder(pl.id, pl.title);

							if (expander != null) {
								final String[] files =
										res.getStringArray(filesResId);
								final String[] titles =
										res.getStringArray(titlesResId);
								final String[] descriptions =
										res.getStringArray(descriptionsResId);
								final String[] trackTypes =
										res.getStringArray(trackTypesResId);

								// The metadata is copied from the current playlist, while the
								// tracks come only from the four resource arrays.
								expander.description = pl.description;
								expander.copyright = pl.copyright;
								expander.author = pl.author;
								expander.language = pl.language;

								expandedPlaylist = expander.addTracks(
										files,
										titles,
										descriptions,
										trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a cancelled expand is never reported as
					// expanded or as an error. A cancel seen before expanding was reported above.
					final boolean reported = status == PlaylistStatus.CANCELLED_EXPANDING;
					if (!reported && expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast so receivers see the expanded
							// playlist.
							setCurrentPlaylist(expandedPlaylist);
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(i);
						}

						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and ends as SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(
									expandedPlaylist,
									filename);
					} else if (!reported) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again on valid input, or ERROR_SAVING on invalid input.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			// The cancel is handled here because onStartCommand runs on the main thread at once,
			// while onHandleIntent would only see this intent after the current work ends.
			// stopSelf then leads to onDestroy, which cancels any running work.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
