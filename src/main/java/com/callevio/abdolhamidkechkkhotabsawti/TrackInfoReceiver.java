package com.callevio.abdolhamidkechkkhotabsawti;

final class TrackInfoReceiver implements TrackInfoCallback {
	final Audio93506 outer;



	final AudioItem item;

	TrackInfoReceiver(Audio93506 outer, AudioItem item) {
		this.outer = outer;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 shows the refreshing progress, dialog 2 the track info.
		outer.removeDialog(3);
		outer.hideRefreshProgress();

		// -- Set and show the Track Info.
		outer.trackInfoTitle = item.title;
		// Null info yields empty fields, so values from a previous track are not shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared here.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		// Views are refreshed before dialog 2 opens, so it shows the new values.
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.refreshPlaylistView();
		outer.showDialog(2);
	}
}
