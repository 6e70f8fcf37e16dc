package com.callevio.abdolhamidkechkkhotabsawti;

/** Receives the result of a track-info task on the main thread. */
public interface TrackInfoTaskCompleteListener {
	/** result may be null or LoadResult.empty(). */
	void onTrackInfoLoaded(LoadResult result);
}
