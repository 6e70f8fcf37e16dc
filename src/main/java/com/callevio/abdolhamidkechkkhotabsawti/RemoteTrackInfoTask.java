package com.callevio.abdolhamidkechkkhotabsawti;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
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
