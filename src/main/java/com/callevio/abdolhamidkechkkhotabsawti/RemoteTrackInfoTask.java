package com.callevio.abdolhamidkechkkhotabsawti;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title tag of a track at a web URL. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

	public RemoteTrackInfoTask(final TrackInfoTaskCompleteListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(final String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(uris[0], new HashMap<String, String>());
		}
		catch (RuntimeException e) {
			// readTitle finds nothing in a retriever without a source.
		}
		return readTitle(retriever);
	}
}
