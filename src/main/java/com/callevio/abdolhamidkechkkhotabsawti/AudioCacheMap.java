/*
 * Keeps one CacheItem per uri in a LinkedHashMap, so items(), the parcel and the saved file all
 * follow insertion order. Every setter goes through record, which adds a blank record on first
 * use, so writing any field of an unknown uri adds that uri. The getters instead fall back to
 * defaults and add nothing. Every method that touches the map is synchronized on the instance.
 * Only setStatus notifies the listener, and the listener is never parcelled.
 */
package com.callevio.abdolhamidkechkkhotabsawti;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * In-memory cache store keyed by uri; parcelled between AudioCacheService and its loader and saver.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
	/**
	 * A single shared instance: a setter called on it adds records that every holder of EMPTY
	 * sees.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Takes no lock itself; every caller is a synchronized setter that already holds the instance
	 * lock.
	 */
	private CacheItem record(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			item.uri = fromUri;
			items.put(fromUri, item);
		}
		return item;
	}

	/**
	 * @return a copy of the records, in insertion order
	 */
	synchronized List<CacheItem> items() {
		return new ArrayList<CacheItem>(items.values());
	}

	@Override
	public String getDirectory() {
		return Environment.getExternalStorageDirectory()
				+ "/Android/data/com.callevio.abdolhamidkechkkhotabsawti/files/AudioCache";
	}

	@Override
	public synchronized void setFlag(String fromUri, boolean cached) {
		record(fromUri).cached = cached;
	}

	@Override
	public String getFileName(String fromUri) {
		// Example: for a uri ending in b.mp3, the extension is .mp3 and the name is
		// Integer.toHexString of the uri's hashCode plus .mp3. A negative hash prints as eight hex
		// digits with no minus sign. No segment, or no dot in it, gives no extension.
		final String segment = Uri.parse(fromUri).getLastPathSegment();
		final int dot = segment == null ? -1 : segment.lastIndexOf('.');
		final String extension = dot < 0 ? "" : segment.substring(dot);
		return Integer.toHexString(fromUri.hashCode()) + extension;
	}

	@Override
	public String getTempPath(String fromUri) {
		return getDirectory() + "/" + getFileName(fromUri);
	}

	@Override
	public synchronized void setPath(String fromUri, String path) {
		record(fromUri).path = path;
	}

	@Override
	public synchronized void setStatus(String fromUri, int progress, CacheItem.CacheStatus status) {
		// Progress is stored before the status, so a listener that reads the record already sees
		// the new progress.
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	@Override
	public synchronized void setStatus(String fromUri, CacheItem.CacheStatus status) {
		final CacheItem item = record(fromUri);
		// Setting the same status again is silent, and the listener runs while this instance's
		// lock is held.
		if (item.status != status) {
			item.status = status;
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	}

	@Override
	public synchronized void setProgress(String fromUri, int progress) {
		record(fromUri).progress = progress;
	}

	@Override
	public synchronized void setState(String fromUri, CacheItem.CacheState state) {
		record(fromUri).state = state;
	}

	@Override
	public synchronized void setPlaybackPosition(String fromUri, int positionMs) {
		record(fromUri).position = positionMs;
	}

	@Override
	public synchronized boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public synchronized boolean isCached(String fromUri) {
		final CacheItem item = items.get(fromUri);
		return item != null && item.cached;
	}

	@Override
	public synchronized CacheItem getItem(String fromUri) {
		final CacheItem item = items.get(fromUri);
		// An unknown uri gets CacheItem.empty() instead of null and is not added to the map.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public synchronized CacheItem.CacheStatus getStatus(String fromUri) {
		final CacheItem item = items.get(fromUri);
		return item != null ? item.status : CacheItem.CacheStatus.NONE;
	}

	@Override
	public synchronized String getPath(String fromUri) {
		final CacheItem item = items.get(fromUri);
		return item != null ? item.path : "";
	}

	@Override
	public synchronized void setStatusListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel dest, int flags) {
		// Layout: the count, then for each record its uri, path, status name, cached as 1 or 0,
		// progress, state name and position. CREATOR reads them back in the same order.
		dest.writeInt(items.size());
		for (CacheItem item : items.values()) {
			dest.writeString(item.uri);
			dest.writeString(item.path);
			dest.writeString(item.status.name());
			dest.writeInt(item.cached ? 1 : 0);
			dest.writeInt(item.progress);
			dest.writeString(item.state.name());
			dest.writeInt(item.position);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel source) {
			// The rebuilt map has no listener, and records are put directly rather than through
			// the setters.
			final AudioCacheMap map = new AudioCacheMap();
			final int count = source.readInt();
			for (int i = 0; i < count; i++) {
				final CacheItem item = new CacheItem();
				item.uri = source.readString();
				item.path = source.readString();
				item.status = CacheItem.CacheStatus.valueOf(source.readString());
				item.cached = source.readInt() != 0;
				item.progress = source.readInt();
				item.state = CacheItem.CacheState.valueOf(source.readString());
				item.position = source.readInt();
				map.items.put(item.uri, item);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
