package com.callevio.abdolhamidkechkkhotabsawti;

final class ShowTrackInfoRunnable
implements Runnable {

	final Audio93505 audio;
	final AudioItem item;

	ShowTrackInfoRunnable(final Audio93505 audio, final AudioItem item) {

		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {

		audio.removeDialog(3);
		audio.hideRefreshAction();
		audio.refreshAdapter();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
