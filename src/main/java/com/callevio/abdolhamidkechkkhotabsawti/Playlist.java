package com.callevio.abdolhamidkechkkhotabsawti;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A list of audio items in row order, with a current row and a play order used when shuffling.
 * The service, the activity and the list adapter share instances.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Why the playlist moves on: a user request, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	private static final Random RANDOM = new Random();

	public String id, title, description, album, author, year, copyright, language, category, type, extra,
			activityClassName, audioFolder;
	public PlaylistSource source;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** Never null. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** Play order: a permutation of the row indexes, followed when shuffling. */
	private int[] order;
	private int currentIndex = -1;

	private Playlist(List<AudioItem> items) {
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
	}

	/**
	 * @return whether any entry of the track types array is a FEED, which must be expanded
	 */
	public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes) {
		for (final String trackType : context.getResources().getStringArray(trackTypesArrayRes))
			if (AudioItem.SourceType.FEED.name().equals(trackType))
				return true;
		return false;
	}

	/** Debug hook; does nothing. */
	public static void logState() {
	}

	public int size() {
		return items.size();
	}

	/** @return the item at the row, null for an invalid index */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** @return the current row, -1 for none */
	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index >= 0 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** @return the item's uri, null for an invalid index */
	public String getItemUri(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameTrack(item))
				return i;
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (uri != null && uri.equals(items.get(i).uri))
				return i;
		return -1;
	}

	/** @return whether the other is the same logical playlist (same id); false for null */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(id, other.id);
	}

	/** @return whether the object is the same playlist holding the same uris in the same rows */
	public boolean contentEquals(Object object) {
		if (!(object instanceof Playlist))
			return false;
		final Playlist other = (Playlist) object;
		if (!isSamePlaylist(other) || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!TextUtils.equals(items.get(i).uri, other.items.get(i).uri))
				return false;
		return true;
	}

	/** @return whether the other is this list, or has the same content and play order */
	public boolean hasSameOrder(Playlist other) {
		return other == this || contentEquals(other) && Arrays.equals(order, other.order);
	}

	/** Makes a new random play order; rows and current index stay. */
	public void shuffle() {
		final int[] newOrder = new int[items.size()];
		for (int i = 0; i < newOrder.length; i++) {
			final int j = RANDOM.nextInt(i + 1);
			newOrder[i] = newOrder[j];
			newOrder[j] = i;
		}
		order = newOrder;
	}

	/**
	 * Moves to the next row in play order; from none to the first. Past the end it wraps when
	 * repeating all tracks. A completed track repeated on its own stays.
	 *
	 * @return whether there is a track to play next
	 */
	public boolean moveToNext(AdvanceReason reason) {
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
			return true;
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
				return false;
			position = 0;
		}
		currentIndex = rowAt(position);
		return true;
	}

	/**
	 * Moves to the previous row in play order. Before the first it wraps to the last when repeating
	 * all tracks, else stays.
	 *
	 * @return whether it moved
	 */
	public boolean moveToPrevious() {
		int position = positionOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS || items.isEmpty())
				return false;
			position = items.size() - 1;
		}
		currentIndex = rowAt(position);
		return true;
	}

	private boolean isShuffled() {
		return shuffleMode == ShuffleMode.SHUFFLE;
	}

	private int rowAt(int position) {
		return isShuffled() ? order[position] : position;
	}

	private int positionOf(int row) {
		if (!isShuffled())
			return row;
		for (int i = 0; i < order.length; i++)
			if (order[i] == row)
				return i;
		return -1;
	}

	private static AudioItem newItem(String uri, String title, String description, AudioItem.SourceType sourceType) {
		final AudioItem item = new AudioItem();
		item.uri = uri;
		item.title = title;
		item.description = description;
		item.sourceType = sourceType;
		return item;
	}

	/**
	 * Builds every playlist: the activities' own from resources, and the managers' expansion of
	 * feeds (run on a worker thread, cancellable from the main thread).
	 */
	public static class Builder {
		public String id, title, description, album, author, year, copyright, language, category, type, extra,
				activityClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;

		private final List<AudioItem> items = new ArrayList<>();
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public Builder(Context context) {
		}

		public Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** Adds the tracks of four parallel string-array resources. */
		public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
				int typesRes) {
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds one item per file; a FEED file is fetched as an RSS 2.0 feed and adds one REMOTE
		 * item per enclosure.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			pending = false;
			running = true;
			try {
				for (int i = 0; i < files.length && !cancelled && !failed; i++) {
					final AudioItem.SourceType sourceType = AudioItem.SourceType.valueOf(trackTypes[i]);
					if (sourceType == AudioItem.SourceType.FEED)
						addFeed(files[i]);
					else
						items.add(newItem(files[i], entry(titles, i), entry(descriptions, i), sourceType));
				}
			} finally {
				running = false;
			}
			return this;
		}

		/** @return the playlist, or null when cancelled or failed */
		public Playlist build() {
			running = true;
			try {
				if (cancelled || failed)
					return null;
				final Playlist playlist = new Playlist(new ArrayList<>(items));
				playlist.id = id;
				playlist.title = title;
				playlist.description = description;
				playlist.album = album;
				playlist.author = author;
				playlist.year = year;
				playlist.copyright = copyright;
				playlist.language = language;
				playlist.category = category;
				playlist.type = type;
				playlist.extra = extra;
				playlist.activityClassName = activityClassName;
				playlist.source = source;
				if (shuffleMode != null)
					playlist.shuffleMode = shuffleMode;
				if (repeatMode != null)
					playlist.repeatMode = repeatMode;
				if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
					playlist.shuffle();
				return playlist;
			} finally {
				running = false;
			}
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isRunning() {
			return running;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		private static String entry(String[] values, int index) {
			return index < values.length ? values[index] : "";
		}

		private void addFeed(String feedUrl) {
			try {
				final HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
				try {
					final XmlPullParser parser = Xml.newPullParser();
					parser.setInput(connection.getInputStream(), null);
					AudioItem item = null;
					for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
							event = parser.next()) {
						if (event == XmlPullParser.START_TAG) {
							final String name = parser.getName();
							if ("item".equals(name))
								item = newItem(null, "", "", AudioItem.SourceType.REMOTE);
							else if (item != null && "".equals(parser.getNamespace())) {
								if ("enclosure".equals(name))
									item.uri = parser.getAttributeValue(null, "url");
								else if ("title".equals(name))
									item.title = parser.nextText();
								else if ("description".equals(name))
									item.description = parser.nextText();
							}
						}
						else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
							if (item != null && item.uri != null)
								items.add(item);
							item = null;
						}
					}
				} finally {
					connection.disconnect();
				}
			} catch (IOException | XmlPullParserException e) {
				failed = true;
			}
		}
	}

	/**
	 * Reads and writes a playlist as a JSON file in app-private storage. Load and save run on a
	 * worker thread; the main thread may set the state to CANCELLED.
	 */
	public static class PlaylistStore {
		public enum LoadState {
			IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED
		}

		public volatile LoadState state = LoadState.IDLE;
		/** Time of the save, ms since the epoch. */
		public long timestampMillis;
		private Playlist playlist;

		/** A store to load into. */
		public PlaylistStore() {
		}

		/** A store to save the playlist from. */
		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * @throws java.io.FileNotFoundException when the file is missing
		 */
		public void load(Context context, String fileName) throws IOException {
			state = LoadState.LOADING;
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final InputStream in = context.openFileInput(fileName);
			try {
				final byte[] chunk = new byte[8192];
				for (int count = in.read(chunk); count != -1; count = in.read(chunk))
					buffer.write(chunk, 0, count);
			} finally {
				in.close();
			}
			if (isCancelled())
				return;
			try {
				final JSONObject json = new JSONObject(buffer.toString("UTF-8"));
				final Playlist loaded = fromJson(json);
				if (isCancelled())
					return;
				timestampMillis = json.optLong("timestampMillis");
				playlist = loaded;
				state = LoadState.LOADED;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoadState.FAILED;
			}
		}

		/** Stamps the time of the save and writes the file. */
		public void save(Context context, String fileName) throws IOException {
			state = LoadState.SAVING;
			timestampMillis = System.currentTimeMillis();
			final byte[] data;
			try {
				data = toJson().toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException(e);
			}
			if (isCancelled())
				return;
			final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(data);
			} finally {
				out.close();
			}
			if (!isCancelled())
				state = LoadState.SAVED;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/** @return the loaded playlist, null unless loaded */
		public Playlist toPlaylist(Context context) {
			return state == LoadState.LOADED ? playlist : null;
		}

		private JSONObject toJson() throws JSONException {
			final Playlist p = playlist;
			final JSONObject json = new JSONObject();
			json.put("timestampMillis", timestampMillis);
			json.put("id", p.id);
			json.put("title", p.title);
			json.put("description", p.description);
			json.put("album", p.album);
			json.put("author", p.author);
			json.put("year", p.year);
			json.put("copyright", p.copyright);
			json.put("language", p.language);
			json.put("category", p.category);
			json.put("type", p.type);
			json.put("extra", p.extra);
			json.put("activityClassName", p.activityClassName);
			json.put("audioFolder", p.audioFolder);
			json.put("source", name(p.source));
			json.put("shuffleMode", name(p.shuffleMode));
			json.put("repeatMode", name(p.repeatMode));
			json.put("playbackState", name(p.playbackState));
			json.put("currentIndex", p.currentIndex);
			final JSONArray order = new JSONArray();
			for (final int row : p.order)
				order.put(row);
			json.put("order", order);
			final JSONArray items = new JSONArray();
			for (final AudioItem item : p.items) {
				final JSONObject object = new JSONObject();
				object.put("uri", item.uri);
				object.put("title", item.title);
				object.put("description", item.description);
				object.put("artist", item.artist);
				object.put("album", item.album);
				object.put("year", item.year);
				object.put("sourceType", name(item.sourceType));
				items.put(object);
			}
			json.put("items", items);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			final List<AudioItem> items = new ArrayList<>();
			final JSONArray array = json.optJSONArray("items");
			for (int i = 0; array != null && i < array.length(); i++) {
				final JSONObject object = array.getJSONObject(i);
				final AudioItem item = newItem(text(object, "uri"), text(object, "title"),
						text(object, "description"), value(object, "sourceType", AudioItem.SourceType.class, null));
				item.artist = text(object, "artist");
				item.album = text(object, "album");
				item.year = text(object, "year");
				items.add(item);
			}
			final Playlist p = new Playlist(items);
			p.id = text(json, "id");
			p.title = text(json, "title");
			p.description = text(json, "description");
			p.album = text(json, "album");
			p.author = text(json, "author");
			p.year = text(json, "year");
			p.copyright = text(json, "copyright");
			p.language = text(json, "language");
			p.category = text(json, "category");
			p.type = text(json, "type");
			p.extra = text(json, "extra");
			p.activityClassName = text(json, "activityClassName");
			p.audioFolder = text(json, "audioFolder");
			p.source = value(json, "source", PlaylistSource.class, null);
			p.shuffleMode = value(json, "shuffleMode", ShuffleMode.class, ShuffleMode.SEQUENTIAL);
			p.repeatMode = value(json, "repeatMode", RepeatMode.class, RepeatMode.OFF);
			p.playbackState = value(json, "playbackState", AudioService.PlaybackState.class,
					AudioService.PlaybackState.Stopped);
			p.currentIndex = json.optInt("currentIndex", -1);
			final JSONArray order = json.optJSONArray("order");
			if (order != null && order.length() == items.size())
				for (int i = 0; i < p.order.length; i++)
					p.order[i] = order.getInt(i);
			return p;
		}

		private static String name(Enum<?> value) {
			return value != null ? value.name() : null;
		}

		private static String text(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}

		private static <E extends Enum<E>> E value(JSONObject json, String key, Class<E> type, E fallback) {
			return json.isNull(key) ? fallback : Enum.valueOf(type, json.optString(key));
		}
	}
}
