package com.callevio.abdolhamidkechkkhotabsawti;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file, a live stream or a feed to expand.
 */
public class AudioItem implements Parcelable {
	/**
	 * Kind of track; the names are the track-type strings of the track_types arrays.
	 */
	public enum SourceType {
		ASSET, REMOTE, LIVE_STREAM, FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	private static final AudioItem EMPTY = new AudioItem();

	/** Asset path, file URL or stream URL; also the cache key. */
	public String uri;
	public String title, description, artist, album, year;
	public SourceType sourceType;

	/** The one shared item with a null uri; it matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameTrack(b);
	}

	/** Played with getAssets().openFd. */
	public boolean isAsset() {
		return sourceType == SourceType.ASSET;
	}

	/** A downloadable http(s) file. */
	public boolean isCacheable() {
		return sourceType == SourceType.REMOTE;
	}

	/** The uri may be shared as a link. */
	public boolean isWebUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(sourceType != null ? sourceType.name() : null);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			final AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			final String type = in.readString();
			item.sourceType = type != null ? SourceType.valueOf(type) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
