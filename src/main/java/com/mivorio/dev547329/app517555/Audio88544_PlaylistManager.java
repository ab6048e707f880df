/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through broadcasts in the default category. Every step
 * records a PlaylistStatus both in a volatile field and in a private shared preferences file, so
 * the static isLoading, isSaving and isExpanding checks can read progress from any ContextWrapper.
 * A loaded or expanded playlist is kept in a static field that other code reads and replaces
 * through the static accessors, and EXPAND and SAVE work on whatever that field holds. A CANCEL
 * intent is caught in onStartCommand on the main thread and flags the loader and expander in use.
 */
package com.mivorio.dev547329.app517555;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio88544_PlaylistManager extends IntentService {
    
    // Shared preferences file
    private static final String PREFS_NAME = "com.mivorio.dev547329.app517555.Audio88544.PlaylistManager";
    
    // Preferences
    private static final String PREF_STATUS = "STATUS";
    
    // Actions
    private static final String ACTION_LOAD = "com.mivorio.dev547329.app517555.Audio88544.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev547329.app517555.Audio88544.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.mivorio.dev547329.app517555.Audio88544.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev547329.app517555.Audio88544.PlaylistManager.action.CANCEL";
    
    // Broadcast events
    private static final String EVENT_PLAYLIST_LOADED = "com.mivorio.dev547329.app517555.Audio88544.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String EVENT_PLAYLIST_NOT_LOADED = "com.mivorio.dev547329.app517555.Audio88544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String EVENT_PLAYLIST_SAVED = "com.mivorio.dev547329.app517555.Audio88544.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String EVENT_PLAYLIST_EXPANDED = "com.mivorio.dev547329.app517555.Audio88544.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String EVENT_ERROR = "com.mivorio.dev547329.app517555.Audio88544.PlaylistManager.broadcast.ERROR";
    
    // Extras
    private static final String EXTRA_STATUS = "com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Read as a long; when absent, LOAD uses one day (24*60*60*1000 = 86,400,000 ms), and a value
     * of zero or less turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Written on the worker thread, which creates a new one for each load or save, and read on the
     * main thread by onStartCommand and onDestroy to set its cancel mode; volatile so the main
     * thread sees the latest instance.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Set only by a CANCEL intent and not cleared in this class, so it stays set for the rest of
     * this service instance and later LOAD and EXPAND requests handled by that instance take their
     * cancelled branches.
     */
    private volatile boolean cancelled;

    /**
     * Static so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty; written by LOAD, EXPAND and setCurrentPlaylist, read by EXPAND, SAVE and
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /**
     * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast send its
     * name, so callers must set the status before those sends.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio88544_PlaylistManager() {
        // The name passed to IntentService is used for its worker thread.
        super("Audio88544_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * Load a playlist.
     * @param filename The name of the file to load.
     * @param maxAgeMillis Maximum age (in milliseconds) to allow for the playlist
     *         to be considered fresh.
     * @return Returns the playlist, or null if an error occurs, or the playlist was not
     *     loaded for some reason, e.g. it was too old. In the latter case, look
     *     at the status of the playlist manager.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        // Replacing the field means a CANCEL or onDestroy arriving during this call flags this
        // load rather than an earlier one.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before the file is read, so the age is measured from the start
                // of the load.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A failed load sets ERROR_LOADING and skips the branch below, so null is
                // returned.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                // On cancel this sets no status and returns null, leaving whatever status the
                // caller set.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Ignore the file if it is older than the allowed maximum age
                    long age = now - loader.timestamp;
                    // Zero or less accepts any file; otherwise the age must lie between 0 and
                    // maxAgeMillis, and a timestamp in the future gives a negative age and counts
                    // as stale. Example: with the default 86,400,000 and a file stamped 90,000,000
                    // ms ago, the age exceeds the limit, status becomes STALE and null is
                    // returned.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // Playlist file is stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file sets NOT_FOUND and returns null; onHandleIntent then sends
                // NOT_LOADED carrying that status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other read error is logged and reported as ERROR_LOADING with a null result.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Get the status of the playlist manager.
     * @param wrapper The wrapper from which to read the status.
     * @return Returns the status of the playlist manager, or UNKNOWN if none found.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // The contains check returns UNKNOWN when nothing has been stored yet.
        if ((settings != null) && settings.contains(PREF_STATUS)) {
            String s = settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(s);
        }
        return status; 
    }

    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
 
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts ERROR
        // with the filename when there is one and no playlist id.
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            // Problem with no playlist to save, or no filename to save to
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The playlist is wrapped in a loader, which does the writing; the same field that
            // loads use now holds it, which is why onDestroy checks for SAVING before flagging it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                // Problem with no loader
                return;
            }
            
            try {
                loader.save(this, filename);
                // SAVED is set only once save returns without an IOException, and before the SAVED
                // broadcast so receivers reading the status see it.
                setStatus(PlaylistStatus.SAVED);
                
                // Send broadcast to the app that
                // the playlist was successfully saved
                Intent b = new Intent();
                b.setAction(EVENT_PLAYLIST_SAVED);
                b.addCategory(Intent.CATEGORY_DEFAULT);
                b.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(b);
            } catch (IOException e) {
                e.printStackTrace();
                // A write error is logged, recorded as ERROR_SAVING and broadcast as ERROR with
                // the filename.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    
    /**
     * Updates the field first, then persists the name with commit, which writes synchronously on
     * the calling thread, so getStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        // Save status
        this.status = status;
        
        // Persist the status in the preferences
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Sends ERROR carrying the current status name, which tells the receiver which step failed,
     * plus the filename and playlist id only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent b = new Intent();
        b.setAction(EVENT_ERROR);
        b.addCategory(Intent.CATEGORY_DEFAULT);
        b.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            b.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(b);
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        // EXPANDING counts here and in isSaving, so during an expansion both isLoading and
        // isSaving return true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // Abort any in-progress loads or expansions
        if (status != PlaylistStatus.SAVING) {
            // While a save is under way the loader is not flagged for cancel, because the same
            // field then holds the saver.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }
        
        if (expander != null) {
            // The expander is cancelled whatever the status is.
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Handle a load, expand or save intent.
     * @param intent Intent with action LOAD, EXPAND, SAVE or CANCEL.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent b = null;
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted before any work, so isLoading reports true while the file is
            // read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long   millis   = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // A missing or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, millis);
                    // Any of the three cancel indicators turns the result into CANCELLED_LOADING,
                    // even when loadPlaylist returned a playlist because the cancel came after it
                    // finished.
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        // Cancelled loading.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                b = new Intent();
                                b.setAction(EVENT_PLAYLIST_LOADED);
                                b.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // The static playlist is replaced before the broadcast, so a
                                // receiver reacting to LOADED reads the new one through
                                // getCurrentPlaylist; the status stays FRESH as loadPlaylist set
                                // it.
                                currentPlaylist = playlist;
                                
                                b.putExtra(EXTRA_FILENAME, filename);
                                sendBroadcast(b);
                            }
                        } else {
                            // Unable to load requested playlist filename.
                            b = new Intent();
                            b.setAction(EVENT_PLAYLIST_NOT_LOADED);
                            b.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                            // ERROR_LOADING, so the receiver can tell why nothing was loaded.
                            b.putExtra(EXTRA_STATUS,  status.name());
                            b.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(b);
                        }
                    }
                } else {
                    // Don't know file name to load.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                // Get current playlist so we can expand it
                final Playlist playlist = currentPlaylist;
                String id = null;
                if (playlist != null) {
                    id = playlist.id;
                    
                    // Each id defaults to 0 when its extra is absent; Resources.getStringArray
                    // throws Resources.NotFoundException for 0 or any id with no matching string
                    // array.
                    final int    filesId   = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int    titlesId  = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int    descId    = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int    trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename  = intent.getStringExtra(EXTRA_FILENAME);
                    // Needs the flag set and a filename other than the empty string; a missing
                    // filename passes this test and is then turned down by savePlaylist with
                    // ERROR_SAVING.
                    final boolean mustSave = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    
                    Playlist expandedPlaylist = null;
                    String[] files  = null;
                    String[] titles = null;
                    String[] desc   = null;
                    String[] trackTypes = null;
                    
                    // A cancel that arrived before expansion starts ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            // A new expander per request, seeded with the source playlist's id and
                            // title; the metadata fields are copied onto it before expand so the
                            // built playlist keeps them.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                files  = r.getStringArray(filesId);
                                titles = r.getStringArray(titlesId);
                                desc   = r.getStringArray(descId);
                                trackTypes = r.getStringArray(trackTypesId);

                                expander.description = playlist.description;
                                expander.copyright   = playlist.copyright;
                                expander.author      = playlist.author;
                                expander.image       = playlist.image;
                                expandedPlaylist = expander.expand(files, titles, desc, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during expansion discards any built playlist, so the current
                    // playlist is left unchanged.
                    if ((expander != null) && expander.isCancelled()) {
                        // Cancelled expanding
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                b = new Intent();
                                b.setAction(EVENT_PLAYLIST_EXPANDED);
                                b.addCategory(Intent.CATEGORY_DEFAULT);
                                
                                // Replaced before the broadcast, so receivers of EXPANDED read the
                                // new playlist.
                                currentPlaylist = expandedPlaylist;
                                
                                b.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                sendBroadcast(b);
                            }
                            // The save runs after the EXPANDED broadcast on this same worker
                            // thread, and its own SAVED or ERROR broadcast follows.
                            if (mustSave) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            // Some problem in expanding the playlist
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, id);
                        }
                    }
                } else {
                    // No playlist that we can expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null current playlist or
                // missing filename then turns it into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread as each intent arrives, before super queues it for onHandleIntent,
     * which is what lets CANCEL reach work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When we're supposed to cancel, set the cancel flag
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Flags the service so onHandleIntent can detect the cancel between steps.
                cancelled = true;
                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then flags any pending or running loader and
                // expander again.
                stopSelf();
            }
        }
        
        // Let the base class handle it too
        return super.onStartCommand(intent, flags, startId);
    }
}
