/*
 * Runs HTTP downloads as a started service, keyed by source URL in a map that every caller locks
 * before use. onStartCommand either starts a Download thread for a URL not yet running or flags
 * the running one as cancelled. Each thread streams the body into a ".part" file, renames it to
 * the target path on success, and broadcasts DOWNLOADED, CANCELLED or ERROR. The thread then
 * removes itself from the map, and the service stops itself once the map is empty.
 */
package com.mivorio.dev547329.app517555;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads a URL to a local path over HTTP, one thread per URL. The file is written under a
 * temporary name and renamed when complete. The CANCEL action stops a running download.
 */
public class FileDownloader extends Service {

	public static final String ACTION_CANCEL = "com.mivorio.dev547329.app517555.FileDownloader.action.CANCEL";
	public static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev547329.app517555.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev547329.app517555.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev547329.app517555.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev547329.app517555.FileDownloader.broadcast.ERROR";
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev547329.app517555.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev547329.app517555.extra.UNACCEPTABLE_MIME_TYPES";
	static final String TEMP_SUFFIX = ".part";

	/**
	 * Read and changed by the main thread and by download threads, so each access sits inside
	 * synchronized (downloads).
	 */
	private final HashMap<String, Download> downloads = new HashMap<String, Download>(); //Running downloads by URL
	/**
	 * Latest start id seen, handed to stopSelf(int) so the stop matches the most recent start
	 * request.
	 */
	private int lastStartId;

	//One download, run on its own thread
	private final class Download extends Thread {

		private final Intent request;
		private final String fromUri;
		private final String toPath;
		/**
		 * Written by the main thread (cancel, onDestroy) and read by the download thread's loop;
		 * volatile makes the write visible without a lock.
		 */
		private volatile boolean cancelled;

		Download(Intent request) {
			this.request = request;
			fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
			toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
		}

		@Override
		public void run() {

			File file = new File(toPath);
			File temp = new File(toPath + TEMP_SUFFIX);
			// Starts as DOWNLOADED, so an existing file without OVERWRITE is reported as
			// downloaded with no request made.
			String action = ACTION_BROADCAST_DOWNLOADED;
			String message = null;
			HttpURLConnection connection = null;

			// Without OVERWRITE an existing file is taken as it is.
			if (request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !file.exists()) {
				broadcast(ACTION_BROADCAST_DOWNLOADING, null);
				try {
					connection = (HttpURLConnection) new URL(fromUri).openConnection();
					String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
					if (accept != null)
						connection.setRequestProperty("Accept", accept);

					int code = connection.getResponseCode();
					String type = connection.getContentType();
					// Keeps only the media type, lowercased: "Audio/MPEG; charset=x" becomes
					// "audio/mpeg", the form compared with the unacceptable list.
					if (type != null)
						type = type.split(";")[0].trim().toLowerCase(Locale.US);
					ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

					if (code != HttpURLConnection.HTTP_OK) {
						action = ACTION_BROADCAST_ERROR;
						message = getString(R.string.download_failed, fromUri, code + " " + connection.getResponseMessage());
					} else if (type != null && unacceptable != null && unacceptable.contains(type)) {
						action = ACTION_BROADCAST_ERROR;
						message = getString(R.string.download_unacceptable_type, fromUri, type);
					} else {
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(temp);
						try {
							byte[] buffer = new byte[8192];
							int count;
							// The flag is checked before each read, so a cancel ends the copy
							// within one more 8192-byte chunk once the current read returns.
							while (!cancelled && (count = in.read(buffer)) != -1)
								out.write(buffer, 0, count);
						} finally {
							out.close();
							in.close();
						}
						if (cancelled)
							action = ACTION_BROADCAST_CANCELLED;
						else if (!temp.renameTo(file)) {
							action = ACTION_BROADCAST_ERROR;
							message = getString(R.string.download_failed, fromUri, toPath);
						}
					}
				} catch (IOException e) {
					// An IOException after a cancel counts as a cancel, not an error.
					action = cancelled ? ACTION_BROADCAST_CANCELLED : ACTION_BROADCAST_ERROR;
					message = getString(R.string.download_failed, fromUri, e.toString());
				} finally {
					if (connection != null)
						connection.disconnect();
					// Runs on every path that made a request; after a successful rename no
					// temporary file is left, and delete returns false.
					temp.delete();
				}
			}

			broadcast(action, message);
			// Comes after the final broadcast, so the service cannot stop before the result is
			// sent.
			finished(this);
		}

		private void broadcast(String action, String message) {
			Intent broadcastIntent = new Intent(action);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
			// CANCELLED carries only the source URL; DOWNLOADED adds the request's autoplay flag,
			// ERROR the message.
			if (!ACTION_BROADCAST_CANCELLED.equals(action))
				broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
			if (ACTION_BROADCAST_DOWNLOADED.equals(action))
				broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
			if (ACTION_BROADCAST_ERROR.equals(action))
				broadcastIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
			sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		synchronized (downloads) {
			lastStartId = startId;
			Download download = downloads.get(fromUri);
			// A cancel for a URL that is not running changes nothing; the empty check below then
			// stops an idle service.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				if (download != null)
					download.cancelled = true;
			} else if (download == null && fromUri != null) {
				// A URL already downloading is not started twice.
				download = new Download(intent);
				downloads.put(fromUri, download);
				download.start();
			}
			// Covers requests that start nothing, such as a cancel or a missing URL, so the
			// service does not stay alive with no work.
			if (downloads.isEmpty())
				stopSelf(lastStartId);
		}
		return START_NOT_STICKY;
	}

	//Called on the download's thread when it has ended. The service stops with its last download
	private void finished(Download download) {
		synchronized (downloads) {
			downloads.remove(download.fromUri);
			if (downloads.isEmpty())
				stopSelf(lastStartId);
		}
	}

	@Override
	public void onDestroy() {
		synchronized (downloads) {
			// Only sets the flags; each thread still finishes its current read, broadcasts and
			// calls finished.
			for (Download download : downloads.values())
				download.cancelled = true;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Start-only service: it refuses binding.
		return null;
	}
}
