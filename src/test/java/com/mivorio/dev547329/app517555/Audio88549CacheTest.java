package com.mivorio.dev547329.app517555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Audio88549CacheTest {
	private static final String CACHE_FILENAME = "Audio88549_cache.dat";

	/**
	 * The screen's cache file is loaded when it starts. When it stops, no client is left bound, so
	 * the system destroys the cache service, which saves its map; the next start (a new process)
	 * loads the entry again.
	 */
	@Test
	public void cacheMapIsSavedWhenTheScreenStopsAndLoadedWhenItStartsAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		String url = "http://127.0.0.1:8088/track.mp3";
		StartApp.serveBindings();
		ActivityController<Audio88549> first = Robolectric.buildActivity(Audio88549.class).setup();
		StartApp.runServices();
		assertEquals(1, loaded(app));
		StartApp.cacheService.setPath(url, "/cache/track.mp3");
		StartApp.cacheService.setDownloaded(url, true);
		StartApp.cacheService.setStatus(url, CacheItem.CacheState.DOWNLOADED);

		first.pause().stop().destroy();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		StartApp.cacheService.onDestroy();
		StartApp.runServices();
		assertTrue(app.getFileStreamPath(CACHE_FILENAME).exists());

		StartApp.serveBindings();
		Robolectric.buildActivity(Audio88549.class).setup();
		StartApp.runServices();
		assertEquals(2, loaded(app));
		CacheItem item = StartApp.cacheService.getItem(url);
		assertEquals("/cache/track.mp3", item.path);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
	}

	//How often the cache service has reported the screen's cache file loaded
	private static int loaded(Application app) {
		int count = 0;
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			if (AudioCacheService.ACTION_BROADCAST_LOADED.equals(intent.getAction())
					&& CACHE_FILENAME.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILENAME)))
				++count;
		return count;
	}
}
