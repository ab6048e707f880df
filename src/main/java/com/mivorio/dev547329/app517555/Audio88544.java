/*
 * Fills in the Audio88549 screen's hooks for playlist 88544: the name, static
 * Audio88544_PlaylistManager calls for the current playlist and its loading, saving and expanding
 * status, resource ids for title and track arrays, and constructors for its own track-info
 * companions. The activity itself holds nothing.
 */
package com.mivorio.dev547329.app517555;

/**
 * Playlist 88544: the Audio88549 screen bound to its own playlist, Audio88544_PlaylistManager and
 * track-info companions.
 */
public class Audio88544 extends Audio88549 {

	@Override
	protected String getPlaylistName() {
		return "Audio88544";
	}

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio88544_PlaylistManager.class;
	}

	@Override
	protected Playlist getManagerPlaylist() {
		// The manager is reached with the same calls as in Audio88542: getCurrentPlaylist,
		// setCurrentPlaylist and getStatus.
		return Audio88544_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio88544_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getManagerStatus() {
		return Audio88544_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean isManagerLoading() {
		// Plain isLoading and isSaving are used, not the OrExpanding forms of Audio88540.
		return Audio88544_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isManagerSaving() {
		return Audio88544_PlaylistManager.isSaving(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio88544_PlaylistManager.isExpanding(this);
	}

	@Override
	protected int getTitleId() {
		return R.string.Audio88544_activity_title;
	}

	@Override
	protected int getTrackFilesId() {
		return R.array.Audio88544_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio88544_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio88544_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio88544_track_types;
	}

	/**
	 * Each factory call makes a new companion tied to this activity, and to the given item where
	 * it takes one.
	 */
	@Override
	protected ItemCallback.Listener newStreamInfoCallback(AudioItem item) {
		return new Audio88544StreamInfoCallback(this, item);
	}

	@Override
	protected TrackInfoListener newTrackInfoCallback(AudioItem item) {
		return new Audio88544TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio88544TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoErrorRunnable() {
		return new Audio88544TrackInfoErrorRunnable(this);
	}
}
