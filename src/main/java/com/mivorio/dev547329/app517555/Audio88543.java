/*
 * Shows one audio playlist in a RecyclerView above a controls bar (play, pause, previous, next,
 * shuffle, repeat, seek bar, times, title) and drives playback by sending start-service intents
 * with the actions that the bound AudioService supplies. The playlist is either built at once from
 * resource arrays, or, when it needs expanding, loaded from a saved JSON file or expanded by
 * Audio88543_PlaylistManager, which answers through broadcasts that swap the new list in. onStart
 * binds AudioService and AudioCacheService and registers the receivers, and onStop saves, unbinds
 * and unregisters them again. Shuffle and repeat modes are kept in private preferences and pushed
 * to both the local playlist and the service's playlist. Context-menu entries encode the action as
 * the group id and the track index as the item id, and run the track-info dialogs, sound setting
 * behind permission steps, sharing, and cache fetch or delete.
 */
package com.mivorio.dev547329.app517555;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio playlist activity.
 */
public class Audio88543 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    private static boolean initialized = true;

    /**
     * Helper class to get parent information
     */
    private static MivorioActivity.ParentChecker parentNavigationHelper = new MivorioActivity.ParentChecker();

    // true while the track info dialog is showing.
    boolean showingTrackInfo;

    /**
     * Texts for the track info dialog (id 2). setStreamTrackInfo or the tag listener in
     * onPrepareDialog fills them, and they are saved and restored through the instance state. A
     * null or empty value hides that section's heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Track item whose info is being retrieved
    AudioItem pendingTrackItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog (id 3) is cancelled and in
     * onDestroy; null means no fetch is running.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A set-sound request kept across the permission steps: 1 ringtone, 2 notification, 3 alarm
     * (the context-menu group), -1 when none. It is paired with pendingTrackIndex, and both go
     * back to -1 once the request finishes or is declined.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * The URL of the last stream whose metadata fetch reported an error; isNewHtml skips a fetch
     * for it. It is volatile, so a write made on another thread is seen by reads on the main
     * thread.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.needsExpand says the list must come through the playlist manager; then
     * onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only after a start without saved state. Whichever of onServiceConnected or
     * refreshTrackList first sees both a playlist and the service clears it.
     */
    private boolean needsAutoPlay;

    private boolean configChanging;

    private int displayRotation = -1;   // initially unknown

    // Attached views.
    protected RecyclerView recyclerView;
    /**
     * Read by savePlaybackState for the first fully visible row, and used by refreshTrackList to
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Views inside controls bar
    private ImageButton playButton;
    /**
     * Play and pause share one spot in the controls; updatePlayPauseButtons shows one of them and
     * hides the other.
     */
    private ImageButton pauseButton;

    /**
     * Set only while the built options menu contains the refresh item. When it is null,
     * updateRefreshAction defers the spinner through progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list shown here. It is null until it is built or loaded, and it is replaced by the
     * service's own object when the two match in onServiceConnected.
     */
    private Playlist playlist;

    private PlayerType playerType = PlayerType.STREAM;

    // Service connections
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is issued, so that onStart and playTrack do not bind a second
     * time before the connection arrives. onStop unbinds when either flag is set.
     */
    private boolean bindRequested = false;
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Unwrapped from ServiceBinder before anything else, because updateSeekBar and the
            // playlist logic below both read audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // updateSeekBar enables the bar and the play/pause state only when the service already
            // plays this playlist.
            updateSeekBar();  // this will also update the playlist.

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }

            if (playlist != null && audioService != null) {
                // Get playlist from service. If none, pass our playlist.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service list that matches ours is adopted as the same object, so
                // index and state are shared. A non-matching one is left alone, so whatever else
                // plays keeps playing. An empty or missing list receives ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        // The adapter still holds the old object, so it is given the shared one so
                        // that row states follow the service.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An initial autoplay has to wait until the service is bound. It starts only if
                // the service is stopped or paused on a different playlist.
                if (needsAutoPlay) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    // Cleared whether or not playback started, so a later reconnection does not
                    // autoplay again.
                    needsAutoPlay = false;
                }
            }

            // The icons come from the saved preferences, not from either playlist.
            refreshModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
     * it from being registered twice.
     */
    private AudioServiceReceiver audioReceiver;

    // Broadcast receiver for SetRingtone service.
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev547329.app517555.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    /**
     * Registered in onStart for the set-ringtone service's result actions and released in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receives the load, expand, save and error broadcasts of the playlist manager between onStart
     * and onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Bound alongside the audio service in onStart. When it is null, the context-menu fetch and
     * delete groups start AudioCacheService with intents instead of calling it.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Hands the service this activity's cache file name as soon as it connects.
            cacheService.requestCache("Audio88543_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The cache is dropped together with its connection.
            cache = null;
        }
    };
    private AudioCache cache;
    /**
     * Cancelled with interruption in onStop, and its doInBackground checks isCancelled between
     * items.
     */
    private CacheSyncTask cacheTask;

    /**
     * These flags gate both the entries added in onTrackContextMenu and their handling in
     * onContextItemSelected (groups 1 to 4).
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether share stays as an always-shown action or is removed.
     */
    private boolean shareVisible = true;

    /**
     * Inflated when dialog 2 is created. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;
    /**
     * The scroll offset of the info dialog's scroll view. It is saved in onSaveInstanceState,
     * applied after the description is set, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;

    /**
     * The last text passed to setTrackTitleText, even if no view existed. It is saved and
     * restored, and it is compared with the no_track string when deciding whether to blank the
     * title.
     */
    private String statusText;
    /**
     * -1 means not set yet; onCreate replaces it with the default accent, whose name the share
     * texts use as a fallback.
     */
    int themeColor = -1;
    /**
     * The toolbar swatch, also painted on the controls bar background.
     */
    private int toolbarColor;

    /**
     * Keeps the refresh item in the options menu; it is true only for an expandable playlist and
     * survives recreation.
     */
    private boolean refreshNeeded;
    /**
     * Set when the refresh spinner should show before the menu item exists; onCreateOptionsMenu
     * applies it once the item is created.
     */
    private boolean progressWhenReady;

    /**
     * One Toast is reused, so each mode change replaces the previous text instead of creating
     * another toast.
     */
    private Toast toast = null;
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Blinking time
    private boolean blinkVisible = false;
    /**
     * Each tick swaps the current-time view between visible and invisible; blinkVisible holds the
     * state the next tick applies.
     */
    private RepeatingTimer blinkHelper = new RepeatingTimer(new Runnable() {

        @Override
        public final void run() {
            // Toggle the current time between visible and invisible.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so it posts onto the main thread's looper. The info flow uses it
     * to change dialogs from fetch callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Does nothing until currentTimeView has been looked up by setCurrentTimeText. The view is
     * made visible so that each blink starts from the shown state.
     */
    private void startBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.start();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stops the ticks but leaves the view in whichever visibility the last tick set.
     */
    private void stopBlink() {
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
    }

    /**
     * Both lookups are cached and set back to null in onStop, so the next use finds the views
     * again.
     */
    private TextView titleView;
    private SeekBar seekBar;

    // For managing time display
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Reads the service position once a second. It re-posts itself only while isPlaying is true,
     * so pausing or stopping ends the loop, and a position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item. For example, title "Song", album "A" and year "2001"
     * give "Song (A, 2001)", and a title with only artist "B" gives "Song (B)". A stream then
     * appends a space and its URL. An empty title falls back to the URL alone, and a null item
     * gives an empty name. The name is then placed into the listening_to format string.
     */
    private String describeItem(AudioItem item) {
        // Build info string with title artist album, etc.
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else {
                        if (hasArtist) {
                            title += artist;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                // Streams always append their URL after the parenthesised details, separated by a
                // single space.
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                trackName = title;
            }
            else {
                // Without a title, only the URL names the track, and an empty URL leaves the name
                // empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    trackName = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackName);
    }

    // Fills the track info fields for a stream from its metadata.
    private void setStreamTrackInfo(AudioItem item, StreamInfo metadata) {
        String shoutcastInfo;
        // The comparison with StreamInfo.empty() is by reference. Otherwise the title gets a blank
        // line and the current song, and the status text lists online or offline (status non-zero
        // means online), listeners, peak, maximum and bitrate, one per line.
        if (metadata != null && metadata != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = metadata.songTitle().length() > 0
                    ? item.title + separator + separator + metadata.songTitle() : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            metadata.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            metadata.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            metadata.bitrate)).toString();
        }
        else {
            // Without metadata only the item title and description are shown, and the status
            // section hides because its text is empty.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Streams carry no tag data here, so artist, album and year are cleared and their sections
        // hide.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * This can be reached from a metadata callback, so the dialog work is posted to the
     * main-thread handler. The task state is cleared at once, so onSaveInstanceState no longer
     * records a pending request.
     */
    void showStreamTrackInfo(final AudioItem item, final StreamInfo metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) creates it again and runs onPrepareDialog, which starts a new
                    // fetch.
                    removeDialog(3);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.url);
                }
            });
        }
    }

    // Steps of the track-info flow that the companion classes Audio88543StreamInfoCallback to
    // Audio88543TrackInfoErrorRunnable take around filling the fields.
    void clearTrackInfoTask() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    void resetTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    // Background task that syncs the cache state with the playlist and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute(), because doInBackground reads it without a null check.
         */
        Audio88543 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean didChange = false;

            // Without both a playlist and a bound cache service nothing is checked, and the result
            // is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // fetchAllowed controls whether cached files still count as present; queueAllowed
                // controls whether queued items may start downloading.
                boolean fetchAllowed = ConnectionPolicy.isStorageAvailable();
                boolean queueAllowed = ConnectionPolicy.canDownload();

                if (activity.audioService != null) {
                    // Player states are only trusted for items of the service's own playlist.
                    boolean isServicePlaylist =
                            activity.playlist.matches(activity.audioService.getPlaylist());

                    // The current item. If the service plays another playlist, don't match any.
                    AudioItem currentItem = (isServicePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty());

                    int count = activity.playlist.size();
                    // isCancelled is checked before each item, so cancel(true) in onStop ends the
                    // walk between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.url;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // A downloaded entry whose file is gone, or that is checked while
                            // storage is unavailable, is marked not downloaded. For example, with
                            // fetchAllowed false every downloaded entry is reset.
                            if (activity.cacheService.isInCache(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                if (cacheItem.downloaded) {
                                    // If file has been cleaned up (file missing) or cache not used.
                                    boolean hasCache = fetchAllowed &&
                                            activity.isFileCached(filePath);
                                    if (!hasCache) {
                                        activity.cacheService.setDownloaded(filePath, false);
                                        didChange = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A queued item resumes downloading only while downloads are
                                // allowed and the item is cacheable and not live. The call is the
                                // same one context-menu group 12 uses to fetch without playing.
                                if (queueAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLive()) {
                                        activity.cacheService.download(
                                                item.url, false, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING status left on an item the service is
                                    // not playing is reset to STOPPED.
                                    if (!isServicePlaylist || !isCurrentItem) {
                                        activity.cacheService.setStatus(filePath,
                                                CacheItem.CacheState.STOPPED);
                                        didChange = true;
                                    }
                                }
                            }

                            // If playing the item, fix the status.
                            if (isServicePlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(filePath,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(filePath,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    didChange = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(filePath,
                                            CacheItem.CacheState.PAUSED);
                                    didChange = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // No audio service.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String filePath = item.url;
                            if (activity.cacheService.isInCache(filePath)) {
                                CacheItem cacheItem = activity.cacheService.getItem(filePath);
                                if (cacheItem.downloaded) {
                                    // If file has been cleaned up (file missing) or cache not used.
                                    boolean hasCache = fetchAllowed &&
                                            activity.isFileCached(filePath);
                                    if (!hasCache) {
                                        activity.cacheService.setDownloaded(filePath, false);
                                        didChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
            }
            return new Boolean(didChange);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread. All rows are redrawn only when something changed and the
            // task was not cancelled.
            Boolean didChange = (Boolean) result;
            if (!isCancelled() && didChange && activity.recyclerView != null) {
                // Refresh icons.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False for a null or empty path or an unbound cache service; otherwise it checks that the
     * service's local path for the URL exists on disk.
     */
    private boolean isFileCached(String filePath) {
        return cacheService != null && filePath != null && filePath.length() > 0
                && new File(cacheService.getFilePath(filePath)).exists();
    }

    /**
     * Gates the receiver updates, the service-driven previous and next, seeking and the pause
     * button state: true only when the service's list matches ours.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Before Android M the permission is granted at install; from M on it depends on
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, so a missing
     * telephony service counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasPhoneService = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneService = false;
        }
        return hasPhoneService;
    }

    // External interface ///////////////////////////////////////////////////////

    @Override
    public final void onTrackSelected(int index) {
        // A negative index, such as RecyclerView's -1 NO_POSITION, is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        // Each entry's item id is the track index and its group id the action, which
        // onContextItemSelected reads back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        // An invalid index adds nothing, and a null item gets the generic header and no info
        // entry, although the sound and share entries are still added.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with a phone type.
            if (ringtoneAllowed && hasPhoneService()) {
                // Phone device
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // Events /////////////////////////////////////////////////////////////////

    private static String getEventName() {
        // Lower-casing "Audio" gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Get the title of the activity for use with analytics
     * @return The activity name
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio88543_activity_title);
    }

    /**
     * Get the type of the activity for use with analytics
     * @return The activity type
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Configuration changes //////////////////////////////////////////////////

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio88543_activity_title);

        // -1 is View.NO_ID, so the inflated controls keep the id from their own layout, which
        // onToolbarSwatchReady then looks up as R.id.music_controls.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout, so every lookup is null-checked before a
        // listener is attached.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler must exist in the layout, because it is used here without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppColors.defaultAccent(this);
        }

        // True when the info dialog was open or an info request was pending at save time; the
        // loader below then uses a maximum age of 0 instead of 86400000 ms (one day).
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text goes straight back into the title view.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            // The options menu is rebuilt after recreation, so the refresh state and any deferred
            // spinner must survive in the bundle.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Autoplay only on a fresh start.
        needsAutoPlay = savedInstanceState == null;

        // If the manager is not already busy, an expandable list is loaded from the saved file,
        // and any other list is built here from resource arrays and shown at once. If the manager
        // is busy, its broadcast delivers the list later.
        if (!Audio88543_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.needsExpand(this, R.array.Audio88543_track_types,
                    R.array.Audio88543_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // For example, a fresh start asks for a file at most 86400000 ms old, while a
                // recreation with the info dialog open passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio88543/playlist_517555_547329_88543";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio88543_track_files,
                        R.array.Audio88543_track_titles,
                        R.array.Audio88543_track_descriptions,
                        R.array.Audio88543_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getSavedShuffleMode();
                resourceBuilder.repeatMode = getSavedRepeatMode();
                resourceBuilder.className = getClass().getName();
                // Built synchronously from the resource arrays with the saved shuffle and repeat
                // modes, then shown by refreshTrackList.
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        else {
            // On a fresh start with the manager busy, the expandable state is recomputed; after
            // recreation it was already restored from the bundle.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.needsExpand(this,
                        R.array.Audio88543_track_types, R.array.Audio88543_track_files);
            }
            // Shows the spinner while an expansion runs; it is deferred if the menu item does not
            // exist yet.
            if (Audio88543_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The volume keys adjust stream type 3 while this activity is in front.
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 2 is the track info dialog and id 3 the progress dialog shown while info is fetched.
        // Both are managed dialogs, so onPrepareDialog runs before each show.
        switch (id) {
            case 2:
                // Inflated without a parent and kept in a field, so that onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or by cancel clears the flag, so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancels only a running fetch. The dialog is removed so that the next
                        // request builds a fresh one, whose onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Views are filled only while the dialog is meant to be showing, for example after a
            // restore with showingTrackInfo true.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The same show-or-hide pattern follows for album, year, stream status and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so that the scroll runs after the new text has been laid out; a
                        // ScrollView clamps scrollTo to its current content height.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Captured in a final local so that the callbacks see this request even if the field
            // changes later.
            final AudioItem requested = pendingTrackItem;
            if (requested != null) {
                // A live source asks StreamInfoTask for stream metadata, unless its URL is the one
                // that failed last. For example, after a failed fetch for URL X, asking for X
                // again shows dialog 2 at once with only the title and description.
                if (requested.source.isLive()) {
                    if (isNewHtml(requested.url)) {
                        pendingTrackItem = requested;
                        StreamInfoTask shoutcastTask = new StreamInfoTask(new ItemCallback.Listener() {

                            @Override
                            public void onResult(StreamInfo metadata) {
                                showStreamTrackInfo(requested, metadata);
                            }

                            @Override
                            public void onError(String url, int code) {
                                // Records the failing URL so that the next request for it skips
                                // the network fetch.
                                lastBadHtml = url;
                            }
                        });
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{requested.url});
                        return;
                    }
                    showStreamTrackInfo(requested, StreamInfo.empty());
                    return;
                }
                pendingTrackItem = requested;
                // Shared by the asset and URL tag readers. A null result leaves all tags null, and
                // an empty tag title falls back to the playlist title.
                TrackInfoListener tagListener = new TrackInfoListener() {

                    @Override
                    public void onTrackInfo(TrackInfo trackInfo) {
                        String title = trackInfo != null ? trackInfo.title : null;
                        String album = trackInfo != null ? trackInfo.album : null;
                        String artist = trackInfo != null ? trackInfo.artist : null;
                        String year = trackInfo != null ? trackInfo.year : null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : requested.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = requested.description;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        // The progress dialog is removed before the info dialog is shown, and the
                        // scroll starts at the top for the new content.
                        removeDialog(3);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Assets are opened through an AssetFileDescriptor. If the file cannot be opened,
                // the request is dropped and the progress dialog removed.
                if (requested.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = requested.url;
                        String folder = playlist != null ? playlist.folder : null;
                        // With folder "music" and URL "a.mp3" the asset path is "music/a.mp3". A
                        // null or empty folder, as before a restored list has loaded again, uses
                        // the URL alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            // Posted, so the removal runs after the show that is preparing this
                            // very dialog has finished.
                            handler.post(new Runnable() {

                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other non-live items read their tags from the URL in the background.
                LocalTrackInfoTask urlTask = new LocalTrackInfoTask(tagListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{requested.url});
                return;
            }
            // Without a pending item, as after a restore with nothing in flight, the progress
            // dialog is closed right after it appears.
            if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);  // no share
        }
        if (refreshNeeded) {
            // The menu item is captured here, so a spinner deferred through progressWhenReady can
            // be attached now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigationHelper.checkParent(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Decide whether to collect a color or not.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handle custom color when swatch is ready.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        // -1 means no swatch, so the controls background keeps its color, while the text and icon
        // colors are reapplied either way.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    // Audio controls /////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Play, pause and stop need the bound service, and do nothing without it.
        if (view == null) {
            return;
        }
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands our list to the service before starting it at the list's current
                // index, or at index 0 without a list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                playIntent.putExtra("com.mivorio.dev547329.app517555.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.mivorio.dev547329.app517555.extra.PLAYER_TYPE", 0);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service plays this list it moves tracks itself. Otherwise only the local
            // current index moves and the rows are redrawn; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                Intent goIntent = new Intent(
                        audioService.getPrevAction(), null, this, audioService.getClass());
                startService(goIntent);
            }
            else {
                // Change current indicator because just viewing the list.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent goIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(goIntent);
            }
            else {
                // Change current indicator because just viewing the list.
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles from the saved mode rather than the playlist field: SEQUENTIAL becomes
            // SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles through OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Back key
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Progress /////////////////////////////////////////////////////////////////

    private void saveShuffleMode(Playlist.ShuffleMode shuffleMode) {
        // Stores the enum name, which getSavedShuffleMode parses with valueOf, so renaming a
        // ShuffleMode constant makes old stored values fail to parse.
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
    }

    /**
     * Stored under REPEAT_MODE as the enum name, with the same renaming rule as the shuffle mode.
     */
    private void saveRepeatMode(Playlist.RepeatMode repeatMode) {
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
    }

    /**
     * The manager saves whatever list setCurrentPlaylist holds, so that call must come before
     * startService.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.action.SAVE", null,
                this, Audio88543_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME",
                "Audio88543_playlist.json");
        Audio88543_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // XML menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();
        if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(), null, Audio88543.this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        }
        else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (itemId == R.id.repeat_mode_all) {
            // The repeat items act only when a playlist exists.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (itemId == R.id.goto_current_track) {
            // This item only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (itemId == R.id.refresh) {
            // The scroll position and state are saved first, because expansion replaces the list
            // once the manager's broadcast arrives.
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (itemId == R.id.share) {
            // Share text, in order of preference: the service's current title (unless it is empty
            // or the no_track text) plus the URL of a stream, then the local current item through
            // describeItem, then the listening_to text with the accent's name. For example, title
            // "Song" on stream U gives listening_to("Song") + " " + U.
            String info = "";
            // The service's track is used even when the service is playing another playlist.
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getTitle();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    info = getString(R.string.listening_to, title);
                }

                // If is or was a stream, append stream info.
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isStream()) {
                    if (info.length() > 0) {
                        info += " ";
                    }
                    info += currentItem.url;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                info = describeItem(playlist.getCurrentItem());
            }
            if (info.length() == 0) {
                String themeName = AppColors.accentName(this, themeColor);
                info = getString(R.string.listening_to, themeName);
            }
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, info);
            startActivity(shareIntent);
            handled = true;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    // Context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int trackIndex = item.getItemId();
        // An item id of -1 carries no track index, so it goes to the base class.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Sound groups first need write-settings access (via the system screen if
                // missing), then storage permission; only then does setAsSound start the service.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionForSound(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    // Shares one row's description; a missing item or playlist gives an error
                    // toast instead.
                    intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(trackIndex);
                        if (shareItem != null) {
                            String info = describeItem(shareItem);
                            if (info.length() == 0) {
                                String themeName = AppColors.accentName(this, themeColor);
                                info = getString(R.string.listening_to, themeName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, info);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if (infoItem != null) {
                        infoItem.source.isLive();
                        // Stored before showDialog(3), because onPrepareDialog reads it to start
                        // the fetch.
                        pendingTrackItem = infoItem;
                        showDialog(3);
                    }
                }
                return true;
            // Fetches a cacheable, non-live item and plays it afterwards. When unbound, a DOWNLOAD
            // intent with AUTOPLAY true starts the cache service directly on the application
            // context.
            case 11:
                // Fetch and play Audio.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, true);
                        } else {
                            // Service not bound: start it explicitly.
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev547329.app517555.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev547329.app517555.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.mivorio.dev547329.app517555.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Same as group 11 but without autoplay, both in the direct call and in the intent
            // extra.
            case 12:
                // Start fetching Audio now but don't play it.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.url, false, false);
                        } else {
                            // Service not bound: start it explicitly.
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev547329.app517555.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev547329.app517555.extra.FROM_URI", audioItem.url);
                            serviceIntent.putExtra("com.mivorio.dev547329.app517555.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancel fetching the item.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row through playTrack.
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();

                return true;
            case 16:
                // Only for the current item of the playing playlist.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                return true;
            case 17:
                // Only for the current item of the playing playlist.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) &&
                        playlist.isPlayable(trackIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;
            case 18:
                // Reset the position of the item to 0.
                boolean didChange = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) &&
                            playlist.isPlayable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                        }
                        didChange = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUrl(trackIndex), 0);
                        didChange = true;
                    }

                    if (didChange) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Delete the fetched Audio file.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.url);
                        } else {
                            // Service not bound: start it explicitly.
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev547329.app517555.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev547329.app517555.extra.FROM_URI", audioItem.url);
                            startService(serviceIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Corrects the state for shuffle and repeat items.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                // OFF and any other mode fall back to the repeat_mode_off entry.
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // The request code is the pending request type passed to requestPermissions: 1 and 2 map
        // to sound types 1 and 2, and 3 (alarm) maps to type 4. Empty grant arrays from a
        // cancelled request do nothing, and the pending state is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
        // now allowed, the kept request continues to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionForSound(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private SharedPreferences getPlayerPrefs() {
        // Shuffle and repeat modes live in this named private file, while savePlaybackState uses
        // the activity's own getPreferences file.
        return getSharedPreferences("com.mivorio.dev547329.app517555." +
                        "AudioActivity",
                Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            // A missing key defaults to OFF. Enum.valueOf throws IllegalArgumentException for an
            // unknown name instead of returning null, so the fallback below only runs when the
            // preferences are null.
            String modeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeName);
        }
        // Fallback order: the local playlist, then the service, then OFF.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // Missing key defaults to SEQUENTIAL; the same valueOf rule and the same fallback
            // order apply as for repeat.
            String modeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION, as with an empty list, is stored as row 0;
            // refreshTrackList scrolls back to listIndex. It is called from onPause and before a
            // refresh.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String info) {
        boolean needsRebuild;
        // The local list is reshuffled and redrawn only for SHUFFLE; switching to SEQUENTIAL just
        // sets the mode field, and no reorder call is made here.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when its order differs from ours or we have
                // none, so a list shared with the service after onServiceConnected is not shuffled
                // a second time.
                needsRebuild = playlist == null || !servicePlaylist.hasSameOrder(playlist);
                if (needsRebuild) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Set indicator appearance.
        updateShuffleIcon(shuffleMode);

        // Save shuffle status too.
        saveShuffleMode(shuffleMode);

        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * A null or empty message is ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio88543.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String info) {
        // Repeat goes to the service through its setter and to the local list through the field,
        // then to the icon and the preferences.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        saveRepeatMode(repeatMode);

        if (info != null && info.length() > 0) {
            showToast(info);
        }
    }

    /**
     * Hands a newly loaded list to the service while keeping its place. If the service's list is
     * not the current playlist object and does not match the new one, it returns early and leaves
     * the service untouched.
     */
    private void syncWithService(Playlist playlistToSync) {
        // If the service has the same playlist, keep its current position.
        if (audioService != null && playlistToSync != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                boolean mustSyncPlaylistToService = !servicePlaylist.isSameAs(playlist);
                if (mustSyncPlaylistToService) {
                    if (!servicePlaylist.matches(playlistToSync)) {
                        return;
                    }
                    // The service index is kept when the item at that index is the service's
                    // current track. Otherwise the current track is looked up in the new list,
                    // first by object and then by URL; for example, if index 3 now holds another
                    // track and the current one sits at 5, the new list is set to index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    boolean gotByIndex = index != -1 && AudioItem.areSameTrack(
                            servicePlaylist.getItem(index), audioService.getCurrentItem());
                    if (!gotByIndex) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Index by object, then attempt by url
                            index = playlistToSync.indexOf(currentItem);
                            if (index == -1) {
                                index = playlistToSync.indexOf(currentItem.url);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (playlistToSync.isValidIndex(index)) {
                        playlistToSync.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service has a list, including when no
                // index sync ran.
                playlistToSync.playerState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(playlistToSync);
            audioService.startIndex = 0;
        }
    }

    private void requestStoragePermissionForSound(int requestType, int trackIndex) {
        // Must have storage permission for the copied sound files.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // With a rationale due, a choice dialog explains first, and OK issues the request with
            // pendingRequestType as its code, as read at click time. Cancel, back or any other
            // button drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio88543.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }

                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            return;  // permission request issued.
        }
        // Have the requested permission already.
        switch (requestType) {
            case 1:
                setAsSound(trackIndex, 1);
                break;
            case 2:
                setAsSound(trackIndex, 2);
                break;
            case 3:
                setAsSound(trackIndex, 4);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        // Setting a sound needs the write settings permission; this opens the system settings.
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        // OK opens the system write-settings screen for this package with request code 50, and
        // onActivityResult continues from there. The package URI is a literal and has to match the
        // app's package name.
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permIntent =
                                        new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permIntent.setData(Uri.parse("package:com.mivorio.dev547329.app517555"));
                                startActivityForResult(permIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }

                });
    }

    private String getSoundTypeName(int type) {
        // Accepts only sound types 1, 2 and 4, so an alarm request must be mapped from 3 to 4
        // before it gets here; any other value throws IllegalArgumentException.
        int resId = 0;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setAsSound(int position, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live source,
        // and for a ringtone a phone type; each failure shows a toast. The item, the playlist
        // folder and the type then go to SetRingtoneService.
        String extState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && type == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev547329.app517555.SetRingtoneService.AUDIO_ITEM", item);
                serviceIntent.putExtra("com.mivorio.dev547329.app517555.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_TYPE", type);
                startService(serviceIntent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; back or
     * touching outside calls the cancel listener.
     */
    private void showChoiceDialog(String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Audio service ///////////////////////////////////////////////////////////

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A fetch still running is cancelled, so its callbacks find no task. The service reference
        // is dropped here rather than in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        stopBlink();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved each time the activity leaves the foreground.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable list is refreshed on restart. An EXPANDED status expands again, and
        // SAVED reloads with a one-day maximum age of 86400000 ms.
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio88543_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per start. The cache binding rides on the same guard, so it
        // is requested only together with the audio binding.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev547329.app517555.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev547329.app517555.extra.PLAYER_TYPE", 0);
            // bindService only binds, so the action and player type reach the service through the
            // intent it receives on binding, not as a start command.
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // create receivers.
        if (audioReceiver == null) {
            // Listener for audio playback state change, etc.
            IntentFilter audioFilter =
                    new IntentFilter("com.mivorio.dev547329.app517555.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev547329.app517555.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev547329.app517555.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev547329.app517555.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev547329.app517555.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, audioFilter);
            }
        }
        // Each receiver is created and registered only if onStop released it, which avoids double
        // registration.
        if (ringtoneReceiver == null) {
            // Listener for SetRingtone service
            IntentFilter ringtoneFilter =
                    new IntentFilter("com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev547329.app517555.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            // Listener for the playlist manager
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Before the service connects, audioService may still be null, and the seek bar is then
        // disabled until onServiceConnected calls this again.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the current playlist on stop.
        if (playlistExpandable && !Audio88543_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds when the connection exists or is still pending, so that the next onStart binds
        // afresh.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so that the next updateSeekBar or setTrackTitleText looks the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshAction();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the info dialog shows;
        // otherwise the key is omitted and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Receiver for broadcasts from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only pass the playlist on if the service has none or the same one.
                boolean willAutoPlay = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));

                // Copy repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get loaded playlist.
                Playlist loadedPlaylist = Audio88543_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list takes the saved modes, is synced with the service, shown,
                    // and saved again by the manager.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshTrackList();

                    refreshModeIcons();

                    savePlaylist();
                    if (willAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();

                    // Paused state blink
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        stopBlink();
                    }
                }
            }
            else if ("com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only pass the playlist on if the service has none or the same one.
                boolean willAutoPlay = !(audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().matches(playlist)));

                // Copy repeat and shuffle modes.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // Get expanded playlist.
                Playlist loadedPlaylist = Audio88543_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithService(playlist);

                    refreshTrackList();

                    refreshModeIcons();

                    if (willAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Stop progress.
                stopRefreshAction();
            }
            else if ("com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra must hold a PlaylistStatus name for valueOf; only ERROR_EXPANDING
                // stops the spinner.
                String errorReason = intent.getStringExtra(
                        "com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS");
                if (errorReason != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorReason);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Ignore states or messages about unrelated playlists.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev547329.app517555.broadcast.STATE_CHANGED".equals(action)) {
                String strState = intent.getStringExtra("com.mivorio.dev547329.app517555.extra.STATE");
                intent.getIntExtra("com.mivorio.dev547329.app517555.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, since Enum.valueOf throws on a
                // null or unknown name.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(strState);

                switch (newState) {
                    // Preparing shows the service title, the pause button, zero progress and a
                    // blinking time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // updateSeekBar sets the maximum and restarts the one-second progress
                        // updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        startBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        stopBlink();
                        break;
                    // Stopped zeroes the bar and the time, and blanks the title unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        startBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                }
                // All rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev547329.app517555.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev547329.app517555.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev547329.app517555.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev547329.app517555.extra.NOW_PLAYING_TEXT");
                // A non-empty title is blanked while the service is stopped and the title is not
                // the no_track text; an empty title becomes no_track.
                if (title != null && title.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                else {
                    // Replace an empty title with local text.
                    title = getString(R.string.no_track);
                }
                setTrackTitleText(title);
            }
            else if ("com.mivorio.dev547329.app517555.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev547329.app517555.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev547329.app517555.extra.ERROR_MESSAGE");
                // Error text from the service replaces the track title.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    private void applyThemeColors(int textColor) {
        // For -1, activeColor becomes the contrast color of the toolbar theme attribute when one
        // resolves, and otherwise keeps its previous value. inactiveColor is a blend of that theme
        // with activeColor, or equal to activeColor without a theme.
        int textTint = textColor;
        if (textTint == -1) {
            // Take the text color from the toolbar theme, if any.
            int themeResId = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                int themeId = ThemeUtil.resolveTheme(this, themeResId);
                textTint = ThemeUtil.contrast(themeId);
                activeColor = textTint;
            }
        }
        else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            int themeId = ThemeUtil.resolveTheme(this, themeResId);
            inactiveColor = ThemeUtil.blend(themeId, activeColor);
        }

        // The transport buttons, title and times use the active color; the shuffle and repeat
        // indicators get the inactive color until their mode recolors them.
        ImageView playIv = (ImageView) findViewById(R.id.play);
        if (playIv != null) {
            playIv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIv = (ImageView) findViewById(R.id.pause);
        if (pauseIv != null) {
            pauseIv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTv = (TextView) findViewById(R.id.track_title);
        if (titleTv != null) {
            titleTv.setTextColor(activeColor);
        }
        TextView timeCurrentTv = (TextView) findViewById(R.id.time_current);
        if (timeCurrentTv != null) {
            timeCurrentTv.setTextColor(activeColor);
        }

        ImageView prevIv = (ImageView) findViewById(R.id.prev);
        if (prevIv != null) {
            prevIv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIv = (ImageView) findViewById(R.id.next);
        if (nextIv != null) {
            nextIv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start out in the inactive color.
        ImageView shuffleIv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIv != null) {
            shuffleIv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIv = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIv != null) {
            repeatIv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTv = (TextView) findViewById(R.id.time_total);
        if (timeTotalTv != null) {
            timeTotalTv.setTextColor(activeColor);
        }
    }

    /**
     * Attaches the progress layout as the refresh item's action view. Without the item,
     * progressWhenReady defers it until onCreateOptionsMenu runs.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressWhenReady = false;
        }
        else {
            // Apply once the menu item exists.
            progressWhenReady = true;
        }
    }

    /**
     * Clears both the spinner and any deferred request, so a later menu build shows no progress.
     */
    void stopRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressWhenReady = false;
    }

    /**
     * statusText is stored even when the view is missing, so the text is saved and restored.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
     * the shuffle drawable and tint it inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleBtn != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleBtn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleBtn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatBtn = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatBtn != null) {
            // ONE_TRACK swaps to the repeat-one drawable; ONE_TRACK and ALL_TRACKS end with the
            // active tint, while OFF and any other mode use the inactive tint.
            switch (repeatMode) {
                case OFF:
                    repeatBtn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatBtn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatBtn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int tintColor = ThemeUtil.resolveColor(this, R.attr.colorPrimary);
                    repeatBtn.setColorFilter(tintColor);
                    repeatBtn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatBtn.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatBtn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both icons follow the saved preferences, which the mode setters write.
     */
    private void refreshModeIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * This lookup is also what lets startBlink and the blink timer find the view.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Looked up on every call, because onStop drops the cached reference.
     */
    private void updateSeekBar() {
        // Show current track position. This keeps updating
        // at one second intervals while in play mode.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean isPlayingCurrentList = (audioService != null && isPlayingThisPlaylist());
            // Only the playing list gets an enabled bar. A duration or position of -1 shows
            // "0:00", and the one-second updater starts only while the service is playing.
            if (isPlayingCurrentList) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is filled only when titleView was dropped, which playTrack and
                    // onStop do on purpose.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    String progressText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progressText = TimeFormat.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }
                    setCurrentTimeText(progressText);

                    int duration = audioService.getDuration();
                    String totalTimeText;
                    if (duration != -1) {
                        totalTimeText = TimeFormat.format(duration);
                    }
                    else {
                        totalTimeText = "0:00";
                    }
                    setTotalTimeText(totalTimeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {

                            @Override
                            public final void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser)
                            {
                                // Only drags by the user seek; the updater's own setProgress calls
                                // pass fromUser false and so do not loop back into seekTo. When
                                // another list is playing, only the time text moves.
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTimeText(TimeFormat.format(progress));
                                }
                            }

                            @Override
                            public final void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public final void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing state counts only for this playlist. When both buttons exist, exactly one of
        // them is visible.
        boolean isPlaying = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);  // hide
            }
            else {
                playButton.setVisibility(View.VISIBLE);  // show
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);  // show
            }
            else {
                pauseButton.setVisibility(View.GONE);  // hide
            }
        }
    }

    private boolean isNewHtml(String html) {
        // False for null and for the URL that failed last. For example, after a failure on X,
        // isNewHtml(X) is false while any other URL gives true.
        return html != null && !html.equals(lastBadHtml);
    }

    // Playlist initialization //////////////////////////////////////////////////

    private void loadPlaylist(long maximumAgeMillisecs) {
        // Asks the manager to load the saved JSON file if it is no older than the given age. The
        // answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads to
        // expandPlaylist.
        Intent intent = new Intent(
                "com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.action.LOAD",
                null, this, Audio88543_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME",
                "Audio88543_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maximumAgeMillisecs);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev547329.app517555.Audio88543.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio88543_PlaylistManager.class);

        // Initialize playlist for parameters.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio88543/playlist_517555_547329_88543";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();

        // Pass it on
        Audio88543_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio88543_track_files);
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio88543_track_titles);
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio88543_track_descriptions);
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio88543_track_types);

        // Save after expanding.
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME",
                "Audio88543_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler sends no
        // save.
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show progress on refresh action.
        updateRefreshAction();
    }

    /**
     * The item is read through the adapter, so nothing plays before refreshTrackList has installed
     * one or while the service is unbound; the local index is still set.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? (AudioItem) adapter.getItem(position) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app517555.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so that the next updateSeekBar writes the new title. If unbound, the play
            // intent is also used to bind.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its selection and menu
        // listener; later calls only swap in the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio88543));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll to remembered position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Initial autoplay, if the service is ready for it.
        if (needsAutoPlay && playlist != null && audioService != null) {
            boolean playlistMatchesService = playlist.matches(audioService.getPlaylist());
            if (audioService.isPreparing() ||
                    (audioService.isPaused() && !playlistMatchesService)) {
                playTrack(0);
            }
            needsAutoPlay = false;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}
