/*
 * Runnable that fills the activity's track-info fields from the item alone, without looked-up
 * details, and then opens the track-info dialog.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

final class TrackInfoFallback implements Runnable {
	final Audio93506 activity;


	final AudioItem item;

	TrackInfoFallback(Audio93506 activity, AudioItem item) {
		this.activity = activity;

		this.item = item;
	}

	@Override
	public final void run() {
		// Remove the progress indicator.
		activity.removeDialog(3);
		activity.hideRefreshProgress();
		activity.refreshPlaylistView();

		// Fall back to basic info.
		activity.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are set to empty strings, so values left from an
		// earlier track are not shown.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		// Show the track info dialog.
		activity.showDialog(2);
	}
}
