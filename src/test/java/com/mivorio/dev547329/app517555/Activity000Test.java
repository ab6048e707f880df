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

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

	/**
	 * The launcher is Activity000; of the twelve screens it lists those the manifest declares, by
	 * their labels, and a tap opens the screen.
	 */
	@Test
	public void startListsTheDeclaredScreensAndOpensTheOneTapped() throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(Activity000.class.getName(), launcher.getComponent().getClassName());
		Activity start = StartApp.launch(launcher);
		assertEquals(Arrays.asList("Mivorio Audio", "Playlist 88543", "Playlist 88549"), StartApp.texts(start));

		ListView list = StartApp.findList(start.getWindow().getDecorView());
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(Audio88543.class.getName(),
				shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
