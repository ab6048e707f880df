/*
 * Binds the shared Audio88549 playlist screen to one playlist through the static
 * Audio88551_PlaylistManager calls and the Audio88551 resource ids. It differs from Audio88547 and
 * Audio88550 in two ways: the loading and saving checks call the manager's combined methods, and
 * the factories build classes without the Audio88551 prefix.
 */
package com.mivorio.dev547329.app517555;

/**
 * Playlist 88551: the Audio88549 screen bound to its own playlist, Audio88551_PlaylistManager and
 * track-info companions.
 */
public class Audio88551 extends Audio88549 {

	@Override
	protected String getPlaylistName() {
		return "Audio88551";
	}

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio88551_PlaylistManager.class;
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio88551_PlaylistManager.getPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio88551_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getManagerStatus() {
		return Audio88551_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean isManagerLoading() {
		// Audio88547 and Audio88550 call isLoading here; this class calls isLoadingOrExpanding.
		return Audio88551_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isManagerSaving() {
		// Audio88547 and Audio88550 call isSaving here; this class calls isSavingOrExpanding.
		return Audio88551_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio88551_PlaylistManager.isExpanding(this);
	}

	@Override
	protected int getTitleId() {
		return R.string.Audio88551_activity_title;
	}

	@Override
	protected int getTrackFilesId() {
		return R.array.Audio88551_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio88551_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio88551_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio88551_track_types;
	}

	@Override
	protected ItemCallback.Listener newStreamInfoCallback(AudioItem item) {
		// Each factory gives the new object this activity, and all but the error runnable also get
		// the item.
		return new TrackLookupCallback(this, item);
	}

	@Override
	protected TrackInfoListener newTrackInfoCallback(AudioItem item) {
		return new TrackInfoLoadedListener(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoErrorRunnable() {
		return new TrackInfoErrorRunnable(this);
	}
}
