package com.mivorio.dev547329.app517555;

import android.media.MediaPlayer;

/**
 * The MediaPlayer of AudioService, one per track. It starts itself once prepared, then passes the
 * event on, and says what its source allows: a live stream has no position to seek to.
 */
public class PlaybackController extends MediaPlayer implements MediaPlayer.OnPreparedListener {
	public enum Capability { SEEK_TO }

	private final MediaPlayer.OnPreparedListener listener;
	private final boolean live;

	PlaybackController(MediaPlayer.OnPreparedListener listener, boolean live) {
		this.listener = listener;
		this.live = live;
		setOnPreparedListener(this);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		start();
		listener.onPrepared(mediaPlayer);
	}

	public boolean supports(Capability capability) {
		return !live;
	}
}
