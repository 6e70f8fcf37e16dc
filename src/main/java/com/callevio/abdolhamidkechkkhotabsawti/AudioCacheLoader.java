/*
 * Each request is handled on the IntentService worker thread. It takes a file name from the
 * FILENAME extra, parses that app-private file into a map, and sends exactly one broadcast that
 * echoes the same file name. The action is LOADED, with the map in AUDIO_CACHE, or ERROR when
 * reading or parsing throws, so receivers can match the answer to their request by the file name.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an AudioCacheMap from the JSON file written by AudioCacheSaver and broadcasts it.
 * A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME");
		final Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.FILENAME", filename);
		try {
			// read runs before setAction, so a throw skips both lines, and the catch chooses ERROR
			// without any AUDIO_CACHE extra.
			broadcast.putExtra("com.callevio.abdolhamidkechkkhotabsawti.extra.AUDIO_CACHE", read(filename));
			broadcast.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheLoader.broadcast.LOADED");
		} catch (IOException | JSONException | IllegalArgumentException e) {
			broadcast.setAction("com.callevio.abdolhamidkechkkhotabsawti.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}

	private AudioCacheMap read(String filename) throws IOException, JSONException {
		final AudioCacheMap map = new AudioCacheMap();
		final InputStream in;
		try {
			in = openFileInput(filename);
		} catch (FileNotFoundException e) {
			// A missing file counts as success: the broadcast is LOADED with an empty map.
			return map;
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// A top-level object without an items array yields an empty map, while a record without a
		// uri throws JSONException and fails the whole load.
		final JSONArray items = new JSONObject(bytes.toString("UTF-8")).optJSONArray("items");
		for (int i = 0; items != null && i < items.length(); i++) {
			final JSONObject json = items.getJSONObject(i);
			final String uri = json.getString("uri");
			map.setPath(uri, json.optString("path", ""));
			// Missing fields take defaults: progress 0, status NONE, cached false, state STOPPED
			// and position 0.
			map.setStatus(uri, json.optInt("progress"),
					CacheItem.CacheStatus.valueOf(json.optString("status", "NONE")));
			map.setFlag(uri, json.optBoolean("cached"));
			map.setState(uri, CacheItem.CacheState.valueOf(json.optString("state", "STOPPED")));
			map.setPlaybackPosition(uri, json.optInt("position"));
		}
		return map;
	}
}
