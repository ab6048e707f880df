/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, its asset
 * folder and a RingtoneManager type from the extras, then copies the track into the matching
 * public directory and inserts the copy into the MediaStore. Only when the insert returns a Uri
 * does it become the default for that type. Each intent ends with exactly one broadcast, which
 * carries the default category and no extras.
 */
package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the
 * MediaStore and makes it the default sound of that type. The outcome is announced by a
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
	private static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev547329.app517555.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev547329.app517555.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_SET";
	private static final String BROADCAST_ERROR = "com.mivorio.dev547329.app517555.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type extra means TYPE_RINGTONE, which also selects the Ringtones folder in
		// getPublicDirectoryName.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent broadcastIntent;
		try {
			Uri uri = addToMediaStore(copyToPublicFolder(item, folder, type), item, type);
			// The insert returns null when the provider rejects the row. That case counts as an
			// error and leaves the current default unchanged.
			if (uri != null) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				broadcastIntent = new Intent(BROADCAST_RINGTONE_SET);
			} else {
				broadcastIntent = new Intent(BROADCAST_ERROR);
			}
		} catch (IOException e) {
			broadcastIntent = new Intent(BROADCAST_ERROR);
		}
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}

	private File copyToPublicFolder(AudioItem item, String folder, int type) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(getPublicDirectoryName(type));
		dir.mkdirs();
		// The copy is named after the last segment of the track's url, so copying the same track
		// again overwrites the earlier file.
		File file = new File(dir, new File(item.url).getName());
		InputStream in;
		// Assets are opened relative to the playlist folder, cacheable items are fetched over the
		// network from their URL, and anything else is opened as a local file path.
		if (item.isAsset())
			in = getAssets().open(folder + "/" + item.url);
		else if (item.isCacheable())
			in = new URL(item.url).openStream();
		else
			in = new FileInputStream(item.url);
		// The nested finally blocks close the output before the input, even when a read or write
		// throws.
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		return file;
	}

	private Uri addToMediaStore(File file, AudioItem item, int type) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		// The MIME type is guessed from the file extension; for an unknown extension the guess is
		// null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
		// For the three known types exactly one of these flags is true.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static String getPublicDirectoryName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_NOTIFICATION:
			return Environment.DIRECTORY_NOTIFICATIONS;
		case RingtoneManager.TYPE_ALARM:
			return Environment.DIRECTORY_ALARMS;
		default:
			return Environment.DIRECTORY_RINGTONES;
		}
	}
}
