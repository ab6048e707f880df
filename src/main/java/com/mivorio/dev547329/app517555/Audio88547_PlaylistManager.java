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
 * IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * caught in onStartCommand on the main thread so it can reach work already running. Status is kept
 * in SharedPreferences so the static queries work without an instance.
 */
public class Audio88547_PlaylistManager extends IntentService {

	// Static so that the Playlist data outlives each instance of the
	// IntentService, which is destroyed as soon as an Intent has been handled.
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread assigns it and onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Set only by CANCEL and never reset, so it lasts for the rest of this instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Mirrors the stored status; onDestroy reads it to avoid cancelling a save.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Returns the last status of the Playlist saved by the Service.
	 * If no such value was saved, the status will be UNKNOWN.
	 * @param context A Context object (e.g. the GlobalApplication object).
	 * @return the saved status.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Preferences file name and "STATUS" key must match those written in setStatus.
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	/**
	 * Returns a reference to the current Playlist stored by the Service.
	 * 
	 * @return a reference to the stored Playlist.
	 */
	static Playlist getPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Replaces the current playlist stored by the Service.
	 * @param playlist A reference to the new Playlist object.
	 */
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns True if the saved status is LOADING or EXPANDING, False otherwise.
	 * @param context A Context object (e.g. the GlobalApplication object). 
	 * @return whether the PlaylistManager is loading.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns True if the Service is currently expanding the playlist.
	 * @param context A Context object (e.g. the GlobalApplication object). 
	 * Returns: True if Expanding the playlist, False otherwise.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context)==PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Returns True if the saved status is SAVING or EXPANDING, False otherwise.
	 * @param context A Context object (e.g. the GlobalApplication object). 
	 * @return whether the PlaylistManager is saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	public Audio88547_PlaylistManager() {
		super("Audio88547_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null) {
			final String action = intent.getAction();
			
			// Handled here because onHandleIntent would only see CANCEL after the current intent
			// finished.
			if ("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then cancels any loader or expander still running.
				stopSelf();
			}
		}
		// CANCEL is still queued, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	};
	
	@Override
	public void onDestroy() {
		// Stop any running load or expansion, but let a save finish.
		if (status != PlaylistStatus.SAVING) {
			// A loader that is not reading or writing is left alone.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			}
		}
		// The expander is cancelled even when a save is in progress.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
		
	}
	
	/**
	 * Attempts to load the playlist from the specified filename.
	 * If maxAgeMillisecs is greater than zero and the loaded data is older than that
	 * (or its age is negative), the status becomes STALE and nothing is returned.
	 * Otherwise there is no age limit.
	 * 
	 * @param filename The name of the file to load.
	 * @param maxAgeMillisecs The maximum age the data can be to consider it up-to-date. If zero or less, 
	 * there is no limit.
	 * @return the loaded Playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		// Stored in the field so CANCEL and onDestroy can reach the running load.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader!=null) {
			PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
			
			try {
				// Taken before the load, so load time is not counted in the age.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86400000 and a timestamp 90000000 ms old, age exceeds the limit
					// and the result is STALE with null. A future timestamp gives a negative age,
					// which is also STALE.
					final long age = now - loader.timestamp;
										
					if (maxAgeMillisecs <= 0 || // The playlist can be any age  
						(age >= 0 && age <= maxAgeMillisecs)) { // the data loaded is not too old.
						playlist = loader.createPlaylist(this);
						newStatus = PlaylistStatus.FRESH;
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				} else {
					// A cancelled load leaves the status unchanged.
					return playlist;
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, separate from ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				// Any other I/O problem is reported as a generic ERROR_LOADING:
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			
			// When no playlist is returned, onHandleIntent sends PLAYLIST_NOT_LOADED carrying this
			// status.
			setStatus(newStatus);
		}
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast
	 * without writing. Success gives SAVED and PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		final boolean playlistExists = (playlist!=null);
		
		if (!playlistExists ||
			filename==null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING must be set before the loader is replaced, so onDestroy does not cancel the
		// write.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader==null) {
			return;
		}
		
		try {
			loader.save(this, filename);
		
			setStatus(PlaylistStatus.SAVED);
		
			final Intent intent = new Intent();
		
			intent.setAction("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
		
			sendBroadcast(intent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Saves the current status to disk (using SharedPreferences).
	 * 
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reports it, so callers must set the status
		// before broadcasting.
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager", Context.MODE_PRIVATE);
		
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so getStatus sees the new value once this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Generates a broadcast Intent to notify receivers that an error occurred.
	 * The status extra is always set to the current status.
	 * 
	 * @param filename Can be the filename, if the error was caused by a problem loading or saving to/from disk. This value is optional.
	 * @param playlistID Can be a playlist ID value, if the error was caused by the inability to expand a sub-list using that ID. This value is optional.
	 */
	private void broadcastError(String filename, String playlistID) {
		final Intent intent = new Intent();
		
		intent.setAction("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistID != null) {
			intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		
		sendBroadcast(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager.action.LOAD".equals(action)) {
				// Stored before the filename is checked, so a bad filename moves LOADING to
				// ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
				final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  // default = 1 day
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked after the load, so a CANCEL that arrives during loading wins even if a
				// playlist was read.
				if (cancelled || (loader!=null && loader.isCancelled())  || (expander!=null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcast = new Intent();
						broadcast.setAction("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced only on success; a failed load keeps the previous playlist.
						currentPlaylist = playlist;
						broadcast.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				} else {
					final Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// If the loader stopped without an exception, the status is still LOADING.
					broadcast.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS", status.name());
					broadcast.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcast);
					return;
				}
			} else if ("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager.action.EXPAND".equals(action)) {
				String sourcePlaylistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy, so a setPlaylist call during expansion does not affect this run.
				final Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist!=null) {
					sourcePlaylistId = sourcePlaylist.id;
					final int res_files = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID", 0);
					final int res_titles = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int res_descriptions = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int res_tracktypes = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
					// A null filename passes this test when the flag is set; savePlaylist then
					// reports ERROR_SAVING.
					final boolean savePlaylist = (!"".equals(filename) &&
												  intent.getBooleanExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
				
					Playlist expandedPlaylist = null;
				
					// A cancel received before expansion starts skips the resource lookups.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist!=null) {
						final Resources resources = getResources();
				
						if (resources!=null) {
							// Stored in the field before expand runs so CANCEL can reach it.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						
							if (expander!=null) {
								final String[] listFiles = resources.getStringArray(res_files);
								final String[] listTitles = resources.getStringArray(res_titles);
								final String[] listDescriptions = resources.getStringArray(res_descriptions);
								final String[] listTrackTypes = resources.getStringArray(res_tracktypes);
							
								expander.description = sourcePlaylist.description;
								expander.image = sourcePlaylist.image;
								expander.author = sourcePlaylist.author;
								expander.category = sourcePlaylist.category;
							
								expandedPlaylist = expander.
													expand(listFiles, listTitles, listDescriptions, listTrackTypes).
														build();
							}
						}
					}
				
					// Cancellation takes precedence over any expanded result.
					if (expander!=null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}
				
					if (expandedPlaylist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast is sent, so receivers that call getPlaylist
							// get the expanded list.
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
							sendBroadcast(broadcast);
						}
						if (savePlaylist) {
							// The save then overwrites EXPANDED with SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				} else {
					// No current playlist, so the broadcast carries no playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			} else if ("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				final Playlist sourcePlaylist = currentPlaylist;
				final String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
				
				savePlaylist(sourcePlaylist, filename);
			} else if ("com.mivorio.dev547329.app517555.Audio88547.PlaylistManager.action.CANCEL".equals(action)) {
				// This is handled in onStartCommand()
			}
		}
	}
}
