/*
 * Drives Audio88543 under Robolectric, opening it from the launcher list and checking its rows,
 * playback controls, shuffle and repeat toggles, track-info dialogs for a tagged asset and a
 * stream, ringtone setting, sharing and Up navigation. setUp maps every asset file descriptor to
 * one data source and gives that source and the stream durations, so the shadow player can prepare
 * either. Service starts are only recorded, so the helpers pass them to the shared AudioService by
 * hand. press, choose and info also advance the main looper, so the screen's posted updates run
 * before a test asserts.
 */
package com.mivorio.dev547329.app517555;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Audio88543Test {
	/**
	 * Url of the stream row. The stream-status test binds a local server to this host and port and
	 * serves /7.html there, and the share test expects this url in its text.
	 */
	private static final String STREAM = "http://127.0.0.1:8088/";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService audio;

	/** The screen binds the real services; an asset track opens as "asset". */
	@Before
	public void setUp() {
		// Every descriptor becomes the data source "asset", whatever its offset. The one MediaInfo
		// below and any tags a test adds therefore apply to each asset track opened by descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		// With 3000 ms the controls show 0:03 as the total time.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(600000, 0));
		StartApp.serveBindings();
		// Tests keep this instance so they can call onStartCommand on it and read its playing
		// state, title and modes directly.
		audio = StartApp.audioService;
	}

	/** Clicks the control and hands the intent it sends to the player. */
	private void press(View control) {
		control.performClick();
		// The click must have started a service, otherwise null is passed on. The recorded intent
		// is handed to onStartCommand with flags 0 and start id 1.
		audio.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks an entry of a list the app shows. */
	private static void choose(ListView list, String entry) {
		// Every entry whose text matches is clicked, not only the first. An absent entry clicks
		// nothing, so the failure shows up in a later assertion.
		for (int i = 0; i < list.getCount(); i++) {
			if (entry.equals(list.getItemAtPosition(i).toString()))
				shadowOf(list).performItemClick(i);
		}
		// 100 ms of looper time lets work that the click posted with a delay run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Opens the screen from the start screen; its manager runs. */
	private Audio88543 open() throws Exception {
		// Opening through the launcher list, rather than building Audio88543 directly, also checks
		// that Activity000 routes this label to this class.
		Activity start = StartApp.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		choose(StartApp.findList(start.getWindow().getDecorView()), "Playlist 88543");
		// The cast throws if the tapped label started some other screen.
		Audio88543 screen = (Audio88543) StartApp.launch(shadowOf(start).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return screen;
	}

	private static View row(Audio88543 screen, int index) {
		// getChildAt counts laid-out children, so index is a displayed position and follows the
		// shown order after a shuffle.
		return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
	}

	/** Picks the entry of the row's context menu. */
	private static void pick(Audio88543 screen, int index, String entry) {
		row(screen, index).performLongClick();
		// The long-press menu is a framework AlertDialog. The info dialog that info() waits for is
		// the support-library AlertDialog.
		choose(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView(), entry);
	}

	/** Waits until done and the info dialog shows, then gives its view. */
	private static View info(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times with 25 ms sleeps, about five seconds, because the lookup runs
		// off the main thread and a progress dialog shows before the info dialog. After the limit
		// the latest dialog is used anyway, so a timeout ends in a failed assertion.
		for (int i = 0; i < 200 && !(done.getAsBoolean() && ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
	}

	/** The text of a shown view, null when it is hidden. */
	private static String text(View parent, int id) {
		View view = parent.findViewById(id);
		// A view that is GONE or INVISIBLE gives null, so a test can assert that a field is not
		// shown.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	@Test
	public void listsTheTracksExpandedSavedAndLoadedAgain() throws Exception {
		Audio88543 screen = open();
		assertEquals("Low Hum", text(row(screen, 0), R.id.row_title));
		assertEquals("Quiet music through the night.", text(row(screen, 1), R.id.row_description));

		// A second open must show the same rows. A single PLAYLIST_EXPANDED broadcast across both
		// opens shows that only the first start expanded the list.
		assertEquals("Night Stream", text(row(open(), 1), R.id.row_title));
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> intent.getAction().endsWith("PLAYLIST_EXPANDED")).count());
	}

	@Test
	public void playsARowAndFollowsTheControls() throws Exception {
		Audio88543 screen = open();
		View controls = screen.findViewById(R.id.music_controls);
		// Row 0 is the asset track, so 3000 ms gives the 0:03 total below. While it plays, the
		// pause button takes the play button's place.
		press(row(screen, 0));
		assertTrue(audio.isPlaying());
		assertEquals("Low Hum", text(controls, R.id.track_title));
		assertEquals("0:03", text(controls, R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		// Pause first, then next and prev. From the asset track, next gives the stream and prev
		// returns to the asset.
		for (int id : new int[] { R.id.pause, R.id.next, R.id.prev }) {
			press(screen.findViewById(id));
			if (id == R.id.pause)
				assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
			else
				assertEquals(id == R.id.next ? "Night Stream" : "Low Hum", text(controls, R.id.track_title));
		}

		// A new screen whose list comes before the binding leaves the playing track alone.
		press(row(screen, 1));
		// Row 1 was pressed first, so the checks below show that the new screen neither restarted
		// nor replaced the track playing.
		StartApp.openWithTheListFirst(Audio88543.class, "Audio88543");
		assertTrue(audio.isPlaying());
		assertEquals("Night Stream", audio.getTitle());
	}

	@Test
	public void shuffleAndRepeatButtonsSwitchTheModes() throws Exception {
		Audio88543 screen = open();
		RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
		List<String> order = StartApp.titles(rows, false);
		List<String> seen = new ArrayList<String>();
		// Two shuffle clicks turn shuffle on and then off. Three repeat clicks step OFF to
		// ONE_TRACK, then ALL_TRACKS, then OFF. Each step records the toast together with the
		// service's modes.
		for (int id : new int[] { R.id.indicator_shuffle, R.id.indicator_shuffle, R.id.indicator_repeat,
				R.id.indicator_repeat, R.id.indicator_repeat }) {
			screen.findViewById(id).performClick();
			seen.add(ShadowToast.getTextOfLatestToast() + " " + audio.getShuffleMode() + " " + audio.getRepeatMode());
		}
		assertEquals("[Shuffle is on SHUFFLE OFF, Shuffle is off SEQUENTIAL OFF, Repeating the current song SEQUENTIAL "
				+ "ONE_TRACK, Repeating all songs SEQUENTIAL ALL_TRACKS, Repeat is off SEQUENTIAL OFF]", seen.toString());

		// Shuffled until the order differs; the rows follow it and a tap plays the row shown.
		for (int tries = 0; tries < 40 && order.equals(StartApp.titles(rows, false)); ++tries)
			screen.findViewById(R.id.indicator_shuffle).performClick();
		// The loop above clicks the toggle until the rows' order differs from the saved one or 40
		// clicks pass, because with two rows a shuffle can leave the order unchanged.
		assertEquals(StartApp.titles(rows, false), StartApp.titles(rows, true));
		press(row(screen, 0));
		// Row 0 is read after the shuffle, so this checks that the tap plays the track shown there
		// rather than the first track of the earlier order.
		assertEquals(StartApp.titles(rows, true).get(0), audio.getTitle());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Tags are keyed by the "asset" source that setUp maps every descriptor to, so the
		// retriever finds them. No album is added.
		DataSource asset = DataSource.toDataSource("asset");
		addMetadata(asset, METADATA_KEY_TITLE, "Hum");
		addMetadata(asset, METADATA_KEY_ARTIST, "Tone Band");
		addMetadata(asset, METADATA_KEY_YEAR, "2001");
		pick(open(), 0, "Track info");
		View info = info(() -> true);
		assertEquals("Hum", text(info, R.id.title_text));
		assertEquals("Tone Band", text(info, R.id.artist_text));
		assertEquals("2001", text(info, R.id.year_text));
		// The description does not come from the file tags; only title, artist and year were set.
		assertEquals("A calm low tone.", text(info, R.id.description_text));
		// The asset has no server status, so that view stays hidden.
		assertNull(text(info, R.id.shoutcast_text));
	}

	/**
	 * Recreated during the lookup, the restored progress dialog is prepared before the list loads
	 * (Robolectric does not restore managed dialogs, so that step is taken here). The asset can't
	 * be found without the list's folder, so the dialog is taken down.
	 */
	@Test
	public void recreatedDuringAnAssetLookupTakesTheDialogDown() throws Exception {
		// Built directly rather than through open(), so this screen is set up without the
		// launcher.
		ActivityController<Audio88543> controller = Robolectric.buildActivity(Audio88543.class).setup();
		StartApp.runServices();
		// The executor drops the lookup, so it never completes and the progress dialog is still up
		// when the screen is recreated.
		ShadowPausedAsyncTask.overrideExecutor(lookup -> {});
		pick(controller.get(), 0, "Track info");
		Audio88543 screen = controller.recreate().get();
		screen.onPrepareDialog(3, new ProgressDialog(screen));
		StartApp.runServices();
		assertNull(shadowOf(screen).getDialogById(3));
		// Once the dialog is taken down, the list still loads into the rows.
		assertEquals("Low Hum", text(row(screen, 0), R.id.row_title));
	}

	@Test
	public void trackInfoOfTheStreamShowsItsServerStatus() throws Exception {
		// Held in an array so the handler lambda can count requests. The first request gets a
		// status line and every later one gets "down".
		int[] requests = { 0 };
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8088), 0);
		server.createContext("/7.html", exchange -> {
			// By the assertions below, this line gives 12 listeners with 9 unique, a peak of 40, a
			// maximum of 100, 128 kbps, and "Late Song" appended to the track title after a blank
			// line.
			byte[] body = (requests[0]++ == 0 ? "12,1,40,100,9,128,Late Song" : "down").getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Audio88543 screen = open();
			pick(screen, 1, "Track info");
			// done is true at once here, so only the info dialog is waited for.
			View info = info(() -> true);
			assertEquals("Night Stream\n\nLate Song", text(info, R.id.title_text));
			assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMaximum listeners: 100\n"
					+ "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));

			// After a bad page the url is not asked again. Robolectric prepares a dialog only on creation.
			for (int round = 0; round < 2; round++) {
				// The info dialog is removed so that the next pick creates it again and fills it
				// again.
				screen.removeDialog(2);
				pick(screen, 1, "Track info");
				// The second request gets "down", so only the bare title shows. In the first round
				// the wait lasts until that request arrives. The second round must make no request
				// at all, which the count of 2 below confirms.
				assertEquals("Night Stream", text(info(() -> requests[0] == 2), R.id.title_text));
			}
			assertEquals(2, requests[0]);
		} finally {
			// stop(0) frees port 8088 at once for the other tests that use this url.
			server.stop(0);
		}
	}

	@Test
	public void setsTheAssetAsRingtoneNotificationAndAlarm() throws Exception {
		// The media provider fake from SetRingtoneServiceTest, mounted external storage and the
		// granted write permission are all in place before the screen opens.
		Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio88543 screen = open();
		for (String entry : new String[] { "Set as ringtone", "Set as notification sound", "Set as alarm sound" }) {
			pick(screen, 0, entry);
			// A pick only records a service start; running it here applies each sound type before
			// the next entry is picked.
			StartApp.runServices();
		}
		for (int type : new int[] { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
				RingtoneManager.TYPE_ALARM })
			assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
	}

	@Test
	public void sharesATrackWithItsStreamUrl() throws Exception {
		Audio88543 screen = open();
		pick(screen, 1, "Share");
		// The expected text is the prefix, the row's title and the stream url, joined by spaces.
		assertEquals("Listening to Night Stream " + STREAM,
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upReturnsToTheStart() throws Exception {
		Audio88543 screen = open();
		// Up must open Activity000 and finish this screen.
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
