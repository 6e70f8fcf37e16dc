package com.callevio.abdolhamidkechkkhotabsawti;

/**
 * What a track-info task found: the SHOUTcast stream status figures and the song title.
 * A non-zero streamStatus means the stream is online.
 */
public class LoadResult {
	private static final LoadResult EMPTY = new LoadResult();

	public int streamStatus, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	String songTitle;

	/** The one shared "nothing found" result, recognised by identity. Never changed. */
	static LoadResult empty() {
		return EMPTY;
	}

	/** The song title, "" when none was found. */
	String getSongTitle() {
		return songTitle != null ? songTitle : "";
	}
}
