/*
 * Fills the activity's track-info fields from the item alone, taking its title and description. It
 * clears artist, album, year and Shoutcast text, closes dialog 3, refreshes the list and opens
 * dialog 2.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

final class ShowTrackInfoRunnable
implements Runnable {

	final Audio93505 activity;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio93505 activity, final AudioItem item) {

		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {

		activity.removeDialog(3);
		activity.hideRefreshAction();
		activity.refreshAdapter();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// All fields are set before the views are updated and dialog 2 is shown, so the dialog
		// shows this item.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
