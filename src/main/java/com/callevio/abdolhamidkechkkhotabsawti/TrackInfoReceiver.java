/*
 * Shows looked-up track info for one item: it closes the progress indicator, fills the activity's
 * track-info fields, updates their views, refreshes the playlist and opens the track-info dialog.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio93506 activity;



	final AudioItem item;

	TrackInfoReceiver(Audio93506 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 shows the refreshing progress, dialog 2 the track info.
		activity.removeDialog(3);
		activity.hideRefreshProgress();

		// Set and show the Track Info.
		activity.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// rather than kept from a previous track.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshPlaylistView();
		activity.showDialog(2);
	}
}
