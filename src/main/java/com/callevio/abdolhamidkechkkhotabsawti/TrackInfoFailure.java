package com.callevio.abdolhamidkechkkhotabsawti;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio93506 outer;

	TrackInfoFailure(Audio93506 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// -- Failure.
		outer.removeDialog(3);

		// Only the progress dialog is removed. No track info dialog is shown.
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
