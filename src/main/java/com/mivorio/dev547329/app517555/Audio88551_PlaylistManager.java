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
 * Handles LOAD, EXPAND and SAVE one at a time on a worker thread. The status is kept in
 * SharedPreferences so it can be read through the static getters without a running instance.
 */
public class Audio88551_PlaylistManager extends IntentService {

	/* LOCAL CONSTANTS */
	public static final String PREFERENCES_KEY = "com.mivorio.dev547329.app517555.Audio88551.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev547329.app517555.Audio88551.PlaylistManager.broadcast";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".PLAYLIST_LOADED";  // Payload: extra filename. Sent after a successful load.
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".ERROR"; // Payload: extra status. Sent after an unsuccessful load, when cancelling or after a save error.
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";  // Payload: extra status and filename. Sent after an unsuccessful load.
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";  // Payload: extra playlist ID. Broadcast after successful expansion, before saving
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".PLAYLIST_SAVED";  // Payload: extra filename. Broadcast after successful saving
	
	private static final String ACTION_PREFIX = "com.mivorio.dev547329.app517555.Audio88551.PlaylistManager.action";
	public static final String ACTION_LOAD = ACTION_PREFIX + ".LOAD"; // Arguments: filename
	public static final String ACTION_EXPAND = ACTION_PREFIX + ".EXPAND"; // Arguments: resource IDs containing stringified track information for a playlist.
	public static final String ACTION_SAVE = ACTION_PREFIX + ".SAVE"; // Arguments: filename
	public static final String ACTION_CANCEL = ACTION_PREFIX + ".CANCEL";
	
	/** Extra - Response to EXPAND. If filename is not empty and this value is true after EXPAND succeeds, SAVE is called to save the playlist. **/
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Extra - With LOAD: Milliseconds from now that the loaded playlist was acceptable. */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS";
	/** Resource array containing all the destination files of the tracks. **/
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID";
	/** Resource array containing all the names of the tracks. **/
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID";
    /** Resource array containing all the descriptions of the tracks. **/
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /** Resource array containing all the types of the tracks. **/
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/* LOCAL DECLARATIONS */
	private static Playlist currentPlaylist;
	// The status of the manager.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	// Loads the playlist through from the PlaylistLoader. Returns null on failure.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// A new loader is made for each load, and the field is replaced so that CANCEL and
		// onDestroy reach the current one.
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				// Only the header is read first, so a stale file is rejected before its body is
				// read.
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!(loader.isCancelled() || loader.hasFailed())) {
					// Check for staleness. Negative ages count as stale, as do ages beyond the limit.
					long age = now - loader.timestamp;
					// A limit of zero or less turns the staleness check off. With the default
					// limit of 86,400,000 ms, a file saved 25 hours ago (age 90,000,000) is STALE.
					// A negative age, meaning the saved time is later than now, is STALE too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} catch (FileNotFoundException fne) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
    // Gets the currently loaded playlist.
    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    // Used to get the status of the manager at any time, whether a service instance is running or not.
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_KEY,  Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

    // Sets the currently loaded playlist to a new value.
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the given playlist.
	private void savePlaylist(Playlist playlist, String filename) {
        // Freak out if the playlist or filename is null or empty.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
                loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
			}
		}
	}

    // Stores a new playlist status and tells SharedPreferences about it.
	private void setStatus(PlaylistStatus status) {
		this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_KEY,  Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so getStatus() sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
	}

    // Broadcasts the current error status after a cancellation or a failure.
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status most recently set, so callers must call setStatus before this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    // Exposes a context-sensitive method to determine whether the expander is still in operation.
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    public Audio88551_PlaylistManager() {
		super("Audio88551_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed; only reads and
		// writes outside SAVING are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default age limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. This fits in
			// an int before widening to long.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked before the result, so a playlist read despite a cancel
				// is dropped and not made current.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
			        if (playlist != null) {
			            // Broadcast ACTION_PLAYLIST_LOADED
			            Intent broadcast = new Intent();
			            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getPlaylist() see the new
                        // playlist.
                        currentPlaylist = playlist;
			            broadcast.putExtra(EXTRA_FILENAME, filename);
			            sendBroadcast(broadcast);
			        }					
				} else {
		            // Broadcast ACTION_PLAYLIST_NOT_LOADED
		            Intent broadcast = new Intent();
		            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
		            sendBroadcast(broadcast);
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Takes a snapshot of the shared playlist so the whole expansion works on one object
            // even if setPlaylist replaces it meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;
            String origPlaylistId = null;
            int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
			if (sourcePlaylist != null) {
                origPlaylistId = sourcePlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);  // Same filename as the one from which the source was loaded.
                // A null filename passes this test. savePlaylist then rejects it with ERROR_SAVING
                // and an error broadcast.
                final boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId),
									titles = res.getStringArray(titlesResId),
									descriptions = res.getStringArray(descriptionsResId),
									trackTypes = res.getStringArray(trackTypesResId);
							expander.image = sourcePlaylist.image;
							expander.description = sourcePlaylist.description;
							expander.category = sourcePlaylist.category;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, origPlaylistId);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
			        if (playlist != null) {
			            // Broadcast ACTION_PLAYLIST_EXPANDED
			            Intent broadcast = new Intent();
			            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
			            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers calling getPlaylist() see the
                        // expanded playlist.
                        currentPlaylist = playlist;
			            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			            sendBroadcast(broadcast);
			        }
                    // The save follows the EXPANDED broadcast, so the status then moves on to
                    // SAVING and SAVED or ERROR_SAVING.
                    if (saveAfterExpansion) {
                        savePlaylist(playlist, filename);
                    }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
	            	broadcastError(null, origPlaylistId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
	            broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING if its input is rejected.
			setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Runs on the main thread as soon as the intent arrives, not after the queued work. So
			// CANCEL can stop a LOAD or EXPAND already running in onHandleIntent. The flag is
			// never cleared, so every later LOAD or EXPAND handled by this instance also reports a
			// cancellation.
			if (Audio88551_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// Handle cancellation regardless of what happens in onHandleIntent().
				this.cancelled = true;
				if (loader != null) loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// CANCEL is still queued for onHandleIntent, but no branch matches it there, so it does
		// nothing more.
		return super.onStartCommand(intent, flags, startId);
	}
}
