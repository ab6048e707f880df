/*
 * Drives the Audio88549 screen's row context menu under Robolectric and checks what each choice
 * leads to. Setting a sound starts one service that copies the asset track into the matching
 * public folder, records it with a fake media provider and makes it the default for that type.
 * Missing storage or write-settings access brings a request or explanation first, a live stream is
 * refused with a toast, and Share sends plain-text intents. setUp registers the fake "media"
 * provider, mounts external storage, calls StartApp.serveBindings and opens the screen, so every
 * test starts with the list loaded.
 */
package com.mivorio.dev547329.app517555;

import static com.mivorio.dev547329.app517555.Audio88549TrackInfoTest.menu;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** Setting a track as ringtone, notification or alarm sound, and sharing. */
@RunWith(RobolectricTestRunner.class)
public class Audio88549RingtoneTest {
	/**
	 * The storage permission the sound path asks for; tests grant it up front or deny it to reach
	 * the request branches.
	 */
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private Application app;
	/**
	 * Fake provider under authority "media"; its values and inserted fields hold the last row
	 * written, which assertDefaultIsCopy compares with the copy and the default-sound URI.
	 */
	private SetRingtoneServiceTest.MediaProvider media;
	private Audio88549 screen;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, "media");
		// The copy goes to a public external directory, so storage is reported as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StartApp.serveBindings();
		screen = Audio88549TrackInfoTest.openScreen();
	}

	/** Runs SetRingtoneService; the type's default sound is then the copy of track1.wav. */
	private void assertDefaultIsCopy(int type, String dir) throws Exception {
		// runServices yields one action per service run; a single null entry means exactly one
		// service, started without an action, ran here.
		assertEquals(Collections.singletonList(null), StartApp.runServices());
		File copy = new File(Environment.getExternalStoragePublicDirectory(dir), "track1.wav");
		// The copy must equal the asset byte for byte.
		assertArrayEquals(app.getAssets().open(Audio88549TrackInfoTest.FOLDER + "/track1.wav").readAllBytes(),
				Files.readAllBytes(copy.toPath()));
		// The inserted row's _data column names the copy's absolute path.
		assertEquals(copy.getAbsolutePath(), media.values.getAsString("_data"));
		// The URI the provider handed back on insert is what the system now holds as that type's
		// default.
		assertEquals(media.inserted, RingtoneManager.getActualDefaultRingtoneUri(app, type));
	}

	/** Checks the confirm dialog's message and clicks OK. */
	private void confirm(int message) {
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(message), ((TextView)dialog.findViewById(android.R.id.message)).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the positive click posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsAnAssetTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
		// Storage is granted first, so each of the three entries on row 0 goes straight to the
		// service with no request in between.
		shadowOf(app).grantPermissions(STORAGE);
		menu(screen, 0, R.string.audio_context_menu_ringtone);
		assertDefaultIsCopy(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES);
		menu(screen, 0, R.string.audio_context_menu_notification_sound);
		assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
		menu(screen, 0, R.string.audio_context_menu_alarm_sound);
		assertDefaultIsCopy(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
	}

	/** Settings.System.canWrite reads this app-op. */
	private void writeSettings(int mode) {
		shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
				Process.myUid(), app.getPackageName(), mode);
	}

	/** Without write-settings access the settings screen comes first; on return the sound is set. */
	@Test
	public void asksForWriteSettingsThenSetsTheSound() throws Exception {
		// MODE_ERRORED makes canWrite false, so the explanation dialog appears instead of the
		// service.
		writeSettings(AppOpsManager.MODE_ERRORED);
		menu(screen, 0, R.string.audio_context_menu_notification_sound);
		confirm(R.string.write_settings_permission_request);
		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
		assertEquals("package:" + app.getPackageName(), request.intent.getDataString());
		// The screen resumes in its activity result for this code, so the request must carry it.
		assertEquals(50, request.requestCode);

		// Access is granted while the settings screen is "open", and storage too, so no storage
		// request intervenes once the result arrives.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(STORAGE);
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertDefaultIsCopy(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
	}

	/** A refusal sets nothing; once a reason is due, the next try explains first. */
	@Test
	public void refusedStorageSetsNothingAndTheNextTryExplains() throws Exception {
		// Storage is not granted, so the menu choice requests it instead of starting the service.
		menu(screen, 0, R.string.audio_context_menu_alarm_sound);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		// The denial starts no service and shows no toast.
		assertTrue(StartApp.runServices().isEmpty());
		assertNull(ShadowToast.getLatestToast());

		// Once a rationale is due, the next try shows the explanation; after OK the request reuses
		// the first request code.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		menu(screen, 0, R.string.audio_context_menu_alarm_sound);
		confirm(R.string.file_save_permission_request);
		assertEquals(request.requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
	}

	@Test
	public void liveStreamIsRefused() throws Exception {
		shadowOf(app).grantPermissions(STORAGE);
		menu(screen, 2, R.string.audio_context_menu_alarm_sound);
		assertEquals("A live stream cannot be the alarm sound", ShadowToast.getTextOfLatestToast());
		assertTrue(StartApp.runServices().isEmpty());
	}

	/** A row's Share, then the options menu's Share while the service has a track. */
	@Test
	public void sharesATrackAndWhatIsPlaying() throws Exception {
		// Sharing a row sends its title and, for the stream, its address.
		menu(screen, 2, R.string.audio_context_menu_share);
		assertSent("Listening to Morning Show http://127.0.0.1:8088/");

		// Every source reports a 1000 ms duration with no preparation delay, so the player can
		// prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		((RecyclerView)screen.findViewById(R.id.recycler)).getChildAt(1).performClick();
		// Clicking row 1 starts the audio service; its intent is handed to StartApp.audioService
		// by hand so the service holds Snooze.
		StartApp.audioService.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		assertTrue(StartApp.audioService.hasTrack());
		// The options-menu Share uses the track the service holds; here the text carries only its
		// title.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertSent("Listening to Snooze");
	}

	private void assertSent(String text) {
		// Each call consumes the next started activity, so consecutive calls check shares in
		// order.
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}
}
