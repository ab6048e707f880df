/*
 * Loads, expands and saves one playlist held in a static field, handling one queued intent at a
 * time on the IntentService worker thread. LOAD reads a saved playlist through PlaylistLoader and
 * rejects it if it is older than a maximum age. EXPAND builds a new playlist from four
 * string-array resources with PlaylistExpander and can then save it. SAVE writes the current
 * playlist to a file. Each step records its PlaylistStatus in a volatile field and in private
 * shared preferences, so other components can poll the static getters, and reports its outcome by
 * broadcast; CANCEL is handled in onStartCommand so it can reach a job already running.
 */
package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev547329.app517555.Playlist.PlaylistExpander;
import com.mivorio.dev547329.app517555.Playlist.PlaylistLoader;
import com.mivorio.dev547329.app517555.Playlist.PlaylistLoader.CancelMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio88548_PlaylistManager extends IntentService {

    /**
     * Loader for the current load or save; volatile because onStartCommand and onDestroy read it
     * on the main thread while onHandleIntent replaces it on the worker thread.
     */
    private volatile PlaylistLoader storage;
    /**
     * Static, so the playlist outlives this service instance; set on a successful load or expand
     * and read by EXPAND and SAVE, which report an error when it is still null.
     */
    private static Playlist loadedPlaylist;

    /**
     * The stored string must be one of the enum names written by setStatus; with no stored key the
     * result is UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	static Playlist getPlaylist() {
		return loadedPlaylist;
	}
	
	static void setPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as both loading and saving, because an expand may end in a save.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Set on the worker thread before expand runs, so a CANCEL arriving on the main thread can
	 * stop it mid-expansion.
	 */
	private volatile PlaylistExpander expander;
	/**
	 * Once set, nothing here clears it, so every later LOAD or EXPAND handled by this same
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio88548_PlaylistManager() {
		super("Audio88548_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is cancelled, while
		// the expander is cancelled in either case.
		if (status != PlaylistStatus.SAVING) {
			if (storage != null && (storage.isPending() || storage.isRunning()))
				storage.cancelMode = CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	   
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	
	        	PlaylistLoader loader = storage;
				if (loader != null)
					loader.cancelMode = CancelMode.CANCEL;
	        	
	        	if (expander != null)
	        		expander.cancel();
	        	stopSelf();
	        }
	    }
	    // The CANCEL intent is still queued, and its onHandleIntent branch does nothing.
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				final long maxage = intent.getLongExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist1 = loadPlaylist(filename, maxage);
					// Cancellation takes priority over whatever the load returned, even a valid
					// playlist.
					if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result means NOT_FOUND, STALE or ERROR_LOADING, or LOADING after
						// a cancelled load; the status extra tells receivers which.
						if (playlist1 == null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							i.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS", status.name());
							i.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(i);
						} else {
							if (playlist1 != null) {
								Intent i = new Intent();
								i.setAction("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_LOADED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is published before the broadcast is sent, so
								// receivers can read it through getPlaylist.
								loadedPlaylist = playlist1;
								i.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(i);
							}
						}
					}
				}
			} else if ("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist2 = null;

				Playlist p = getPlaylist();

				if (p == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String pid = p.id;
					
					// An id left at the default 0 is passed to getStringArray, which throws
					// Resources.NotFoundException, so callers supply all four ids.
					final int filesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off; a null filename with the flag set
					// reaches savePlaylist and ends as ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					
					// Checked before any resources are read, so a job cancelled while queued does
					// no work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(p.id, p.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								expander.description = p.description;
								expander.title = p.title;
								expander.author = p.author;
								expander.image = p.image;
								
								playlist2 = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// A cancel during expand wins over a built playlist; pid was captured earlier,
					// so the id is still available.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
					} else if (playlist2 != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist2 != null) {
							Intent i = new Intent();
							i.setAction("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
					    	loadedPlaylist = playlist2;
					    	i.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID", playlist2.id);
							sendBroadcast(i);
						}
						// Saving follows the EXPANDED broadcast, so status moves on from EXPANDED
						// to SAVING and then SAVED or ERROR_SAVING.
						if (shouldSave)
							savePlaylist(playlist2, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
					}
				}
			} else if ("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist p = getPlaylist();
				final String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
				savePlaylist(p, filename);
			} else if ("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The STATUS extra is the current status field, so setStatus must be called before this to
	 * report the right cause.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}

	/**
	 * The field is set before the preference, so broadcastError always sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor prefsEditor = prefs.edit();
		    if (prefsEditor != null) {
		    	String status = newStatus.name();
		    	prefsEditor.putString("STATUS", status);
			    // commit writes synchronously, so once this returns, getStatus called from another
			    // thread reads the new status.
			    prefsEditor.commit();
		    }
		}
	}

	/**
	 * Assigns storage before saving, so onDestroy sees status SAVING and leaves this save to
	 * finish.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			storage = new PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);
					
					setStatus(PlaylistStatus.SAVED);
					Intent i = new Intent();
			    	i.setAction("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			    	i.addCategory(Intent.CATEGORY_DEFAULT);
			    	i.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(i);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
				}
			}
		}
	}

    /**
     * Returns a playlist only when the status ends as FRESH; every other path returns null after
     * setting LOADING's successor or leaving LOADING on cancel.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    	Playlist playlist = null;
    	long btnDwnLoadTime;
	    storage = new PlaylistLoader();
	    if (storage != null) {
	        try {
	        	// Taken before the load, so time spent reading the file does not add to the
	        	// playlist's age.
	        	btnDwnLoadTime = System.currentTimeMillis();

				storage.load(this, filename);
				if (storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
	        	
	        	// Returns null; a cancelled load leaves the status LOADING.
	        	if (storage.isCancelled() || storage.hasFailed())
	        		return null;
	        	// Example: started at 1,000,000 with a saved timestamp of 900,000 gives an age of
	        	// 100,000 ms, well under the 86,400,000 default, so it is FRESH; a timestamp after
	        	// the start time gives a negative age and is treated as STALE.
	        	long age = btnDwnLoadTime - storage.timestamp;
	        	// a non-positive maximum age means the saved playlist never goes stale
	        	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	            	setStatus(PlaylistStatus.STALE);
	            	return null;
	            }
                playlist = storage.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
	        } catch (FileNotFoundException e) {
	        	// A missing file is not an error case here; it returns null with status NOT_FOUND
	        	// and no stack trace.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
	    }
	    return playlist;
    } 	

}
