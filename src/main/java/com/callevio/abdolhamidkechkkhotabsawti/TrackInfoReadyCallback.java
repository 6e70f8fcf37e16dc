package com.callevio.abdolhamidkechkkhotabsawti;

final class TrackInfoReadyCallback
implements TrackInfoCallback {

	final Audio93505 audio;
	final AudioItem item;

	TrackInfoReadyCallback(final Audio93505 audio, final AudioItem item) {

		this.audio = audio;
		this.item = item;
	}

	/**
	 * Every field is set before updateTrackInfoViews and showDialog(2), so the dialog shows this
	 * item. A null result gives empty artist, album and year.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo result) {

		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.trackInfoTitle = item.title;
		if (result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		}
		else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.refreshAdapter();
		audio.showDialog(2);
	}
}
