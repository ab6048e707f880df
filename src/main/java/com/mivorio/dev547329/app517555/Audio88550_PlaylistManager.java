/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action in onHandleIntent. Each step records a PlaylistStatus in the
 * volatile status field and in a private SharedPreferences file under the key STATUS, so the
 * static isLoading, isExpanding and isSaving checks can read progress from any ContextWrapper.
 * Results are sent as broadcasts (loaded, not loaded, expanded, saved, error) that carry the file
 * name, playlist id or status name as extras. The playlist lives in the static currentPlaylist: a
 * successful load or expand replaces it, and expand and save read it as their input, so a load or
 * setPlaylist must come first. A CANCEL action is handled in onStartCommand on the main thread and
 * flags whichever loader or expander is current.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio88550_PlaylistManager extends IntentService
{
    /**
     * Last status set by this instance, kept in step with the persisted value by setStatus;
     * broadcastError and the not-loaded broadcast report its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by a CANCEL action and read by the load and expand handlers; nothing resets it, so it
     * stays true for the rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The current loader or saver and expander are kept in fields so that onStartCommand and
     * onDestroy, which run on the main thread, can cancel work running on the worker thread;
     * volatile makes each new reference visible across those threads.
     */
    private volatile PlaylistLoader fileHandler;
    private volatile PlaylistExpander expander;

    /**
     * Static, so it outlives the service instance and is shared with the rest of the package
     * through getPlaylist and setPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio88550_PlaylistManager()
    {
        super("Audio88550_PlaylistManager");
    }

    static Playlist getPlaylist()
    {
        return currentPlaylist;
    }

    static void setPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING also counts as loading, so this is true in both the LOADING and EXPANDING states.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true while EXPANDING, because an expand can be followed by a save in the same job.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the persisted value rather than the instance field, so callers can check progress
     * without the service instance; it gives UNKNOWN when no status has been written yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = context.getSharedPreferences("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains("STATUS"))
        {
            String status = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // setStatus only ever stores an enum name, so valueOf turns it back into the same
            // constant.
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * Updates the field and persists the name with commit, which writes synchronously, so a
     * getStatus call made right afterwards sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPref != null)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The error broadcast always carries the current status name; the file name and playlist id
     * extras are added only when non-null, so receivers must treat them as optional.
     */
    private void broadcastError(String sourceUrl, String playlistId)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS", status.name());
        if (sourceUrl != null)
        {
            errorIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", sourceUrl);
        }
        if (playlistId != null)
        {
            errorIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(errorIntent);
    }

    /**
     * Returns null when the load is cancelled or aborted, the saved copy is stale, the file is
     * missing or reading fails. On cancel the status is left unchanged; an abort gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(String sourceUrl, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        fileHandler = new PlaylistLoader();
        if (fileHandler != null)
        {
            try
            {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the saved copy's age.
                long now = System.currentTimeMillis();

                fileHandler.load(this, sourceUrl);
                // A failed load records ERROR_LOADING here, and the check below then skips
                // building a playlist.
                if (fileHandler.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);

                if (!fileHandler.isCancelled() && !fileHandler.hasFailed())
                {
                    // a positive max age rejects saved playlists that are too old or dated in the future
                    long savedAgeMs = now - fileHandler.timestamp;
                    // With the default max age of 86,400,000 ms, a copy saved 3 hours ago has an
                    // age of 10,800,000 and is FRESH, while one saved 25 hours ago (90,000,000) or
                    // timestamped ahead of now (negative age) is STALE; a max age of 0 or less
                    // accepts any age.
                    if (maxAgeMillisecs <= 0 || (savedAgeMs >= 0 && savedAgeMs <= maxAgeMillisecs))
                    {
                        playlist = fileHandler.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file is kept apart from read errors, so the not-loaded broadcast can
                // report NOT_FOUND instead of ERROR_LOADING.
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

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
     * otherwise it writes through a new PlaylistLoader built from the playlist and broadcasts
     * PLAYLIST_SAVED with the file name when the write succeeds.
     */
    private void savePlaylist(Playlist playlist, String sourceUrl)
    {
        if (playlist == null || sourceUrl == null || "".equals(sourceUrl))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(sourceUrl, null);
        }
        else
        {
            // SAVING is set before the saver is created; onDestroy leaves the loader alone while
            // the status is SAVING, so a write that is under way is not cancelled.
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileHandler makes the saver the object that a CANCEL or onDestroy acts on.
            fileHandler = new PlaylistLoader(playlist);
            if (fileHandler != null)
            {
                try
                {
                    fileHandler.save(this, sourceUrl);
                    setStatus(PlaylistStatus.SAVED);

                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", sourceUrl);
                    sendBroadcast(savedIntent);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(sourceUrl, null);
                }
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        // Unless a save is running, a loader that is still running or pending is asked to stop by
        // setting its cancel mode, and a running or pending expander is cancelled.
        if (status != PlaylistStatus.SAVING)
        {
            if (fileHandler != null)
            {
                if (fileHandler.isRunning() || fileHandler.isPending())
                {
                    fileHandler.cancelMode = PlaylistLoader.CancelMode.CANCEL;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued, so a CANCEL can reach
     * the job that is running now instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager.action.CANCEL".equals(action))
            {
                // The flag covers a job that has not yet created its loader or expander, and the
                // calls below cover one that is already running.
                cancelled = true;
                if (fileHandler != null)
                {
                    fileHandler.cancelMode = PlaylistLoader.CancelMode.CANCEL;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // The CANCEL intent is still passed to super below and so is queued as well;
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                String sourceUrl = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
                // The default max age is 24*60*60*1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
                if (sourceUrl == null || "".equals(sourceUrl))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(sourceUrl, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(sourceUrl, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a job cancelled after
                    // loadPlaylist returned a playlist still ends as CANCELLED_LOADING, and
                    // currentPlaylist is not replaced.
                    if (cancelled ||
                        (fileHandler != null && fileHandler.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                        )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(sourceUrl, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast is sent, so a
                            // receiver that calls getPlaylist sees the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", sourceUrl);
                            sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        // Reached when loading was not cancelled but gave no playlist; the status
                        // extra tells receivers why, for example STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", sourceUrl);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if ("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager.action.EXPAND".equals(action))
            {
                // Expands currentPlaylist using four string-array resources whose ids come from the
                // extras.
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The input is whatever currentPlaylist holds now; when it is null, no extras are
                // read and the job ends with ERROR_EXPANDING and an error broadcast with no id.
                Playlist fullPlaylist = currentPlaylist;
                String playlistId = null;
                boolean saveAfterExpanding = false;
                String sourceUrl = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;

                if (fullPlaylist != null)
                {
                    playlistId = fullPlaylist.id;
                    filesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    sourceUrl = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
                    // A save needs the flag extra and a name that is not the empty string; a
                    // missing name (null) passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(sourceUrl) && intent.getBooleanExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before expansion starts ends the job at once with
                    // CANCELLED_EXPANDING and the playlist id.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fullPlaylist.id);
                        return;
                    }
                    else if (fullPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander is stored in the field before it runs, so a CANCEL on
                            // the main thread can reach it; it copies the current playlist's id,
                            // title, category and link.
                            expander = new PlaylistExpander(fullPlaylist.id, fullPlaylist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.category = fullPlaylist.category;
                                expander.link = fullPlaylist.link;
                                expander.title = fullPlaylist.title;
                                // expand receives the four arrays, and build turns the result into
                                // the new playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // The outcome is decided in this order: no input gives ERROR_EXPANDING, a
                // cancelled expander gives CANCELLED_EXPANDING, a built playlist gives EXPANDED,
                // and anything else gives ERROR_EXPANDING.
                if (fullPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                else if (playlist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, as
                        // it does after a load.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(expandedIntent);
                    }

                    if (saveAfterExpanding)
                    {
                        // The save runs in the same job, so the status goes from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        savePlaylist(playlist, sourceUrl);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // SAVE writes whatever currentPlaylist holds; when it is null, savePlaylist
                // reports ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                String sourceUrl = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, sourceUrl);
            }
            else if ("com.mivorio.dev547329.app517555.Audio88550.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancellation is handled in onStartCommand
            }
        }
    }
}
