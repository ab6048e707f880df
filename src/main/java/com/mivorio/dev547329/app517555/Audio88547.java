/*
 * Binds the shared Audio88549 playlist screen to one playlist. The overrides supply its name, the
 * static Audio88547_PlaylistManager calls for the playlist and its loading, saving and expanding
 * state, and the resource ids for the title and the four track arrays. The four factories build
 * the Audio88547 callback objects, each given this activity so it writes its results back into
 * this screen's fields.
 */
package com.mivorio.dev547329.app517555;

/**
 * Playlist 88547: the Audio88549 screen bound to its own playlist, Audio88547_PlaylistManager and
 * track-info companions.
 */
public class Audio88547 extends Audio88549 {

	@Override
	protected String getPlaylistName() {
		// A string literal matching the class name; renaming the class does not change it.
		return "Audio88547";
	}

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio88547_PlaylistManager.class;
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio88547_PlaylistManager.getPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio88547_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	protected PlaylistStatus getManagerStatus() {
		return Audio88547_PlaylistManager.getStatus(this);
	}

	@Override
	protected boolean isManagerLoading() {
		return Audio88547_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isManagerSaving() {
		return Audio88547_PlaylistManager.isSaving(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio88547_PlaylistManager.isExpanding(this);
	}

	@Override
	protected int getTitleId() {
		return R.string.Audio88547_activity_title;
	}

	@Override
	protected int getTrackFilesId() {
		return R.array.Audio88547_track_files;
	}

	@Override
	protected int getTrackTitlesId() {
		return R.array.Audio88547_track_titles;
	}

	@Override
	protected int getTrackDescriptionsId() {
		return R.array.Audio88547_track_descriptions;
	}

	@Override
	protected int getTrackTypesId() {
		return R.array.Audio88547_track_types;
	}

	@Override
	protected ItemCallback.Listener newStreamInfoCallback(AudioItem item) {
		// Each call builds a new callback bound to the given item, so lookups for different items
		// do not share a callback.
		return new Audio88547StreamInfoCallback(this, item);
	}

	@Override
	protected TrackInfoListener newTrackInfoCallback(AudioItem item) {
		return new Audio88547TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio88547TrackInfoFallback(this, item);
	}

	@Override
	protected Runnable newTrackInfoErrorRunnable() {
		// This factory takes no item, because the error runnable only removes the loading dialog
		// and shows a toast.
		return new Audio88547TrackInfoErrorRunnable(this);
	}
}
