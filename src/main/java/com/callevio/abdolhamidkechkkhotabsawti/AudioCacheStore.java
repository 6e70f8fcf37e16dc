/*
 * Contract that AudioCacheMap implements: records are keyed by the source uri, its setters create
 * records on demand, its getters return defaults for unknown uris, and one StatusListener at a
 * time hears status changes.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

/**
 * Per-uri records of downloaded audio files and their playback state.
 */
public interface AudioCacheStore {
	interface StatusListener {
		/**
		 * id is the uri whose record changed, and status is its new value.
		 */
		void onStatusChanged(String id, CacheItem.CacheStatus status);
	}

	String getDirectory();

	void setFlag(String fromUri, boolean cached);

	String getFileName(String fromUri);

	String getTempPath(String fromUri);

	void setPath(String fromUri, String path);

	void setStatus(String fromUri, int progress, CacheItem.CacheStatus status);

	void setStatus(String fromUri, CacheItem.CacheStatus status);

	void setProgress(String fromUri, int progress);

	boolean contains(String fromUri);

	boolean isCached(String fromUri);

	CacheItem getItem(String fromUri);

	CacheItem.CacheStatus getStatus(String fromUri);

	String getPath(String fromUri);

	void setStatusListener(StatusListener listener);

	void setState(String fromUri, CacheItem.CacheState state);

	void setPlaybackPosition(String fromUri, int positionMs);
}
