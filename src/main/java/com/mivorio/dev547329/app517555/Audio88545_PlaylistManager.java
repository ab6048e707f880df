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
 * Loads, expands and saves playlists.
 * Reports on its status by sending broadcasts.
 * The status can also be queried at any time.
 */
public class Audio88545_PlaylistManager extends IntentService {
	// Intent Actions supported by this service
    private static final String ACTION_LOAD = "com.mivorio.dev547329.app517555.Audio88545.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev547329.app517555.Audio88545.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev547329.app517555.Audio88545.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev547329.app517555.Audio88545.PlaylistManager.action.CANCEL";
    // Extras supported by this service
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILENAME = "com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS";
    // Broadcast actions and the extras they carry
    // -- ACTION_ERROR BA -- extras: EXTRA_STATUS (String), EXTRA_FILENAME (String), EXTRA_PLAYLIST_ID (String)
    private static final String ACTION_ERROR = "com.mivorio.dev547329.app517555.Audio88545.PlaylistManager.broadcast.ERROR";
    // -- ACTION_PLAYLIST_LOADED BA -- extras: EXTRA_FILENAME (String)
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev547329.app517555.Audio88545.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // -- ACTION_PLAYLIST_NOT_LOADED BA -- extras: EXTRA_STATUS (String), EXTRA_FILENAME (String)
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app517555.Audio88545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // -- ACTION_PLAYLIST_SAVED BA -- extras: EXTRA_FILENAME (String)
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev547329.app517555.Audio88545.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // -- ACTION_PLAYLIST_EXPANDED BA -- extras: EXTRA_PLAYLIST_ID (String)
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app517555.Audio88545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // SharedPreferences file (and key) for persisting PlaylistManager status
    private static final String PREFS_NAME = "com.mivorio.dev547329.app517555.Audio88545.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Replaced only when a load or an expansion succeeds; a failed or cancelled operation leaves
     * the previous playlist in place.
     */
    private static Playlist currentPlaylist; // static: persists across Activity and service changes
    /**
     * volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by ACTION_CANCEL and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    public Audio88545_PlaylistManager() {
        super("Audio88545_PlaylistManager");
    }

	// static -- persists across Activity and service changes
	static Playlist getPlaylist() {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Get the current status of the PlaylistManager
     * @param context The Context from which to access the needed SharedPreferences
     * @return PlaylistStatus showing the PlaylistManager's current status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            // valueOf needs an exact enum name, which holds while setStatus is the only writer,
            // since it stores status.name().
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null) {
                ed.putString(STATUS_KEY, status.name());
                // commit() writes synchronously, so getStatus called from another component sees
                // the new value as soon as setStatus returns.
                ed.commit();
            }
        }
    }

    /**
     * Reads the status field, so every caller sets the error status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
        // Broadcast an ACTION_ERROR BA. The filename and playlistId are only included when not null.
        //     Other details can be obtained by the caller querying getStatus()
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(intent); // Notify the UI
    }

    // Query Methods
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    // Service Methods
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During SAVING, playlistLoader holds the loader created in savePlaylist, so marking it
        // cancelled here would cut a save short.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL; // Cancel the Loader if it is running
            }
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel(); // Cancel the Expander if it is running
        }
        super.onDestroy();
    }

    /**
     * Handles ACTION_CANCEL as soon as it arrives, before the queued intents are handled.
     * @see IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so the flags reach a
            // loader or expander the worker thread is running right now.
            if (ACTION_CANCEL.equals(action)) { // Cancel any loading, expanding or saving in process
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf() with no start id stops the service whatever other start ids are still
                // pending; onDestroy then cancels again.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handle the Intent and broadcast any BA. Also handles immediately saving a playlist after Expanding it
     * @see IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Initiate the Loading of a playlist file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Default maximum age is 24 × 60 × 60 × 1000 = 86400000 ms, one day. A value of 0
                // or less turns the age check off.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is tested before the result, so a cancel that lands mid-load
                    // reports CANCELLED_LOADING even when a playlist came back.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                        	// BA PLAYLIST LOADED
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast); // Notify the UI
                        }
                    } else {
                    	// BA PLAYLIST NOT LOADED
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                        // still LOADING when the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast); // Notify the UI
                    }
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {  // Initiate the Expanding of the current playlist
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expanding = getPlaylist();
                Playlist expanded = null;
                if (expanding != null) {
                    final String playlist_id = expanding.id;
                    // Each id must name a string-array resource. getStringArray throws for an id
                    // that does not, including the default 0.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename is null, not "", so it passes this test. savePlaylist
                    // then reports ERROR_SAVING.
                    boolean save_later = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	
                    // A CANCEL that arrived before this intent was dequeued stops it here, before
                    // an expander is built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expanding.id);
                        return;
                    } else if (expanding != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(expanding.id, expanding.title);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(files_res_id);
                                final String[] titles = resources.getStringArray(titles_res_id);
                                final String[] descriptions = resources.getStringArray(descriptions_res_id);
                                final String[] track_types = resources.getStringArray(track_types_res_id);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps it.
                                playlistExpander.description = expanding.description;
                            	playlistExpander.image = expanding.image;
                            	playlistExpander.author = expanding.author;
                            	playlistExpander.category = expanding.category;
                                expanded = playlistExpander.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // Tested before the result, so an expander cancelled by CANCEL or onDestroy
                    // reports CANCELLED_EXPANDING even when expand returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    } else if (expanded != null) {
                        // Set before the broadcast so receivers that call getStatus already see
                        // EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            // BA PLAYLIST EXPANDED
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(expanded);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            sendBroadcast(broadcast); // Notify the UI
                        }
                        if (save_later) {
                            // Runs on this worker thread after the EXPANDED broadcast. Status then
                            // moves to SAVING and then to SAVED or ERROR_SAVING.
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null); // there is no current playlist
                }
            } else if (ACTION_SAVE.equals(action)) { // Save the current playlist to a file
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing current playlist or filename is reported by savePlaylist as
                // ERROR_SAVING.
                savePlaylist(getPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                ;    // onStartCommand() handles all the work needed
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Load the supplied Playlist file
        // If successful, return the Playlist
    	// Status when returning is FRESH after a successful load, NOT_FOUND or ERROR_LOADING if it fails, or STALE if maxAgeMillisecs exceeded
        Playlist fromFile = null;
		playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // Holds a status set by a catch block. UNKNOWN means nothing was thrown and the status
            // set in the try stands.
            PlaylistStatus saveStatus = PlaylistStatus.UNKNOWN;
            try {
                // Read before load() so the time spent loading is not counted in the file's age.
                final long timeNow = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    ; // leave fromFile null if file load failed or task is cancelled
                } else {
                    // For example, a timestamp 90000000 ms before timeNow gives 90000000, which is
                    // over the one-day default, so the result is STALE.
                    final long timeLoaded = timeNow - playlistLoader.timestamp;
                    // A negative age, from a timestamp later than timeNow, falls to STALE unless
                    // the age check is off.
                    if (maxAgeMillisecs <= 0 || (0 <= timeLoaded && timeLoaded <= maxAgeMillisecs)) {
                        fromFile = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else { // timeLoaded is > max timeLoaded allowed for the file, or timeLoaded is negative
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                saveStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
            	e.printStackTrace();
                saveStatus = PlaylistStatus.ERROR_LOADING;
            }
            if (saveStatus != PlaylistStatus.UNKNOWN) {
                setStatus(saveStatus);
            }
        }
        return fromFile;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader so onDestroy can tell, through the SAVING status, not to
            // cancel it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
				try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // BA PLAYLIST SAVED
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast); // Notify the UI
                    return;
                } catch (IOException e) {
                	e.printStackTrace();
                }
            }
            // Fall through to here only if there was an error
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

}
