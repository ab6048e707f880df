/*
 * Loads, expands and saves a single playlist on the IntentService worker thread, one request at a
 * time, and reports each outcome by broadcast. The latest loaded or expanded playlist is kept in a
 * static field that other components read and replace through getPlaylist and setPlaylist. EXPAND
 * works from whatever that field holds, so it needs an earlier LOAD or setPlaylist. Progress is
 * mirrored into private shared preferences under the key STATUS so callers can poll it with
 * getStatus. CANCEL is acted on in onStartCommand on the calling thread, setting flags that the
 * worker checks after loading and before and after expanding.
 */
package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.IOException;

public class Audio88546_PlaylistManager extends IntentService
{
	/**
	 * Ends with a dot so every name built from it reads as PACKAGE followed by a dotted suffix.
	 */
	private static final String PACKAGE = "com.mivorio.dev547329.app517555.";
	private static final String MAIN_ACTIVITY = "Audio88546";

	/**
	 * Intent extra keys, e.g. FILENAME becomes PACKAGE + "PlaylistManager.extra.FILENAME"; unlike
	 * Action and Broadcast names they leave out the MAIN_ACTIVITY segment.
	 */
	static final class Extra
	{
		static final String FILENAME = PACKAGE + "PlaylistManager" + ".extra.FILENAME";
		static final String PLAYLIST_ID = PACKAGE + "PlaylistManager" + ".extra.PLAYLIST_ID";
		static final String STATUS = PACKAGE + "PlaylistManager" + ".extra.STATUS";
		static final String FILES_RES_ID = PACKAGE + "PlaylistManager" + ".extra.FILES_RES_ID";
		static final String TITLES_RES_ID = PACKAGE + "PlaylistManager" + ".extra.TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = PACKAGE + "PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = PACKAGE + "PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = PACKAGE + "PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
		static final String MAX_AGE_MILLISECS = PACKAGE + "PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	}

	static final class Action
	{
		static final String LOAD = PACKAGE + MAIN_ACTIVITY + ".PlaylistManager" + ".action.LOAD";
		static final String EXPAND = PACKAGE + MAIN_ACTIVITY + ".PlaylistManager" + ".action.EXPAND";
		static final String SAVE = PACKAGE + MAIN_ACTIVITY + ".PlaylistManager" + ".action.SAVE";
		static final String CANCEL = PACKAGE + MAIN_ACTIVITY + ".PlaylistManager" + ".action.CANCEL";
	}

	static final class Broadcast
	{
		static final String ERROR = PACKAGE + MAIN_ACTIVITY + ".PlaylistManager" + ".broadcast.ERROR";
		static final String PLAYLIST_LOADED = PACKAGE + MAIN_ACTIVITY + ".PlaylistManager" + ".broadcast.PLAYLIST_LOADED";
		static final String PLAYLIST_NOT_LOADED = PACKAGE + MAIN_ACTIVITY + ".PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED";
		static final String PLAYLIST_EXPANDED = PACKAGE + MAIN_ACTIVITY + ".PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED";
		static final String PLAYLIST_SAVED = PACKAGE + MAIN_ACTIVITY + ".PlaylistManager" + ".broadcast.PLAYLIST_SAVED";
	}

	/**
	 * Static, so it outlives each service instance within the process; replaced only when a load
	 * or expansion succeeds, or through setPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker; store is replaced on every load and every save.
	 */
	private volatile Playlist.PlaylistLoader store = null;
	private volatile Playlist.PlaylistExpander expander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled = false;

	public Audio88546_PlaylistManager()
	{
		super("Audio88546_PlaylistManager");
	}

	static Playlist getPlaylist()
	{
		return currentPlaylist;
	}

	static void setPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when no status has been written yet; a stored string that is not an enum
	 * constant name makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// The preferences file name must match the one setStatus writes to.
		SharedPreferences settings = context.getSharedPreferences(PACKAGE + MAIN_ACTIVITY + ".PlaylistManager", MODE_PRIVATE);
		if (settings != null)
			if (settings.contains("STATUS"))
				status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// Do not stop saving the playlist
		if (status != PlaylistStatus.SAVING && store != null)
		{
			if (store.isPending() || store.isRunning())
				store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}

		super.onDestroy();
	}

	/******************************************************************************************
	* This method is invoked on the worker thread with a request to process.
	* Only one Intent is processed at a time, but the processing happens
	* on a worker thread that runs independently from other application
	* logic. So, if this code takes a long time, it will hold up other
	* requests to the same IntentService, but it will not hold up anything
	* else. When all requests have been handled, the IntentService stops
	* itself.
	*******************************************************************************************/
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;

