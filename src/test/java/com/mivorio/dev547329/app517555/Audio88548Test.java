/*
 * Exercises Audio88548 with Robolectric, starting every test from a screen that setUp opens with
 * its first track playing. AsyncTasks run inline and every source gets the same 2000 ms media
 * info, so lookups and playback settle within the test's own calls. The run helper drains recorded
 * service starts and idles the main looper afterwards. It builds the playlist manager and ringtone
 * IntentServices and hands AudioService commands to the shared instance. open, click and
 * contextItem each end with run, so assertions see the settled screen, and tests that reopen or
 * recreate the screen store it in activity.
 */
package com.mivorio.dev547329.app517555;

import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio88548Test {
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioService service;
	private Audio88548 activity;

	@Before
	public void setUp() {
		// Every data source, asset or stream, gets this info, so any track can be prepared, and
		// 2000 ms shows as a 0:02 total.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 100));
		// Runnable::run does each AsyncTask's work on the calling thread, so a lookup has finished
		// by the time run() idles the looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		StartApp.serveBindings();
		service = StartApp.audioService;
		activity = open();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the services the screen started but the cache's. */
	private void run() {
		// Each start is taken off the queue; one for any other service is consumed without
		// running. The update step idles the looper, so starts that the handled service posts are
		// picked up on the next pass.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; idle(0)) {
			String name = intent.getComponent().getClassName();
			if (name.endsWith("Audio88548_PlaylistManager"))
				Robolectric.buildIntentService(Audio88548_PlaylistManager.class, intent).create().handleIntent();
			else if (name.endsWith("AudioService"))
				service.onStartCommand(intent, 0, 1);
			else if (name.endsWith("SetRingtoneService"))
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		}
		// 200 ms of looper time lets delayed UI updates run before the caller asserts.
		idle(200);
	}

	private Audio88548 open() {
		// setup() takes the screen through create, start and resume, and run() then handles the
		// services it started.
		Audio88548 opened = Robolectric.buildActivity(Audio88548.class).setup().get();
		run();
		return opened;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		run();
	}

	private RecyclerView rows() {
		return (RecyclerView) activity.findViewById(R.id.recycler);
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private void contextItem(int row, String title) {
		rows().getChildAt(row).performLongClick();
		// Entries are matched by their adapter text. An unknown title clicks nothing, so the
		// failure shows up later.
		ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < menu.getCount(); i++) {
			if (menu.getAdapter().getItem(i).toString().equals(title))
				menu.performItemClick(null, i, 0);
		}
		run();
	}

	private View trackInfo(int row) {
		contextItem(row, "Track info");
		// The track-info dialog is the latest dialog here only because lookups run inline and
		// run() has idled the looper.
		return ShadowDialog.getLatestDialog().getWindow().getDecorView();
	}

	private static String text(View root, int id) {
		// Unlike the helper in Audio88543Test, this reads hidden views too and throws if the id is
		// missing.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private String text(int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	@Test
	public void listsTheExpandedTracksAndLoadsThemOnTheNextStart() {
		assertEquals(3, rows().getAdapter().getItemCount());
		assertEquals("Harbor Horn", text(rows().getChildAt(1), R.id.row_title));
		// A fresh start plays the first track.
		assertTrue(service.isPlaying());
		assertEquals("Sea Shell", text(R.id.track_title));

		// The next start loads the saved list.
		Audio88548_PlaylistManager.setPlaylist(null);
		// The manager's playlist was cleared above, so this open must read the saved list. The
		// PLAYLIST_LOADED broadcast reports that, and the three rows show that nothing was lost.
		activity = open();
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith("PLAYLIST_LOADED")));
		assertEquals(3, rows().getAdapter().getItemCount());
	}

	@Test
	public void playsATappedRowAndFollowsTheControls() {
		rows().getChildAt(1).performClick();
		// The tap only records a start for AudioService; run() hands it the play command.
		run();
		assertEquals("Harbor Horn", text(R.id.track_title));
		assertEquals("0:02", text(R.id.time_total));
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.pause);
		assertTrue(service.isPaused());
		// The time blinks while paused.
		idle(500);
		// After 500 ms of pause the current time is hidden in a blink phase. One second after play
		// resumes it must be visible again.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(service.isPlaying());
		idle(1000);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.next);
		// From Harbor Horn, next gives Coast Radio and prev returns to Harbor Horn.
		assertEquals("Coast Radio", service.getTitle());
		click(R.id.prev);
		assertEquals("Harbor Horn", service.getTitle());

		// A new screen whose list comes before the binding leaves the playing track alone.
		activity = StartApp.openWithTheListFirst(Audio88548.class, "Audio88548");
		// Harbor Horn was playing before this screen opened and must still be playing afterwards.
		assertTrue(service.isPlaying());
		assertEquals("Harbor Horn", text(R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatReachTheServiceAndAreKept() {
		// The order is taken before shuffle is turned on, so the loop below can tell when it has
		// changed.
		List<String> order = StartApp.titles(rows(), false);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		// Shuffled again until the order differs; the rows follow it and a tap plays the row shown.
		for (int tries = 0; tries < 20 && order.equals(StartApp.titles(rows(), false)); ++tries)
			shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		// The loop above clicks the shuffle_mode_on item up to 20 times until the three rows'
		// order differs from the saved one.
		assertEquals(StartApp.titles(rows(), false), StartApp.titles(rows(), true));
		rows().getChildAt(0).performClick();
		run();
		// Row 0 is read after the shuffle, so the service must play the track shown first rather
		// than the earlier first track.
		assertEquals(StartApp.titles(rows(), true).get(0), service.getTitle());
		click(R.id.indicator_repeat);
		// From OFF, one repeat click gives ONE_TRACK and a second gives ALL_TRACKS.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		click(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		activity = open();
		// After a new screen opens, the playlist the service holds still has ALL_TRACKS.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
	}

	@Test
	public void showsTheTagsOfAnAssetTrack() throws Exception {
		// Each descriptor maps to "fd" plus its offset, so assets inside one file get distinct
		// data sources. The source for track1 is rebuilt from its own start offset.
		DataSource.setFileDescriptorTransform((fd, offset) -> "fd" + offset);
		AssetFileDescriptor track = app.getAssets().openFd("Audio88548/playlist_517555_547329_88548/track1.wav");
		DataSource source = DataSource.toDataSource("fd" + track.getStartOffset());
		// Only the offset was needed, so the descriptor is closed at once.
		track.close();
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Shell Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tide Band");
		View info = trackInfo(0);
		assertEquals("Shell Song", text(info, R.id.title_text));
		assertEquals("Tide Band", text(info, R.id.artist_text));
		// The description comes from the list, since the tags set only title and artist.
		assertEquals("A soft rising tone.", text(info, R.id.description_text));
	}

	/**
	 * Recreated during the lookup, the restored progress dialog is prepared before the list loads
	 * (Robolectric does not restore managed dialogs, so that step is taken here): the track's own
	 * title and description show.
	 */
	@Test
	public void recreatedDuringAnAssetLookupShowsTheTrack() {
		ActivityController<Audio88548> controller = Robolectric.buildActivity(Audio88548.class).setup();
		run();
		// From here the executor drops lookups, so the one started below never runs.
		ShadowPausedAsyncTask.overrideExecutor(lookup -> {});
		activity = controller.get();
		contextItem(0, "Track info");
		activity = controller.recreate().get();
		activity.onPrepareDialog(3, new ProgressDialog(activity));
		// Runs what preparing the restored dialog posted. The info dialog that then shows must
		// carry the list's title and description for the first row.
		idle(0);
		View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		assertEquals("Sea Shell", text(info, R.id.title_text));
		assertEquals("A soft rising tone.", text(info, R.id.description_text));
	}

	@Test
	public void showsTheStatusOfAStreamAndSkipsAUrlThatFailed() throws Exception {
		// Port 0 lets the system choose a free port; the url below is built from the port actually
		// bound.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		int[] requests = { 0 };
		// Held in an array so the test can change the served page while the handler runs. The
		// first page has no status line.
		String[] page = { "no status here" };
		server.createContext("/7.html", exchange -> {
			requests[0]++;
			byte[] body = page[0].getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// The list's stream is pointed at this server.
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			// The change is made on the service's playlist in memory, so it is set again after the
			// screen is reopened.
			service.getPlaylist().getItem(2).url = url;
			View info = trackInfo(2);
			assertEquals("Coast Radio", text(info, R.id.title_text));
			// A page without a status line leaves the status view hidden.
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			trackInfo(2);
			// The second lookup made no request, because the url that gave no status is skipped.
			assertEquals(1, requests[0]);

			// By the assertions below, this line gives 5 listeners with 4 unique, and "Low Tide"
			// is appended to the title.
			page[0] = "<html><body>5,1,9,100,4,128,Low Tide</body></html>";
			// The new screen asks the url again, which the status shown below bears out.
			activity = open();
			service.getPlaylist().getItem(2).url = url;
			info = trackInfo(2);
			assertEquals("Coast Radio\n\nLow Tide", text(info, R.id.title_text));
			assertTrue(text(info, R.id.shoutcast_text).startsWith("Online\nListeners: 5 (4 unique)"));
		} finally {
			server.stop(0);
		}
	}

	private void setWriteSettings(int mode) {
		// Sets the WRITE_SETTINGS app op for this app's uid through the AppOpsManager shadow.
		shadowOf(app.getSystemService(AppOpsManager.class))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void setsATrackAsRingtoneNotificationAndAlarm() {
		SetRingtoneServiceTest.MediaProvider media =
				Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without leave to modify settings the screen asks for it first.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		// With the op errored, the entry opens a dialog whose positive button must start the
		// system's manage-write-settings screen.
		contextItem(1, "Set as ringtone");
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
				.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		// The op is allowed before the result arrives, so the screen's response to the result can
		// go on and set the ringtone.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		run();
		// The provider fake records the uri it inserted, and each default sound must point at it.
		assertNotNull(media.inserted);
		assertEquals(media.inserted, getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
		contextItem(0, "Set as notification sound");
		// The op stays allowed, so later entries set their sound without another dialog.
		assertEquals(media.inserted, getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
		contextItem(0, "Set as alarm sound");
		assertEquals(media.inserted, getActualDefaultRingtoneUri(app, TYPE_ALARM));
	}

	@Test
	public void sharesARowAndTheTrackPlaying() {
		contextItem(2, "Share");
		// Sharing a row adds that row's url after its title.
		assertEquals("Listening to Coast Radio http://127.0.0.1:8088/",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(activity).clickMenuItem(R.id.share);
		// Sharing from the menu names the track playing, Sea Shell, and adds no url.
		assertEquals("Listening to Sea Shell", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void upReturnsToActivity000() {
		// Up must open Activity000 and finish this screen.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Activity000.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}
}
