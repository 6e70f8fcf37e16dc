package com.callevio.abdolhamidkechkkhotabsawti;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads the SHOUTcast v1 status page (/7.html) of a stream's server: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and song title.
 */
public class ShoutcastTrackInfoTask extends TrackInfoTask<String> {

	/** Result callback of the older track-info classes; this task does not use it. */
	public interface LoadCallback {
		void onLoaded(LoadResult result);

		void onError(String url, int code);
	}

	public ShoutcastTrackInfoTask(final TrackInfoTaskCompleteListener listener) {
		super(listener);
	}

	@Override
	protected LoadResult doInBackground(final String... streamUris) {
		try {
			final URL stream = new URL(streamUris[0]);
			final URLConnection connection = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Other user agents get the audio stream instead of the status page.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			final StringBuilder page = new StringBuilder();
			try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
				final char[] buffer = new char[1024];
				for (int count; (count = reader.read(buffer)) != -1; ) {
					page.append(buffer, 0, count);
				}
			}
			// The song title is last and may itself contain commas.
			final String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
			if (fields.length < 7) {
				return LoadResult.empty();
			}
			final LoadResult result = new LoadResult();
			result.currentListeners = parseInt(fields[0]);
			result.streamStatus = parseInt(fields[1]);
			result.peakListeners = parseInt(fields[2]);
			result.maxListeners = parseInt(fields[3]);
			result.uniqueListeners = parseInt(fields[4]);
			result.bitrate = parseInt(fields[5]);
			result.songTitle = fields[6].trim();
			return result;
		}
		catch (IOException e) {
			return LoadResult.empty();
		}
	}

	/** The field as an int, 0 when it does not parse. */
	private static int parseInt(final String field) {
		try {
			return Integer.parseInt(field.trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}
}
