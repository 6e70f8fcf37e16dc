package com.callevio.abdolhamidkechkkhotabsawti;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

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

	/**
	 * The title tag of the retriever's data source as a result, else the empty one; the retriever
	 * is released.
	 */
	static LoadResult readTitle(final MediaMetadataRetriever retriever) {
		try {
			final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if (title == null || title.length() == 0) {
				return LoadResult.empty();
			}
			final LoadResult result = new LoadResult();
			result.songTitle = title;
			return result;
		}
		catch (RuntimeException e) {
			return LoadResult.empty();
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException ignored) {
			}
		}
	}
}
