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
		audio.resetTrackInfoState();
		audio.beginTrackInfoDisplay();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoDisplay();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
