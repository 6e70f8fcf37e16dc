/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.widget.Toast;

final class TrackInfoErrorRunnable
implements Runnable {

	final Audio93505 activity;

	TrackInfoErrorRunnable(final Audio93505 activity) {

		this.activity = activity;
	}

	@Override
	public final void run() {

		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
