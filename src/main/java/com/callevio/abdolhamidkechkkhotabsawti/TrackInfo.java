package com.callevio.abdolhamidkechkkhotabsawti;

/** Artist, album and year of a track, as the older track-info callbacks read them. */
class TrackInfo {
	String artist, album, year;
}
