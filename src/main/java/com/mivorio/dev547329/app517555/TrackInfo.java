package com.mivorio.dev547329.app517555;

/**
 * The tags read from a track file. A tag the file does not have is null.
 */
final class TrackInfo {
	final String title;
	final String artist;
	final String album;
	final String year;

	TrackInfo(String title, String artist, String album, String year) {
		this.title = title;
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
