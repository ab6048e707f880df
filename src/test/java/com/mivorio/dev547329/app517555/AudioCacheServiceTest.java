/*
 * Exercises AudioCacheService against a local HTTP server on a free port: downloading through
 * FileDownloader, refusing an HTML answer, cancelling a running download, deleting cached files,
 * and saving and loading the cache map. The service starts helper services, and the tests take
 * each started intent from the shadow application and run FileDownloader, AudioCacheLoader or
 * AudioCacheSaver by hand. waitFor polls a condition while idling the main looper, and results are
 * read from the service's items and the broadcasts it sent.
 */
package com.mivorio.dev547329.app517555;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * 3000 zero bytes served as the track; the cached file must equal them.
	 */
	private static final byte[] TRACK = new byte[3000];
	private HttpServer server;
	private String base;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService acs;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Port 0 lets the system pick a free port, read back into base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool keeps the slow handler from holding up other requests.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/track.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			ex.sendResponseHeaders(200, TRACK.length);
			ex.getResponseBody().write(TRACK);
			ex.close();
		});
		server.createContext("/page.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			// A length of 0 sends the body chunked; the text/html type is what the service must
			// refuse.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("<html></html>".getBytes());
			ex.close();
		});
		server.createContext("/slow.mp3", ex -> {
			ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Streams 500 blocks of 1024 bytes 20 ms apart, about 10 s, so the download is still
			// running when the cancel arrives; errors after the client leaves are swallowed.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream out = ex.getResponseBody()) {
				for (int i = 0; i < 500; i++) {
					out.write(new byte[1024]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		// Only created; tests drive it through command or by calling its methods.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		acs = controller.get();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void command(String action, String uri) {
		controller.withIntent(new Intent(action).putExtra(AudioCacheService.EXTRA_FROM_URI, uri)).startCommand(0, 1);
	}

	private ServiceController<FileDownloader> runDownloader() {
		Intent intent = shadowOf(app).getNextStartedService();
		// The service must have started FileDownloader; it is built with that intent and given one
		// start command.
		assertEquals(FileDownloader.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
	}

	//Runs the loader or saver that AudioCacheService started, with its intent passed through a parcel
	private void runCacheTask() {
		Intent intent = shadowOf(app).getNextStartedService();
		// The intent goes through a Parcel so its extras must survive marshalling, and the class
		// loader lets AudioCacheMap be read back from them.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		copy.setExtrasClassLoader(AudioCacheMap.class.getClassLoader());
		// The started class decides which intent service runs; handleIntent runs it on the test
		// thread.
		if (intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName()))
			Robolectric.buildIntentService(AudioCacheLoader.class, copy).create().handleIntent();
		else
			Robolectric.buildIntentService(AudioCacheSaver.class, copy).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 200 checks 25 ms apart, about 5 s, before failing.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(25);
		}
		fail("timed out");
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			actions.add(intent.getAction());
		return actions;
	}

	private Intent lastBroadcast() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		// The most recent broadcast; throws if none was sent.
		return intents.get(intents.size() - 1);
	}

	@Test
	public void downloadsTrackIntoCacheFolder() throws Exception {
		String url = base + "/track.mp3";
		command(AudioCacheService.ACTION_DOWNLOAD, url);
		// The item is QUEUED as soon as the command arrives, before the downloader runs.
		assertEquals(CacheItem.CacheState.QUEUED, acs.getStatus(url));
		runDownloader();
		waitFor(() -> acs.getStatus(url) == CacheItem.CacheState.DOWNLOADED);

		File file = new File(acs.getFilePath(url));
		// The file sits directly in the cache folder.
		assertEquals(new File(acs.getCacheDirPath()), file.getParentFile());
		assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
		assertTrue(acs.getItem(url).downloaded);
		List<String> actions = actions();
		assertTrue(actions.indexOf(AudioCacheService.ACTION_BROADCAST_DOWNLOADING) < actions.indexOf(AudioCacheService.ACTION_BROADCAST_DOWNLOADED));
		assertTrue(actions.contains(AudioCacheService.ACTION_BROADCAST_STATUS_CHANGE));

		// Asked again, the cached file is reported and nothing is fetched.
		assertTrue(acs.download(url, false, true));
		assertEquals(CacheItem.CacheState.READY, acs.getStatus(url));
		assertEquals(AudioCacheService.ACTION_BROADCAST_ALREADY_IN_CACHE, lastBroadcast().getAction());
		assertTrue(lastBroadcast().getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
		// A cached item starts no new service.
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void htmlAnswerIsRefused() throws Exception {
		String url = base + "/page.mp3";
		acs.download(url, false, false);
		runDownloader();
		waitFor(() -> acs.getStatus(url) == CacheItem.CacheState.ERROR);

		// The refused answer leaves no file and the item not downloaded.
		assertFalse(new File(acs.getFilePath(url)).exists());
		assertFalse(acs.getItem(url).downloaded);
		assertEquals(AudioCacheService.ACTION_BROADCAST_ERROR, lastBroadcast().getAction());
		assertTrue(lastBroadcast().getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
	}

	@Test
	public void cancelStopsRunningDownload() throws Exception {
		String url = base + "/slow.mp3";
		acs.download(url, false, false);
		ServiceController<FileDownloader> downloader = runDownloader();
		// Waiting for DOWNLOADING makes the cancel hit a transfer in progress.
		waitFor(() -> acs.getStatus(url) == CacheItem.CacheState.DOWNLOADING);

		// cancelDownload starts FileDownloader with ACTION_CANCEL; that intent goes to the same
		// downloader instance with start id 2.
		acs.cancelDownload(url);
		Intent cancel = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
		downloader.withIntent(cancel).startCommand(0, 2);
		waitFor(() -> acs.getStatus(url) == CacheItem.CacheState.CANCELLED);

		assertFalse(new File(acs.getFilePath(url)).exists());
		// Both the final and the temporary file are removed.
		assertFalse(new File(acs.getTempPath(url)).exists());
	}

	@Test
	public void deletesCachedFile() throws Exception {
		String url = base + "/track.mp3";
		// The entry is seeded by hand with a real file in the cache folder.
		File file = new File(acs.getCacheDirPath(), "a.mp3");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), TRACK);
		acs.setPath(url, file.getPath());
		acs.setDownloaded(url, true);

		command(AudioCacheService.ACTION_DELETE, url);
		waitFor(() -> actions().contains(AudioCacheService.ACTION_BROADCAST_DELETED));
		assertFalse(file.exists());
		assertFalse(acs.getItem(url).downloaded);
		assertEquals(CacheItem.CacheState.READY, acs.getStatus(url));

		// Not cached: refused. Cached but the file is gone: only the entry is reset.
		assertFalse(acs.deleteCachedFile(base + "/other.mp3"));
		acs.setDownloaded(url, true);
		int broadcasts = actions().size();
		// The file is already gone: the call succeeds, resets the flag and sends no broadcast.
		assertTrue(acs.deleteCachedFile(url));
		assertFalse(acs.getItem(url).downloaded);
		assertEquals(broadcasts, actions().size());

		// A deletion that ends after the service is destroyed is still reported.
		Files.write(file.toPath(), TRACK);
		acs.setDownloaded(url, true);
		List<Runnable> held = new ArrayList<Runnable>();
		// The deletion task is held so the service is destroyed before it runs.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		assertTrue(acs.deleteCachedFile(url));
		controller.destroy();
		for (Runnable task : held)
			task.run();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertEquals(AudioCacheService.ACTION_BROADCAST_DELETED, lastBroadcast().getAction());
	}

	@Test
	public void failedDeleteIsReported() throws Exception {
		String url = base + "/track.mp3";
		// The entry points at a non-empty directory, so deleting it fails.
		File dir = new File(acs.getCacheDirPath(), "full");
		new File(dir, "inside").mkdirs();
		acs.setPath(url, dir.getPath());
		acs.setDownloaded(url, true);

		assertTrue(acs.deleteCachedFile(url));
		waitFor(() -> actions().contains(AudioCacheService.ACTION_BROADCAST_ERROR));
		assertEquals(url, lastBroadcast().getStringExtra(AudioCacheService.EXTRA_FILE));
		// The error names the path, and the item stays marked downloaded.
		assertTrue(lastBroadcast().getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(dir.getPath()));
		assertTrue(acs.getItem(url).downloaded);
	}

	@Test
	public void cacheMapIsSavedAndLoadedAgain() {
		String url = base + "/track.mp3";
		// The first request starts a loader for a.dat.
		acs.requestCache("a.dat");
		runCacheTask(); // a.dat does not exist yet: an empty map
		assertEquals(AudioCacheService.ACTION_BROADCAST_LOADED, lastBroadcast().getAction());
		acs.setPath(url, "/cache/a.mp3");
		acs.setDownloaded(url, true);
		acs.setProgressWithStatus(url, 42, CacheItem.CacheState.DOWNLOADED);

		acs.requestCache("b.dat");
		// Switching files starts two tasks; this run is the first of them.
		runCacheTask(); // saves a.dat, then b.dat is loaded
		assertTrue(actions().contains(AudioCacheService.ACTION_BROADCAST_SAVED));
		// After the second run the map no longer holds the address, since b.dat had none.
		runCacheTask();
		assertFalse(acs.isInCache(url));

		// Switching back takes two runs again; a.dat then restores path, flag, state and progress
		// 42.
		acs.requestCache("a.dat");
		runCacheTask();
		runCacheTask();
		CacheItem item = acs.getItem(url);
		assertEquals("/cache/a.mp3", item.path);
		assertTrue(item.downloaded);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertEquals(42, item.progress);
		// The map file is kept in the app's files folder.
		assertTrue(new File(app.getFilesDir(), "a.dat").exists());
	}
}
