/*
 * Runnable that closes the progress dialog and shows a long toast saying the track info could not
 * be fetched.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.widget.Toast;

final class TrackInfoFailure implements Runnable {
	final Audio93506 activity;

	TrackInfoFailure(Audio93506 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);

		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
