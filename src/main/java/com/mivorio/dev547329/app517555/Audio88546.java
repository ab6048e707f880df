/*
 * Binds the Audio88549 screen to playlist 88546 through hooks for its name, static
 * Audio88546_PlaylistManager calls, resource ids for title and tracks, and its own Audio88546
 * track-info companions. Nothing is stored here.
 */
package com.mivorio.dev547329.app517555;

/**
 * Playlist 88546: the Audio88549 screen bound to its own playlist, Audio88546_PlaylistManager and
 * track-info companions.
 */
public class Audio88546 extends Audio88549 {

	@Override
	protected String getPlaylistName() {
		return "Audio88546";
	}

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio88546_PlaylistManager.class;
	}

	@Override
	protected Playlist getManagerPlaylist() {
		// Its manager calls match Audio88545: getPlaylist, setPlaylist, getStatus, and the
		// OrExpanding forms for loading and saving.
		return Audio88546_PlaylistManager.getPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio88546_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getManagerStatus() {
		return Audio88546_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean isManagerLoading() {
		return Audio88546_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isManagerSaving() {
		return Audio88546_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio88546_PlaylistManager.isExpanding(this);
	}

	/**
	 * Resource ids are named after the playlist, so each Audio88549 subclass points at its own
	 * title and track arrays.
	 */
	@Override
	protected int getTitleId() {
		return R.string.Audio88546_activity_title;
	}

	@Override
	protected int getTrackFilesId() {
		return R.array.Audio88546_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio88546_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio88546_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio88546_track_types;
	}

	/**
	 * Unlike Audio88545, the companions are the per-playlist Audio88546 classes, each bound to
	 * this activity and, for all but the error runnable, the item.
	 */
	@Override
	protected ItemCallback.Listener newStreamInfoCallback(AudioItem item) {
		return new Audio88546StreamInfoCallback(this, item);
	}

	@Override
	protected TrackInfoListener newTrackInfoCallback(AudioItem item) {
		return new Audio88546TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio88546TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoErrorRunnable() {
		return new Audio88546TrackInfoErrorRunnable(this);
	}
}
