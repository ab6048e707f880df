package com.mivorio.dev547329.app517555;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current index. Lists bundled as resource arrays are built by
 * PlaylistExpander; PlaylistLoader keeps a list in a JSON file in the app's files.
 */
public class Playlist {
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ExpandMode { AUTOMATIC }

	public enum AdvanceMode { MANUAL }

	/** The list's identity; for a bundled list, its asset folder. */
	public String id;
	/** Asset paths of the tracks are relative to this folder. */
	public String folder;
	/** The screen that shows the list. */
	public String className;
	public String title;
	public String description;
	public String author;
	public String image;
	public String category;
	public String copyright;
	/** A web page about the list. */
	public String link;
	public ExpandMode expandMode = ExpandMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The last known state of AudioService playing this list. */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	private int currentIndex = -1;

	/**
	 * A list goes through its PlaylistManager (expanded once, then kept in a file) when any of its
	 * tracks is not a bundled asset. A list of assets alone is built at once.
	 */
	public static boolean needsExpand(Context context, int typesArrId, int filesArrId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesArrId);
		String[] files = resources.getStringArray(filesArrId);
		for (int index = 0; index < files.length && index < types.length; ++index) {
			if (AudioItem.Source.fromType(types[index]) != AudioItem.Source.ASSET)
				return true;
		}
		return false;
	}

	/** Playlists hold no shared state to clear. */
	public static void reset() {
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return (index >= 0) && (index < items.size());
	}

	/** Null when the index is out of range. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return (item != null) ? item.url : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** True when the index is the current track. */
	public boolean isPlayable(int index) {
		return isValidIndex(index) && (index == currentIndex);
	}

	/** Moves to the track before the current one, staying on the first. */
	public void previous() {
		if (currentIndex > 0)
			--currentIndex;
	}

	/** Moves to the next track, from the last back to the first. */
	public void advance(AdvanceMode mode) {
		if (!items.isEmpty())
			currentIndex = (currentIndex + 1) % items.size();
	}

	public int indexOf(AudioItem item) {
		for (int index = 0; index < items.size(); ++index) {
			if (items.get(index).isSameAs(item))
				return index;
		}
		return -1;
	}

	public int indexOf(String url) {
		for (int index = 0; index < items.size(); ++index) {
			if ((url != null) && url.equals(items.get(index).url))
				return index;
		}
		return -1;
	}

	/** The same list, in any order: the other may be a shuffled copy. Null matches nothing. */
	public boolean matches(Playlist other) {
		if ((other == null) || (id == null) || !id.equals(other.id) || (other.size() != size()))
			return false;
		for (AudioItem item : items) {
			if (other.indexOf(item) == -1)
				return false;
		}
		return true;
	}

	/** The very same instance. */
	public boolean isSameAs(Object other) {
		return this == other;
	}

	public boolean hasSameOrder(Playlist other) {
		if ((other == null) || (other.size() != size()))
			return false;
		for (int index = 0; index < items.size(); ++index) {
			if (!items.get(index).isSameAs(other.items.get(index)))
				return false;
		}
		return true;
	}

	/** Reorders the tracks at random; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null)
			currentIndex = items.indexOf(current);
	}

	/**
	 * Builds a list from four parallel string arrays: files, titles, descriptions and track types.
	 * cancel() may be called from another thread while it runs.
	 */
	public static class PlaylistExpander {
		public String id;
		public String path;
		public String className;
		public String title;
		public String description;
		public String author;
		public String image;
		public String category;
		public String copyright;
		public String link;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public PlaylistExpander withResources(Context context, int filesResId, int titlesResId,
				int descriptionsResId, int trackTypesResId) {
			Resources resources = context.getResources();
			return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
		}

		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			started = true;
			running = true;
			for (int index = 0; index < files.length && !cancelled; ++index) {
				items.add(new AudioItem(files[index], at(titles, index), at(descriptions, index),
						AudioItem.Source.fromType(at(trackTypes, index))));
			}
			running = false;
			return this;
		}

		/** Null once cancelled. */
		public Playlist build() {
			if (cancelled)
				return null;
			Playlist playlist = new Playlist();
			playlist.id = (id != null) ? id : path;
			playlist.folder = (path != null) ? path : playlist.id;
			playlist.className = className;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.image = image;
			playlist.category = category;
			playlist.copyright = copyright;
			playlist.link = link;
			playlist.expandMode = expandMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.items.addAll(items);
			return playlist;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		private static String at(String[] values, int index) {
			return (values != null) && (index < values.length) ? values[index] : "";
		}
	}

	/**
	 * Reads and writes a list as JSON in the app's files. Setting cancelMode to CANCEL from another
	 * thread stops a load or save that has not finished.
	 */
	public static class PlaylistLoader {
		public enum CancelMode { NONE, CANCEL }

		public volatile CancelMode cancelMode = CancelMode.NONE;
		/** When the list was saved, in ms since the epoch. */
		public long timestamp;

		private Playlist playlist;
		private JSONObject json;
		private volatile boolean started;
		private volatile boolean running;
		private boolean failed;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Throws FileNotFoundException when there is no such file. A file that isn't a list fails. */
		public void load(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try {
				InputStream in = new FileInputStream(context.getFileStreamPath(filename));
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[4096];
					int count;
					while (!isCancelled() && (count = in.read(buffer)) != -1)
						bytes.write(buffer, 0, count);
				} finally {
					in.close();
				}
				if (isCancelled())
					return;
				try {
					json = new JSONObject(bytes.toString("UTF-8"));
					timestamp = json.getLong("timestamp");
				} catch (JSONException e) {
					failed = true;
				}
			} finally {
				running = false;
			}
		}

		public void save(Context context, String filename) throws IOException {
			started = true;
			running = true;
			try {
				if (isCancelled())
					return;
				timestamp = System.currentTimeMillis();
				String text;
				try {
					text = toJson(playlist, timestamp).toString();
				} catch (JSONException e) {
					throw new IOException(e);
				}
				FileOutputStream out = new FileOutputStream(context.getFileStreamPath(filename));
				try {
					out.write(text.getBytes("UTF-8"));
				} finally {
					out.close();
				}
			} finally {
				running = false;
			}
		}

		/** The list that load read, or null when it read none. */
		public Playlist createPlaylist(Context context) {
			if ((json == null) || failed || isCancelled())
				return null;
			try {
				return fromJson(json);
			} catch (JSONException e) {
				failed = true;
				return null;
			}
		}

		public boolean isCancelled() {
			return cancelMode == CancelMode.CANCEL;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isPending() {
			return !started && !isCancelled();
		}

		public boolean isRunning() {
			return running;
		}

		private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
			JSONObject json = new JSONObject();
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("folder", playlist.folder);
			json.put("className", playlist.className);
			json.put("title", playlist.title);
			json.put("description", playlist.description);
			json.put("author", playlist.author);
			json.put("image", playlist.image);
			json.put("category", playlist.category);
			json.put("copyright", playlist.copyright);
			json.put("link", playlist.link);
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("currentIndex", playlist.currentIndex);
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items) {
				JSONObject track = new JSONObject();
				track.put("url", item.url);
				track.put("title", item.title);
				track.put("description", item.description);
				track.put("artist", item.artist);
				track.put("album", item.album);
				track.put("year", item.year);
				track.put("source", item.source.name());
				tracks.put(track);
			}
			json.put("tracks", tracks);
			return json;
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			Playlist playlist = new Playlist();
			playlist.id = json.optString("id", null);
			playlist.folder = json.optString("folder", null);
			playlist.className = json.optString("className", null);
			playlist.title = json.optString("title", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.image = json.optString("image", null);
			playlist.category = json.optString("category", null);
			playlist.copyright = json.optString("copyright", null);
			playlist.link = json.optString("link", null);
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int index = 0; index < tracks.length(); ++index) {
				JSONObject track = tracks.getJSONObject(index);
				AudioItem item = new AudioItem(track.getString("url"), track.optString("title", null),
						track.optString("description", null), AudioItem.Source.valueOf(track.getString("source")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				playlist.items.add(item);
			}
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}
}
