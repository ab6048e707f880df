/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a broadcast. The current playlist lives in a static field, so
 * other components read it through getPlaylist after a PLAYLIST_LOADED or PLAYLIST_EXPANDED
 * broadcast. Each step writes its status both to a field and to private SharedPreferences, which
 * the static isLoading, isExpanding and isSaving helpers read. Cancel requests are handled in
 * onStartCommand on the main thread, where they set volatile flags that the worker checks.
 */
package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio88541_PlaylistManager extends IntentService {


	/**
	 * Preference file holding the single "STATUS" key, which setStatus writes and readStatus
	 * reads.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev547329.app517555.Audio88541.PlaylistManager";
	/**
	 * LOAD, EXPAND and SAVE are processed in onHandleIntent; CANCEL is acted on in onStartCommand
	 * and ignored by onHandleIntent.
	 */
	public static final String ACTION_LOAD = "com.mivorio.dev547329.app517555.Audio88541.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.mivorio.dev547329.app517555.Audio88541.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev547329.app517555.Audio88541.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.mivorio.dev547329.app517555.Audio88541.PlaylistManager.action.CANCEL";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID";
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app517555.Audio88541.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app517555.Audio88541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app517555.Audio88541.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app517555.Audio88541.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev547329.app517555.Audio88541.PlaylistManager.broadcast.ERROR";
	
	// one day default
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. It is never
	 * reset in this class, so once set it affects every later intent this instance handles.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the loader of the current operation, so onStartCommand and onDestroy can reach it
	 * while the worker thread is inside load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist is shared across service instances and outlives onDestroy within the
	 * process.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	
	public Audio88541_PlaylistManager() {
		super("Audio88541_PlaylistManager");
	}
	
	
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	
	
	/**
	 * Returns a playlist only when the load succeeds and the file is fresh enough; otherwise it
	 * returns null and leaves a status behind. For example, with maxAgeMillis 86400000 and a file
	 * written two hours earlier, fileAge is 7200000, which gives FRESH. A timestamp in the future
	 * gives a negative age, which gives STALE. A maxAgeMillis of zero or less skips the age check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Assigned to the field before load starts, so a cancel arriving mid-load can set its
		// cancelMode.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so a slow load does not add to the measured age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);		
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// If the loader reports cancelled, the status is left as LOADING; either way null is
				// returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check updated time of playlist - must be recent
					long fileAge = currentTime - loader.timestamp;
					// if there is a maximum age in ms and file is older than that, just return null - must be refreshed
					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}
	
	/**
	 * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
	 * stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPrefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			if (statusPrefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
		
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, or a null playlist, yields ERROR_SAVING and an error broadcast.
	 * Setting SAVING first makes onDestroy leave the loader running so the write is not cut off.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a receiver that calls readStatus after the broadcast that
	 * follows sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences statusPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (statusPrefs != null) {
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status field as it stands, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);	
	}
	
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand can end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}

	/**
	 * Loader cancellation is skipped while the status is SAVING. The expander is cancelled
	 * whenever it is running or pending.
	 */
	@Override
	public void onDestroy() {
		// cancel any long-running activity
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is recorded before the filename is checked, so a bad request briefly
				// reads as loading before ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation takes precedence over any result, and a cancelled loader is
				// reported here rather than as NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers that call getPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);	
					}
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the reason left by loadPlaylist, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);	
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				// Expands the playlist already held in currentPlaylist, so a load or setPlaylist
				// has to come first.
				setStatus(PlaylistStatus.EXPANDING);
				String playlistId = null;
				Playlist playlistToExpand = null;
				playlistToExpand = currentPlaylist;
				if (playlistToExpand != null) {
					playlistId = playlistToExpand.id;
					// The four ids go unchecked to getStringArray below, so a caller must supply
					// each of them.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. If saving is requested, savePlaylist
					// then rejects it with ERROR_SAVING after the EXPANDED broadcast.
					boolean shouldSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					// Expand this playlist 
					final Playlist expandedPlaylist;
					// Checked before the resources are read, so a cancel that arrived earlier
					// skips the expansion work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						expandedPlaylist = null;
						return;
					}
					else if (playlistToExpand != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								String[] newFiles = res.getStringArray(filesResId);
								String[] newTitles = res.getStringArray(titlesResId);
								String[] newDescriptions = res.getStringArray(descriptionsResId);
								String[] newTrackTypes = res.getStringArray(trackTypesResId);
								// Metadata is copied from the source playlist, so the expanded
								// playlist keeps it while gaining the tracks read from the
								// resource arrays.
								expander.author = playlistToExpand.author;
								expander.link = playlistToExpand.link;
								expander.description = playlistToExpand.description;
								expander.image = playlistToExpand.image;
								expandedPlaylist = expander.expand(newFiles, newTitles, newDescriptions, newTrackTypes).build();
							}
							else {
								expandedPlaylist = null;
							}
						}
						else {
							expandedPlaylist = null;
						}
					}
					else {
						expandedPlaylist = null;
					}
					// A cancel during expand takes precedence over a built result, so the result
					// is discarded and currentPlaylist is left unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// which carries only its id.
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);	
						}
						// Runs after the EXPANDED broadcast, so the status then moves on to SAVING
						// and to SAVED or ERROR_SAVING.
						if (shouldSave) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else {
					// No current playlist exists, so the error carries neither a filename nor an
					// id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}

	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the running worker
	 * without waiting behind it. The CANCEL intent is still passed to super and later delivered to
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which repeats the cancellation for any
				// loader or expander still running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
