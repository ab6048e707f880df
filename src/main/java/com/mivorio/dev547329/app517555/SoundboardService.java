/*
 * Extends AudioService as a service that turns incoming intents into playback commands by matching
 * their action strings. It supplies its own action names and keeps the audio-focus state in step
 * with audioFocusHelper. Two focus paths are chosen by platform level, and both share the cached
 * focusRequest and the inherited audioFocus flag. The base class state playbackState and player
 * drive play, and prepared media moves the service to Playing.
 */
package com.mivorio.dev547329.app517555;

import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    protected AudioFocusRequest focusRequest = null;

    @Override
    final void play(Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if (playbackState == PlaybackState.Playing) {
            if (player != null && player.supports(PlaybackController.Capability.SEEK_TO))
                player.seekTo(0);
        }
        // The intent is still passed to the base play in every case, so a playing sound is rewound
        // first and then handled as a fresh play request.
        super.play(intent);
    }

    @Override
    protected final void onProgressUpdate(String url, long positionInMillis) {

    }

    @Override
    final int getPlayerType() {
        return 1;
    }

    @Override
    final int getSeekMode() {
        return 2;
    }

    @Override
    protected final void onSourceChanged(String url) {
    }

    /**
     * The action getters return the same strings that onStartCommand compares against. Note that
     * the next action is the SKIP string, which maps to skip().
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev547329.app517555.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev547329.app517555.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev547329.app517555.soundboard.action.STOP";
    }

    @Override
    public final String getNextAction() {
        return "com.mivorio.dev547329.app517555.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev547329.app517555.soundboard.action.REWIND";
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from API 26, so older platforms request focus by stream
        // through the helper instead.
        if (Build.VERSION.SDK_INT >= 26) {
            // The flag is set only when it was not already Focused and the helper reports success.
            // Repeated calls add no duplicate request, and a null helper leaves the state
            // unchanged.
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestFocus(getAudioFocusRequest()))
                audioFocus = AudioFocus.Focused;
        } else {
            if (audioFocus != AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.requestStreamFocus(3))
                audioFocus = AudioFocus.Focused;
        }
    }

    @Override
    final AudioFocusRequest getAudioFocusRequest() {
        // The request is built once and cached, so abandonAudioFocus passes the very object used
        // to request focus. Delayed gains and focus changes are reported to audioFocusHelper as
        // the listener.
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(3)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();
        }
        return focusRequest;
    }

    @Override
    final void abandonAudioFocus() {
        if (Build.VERSION.SDK_INT >= 26) {
            // Focus is released only while the flag says Focused, and the flag drops to NoFocus
            // only when the helper confirms the release.
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonFocus(getAudioFocusRequest()))
                audioFocus = AudioFocus.NoFocus;
        } else {
            if (audioFocus == AudioFocus.Focused && audioFocusHelper != null && audioFocusHelper.abandonStreamFocus())
                audioFocus = AudioFocus.NoFocus;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        setPlaybackState(PlaybackState.Playing);
        // The notification text is the current title followed by the playing string resource in
        // parentheses.
        updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        updateMediaControls();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is skipped, and an action that matches none of the branches is ignored.
        // URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED have no getter of their own.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev547329.app517555.soundboard.action.PLAY".equals(action)) {
                play(intent);
            } else if ("com.mivorio.dev547329.app517555.soundboard.action.PAUSE".equals(action)) {
                pause(true);
            } else if ("com.mivorio.dev547329.app517555.soundboard.action.SKIP".equals(action)) {
                skip();
            } else if ("com.mivorio.dev547329.app517555.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.mivorio.dev547329.app517555.soundboard.action.REWIND".equals(action)) {
                rewind();
            } else if ("com.mivorio.dev547329.app517555.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev547329.app517555.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev547329.app517555.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * These hooks override without calling super, so any behavior the base class has in them does
     * not run for this service.
     */
    @Override
    protected final void onPlay() {

    }

    @Override
    protected final void onPause() {

    }

    @Override
    protected final void onStop() {

    }

    @Override
    protected final void onComplete() {

    }

}
