/*
 * A playlist screen that lists audio tracks, plays them through a bound AudioService and offers
 * per-track actions: track info, caching, setting a track as ringtone, notification or alarm
 * sound, and sharing. onCreate either builds the playlist straight from resource arrays or asks
 * the playlist manager service to load or expand it; the manager answers with broadcasts to
 * PlaylistManagerReceiver, which installs the list, syncs it with the service and redraws the
 * RecyclerView. onStart binds the audio and cache services and registers three receivers, and
 * onStop saves, unbinds and unregisters them, so the serviceBound, bindPending and cacheBound
 * flags must stay paired with those calls. Playback reaches the UI through AudioServiceReceiver
 * broadcasts and a one-second progressUpdater loop. Shuffle and repeat modes live in shared
 * preferences and are mirrored onto both the local and the service playlist.
 */
package com.mivorio.dev547329.app517555;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio88549 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
	/**
	 * File name handed to the playlist manager for load, save and expand. It is computed while the
	 * instance is being built, so an override of getPlaylistName must not rely on fields the
	 * subclass sets later.
	 */
	final String PLAYLIST_FILENAME = getPlaylistName() + "_playlist.json";
	/**
	 * Name of the cache file that cacheConnection asks the cache service for once it connects.
	 */
	private final String CACHE_FILENAME = getPlaylistName() + "_cache.dat";
	/**
	 * Context-menu group ids: onContextItemSelected switches on the group id, while the item id of
	 * every entry carries the track index.
	 */
	private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * Storage-permission request codes, values 1 to 3. They double as pendingRequestCode values so
	 * the same action can resume after a permission screen returns.
	 */
	private static final int STORAGE_PERMISSION_FOR_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND = 2;
	private static final int STORAGE_PERMISSION_FOR_ALARM_SOUND = 3;
	/**
	 * Kept apart from the storage codes 1 to 3 so onActivityResult can tell the write-settings
	 * screen's result from theirs.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate.
	 */
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	/**
	 * Bundle keys for the refresh spinner and refresh menu-item state, so both survive recreation.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATUS_TEXT = "StatusText";

	/**
	 * -1 means no accent has been chosen yet; onCreate replaces it with the app default, and the
	 * share fallback text is built from it.
	 */
	int accentColor = -1;
	/**
	 * -1 means nothing is pending. The ensure* methods set this and pendingTrackIndex; every
	 * cancel, denial or completed action resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Playlist playlist;
	private android.widget.Toast toast = null;
	private int toolbarColor;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Tints for mode icons and controls; applyThemeColors recomputes both from the toolbar theme
	 * or the swatch accent.
	 */
	private int selectedColor = 0xdfffffff;
	private int unselectedColor = 0xdfffffff;
	/**
	 * serviceBound becomes true only in onServiceConnected. bindPending is set as soon as
	 * bindService is called, so a second onStart before the connection arrives does not bind
	 * again.
	 */
	private boolean serviceBound = false;
	private boolean bindPending = false;
	/**
	 * Gates for the context-menu entries and for the share toolbar action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	/**
	 * Visibility the next blinker tick applies to the current-time label; each tick flips it.
	 */
	private boolean blinkVisible = false;
	private AudioServiceReceiver audioServiceReceiver;
	private final Handler handler = new Handler();
	private int rotation = -1;
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean initialized = true;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private AudioCache cache;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheTask;
	private String statusText;
	/**
	 * True when the track resources need the manager to expand them. It decides whether onStop
	 * saves the list and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch (no saved state). It makes track 0 start once when both the
	 * playlist and the service are ready.
	 */
	private boolean scrollPending;
	/**
	 * Set when the instance is retained across a configuration change and cleared again in
	 * onPause.
	 */
	private boolean retainedInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when false.
	 */
	private boolean refreshNeeded;
	/**
	 * When the audio service connects: if it has no playlist it receives ours; if its list matches
	 * ours the activity adopts the service's instance, so both share one object with one current
	 * index. Auto-start is turned off in both cases, so connecting alone starts nothing.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			serviceBound = true;
			// Needs audioService set first, since it reads duration, position and title from the
			// service.
			updateSeekBar();
			// A service left paused gets the blinking time label again, because onStop stopped the
			// blinker.
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				startBlinking();
            }
			if (playlist != null && audioService != null) {
				Playlist service_playlist = audioService.getPlaylist();
				if (service_playlist == null || service_playlist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.matches(service_playlist)) {
					// From here on the adapter must draw the service's instance too, or the
					// highlighted row would follow a copy that the service never advances.
					playlist = service_playlist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(service_playlist);
					}
				}
				// scrollPending is true only on a fresh launch. As in refreshPlaylistView, track 0
				// starts only if the service is stopped or paused on a different list; the flag is
				// then cleared so this happens only once.
				if (scrollPending) {
					if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
						playTrack(0);
					scrollPending = false;
				}
			}
			updateModeIcons();
		}

		@Override public final void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	/**
	 * Binding to the cache service only asks it for this playlist's cache file; disconnecting
	 * drops the local cache reference.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheBound = true;
            cacheService.requestCache(CACHE_FILENAME);
		}

		@Override public final void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cache = null;
		}
	};
	/**
	 * Flashing the current-time label marks the paused state; stopBlinking halts it and leaves the
	 * label visible.
	 */
	private RepeatingTimer blinker = new RepeatingTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Re-posts itself every 1000 ms only while the service reports playing, so the loop ends on
	 * its own at pause or stop. A position of -1 means the service has none and is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Asks the manager service to load the saved playlist file, giving it an age limit in
	 * milliseconds; callers pass 86400000 (24 hours) or 0. The answer arrives as a PLAYLIST_LOADED
	 * or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.action.LOAD", null, this,
				getPlaylistManagerClass());
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

    /**
     * Text of the track-info dialog, filled by setTrackInfo or restored from the bundle and read
     * by onPrepareDialog each time the dialog is shown.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. While non-null it is saved across recreation, and
     * onCreate then treats the restart as a restored lookup.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Builds the share text for one item. Title "Song", artist "A", no album, year "2001" gives
     * "Song (A, 2001)", and a stream also gets a space and its url. With no title the url alone is
     * used. Either result is wrapped in the listening_to string, and a null item is wrapped as an
     * empty description.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";
                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum)
                            itemTitle += ", " + album;
                        if (hasYear)
                            itemTitle += ", " + year;
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear)
                            itemTitle += ", " + year;
                    } else if (hasYear)
                        itemTitle += year;
                    itemTitle += ")";
                }
                if (item.isStream()) {
                    if (itemTitle.length() > 0)
                        itemTitle += " ";
                    itemTitle += item.url;
                }
                description = itemTitle;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0)
                    description = item.url;
            }
        }
        return getString(R.string.listening_to, description);
    }

	/**
	 * Sets the mode on the local list, reshuffling it and redrawing the rows when shuffling. The
	 * service's list is reshuffled only when hasSameOrder says it differs from the local list, or
	 * when there is no local list. The mode is then committed under PLAYLIST_MODE.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
		Playlist service_playlist = null;
		if (audioService != null)
			service_playlist = audioService.getPlaylist();
		if (service_playlist != null) {
			service_playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !service_playlist.hasSameOrder(playlist) : true))
				service_playlist.shuffle();
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Reuses one Toast, so quick toggles replace the text on screen instead of queueing several
	 * toasts.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null)
				toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid index, not a live
	 * stream, and for ringtones a phone radio. The first failure shows a long toast and stops. On
	 * success the item, its folder and the type are sent to SetRingtoneService.
	 */
	private void setItemAsSound(int trackIndex, int type) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			android.widget.Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					android.widget.Toast.LENGTH_LONG).show();
			return;
		} else {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null) {
					if (item.source.isLive()) {
						android.widget.Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								android.widget.Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
						android.widget.Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								android.widget.Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.mivorio.dev547329.app517555.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.mivorio.dev547329.app517555.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					android.widget.Toast.makeText(this, R.string.error_could_not_get_selected_item,
							android.widget.Toast.LENGTH_LONG).show();
				}
			} else {
				android.widget.Toast.makeText(this, R.string.error_no_playlist,
						android.widget.Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The playlist's name: it names the manager's actions and broadcasts, the playlist and cache
	 * files and the asset folder. A screen on another playlist overrides these hooks.
	 */
	protected String getPlaylistName() {
		return "Audio88549";
	}

	/**
	 * Hooks tying this screen to its own playlist manager: the manager class, its static
	 * current-playlist slot and its status queries.
	 */
	protected Class<?> getPlaylistManagerClass() {
		return Audio88549_PlaylistManager.class;
	}

	protected Playlist getManagerPlaylist() {
		return Audio88549_PlaylistManager.getCurrentPlaylist();
	}

	protected void setManagerPlaylist(Playlist playlist) {
		Audio88549_PlaylistManager.setCurrentPlaylist(playlist);
	}

	protected PlaylistStatus getManagerStatus() {
		return Audio88549_PlaylistManager.readStatus(this);
	}

	protected boolean isManagerLoading() {
		return Audio88549_PlaylistManager.isLoading(this);
	}

	protected boolean isManagerSaving() {
		return Audio88549_PlaylistManager.isSaving(this);
	}

	protected boolean isManagerExpanding() {
		return Audio88549_PlaylistManager.isExpanding(this);
	}

	/**
	 * Parallel resource arrays of track files, titles, descriptions and types, read by
	 * PlaylistExpander.withResources and sent to the manager when expanding.
	 */
	protected int getTitleId() {
		return R.string.Audio88549_activity_title;
	}

	protected int getTrackFilesId() {
		return R.array.Audio88549_track_files;
	}

	protected int getTrackTitlesId() {
		return R.array.Audio88549_track_titles;
	}

	protected int getTrackDescriptionsId() {
		return R.array.Audio88549_track_descriptions;
	}

	protected int getTrackTypesId() {
		return R.array.Audio88549_track_types;
	}

	/**
	 * The track-info companions: the stream lookup's callback, the tag lookup's callback, the
	 * runnable that shows the item alone when its asset cannot be opened, and the one that reports
	 * that there is no item.
	 */
	protected ItemCallback.Listener newStreamInfoCallback(AudioItem item) {
		return new Audio88549StreamInfoCallback(this, item);
	}

	protected TrackInfoListener newTrackInfoCallback(AudioItem item) {
		return new Audio88549TrackInfoCallback(this, item);
	}

	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio88549TrackInfoFallback(this, item);
	}

	protected Runnable newTrackInfoErrorRunnable() {
		return new Audio88549TrackInfoErrorRunnable(this);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(getTitleId());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Lower-cases "Audio" and appends "_event", giving "audio_event".
	 */
	private static String buildEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Turns a RingtoneManager type into its label for toasts. Any type other than ringtone,
	 * notification or alarm throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared static checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.checkParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The time and title views are looked up lazily and cached; onStop clears trackTitleView and
	 * seekBar so the next use looks them up again.
	 */
	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeText);
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeText);
	}

	/**
	 * statusText is recorded even when the view is missing, so the title can still be saved under
	 * STATUS_TEXT and restored.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Before API 23 (M) writing system settings needs no runtime grant, so this is true there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, a device with
	 * no phone radio, gives false.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Remembers the action and track, then offers the system write-settings screen for this
	 * package. Its result returns to onActivityResult, which continues with
	 * ensureStoragePermission. Any other button or a cancel clears the pending pair.
	 */
	private void ensureWriteSettingsPermission(final int request_code, int trackIndex) {
		pendingRequestCode = request_code;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public final void onClick(android.content.DialogInterface dialog, int which) {
						switch (which) {
						case android.content.DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev547329.app517555"));
							startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
							break;
						case android.content.DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				},
				new android.content.DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(android.content.DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Without the storage grant it either shows a rationale dialog first or requests the grant at
	 * once; the answer arrives in onRequestPermissionsResult, which reads pendingTrackIndex. If
	 * already granted, the action runs now and the pending pair is cleared.
	 */
	private void ensureStoragePermission(final int request_code, int trackIndex) {
		pendingRequestCode = request_code;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public final void onClick(android.content.DialogInterface dialog, int which) {
								switch (which) {
								case android.content.DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio88549.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingRequestCode);
									break;
								case android.content.DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						},
						new android.content.DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(android.content.DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						request_code);
			}
		} else {
			switch (request_code) {
			case STORAGE_PERMISSION_FOR_RINGTONE:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case STORAGE_PERMISSION_FOR_ALARM_SOUND:
				setItemAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Moves the local cursor, then hands the whole list to the service and sends a play request
	 * with TRACK_INDEX. Returns early when the adapter has no item at that index. With no service
	 * yet only the cursor moves. If not bound, the same intent is used to bind.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
		if (item == null)
			return;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev547329.app517555.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// updateSeekBar calls setTrackTitle only when this reference is null, so clearing it
			// forces the new track's title to be shown.
			trackTitleView = null;
			if (!serviceBound) {
				bindPending = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateSeekBar();
			}
		}
	}

	/**
	 * Stores an empty list carrying path and modes in the manager's static slot, then sends EXPAND
	 * with the resource array ids and asks for a save afterwards. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist() {
		Context context = getApplicationContext();
		Intent intent = new Intent("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.action.EXPAND", null, context,
				getPlaylistManagerClass());
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Takes whatever follows the first five characters of the name: "Audio88549" gives
		// "Audio88549/playlist_517555_547329_88549". A name shorter than "Audio" would make
		// substring throw.
		builder.path = getPlaylistName() + "/playlist_517555_547329_" + getPlaylistName().substring("Audio".length());
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		setManagerPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID",
				getTrackFilesId());
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID",
				getTrackTitlesId());
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				getTrackDescriptionsId());
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				getTrackTypesId());
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshSpinner();
	}

    /**
     * Ids for the framework's managed showDialog/onCreateDialog mechanism.
     */
    static final int AUDIOTRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;
    /**
     * True while the info dialog is up; it is saved so a recreated screen fills the dialog again.
     */
    boolean showingTrackInfo;

	/**
	 * Each dialog is built once by the framework. The info dialog keeps trackInfoView, which
	 * onPrepareDialog fills. Cancelling the progress dialog cancels the lookup, and removeDialog
	 * discards it so the next show builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
		case AUDIOTRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override public final void onClick(android.content.DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(android.content.DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
        case GETTING_TRACK_INFO_DIALOG:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public final void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
            });
            return dialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Results come here from the lookup callbacks. The dialog work is posted to the activity's
	 * handler, which swaps the progress dialog for the info dialog with fresh fields and scroll
	 * offset 0.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo metadata) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_TRACK_INFO_DIALOG);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIOTRACK_INFO_DIALOG);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * The lookup is over once its fields are filled, so the finished fetch is not saved, as in
	 * showTrackInfo.
	 */
	void clearTrackInfoTask() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A new info dialog starts scrolled to the top, as in showTrackInfo.
	 */
	void resetTrackInfoPanel() {
		trackInfoScrollY = 0;
	}

	/**
	 * Null metadata, or metadata that is the very instance returned by StreamInfo.empty(), gives
	 * the title alone and no shoutcast block. With a song title "Song" and an item title "Radio",
	 * the title reads "Radio", a blank line, then "Song".
	 */
	private void setTrackInfo(AudioItem item, StreamInfo metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != StreamInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = metadata.songTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + metadata.songTitle() : item.title;
			// Five lines: online or offline chosen by status != 0, current and unique listeners,
			// peak, maximum and bitrate.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							metadata.currentListeners, metadata.uniqueListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		// These three rows are always emptied here, so onPrepareDialog hides the artist, album and
		// year rows for every item filled this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
		case GETTING_TRACK_INFO_DIALOG:
			AudioItem currentItem = trackInfoItem;
			if (currentItem != null) {
                boolean live = currentItem.source.isLive();
                if (live) {
                    // A url equal to lastBadHtml skips the network lookup and goes straight to an
                    // info dialog without stream data.
                    if (isNewHtml(currentItem.url)) {
                        trackInfoItem = currentItem;
                        ItemCallback.Listener callback = newStreamInfoCallback(currentItem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.url});
                    } else {
                        showTrackInfo(currentItem, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = currentItem;
                    TrackInfoListener callback = newTrackInfoCallback(currentItem);
                    boolean fromAsset = currentItem.isAsset();
                    if (fromAsset) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = currentItem.url;
                            // Asset paths are prefixed with the playlist folder: folder "music"
                            // and url "a.mp3" open "music/a.mp3". A null or empty folder, as before
                            // a restored list has loaded again, uses the url as it is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor descriptor = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null)
                                handler.post(newTrackInfoFallback(currentItem));
                        }
                    } else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{currentItem.url});
                    }
                }
            } else {
                if (handler != null)
                    handler.post(newTrackInfoErrorRunnable());
            }
            break;
        case AUDIOTRACK_INFO_DIALOG:
            // Each of the five blocks shows its heading, divider and text only when the text is
            // non-empty, and otherwise hides all three with GONE. An empty title shows the
            // track_has_no_title string instead.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                {
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView label = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setText(trackInfoArtist);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (label != null)
                            label.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.album_heading);
                    View line = trackInfoView.findViewById(R.id.album_line);
                    TextView label = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setText(trackInfoAlbum);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (label != null)
                            label.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.year_heading);
                    View line = trackInfoView.findViewById(R.id.year_line);
                    TextView label = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setText(trackInfoYear);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (label != null)
                            label.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView label = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setText(trackInfoShoutcast);
                            label.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (label != null)
                            label.setVisibility(View.GONE);
                    }
                }
                {
                    View heading = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView label = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (label != null) {
                            label.setText(trackInfoDescription);
                            label.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog's layout pass;
                            // before that the ScrollView has no content height to scroll within.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (label != null)
                            label.setVisibility(View.GONE);
                    }
                }
            }
            break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// A pending lookup item is saved so onCreate can treat the restart as a restored lookup.
		if (trackInfoItem != null)
			outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live view, since trackInfoScrollY is only updated
                // here and when a dialog opens.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Back from the write-settings screen: if writing is now allowed, continue with the
		// storage step for the remembered action and track; otherwise drop the pending pair.
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play, pause and stop go to the service as start intents. Prev and next go to the service
	 * when it plays this list; otherwise they only move the local cursor and redraw. Shuffle
	 * toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override public void onClick(View view) {
		if (view == null)
			return;
        int id = view.getId();
        if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// With no playlist the request asks for track 0.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.mivorio.dev547329.app517555.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev547329.app517555.extra.PLAYER_TYPE", 0);
				startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
			}
        } else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
        } else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
        } else if (id == R.id.prev) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
				android.widget.Toast.makeText(this, R.string.error_no_playlist,
						android.widget.Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
				android.widget.Toast.makeText(this, R.string.error_no_playlist,
						android.widget.Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			else
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			}
        }
    }

	/**
	 * The stored name is parsed with valueOf, defaulting to OFF when nothing is stored. A stored
	 * name matching no constant would make valueOf throw. The list and service fallbacks apply
	 * only when no preferences are available.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode repeatMode = null;
		if (prefs != null)
			repeatMode = Playlist.RepeatMode
					.valueOf(prefs.getString("REPEAT_MODE",
							Playlist.RepeatMode.OFF.name()));
		if (repeatMode == null) {
			if (playlist != null)
				return playlist.repeatMode;
			else if (audioService != null)
				return audioService.getRepeatMode();
			else
				return Playlist.RepeatMode.OFF;
		} else
			return repeatMode;
	}

	/**
	 * Applies the mode to the service and the local list, updates the icon and commits it under
	 * REPEAT_MODE, so a new screen starts in the same mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(mode);
		if (playlist != null)
			playlist.repeatMode = mode;
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * ALL_TRACKS and ONE_TRACK are tinted selectedColor and OFF unselectedColor; ONE_TRACK alone
	 * uses the repeat-one drawable.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatView != null)
			switch (mode) {
			case ALL_TRACKS:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                repeatView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
                repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
				break;
			}
	}

	/**
	 * Same lookup as getRepeatMode, on PLAYLIST_MODE with SEQUENTIAL as default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode shuffleMode = null;
		if (prefs != null)
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
					"PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			else if (audioService != null)
				return audioService.getShuffleMode();
			else
				return Playlist.ShuffleMode.SEQUENTIAL;
		} else
			return shuffleMode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
			if (shuffleMode != Playlist.ShuffleMode.SHUFFLE)
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			int color = shuffleMode == Playlist.ShuffleMode.SHUFFLE ? selectedColor : unselectedColor;
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The adapter is created once and later only handed the new list. The rows scroll to listIndex
	 * saved by savePlaybackState. On a fresh launch track 0 starts once if the service is stopped,
	 * or paused on another list. onServiceConnected has the same check, so whichever of list and
	 * service arrives last triggers it.
	 */
	private void refreshPlaylistView() {
        if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio88549));
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
		if (scrollPending && playlist != null && audioService != null) {
			boolean matches = playlist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && !matches))
				playTrack(0);
			scrollPending = false;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index, as added in onTrackContextMenu; -1 means the entry
		// carries no track and goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1)
			return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
        case CONTEXT_MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(trackIndex);
                if (trackItem != null) {
                    trackItem.source.isLive();
                    // Setting the item before showDialog matters: onPrepareDialog reads
                    // trackInfoItem to choose and start the lookup.
                    trackInfoItem = trackItem;
                    showDialog(GETTING_TRACK_INFO_DIALOG);
                }
            }
            break;
        case 14:
        case 15:
            // play the selected track
            playTrack(trackIndex);
            buildEventName();
            getActivityTitleForAnalytics();
            break;
        case 16:
            // pause
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isPlayable(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        case 17:
            // stop
            if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist())
                    && playlist.isPlayable(trackIndex)) {
                audioService.startIndex = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;
        // A track in the list the service plays is sought back to 0 and its cached progress reset.
        // Otherwise only the cached progress is reset, and only when the cache service is bound.
        case 18:
            // rewind to the beginning
            if (audioService != null && playlist != null) {
                boolean modified = false;
                if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (cacheService != null)
                        cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                    modified = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                        modified = true;
                    }
                }
                if (modified) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        // With the cache service bound the download is requested directly; otherwise
        // AudioCacheService is started with a DOWNLOAD intent. The last boolean of download is
        // true here and false for group 12, as the intent path sends AUTOPLAY.
        case 11:
            // download and play
            if (playlist != null) {
                AudioItem downloadItem = playlist.getItem(trackIndex);
                if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.source.isLive()) {
                    if (cacheService != null)
                        cacheService.download(downloadItem.url, false, true);
                    else {
                        Intent intent = new Intent("com.mivorio.dev547329.app517555.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev547329.app517555.extra.FROM_URI", downloadItem.url);
                        intent.putExtra("com.mivorio.dev547329.app517555.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        case 12:
            // download without playing
            if (playlist != null) {
                AudioItem queueItem = playlist.getItem(trackIndex);
                if (queueItem != null && queueItem.isCacheable() && !queueItem.source.isLive()) {
                    if (cacheService != null)
                        cacheService.download(queueItem.url, false, false);
                    else {
                        Intent intent = new Intent("com.mivorio.dev547329.app517555.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev547329.app517555.extra.FROM_URI", queueItem.url);
                        intent.putExtra("com.mivorio.dev547329.app517555.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13:
            // cancel download
            if (playlist != null && cacheService != null) {
                AudioItem cancelItem = playlist.getItem(trackIndex);
                if (cancelItem != null)
                    cacheService.cancelDownload(cancelItem.url);
            }
            break;
        case 19:
            // delete downloaded file
            if (playlist != null) {
                AudioItem deleteItem = playlist.getItem(trackIndex);
                if (deleteItem != null) {
                    if (cacheService != null)
                        cacheService.deleteCachedFile(deleteItem.url);
                    else {
                        Intent intent = new Intent("com.mivorio.dev547329.app517555.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev547329.app517555.extra.FROM_URI", deleteItem.url);
                        startService(intent);
                    }
                }
            }
            break;
        // If settings cannot be written yet, the write-settings step runs first and then leads
        // into the storage step, so the sound is set only after both grants.
        case CONTEXT_MENU_GROUP_RINGTONE:
			if (ringtoneMenuEnabled) {
				if (canWriteSettings())
					ensureStoragePermission(STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
				else
					ensureWriteSettingsPermission(STORAGE_PERMISSION_FOR_RINGTONE, trackIndex);
				return true;
			}
			break;
		case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
			if (notificationMenuEnabled) {
				if (canWriteSettings())
					ensureStoragePermission(STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND, trackIndex);
				else
					ensureWriteSettingsPermission(STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND,
							trackIndex);
				return true;
			}
			break;
		case CONTEXT_MENU_GROUP_ALARM_SOUND:
			if (alarmMenuEnabled) {
				if (canWriteSettings())
					ensureStoragePermission(STORAGE_PERMISSION_FOR_ALARM_SOUND, trackIndex);
				else
					ensureWriteSettingsPermission(STORAGE_PERMISSION_FOR_ALARM_SOUND, trackIndex);
				return true;
			}
			break;
		// Shares describeItem's text as plain text. A missing item or playlist shows a toast and
		// shares nothing.
		case CONTEXT_MENU_GROUP_SHARE:
			if (shareMenuEnabled) {
				String title = null;
				Intent sendIntent = null;
                if (playlist != null) {
					AudioItem shareItem = playlist.getItem(trackIndex);
					if (shareItem != null)
						title = describeItem(shareItem);
					else {
						android.widget.Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
								android.widget.Toast.LENGTH_LONG).show();
					}
				} else {
					android.widget.Toast.makeText(this, R.string.error_no_playlist,
							android.widget.Toast.LENGTH_LONG).show();
				}
				if (title != null) {
					if (title.length() == 0) {
						String accentName = AppColors.accentName(this, accentColor);
						title = getString(R.string.listening_to, accentName);
					}
					sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, title);
                }
				if (sendIntent != null) {
					startActivity(sendIntent);
					return true;
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The scroll position and player state are saved on every pause, so refreshPlaylistView can
	 * restore the list position.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainedInstance = false;
	}

	/**
	 * Uses this activity's own preferences, separate from getPrefs. The first fully visible row is
	 * saved, with -1 (no such row) stored as 0, together with the player state name and current
	 * track.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.playerState.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * True only when the service's playlist matches this screen's, which gates the transport
	 * buttons, the seek bar and every broadcast.
	 */
	private boolean isPlayingPlaylist() {
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Builds the controls and list, restores dialog and spinner state, then gets the playlist. If
	 * the manager is idle and the list needs expanding it is loaded from file; otherwise it is
	 * built from resources here. While the manager is busy no new request is sent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(getTitleId());
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout's root already has.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        if (accentColor == -1) {
            accentColor = AppColors.defaultAccent(this);
		}
        boolean fromOnRestoreInstanceState = false;
		if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (trackInfoItem != null)
				fromOnRestoreInstanceState = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		// Set only on a fresh launch; refreshPlaylistView and onServiceConnected clear it after
		// the one auto-start check.
		scrollPending = savedInstanceState == null;
		if (!isManagerLoading()) {
			playlistExpandable = Playlist.needsExpand(this,
					getTrackTypesId(), getTrackFilesId());
			if (playlistExpandable) {
                refreshNeeded = true;
				// A restored dialog or lookup passes 0 instead of the one-day limit of 86400000
				// ms.
				loadPlaylist(!showingTrackInfo && !fromOnRestoreInstanceState ? 86400000L : 0L);
			} else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = getPlaylistName() + "/playlist_517555_547329_" + getPlaylistName().substring("Audio".length());
				builder = builder.withResources(this, getTrackFilesId(), getTrackTitlesId(),
								getTrackDescriptionsId(), getTrackTypesId());
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.className = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			// On recreation playlistExpandable and refreshNeeded were already restored from the
			// bundle, so they are recomputed only on a fresh launch.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist
						.needsExpand(this, getTrackTypesId(),
								getTrackFilesId());
                refreshNeeded = playlistExpandable;
            }
            if (isManagerExpanding())
				startRefreshSpinner();
        }
		// Makes the hardware volume keys adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
            rotation = display.getRotation();
		// -1 makes applyThemeColors derive colours from the toolbar theme until
		// onToolbarSwatchReady supplies an accent.
		applyThemeColors(-1);
    }

	/**
	 * Share is forced into the toolbar with its icon, or removed when disabled. The refresh item
	 * is kept only if refreshNeeded, and a spinner requested before the menu existed is started
	 * now that refreshItem is known.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
                startRefreshSpinner();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
        case R.id.goto_current_track:
            android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            // The scroll position and current track are saved before the list is rebuilt by
            // expansion.
            savePlaybackState();
            expandPlaylist();
            buildEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: {
			String title = "";
			// The service's now-playing title is used unless it is the no_track placeholder. A
			// stream adds its url, and with no service track the local current item is described
			// instead.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
					title = getString(R.string.listening_to, nowPlaying);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isStream()) {
					if (title.length() > 0)
						title += " ";
					title += currentItem.url;
				}
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                title = describeItem(playlist.getCurrentItem());
            }
			// An empty text falls back to "listening to" with the accent colour's name, so the
			// shared text is never blank.
			if (title.length() == 0) {
				String accentName = AppColors.accentName(this, accentColor);
				title = getString(R.string.listening_to, accentName);
			}
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(sendIntent);
			handled = true;
		}
			break;
		// handled stays false for both shuffle entries, so super.onOptionsItemSelected also
		// receives them.
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		}
        return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the radio entries of the shuffle and repeat submenus to match the stored modes each
	 * time the menu opens.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
			SubMenu ssm = item.getSubMenu();
			if (ssm != null) {
				MenuItem mi = ssm.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (mi != null)
					mi.setChecked(true);
            }
        }
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu ssm = item.getSubMenu();
			if (ssm != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int menuItemId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case ALL_TRACKS:
					menuItemId = R.id.repeat_mode_all;
					break;
				case OFF:
					menuItemId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuItemId = R.id.repeat_mode_single;
					break;
				}
				MenuItem mi = ssm.findItem(menuItemId);
				if (mi != null)
					mi.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

	/**
	 * A grant runs the remembered action on pendingTrackIndex; a denial does nothing. The pending
	 * pair is cleared afterwards for every request code.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case STORAGE_PERMISSION_FOR_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case STORAGE_PERMISSION_FOR_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case STORAGE_PERMISSION_FOR_ALARM_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setItemAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Only expandable lists are reconsidered. Status EXPANDED triggers a new expansion, SAVED
	 * reloads with the one-day limit, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = getManagerStatus();
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
				loadPlaylist(86400000L);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Both services are bound only while no audio bind is active or pending; the cache bind sits
	 * inside the same guard. Receivers are registered only when their field is null, which onStop
	 * restores.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindPending) {
			bindPending = true;
			Intent intent = new Intent("com.mivorio.dev547329.app517555.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev547329.app517555.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev547329.app517555.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev547329.app517555.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev547329.app517555.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev547329.app517555.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev547329.app517555.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev547329.app517555.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}
		updateSeekBar();
	}

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * stopBlinking needs the time view: it halts the blinker and forces the label visible so a
	 * stop mid-blink never leaves the time hidden.
	 */
	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	private void stopBlinking() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up lazily, since onStop cleared it, and shows zero progress and 0:00.
	 */
	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * Every broadcast is ignored unless the service plays this screen's list, so another screen's
	 * playback never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingPlaylist())
				return;
			if ("com.mivorio.dev547329.app517555.broadcast.STATE_CHANGED".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev547329.app517555.extra.STATE");
				intent.getIntExtra("com.mivorio.dev547329.app517555.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or names no constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(statusStr);
				switch (state) {
				case Paused:
					updatePlayButtons(false);
					startBlinking();
					break;
				case Playing:
					updateSeekBar();
					updatePlayButtons(true);
					stopBlinking();
					break;
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getTitle());
					updatePlayButtons(true);
					stopBlinking();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;
				// Stopping blanks the title unless it already shows the no_track placeholder.
				case Stopped:
					resetSeekBar();
					updatePlayButtons(false);
					stopBlinking();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;
				}
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev547329.app517555.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev547329.app517555.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ("com.mivorio.dev547329.app517555.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.mivorio.dev547329.app517555.extra.NOW_PLAYING_TEXT");
				if (title == null || title.length() == 0)
					title = getString(R.string.no_track);
				else {
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
						title = "";
				}
				setTrackTitle(title);
			} else if ("com.mivorio.dev547329.app517555.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev547329.app517555.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev547329.app517555.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev547329.app517555.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	// Hands the loaded playlist to the audio service, keeping its current track when the lists match.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist service_playlist = audioService.getPlaylist();
			if (service_playlist != null) {
				Playlist.reset();
				// When the service holds another instance, it is replaced only if that list
				// matches the new one. Its current index is kept while it still points at the
				// service's current item; otherwise the item is looked up in the new list by item,
				// then by url. Only a valid index is applied.
				if (!service_playlist.isSameAs(playlist)) {
					if (!service_playlist.matches(newPlaylist))
						return;
					int trackIdx = service_playlist.getCurrentIndex();
					if (trackIdx == -1
							|| !AudioItem.areSameTrack(service_playlist.getItem(trackIdx), audioService.getCurrentItem())) {
						AudioItem trackItem = audioService.getCurrentItem();
						if (trackItem != null) {
							trackIdx = newPlaylist.indexOf(trackItem);
							if (trackIdx == -1)
								trackIdx = newPlaylist.indexOf(trackItem.url);
						} else
							trackIdx = -1;
					}
					if (newPlaylist.isValidIndex(trackIdx))
						newPlaylist.setCurrentIndex(trackIdx);
				}
				// The new list takes over the service's playback state before replacing the old
				// one, so the service keeps its state.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
				// Computed before playlist is replaced, so the match is tested against the list
				// this screen showed until now.
				boolean playing_this_playlist =
						audioService != null
								&& (audioService.getPlaylist() == null || audioService.getPlaylist()
										.matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The loaded list comes through the manager's static slot, not the broadcast. It
				// takes the stored modes, is synced to the service, redrawn and saved back through
				// the manager.
				Playlist playlistLoader = getManagerPlaylist();
				if (playlistLoader != null) {
                    playlist = playlistLoader;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if (playing_this_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
				}
			} else if (("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED")
					.equals(action)) {
                // No saved list could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
			} else if (("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED")
					.equals(action)) {
				boolean playing_this_playlist =
						audioService != null
								&& (audioService.getPlaylist() == null || audioService.getPlaylist()
										.matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// Same install as PLAYLIST_LOADED but without savePlaylist, since the expand
				// request already asked the manager to save; the spinner stops either way.
				Playlist playlistLoader = getManagerPlaylist();
				if (playlistLoader != null) {
                    playlist = playlistLoader;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playing_this_playlist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
				}
				stopRefreshSpinner();
			} else if (("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action)) {
			} else if (("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.broadcast.ERROR").equals(action)) {
				// Only an expansion error stops the spinner; load and save errors leave the screen
				// as it is.
				String status_str = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS");
				if (status_str != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(status_str);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;
					case ERROR_LOADING:
					case ERROR_SAVING:
						break;
					}
				}
			}
		}
	}

	/**
	 * The list is saved only if it is expandable and no save is running. A pending bind is unbound
	 * too, and bindPending is cleared so the next onStart binds again. The view references are
	 * dropped so they are looked up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !isManagerSaving())
			savePlaylist();
		// A running cache sync is cancelled so its result does not redraw a stopped screen.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindPending) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
        trackTitleView = null;
        seekBar = null;
        // Also clears progressPending, so a spinner is not restarted on the next menu build unless
        // requested again.
        stopRefreshSpinner();
        // onServiceConnected starts the blinking again if the service is still paused.
        stopBlinking();
    }

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * -1 means the swatch gave no toolbar colour; otherwise the music controls take the toolbar
	 * background. The accent is then applied to the controls.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int accent) {
		if (color != -1) {
			toolbarColor = color;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
        }
		applyThemeColors(accent);
    }

	/**
	 * -1 picks the contrast colour of the toolbar theme, keeping the previous selectedColor if no
	 * theme is set. unselectedColor is a blend of that theme with selectedColor, or equals it
	 * without a theme. The parameter hides the accentColor field, which stays unchanged.
	 */
	private void applyThemeColors(int accentColor) {
		if (accentColor == -1) {
			int toolbarTheme = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				selectedColor = ThemeUtil.contrast(ThemeUtil.resolveTheme(this, toolbarTheme));
			}
		} else
			selectedColor = accentColor;
		unselectedColor = selectedColor;
		int toolbarTheme = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			unselectedColor = ThemeUtil.blend(ThemeUtil.resolveTheme(this, toolbarTheme),
					selectedColor);
        }
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setTextColor(selectedColor);
		TextView currentView = (TextView)findViewById(R.id.time_current);
		if (currentView != null)
			currentView.setTextColor(selectedColor);
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null)
			prevView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null)
			nextView.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView)findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(selectedColor);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Pause is shown only when playing is true and the service plays this list; in every other
	 * case Play is shown.
	 */
	private void updatePlayButtons(boolean playing) {
        boolean isPlayingPlaylist = playing ? isPlayingPlaylist() : false;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isPlayingPlaylist ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isPlayingPlaylist ? View.VISIBLE : View.GONE);
    }

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * A running info lookup is cancelled and the service reference dropped, so late callbacks find
	 * no item to act on.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

	/**
	 * Negative indexes, which mean no row, are ignored.
	 */
	@Override
	public final void onTrackSelected(int index) {
		if (index < 0)
			return;
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
    }

	/**
	 * Every entry gets the track index as item id and its action as group id, the pair
	 * onContextItemSelected decodes. The ringtone entry needs a phone radio, and an index outside
	 * the list adds nothing.
	 */
	@Override
	public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, 0,
						R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, trackIndex, 0,
						R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, trackIndex, 0,
						R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, 0,
						R.string.audio_context_menu_share);
		}
	}

	/**
	 * Url of a stream whose lookup is not retried; it is saved under LAST_BAD_7_HTML and compared
	 * by isNewHtml.
	 */
	volatile String lastBadHtml;

	/**
	 * A null url counts as not new, so it never starts a stream lookup.
	 */
	private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

	/**
	 * False whenever the cache service is unbound or the url is empty; otherwise checks that the
	 * cached file exists on disk.
	 */
	private boolean hasCachedFile(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Off the main thread, brings cache records in line with files and playback. Downloaded flags
	 * of missing files are cleared, queued cacheable non-live items are downloaded when allowed,
	 * and a stale PLAYING or STREAMING state becomes STOPPED. The track the service is playing
	 * from this list is marked PLAYING, STREAMING or PAUSED. activity must be set before execute.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio88549 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean refresh = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = ConnectionPolicy.isStorageAvailable();
				boolean allowDownload = ConnectionPolicy.canDownload();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					// isCurrent is only used together with playingPlaylist, so the empty item
					// compared when another list plays has no effect.
					AudioItem serviceItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					for (int index = 0, count = activity.playlist.size(); index < count; ++index) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String url = item.url;
						boolean isCurrent = item.isSameAs(serviceItem);
						if (activity.cacheService.isInCache(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.downloaded) {
								if (!storageAvailable
										|| !activity.hasCachedFile(url)) {
									activity.cacheService.setDownloaded(url, false);
									refresh = true;
								}
							}
							CacheItem.CacheState state = cacheItem.state;
							if (allowDownload && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.source.isLive())
									activity.cacheService.download(item.url, false, false);
							} else if (state == CacheItem.CacheState.PLAYING
									|| state == CacheItem.CacheState.STREAMING) {
                                if (!playingPlaylist || !isCurrent) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    refresh = true;
								}
							}
						}
                        if (playingPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setStatus(url, activity.audioService.isStreaming()
										? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                refresh = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                refresh = true;
                            }
                        }
					}
				} else {
					for (int index = 0, count = activity.playlist.size(); index < count; ++index) {
						if (isCancelled())
							break;
						AudioItem item = activity.playlist.getItem(index);
						if (item == null)
							continue;
						String url = item.url;
						if (activity.cacheService.isInCache(url)) {
							CacheItem cacheItem = activity.cacheService.getItem(url);
							if (cacheItem.downloaded && (!storageAvailable || !activity.hasCachedFile(url))) {
								activity.cacheService.setDownloaded(url, false);
								refresh = true;
							}
						}
					}
				}
			}
			// True when any record changed; onPostExecute then redraws the rows unless the task
			// was cancelled.
			return new Boolean(refresh);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object refresh) {
			Boolean arg = (Boolean)refresh;
			if (!isCancelled() && arg.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Looks the seek bar up again on every call and enables it only while the service plays this
	 * list. Max, position, times and title come from the service, and the progress loop starts if
	 * it is playing. The listener seeks only on user drags, and only while this list is playing.
	 */
	private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is pushed only after the cached title view was cleared, as
					// playTrack and onStop do.
					if (trackTitleView == null)
                        setTrackTitle(audioService.getTitle());
					int position = audioService.getPosition();
					if (position != -1) {
                        seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					} else {
                        seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormat.format(duration));
					else
						setTotalTimeText("0:00");
					if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
				} else
                    seekBar.setProgress(0);
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
				});
				updatePlayButtons(audioService.isPlaying());
			} else {
                seekBar.setEnabled(false);
            }
        }
    }

	/**
	 * A fixed file name, so every screen using it shares one set of shuffle and repeat settings.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev547329.app517555.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The list travels through the manager's static slot rather than the intent, so it is stored
	 * before the SAVE request is sent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev547329.app517555." + getPlaylistName() + ".PlaylistManager.action.SAVE", null, this,
				getPlaylistManagerClass());
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		setManagerPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without a known refresh item the request is only recorded in progressPending, for
	 * onCreateOptionsMenu to act on.
	 */
	private void startRefreshSpinner() {
        boolean pendingNow = refreshItem == null;
        if (!pendingNow)
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		progressPending = pendingNow;
	}

	/**
	 * Restores the plain refresh icon and drops any recorded spinner request.
	 */
	void stopRefreshSpinner() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);
		progressPending = false;
	}
}
