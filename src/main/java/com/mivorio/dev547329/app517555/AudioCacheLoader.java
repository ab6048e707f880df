/*
 * An IntentService that loads one saved cache map and reports the outcome by broadcast. The file
 * name comes from the EXTRA_FILENAME extra. The file in getFilesDir is opened through AtomicFile
 * and parsed by AudioCacheMap.readFrom. Each handled outcome sends one broadcast carrying the file
 * name: LOADED with the map, CANCELLED for an interrupted read, or ERROR.
 */
package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.Intent;
import android.util.AtomicFile;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Reads a cache map file from the app's files folder and broadcasts it. A file that does not
 * exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

	public static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev547329.app517555.AudioCacheLoader.broadcast.LOADED";
	public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev547329.app517555.AudioCacheLoader.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev547329.app517555.AudioCacheLoader.broadcast.ERROR";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		// The action starts as ERROR and is changed only on success or cancel. A parse failure
		// therefore reports ERROR, for example an IllegalArgumentException from an unknown state
		// name.
		Intent broadcastIntent = new Intent(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);

		AudioCacheMap map = null;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new AtomicFile(new File(getFilesDir(), fileName)).openRead());
			map = AudioCacheMap.readFrom(in);
		} catch (FileNotFoundException e) {
			// A missing file is not an error: it yields an empty map, and the broadcast becomes
			// LOADED.
			map = new AudioCacheMap();
		} catch (InterruptedIOException e) {
			// map stays null on this path, so the LOADED branch below is skipped and CANCELLED is
			// sent.
			broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
		} catch (IOException | IllegalArgumentException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		// A non-null map means either readFrom finished or the file was missing.
		if (map != null) {
			broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
			broadcastIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, map);
		}
		sendBroadcast(broadcastIntent);
	}
}
