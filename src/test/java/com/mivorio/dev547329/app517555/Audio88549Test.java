/*
 * Launches Audio88549 under Robolectric to check the playlist across two starts, the Track info
 * dialog from a long press, and Up navigation. Services the screen starts are run through
 * StartApp.runServices, and managerActions keeps only the actions aimed at the playlist manager so
 * their order can be asserted. assertRows compares the screen's last texts with the titles and
 * descriptions from resources.
 */
package com.mivorio.dev547329.app517555;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Audio88549Test {
	/**
	 * Prefix of every playlist-manager action; managerActions filters on it.
	 */
	private static final String MANAGER = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager.action.";

	@Before
	public void setUp() {
		StartApp.serveBindings();
	}

	/**
	 * A fresh start finds no saved list, so the manager expands it from the screen's arrays and
	 * saves it; the next start (a new process) loads the saved file and does not expand.
	 */
	@Test
	public void freshStartExpandsAndSavesTheListAndTheNextStartLoadsIt() throws Exception {
		ActivityController<Audio88549> first = Robolectric.buildActivity(Audio88549.class).setup();
		// With no saved file, LOAD is followed by EXPAND, which builds the list from the arrays
		// and writes it.
		assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "EXPAND"), managerActions(StartApp.runServices()));
		assertEquals(PlaylistStatus.SAVED, Audio88549_PlaylistManager.readStatus(first.get()));
		assertTrue(first.get().getFileStreamPath(first.get().PLAYLIST_FILENAME).exists());
		assertRows(first.get());
		// Closing the first screen may start services of its own; they are run so none are left
		// for the second start.
		first.pause().stop().destroy();
		StartApp.runServices();
		// Clearing the static playlist acts as a new process, so the second start must read the
		// file.
		Audio88549_PlaylistManager.setCurrentPlaylist(null);

		Audio88549 second = Robolectric.buildActivity(Audio88549.class).setup().get();
		// The second start loads the file and saves, with no EXPAND.
		assertEquals(Arrays.asList(MANAGER + "LOAD", MANAGER + "SAVE"), managerActions(StartApp.runServices()));
		assertEquals(PlaylistStatus.SAVED, Audio88549_PlaylistManager.readStatus(second));
		assertRows(second);
	}

	/**
	 * A long press on a row offers Track info, which reads the track and shows its title and
	 * description.
	 */
	@Test
	public void trackInfoShowsTheTitleAndDescriptionOfTheRow() throws Exception {
		Audio88549 screen = Robolectric.buildActivity(Audio88549.class).setup().get();
		// The playlist services must run before the rows exist to be pressed.
		StartApp.runServices();
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(1).performLongClick();
		ListView menu = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		// Track info is the first entry of the long-press menu.
		assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItemAtPosition(0).toString());
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		// Waits up to 10 s for the background lookup, then idles the main looper so its result can
		// show the dialog.
		screen.trackInfoTask.get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		Resources resources = screen.getResources();
		assertEquals(resources.getStringArray(R.array.Audio88549_track_titles)[1],
				((TextView)info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(resources.getStringArray(R.array.Audio88549_track_descriptions)[1],
				((TextView)info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void upReturnsToActivity000() {
		Audio88549 screen = Robolectric.buildActivity(Audio88549.class).setup().get();
		// The action bar must show the Up affordance.
		assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(screen).clickMenuItem(android.R.id.home);
		assertEquals(Activity000.class.getName(),
				shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Up starts Activity000 and finishes this screen.
		assertTrue(screen.isFinishing());
	}

	private static List<String> managerActions(List<String> actions) {
		List<String> managerActions = new ArrayList<String>();
		// Services started without an action give null entries, which are skipped.
		for (String action : actions)
			if (action != null && action.startsWith(MANAGER))
				managerActions.add(action);
		return managerActions;
	}

	/**
	 * The screen ends with one row per track: its title, then its description.
	 */
	private static void assertRows(Activity activity) {
		Resources resources = activity.getResources();
		String[] titles = resources.getStringArray(R.array.Audio88549_track_titles);
		String[] descriptions = resources.getStringArray(R.array.Audio88549_track_descriptions);
		List<String> rows = new ArrayList<String>();
		for (int index = 0; index < titles.length; ++index)
			rows.addAll(Arrays.asList(titles[index], descriptions[index]));
		List<String> texts = StartApp.texts(activity);
		// Only the tail is compared, so texts above the list do not count; with 3 tracks the last
		// 6 texts must be title, description, title, and so on.
		assertEquals(rows, texts.subList(texts.size() - rows.size(), texts.size()));
	}
}
