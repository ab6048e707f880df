/*
 * An IntentService that stores one AudioCacheMap, passed as a parcelable extra, under the
 * EXTRA_FILENAME name in getFilesDir, then broadcasts the outcome with the file name. The write
 * goes through AtomicFile: startWrite opens the new data, finishWrite commits it, and failWrite
 * discards a partial write.
 */
package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Writes the cache map it is given to a file in the app's files folder. The old file stays
 * intact until the new one is complete.
 */
public class AudioCacheSaver extends IntentService {

	public static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev547329.app517555.AudioCacheSaver.broadcast.SAVED";
	public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev547329.app517555.AudioCacheSaver.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev547329.app517555.AudioCacheSaver.broadcast.ERROR";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
		Intent broadcastIntent = new Intent(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

		// A missing map, or a null or empty name, skips the write and sends ERROR.
		if (map != null && fileName != null && fileName.length() > 0) {
			AtomicFile file = new AtomicFile(new File(getFilesDir(), fileName));
			FileOutputStream out = null;
			try {
				out = file.startWrite();
				DataOutputStream data = new DataOutputStream(out);
				map.writeTo(data);
				// Flushed so all bytes reach the file stream before finishWrite commits it.
				data.flush();
				file.finishWrite(out);
				broadcastIntent.setAction(ACTION_BROADCAST_SAVED);
			} catch (IOException e) {
				// out is null only if startWrite itself threw, so there is no partial write to
				// discard.
				if (out != null)
					file.failWrite(out);
				// An interrupted write reports CANCELLED, and any other IOException leaves the
				// action at ERROR.
				if (e instanceof InterruptedIOException)
					broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
			}
		}
		sendBroadcast(broadcastIntent);
	}
}
