package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.callevio.abdolhamidkechkkhotabsawti.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * Downloads audio files and stores download status information
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	/**
	 * Name of the file the current store was loaded from. Empty until the first load completes.
	 */
	private String cacheFile = "";
	/**
	 * File to load once the current save finishes. An empty string means no switch is waiting.
	 */
	private String pendingFile = "";
	/**
	 * Kept in step with savingFile, which is non-empty only while a save result is awaited.
	 */
	private boolean saving;
	private String savingFile;
	private boolean loading;
	private String loadingFile;

	private AudioCacheStore.StatusListener statusListener;
	
	private FileDownloaderReceiver downloaderReceiver;
	public class FileDownloaderReceiver extends BroadcastReceiver {
		public FileDownloaderReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			final String actionStr = intent.getAction();
			if ("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.DOWNLOADING".equals(actionStr)) {
				// File started downloading. Change download status flag.
				final String fromUri = intent
						.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& store.contains(fromUri)) {
					final String toPath = intent
							.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TO_PATH");
					store.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.DOWNLOADED".equals(actionStr)) {
				// File downloaded. Change download status flag.
				final String fromUri = intent
						.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI");
				// Only URIs already present in the store are updated; broadcasts for unknown URIs
				// are ignored.
				if (fromUri != null && fromUri.length() > 0
						&& store.contains(fromUri)) {
					final String toPath = intent
							.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TO_PATH");
					// The flag is set before the status, so a listener reacting to DOWNLOADED
					// already sees the item flagged.
					store.setFlag(fromUri, true);
					store.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					final boolean autoPlay = intent
							.getBooleanExtra(
									"com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", false);
					broadcastDownloaded(fromUri, toPath, autoPlay);
				}
			} else if ("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.CANCELLED"
					.equals(actionStr)) {
				// Download cancelled. Change download status flag.
				final String fromUri = intent
						.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& store.contains(fromUri)) {
					store.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
				}
			} else if ("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.ERROR".equals(actionStr)) {
				final String fromUri = intent
						.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& store.contains(fromUri)) {
					store.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
					final String errorMessage = intent
							.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ERROR_MESSAGE");
					// An empty message is treated like a missing one and sent as an unknown error.
					if (errorMessage != null && errorMessage.length() > 0) {
						broadcastError(errorMessage);
					} else {
						broadcastError();
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Listens to SAVE_CACHE intent result broadcasts.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		public AudioCacheSaverReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			final String actionStr = intent.getAction();
			if ("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheSaver.broadcast.SAVED".equals(actionStr)) {
				// Cache saved. Load the pending cache file, if any.
				final String filename = intent
						.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME");
				// Only the result for the save this service started is handled. Results naming any
				// other file are ignored, so a late broadcast cannot clear a newer save.
				if (filename != null
						&& filename.equals(savingFile)) {
					broadcastSaved(filename);
					saving = false;
					savingFile = "";
					// The pending load runs whether the save succeeded, was cancelled or failed,
					// so a switch of cache file is never left waiting on the outcome of a save.
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheSaver.broadcast.CANCELLED"
					.equals(actionStr)) {
				// Saving cancelled. Load the pending cache file, if any.
				final String filename = intent
						.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME");
				if (filename != null
						&& filename.equals(savingFile)) {
					broadcastCancelled(filename);
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheSaver.broadcast.ERROR"
					.equals(actionStr)) {
				final String filename = intent
						.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME");
				if (filename != null
						&& filename.equals(savingFile)) {
					broadcastError();
					saving = false;
					savingFile = "";
					if (pendingFile != null && pendingFile.length() > 0) {
						loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}
	
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Listens to LOAD_CACHE intent result broadcasts.
	 */
	public class AudioCacheLoaderReceiver extends
			BroadcastReceiver {
		public AudioCacheLoaderReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			final String actionStr = intent.getAction();
			if ("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheLoader.broadcast.LOADED".equals(actionStr)) {
				// Cache loaded. Replace the current store with it.
				final String filename = intent
						.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME");
				// A result is accepted only for the file currently being loaded. Results for an
				// earlier or unknown file are dropped.
				if (filename != null
						&& filename.equals(loadingFile)) {
					cacheFile = filename;
					// The whole store is replaced by the loaded map, and the previous store's
					// items are discarded. The extra must hold an AudioCacheMap, or the cast
					// throws.
					store = (AudioCacheMap) intent.getParcelableExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUDIO_CACHE");
					if (filename.equals(pendingFile)) {
						pendingFile = "";
					}
					// The listener is set on the new store so its status changes keep being
					// broadcast and forwarded to statusListener, as onCreate does for the first
					// store.
					store.setStatusListener(new AudioCacheStore.StatusListener(){
						@Override
						public void onStatusChanged(String id, CacheStatus status) {
							broadcastStatus(id, status);
							// Pass event to status listener
							if (statusListener != null) {
								statusListener.onStatusChanged(id, status);
							}
						}
					
					});
					broadcastLoaded(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheLoader.broadcast.CANCELLED"
					.equals(actionStr)) {
				// Loading cancelled.
				final String filename = intent
						.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME");
				if (filename != null
						&& filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFile = "";
				}
			} else if ("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheLoader.broadcast.ERROR"
					.equals(actionStr)) {
				final String filename = intent
						.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME");
				if (filename != null
						&& filename.equals(loadingFile)) {
					broadcastError();
					loading = false;
					loadingFile = "";
				}
			}
		}
	}
	private void saveCache(String filename) {
		if (filename != null && filename.length() > 0
				&& store != null) {
			// A second save of a file that is already being saved is skipped until its result
			// arrives.
			if (filename.equals(savingFile)) {
				return;
			}
			// Save cache through the saver service
			final Intent saverIntent = new Intent(AudioCacheService.this,
					AudioCacheSaver.class);
			// The store is sent as an AudioCacheMap, so it must be one; any other AudioCacheStore
			// throws ClassCastException here.
			saverIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUDIO_CACHE",
					(AudioCacheMap) store);
			saverIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME",
					filename);
			saving = true;
			savingFile = filename;
			startService(saverIntent);
		}
	}

	final void loadCache(String filename) {
		if (filename != null && filename.length() > 0
				&& store != null) {
			// A second load of a file that is already loading is skipped. The store must be
			// non-null even though loading replaces it.
			if (filename.equals(loadingFile)) {
				return;
			}

			final Intent loaderIntent = new Intent(AudioCacheService.this,
					AudioCacheLoader.class);
			loaderIntent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME",
					filename);
			loading = true;
			loadingFile = filename;
			startService(loaderIntent);
			// Once the load has been started, the file no longer waits in pendingFile.
			if (filename.equals(pendingFile)) {
				pendingFile = "";
			}
		}
	}

	/**
	 * Sets the cache file name and loads the contents
	 * 
	 * @param filename
	 *            - the cache file name
	 */
	public final void setCacheFile(String filename) {
		// filename must not be null. An empty name is ignored. With no current cache file, the new
		// one is loaded at once. Otherwise the current store is saved first and the new name waits
		// in pendingFile until the saver reports back. The same name as the current file cancels
		// any pending switch.
		if (filename.length() > 0) {
			if (cacheFile == null || cacheFile.length() == 0) {
				loadCache(filename);
			} else {
				if (!filename.equals(cacheFile)) {
					pendingFile = filename;
					saveCache(cacheFile);
				} else {
					pendingFile = "";
				}
			}
		}
	}

	/**
	 * Replaced by each completed load, and set to null in onDestroy.
	 */
	private AudioCacheStore store = new AudioCacheMap();

	@Override
	public String getDirectory() {
		// store is null only after onDestroy; each delegate then returns a neutral default instead
		// of throwing.
		if (store != null) {
			return store.getDirectory();
		}
		return "";
	}

	@Override
	public void setFlag(String fromUri, boolean cached) {
		if (store != null) {
			store.setFlag(fromUri, cached);
		}
	}

	@Override
	public String getFileName(String fromUri) {
		if (store != null) {
			return store.getFileName(fromUri);
		}
		return "";
	}

	@Override
	public String getTempPath(String fromUri) {
		if (store != null) {
			return store.getTempPath(fromUri);
		}
		return "";
	}

	@Override
	public void setPath(String fromUri, String path) {
		if (store != null) {
			store.setPath(fromUri, path);
		}
	}

	@Override
	public void setStatus(String fromUri, int progress,
			CacheStatus cacheStatus) {
		if (store != null) {
			store.setStatus(fromUri, progress, cacheStatus);
		}
	}

	@Override
	public void setStatus(String fromUri, CacheStatus cacheStatus) {
		if (store != null) {
			store.setStatus(fromUri, cacheStatus);
		}
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		if (store != null) {
			store.setProgress(fromUri, progress);
		}
	}

	@Override
	public boolean contains(String fromUri) {
		if (store != null) {
			return store.contains(fromUri);
		}
		return false;
	}

	@Override
	public boolean isCached(String fromUri) {
		if (store != null) {
			return store.isCached(fromUri);
		}
		return false;
	}

	@Override
	public CacheItem getItem(String fromUri) {
		if (store != null) {
			return store.getItem(fromUri);
		}
		return CacheItem.empty();
	}

	@Override
	public CacheStatus getStatus(String fromUri) {
		if (store != null) {
			return store.getStatus(fromUri);
		}
		return CacheStatus.NONE;
	}

	@Override
	public String getPath(String fromUri) {
		if (store != null) {
			return store.getPath(fromUri);
		}
		return "";
	}

	@Override
	public void setState(String fromUri, CacheItem.CacheState state) {
		if (store != null) {
			store.setState(fromUri, state);
		}
	}

	@Override
	public void setPlaybackPosition(String fromUri, int positionMs) {
		if (store != null) {
			store.setPlaybackPosition(fromUri, positionMs);
		}
	}

	@Override
	public void setStatusListener(
			AudioCacheStore.StatusListener listener) {
		statusListener = listener;
	}

	private final Handler handler = new Handler();

	/**
	 * Queues a download request for the given URI. If a file with the same URI
	 * has already been downloaded, a new download will not be queued unless
	 * overwrite is set to true.
	 * 
	 * @param fromUri
	 *            - The web address of the file to download.
	 * @param overwrite
	 *            - Overwrites existing file if true.
	 * @param autoPlay
	 *            - Set to true if the activity that initiated this download is
	 *            waiting to automatically play the remote audio file when the
	 *            download succeeds.
	 * @return True if the file is already cached or a download request was
	 *         queued. False if arguments are invalid or storage is not
	 *         available.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoPlay) {
		boolean isQueued = false;
		if (store != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite) {
				// A cached entry whose file is gone from storage falls through and is downloaded
				// again.
				if (store.isCached(fromUri)) {
					// File has already been cached, but... 
					// The CacheItem has file path
					String path = store.getPath(fromUri);

					// See if the file still exists in the file storage.
					File cachedFile = new File(path);
					if (cachedFile.exists()) {
						// File exists, and will not be downloaded again.
						store.setStatus(fromUri, CacheStatus.READY);
						broadcastAlreadyInCache(fromUri, path, autoPlay);
						return true;
					}
				}
			}

			// When storage is not writable the status stays unchanged and false is returned.
			if (StorageUtils.isStorageWritable()) {
				// Mark the download request as queued
				store.setStatus(fromUri, CacheStatus.QUEUED);

				// Ensure that the directory exists
				File cacheDir = new File(store.getDirectory());
				// The result of mkdirs is not checked; a directory that already exists is fine.
				cacheDir.mkdirs();
				final String tempPath = store.getTempPath(fromUri);
				// The download target is the temp path, and TO_PATH below reads it back from the
				// store.
				store.setPath(fromUri, tempPath);

				// Pass download request to download service
				Intent intent = new Intent(AudioCacheService.this,
						FileDownloader.class);
				intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", fromUri);
				intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TO_PATH",
						store.getPath(fromUri));
				intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ACCEPT_HEADER",
						"audio/*");
				intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY",
						autoPlay);
				// The downloader is always told not to overwrite, whatever the caller passed. The
				// overwrite argument only decides whether the cache check above is skipped.
				intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.OVERWRITE", false);

				// The audio file being downloaded cannot have certain mime types
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				intent.putStringArrayListExtra(
						"com.callevio.abdolhamidkechkkhotabsawti.extra.UNACCEPTABLE_MIME_TYPES",
						unacceptableMimeTypes);

				startService(intent);
				isQueued = true;
			}
		}
		return isQueued;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Cancels an existing queued download.
	 * 
	 * @param fromUri
	 *            - The web address that was being downloaded.
	 */
	public void cancelDownload(String fromUri) {
		if (store != null && fromUri != null
				&& fromUri.length() > 0) {
			CacheItem.CacheStatus status = store.getStatus(fromUri);
			// Only a download in DOWNLOADING state is sent a CANCEL action. QUEUED and every other
			// status make this a no-op.
			if (status == CacheItem.CacheStatus.QUEUED) {
				// Queued downloads are left as they are.
			} else if (status == CacheItem.CacheStatus.DOWNLOADING) {
				// Already started downloading.
				final Intent intent = new Intent(
						"com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", fromUri);
				startService(intent);
			}
		}
	}

	/**
	 * Deletes the given cached file
	 * 
	 * @param fromUri
	 *            - The web address and key of the cached file.
	 * @return True if storage is available and the file is cached. Otherwise
	 *         false.
	 */
	public boolean deleteCachedFile(final String fromUri) {
		boolean isScheduled = false;
		if (store != null && fromUri != null
				&& fromUri.length() > 0) {
			if (StorageUtils.isStorageWritable()) {
				if (store.isCached(fromUri)) {
					// true means the item was marked cached. The actual outcome arrives later as
					// DELETED or ERROR, or not at all when the path is empty.
					isScheduled = true;
					final String path = store.getPath(fromUri);
					if (path != null && path.length() > 0) {
						// See if the file still exists in the file storage.
						File cachedFile = new File(path);
						if (cachedFile.exists()) {
							// The file is deleted in DeleteFileTask, and the store is updated only
							// in its callback once the result is known, through this service's
							// methods, which skip the store once onDestroy has dropped it.
							new DeleteFileTask(new DeleteFileTask.DeleteListener() {
								@Override
								public void onResult(boolean fileDeleted) {
									if (fileDeleted) {
										setFlag(fromUri, false);
										setStatus(fromUri, CacheItem.CacheStatus.READY);
										broadcastDeleted(fromUri, path);
									} else {
										broadcastUnableToDelete(fromUri, path);
									}
								}
							}).execute(path);
						} else {
							// Internal cache db has old file meta data.
							// Synchronize cache db with its real meta data.
							store.setFlag(fromUri, false);
							// The file is already gone, so the entry is reset at once and no
							// broadcast is sent.
							store.setStatus(fromUri, CacheItem.CacheStatus.READY);
						}
					}
				}
			}
		}
		return isScheduled;
	}

	/**
	 * Notifies application that the service started downloading a file.
	 * 
	 * @param fromUri
	 *            - The web address that started downloading.
	 * @param toPath
	 *            - The file path that the downloaded file will be saved to.
	 */
	void broadcastDownloading(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", fromUri);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * A deletion by this service succeeded.
	 * 
	 * @param fromUri
	 *            - The web address and key of the deleted file.
	 * @param toPath
	 *            - The file path that the downloaded file was saved to.
	 */
	void broadcastDeleted(String fromUri, String toPath) {
		final Intent intent = new Intent();
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", fromUri);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TO_PATH", toPath);
		sendBroadcast(intent);
	}

	/**
	 * A deletion by this service failed
	 * 
	 * @param fromUri
	 *            - the web address and key of the file that failed to delete.
	 * @param toPath
	 *            - The file path that the downloaded file was saved to.
	 */
	void broadcastUnableToDelete(String fromUri, String toPath) {
		final Intent intent = new Intent();
		final String errorMessage = getString(
				R.string.unable_to_delete_file,
				toPath);
		// The failure goes out as the ERROR action, with the message in ERROR_MESSAGE and the URI
		// in FILE.
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	/**
	 * Notifies application that the requested file is already in the cache.
	 * 
	 * @param fromUri
	 *            - The web address of the cached file.
	 * @param toPath
	 *            - The file path that the cached file was saved to.
	 * @param autoPlay
	 *            Set to true if the activity that initiated this download is
	 *            waiting to automatically play the remote audio file when the
	 *            download succeeds.
	 */
	void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", fromUri);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TO_PATH", toPath);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	/**
	 * Notifies application that the service finished downloading a file.
	 * 
	 * @param fromUri
	 *            - The web address that was downloaded.
	 * @param toPath
	 *            - The file path that the downloaded file was saved to.
	 * @param autoPlay
	 *            Set to true if the activity that initiated this download is
	 *            waiting to automatically play the remote audio file when the
	 *            download succeeds.
	 */
	void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		final Intent intent = new Intent();
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI", fromUri);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.TO_PATH", toPath);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", autoPlay);
		sendBroadcast(intent);
	}

	/**
	 * Notifies application that the service finished saving a cache file.
	 * 
	 * @param filename
	 *            - The filename used to save the cache.
	 */
	void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Notifies application that the service was cancelled.
	 * 
	 * @param filename
	 *            - The filename
	 */
	void broadcastCancelled(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Notifies application of a known error
	 * 
	 * @param errorMessage
	 *            - Error message
	 */
	void broadcastError(String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.ERROR_MESSAGE", errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * Notifies application of an unknown error
	 */
	void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// An unknown error is marked by an empty FILE extra.
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILE", "");
		sendBroadcast(intent);
	}

	/**
	 * Notifies application that the cache finished loading
	 * 
	 * @param filename
	 *            - The file loaded
	 */
	void broadcastLoaded(String filename) {
		final Intent intent = new Intent();
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

	/**
	 * Notifies application that the status of a cache item changed.
	 * 
	 * @param fromUri
	 *            - The web address under consideration
	 * @param status
	 *            - The current status
	 */
	void broadcastStatus(String fromUri, CacheStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is sent as its enum name, so receivers must map it back with
		// CacheStatus.valueOf.
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.STATUS", status.name());
		intent.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILE", fromUri);
		sendBroadcast(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, not onBind, when clients bind again after
		// all have unbound.
		return true;
	}

	@Override
	public void onCreate() {
		// The store is rebuilt when it is null or the shared EMPTY map, so status changes are
		// never set on the shared instance.
		if (store == null || store == AudioCacheMap.EMPTY) {
			store = new AudioCacheMap();
		}
		store.setStatusListener(new AudioCacheStore.StatusListener() {
			@Override
			public void onStatusChanged(String id, CacheStatus status) {
				broadcastStatus(id, status);
				// Pass event to status listener
				if (statusListener != null) {
					statusListener.onStatusChanged(id, status);
				}
			}
		});
		// Each receiver is registered at most once. The null checks keep a repeated onCreate from
		// registering twice.
		if (downloaderReceiver == null) {
			IntentFilter fileDownloaderFilter = new IntentFilter(
					"com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.DOWNLOADED");
			fileDownloaderFilter
					.addAction("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.DOWNLOADING");
			fileDownloaderFilter
					.addAction("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.CANCELLED");
			fileDownloaderFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.FileDownloader.broadcast.ERROR");
			fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				registerLocalReceiver(downloaderReceiver, fileDownloaderFilter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter(
					"com.callevio.abdolhamidkechkkhotabsawti.AudioCacheSaver.broadcast.SAVED");
			saverFilter
					.addAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerLocalReceiver(saverReceiver, saverFilter);
				// No save or load can be in progress before the result receiver exists, so the
				// tracking state starts clear.
				saving = false;
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter(
					"com.callevio.abdolhamidkechkkhotabsawti.AudioCacheLoader.broadcast.LOADED");
			loaderFilter
					.addAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerLocalReceiver(loaderReceiver, loaderFilter);
				loading = false;
				loadingFile = "";
			}
		}
	}

	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of these receivers. The flag
		// exists from API 33, and older versions use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		// The receivers are already unregistered, so the result of this final save is never
		// handled here. saveCache does nothing when cacheFile is empty. It must run before store
		// is nulled below, because it needs the store.
		saveCache(cacheFile);
		if (store != null) {
			store.setStatusListener(null);
		}
		// After this, every delegating method returns its fallback value and download, cancel and
		// delete do nothing.
		store = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intent contains instructions (data) that may or must be executed by
		// this Service
		final String action = intent.getAction();
		// START only ensures the service is created; onCreate does the setup.
		if (action.equals("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.START")) {
		} else if (action.equals("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				// A missing or empty FILENAME falls back to the default cache file, for both
				// saving and loading.
				filename = "com.callevio.abdolhamidkechkkhotabsawti_cache.dat";
			}
			saveCache(filename);
		} else if (action.equals("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = "com.callevio.abdolhamidkechkkhotabsawti_cache.dat";
			}
			loadCache(filename);
		} else if (action.equals("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.SET_ITEM")) {
			
		} else if (action.equals("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DOWNLOAD")) {
			// Requested to download file
			final String fromUri = intent
					.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra(
					"com.callevio.abdolhamidkechkkhotabsawti.extra.OVERWRITE", false);
			final boolean autoPlay = intent.getBooleanExtra(
					"com.callevio.abdolhamidkechkkhotabsawti.extra.AUTOPLAY", false);
			download(fromUri, overwrite, autoPlay);
		} else if (action.equals("com.callevio.abdolhamidkechkkhotabsawti.AudioCache.action.DELETE")) {
			final String fromUri = intent
					.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// The service is not recreated by the system after being killed unless a new start request
		// arrives.
		return START_NOT_STICKY;
	}
}
