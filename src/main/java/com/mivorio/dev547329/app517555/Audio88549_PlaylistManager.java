/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist from string-array resources, and saving it to a file, while a cancel
 * request is acted on from the main thread. Each step records its status both in a volatile field
 * and in private SharedPreferences, so other components can poll it through the static readers.
 * Each outcome is announced as a broadcast carrying a filename, playlist id or status extra. A
 * loaded or expanded playlist is kept in a static field that later EXPAND and SAVE requests read,
 * so those only succeed after a load, an expand or a setCurrentPlaylist call.
 */
package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio88549_PlaylistManager extends IntentService {
	/**
	 * Preferences file and key holding the name of the last status, written by updateStatus and
	 * parsed back by readStatus.
	 */
	private static final String SHARED_PREF_NAME = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager";
	private static final String KEY_STATUS = "STATUS";

	/**
	 * Outgoing broadcast actions; every broadcast here is sent with CATEGORY_DEFAULT added.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Incoming actions dispatched in onHandleIntent, except CANCEL, which onStartCommand acts on
	 * before the intent is queued.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager.action.EXPAND";
	private static final String ACTION_LOAD = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev547329.app517555.Audio88549.PlaylistManager.action.SAVE";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_FILENAME = "com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Default maximum playlist age for LOAD, one day in milliseconds: 24 × 60 × 60 × 1000 =
	 * 86,400,000.
	 */
	private static final int MINSECS_PER_DAY = 86400000;
	
	// Member variables
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and both sides read or write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	/*==============================================================*
	 * Constructors
	 *==============================================================*/
	
	public Audio88549_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Audio88549_PlaylistManager");
	}

	/*==============================================================*
	 * Static methods
	 *==============================================================*/

	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance for as long as the process lives.
		return currentPlaylist;
	}
	
    static boolean isExpanding(ContextWrapper cw)
    {
    	// Reads the persisted status, not the instance field, so it works without a reference to a
    	// running service.
    	return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

	static boolean isLoading(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand may end
		// with a save.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper cw)
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs;
		prefs = cw.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		// Returns UNKNOWN when no status has been stored yet; valueOf throws
		// IllegalArgumentException if the stored text names no PlaylistStatus constant.
		if ((prefs != null) && prefs.contains(KEY_STATUS)) {
			String statusStr = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusStr);
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio88549_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/*==============================================================*
	 * Service callbacks
	 *==============================================================*/

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a load is only flagged through its cancel mode,
		// which the loader must check itself.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
			loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				updateStatus(PlaylistStatus.LOADING);
				final String sourceFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MINSECS_PER_DAY);

				// A null or empty filename skips loading and reports ERROR_LOADING.
				if ((sourceFilename != null) && !"".equals(sourceFilename)) {
					Playlist loadedPlaylist = loadPlaylist(sourceFilename, maxAgeMillisecs);
					// Any of the three cancel signals turns the result into CANCELLED_LOADING,
					// even if a playlist was read.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(sourceFilename, null);
					}
					else {
						if (loadedPlaylist != null) {
							// send BROADCAST_PLAYLIST_LOADED
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						        // Publishes the playlist before the broadcast is sent, so a
						        // receiver calling getCurrentPlaylist sees it; the status stays as
						        // loadPlaylist left it.
						        currentPlaylist = loadedPlaylist;
								broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// send BROADCAST_PLAYLIST_NOT_LOADED
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Tells receivers why nothing was loaded, typically STALE, NOT_FOUND
							// or ERROR_LOADING as set by loadPlaylist.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);
							sendBroadcast(broadcastIntent);
						}
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourceFilename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				String playlistId = null;

		        // Takes a local snapshot of the shared static, so the rest of the expand works on
		        // one playlist even if the field is replaced meanwhile.
		        final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlistId = sourcePlaylist.id;
					// Missing resource ids default to 0, which is never a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables the follow-up save; a missing one passes this
					// test and is rejected inside savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before any work began returns at once without creating
					// an expander.
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
			        else if (sourcePlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							// Stored in the field so a CANCEL on the main thread, or onDestroy,
							// can call cancel() while expand runs.
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.title = sourcePlaylist.title;
		                        expander.description = sourcePlaylist.description;
		                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancelled expand is reported as cancelled
					// even when build still produced a playlist.
					if ((expander != null) && expander.isCancelled()) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						// send BROADCAST_PLAYLIST_EXPANDED
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					        currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						// The status then moves EXPANDED → SAVING → SAVED or ERROR_SAVING, and a
						// second broadcast follows.
						if (saveAfterExpanding) {
							// save it
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When no playlist is current, savePlaylist reports ERROR_SAVING and broadcasts an
				// error.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so a cancel reaches work already running
		// on the worker thread instead of waiting in the queue behind it.
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/*==============================================================*
	 * Private methods
	 *==============================================================*/

	private void broadcastError(String sourceFilename, String sourcePlaylistId) {
		// send BROADCAST_ERROR
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn the cause from the status name, such as CANCELLED_LOADING or
		// ERROR_SAVING; filename and id extras are added only when they are known.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (sourceFilename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, sourceFilename);
		}
		if (sourcePlaylistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, sourcePlaylistId);
		}
		sendBroadcast(broadcastIntent);
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs)
	{
		Playlist loadedPlaylist = null;

		// A fresh loader per request, kept in the field so onStartCommand and onDestroy can set
		// its cancel mode while load runs.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading does not count toward the
				// playlist's age.
				long loadTimestamp = System.currentTimeMillis();
				loader.load(this, fileName);
				if (loader.hasFailed())
					updateStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					long ageMillisecs = loadTimestamp - loader.timestamp;
					// A max age of zero or less accepts any age. Otherwise, with the default of
					// 86,400,000, a file stamped 1,000,000 ms before the request is FRESH. One
					// stamped 90,000,000 ms before, or stamped later than the request (negative
					// age), is STALE.
					if ((maxAgeMillisecs <= 0L) || ((ageMillisecs >= 0L) && (ageMillisecs <= maxAgeMillisecs))) {
						loadedPlaylist = loader.createPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
					}
					else
						// playlist too old to use
						updateStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException ex) {
				// A missing file is reported as NOT_FOUND; this catch must precede the IOException
				// one because FileNotFoundException is its subclass.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		// A null playlist or a null or empty filename skips straight to ERROR_SAVING.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			updateStatus(PlaylistStatus.SAVING);

			// Replaces the loader field; because the status is already SAVING, onDestroy leaves
			// this loader alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					// Set only after save returns without throwing, so any IOException falls
					// through to ERROR_SAVING.
					success = true;
					updateStatus(PlaylistStatus.SAVED);
					// send BROADCAST_PLAYLIST_SAVED
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}
				catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		if (!success) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void updateStatus(PlaylistStatus newStatus)
	{
		// The field is set first, so broadcastError on this thread reads the new value.
		this.status = newStatus;
		SharedPreferences prefs;
		prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
	    	if (editor != null) {
				editor.putString(KEY_STATUS, newStatus.name());
		    	// commit writes synchronously, so a readStatus call in this process sees the new
		    	// status as soon as this returns.
		    	editor.commit();
	    	}
		}
	}

}
