/*
 * Checks that the package's launch intent resolves to Activity000, that its list holds the twelve
 * playlist labels in order, and that tapping the first row starts Audio88540.
 */
package com.mivorio.dev547329.app517555;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

	/**
	 * The launcher is Activity000; of the twelve screens it lists those the manifest declares, by
	 * their labels, and a tap opens the screen.
	 */
	@Test
	public void startListsTheDeclaredScreensAndOpensTheOneTapped() throws Exception {
		// The intent comes from the package manager, so the assertion below checks the manifest's
		// launcher entry rather than a class named in the test.
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Activity000.class.getName(), launcher.getComponent().getClassName());
		Activity start = StartApp.launch(launcher);
		ListView list = StartApp.findList(start.getWindow().getDecorView());
		List<String> labels = new ArrayList<String>();
		// Labels are read through the adapter by position, so rows that have not been laid out as
		// child views are still counted.
		for (int position = 0; position < list.getCount(); ++position)
			labels.add(String.valueOf(list.getItemAtPosition(position)));
		assertEquals(Arrays.asList("Playlist 88540", "Playlist 88541", "Playlist 88542", "Playlist 88543",
				"Playlist 88544", "Playlist 88545", "Playlist 88546", "Playlist 88547", "Playlist 88548", "Playlist 88549",
				"Playlist 88550", "Playlist 88551"), labels);

		// Position 0 holds the first label, so the started screen must be the matching one;
		// getNextStartedActivity reads the intent Robolectric recorded rather than launching it.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(Audio88540.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
