/*
 * Supplies the shared Audio88549 screen with what is specific to playlist 88540: its name, static
 * Audio88540_PlaylistManager calls that hold and report its playlist, resource ids for title and
 * tracks, and factories for the companions that show track info. The base class calls these hooks,
 * and this class keeps no state of its own.
 */
package com.mivorio.dev547329.app517555;

/**
 * Playlist 88540: the Audio88549 screen bound to its own playlist, Audio88540_PlaylistManager and
 * track-info companions.
 */
public class Audio88540 extends Audio88549 {

	@Override
	protected String getPlaylistName() {
		return "Audio88540";
	}

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio88540_PlaylistManager.class;
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio88540_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio88540_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getManagerStatus() {
		return Audio88540_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean isManagerLoading() {
		// The loading and saving checks use the manager's isLoadingOrExpanding and
		// isSavingOrExpanding, where Audio88541, Audio88542 and Audio88544 call plain isLoading
		// and isSaving.
		return Audio88540_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isManagerSaving() {
		return Audio88540_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio88540_PlaylistManager.isExpanding(this);
	}

	@Override
	protected int getTitleId() {
		return R.string.Audio88540_activity_title;
	}

	@Override
	protected int getTrackFilesId() {
		return R.array.Audio88540_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio88540_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio88540_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio88540_track_types;
	}

	/**
	 * Each factory call builds a new companion bound to this activity and, where given, the item,
	 * so its result lands in this screen's fields.
	 */
	@Override
	protected ItemCallback.Listener newStreamInfoCallback(AudioItem item) {
		return new Audio88540StreamInfoCallback(this, item);
	}

	@Override
	protected TrackInfoListener newTrackInfoCallback(AudioItem item) {
		return new Audio88540TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio88540TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoErrorRunnable() {
		return new Audio88540TrackInfoErrorRunnable(this);
	}
}
