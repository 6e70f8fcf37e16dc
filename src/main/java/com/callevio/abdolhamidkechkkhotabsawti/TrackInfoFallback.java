package com.callevio.abdolhamidkechkkhotabsawti;

/**
 * Shows dialog 2 with only the item's title and description.
 */
final class TrackInfoFallback implements Runnable {
	final Audio93506 outer;


	final AudioItem item;

	TrackInfoFallback(Audio93506 outer, AudioItem item) {
		this.outer = outer;

		this.item = item;
	}

	@Override
	public final void run() {
		// Remove the progress indicator.
		outer.removeDialog(3);
		outer.hideRefreshProgress();
		outer.refreshPlaylistView();

		// -- Fall back to basic info.
		outer.trackInfoTitle = item.title;
		// Cleared so values from a previous track are not shown.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		// Show the track info dialog.
		outer.showDialog(2);
	}
}
