package com.mivorio.dev547329.app517555;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a Shoutcast v1 stream server, http://host:port/7.html. Its body holds
 * seven comma-separated fields: current listeners, status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title, which may itself contain commas. A failed request is
 * reported as -1 and a page that does not parse as -3, both with the stream url; the listener then
 * still gets StreamInfo.empty().
 */
final class StreamInfoTask extends TrackInfoTask<String, StreamInfo> {
	static final int ERROR_REQUEST_FAILED = -1;
	static final int ERROR_BAD_HTML = -3;
	private static final int TIMEOUT_MS = 15000;

	private final ItemCallback.Listener listener;
	private String url;
	private int error;

	StreamInfoTask(ItemCallback.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamInfo doInBackground(String... urls) {
		url = urls[0];
		String page;
		try {
			page = read(new URL(new URL(url), "/7.html"));
		} catch (IOException e) {
			error = ERROR_REQUEST_FAILED;
			return null;
		}
		StreamInfo result = parse(page);
		if (result == null)
			error = ERROR_BAD_HTML;
		return result;
	}

	@Override
	protected void onPostExecute(StreamInfo result) {
		if (error != 0)
			listener.onError(url, error);
		listener.onResult(result != null ? result : StreamInfo.empty());
	}

	private static String read(URL page) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) page.openConnection();
		try {
			// The server sends the stream itself to clients that do not look like a browser.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + connection.getResponseCode());
			StringBuilder text = new StringBuilder();
			Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
			try {
				char[] buffer = new char[1024];
				for (int n; (n = reader.read(buffer)) != -1;)
					text.append(buffer, 0, n);
			} finally {
				reader.close();
			}
			return text.toString();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The page's tags are dropped; null when fewer than seven fields remain or one of the first six
	 * is not a number.
	 */
	private static StreamInfo parse(String page) {
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7)
			return null;
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++)
				numbers[i] = Integer.parseInt(fields[i].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		return new StreamInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5],
				fields[6]);
	}
}
