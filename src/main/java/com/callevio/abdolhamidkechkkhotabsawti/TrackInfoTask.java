package com.callevio.abdolhamidkechkkhotabsawti;

import android.os.AsyncTask;

/**
 * Base of the background tasks that look up track info. The result goes to the listener once;
 * a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, LoadResult> {
	private final TrackInfoTaskCompleteListener listener;

	protected TrackInfoTask(final TrackInfoTaskCompleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(final LoadResult result) {
		listener.onTrackInfoLoaded(result);
	}
}