		if (intent != null)
		{
			final String action = intent.getAction();
			if (Action.LOAD.equals(action)) // Load a playlist.
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extra.FILENAME);
				// Defaults to 86400000 ms, i.e. 24 hours.
				final long maxage = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, 86400000L);
				playlist = null;
				if (filename != null && !"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxage);
					// Cancellation wins over the result: even a successfully loaded playlist is
					// discarded and an ERROR broadcast carries CANCELLED_LOADING.
					if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist == null)
						{
							Intent replyIntent;
							replyIntent = new Intent();
							replyIntent.setAction(Broadcast.PLAYLIST_NOT_LOADED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status carries whatever loadPlaylist left, such as STALE or
							// NOT_FOUND, so receivers can tell why nothing was loaded.
							replyIntent.putExtra(Extra.STATUS, status.name());
							replyIntent.putExtra(Extra.FILENAME, filename);
							sendBroadcast(replyIntent);
						}
						else if (playlist != null)
						{
							Intent replyIntent;
							replyIntent = new Intent();
							replyIntent.setAction(Broadcast.PLAYLIST_LOADED);
							replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The in-memory playlist changes only on success; status stays as
							// loadPlaylist set it.
							currentPlaylist = playlist;
							replyIntent.putExtra(Extra.FILENAME, filename);
							sendBroadcast(replyIntent);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Action.EXPAND.equals(action)) // Expand a playlist, and save it if requested.
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist orig = currentPlaylist;
				String sourcePlaylistId = null;
				String filename = null;
				boolean doSave = false;
				playlist = null;
				if (orig != null)
				{
					sourcePlaylistId = orig.id;
					// The four array ids must be supplied, since an id of 0 is not a valid
					// resource and getStringArray would throw.
					final int files_res_id = intent.getIntExtra(Extra.FILES_RES_ID, 0);
					final int titles_res_id = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
					final int decriptions_res_id = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
					final int track_types_res_id = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(Extra.FILENAME);
					// Saving only happens when SAVE_AFTER_EXPANDING is true and the filename is
					// not empty; savePlaylist repeats the null and empty checks.
					doSave = (!"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false));
					// A cancel that arrived before expansion starts reports CANCELLED_EXPANDING
					// with the source playlist id.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					}
					else if (orig != null)
					{
						final Resources resources = getResources();
						if (resources != null)
						{
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// expand runs.
							expander = new Playlist.PlaylistExpander(orig.id, orig.title);
							if (expander != null)
							{
								final String[] files = resources.getStringArray(files_res_id);
								final String[] titles = resources.getStringArray(titles_res_id);
								final String[] descriptions = resources.getStringArray(decriptions_res_id);
								final String[] track_types = resources.getStringArray(track_types_res_id);
								// Metadata is copied from the source so the expanded playlist
								// keeps it; id and title go through the constructor.
								expander.description = orig.description;
								expander.image = orig.image;
								expander.author = orig.author;
								expander.copyright = orig.copyright;
								playlist = expander.expand(files, titles, descriptions, track_types).build();
							}
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// A cancel during expansion discards the built playlist instead of publishing it.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylistId);
					return;
				}
				if (playlist != null)
				{
					// EXPANDED is set before broadcasting; if doSave, status then moves to SAVING
					// and on to SAVED or ERROR_SAVING with a second broadcast.
					setStatus(PlaylistStatus.EXPANDED);
					if (playlist != null)
					{
						Intent replyIntent;
						replyIntent = new Intent();
						replyIntent.setAction(Broadcast.PLAYLIST_EXPANDED);
						replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						replyIntent.putExtra(Extra.PLAYLIST_ID, playlist.id);
						sendBroadcast(replyIntent);
					}
					if (doSave)
						savePlaylist(playlist, filename);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, sourcePlaylistId);
				}
			}
			else if (Action.SAVE.equals(action)) // Save the in-memory playlist to the filename given in the intent.
			{
				// Saves whatever currentPlaylist holds; a null playlist or filename ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Extra.FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (Action.CANCEL.equals(action)) // Cancelling is handled in onStartCommand().
			{
			}
		}
	}

	/******************************************************************************************
	* The system calls this method when another component, such as an activity,
	* requests that this service be started, by calling startService(Intent).
	*******************************************************************************************/
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
		// worker is still busy with an earlier request.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Action.CANCEL.equals(action))
			{
				cancelled = true;
				if (store != null)
					store.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
				if (expander != null)
					expander.cancel();
				// Stopping the service also runs onDestroy, which cancels any loader or expander
				// still active.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Updates the field and the preference together; commit writes synchronously, so getStatus
	 * sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PACKAGE + MAIN_ACTIVITY + ".PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist only when loading succeeded and the stored timestamp is within maxage;
	 * otherwise null, with the reason recorded in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxage)
	{
		Playlist playlist = null;

		// Load a playlist.
		store = new Playlist.PlaylistLoader();
		if (store != null)
		{
			try
			{
				// Taken before loading. With maxage 86400000 and a timestamp 3600000 ms earlier,
				// the age 3600000 is within range, giving FRESH; a timestamp later than now gives
				// a negative age and STALE; maxage of 0 or less skips the age check.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				if (store.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!(store.isCancelled() || store.hasFailed()))
				{
					// Check if the playlist is too old.
					if (maxage <= 0 || ((now - store.timestamp) >= 0 && (now - store.timestamp) <= maxage))
					{
						playlist = store.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (java.io.FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Save the in-memory playlist to filename.
	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, a null or empty filename, or an IOException all fall through to
		// ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			if (store != null)
			{
				try
				{
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent replyIntent;
					replyIntent = new Intent();
					replyIntent.setAction(Broadcast.PLAYLIST_SAVED);
					replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
					replyIntent.putExtra(Extra.FILENAME, filename);
					sendBroadcast(replyIntent);
					return;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				return;
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sends the current status name so receivers can tell cancellation from failure; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistid)
	{
		Intent replyIntent;
		replyIntent = new Intent();
		replyIntent.setAction(Broadcast.ERROR);
		replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
		replyIntent.putExtra(Extra.STATUS, status.name());
		if (filename != null) replyIntent.putExtra(Extra.FILENAME, filename);
		if (playlistid != null) replyIntent.putExtra(Extra.PLAYLIST_ID, playlistid);
		sendBroadcast(replyIntent);
	}
}
