package com.mivorio.dev547329.app517555;

/**
 * The audio cache API: one entry per track URL with its state, local path, downloaded flag and
 * progress. Implemented by the map itself and by AudioCacheService, which forwards to its map.
 */
public interface AudioCache {

	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheState status);
	}

	void setListener(StatusListener listener);

	CacheItem getItem(String fileName);

	String getCacheDirPath();

	void setProgress(String fileName, int progress);

	void setProgressWithStatus(String fileName, int progress, CacheItem.CacheState status);

	void setStatus(String fileName, CacheItem.CacheState status);

	void setPath(String fileName, String path);

	void setDownloaded(String fileName, boolean downloaded);

	boolean isInCache(String fileName);

	boolean isCached(String fileName);

	CacheItem.CacheState getStatus(String fileName);

	String getFilePath(String uri);

	String getTempPath(String uri);

	String generatePath(String uri);
}
