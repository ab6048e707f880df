/*
 * Drives AudioService and SoundboardService under Robolectric: each test binds a service the way
 * the screens do, gives it a three-track playlist and then feeds action intents straight into
 * onStartCommand. setUp registers every URL with ShadowMediaPlayer, so each track takes 100 ms to
 * prepare and then plays for 2000 ms. The idle helper moves the paused main looper's clock
 * forward, which lets preparation, playback progress and track completion happen at known times.
 * The assertions read back the service's state, the shared playlist's current index, the
 * foreground notification, and the broadcasts the application shadow captured, picked out by
 * action and extra. bind must run before any send, because it installs the playlist and turns auto
 * start off.
 */
package com.mivorio.dev547329.app517555;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix shared by action, extra and broadcast names; every name built from it must match the
	 * service's strings exactly.
	 */
	private static final String X = "com.mivorio.dev547329.app517555.";
	private static final String ONE = "/data/one.wav", TWO = "/data/two.wav", THREE = "http://127.0.0.1:1/three.mp3";
	private Application app;
	private Playlist playlist;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo(2000, 100) gives each source a 2000 ms duration and a 100 ms preparation
		// delay; the live URL is registered here too, for the soundboard URL intent.
		for (String url : new String[] { ONE, TWO, THREE, "http://127.0.0.1:1/live" })
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(2000, 100));
		// The four arrays are parallel: entry i of the URLs, titles, descriptions and types
		// together make track i, so THREE is the only URL-typed track.
		playlist = new Playlist.PlaylistExpander("list", "List").expand(new String[] { ONE, TWO, THREE },
				new String[] { "One", "Two", "Three" }, new String[] { "", "", "" },
				new String[] { "file", "file", "url" }).build();
	}

	/** Binds as the screens do and hands over the playlist. */
	private <T extends AudioService> T bind(Class<T> type) {
		// The same START intent, with player type 0, goes both to service creation and to onBind.
		Intent intent = new Intent(X + "audio.action.START").putExtra(X + "extra.PLAYER_TYPE", 0);
		AudioService created = Robolectric.buildService(type, intent).create().get();
		@SuppressWarnings("unchecked")
		T service = (T)((ServiceBinder<AudioService>)created.onBind(intent)).serviceReference.get();
		service.setPlaylist(playlist);
		// Start index 0 with auto start off means nothing plays until a test sends an action.
		service.startIndex = 0;
		service.setAutoStart(false);
		return service;
	}

	private static void send(AudioService service, String action, int trackIndex) {
		// Flags 0 and start id 1; the tests pass -1 as the track index when the action needs no
		// track.
		service.onStartCommand(new Intent(action).putExtra(X + "extra.TRACK_INDEX", trackIndex), 0, 1);
	}

	private static void idle(long ms) {
		// idleFor advances the looper clock by ms and runs every task that becomes due; idle(0)
		// runs only tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The values of one extra in the broadcasts with the action, in order. */
	private List<String> sent(String action, String extra) {
		List<String> values = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((X + "broadcast." + action).equals(intent.getAction()))
				values.add(String.valueOf(intent.getExtras() != null ? intent.getExtras().get(X + "extra." + extra) : null));
		}
		return values;
	}

	private static String notificationText(AudioService service) {
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// Requires that the service has gone foreground at least once; otherwise the shadow has no
		// notification and this line throws.
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void playsATrackOfThePlaylist() {
		AudioService service = bind(AudioService.class);
		send(service, service.getPlayAction(), 1);
		// Before the looper runs, the 100 ms preparation delay has not passed, so only Preparing
		// has been broadcast.
		assertEquals("[Preparing]", sent("STATE_CHANGED", "STATE").toString());
		idle(100);
		assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
		assertEquals("[0, 0]", sent("STATE_CHANGED", "PLAYER_TYPE").toString());
		// Track index 1 selects the second entry, so the now-playing text is its title, "Two".
		assertEquals("[Two]", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").toString());
		assertEquals(1, sent("TRACK_CHANGED", "STATE").size());
		assertTrue(service.isPlaying());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(TWO, service.getCurrentItem().url);
		assertEquals(2000, service.getDuration());
		assertEquals("Two (playing)", notificationText(service));
	}

	@Test
	public void pausesResumesSeeksAndStops() {
		AudioService service = bind(AudioService.class);
		send(service, service.getPlayAction(), -1);
		// 100 ms of preparation plus 500 ms of playback leaves the position at 500, which the
		// resume below is expected to keep.
		idle(600);
		assertEquals(0, playlist.getCurrentIndex());
		send(service, service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		assertTrue(shadowOf(service).isForegroundStopped());
		// The play button sends the current index: the paused track goes on where it was.
		send(service, service.getPlayAction(), 0);
		assertTrue(service.isPlaying());
		assertEquals(500, service.getPosition());
		assertEquals("[Preparing, Playing, Paused, Playing]", sent("STATE_CHANGED", "STATE").toString());
		service.seekTo(1500);
		// The seek completes through the looper, so the position broadcast appears only after
		// idle(0).
		idle(0);
		assertEquals("[1500]", sent("POSITION_CHANGED", "SEEK_POSITION").toString());
		assertEquals(1500, service.getPosition());
		send(service, service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		// After STOP the service has no track, its position reads -1 and its title reads empty.
		assertEquals(-1, service.getPosition());
		assertEquals("", service.getTitle());
	}

	@Test
	public void nextAndPreviousTracks() {
		AudioService service = bind(AudioService.class);
		send(service, service.getPlayAction(), 0);
		// NEXT from index 0 moves to "Two"; the two PREVs that follow are expected to end on index
		// 0.
		send(service, service.getNextAction(), -1);
		assertEquals("Two", service.getTitle());
		send(service, service.getPrevAction(), -1);
		send(service, service.getPrevAction(), -1);
		assertEquals(0, playlist.getCurrentIndex());
		assertEquals("One", service.getTitle());
		// No idle has run since the first PLAY, so each track change happened while still
		// preparing; idle(100) lets the last one finish.
		idle(100);
		assertTrue(service.isPlaying());
	}

	@Test
	public void repeatModeAppliesWhenATrackEnds() {
		AudioService service = bind(AudioService.class);
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service, service.getPlayAction(), 1);
		// At 2100 ms the first play of index 1 ends (100 ms preparing plus 2000 ms playing);
		// ONE_TRACK then prepares the same index again, and it is playing by 2200 ms.
		idle(2200);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("[Preparing, Playing, Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// The replay started at 2200 ms and ends at 4200 ms; with repeat off, the end moves on to
		// index 2.
		idle(2000);
		assertEquals(2, playlist.getCurrentIndex());
		// THREE is the last track and ends 2100 ms later; with repeat off, the service stops
		// instead of wrapping.
		idle(2100);
		assertTrue(service.isStopped());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// With ALL_TRACKS and shuffle set directly on the playlist, the end of index 2 is expected
		// to continue at index 0.
		send(service, service.getPlayAction(), 2);
		idle(2200);
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError() {
		// setDataSource for TWO now throws the IOException, so only the second PLAY fails.
		ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("gone"));
		AudioService service = bind(AudioService.class);
		send(service, service.getPlayAction(), 0);
		idle(100);
		// The failure is handled during onStartCommand itself, so the service is already stopped
		// without idling.
		send(service, service.getPlayAction(), 1);
		assertTrue(service.isStopped());
		assertEquals("[Preparing, Playing, Preparing, Stopped]", sent("STATE_CHANGED", "STATE").toString());
		assertEquals("[Unable to play Two]", sent("ERROR", "ERROR_MESSAGE").toString());
	}

	@Test
	public void pausesWhenAnotherAppTakesTheAudioFocus() {
		AudioService service = bind(AudioService.class);
		send(service, service.getPlayAction(), 0);
		idle(100);
		AudioManager audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		// The listener comes from the last focus request, so playback must have requested focus
		// before this point.
		AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		// A transient loss pauses but keeps the focus request; only the permanent loss below
		// abandons it.
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		assertNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
		listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		assertNotNull(shadowOf(audioManager).getLastAbandonedAudioFocusRequest());
	}

	@Test
	public void soundboardIntents() {
		SoundboardService service = bind(SoundboardService.class);
		String sb = X + "soundboard.action.";
		send(service, sb + "PLAY", 0);
		idle(600);
		AudioManager audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
		// The soundboard requests transient, duckable focus rather than the focus the playlist
		// player requests.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK,
				shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
		// PLAY restarts a sound that is playing.
		send(service, sb + "PLAY", 0);
		idle(0);
		assertEquals(0, service.getPosition());
		// The restart seeks back to 0 without preparing again, so no further state is broadcast.
		assertEquals("[Preparing, Playing]", sent("STATE_CHANGED", "STATE").toString());
		// The soundboard reports player type 1 in its state broadcasts.
		assertEquals("1", sent("STATE_CHANGED", "PLAYER_TYPE").get(0));
		// 300 ms of playback makes the pause land at position 300, which PLAY_IF_PAUSED is later
		// expected to resume from.
		idle(300);
		send(service, sb + "PAUSE", -1);
		assertTrue(service.isPaused());
		send(service, sb + "PAUSE_IF_PLAYING", -1);
		send(service, sb + "PLAY_IF_PAUSED", -1);
		assertTrue(service.isPlaying());
		assertEquals(300, service.getPosition());
		// PLAY_IF_PAUSED while playing is expected to ignore its track index, so the title stays
		// "One".
		send(service, sb + "PLAY_IF_PAUSED", 1);
		send(service, sb + "PAUSE_IF_PLAYING", -1);
		assertTrue(service.isPaused());
		assertEquals("One", service.getTitle());
		send(service, sb + "REWIND", -1);
		idle(0);
		assertEquals(0, service.getPosition());
		send(service, sb + "SKIP", -1);
		assertEquals("Two", service.getTitle());
		// The URL action plays the intent's data URI outside the playlist, so the notification
		// shows the URL as the title and the playlist index becomes -1.
		service.onStartCommand(new Intent(sb + "URL", Uri.parse("http://127.0.0.1:1/live")), 0, 1);
		idle(100);
		assertEquals("http://127.0.0.1:1/live (playing)", notificationText(service));
		assertEquals(-1, playlist.getCurrentIndex());
		send(service, sb + "STOP", -1);
		assertTrue(service.isStopped());
		// A null intent is expected to leave the stopped service stopped.
		service.onStartCommand(null, 0, 1);
		assertTrue(service.isStopped());
	}
}
