/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on IntentService's worker thread, and
 * reports each result through broadcasts. Every status change goes through setStatus, which
 * persists it to SharedPreferences, so the static getStatus helpers can query progress from other
 * components. The working playlist lives in a static field: LOAD and EXPAND replace it, and EXPAND
 * and SAVE read it, so those two have nothing to work on until a load, expand or
 * setCurrentPlaylist has stored one. CANCEL is acted on in onStartCommand, before queuing. There
 * it flags the running loader or expander and stops the service, while its queued copy does
 * nothing.
 */
package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio88540_PlaylistManager extends IntentService {

	/**
	 * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;    	
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL in onStartCommand, and never cleared within this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast put its
	 * name into their extras.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared with static callers and outlives any single service instance within
	 * the process.
	 */
	private static Playlist currentPlaylist;	        
    
    static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
    /**
     * Returns null unless the file opens without cancel or error and is young enough.
     * maxAgeMillisecs <= 0 disables the age check. A timestamp later than the load time counts as
     * stale. Example: with the one-day default, a file saved two hours ago is FRESH. On cancel the
     * status is left as the caller set it; a loader error gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	
		// Stored in the field before loading so that a CANCEL or onDestroy on the main thread can
		// set its cancel mode mid-load.
		loader = new Playlist.PlaylistLoader();
    	Playlist result = null;
    	
    	if (loader != null) {
    		try {    			
    			long loadTime = System.currentTimeMillis();
				loader.load(Audio88540_PlaylistManager.this, filename);
				// A failed load gets ERROR_LOADING here and skips the fresh/stale check below.
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					long staleTime = loadTime - loader.timestamp;
					if (maxAgeMillisecs <= 0 || (staleTime >= 0 && staleTime <= maxAgeMillisecs)) {
						result = loader.createPlaylist(Audio88540_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {				
				// A missing file gives NOT_FOUND, which onHandleIntent then reports in a
				// PLAYLIST_NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return result;
    }
    
    /**
     * Gives UNKNOWN when no status has been stored yet. The stored string must be a PlaylistStatus
     * constant name for valueOf to accept it, and setStatus writes exactly that.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager",
				MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return result;
    }
    
    /**
     * Every query helper rereads the persisted status, so the answer reflects the latest setStatus
     * of any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
        
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }    
    
    static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {    	 
    	// A null playlist or a null or empty filename is reported as ERROR_SAVING before any
    	// loader is created.
    	if (playlist == null || filename == null || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
    	} else {
			setStatus(PlaylistStatus.SAVING);
	    	// The save loader replaces the field, and onDestroy leaves a loader alone while the
	    	// status is SAVING.
	    	loader = new Playlist.PlaylistLoader(playlist);    	
	    	if (loader != null) {    		
				try {
					loader.save(Audio88540_PlaylistManager.this, filename);
					// SAVED is committed before the broadcast, so receivers that call getStatus
					// see it.
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
		            broadcastIntent.setAction("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager.broadcast.PLAYLIST_SAVED");
		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcastIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
		            sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
		    		setStatus(PlaylistStatus.ERROR_SAVING);
		    		broadcastError(filename, null);
		    	}
	    	}
    	}
    }
    
    /**
     * commit() writes synchronously, so the new status is readable before any broadcast that
     * follows.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager", MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
	    		editor.putString("STATUS", status.name());
		    	editor.commit();
	    	}
    	}
    }
    
    /**
     * The status extra is always included; the filename and playlist id extras are added only when
     * they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
        	broadcastIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);	
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }                
        sendBroadcast(broadcastIntent);
    }
    
    public Audio88540_PlaylistManager() {
        super("Audio88540_PlaylistManager");
    }

    @Override
    public void onCreate() {    	
    	super.onCreate();
    }
    
    @Override
    public void onDestroy() {
    	// It does not cancel while saving, and for a running or pending load it only sets the
    	// cancel mode, which the loader checks.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
    		loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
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
            if ("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager.action.LOAD".equals(action)) {   
            	
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
            	// The default maximum age is 86400000 ms, or one day.
            	long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS", 
            				86400000L);
            	
            	if (filename == null || "".equals(filename)) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	    			broadcastError(filename, null);
            	} else {		            
		            
		            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
		            // Cancellation is checked before the null result, so a cancelled load reports
		            // CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
		            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {                    	
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	                } else if (playlist == null) {	                	
	                	Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // The status extra carries the reason for a null result, such as STALE,
			            // NOT_FOUND or ERROR_LOADING.
			            broadcastIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS", status.name());
			            broadcastIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
			            sendBroadcast(broadcastIntent);
	                } else {
	                	if (playlist != null) {
		                	Intent broadcastIntent = new Intent();
				            broadcastIntent.setAction("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // currentPlaylist is replaced only on a successful load, before the
				            // broadcast, so receivers can fetch it at once.
				            currentPlaylist = playlist;
				            broadcastIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", filename);
				            sendBroadcast(broadcastIntent);
	                	}
	                }
            	}
                   
            } else if ("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager.action.EXPAND".equals(action)) {     
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	String playlistId = null;
            	String filename = null;
				boolean saveAfterExpanding = false;
				
				// Expands whatever playlist was last loaded, expanded or set.
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (sourcePlaylist != null) {					
					
					playlistId = sourcePlaylist.id;
					
					// The four resource ids name parallel string arrays of files, titles,
					// descriptions and track types.
					int filesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID", 0);
		            int titlesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID", 0);
		            int descriptionsResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
		            int trackTypesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
	            	// A null filename passes the empty check, so with the flag set, savePlaylist
	            	// later reports ERROR_SAVING for it.
	            	saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);            		
	            
	            	// A CANCEL that arrived earlier returns before any expansion, leaving
	            	// currentPlaylist untouched.
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, sourcePlaylist.id);            		
	            		return;
		            } else {		            	            	
		            	if (sourcePlaylist != null) {		            		 
			            	Resources r = getResources();
			    			if (r != null) {		    				
			    				// The expander is stored in the field before expand() runs so a
			    				// CANCEL can reach it, and it copies the source's metadata.
			    				expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
			    				if (expander != null) {
			    					expander.description = sourcePlaylist.description;
			    					expander.author = sourcePlaylist.author;
			    					expander.image = sourcePlaylist.image;
			    					expander.copyright = sourcePlaylist.copyright;
			    					expandedPlaylist = expander.expand(
			    							r.getStringArray(filesResId), 
			    							r.getStringArray(titlesResId),
			    							r.getStringArray(descriptionsResId),
			    							r.getStringArray(trackTypesResId)).build();
			    				}
			    			}
			            }
		            }
            	}
            	
            	// A cancelled expander takes precedence over a null result.
            	if (sourcePlaylist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
                } else if (expandedPlaylist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlistId);
                } else {                	
            		setStatus(PlaylistStatus.EXPANDED);
            		if (expandedPlaylist != null) {
	                	Intent broadcastIntent = new Intent();
			            broadcastIntent.setAction("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            // currentPlaylist is replaced before the broadcast, so receivers calling
			            // getCurrentPlaylist get the expanded playlist.
			            currentPlaylist = expandedPlaylist;
			            broadcastIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			            sendBroadcast(broadcastIntent);
            		}
	            	// Saving runs after the EXPANDED broadcast, so the status moves on to SAVING
	            	// and then SAVED or ERROR_SAVING.
	            	if (saveAfterExpanding) {
	            		savePlaylist(expandedPlaylist, filename);
	            	}
		        }	            
            } else if ("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);            	
            	String filename = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
            	// With no current playlist, savePlaylist reports ERROR_SAVING.
            	savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager.action.CANCEL".equals(action)) {
            	// Do nothing. This intent will be picked up if another intent is running at the time
            	// and the setting of the cancel flag will be detected. 
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread as each intent arrives, so a CANCEL takes effect while an
    	// earlier request is still running on the worker thread.
    	if (intent != null) {
	        final String action = intent.getAction();
	        if ("com.mivorio.dev547329.app517555.Audio88540.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (loader != null) {
		        	loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;	
	        	}
	        	if (expander != null) {
	        		expander.cancel();	
	        	}
	        	// Stopping the service also leads to onDestroy, which repeats the cancellation
	        	// checks.
	        	stopSelf();
	        }
    	}
    	// Every intent is still passed on to be queued, including CANCEL, whose onHandleIntent
    	// branch does nothing.
    	return super.onStartCommand(intent, flags, startId);
    }
}
