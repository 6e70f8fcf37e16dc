package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the title tag of an asset track; the descriptor is closed when done. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

	public AssetMetadataTask(final TrackInfoTaskCompleteListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(final AssetFileDescriptor... descriptors) {
		final AssetFileDescriptor descriptor = descriptors[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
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
			try {
				descriptor.close();
			}
			catch (IOException ignored) {
			}
		}
	}
}
