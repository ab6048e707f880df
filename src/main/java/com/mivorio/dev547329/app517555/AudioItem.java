package com.mivorio.dev547329.app517555;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset path relative to the playlist folder, a file path,
 * or a remote url, as its source says.
 */
public class AudioItem implements Parcelable {
	/**
	 * Where a track comes from, named as in the track-types arrays ("asset", "file", "url",
	 * "stream").
	 */
	public enum Source {
		ASSET, FILE, URL, STREAM;

		/** A live stream has no end and no file to copy. */
		public boolean isLive() {
			return this == STREAM;
		}

		static Source fromType(String type) {
			for (Source source : values()) {
				if (source.name().equalsIgnoreCase(type))
					return source;
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

	public String url;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Source source;

	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** A sentinel that is the same track as no other. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSameTrack(AudioItem a, AudioItem b) {
		return (a != null) && a.isSameAs(b);
	}

	public boolean isSameAs(AudioItem other) {
		return (other != null) && (other != EMPTY) && (this != EMPTY)
				&& equal(url, other.url) && (source == other.source);
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** A remote file that can be downloaded to the cache. */
	public boolean isCacheable() {
		return source == Source.URL;
	}

	/** Played from the network, so its url is worth showing. */
	public boolean isStream() {
		return (source == Source.URL) || (source == Source.STREAM);
	}

	private static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(source.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.source = Source.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
