package com.callevio.abdolhamidkechkkhotabsawti;

/** Receives a track's artist, album and year; implemented only by the unused older callbacks. */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
