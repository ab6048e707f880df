package com.mivorio.dev547329.app517555;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Track info from a row's context menu: progress dialog 3, then info dialog 2. */
@RunWith(RobolectricTestRunner.class)
public class Audio88549TrackInfoTest {
	/**
	 * Asset folder with the playlist's tracks; track1.wav and track2.wav are read from here.
	 */
	static final String FOLDER = "Audio88549/playlist_517555_547329_88549";
	private Audio88549 screen;
	private HttpServer server;
	/**
	 * Paths the local server was asked for, in order, so tests can count status requests.
	 */
	private final List<String> requests = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		StartApp.serveBindings();
		screen = openScreen();
	}

	@After
	public void tearDown() {
		// Only tests that called serve have a server; stopping it frees port 8088 for the next
		// test.
		if (server != null)
			server.stop(0);
	}

	static Audio88549 openScreen() throws Exception {
		Audio88549 screen = Robolectric.buildActivity(Audio88549.class).setup().get();
		// The playlist services must run before the rows exist.
		StartApp.runServices();
		return screen;
	}

	/** Long-presses the row and picks the context-menu entry with that label. */
	static void menu(Audio88549 screen, int row, int label) {
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		// Scans entries by label with no bound, so the label must be in the menu.
		int position = 0;
		while (!screen.getString(label).equals(menu.getItemAtPosition(position).toString()))
			++position;
		// The position doubles as the item id.
		menu.performItemClick(menu.getChildAt(position), position, position);
	}

	/** Track info on the row: progress dialog 3 shows, then is removed (under Robolectric, not dismissed). */
	private Dialog trackInfo(int row) throws Exception {
		menu(screen, row, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// When the screen keeps no task there is nothing to wait for; otherwise the lookup gets up
		// to 10 s before the looper delivers its result.
		if (screen.trackInfoTask != null)
			screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
		// The managed progress dialog must be gone once the result arrives.
		assertNull(shadowOf(screen).getDialogById(3));
		return ShadowDialog.getLatestDialog();
	}

	/** The info dialog's title, artist, album, year, stream and description; null when hidden. */
	static List<String> rows(Dialog info) {
		// Each view gives its text when visible and null when hidden; a stream with no tags yields
		// title, null, null, null, status, description.
		assertTrue(info.isShowing());
		List<String> rows = new ArrayList<String>();
		for (int id : new int[] { R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
				R.id.shoutcast_text, R.id.description_text }) {
			TextView view = (TextView)info.findViewById(id);
			rows.add(view.getVisibility() == View.VISIBLE ? view.getText().toString() : null);
		}
		return rows;
	}

	/** Serves the playlist's stream address, 127.0.0.1:8088. */
	private void serve(int status, String body) throws Exception {
		// The playlist's stream address is fixed, so the server binds that exact port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
		server.createContext("/", exchange -> {
			// Records each path before answering, including error answers.
			requests.add(exchange.getRequestURI().getPath());
			byte[] bytes = body.getBytes("UTF-8");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
	}

	/** The retriever keys an asset by descriptor and offset; here by the offset alone. */
	@Test
	public void assetTrackShowsTitleTagsAndDescription() throws Exception {
		// The asset's start offset inside the package identifies it; the transform keys every
		// descriptor the same way, so the tags added under "asset@" plus that offset are what the
		// screen reads.
		AssetFileDescriptor asset = screen.getAssets().openFd(FOLDER + "/track2.wav");
		DataSource source = DataSource.toDataSource("asset@" + asset.getStartOffset());
		asset.close();
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

		// Artist and year come from the retriever; album and stream status are hidden.
		assertEquals(Arrays.asList("Snooze", "Band", null, "1999", null, "A gentle beep, five minutes later."),
				rows(trackInfo(1)));
	}

	@Test
	public void liveStreamShowsTheServerStatus() throws Exception {
		// The status body is a comma-separated line; the expected text shows 12 listeners, 40
		// peak, 100 maximum, 9 unique, 128 kbps and the song "Band - Song", which is appended to
		// the title.
		serve(200, "<html><body>12,1,40,100,9,128,Band - Song</body></html>");
		assertEquals(Arrays.asList("Morning Show\n\nBand - Song", null, null, null,
				"Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\nBitrate: 128 kbps",
				"The morning show, live."), rows(trackInfo(2)));
		// A single request for /7.html was made.
		assertEquals(Arrays.asList("/7.html"), requests);
	}

	/** A stream that answered with an error (-1 here) is not asked again: the plain dialog shows. */
	@Test
	public void failedStreamIsNotAskedAgain() throws Exception {
		// A 500 with an empty body counts as a failed status lookup.
		serve(500, "");
		List<String> plain = Arrays.asList("Morning Show", null, null, null, null, "The morning show, live.");
		Dialog info = trackInfo(2);
		assertEquals(plain, rows(info));
		info.dismiss();
		// The second lookup shows the same plain rows and sends no new request.
		assertEquals(plain, rows(trackInfo(2)));
		assertEquals(Arrays.asList("/7.html"), requests);
	}

	@Test
	public void assetThatCannotBeOpenedShowsTitleAndDescription() throws Exception {
		// Row 1 now names an asset that cannot be opened, so no tags are read and only title and
		// description show.
		Audio88549_PlaylistManager.getCurrentPlaylist().getItem(1).url = "missing.wav";
		assertEquals(Arrays.asList("Snooze", null, null, null, null, "A gentle beep, five minutes later."),
				rows(trackInfo(1)));
	}

	/**
	 * Recreated during an asset's lookup, the framework prepares the restored progress dialog
	 * before the list is loaded again (Robolectric does not restore managed dialogs, so that step
	 * is taken here).
	 */
	@Test
	public void recreatedDuringAnAssetLookupShowsTheTrack() throws Exception {
		ActivityController<Audio88549> controller = Robolectric.buildActivity(Audio88549.class).setup();
		StartApp.runServices();
		// The executor drops the lookup, so it never runs before the recreate.
		ShadowPausedAsyncTask.overrideExecutor(lookup -> {});
		menu(controller.get(), 1, R.string.audio_context_menu_track_info);
		screen = controller.recreate().get();
		// Stands in for the framework's restore of managed dialog 3; the screen then shows the
		// track once its list is loaded again.
		screen.onPrepareDialog(3, new ProgressDialog(screen));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Snooze", null, null, null, null, "A gentle beep, five minutes later."),
				rows(ShadowDialog.getLatestDialog()));
	}

	/** The lookup is held back so that the cancel comes first. */
	@Test
	public void cancellingTheProgressDialogDropsTheLookup() throws Exception {
		List<Runnable> held = new ArrayList<Runnable>();
		// Lookups are collected instead of run, so the cancel comes first.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		menu(screen, 1, R.string.audio_context_menu_track_info);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Kept because the screen clears its own field on cancel.
		TrackInfoTask task = screen.trackInfoTask;
		progress.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The held lookup runs only after the cancel has been handled.
		for (Runnable runnable : held)
			runnable.run();
		shadowOf(Looper.getMainLooper()).idle();

		// The task is cancelled, the screen drops it, dialog 3 is removed, and no info dialog
		// appears after the progress one.
		assertTrue(task.isCancelled());
		assertNull(screen.trackInfoTask);
		assertFalse(progress.isShowing());
		assertNull(shadowOf(screen).getDialogById(3));
		assertSame(progress, ShadowDialog.getLatestDialog());
	}
}
