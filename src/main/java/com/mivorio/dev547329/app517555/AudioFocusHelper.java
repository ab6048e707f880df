package com.mivorio.dev547329.app517555;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for audio focus on behalf of AudioService, and pauses the service when
 * another app takes the focus. Each call returns true when the AudioManager granted it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager)service.getSystemService(Context.AUDIO_SERVICE);
	}

	/** API 26 and up. */
	boolean requestFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/** Below API 26: focus of the music stream, for as long as durationHint says. */
	boolean requestStreamFocus(int durationHint) {
		return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonStreamFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	/**
	 * A lasting loss gives the focus up. After a short loss the focus is kept, so the system
	 * still counts the service as its holder.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			service.pause(true);
		else if (focusChange < 0)
			service.pause(false);
	}
}
