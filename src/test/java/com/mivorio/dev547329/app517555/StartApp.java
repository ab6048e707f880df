package com.mivorio.dev547329.app517555;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the app under Robolectric: starts the manifest's launcher activity and prints what its
 * screen shows; with -Dscreen="title" it taps that entry and prints the screen that opens.
 * mvn -q test -Dtest=StartApp -Dscreen="..."
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		serveBindings();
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
	 * Robolectric hands a bound connection the binder set for its intent: here the real services'
	 * binders, for the intents the screens bind with. The services are held here, as the system
	 * holds them (their binders hold them weakly).
	 */
	static AudioService audioService;
	static AudioCacheService cacheService;

	static void serveBindings() {
		Application app = RuntimeEnvironment.getApplication();
		Intent audio = new Intent("com.mivorio.dev547329.app517555.audio.action.START", null, app, AudioService.class);
		Intent cache = new Intent(app, AudioCacheService.class);
		audioService = Robolectric.buildService(AudioService.class, audio).create().get();
		cacheService = Robolectric.buildService(AudioCacheService.class, cache).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(audio, audio.getComponent(),
				audioService.onBind(audio));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
				cacheService.onBind(cache));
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

	/**
	 * Runs the started IntentServices until none is left; returns the actions of all started
	 * services, in order.
	 */
	static List<String> runServices() throws ClassNotFoundException {
		List<String> actions = new ArrayList<String>();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			actions.add(service.getAction());
			Class<?> serviceClass = Class.forName(service.getComponent().getClassName());
			if (android.app.IntentService.class.isAssignableFrom(serviceClass))
				Robolectric.buildIntentService(serviceClass.asSubclass(android.app.IntentService.class), service)
						.create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
		return actions;
	}

	/**
	 * Opens a fresh screen whose playlist manager answers before the audio service's binding
	 * arrives, as it can on a device: the manager's current list reaches the screen first. The
	 * player then gets the intents the screen sends it.
	 */
	static <T extends Activity> T openWithTheListFirst(Class<T> type, String playlistName) {
		Application app = RuntimeEnvironment.getApplication();
		String loaded = "com.mivorio.dev547329.app517555." + playlistName + ".PlaylistManager.broadcast.PLAYLIST_LOADED";
		ActivityController<T> screen = Robolectric.buildActivity(type).create().start();
		shadowOf(app).clearStartedServices();
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
			if (wrapper.context == screen.get().getBaseContext() && wrapper.intentFilter.hasAction(loaded))
				wrapper.broadcastReceiver.onReceive(screen.get(), new Intent(loaded));
		screen.postCreate(null).resume().visible();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;)
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()))
				audioService.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return screen.get();
	}

	/** The titles of the list's tracks, in the list's order, or as its rows show them. */
	static List<String> titles(RecyclerView rows, boolean shown) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> titles = new ArrayList<String>();
		for (int index = 0; index < rows.getAdapter().getItemCount(); ++index)
			titles.add(shown ? ((TextView)rows.getChildAt(index).findViewById(R.id.row_title)).getText().toString()
					: ((AudioItem)((PlaylistAdapter)rows.getAdapter()).getItem(index)).title);
		return titles;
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
	 * The visible texts of the screen, top to bottom and left to right; image buttons by their
	 * description.
	 */
	static List<String> texts(Activity activity) {
		List<View> views = new ArrayList<View>();
		collect(activity.getWindow().getDecorView(), views);
		final Map<View, int[]> places = new HashMap<View, int[]>();
		for (View view : views) {
			int[] place = new int[2];
			view.getLocationOnScreen(place);
			places.put(view, place);
		}
		Collections.sort(views, new Comparator<View>() {
			@Override
			public int compare(View a, View b) {
				int[] placeA = places.get(a);
				int[] placeB = places.get(b);
				return placeA[1] != placeB[1] ? placeA[1] - placeB[1] : placeA[0] - placeB[0];
			}
		});
		List<String> texts = new ArrayList<String>();
		for (View view : views)
			texts.add(view instanceof TextView ? ((TextView)view).getText().toString()
					: "[" + view.getContentDescription() + "]");
		return texts;
	}

	private static void collect(View view, List<View> views) {
		if (!view.isShown())
			return;
		if ((view instanceof TextView && ((TextView)view).getText().length() > 0)
				|| (view instanceof ImageButton && view.getContentDescription() != null))
			views.add(view);
		if (view instanceof ViewGroup)
			for (int index = 0; index < ((ViewGroup)view).getChildCount(); ++index)
				collect(((ViewGroup)view).getChildAt(index), views);
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		for (String text : texts(activity))
			System.out.println(text);
	}
}
