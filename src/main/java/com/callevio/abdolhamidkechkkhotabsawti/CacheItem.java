package com.callevio.abdolhamidkechkkhotabsawti;

/**
 * One record of the audio cache store: download status and playback state of one uri.
 */
public class CacheItem {
	/**
	 * Download status of a cached uri.
	 */
	public enum CacheStatus {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY
	}

	/**
	 * Playback or queue state of a track, written by the activities' sync task.
	 */
	public enum CacheState {
		QUEUED, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public String uri;
	public String path = "";
	public CacheStatus status = CacheStatus.NONE;
	public boolean cached;
	public int progress;
	public CacheState state = CacheState.STOPPED;
	public int position;

	/**
	 * @return a new record with status NONE, not cached
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
