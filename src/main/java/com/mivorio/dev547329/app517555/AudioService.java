package com.mivorio.dev547329.app517555;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays the tracks of a playlist, one player per track. Screens bind to it and send it the
 * get*Action intents; it broadcasts every change. While a track plays, the service is in the
 * foreground with a "playing" notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	enum AudioFocus { NoFocus, Focused }

	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev547329.app517555.extra.TRACK_INDEX";
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/** The track a play intent without a valid TRACK_INDEX starts from. */
	public int startIndex;
	PlaybackState playbackState = PlaybackState.Stopped;
	/** Null while stopped. */
	PlaybackController player;
	AudioFocus audioFocus = AudioFocus.NoFocus;
	AudioFocusHelper audioFocusHelper;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean autoStart;
	private AudioFocusRequest audioFocusRequest;
	private MediaSession mediaSession;

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(this);
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
		mediaSession = new MediaSession(this, "AudioService");
		mediaSession.setCallback(new MediaSession.Callback() {
			@Override
			public void onPlay() {
				play(new Intent());
			}

			@Override
			public void onPause() {
				pause(true);
			}

			@Override
			public void onSkipToNext() {
				skip();
			}

			@Override
			public void onSkipToPrevious() {
				previous();
			}

			@Override
			public void onStop() {
				stop();
			}
		});
	}

	@Override
	public void onDestroy() {
		stop();
		mediaSession.release();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (getPlayAction().equals(action))
				play(intent);
			else if (getPauseAction().equals(action))
				pause(true);
			else if (getStopAction().equals(action))
				stop();
			else if (getNextAction().equals(action))
				skip();
			else if (getPrevAction().equals(action))
				previous();
			else if (getRewindAction().equals(action))
				rewind();
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return "com.mivorio.dev547329.app517555.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.mivorio.dev547329.app517555.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.mivorio.dev547329.app517555.audio.action.STOP";
	}

	public String getNextAction() {
		return "com.mivorio.dev547329.app517555.audio.action.NEXT";
	}

	public String getPrevAction() {
		return "com.mivorio.dev547329.app517555.audio.action.PREV";
	}

	/** Back to the start of the current track. */
	public String getRewindAction() {
		return "com.mivorio.dev547329.app517555.audio.action.REWIND";
	}

	/** Sent with each state change. */
	int getPlayerType() {
		return 0;
	}

	/** The seek mode of MediaPlayer.seekTo(long, int) on API 26 and up. */
	int getSeekMode() {
		return MediaPlayer.SEEK_PREVIOUS_SYNC;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** With auto start on, a list handed over while stopped starts playing at startIndex. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (autoStart && playbackState == PlaybackState.Stopped && playlist != null
				&& playlist.isValidIndex(startIndex))
			playTrack(startIndex);
	}

	public void setAutoStart(boolean autoStart) {
		this.autoStart = autoStart;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public PlaybackState getPlaybackState() {
		return playbackState;
	}

	public boolean isPreparing() {
		return playbackState == PlaybackState.Preparing;
	}

	public boolean isPlaying() {
		return playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return playbackState == PlaybackState.Stopped;
	}

	/** The loaded track comes from the network. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isStream();
	}

	public boolean hasTrack() {
		return player != null;
	}

	/** The loaded track, or null. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The now-playing text: the loaded track's title, empty when there is none. */
	public String getTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	/** In ms, -1 when not known. */
	public int getPosition() {
		return (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
	}

	/** In ms, -1 when not known. */
	public int getDuration() {
		return (isPlaying() || isPaused()) ? player.getDuration() : -1;
	}

	/**
	 * Plays the track at the intent's TRACK_INDEX. Without a valid index a paused track resumes
	 * and a stopped service starts at startIndex. The track already loaded goes on as it is.
	 */
	void play(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			if (playbackState == PlaybackState.Paused)
				resume();
			else if (playbackState == PlaybackState.Stopped && playlist != null
					&& playlist.isValidIndex(startIndex))
				playTrack(startIndex);
		} else if (playbackState != PlaybackState.Stopped && item.isSameAs(currentItem)) {
			playlist.setCurrentIndex(index);
			if (playbackState == PlaybackState.Paused)
				resume();
		} else
			playTrack(index);
	}

	/** Plays the intent's data url, a track of no playlist. */
	void handleUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			if (playlist != null)
				playlist.setCurrentIndex(-1);
			playItem(new AudioItem(url, url, "", AudioItem.Source.URL));
		}
	}

	void playIfPaused(Intent intent) {
		if (playbackState == PlaybackState.Paused)
			play(intent);
	}

	/** Pauses a playing track. abandonFocus gives up the audio focus as well. */
	void pause(boolean abandonFocus) {
		if (playbackState == PlaybackState.Playing) {
			player.pause();
			onProgressUpdate(currentItem.url, player.getCurrentPosition());
			setPlaybackState(PlaybackState.Paused);
			stopForeground(true);
			updateMediaControls();
			onPause();
		}
		if (abandonFocus)
			abandonAudioFocus();
	}

	void pauseIfPlaying() {
		if (playbackState == PlaybackState.Playing)
			pause(true);
	}

	void stop() {
		if (player != null) {
			if (isPlaying() || isPaused())
				onProgressUpdate(currentItem.url, player.getCurrentPosition());
			player.release();
			player = null;
		}
		currentItem = null;
		abandonAudioFocus();
		stopForeground(true);
		if (playbackState != PlaybackState.Stopped) {
			setPlaybackState(PlaybackState.Stopped);
			updateMediaControls();
			onStop();
		}
		stopSelf();
	}

	/** Plays the next track, from the last back to the first. */
	void skip() {
		if (playlist != null && playlist.size() > 0) {
			playlist.advance(Playlist.AdvanceMode.MANUAL);
			playTrack(playlist.getCurrentIndex());
		}
	}

	/** Plays the track before the current one, staying on the first. */
	void previous() {
		if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
			playlist.previous();
			playTrack(playlist.getCurrentIndex());
		}
	}

	void rewind() {
		seekTo(0);
	}

	/** Only a loaded track that is not live can seek. */
	public void seekTo(int position) {
		if ((isPlaying() || isPaused()) && player.supports(PlaybackController.Capability.SEEK_TO)) {
			if (Build.VERSION.SDK_INT >= 26)
				player.seekTo(position, getSeekMode());
			else
				player.seekTo(position);
			onProgressUpdate(currentItem.url, position);
			Intent intent = broadcast("com.mivorio.dev547329.app517555.broadcast.POSITION_CHANGED");
			intent.putExtra("com.mivorio.dev547329.app517555.extra.SEEK_POSITION", position);
			sendBroadcast(intent);
		}
	}

	private void playTrack(int index) {
		playlist.setCurrentIndex(index);
		playItem(playlist.getItem(index));
	}

	/** Loads the item into a new player, which starts itself once prepared. */
	private void playItem(AudioItem item) {
		if (player != null)
			player.release();
		currentItem = item;
		requestAudioFocus();
		player = new PlaybackController(this, item.source.isLive());
		player.setAudioAttributes(getAudioAttributes());
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		setPlaybackState(PlaybackState.Preparing);
		sendBroadcast(broadcast("com.mivorio.dev547329.app517555.broadcast.TRACK_CHANGED"));
		Intent intent = broadcast("com.mivorio.dev547329.app517555.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.mivorio.dev547329.app517555.extra.NOW_PLAYING_TEXT", getTitle());
		sendBroadcast(intent);
		updateMediaControls();
		onSourceChanged(item.url);
		try {
			if (item.isAsset()) {
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else
				player.setDataSource(item.url);
			player.prepareAsync();
			onPlay();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			stopWithError(item.title);
		}
	}

	private void resume() {
		requestAudioFocus();
		player.start();
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateMediaControls();
		onPlay();
	}

	/** Stopped goes out first: the screens blank the title on it, then show the error there. */
	private void stopWithError(String title) {
		stop();
		Intent intent = broadcast("com.mivorio.dev547329.app517555.broadcast.ERROR");
		intent.putExtra("com.mivorio.dev547329.app517555.extra.ERROR_MESSAGE",
				getString(R.string.audio_error_playing, title));
		sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateMediaControls();
	}

	/**
	 * ONE_TRACK plays the track again. Otherwise the next track follows; after the last one
	 * ALL_TRACKS starts over (in a new order when shuffling) and OFF stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onComplete();
		int index = playlist != null ? playlist.getCurrentIndex() : -1;
		if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK)
			playItem(currentItem);
		else if (playlist == null || !playlist.isValidIndex(index))
			stop();
		else if (index + 1 < playlist.size())
			playTrack(index + 1);
		else if (getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
			if (getShuffleMode() == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
			playTrack(0);
		} else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		stopWithError(getTitle());
		return true;
	}

	/** Broadcasts every change as STATE_CHANGED. */
	void setPlaybackState(PlaybackState state) {
		playbackState = state;
		Intent intent = broadcast("com.mivorio.dev547329.app517555.broadcast.STATE_CHANGED");
		intent.putExtra("com.mivorio.dev547329.app517555.extra.STATE", state.name());
		intent.putExtra("com.mivorio.dev547329.app517555.extra.PLAYER_TYPE", getPlayerType());
		sendBroadcast(intent);
	}

	private Intent broadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/** Puts the service in the foreground, with the text in its notification. */
	void updateNotification(String text) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(text)
				.setOngoing(true);
		if (playlist != null && playlist.className != null) {
			Intent intent = new Intent().setClassName(this, playlist.className);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}

	/** Shows the state and the track on the media session, for the system's media controls. */
	void updateMediaControls() {
		int state;
		switch (playbackState) {
		case Preparing:
			state = android.media.session.PlaybackState.STATE_BUFFERING;
			break;
		case Playing:
			state = android.media.session.PlaybackState.STATE_PLAYING;
			break;
		case Paused:
			state = android.media.session.PlaybackState.STATE_PAUSED;
			break;
		default:
			state = android.media.session.PlaybackState.STATE_STOPPED;
			break;
		}
		mediaSession.setPlaybackState(new android.media.session.PlaybackState.Builder()
				.setActions(android.media.session.PlaybackState.ACTION_PLAY
						| android.media.session.PlaybackState.ACTION_PAUSE
						| android.media.session.PlaybackState.ACTION_STOP
						| android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT
						| android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS)
				.setState(state, getPosition(), 1.0f).build());
		mediaSession.setMetadata(new MediaMetadata.Builder()
				.putString(MediaMetadata.METADATA_KEY_TITLE, getTitle())
				.putLong(MediaMetadata.METADATA_KEY_DURATION, getDuration()).build());
		mediaSession.setActive(playbackState != PlaybackState.Stopped);
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	/** A refused request leaves audioFocus as it was; the track plays anyway. */
	void requestAudioFocus() {
		if (audioFocus != AudioFocus.Focused && audioFocusHelper != null) {
			boolean granted = (Build.VERSION.SDK_INT >= 26)
					? audioFocusHelper.requestFocus(getAudioFocusRequest())
					: audioFocusHelper.requestStreamFocus(AudioManager.AUDIOFOCUS_GAIN);
			if (granted)
				audioFocus = AudioFocus.Focused;
		}
	}

	/** API 26 and up. Built once, so abandoning passes the request that was granted. */
	AudioFocusRequest getAudioFocusRequest() {
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return audioFocusRequest;
	}

	void abandonAudioFocus() {
		if (audioFocus == AudioFocus.Focused && audioFocusHelper != null) {
			boolean abandoned = (Build.VERSION.SDK_INT >= 26)
					? audioFocusHelper.abandonFocus(getAudioFocusRequest())
					: audioFocusHelper.abandonStreamFocus();
			if (abandoned)
				audioFocus = AudioFocus.NoFocus;
		}
	}

	// Hooks for subclasses; they do nothing here.

	protected void onProgressUpdate(String url, long positionInMillis) {
	}

	protected void onSourceChanged(String url) {
	}

	protected void onPlay() {
	}

	protected void onPause() {
	}

	protected void onStop() {
	}

	protected void onComplete() {
	}
}
