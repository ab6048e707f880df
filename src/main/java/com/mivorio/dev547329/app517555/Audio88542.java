/*
 * Adapts the Audio88549 screen to playlist 88542 by answering its hooks: a playlist name, calls
 * into the static Audio88542_PlaylistManager for the current playlist and its status, resource ids
 * for title and tracks, and new Audio88542 companions for track info. No state lives here.
 */
package com.mivorio.dev547329.app517555;

/**
 * Playlist 88542: the Audio88549 screen bound to its own playlist, Audio88542_PlaylistManager and
 * track-info companions.
 */
public class Audio88542 extends Audio88549 {

	@Override
	protected String getPlaylistName() {
		return "Audio88542";
	}

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio88542_PlaylistManager.class;
	}

	@Override
	protected Playlist getManagerPlaylist() {
		// Reads and writes go through getCurrentPlaylist and setCurrentPlaylist, status through
		// getStatus, the same calls Audio88540 and Audio88544 make.
		return Audio88542_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio88542_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getManagerStatus() {
		return Audio88542_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean isManagerLoading() {
		// Unlike Audio88540, loading and saving are asked with plain isLoading and isSaving.
		return Audio88542_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isManagerSaving() {
		return Audio88542_PlaylistManager.isSaving(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio88542_PlaylistManager.isExpanding(this);
	}

	@Override
	protected int getTitleId() {
		return R.string.Audio88542_activity_title;
	}

	@Override
	protected int getTrackFilesId() {
		return R.array.Audio88542_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio88542_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio88542_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio88542_track_types;
	}

	/**
	 * Each companion keeps this activity, and all but the error runnable keep the item, so its
	 * result fills this screen's fields.
	 */
	@Override
	protected ItemCallback.Listener newStreamInfoCallback(AudioItem item) {
		return new Audio88542StreamInfoCallback(this, item);
	}

	@Override
	protected TrackInfoListener newTrackInfoCallback(AudioItem item) {
		return new Audio88542TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio88542TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoErrorRunnable() {
		return new Audio88542TrackInfoErrorRunnable(this);
	}
}
