/*
 * Runs every test once for each manager from Audio88540 to Audio88551, loading each manager class
 * by name. Because managers name their static accessors differently, call picks the static method
 * by either name and by argument count. Each test first sets the manager's static playlist, then
 * runs one intent through a Robolectric IntentService controller on the test thread. It then reads
 * back the playlist, the status from the context, and the manager's captured broadcasts.
 * screenList builds the playlist the EXPAND action is expected to produce, from the same four
 * resource arrays.
 */
package com.mivorio.dev547329.app517555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

/** The twelve PlaylistManagers differ only in names, so each test runs against every one. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
	private static final String PACKAGE = "com.mivorio.dev547329.app517555.";
	private static final String EXTRA = PACKAGE + "PlaylistManager.extra.";

	@Parameters(name = "Audio{0}")
	public static List<Object[]> managers() {
		List<Object[]> numbers = new ArrayList<Object[]>();
		for (int number = 88540; number <= 88551; ++number)
			numbers.add(new Object[] { number });
		return numbers;
	}

	private final Application context = RuntimeEnvironment.getApplication();
	private final String name;
	private final String file;
	private final Class<? extends IntentService> manager;

	public PlaylistManagersTest(int number) throws Exception {
		name = "Audio" + number;
		file = name + "_playlist.json";
		// Construction fails when no such class exists, or when the class does not extend
		// IntentService.
		manager = Class.forName(PACKAGE + name + "_PlaylistManager").asSubclass(IntentService.class);
	}

	/** Calls the manager's static method by whichever of its two names it has. */
	private Object call(String one, String other, Object... args) throws Exception {
		// Takes the first static method with the right argument count and either name; parameter
		// types are not checked, so the arguments must already fit.
		for (Method method : manager.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == args.length
					&& (method.getName().equals(one) || method.getName().equals(other)))
				return method.invoke(null, args);
		}
		throw new NoSuchMethodException(one);
	}

	private void setPlaylist(Playlist playlist) throws Exception {
		call("setPlaylist", "setCurrentPlaylist", playlist);
	}

	private Playlist playlist() throws Exception {
		return (Playlist) call("getPlaylist", "getCurrentPlaylist");
	}

	private PlaylistStatus status() throws Exception {
		return (PlaylistStatus) call("getStatus", "readStatus", context);
	}

	private int array(String suffix) {
		// Gives 0 when the screen has no array of that name.
		return context.getResources().getIdentifier(name + suffix, "array", context.getPackageName());
	}

	private Intent intent(String action, String filename) {
		return new Intent(context, manager).setAction(PACKAGE + name + ".PlaylistManager.action." + action)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private void handle(Intent intent) {
		// create then handleIntent runs onHandleIntent synchronously on this thread, so results
		// are ready when this returns.
		Robolectric.buildIntentService(manager, intent).create().handleIntent();
	}

	/** This manager's broadcasts, as "NAME" or "NAME:STATUS". */
	private List<String> broadcasts() {
		List<String> names = new ArrayList<String>();
		String prefix = PACKAGE + name + ".PlaylistManager.broadcast.";
		for (Intent intent : shadowOf(context).getBroadcastIntents()) {
			// Broadcasts of other senders are skipped; a status extra, when present, is appended
			// after a colon.
			String status = intent.getStringExtra(EXTRA + "STATUS");
			if (intent.getAction().startsWith(prefix))
				names.add(intent.getAction().substring(prefix.length()) + (status != null ? ":" + status : ""));
		}
		return names;
	}

	private Playlist screenList() {
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
		builder.path = name + "/playlist_517555_547329_" + name.substring(5);
		return builder.withResources(context, array("_track_files"), array("_track_titles"),
				array("_track_descriptions"), array("_track_types")).build();
	}

	@Test
	public void expandsTheScreensArraysAndSavesTheList() throws Exception {
		Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
		seed.path = name + "/playlist_517555_547329_" + name.substring(5);
		setPlaylist(seed.build());
		// The four resource ids name the arrays to expand, and the save flag makes EXPAND also
		// write the file.
		handle(intent("EXPAND", file).putExtra(EXTRA + "FILES_RES_ID", array("_track_files"))
				.putExtra(EXTRA + "TITLES_RES_ID", array("_track_titles"))
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("_track_descriptions"))
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("_track_types"))
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

		Playlist expanded = playlist();
		assertTrue(expanded.hasSameOrder(screenList()));
		assertEquals(seed.path, expanded.folder);
		assertTrue(expanded.getItem(0).isAsset());
		assertTrue(expanded.getItem(expanded.size() - 1).source.isLive());
		// Opening the asset at folder plus item URL throws when the expanded name does not exist
		// in the assets.
		context.getAssets().open(expanded.folder + "/" + expanded.getItemUrl(0)).close();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(context.getFileStreamPath(file).exists());
	}

	@Test
	public void savesTheListAndLoadsItBackWhileFresh() throws Exception {
		Playlist saved = screenList();
		setPlaylist(saved);
		handle(intent("SAVE", file));
		assertEquals(PlaylistStatus.SAVED, status());
		// The playlist is cleared so that the one read below can only have come from the file.
		setPlaylist(null);

		handle(intent("LOAD", file));
		Playlist loaded = playlist();
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals(saved.getItem(0).title, loaded.getItem(0).title);
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
		// A file that was just saved is expected to load as FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void loadLeavesStaleMissingUnreadableAndUnnamedFilesUnloaded() throws Exception {
		setPlaylist(null);
		FileOutputStream out = context.openFileOutput(file, 0);
		// A list whose timestamp is 0 is expected to be STALE, and so is not loaded.
		out.write("{\"timestamp\":0}".getBytes("UTF-8"));
		out.close();
		handle(intent("LOAD", file));
		assertEquals(PlaylistStatus.STALE, status());
		out = context.openFileOutput(file, 0);
		// Content that cannot be parsed gives ERROR_LOADING.
		out.write("not a list".getBytes("UTF-8"));
		out.close();
		handle(intent("LOAD", file));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		handle(intent("LOAD", "missing.json"));
		assertEquals(PlaylistStatus.NOT_FOUND, status());
		// An empty file name is reported through an ERROR broadcast, not as PLAYLIST_NOT_LOADED.
		handle(intent("LOAD", ""));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());

		assertNull(playlist());
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:ERROR_LOADING",
				"PLAYLIST_NOT_LOADED:NOT_FOUND", "ERROR:ERROR_LOADING"), broadcasts());
	}

	@Test
	public void cancelEndsTheLoadAndTheExpandAfterIt() throws Exception {
		// The file is written directly through PlaylistLoader, so no manager broadcast is recorded
		// for it.
		new Playlist.PlaylistLoader(screenList()).save(context, file);
		setPlaylist(null);

		IntentServiceController<? extends IntentService> controller =
				Robolectric.buildIntentService(manager, intent("LOAD", file)).create();
		// CANCEL arrives through onStartCommand before the queued LOAD runs, so the LOAD finds the
		// flag already set.
		controller.get().onStartCommand(intent("CANCEL", null), 0, 1);
		controller.handleIntent();
		assertNull(playlist());
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

		setPlaylist(screenList());
		// The same instance, so the cancelled flag still holds.
		manager.getDeclaredMethod("onHandleIntent", Intent.class).invoke(controller.get(), intent("EXPAND", file));
		assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING", "ERROR:CANCELLED_EXPANDING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
	}
}
