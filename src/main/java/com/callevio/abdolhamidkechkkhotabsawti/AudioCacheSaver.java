/*
 * The service takes the map from the AUDIO_CACHE extra and the name from FILENAME, and writes one
 * object whose items array holds a record per entry. openFileOutput in MODE_PRIVATE replaces any
 * earlier contents. The broadcast is SAVED or ERROR and always echoes the file name, and
 * AudioCacheLoader reads the file back with the same keys.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an AudioCacheMap as JSON to an app-private file and broadcasts the outcome.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioCacheMap map = (AudioCacheMap) intent
				.getParcelableExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUDIO_CACHE");
		final String filename = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME");
		String result = "com.callevio.abdolhamidkechkkhotabsawti.AudioCacheSaver.broadcast.SAVED";
		try {
			final JSONArray items = new JSONArray();
			// items() returns a copy made under the map's lock, so changes made to the map during
			// the write do not reach this loop.
			for (CacheItem item : map.items()) {
				final JSONObject json = new JSONObject();
				json.put("uri", item.uri);
				json.put("path", item.path);
				json.put("status", item.status.name());
				json.put("cached", item.cached);
				json.put("progress", item.progress);
				json.put("state", item.state.name());
				json.put("position", item.position);
				items.put(json);
			}
			final String text = new JSONObject().put("items", items).toString();
			// The file is opened only after the whole text is built, so a JSONException leaves the
			// previous file as it was.
			final OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				out.write(text.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (IOException | JSONException e) {
			result = "com.callevio.abdolhamidkechkkhotabsawti.AudioCacheSaver.broadcast.ERROR";
		}
		final Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}
