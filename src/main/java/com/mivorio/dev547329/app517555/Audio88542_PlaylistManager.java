package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * Intents will be sequentially processed in the order in which they were received.
 * <p/>
 * clients should implement an {@link android.content.BroadcastReceiver} to 
 * handle the resulting broadcasts, which are all sent with the category
 * android.intent.category.DEFAULT.
 */
public class Audio88542_PlaylistManager extends IntentService {

	/** the loader (if loading or saving) in progress */
	private volatile Playlist.PlaylistLoader loader;
	/** the expander (if expanding) in progress */
	private volatile Playlist.PlaylistExpander expander;

	/** current status (loading, saving...) */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** current loaded playlist (if any) */
	private static Playlist currentPlaylist;
	
	/** cancel all tasks if set */
	private volatile boolean cancelled = false;
	
	/**
	 * Constructor - just invokes super
	 */
	public Audio88542_PlaylistManager() {
		// The name passed to super names the worker thread that runs onHandleIntent, one intent at
		// a time.
		super("Audio88542_PlaylistManager");
	}
	
	/**
	 * Get the current playlist in this process
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so every component in the process sees the same playlist; it is replaced on the
		// worker thread after a load or an expand.
		return currentPlaylist;
	}
	
	/**
	 * Load a playlist
	 * @param filename the filename to load the playlist from
	 * @param maxAgeMillisecs maximum age of the file in milliseconds (0 or less for no check)
	 * @return the playlist that was loaded (or <code>null</code> if not loaded)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		// The field is reassigned before loading so onStartCommand and onDestroy cancel this load
		// and not an earlier one.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if (loader != null) {
			try {
				// The time is read before loading, so the age is measured against when the load
				// started.
				long currentTimeMillis = System.currentTimeMillis();
				
				// load the playlist
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				// check if the loader was cancelled or failed and exit if so
				if (!loader.isCancelled() && !loader.hasFailed()) {
					
					// one more check to see if the file is not fresh enough
					long millisecsSinceLoad = currentTimeMillis - loader.timestamp;
					// Stale if the file is older than the limit or its timestamp is in the future;
					// for example, with the one-day default, a file saved 90000000 ms ago is
					// stale. A limit of 0 or less skips the check.
					if (maxAgeMillisecs > 0 && 
							(millisecsSinceLoad < 0 || millisecsSinceLoad > maxAgeMillisecs)) {
						
						// file is too old - mark it as stale
						setStatus(PlaylistStatus.STALE);
					} else {
					
						// get the playlist from the loader
						playlist = loader.createPlaylist(this);
						// A stale file is never returned, so the caller sends PLAYLIST_NOT_LOADED
						// with status STALE.
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		// Null when the file is missing, stale, unreadable, or the loader was cancelled or failed.
		return playlist;
	}
	
	/**
	 * Get the current status from the shared preferences so the current state of playlist
	 * management can determined
	 * @param context the current context
	 * @return the status (<code>UNKNOWN</code> if not stored)
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Reads the stored value and not the field, so callers without a service instance can see
		// the last status, even from an earlier run.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPreferences = 
				context.getSharedPreferences("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistManagerPreferences != null && playlistManagerPreferences.contains("STATUS")) {
    		// The stored string must be the name of a PlaylistStatus constant, or valueOf throws
    		// IllegalArgumentException.
    		status = PlaylistStatus.valueOf(
    				playlistManagerPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
		return status;
	}

	/**
	 * Set the current playlist in the process
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio88542_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Save a playlist to cache file
	 * Broadcast <code>PlaylistManager.broadcast.PLAYLIST_SAVED</code> 
	 * if successfully saved otherwise broadcast <code>PlaylistManager.broadcast.ERROR</code>
	 * @param playlist the playlist to save
	 * @param filename the filename to save the playlist to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename or a null playlist skips saving and ends in ERROR_SAVING with
		// an ERROR broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				// SAVED is set before the broadcast, so a receiver that calls getStatus already
				// sees it.
				setStatus(PlaylistStatus.SAVED);
				
				// successfully saved - send a broadcast with the filename
				Intent intent = new Intent();
				intent.setAction("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// Only the filename is sent; the error broadcast carries no playlist ID.
		broadcastError(filename, null);
	}
	
	/**
	 * Set the current status to the provided value and store it in the shared preferences
	 * @param status the status to set
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlistManagerPreferences = 
				getSharedPreferences("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistManagerPreferences != null) {
			SharedPreferences.Editor edit = playlistManagerPreferences.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so the status is stored before any broadcast that
				// follows it.
				edit.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error
	 * @param filename the filename (if available)
	 * @param playlistUniqueId the ID of the playlist (if available) 
	 */
	private void broadcastError(String filename, String playlistUniqueId) {
		// send a general error broadcast
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra holds the status field, so setStatus must be called before this method.
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistUniqueId != null) {
			intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID", playlistUniqueId);
		}
		sendBroadcast(intent);		
	}

	/**
	 * @param context current context
	 * @return true if the playlist is expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context current context
	 * @return true if the playlist is loading or expanding
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here, and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * @param context current context
	 * @return true if the playlist is being saved or expanded
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {		
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish, while a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {

			// unless saving, cancel a loader that is still busy
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
					
			// get the action
			final String action = intent.getAction();
			if ("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// if loading has been cancelled broadcast as such
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);						
						broadcastError(filename, null);
					} else if (playlist != null) {
						// successfully loaded playlist 
						if (playlist != null) {
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager.broadcast.PLAYLIST_LOADED");
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is set before the broadcast, so receivers can
							// fetch it with getCurrentPlaylist.
							currentPlaylist = playlist;
							playlistLoadedIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(playlistLoadedIntent);
						}
					} else {
						// not loaded - send broadcast
						Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING when
						// the loader failed without throwing.
						broadcast.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expanded = null;
								
				// get the playlist from the current playlist - it should already be 
				// loaded
				Playlist unexpandedPlaylist = currentPlaylist;

				String uniqueId = null;
				if (unexpandedPlaylist != null) {
					uniqueId = unexpandedPlaylist.id;

					// get the rest of the data from the extras
					int filesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					Resources res = null;
					
					String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
					// A null filename still allows the save, which then fails in savePlaylist with
					// ERROR_SAVING.
					boolean saveAfterExpanding = !("".equals(filename)) &&
							intent.getBooleanExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						// cancelled before expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);

						expanded = null;
						return;
					} else if (unexpandedPlaylist != null) {
						res = getResources();
						
						if (res != null) {
							expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, 
									unexpandedPlaylist.title);
							if (expander != null) {
								// get the string arrays
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								// initialize the expander with the properties of the unexpanded playlist
								expander.description = unexpandedPlaylist.description;
								expander.link = unexpandedPlaylist.link;
								expander.author = unexpandedPlaylist.author;
								expander.image = unexpandedPlaylist.image;
								
								// create the playlist by expanding
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					if (expander != null && expander.isCancelled()) {

						// cancelled expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);						
						broadcastError(null, uniqueId);
					} else if (expanded != null) {

						// successfully expanded
						setStatus(PlaylistStatus.EXPANDED);
				
						if (expanded != null) {
							// send the broadcast
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the unexpanded one before receivers
							// hear of it.
							currentPlaylist = expanded;
							broadcast.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
							sendBroadcast(broadcast);
						}

						// if set to save after expanding then save now
						if (saveAfterExpanding) {
							// Saving runs after the EXPANDED broadcast, so the stored status ends
							// as SAVED or ERROR_SAVING rather than EXPANDED.
							savePlaylist(expanded, filename);		
						}
					} else {

						// error expanding
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, uniqueId);
					}
				} else {

					// error expanding
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);					
				}
			} else if ("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);		
			} else if ("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// handle the cancel operation here so it takes effect before queued intents are processed
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev547329.app517555.Audio88542.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread, so the flag and the cancel requests reach a task
				// that is already running on the worker thread; the flag is never cleared in this
				// instance.
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stop the service right now if cancelling
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
