/*
 * Holds one audio cache entry's state, downloaded flag, file path and progress; copy builds a new
 * entry with the same four values, so later changes to the copy leave the original as it was.
 */
package com.mivorio.dev547329.app517555;

/**
 * One entry of the audio cache map.
 */
public class CacheItem {

	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, STOPPED, PAUSED
	}

	public CacheState state = CacheState.NONE;
	public boolean downloaded;
	public String path = "";
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	final CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.downloaded = downloaded;
		item.path = path;
		item.progress = progress;
		return item;
	}
}
