package com.callevio.abdolhamidkechkkhotabsawti;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {

	final Audio93505 audio;

	TrackInfoErrorRunnable(final Audio93505 audio) {

		this.audio = audio;
	}

	@Override
	public final void run() {

		// Dialog 3 is removed before the toast, so the message is not shown behind it.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
