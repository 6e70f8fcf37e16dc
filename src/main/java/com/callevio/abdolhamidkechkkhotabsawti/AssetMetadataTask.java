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
		}
		catch (RuntimeException e) {
			// readTitle finds nothing in a retriever without a source.
		}
		finally {
			try {
				descriptor.close();
			}
			catch (IOException ignored) {
			}
		}
		return readTitle(retriever);
	}
}
