/*
 * Runs once for each of nine screen numbers, opening the screen from the start list and checking
 * its rows, its playlist manager's broadcasts, the saved list file, playback of the first row and
 * the track info dialog. setUp installs StartApp's bindings and maps every file-descriptor data
 * source to "asset", so media info and metadata registered for that one source apply to any asset
 * track. tearDown undoes that mapping and stops any HTTP server a test started. The helpers run in
 * a fixed order: open launches the start activity and then the tapped screen, and trackInfo waits
 * on the screen's background task before reading the dialog.
 */
package com.mivorio.dev547329.app517555;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The nine screens built on Audio88549, each on its own playlist, manager and track-info companions.
 * Their asset tracks all read as one data source, "asset".
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class NineScreensTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
	public static List<Object[]> screens() {
		List<Object[]> screens = new ArrayList<Object[]>();
		// Each listed number becomes one parameterized run, named Audio followed by the number.
		for (String number : "88540 88541 88542 88544 88545 88546 88547 88550 88551".split(" "))
			screens.add(new Object[] { number });
		return screens;
	}

	private final String name;
	private final Application app = RuntimeEnvironment.getApplication();
	private final DataSource asset = DataSource.toDataSource("asset");
	private HttpServer server;

	public NineScreensTest(String number) {
		name = "Audio" + number;
	}

	@Before
	public void setUp() {
		StartApp.serveBindings();
		// Every descriptor and offset maps to the same name, so asset tracks all match the
		// DataSource registered under "asset".
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset");
	}

	@After
	public void tearDown() {
		// Clearing the transform keeps it from carrying over into other test classes.
		DataSource.reset();
		if (server != null)
			server.stop(0);
	}

	private String[] array(String suffix) {
		// Looks up the screen's array by name, for example "Audio88540" plus "_track_titles";
		// getIdentifier gives 0 for an unknown name, and getStringArray then throws.
		return app.getResources().getStringArray(app.getResources().getIdentifier(name + suffix, "array",
				app.getPackageName()));
	}

	/** Taps the screen's entry (its title) on the start screen and starts it; its manager runs. */
	private Audio88549 open() throws Exception {
		Activity start = StartApp.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		ListView list = StartApp.findList(start.getWindow().getDecorView());
		int position = 0;
		// The start entry reads "Playlist " plus the number, since substring(5) drops "Audio"; the
		// loop has no bound, so it relies on that entry being in the list.
		while (!("Playlist " + name.substring(5)).equals(list.getItemAtPosition(position).toString()))
			++position;
		list.performItemClick(null, position, position);
		// The click's started intent is launched as the screen; the cast expects every screen to
		// extend Audio88549.
		return (Audio88549)StartApp.launch(shadowOf(start).getNextStartedActivity());
	}

	private static RecyclerView rows(Activity screen) {
		return (RecyclerView)screen.findViewById(R.id.recycler);
	}

	@Test
	public void opensFromTheStartListsItsExpandedAndSavedTracksAndPlaysOne() throws Exception {
		Audio88549 screen = open();

		assertEquals(name, screen.getClass().getSimpleName());
		List<String> texts = StartApp.texts(screen);
		for (String title : array("_track_titles"))
			assertTrue(title + " in " + texts, texts.contains(title));
		List<String> broadcasts = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents())
			broadcasts.add(intent.getAction());
		// The screen's manager broadcasts under its own prefix, which includes the screen's name.
		String manager = "com.mivorio.dev547329.app517555." + name + ".PlaylistManager.broadcast.";
		assertTrue(broadcasts.contains(manager + "PLAYLIST_EXPANDED"));
		assertTrue(broadcasts.contains(manager + "PLAYLIST_SAVED"));
		assertTrue(app.getFileStreamPath(name + "_playlist.json").exists());

		// A 1000 ms duration with no preparation delay lets a single idle() bring the tapped track
		// to Playing.
		ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(1000, 0));
		rows(screen).getChildAt(0).performClick();
		// The row click only records the service intent; the test hands it to the bound service
		// itself.
		StartApp.audioService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(StartApp.audioService.isPlaying());
		assertEquals(array("_track_titles")[0], StartApp.audioService.getCurrentItem().title);
		// The folder is the screen's name followed by a path ending in the screen's number.
		assertEquals(name + "/playlist_517555_547329_" + name.substring(5), StartApp.audioService.getPlaylist().folder);
	}

	/**
	 * Track info on the row, then the info dialog's title, artist, album, year, stream and
	 * description (null when hidden).
	 */
	private static List<String> trackInfo(Audio88549 screen, int row) throws Exception {
		Audio88549TrackInfoTest.menu(screen, row, R.string.audio_context_menu_track_info);
		// The task may be null when no background lookup was started; otherwise the test waits up
		// to 10 seconds for it, then idles so its result reaches the dialog.
		if (screen.trackInfoTask != null)
			screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		return Audio88549TrackInfoTest.rows(ShadowDialog.getLatestDialog());
	}

	/**
	 * An asset track shows its tags; an asset that cannot be opened shows the item alone; the
	 * stream shows its server's status page. Robolectric prepares a managed dialog only when it
	 * creates it, so each case has a screen of its own.
	 */
	@Test
	public void trackInfoShowsTagsTheFallbackAndTheStreamStatus() throws Exception {
		String[] titles = array("_track_titles");
		String[] descriptions = array("_track_descriptions");
		// The stream is the last track in each screen's arrays.
		int stream = titles.length - 1;

		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Bell Choir");
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "1999");
		// No album tag and no stream status are registered, so those two entries are expected to
		// be null.
		assertEquals(Arrays.asList(titles[0], "Bell Choir", null, "1999", null, descriptions[0]),
				trackInfo(open(), 0));

		Audio88549 screen = open();
		((AudioItem)((PlaylistAdapter)rows(screen).getAdapter()).getItem(0)).url = "missing.wav";
		assertEquals(Arrays.asList(titles[0], null, null, null, null, descriptions[0]), trackInfo(screen, 0));

		// The page holds comma-separated fields; the expected text shows 12 as listeners, 40 as
		// peak, 100 as maximum, 9 as unique, 128 as bitrate and the last field appended to the
		// title.
		serve("<html><body>12,1,40,100,9,128,Evening News</body></html>");
		assertEquals(Arrays.asList(titles[stream] + "\n\nEvening News", null, null, null,
				"Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
				descriptions[stream]), trackInfo(open(), stream));
	}

	/** Serves the lists' stream address, 127.0.0.1:8088. */
	private void serve(String page) throws Exception {
		// The lists' stream address is fixed, so port 8088 must be free; tearDown stops the
		// server.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
		server.createContext("/7.html", exchange -> {
			byte[] bytes = page.getBytes("UTF-8");
			// The length is the UTF-8 byte count, which is not always the string length.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}
}
