/*
 * Tests the background tasks that fetch a stream's status page and read a local file's tags, using
 * a real loopback HTTP server or Robolectric's metadata shadow. Each test runs a task and then
 * calls finish, which waits for the background half and idles the main looper so results reach the
 * listener. The listener records results and errors in calls, in arrival order.
 */
package com.mivorio.dev547329.app517555;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	private HttpServer server;
	private final List<Object> calls = new ArrayList<>();

	private final ItemCallback.Listener listener = new ItemCallback.Listener() {
		@Override
		public void onResult(StreamInfo result) {
			calls.add(result);
		}

		@Override
		public void onError(String url, int code) {
			calls.add(url + " " + code);
		}
	};

	/** Serves /7.html with the given status and body; returns the stream url. */
	private String serve(int status, String body) throws Exception {
		// Port 0 lets the system pick a free port, which is read back below to build the url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Only the root is returned, and only /7.html is served, so the task must request that
		// path itself.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	/** Waits for the background part, then runs onPostExecute on the main looper. */
	private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
		// The ten-second bound makes a hung request fail the test instead of blocking it.
		// onPostExecute is posted to the main looper, so calls stays empty until the idle runs.
		task.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamStatusPageIsParsedInShoutcastOrder() throws Exception {
		String url = serve(200, "<html><body>12,1,40,100,9,128,Band - Song, live</body></html>");
		finish(new StreamInfoTask(listener).execute(url));

		// The title's own comma survives, so only the first six commas split fields.
		assertEquals(1, calls.size());
		StreamInfo result = (StreamInfo) calls.get(0);
		assertEquals(12, result.currentListeners);
		assertEquals(1, result.status);
		assertEquals(40, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(9, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		assertEquals("Band - Song, live", result.songTitle());
	}

	@Test
	public void badPageReportsMinus3WithTheUrlThenEmpty() throws Exception {
		String url = serve(200, "<html><body>1,1,x,100,9,128,Song</body></html>");
		finish(new StreamInfoTask(listener).execute(url));

		// The third field "x" is not a number, so an error with code -3 comes first, then the
		// shared empty result.
		assertEquals(2, calls.size());
		assertEquals(url + " -3", calls.get(0));
		assertSame(StreamInfo.empty(), calls.get(1));
	}

	@Test
	public void serverErrorOrRefusedConnectionReportsMinus1ThenEmpty() throws Exception {
		String url = serve(500, "");
		finish(new StreamInfoTask(listener).execute(url));
		// After the stop, a second request to the same url is refused, which reports the same -1
		// as the 500 status.
		server.stop(0);
		finish(new StreamInfoTask(listener).execute(url));

		assertEquals(4, calls.size());
		assertEquals(url + " -1", calls.get(0));
		assertSame(StreamInfo.empty(), calls.get(1));
		assertEquals(url + " -1", calls.get(2));
		assertSame(StreamInfo.empty(), calls.get(3));
	}

	@Test
	public void taskCancelledBeforeDeliveryDoesNotCallBack() throws Exception {
		String url = serve(200, "3,1,4,10,3,64,Song");
		StreamInfoTask task = new StreamInfoTask(listener);
		task.execute(url).get(10, TimeUnit.SECONDS);
		// The result is computed but its delivery is still queued, so cancelling now leaves calls
		// empty.
		task.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(calls.isEmpty());
	}

	@Test
	public void localTaskReadsTagsOrGivesNull() throws Exception {
		String path = "/sdcard/Music/track.mp3";
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_TITLE, "Title");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");
		List<TrackInfo> infos = new ArrayList<>();
		finish(new LocalTrackInfoTask(infos::add).execute(path));
		// No metadata is registered for this path, so null reaches the consumer.
		finish(new LocalTrackInfoTask(infos::add).execute("/sdcard/Music/untagged.mp3"));

		assertEquals(2, infos.size());
		TrackInfo info = infos.get(0);
		assertEquals("Title", info.title);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
		assertNull(infos.get(1));
	}
}
