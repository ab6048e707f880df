/*
 * Ties the Audio88549 screen to playlist 88545: its name, static Audio88545_PlaylistManager calls
 * for the playlist and its status, and resource ids for title and tracks. Unlike Audio88540,
 * Audio88541, Audio88542, Audio88544 and Audio88546, its track-info hooks build the shared
 * AudioActivity companions rather than per-playlist ones.
 */
package com.mivorio.dev547329.app517555;

/**
 * Playlist 88545: the Audio88549 screen bound to its own playlist, Audio88545_PlaylistManager and
 * track-info companions.
 */
public class Audio88545 extends Audio88549 {

	@Override
	protected String getPlaylistName() {
		return "Audio88545";
	}

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio88545_PlaylistManager.class;
	}

	@Override
	protected Playlist getManagerPlaylist() {
		// The playlist goes through getPlaylist and setPlaylist, as in Audio88541, but status
		// through getStatus.
		return Audio88545_PlaylistManager.getPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio88545_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getManagerStatus() {
		return Audio88545_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean isManagerLoading() {
		// Loading and saving use the OrExpanding forms, as Audio88540 does.
		return Audio88545_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isManagerSaving() {
		return Audio88545_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio88545_PlaylistManager.isExpanding(this);
	}

	@Override
	protected int getTitleId() {
		return R.string.Audio88545_activity_title;
	}

	@Override
	protected int getTrackFilesId() {
		return R.array.Audio88545_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio88545_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio88545_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio88545_track_types;
	}

	/**
	 * These four factories return the AudioActivity classes, each built from this activity and,
	 * except the error runnable, the item.
	 */
	@Override
	protected ItemCallback.Listener newStreamInfoCallback(AudioItem item) {
		return new AudioActivityLookupCallback(this, item);
	}

	@Override
	protected TrackInfoListener newTrackInfoCallback(AudioItem item) {
		return new AudioActivityTrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new AudioActivityTrackInfoRunnable(this, item);
	}

	@Override
	protected Runnable newTrackInfoErrorRunnable() {
		return new AudioActivityTrackInfoErrorRunnable(this);
	}
}
