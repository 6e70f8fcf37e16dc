package com.callevio.abdolhamidkechkkhotabsawti;

final class TrackInfoReadyCallback
implements TrackInfoCallback {

	final Audio93505 activity;
	final AudioItem item;

	TrackInfoReadyCallback(final Audio93505 activity, final AudioItem item) {

		this.activity = activity;
		this.item = item;
	}

	/**
	 * Every field is set before updateTrackInfoViews and showDialog(2), so the dialog shows this
	 * item. A null result gives empty artist, album and year.
	 */
	@Override
	public final void onTrackInfo(final TrackInfo result) {

		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.trackInfoTitle = item.title;
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshAdapter();
		activity.showDialog(2);
	}
}
