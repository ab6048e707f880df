package com.mivorio.dev547329.app517555;

/**
 * Playlist 88547: the Audio88549 screen bound to its own playlist, Audio88547_PlaylistManager and
 * track-info companions. Below the hooks are the steps the companions call, each done by
 * Audio88549's member for that step.
 */
public class Audio88547 extends Audio88549 {

	@Override
	protected String getPlaylistName() {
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
		return new Audio88547$16(this, item);
	}

	@Override
	protected TrackInfoListener newTrackInfoCallback(AudioItem item) {
		return new Audio88547$17(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio88547$18(this, item);
	}

	@Override
	protected Runnable newTrackInfoErrorRunnable() {
		return new Audio88547$19(this);
	}

	static void access$3100(Audio88547 activity, AudioItem item, ExpandResult result) {
		activity.showTrackInfo(item, result);
	}

	static void access$5100(Audio88547 activity) {
		activity.stopRefreshSpinner();
	}

	static void access$4900(Audio88547 activity) {
		activity.refreshTrackInfo();
	}

	static void access$5300(Audio88547 activity) {
		activity.resetTrackInfoPanel();
	}
}
