package com.mivorio.dev547329.app517555;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app under Robolectric: starts the manifest's launcher activity and prints what its
 * screen shows; with -Dscreen="title" it taps that entry and prints the screen that opens.
 * mvn -q test -Dtest=StartApp -Dscreen="..."
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity start = launch(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
		print(start);
		String screen = System.getProperty("screen");
		if (screen != null && screen.length() > 0) {
			ListView list = findList(start.getWindow().getDecorView());
			int position = 0;
			while (position < list.getCount() && !screen.equals(String.valueOf(list.getItemAtPosition(position))))
				++position;
			if (position == list.getCount())
				throw new AssertionError("No entry \"" + screen + "\" on the start screen");
			list.performItemClick(list.getChildAt(position), position, position);
			print(launch(shadowOf(start).getNextStartedActivity()));
		}
	}

	/**
	 * Starts an activity as the device would, running the IntentServices it starts (the playlist
	 * managers) until none is left.
	 */
	static Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
		runServices();
		return activity;
	}

	static void runServices() throws ClassNotFoundException {
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
			if (android.app.IntentService.class.isAssignableFrom(serviceClass))
				Robolectric.buildIntentService(serviceClass.asSubclass(android.app.IntentService.class), service)
						.create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView)view;
		if (view instanceof ViewGroup)
			for (int index = 0; index < ((ViewGroup)view).getChildCount(); ++index) {
				ListView list = findList(((ViewGroup)view).getChildAt(index));
				if (list != null)
					return list;
			}
		return null;
	}

	/**
	 * The visible texts of the screen, top to bottom; image buttons by their description.
	 */
	static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView)view).getText().length() > 0)
			texts.add(((TextView)view).getText().toString());
		else if (view instanceof ImageButton && view.getContentDescription() != null)
			texts.add("[" + view.getContentDescription() + "]");
		if (view instanceof ViewGroup)
			for (int index = 0; index < ((ViewGroup)view).getChildCount(); ++index)
				collect(((ViewGroup)view).getChildAt(index), texts);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		for (String text : texts(activity))
			System.out.println(text);
	}
}
