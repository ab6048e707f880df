/*
 * Checks playback on Audio88549 through the shared AudioService: row taps, play, pause, next,
 * previous, seeking and stop, the paused-time blink tied to the screen's lifecycle, shuffle and
 * repeat modes kept across screens, and reattaching to a list that is already playing. Every
 * source reports 500 ms, so idling that long lets a track end and the repeat rule choose what
 * plays next. run() idles the main looper, then drains the recorded service starts, handing
 * AudioService commands to the shared instance and building any IntentService by class, until none
 * are left. click, menu and idle all end with run, so assertions see the settled state.
 */
package com.mivorio.dev547329.app517555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio88549PlaybackTest {
	private AudioService service;

	@Before
	public void setUp() {
		StartApp.serveBindings();
		service = StartApp.audioService;
		// The list's tracks are 0.5 s wav files; the stream plays as long here.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** A fresh start plays the first track. */
	private static ActivityController<Audio88549> start() throws Exception {
		// setup() resumes the screen; run() then handles the starts it recorded, which begins the
		// first track.
		ActivityController<Audio88549> screen = Robolectric.buildActivity(Audio88549.class).setup();
		run();
		return screen;
	}

	/** Runs the started services: the playlist manager, and AudioService through its binder's service. */
	private static void run() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The class is loaded from the component name. A start for a class that is neither
			// AudioService nor an IntentService is consumed without running.
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class)
				StartApp.audioService.onStartCommand(intent, 0, 1);
			else if (IntentService.class.isAssignableFrom(type))
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			// Idling after each service lets starts that it posts be found on the next pass.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void idle(long ms) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// Time passing can end a track, and the starts that follow are run at once.
		run();
	}

	private static void click(Audio88549 screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		run();
	}

	private static void menu(Audio88549 screen, int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		run();
	}

	private static String text(Audio88549 screen, int id) {
		return ((TextView)screen.findViewById(id)).getText().toString();
	}

	/** Which of play and pause shows. */
	private static String button(Audio88549 screen) {
		// Gives "none" when neither button is visible.
		return screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play"
				: screen.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "pause" : "none";
	}

	@Test
	public void tappingARowPlaysItAndTheControlsFollowTheService() throws Exception {
		Audio88549 screen = start().get();
		// The first track plays after start, so its title is already in the controls.
		assertEquals("Alarm Clock", text(screen, R.id.track_title));
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		run();
		assertTrue(service.isPlaying());
		assertEquals("Snooze", service.getTitle());
		assertEquals("Snooze", text(screen, R.id.track_title));
		assertEquals("pause", button(screen));
		// The seek bar's maximum equals the 500 ms duration. The total shows 0:00 because 500 ms
		// is less than one whole second.
		assertEquals(500, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
		assertEquals("0:00", text(screen, R.id.time_total));
	}

	@Test
	public void playPausePreviousNextSeekAndStop() throws Exception {
		ActivityController<Audio88549> controller = start();
		Audio88549 screen = controller.get();
		click(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals("play", button(screen));
		// While paused the time blinks, but not while the screen is stopped.
		idle(500);
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		// While stopped, two half-second ticks must both leave the time visible. After resuming,
		// at least one of two ticks must hide it, since the blink phase at resume is not fixed.
		controller.pause().stop();
		for (int tick = 0; tick < 2; ++tick) {
			idle(500);
			assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		}
		controller.restart().resume();
		boolean blinks = false;
		for (int tick = 0; tick < 2; ++tick) {
			idle(500);
			blinks |= screen.findViewById(R.id.time_current).getVisibility() == View.INVISIBLE;
		}
		assertTrue(blinks);
		click(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("pause", button(screen));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
		click(screen, R.id.next);
		assertEquals("Snooze", text(screen, R.id.track_title));
		click(screen, R.id.prev);
		assertEquals("Alarm Clock", text(screen, R.id.track_title));
		SeekBar seekBar = (SeekBar)screen.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true. 250 is half of 500, and both the
		// service position and the bar must land there.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 250, true);
		run();
		assertEquals(250, service.getPosition());
		assertEquals(250, seekBar.getProgress());
		menu(screen, R.id.stop);
		assertTrue(service.isStopped());
		// Stop clears the title, shows play again and resets the bar to 0.
		assertEquals("", text(screen, R.id.track_title));
		assertEquals("play", button(screen));
		assertEquals(0, seekBar.getProgress());
	}

	@Test
	public void shuffleAndRepeatModesAreKeptAndAppliedWhenATrackEnds() throws Exception {
		ActivityController<Audio88549> first = start();
		Audio88549 screen = first.get();
		menu(screen, R.id.repeat_mode_single);
		// With ONE_TRACK, the end of the first track after 500 ms keeps index 0 and playback goes
		// on.
		idle(500);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
		// From ONE_TRACK, clicks step to ALL_TRACKS and then to OFF.
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		click(screen, R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		// With OFF, the end of Alarm Clock moves playback to Snooze.
		idle(500);
		assertEquals("Snooze", service.getTitle());
		RecyclerView rows = (RecyclerView)screen.findViewById(R.id.recycler);
		List<String> order = StartApp.titles(rows, false);
		click(screen, R.id.indicator_shuffle);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Shuffled again until the order differs; the rows follow it and a tap plays the row shown.
		for (int tries = 0; tries < 20 && order.equals(StartApp.titles(rows, false)); ++tries)
			menu(screen, R.id.shuffle_mode_on);
		// The loop above picks shuffle_mode_on up to 20 times until the rows' order differs from
		// the saved one.
		assertEquals(StartApp.titles(rows, false), StartApp.titles(rows, true));
		rows.getChildAt(0).performClick();
		run();
		assertEquals(StartApp.titles(rows, true).get(0), service.getTitle());
		menu(screen, R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
		// Both modes are set just before the screen is destroyed, so the next start must restore
		// them.
		menu(screen, R.id.shuffle_mode_on);
		menu(screen, R.id.repeat_mode_all);
		first.pause().stop().destroy();
		run();

		screen = start().get();
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		// A PopupMenu supplies a Menu object, so the screen's menu callbacks can be called
		// directly and the checked items read.
		Menu menu = new PopupMenu(screen, screen.findViewById(R.id.recycler)).getMenu();
		screen.onCreateOptionsMenu(menu);
		screen.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		// After the last track, ALL_TRACKS starts over at the top of the list.
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(2).performClick();
		// Row 2 is the last track. With ALL_TRACKS, its end after 500 ms must wrap playback to
		// index 0.
		run();
		idle(500);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void goToCurrentTrackSaysThereIsNone() throws Exception {
		Audio88549 screen = start().get();
		// The test expects the no-current-track toast even though the first track is playing.
		menu(screen, R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	/** Home and back to the screen, then Back and a new screen: both show and drive the playing track. */
	@Test
	public void comingBackReattachesToThePlayingList() throws Exception {
		ActivityController<Audio88549> first = start();
		first.pause().stop();
		// While the screen is stopped, 500 ms pass and Alarm Clock ends, so the restarted screen
		// must show Snooze.
		run();
		idle(500);
		first.restart().resume();
		run();
		assertEquals("Snooze", text(first.get(), R.id.track_title));
		assertEquals("pause", button(first.get()));
		click(first.get(), R.id.prev);
		assertEquals("Alarm Clock", service.getTitle());
		// Next returns playback to Snooze, which the later screens must leave playing.
		click(first.get(), R.id.next);

		// A new screen leaves the playing track alone, also when its list comes before the binding.
		first.pause().stop().destroy();
		run();
		// A fresh screen must not change the track already playing.
		start();
		assertEquals("Snooze", service.getTitle());
		Audio88549 second = StartApp.openWithTheListFirst(Audio88549.class, "Audio88549");
		assertEquals("Snooze", text(second, R.id.track_title));
		assertEquals("pause", button(second));
		click(second, R.id.next);
		// From Snooze, next gives Morning Show, the third track.
		assertEquals("Morning Show", text(second, R.id.track_title));
	}
}
