package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev547329.app517555.Playlist.PlaylistExpander;
import com.mivorio.dev547329.app517555.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Intents are handled one at a time on a worker thread. Progress is also written to shared
 * preferences so that other components can read it through readStatus without a service instance.
 */
public class Audio88543_PlaylistManager extends IntentService {

	static final String ACTION_BASE = "com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.action.";
	/** Load playlist from file */
	static final String ACTION_LOAD = ACTION_BASE + "LOAD";
	/** Expand playlist */
	static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";
	/** Save playlist to file */
	static final String ACTION_SAVE = ACTION_BASE + "SAVE";
	/** Cancel loading or saving */
	static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

	static final String EXTRA_BASE = "com.mivorio.dev547329.app517555.PlaylistManager.extra.";

	/** 
	 * "filename" extra contains URI of filename to load or save playlist to. If given on 
	 * ACTION_EXPAND, indicates filename to save to after expanding.<br>
	 * In the case of ACTION_LOAD, if extra is missing or empty, error.
	 */
	static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";

	/** 
	 * "save_after_expanding" extra of type boolean, true means to save playlist after expansion.
	 * Saved in file named in "filename" extra. 
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

	/** 
	 * "max_age_millisecs" extra of type long. If file is older than this, 
	 * broadcast error but don't load. Default is 24 hours.<br>
	 * -1 means no maximum.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";

	/** 
	 * "files_res_id" extra of type int, which is the
	 * resource id of an array of Strings containing file or URL values of each row in Playlist. 
	 * Required for action ACTION_EXPAND.
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";

	/** 
	 * "titles_res_id" extra of type int, resource id of an
	 * array of Strings containing title values of each row in Playlist.
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";

	/** 
	 * "descriptions_res_id" extra of type int, resource id of an
	 * array of Strings containing description values of each row in Playlist.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";

	/** 
	 * "track_types_res_id" extra of type int, resource id of an
	 * array of Strings containing track type values of each row in Playlist.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	/** 
	 * "status" extra of type String, which has name of enum value in PlaylistStatus indicating status
	 * of operation.
	 */
	static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	/** 
	 * "playlist_id" extra of type String, the ID of the playlist.
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";

	/**
	 * Broadcast sent on successful load. Additional extra of type String 
	 * named "filename" indicates file loaded from.
	 */
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Broadcast sent on successful expansion. Additional extra of type String
	 * named "playlist_id" indicates the expanded playlist.
	 */
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * Broadcast sent on successful save. Additional extra of type String 
	 * named "filename" indicates file saved to.
	 */
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Broadcast sent on not-successful load. Additional extra of type String 
	 * named "filename" indicates file load was from. Extra of type String
	 * named "status" indicates PlaylistStatus value.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast sent on error other than not-successful load. Additional extra of type String 
	 * named "filename" indicates file load/save/expand was from/to. Extra of type String
	 * named "status" indicates PlaylistStatus value.
	 */
	static final String ACTION_ERROR = "com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.ERROR";

	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives the service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set by onStartCommand on the main thread while onHandleIntent runs on the worker thread;
	 * volatile makes the change visible there.
	 */
	private volatile boolean cancelled;

	protected static final String SHARED_PREFS_FILE = "com.mivorio.dev547329.app517555.Audio88543.PlaylistManager";
	protected static final String STATUS_KEY = "STATUS";

	public Audio88543_PlaylistManager() {
		super("Audio88543_PlaylistManager");
	}

	/**
	 * Return current loaded, expanded playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the persisted status, not the instance field, so it works from any context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Return true if currently expanding playlist as indicated by shared preferences.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Load playlist from file.
	 * @param filename Filename or URL to load.
	 * @param maxage Maximum age in millisecs with 0 meaning no limit.
	 */
	private Playlist loadPlaylist(String filename, long maxage) {
		Playlist playlist = null;
		
		loader = new PlaylistLoader();
		
		if (loader != null) {
			
			try {
				// Taken before loading, so time spent loading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				// A cancelled load returns null without setting a status; the caller decides what
				// to report.
				if (loader.hasFailed() || loader.isCancelled()) {
					return playlist;
				}
				
				long age = now - loader.timestamp;
				
				// A maxage of 0 or less, including -1, means no limit. A negative age is treated
				// as stale. For example, with maxage 86400000 and a file updated 25 hours ago, age
				// is 90000000, so the result is STALE and null.
				if (maxage <= 0 || (age >= 0 && age <= maxage)) {
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				} else {
					setStatus(PlaylistStatus.STALE);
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
	 * Write playlist to file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null  && filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			
			loader = new PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcast = new Intent();
					broadcast.setAction(ACTION_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcast);
					
					// Returning here skips the error broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				return;
			}
		} 
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences(Audio88543_PlaylistManager.SHARED_PREFS_FILE, MODE_PRIVATE);
		// The contains check makes a missing key yield UNKNOWN. A stored value must be a
		// PlaylistStatus name, or Enum.valueOf throws IllegalArgumentException.
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String statusName = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS_KEY, status.name());
				// commit writes synchronously, so readStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void sendErrorBroadcast(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Takes the status from the field, so callers set it with setStatus before calling this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcast);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled, so the file write can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				String filename;
				Playlist playlist;
				
				setStatus(PlaylistStatus.LOADING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86400000).
				long maxage = intent.getLongExtra(Audio88543_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				playlist = null;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
				} else {
					playlist = loadPlaylist(filename, maxage);
					
					// Cancellation can arrive through onStartCommand while the load is still
					// running, so it is checked after loading.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendErrorBroadcast(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is replaced only by a successful load.
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(broadcast);
							}
						} else {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				String filename;
				Playlist current, playlist;
				boolean saveAfterExpanding;
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist kept from an earlier load or expansion; without
				// one it is an error.
				current = currentPlaylist;
				
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				} else {
					String playlistId = current.id;
					
					// Missing resource-id extras default to 0.
					int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int tracktypes_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					saveAfterExpanding = false;
					// A null filename still passes this check; savePlaylist then reports
					// ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
					}
					
					playlist = null;
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, current.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// Stored in the field before expanding, so onStartCommand and
							// onDestroy can cancel it while it runs.
							expander = new PlaylistExpander(current.id, current.title);
							if (expander != null) {
								
								String[] files = resources.getStringArray(files_res_id);
								String[] titles = resources.getStringArray(titles_res_id);
								String[] descriptions = resources.getStringArray(descriptions_res_id);
								String[] trackTypes = resources.getStringArray(tracktypes_res_id);

								expander.title = current.title;
								expander.category = current.category;
								expander.link = current.link;
								
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Picks up a cancel that arrived while expanding
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers calling
							// getCurrentPlaylist get the expanded playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						
						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast. Status then moves to SAVING, then
							// SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				String filename;
				Playlist playlist;
				
				setStatus(PlaylistStatus.SAVING);
				
				filename = intent.getStringExtra(EXTRA_FILENAME);
				
				playlist = currentPlaylist;
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			final String action = intent.getAction();
		
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				stopSelf();
			}
		}

		// The super call queues every intent, CANCEL included; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
