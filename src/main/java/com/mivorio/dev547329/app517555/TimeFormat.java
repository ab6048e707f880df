package com.mivorio.dev547329.app517555;

import java.util.Locale;

public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * Milliseconds as minutes and seconds: 0 is "0:00", 83000 is "1:23".
	 */
	public static String format(int milliseconds) {
		int seconds = milliseconds / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
