/*
 * Keeps per-URL cache entries in a HashMap guarded by this object's monitor and moves them between
 * files and processes. Setters create an entry on first use through entry, while readers return
 * defaults for unknown URLs without adding one. State changes are detected under the lock and
 * reported after it is released. writeTo and readFrom define the binary file format used by the
 * saver and loader, and writeToParcel and CREATOR carry the same fields inside intents.
 */
package com.mivorio.dev547329.app517555;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache map, keyed by track URL. Every method may be called from any thread. The
 * listener is called on the calling thread, outside the lock, when an entry's state changes.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

	/**
	 * A single instance shared by every use of EMPTY.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
	/**
	 * volatile so notifyStatus, which reads it outside the lock, sees a listener set from another
	 * thread.
	 */
	private volatile StatusListener listener;

	public AudioCacheMap() {
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	//Entry for the URL, created if missing. Call with the lock held
	private CacheItem entry(String fileName) {
		CacheItem item = items.get(fileName);
		if (item == null) {
			item = new CacheItem();
			items.put(fileName, item);
		}
		return item;
	}

	private void notifyStatus(String fileName, CacheItem.CacheState status) {
		// Read once into a local so a setListener(null) on another thread between the check and
		// the call cannot cause a null dereference.
		StatusListener l = listener;
		if (l != null)
			l.onStatusChanged(fileName, status);
	}

	//A copy, so the caller's view does not change under it
	@Override
	public synchronized CacheItem getItem(String fileName) {
		CacheItem item = items.get(fileName);
		// An unknown URL gets CacheItem.empty() and is not added to the map.
		return item != null ? item.copy() : CacheItem.empty();
	}

	//The app's folder on external storage
	@Override
	public String getCacheDirPath() {
		// Only builds the path; the folder is not created here.
		return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev547329.app517555/cache").getPath();
	}

	@Override
	public synchronized void setProgress(String fileName, int progress) {
		entry(fileName).progress = progress;
	}

	@Override
	public void setProgressWithStatus(String fileName, int progress, CacheItem.CacheState status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = entry(fileName);
			item.progress = progress;
			// Compared before the write, so setting the same state twice notifies only once. A new
			// entry notifies unless its default state already equals status.
			changed = item.state != status;
			item.state = status;
		}
		// Called after leaving the synchronized block, so a listener that calls back into the map
		// runs while the map is unlocked.
		if (changed)
			notifyStatus(fileName, status);
	}

	@Override
	public void setStatus(String fileName, CacheItem.CacheState status) {
		boolean changed;
		synchronized (this) {
			CacheItem item = entry(fileName);
			changed = item.state != status;
			item.state = status;
		}
		if (changed)
			notifyStatus(fileName, status);
	}

	@Override
	public synchronized void setPath(String fileName, String path) {
		entry(fileName).path = path;
	}

	@Override
	public synchronized void setDownloaded(String fileName, boolean downloaded) {
		entry(fileName).downloaded = downloaded;
	}

	@Override
	public synchronized boolean isInCache(String fileName) {
		// True for any entry, even one holding only progress; isCached also requires downloaded.
		return items.containsKey(fileName);
	}

	@Override
	public synchronized boolean isCached(String fileName) {
		CacheItem item = items.get(fileName);
		return item != null && item.downloaded;
	}

	@Override
	public synchronized CacheItem.CacheState getStatus(String fileName) {
		CacheItem item = items.get(fileName);
		// Returns NONE for an unknown URL without adding an entry.
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	@Override
	public synchronized String getFilePath(String uri) {
		CacheItem item = items.get(uri);
		// Returns an empty string, not null, for an unknown URL, which getTempPath checks for.
		return item != null ? item.path : "";
	}

	//Where FileDownloader writes the file until the download is complete
	@Override
	public String getTempPath(String uri) {
		String path = getFilePath(uri);
		// Example: a stored path of /x/a.mp3 gives /x/a.mp3 followed by TEMP_SUFFIX, while an
		// unknown URL gives an empty string.
		return path.length() > 0 ? path + FileDownloader.TEMP_SUFFIX : "";
	}

	//A name made from the URL, keeping the extension of its last path segment
	@Override
	public String generatePath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// getLastPathSegment can be null, for example for a URL with no path, and that case gives
		// no extension.
		int dot = name != null ? name.lastIndexOf('.') : -1;
		String extension = dot >= 0 ? name.substring(dot) : "";
		// nameUUIDFromBytes derives a type-3 UUID from the URL's UTF-8 bytes, so the same URL
		// always maps to the same file name. Example: .../song.mp3?x=1 keeps .mp3, because the
		// query is not part of the path segment.
		String id = UUID.nameUUIDFromBytes(uri.getBytes(StandardCharsets.UTF_8)).toString();
		return new File(getCacheDirPath(), id + extension).getPath();
	}

	//Writes the entries to the cache file
	synchronized void writeTo(DataOutputStream out) throws IOException {
		// Format: the entry count, then for each entry its key, state name, downloaded flag, path
		// and progress. readFrom must read them in exactly this order.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.downloaded);
			out.writeUTF(item.path);
			out.writeInt(item.progress);
		}
	}

	//Reads a map written by writeTo
	static AudioCacheMap readFrom(DataInputStream in) throws IOException {
		// The map is new and not yet shared, so entry is used below without holding the lock.
		AudioCacheMap map = new AudioCacheMap();
		// A zero or negative count reads as an empty map.
		for (int i = in.readInt(); i > 0; i--) {
			// A repeated key reuses the same entry, so the later record overwrites the earlier
			// one.
			CacheItem item = map.entry(in.readUTF());
			// valueOf throws IllegalArgumentException for an unknown name, and AudioCacheLoader
			// reports that as ERROR.
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
			item.downloaded = in.readBoolean();
			item.path = in.readUTF();
			item.progress = in.readInt();
		}
		return map;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		// Same field order as writeTo, but the flag travels as an int 1 or 0. The listener is not
		// written, so a map rebuilt from a parcel has none.
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeString(e.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.downloaded ? 1 : 0);
			out.writeString(item.path);
			out.writeInt(item.progress);
		}
	}

	public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			for (int i = in.readInt(); i > 0; i--) {
				// As in readFrom, entry is called without the lock on a map that no other thread
				// can see yet.
				CacheItem item = map.entry(in.readString());
				item.state = CacheItem.CacheState.valueOf(in.readString());
				item.downloaded = in.readInt() != 0;
				item.path = in.readString();
				item.progress = in.readInt();
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
