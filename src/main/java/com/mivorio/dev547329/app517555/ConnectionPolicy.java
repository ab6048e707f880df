package com.mivorio.dev547329.app517555;

import android.os.Environment;

/**
 * Whether the audio cache, which lives on external storage, can be used.
 */
public final class ConnectionPolicy {

	private ConnectionPolicy() {
	}

	//True if cached files can be read: external storage is mounted, read-only or not
	public static boolean isStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	//True if files may be downloaded into or deleted from the cache: external storage is writable
	public static boolean canDownload() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
