/*
 * Runs SetRingtoneService's intent for a local file, a track on a local HTTP server and a missing
 * file, with MediaStore inserts sent to a test provider. For each run it checks the final
 * broadcast, the copy in the public directory for the ringtone type, the values inserted into the
 * provider, and the default URI RingtoneManager reports for that type.
 */
package com.mivorio.dev547329.app517555;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.mivorio.dev547329.app517555.SetRingtoneService.";

	/** The MediaStore's part: keeps the last insert and reports an audio type, which RingtoneManager asks for. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * These hold the last insert's URI and values; both stay null while nothing is inserted.
		 */
		Uri inserted;
		ContentValues values;

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "audio/x-wav"; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			this.values = values;
			// Every insert returns the given URI with id 7 appended, so the tests can compare it
			// with the default ringtone URI.
			return inserted = ContentUris.withAppendedId(uri, 7);
		}
		/**
		 * No queries, updates or deletes are served here; each reports nothing.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	}

	private Application app;
	private MediaProvider media;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The provider is registered under MediaStore's "media" authority, so the service's
		// MediaStore inserts reach it.
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	private String handle(AudioItem item, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", "Audio88549/playlist_517555_547329_88549")
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// Runs anything the service posted to the main looper before the broadcasts are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The last broadcast is taken as the result; it must carry the default category.
		Intent last = broadcasts.get(broadcasts.size() - 1);
		assertTrue(last.hasCategory(Intent.CATEGORY_DEFAULT));
		return last.getAction();
	}

	@Test
	public void setsTrackAsRingtoneNotificationAndAlarm() throws Exception {
		byte[] data = "RIFF tone".getBytes();
		File source = new File(app.getFilesDir(), "track1.wav");
		try (FileOutputStream out = new FileOutputStream(source)) {
			out.write(data);
		}
		AudioItem item = new AudioItem(source.getPath(), "Tone", "", AudioItem.Source.FILE);
		int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
		String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
		String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM };
		// Index i pairs one ringtone type with its public directory and its MediaStore flag.
		for (int i = 0; i < types.length; i++) {
			assertEquals(PREFIX + "RINGTONE_SET", handle(item, types[i]));
			File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "track1.wav");
			assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
			// The DATA column is expected to hold the absolute path of the copy, not of the
			// source.
			assertEquals(copy.getAbsolutePath(), media.values.getAsString(MediaStore.MediaColumns.DATA));
			assertTrue(media.values.getAsBoolean(flags[i]));
			// The type's default URI is expected to be the URI the provider returned, ending in id
			// 7.
			assertEquals(media.inserted, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
		}
	}

	@Test
	public void downloadsRemoteTrack() throws Exception {
		byte[] data = "RIFF remote".getBytes();
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, data.length);
			exchange.getResponseBody().write(data);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/remote.wav";
			AudioItem item = new AudioItem(url, "Remote", "", AudioItem.Source.URL);
			assertEquals(PREFIX + "RINGTONE_SET", handle(item, RingtoneManager.TYPE_NOTIFICATION));
		} finally {
			server.stop(0);
		}
		// The copy is expected to take its name from the URL's last path segment.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "remote.wav");
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void unreadableTrackGivesError() {
		AudioItem item = new AudioItem(new File(app.getFilesDir(), "missing.wav").getPath(), "Gone", "",
				AudioItem.Source.FILE);
		assertEquals(PREFIX + "ERROR", handle(item, RingtoneManager.TYPE_ALARM));
		// A source that cannot be read is expected to leave the provider without an insert and the
		// default alarm URI unset.
		assertNull(media.inserted);
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}
}
