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
import android.media.AudioManager;
import android.media.RingtoneManager;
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
 * Serves as the click listener for the control buttons and as both PlaylistAdapter callbacks,
 * which is why refreshPlaylistView passes this three times when it creates the adapter. Track
 * selection goes to playTrack, and the context menu built in onTrackContextMenu comes back through
 * onContextItemSelected with the track index as the item id.
 */
public class Audio88548 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {

    /**
     * Managed-dialog ids for showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     * DIALOG_TRACK_INFO shows the gathered details; DIALOG_GET_TRACK_INFO is the indeterminate
     * progress dialog, and its onPrepareDialog branch is what starts the lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker serves every instance; isParentReachable asks it about this activity
     * with the fixed key "material".
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * Accent theme index; -1 means not chosen yet, and onCreate replaces it with
     * AppColors.defaultAccent. Here it only feeds the accent name used as fallback share text.
     */
    int themeIndex = -1;
    /**
     * Last toolbar swatch color other than -1, painted behind the controls bar by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. onServiceDisconnected
     * clears only serviceBound, so this reference can outlive the connection itself.
     */
    private AudioService audioService;

    /**
     * Text last put in the title line by setTrackTitle. It is saved in the bundle and compared
     * against the no-track string, so a stop or a stopped-state text change does not erase that
     * message.
     */
    private String statusText;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The set-type request code (1 ringtone, 2 notification sound, 3 alarm sound) and track index
     * held while a permission dialog, permission request or system settings screen is pending. -1
     * means nothing is pending; every outcome, positive or not, resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and dropped in onStop. Its host field has to be assigned before execute, because
     * doInBackground reaches the playlist and both services only through host.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Reread from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Content view of the track-info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Values shown by the track-info dialog. showTrackInfo or the metadata listener sets them,
     * onSaveInstanceState stores them and onCreate restores them, so a recreated activity can
     * prepare the same dialog again; an empty or null value hides its section.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose details are being fetched, set when the progress dialog is requested and cleared
     * when a result arrives or the lookup is cancelled. It is saved as a parcelable so onCreate
     * can tell that a lookup was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL of the last live stream whose metadata lookup failed or came back empty. isNewHtml
     * compares against it so the next request for that URL shows the dialog at once without
     * another network lookup. It is volatile because lookup callbacks write it.
     */
    volatile String lastBadHtml;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;

    /**
     * True when the playlist must be built by the manager service rather than straight from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it. Saved in the bundle.
     */
    private boolean playlistExpandable;
    /**
     * True only when onCreate ran without saved state. The first of onServiceConnected or
     * refreshPlaylistView that finds both playlist and service available sends play for track 0
     * when needed and clears it, so the sync happens once.
     */
    private boolean pendingTrackSync;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    /**
     * Found in onCreate before other code reads it; playTrack, setPlaylistMode, onClick and the
     * receivers all reach the adapter through it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Icon and label colors recomputed by applyThemeColors. tintColor marks the inactive shuffle
     * and repeat states and equals primaryIconColor when no toolbar theme resolves.
     */
    private int primaryIconColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    /**
     * The refresh action item, non-null only while the menu exists and needRefreshAction kept it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed; onCreateOptionsMenu replays it once
     * the refresh item is found. Saved in the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu; set when the playlist needs expanding and
     * saved in the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info result dialog is meant to be open; the dialog's OK button and
     * cancel listener clear it. onPrepareDialog fills the view only while this is true.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. It can be the very object the service holds, because
     * onServiceConnected adopts the service's instance when the two match.
     */
    private Playlist playlist;
    /**
     * serviceBound is set by the connection callback; serviceBinding is set as soon as bindService
     * is called, so onStart does not bind twice while a connection is still on its way and onStop
     * unbinds either way.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Dropped when the cache service disconnects.
     */
    private AudioCache cache;

    /**
     * View references looked up lazily by their setters; onStop nulls seekBar and trackTitleView
     * so they are found again after a restart.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Switches for the context-menu entries: onTrackContextMenu adds an entry, and
     * onContextItemSelected acts on it, only while its flag is true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Phase of the paused-time blink, flipped on every blinkHandler tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; lookup results and
     * the asset-error fallback reach the dialogs through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Handles the audio service binding. On connect it takes the service from the binder,
     * refreshes the controls, restarts the blink if playback is paused, reconciles the two
     * playlists and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before reconciliation, so at this point isPlaylistPlaying
            // compares against whatever list the service held when it connected.
            bindPlaybackControls();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }
            // Reconciliation needs a local list. If the service holds a non-empty list that
            // matches ours, the activity adopts the service's object so both share one current
            // index and order; if the service's list is null or empty, it receives ours. A
            // non-empty list that does not match is left with the service.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    if (playlist.matches(playlist2)) {
                        playlist = playlist2;
                        audioService.startIndex = 0;
                        // Auto start is turned off each time the activity hands over or adopts a
                        // list, so the service does not begin playing on its own.
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist2);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // On a fresh start, once the service is bound, this sends the play action for
                // track 0 if the service is stopped or paused on a different playlist, and clears
                // the flag so it happens only once.
                if (pendingTrackSync) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.matches(audioService.getPlaylist())) {
                        playTrack(0);
                    }
                    pendingTrackSync = false;
                }
            }
            // Both indicators read the saved preferences, so they show the stored modes whichever
            // list ended up shared.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Handles the cache service binding; on connect it asks the service for the cache file this
     * screen uses.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.requestCache("Audio88548_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            // The cache object belongs to the lost connection and is dropped with it.
            cache = null;
        }
    };

    /**
     * Flashes the current-time label while playback is paused. Starting from blinkVisible false,
     * the first tick hides the label, the next shows it, and so on. Callers that stop the timer
     * set the label VISIBLE afterwards, because the last tick may have left it hidden.
     */
    private RepeatingTimer blinkHandler = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position and reschedules itself one second later only while the service is
     * playing, so polling ends by itself after a pause or stop. bindPlaybackControls starts it.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position to report; the label then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Below API 23 the method returns true without checking; from 23 on, changing system sound
     * settings needs the special permission the user grants on a settings screen.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; a back
        // press or outside tap goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of setting a sound, run once system settings may be written. The pending fields
     * are stored first because the dialog and permission callbacks read them later, not the
     * arguments. With storage already granted the sound is set at once; otherwise the user sees
     * the rationale dialog when the platform asks for one, or the permission request straight
     * away, and onRequestPermissionsResult finishes the job.
     */
    private void requestStorageAndSetTrack(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingRequestCode is used because this listener runs later; the
                            // same code comes back in onRequestPermissionsResult and selects the
                            // sound type there.
                            ActivityCompat.requestPermissions(Audio88548.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // The request code doubles as the sound type, so onRequestPermissionsResult can
                // tell what to set without other state.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Request code to ringtone type: 1 ringtone, 2 notification, 3 alarm; any other code
            // sets nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after the direct path, so a later settings or permission callback cannot
            // replay this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage request started by requestStorageAndSetTrack, using the stored track
     * index. Codes 1 to 3 match those requests; any other code goes to the base class.
     * grantResults can be empty when the request is interrupted, hence the length check. The
     * pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Assumes a phone when the telephony service cannot be obtained; otherwise a phone type of
     * NONE means the device has no phone radio, and setRingtone then refuses the ringtone type.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            result = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system settings
        // screen.
        if (requestCode == 50) {
            // user returned from Settings.ACTION_MANAGE_WRITE_SETTINGS
            if (canWriteSettings()) {
                // Both values must still be stored; they go on to the storage permission step,
                // which then sets the sound.
                if (pendingRequestCode != -1) {
                    if (pendingTrackIndex != -1) {
                        requestStorageAndSetTrack(pendingRequestCode, pendingTrackIndex);
                    }
                }
            } else {
                // The user came back without granting the setting, so the request is abandoned.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * First step of setting a sound when system settings may not be written yet. It stores the
     * request, asks the user to confirm, and on OK opens the system screen for this package; the
     * answer arrives in onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:{
                        // the user has to allow the app to modify system settings in the settings screen
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // A package: URI opens the settings page for this app only instead of the
                        // full list.
                        i.setData(Uri.parse("package:com.mivorio.dev547329.app517555"));
                        startActivityForResult(i, 50);
                    }
                    break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Reuses one Toast, so a rapid second message replaces the first on screen rather than
     * queueing behind it. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void applyThemeColors(int color) {
        // -1 means the color is taken from the toolbar theme
        if (color == -1) {
            int toolbarThemeResId = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                int themeResId = ThemeUtil.resolveTheme(this, toolbarThemeResId);
                primaryIconColor = ThemeUtil.contrast(themeResId);
            }
        }
        else {
            primaryIconColor = color;
        }
        // tintColor starts equal to the primary color and is blended with the toolbar theme only
        // when that theme resolves. When color is -1 and no toolbar theme resolves,
        // primaryIconColor keeps its previous value.
        tintColor = primaryIconColor;
        int toolbarThemeResId = ThemeUtil.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int themeResId = ThemeUtil.resolveTheme(this, toolbarThemeResId);
            tintColor = ThemeUtil.blend(themeResId, primaryIconColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryIconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators get tintColor as their neutral look;
        // updateShuffleIndicator and updateRepeatIndicator switch them to primaryIconColor when a
        // mode is active.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(primaryIconColor);
        }
    }

    /*************************************************************************************
     * Restore the saved shuffle mode, or if none is saved, use the playlist's mode,
     * or the audioService's mode, or a hard-coded default.
     *
     * @return - the shuffle setting stored in prefs, or the one in the playlist or
     *           audioService, or a hard-coded default if none of those exist.
     *************************************************************************************/
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // "PLAYLIST_MODE" is the key setPlaylistMode writes; a fresh install reads the
            // SEQUENTIAL default name.
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            }
            else if (audioService != null) {
                result = audioService.getShuffleMode();
            }
            else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /*************************************************************************************
     * Restore the saved repeat mode, or if none is saved, use the playlist's mode,
     * or the audioService's mode, or a hard-coded default.
     *
     * @return - the repeat setting stored in prefs, or the one in the playlist or
     *           audioService, or a hard-coded default if none of those exist.
     *************************************************************************************/
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // "REPEAT_MODE" is the key setRepeatMode writes; with nothing stored the OFF name is
            // read.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            }
            else if (audioService != null) {
                result = audioService.getRepeatMode();
            }
            else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * This named file holds the shuffle and repeat modes. It is separate from the activity's own
     * getPreferences file, where savePlaybackState keeps the list position, player state and
     * current track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev547329.app517555.AudioActivity", Context.MODE_PRIVATE);
    }

    /*
    * Set the audio service's repeat mode and the playlist's repeat mode,
    * update the repeat indicator and save the new mode.
    */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service and the local list are updated separately because they may be different
        // objects; a list shared with the service gets the value twice.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        // The options menu passes null for a silent change, and the repeat button passes the text
        // to toast.
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * OFF shows the plain repeat icon in the neutral tint, ONE_TRACK the repeat-one icon in the
     * primary color, and ALL_TRACKS the plain icon in the primary color, so color alone separates
     * OFF from ALL_TRACKS.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtil.resolveColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and use the neutral tint; SHUFFLE changes only
     * the color filter and keeps the drawable already shown.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            switch (mode) {
            case SEQUENTIAL:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                imageButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /*
    * Set the playlist's shuffle mode and the audio service's playlist shuffle mode,
    * update the shuffle indicator and save the new mode.
    *
    * @param shuffleMode the new shuffle mode to be set
    */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Shuffling reorders the local list immediately, so the rows are redrawn. Switching back
        // to SEQUENTIAL only changes the flag here; no reordering happens in this method.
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
        // The service's list is handled apart from the local one because it may be a different
        // object with its own order.
        Playlist activePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled when there is no local list or when hasSameOrder
                // reports a different order. When the service shares our object it was just
                // shuffled above, and the check keeps it from being shuffled a second time.
                if (playlist == null || !activePlaylist.hasSameOrder(playlist)) {
                    activePlaylist.shuffle();
                }
            }
        }
        // The indicator and the saved preference follow the new mode even when neither list exists
        // yet, so a later load picks it up through getShuffleMode.
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Builds the share text for a track inside the listening_to string. A title is followed by the
     * non-empty album, artist and year in that order, in parentheses and separated by commas:
     * title "Song", no album, artist "B", year "1999" gives "Song (B, 1999)". Streams add a space
     * and the URL; without a title the URL stands alone.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year has
                // text, so a bare title stays as it is.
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
                // For a stream the URL follows the text; title is non-empty here, so the
                // separating space is always added.
                if (item.isStream()) {
                    result = (title.length() > 0 ? title + " " : title) + item.url;
                }
                else {
                    result = title;
                }
            }
            else {
                // With no title the URL is used alone; if that is empty too, result stays empty
                // and only the listening_to text remains.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    result = item.url;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the service is playing and
     * its list is ours, so another screen's playback still shows play here. Views are looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last one whose lookup failed; a null URL gives
     * false.
     */
    private boolean isNewHtml(String html) {
        boolean result = html != null && !html.equals(lastBadHtml);
        return result;
    }

    /**
     * Asks the manager service to read the saved playlist file. maxAge is in milliseconds;
     * onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000 (one day). The outcome arrives
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.action.LOAD", null, this, Audio88548_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", "Audio88548_playlist.json");
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The list is handed over through a static setter before the service is started, so the
     * service finds it when it handles the SAVE action; PLAYLIST_SAVED or ERROR reports back.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.action.SAVE", null, this, Audio88548_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", "Audio88548_playlist.json");
        Audio88548_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onTrackSelected(int selectedPosition) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (selectedPosition < 0) {
            return;
        }
        playTrack(selectedPosition);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones, that the device has telephony; the first
     * check that fails shows a long toast. Otherwise SetRingtoneService receives the item, the
     * playlist folder and the type, and its result broadcasts go to SetRingtoneReceiver.
     */
    private void setRingtone(int childPosition, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem ringtoneItem = null;
                if (playlist.isValidIndex(childPosition)) {
                    ringtoneItem = playlist.getItem(childPosition);
                }
                if (ringtoneItem != null) {
                    if (ringtoneItem.source.isLive()) {
                        // getSetTypeLabel names the sound type in the message and throws for any
                        // type other than the three RingtoneManager constants.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.mivorio.dev547329.app517555.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                            ringtoneIntent.putExtra("com.mivorio.dev547329.app517555.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(ringtoneIntent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text is still saved in the bundle
     * and restored by onCreate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels; any other value throws
     * IllegalArgumentException.
     */
    private String getSetTypeLabel(int setType) {
        int stringResId = 0;
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return getString(stringResId);
    }

    /**
     * Shows the result dialog for a live stream or a track whose metadata could not be read. Task
     * and item are cleared before the post, so a state save in between does not record a finished
     * lookup. The work is posted to the main-thread handler, which removes the progress dialog
     * before showing the result.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo shoutcastResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Compared by reference with StreamInfo.empty(), which marks "no stream
                    // metadata".
                    if (shoutcastResult != null && shoutcastResult != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // A song title from the stream is placed under the track title after a
                        // blank line: item "Radio X" with song "Tune" becomes "Radio X", a blank
                        // line, then "Tune".
                        trackInfoTitle = shoutcastResult.songTitle().length() > 0 ? item.title + newLine + newLine + shoutcastResult.songTitle() : item.title;
                        // One line each for online status (status other than 0 means online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(shoutcastResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, shoutcastResult.currentListeners, shoutcastResult.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, shoutcastResult.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, shoutcastResult.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, shoutcastResult.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no artist, album or year here; empty strings make
                    // onPrepareDialog hide those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * The steps the track-info companions take around filling the fields, as showTrackInfo does
     * them: forget the finished lookup, then reset the dialog's scroll position.
     */
    void clearTrackInfoTask() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * Zero makes the next onPrepareDialog scroll the description back to the top.
     */
    void resetTrackInfoPanel() {
        trackInfoScrollY = 0;
    }

    /**
     * Plays one track of the local list through the service. The index is stored in the local list
     * first; the item comes from the adapter, and nothing is sent without an item and a service.
     * startService delivers the play intent with the index, then the activity binds if it is not
     * bound, or refreshes the controls if it is.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            // The service gets this list before the play intent, so the index in the intent refers
            // to this list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev547329.app517555.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the title view makes bindPlaybackControls re-read the service title, since
            // it calls setTrackTitle only when that field is null.
            trackTitleView = null;
            // serviceBinding is set before bindService so onStart does not start a second binding
            // while this one is pending.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindPlaybackControls();
            }
        }
    }

    /**
     * Gives the service a freshly loaded list while keeping its place. If the service holds a
     * different object that matches newPlaylist, the playing track's position is carried over; a
     * different list that does not match leaves the service alone. Example: the service plays
     * index 3 of an older copy, so newPlaylist is set to index 3. The service's playback state is
     * copied as well.
     */
    private void syncPlayerPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            if (activePlaylist != null) {
                Playlist.reset();
                // When the service holds our own object, no index needs carrying over; only the
                // state copy below runs.
                if (!activePlaylist.isSameAs(playlist)) {
                    if (!activePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = activePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise the current item is searched for in
                    // newPlaylist, first as an item and then by URL.
                    if (index == -1 || !AudioItem.areSameTrack(activePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.url);
                            }
                        }
                        else {
                            // No current item in the service means no position can be carried
                            // over.
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlaybackState();
            }
            // Reached when the service holds no list or a matching one; startIndex is reset as in
            // the other hand-over paths.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Updates the cache state of each track in the playlist.
     */
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Must be set before execute; every read of the playlist and services goes through it.
         */
        Audio88548 host;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean isCacheChanged = false;
            if (host.playlist != null && host.audioCacheService != null) {
                // Only when isStorageAvailable returns true is each downloaded file checked on
                // disk; otherwise fileExists stays false and every downloaded entry is marked not
                // downloaded below.
                boolean isConnectionMetered = ConnectionPolicy.isStorageAvailable();
                // Read once for the whole pass; it gates the automatic download of queued items.
                boolean okToDownload = ConnectionPolicy.canDownload();
                if (host.audioService != null) {
                    boolean playlistIsPlaying = host.playlist.matches(host.audioService.getPlaylist());
                    // The current item matters only when the service is playing this list;
                    // otherwise an empty item serves as the comparison target.
                    AudioItem selectedItem = playlistIsPlaying ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    // Cancellation is checked on every item, so onStop's cancel(true) ends a long
                    // pass early.
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem dataItem = host.playlist.getItem(i);
                        if (dataItem != null) {
                            String uri = dataItem.url;
                            boolean isSelectedItem = dataItem.isSameAs(selectedItem);
                            if (host.audioCacheService.isInCache(uri)) {
                                CacheItem cacheData = host.audioCacheService.getItem(uri);
                                if (cacheData.downloaded) {
                                    boolean fileExists = false;
                                    if (isConnectionMetered) {
                                        if (host.audioCacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                fileExists = new File(host.audioCacheService.getFilePath(uri)).exists();
                                            }
                                        }
                                    }
                                    // A cache entry marked downloaded without a file found on disk
                                    // is reset, and the pass reports a change.
                                    if (!fileExists) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        isCacheChanged = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheData.state;
                                // Queued entries start downloading when the policy allows it,
                                // except items that are not cacheable or are live streams.
                                if (okToDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (dataItem.isCacheable() && !dataItem.source.isLive()) {
                                        host.audioCacheService.download(dataItem.url, false, false);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistIsPlaying || !isSelectedItem) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        isCacheChanged = true;
                                    }
                                }
                            }
                            // The current item's state is written after the reset above, so it
                            // reflects what the service is doing now: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (playlistIsPlaying && isSelectedItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        isCacheChanged = true;
                                    }
                                    else {
                                        host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        isCacheChanged = true;
                                    }
                                }
                                else if (host.audioService.isPaused()) {
                                    host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    isCacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; download and play states
                    // are left as they are.
                    int count = host.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem dataItem = host.playlist.getItem(i);
                        if (dataItem != null) {
                            String uri = dataItem.url;
                            if (host.audioCacheService.isInCache(uri)) {
                                CacheItem cacheData = host.audioCacheService.getItem(uri);
                                if (cacheData.downloaded) {
                                    boolean fileExists = false;
                                    if (isConnectionMetered) {
                                        if (host.audioCacheService != null) {
                                            if (uri != null && uri.length() > 0) {
                                                fileExists = new File(host.audioCacheService.getFilePath(uri)).exists();
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        host.audioCacheService.setDownloaded(uri, false);
                                        isCacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                if (host.playlist != null) {
                    AudioCacheService service = host.audioCacheService;
                }
            }
            // Boxed for AsyncTask's Object result; onPostExecute redraws the rows only when some
            // cache entry changed.
            return new Boolean(isCacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean isCacheChanged = (Boolean) result;
            if (this.isCancelled()) {
                return;
            }
            if (isCacheChanged) {
                if (host.recyclerView != null) {
                    RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * The AudioServiceReceiver catches the intents sent by the audio service when its
     * current media player state changes, so we can show the play/pause buttons etc.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * All broadcasts are ignored unless the service's list is ours, so playback started by
         * another screen leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistPlaying()) {
                if ("com.mivorio.dev547329.app517555.broadcast.STATE_CHANGED".equals(action)) {
                    String playerStateName = intent.getStringExtra("com.mivorio.dev547329.app517555.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev547329.app517555.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold the name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playerStateName);
                    switch (state) {
                        // A new track is loading: the service title is shown, pause is shown, any
                        // blink stops with the label visible, and progress restarts at 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            break;
                        // The seek bar may have been nulled by onStop, so it is looked up again
                        // here before being reset.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeCurrent("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            // A stop clears the title unless it is the no-track message, which
                            // stays.
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    setTrackTitle("");
                                }
                            }
                            break;
                        // bindPlaybackControls resets the seek bar maximum, restarts position
                        // polling and reinstalls the seek listener.
                        case Playing:
                            bindPlaybackControls();
                            updatePlayPauseButtons(true);
                            if (blinkHandler != null && timeCurrentView != null) {
                                blinkHandler.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Pausing shows play and makes the current time blink until another state
                        // arrives.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHandler != null) {
                                blinkHandler.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row shows the current
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev547329.app517555.broadcast.POSITION_CHANGED".equals(action)) {
                    // Position pushed by the service; it updates the bar and label between polls.
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev547329.app517555.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                }
                else if ("com.mivorio.dev547329.app517555.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text becomes the no-track message. While the service is stopped, any
                    // other text is replaced with an empty title unless the line already shows the
                    // no-track message.
                    String currentTrackTitle = intent.getStringExtra("com.mivorio.dev547329.app517555.extra.NOW_PLAYING_TEXT");
                    if (currentTrackTitle == null || currentTrackTitle.length() == 0) {
                        currentTrackTitle = getString(R.string.no_track);
                    }
                    else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                currentTrackTitle = "";
                            }
                        }
                    }
                    setTrackTitle(currentTrackTitle);
                }
                else if ("com.mivorio.dev547329.app517555.broadcast.TRACK_CHANGED".equals(action)) {

                }
                else if ("com.mivorio.dev547329.app517555.broadcast.ERROR".equals(action)) {
                    // A service error message replaces the title line; a missing message leaves
                    // the title as it is.
                    String errorText = intent.getStringExtra("com.mivorio.dev547329.app517555.extra.ERROR_MESSAGE");
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev547329.app517555.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the list is replaced: the service is synced only when it exists
                // and either holds no list or holds one matching the old local list. Example: when
                // the service plays another screen's list, syncService is false and that list
                // stays.
                boolean syncService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio88548_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    // Saved modes override whatever the file held, so the preferences remain the
                    // source of truth for shuffle and repeat.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The sync runs before the view refresh, so refreshPlaylistView's
                    // pending-track check sees the service holding the new list.
                    syncPlayerPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back with the saved modes applied.
                    savePlaylist();
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Called after the hand-over, so the seek bar is enabled only when the service
                    // now holds this list.
                    bindPlaybackControls();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkHandler != null) {
                                    blinkHandler.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the list is built from the resource arrays instead;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            }
            else if ("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except the save, because expandPlaylist asked the
                // service to save after expanding; the spinner is stopped at the end.
                boolean syncService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio88548_PlaylistManager.getPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expanding
                    // error stops the spinner, since only expanding starts it.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Shows the current list: the adapter is created on the first call and given the new list
     * afterwards. The scroll position comes from the activity's own preferences, written by
     * savePlaybackState. The pending first-start sync then runs here when both list and service
     * are available.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio88548));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // "listIndex" is the first fully visible row saved in onPause or before a refresh; 0 when
        // nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (pendingTrackSync && playlist != null && audioService != null) {
            boolean samePlaylist = playlist.matches(audioService.getPlaylist());
            // With && binding tighter, play is sent when the service is stopped, or when it is
            // paused on another list; a pause on this same list is left alone.
            if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                playTrack(0);
            }
            pendingTrackSync = false;
        }
    }

    /**
     * Asks the manager service to build the list from the four resource arrays and save it to the
     * JSON file. The list skeleton with path, modes and class name is handed over statically
     * before the service starts; the result returns as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent startIntent = new Intent("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio88548_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio88548/playlist_517555_547329_88548";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio88548_PlaylistManager.setPlaylist(expander.build());
        startIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILES_RES_ID", R.array.Audio88548_track_files);
        startIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio88548_track_titles);
        startIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio88548_track_descriptions);
        startIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio88548_track_types);
        startIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.FILENAME", "Audio88548_playlist.json");
        startIntent.putExtra("com.mivorio.dev547329.app517555.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(startIntent);
        startRefreshProgress();
    }

    /**
     * Swaps a progress view into the refresh item; before the menu exists the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request as well, so a spinner stopped before the menu exists does not
     * appear later.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Returns "audio_event"; the callers here do not use the value.
     */
    private static String getAnalyticsEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Syncs the playback controls with the service. The seek bar is looked up again on every call
     * and enabled only when the service holds this list; otherwise it is disabled and nothing else
     * changes. With a track loaded, the bar's maximum is the duration, position and total are
     * shown (-1 displays as 0:00), and polling starts if the service is playing.
     */
    private void bindPlaybackControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, which
                    // is why playTrack and onStop null that field.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTimeTotal(TimeFormat.format(duration));
                    }
                    else {
                        setTimeTotal("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service plays this list; the time label
                // follows the drag in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setTimeCurrent(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                // audioService is non-null here, as checked above, and updatePlayPauseButtons
                // applies the playlist match again.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The view is looked up on first use and again after onStop or the blink code has nulled the
     * field.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * True only when the service exists, a local list exists and matches reports the service's
     * list as the same one; most controls use this to decide whether to reach the service.
     */
    private boolean isPlaylistPlaying() {
        boolean result = audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
        return result;
    }

    /**
     * Saves the scroll position and playback state on every pause, so refreshPlaylistView can
     * restore the position later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, for an empty list or when no row
            // is fully visible, is stored as 0.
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
                        // Player state and current index are saved only when a list exists; the
                        // list position is saved either way.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the screen. It inflates the controls bar, attaches the click listener to the six
     * control buttons, sets up the list, restores dialog and menu state from the bundle, then gets
     * the playlist and applies theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio88548_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout for the inflated root.
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Only -1 is replaced, so an index set earlier survives.
        if (themeIndex == -1) {
            themeIndex = AppColors.defaultAccent(this);
        }
        boolean gettingTrackInfo;
        // A lookup counts as in progress when the result dialog was showing or when a lookup item
        // was saved.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service connects and sends fresh
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        // Only a creation without saved state syncs the first track; rotation and other recreation
        // skip it.
        pendingTrackSync = savedInstanceState == null;
        // When the manager is not already busy, the list is either loaded from file or built here;
        // when it is busy, its broadcasts will deliver the list.
        if (!Audio88548_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.needsExpand(this, R.array.Audio88548_track_types, R.array.Audio88548_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day, 86,400,000 ms, unless a track-info dialog is being
                // restored, when 0 is passed.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            }
            else {
                // A list that needs no expanding is built synchronously from the four resource
                // arrays and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio88548/playlist_517555_547329_88548";
                Playlist.PlaylistExpander trackExpander = expander.withResources(this, R.array.Audio88548_track_files, R.array.Audio88548_track_titles, R.array.Audio88548_track_descriptions, R.array.Audio88548_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = getRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is busy the flags still have to be set on a fresh start, so the
            // refresh action appears in the menu.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.needsExpand(this, R.array.Audio88548_track_types, R.array.Audio88548_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running keeps its spinner after recreation.
            if (Audio88548_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the services and registers the receivers undone in onStop, then refreshes the
     * controls; until the service connects, the seek bar is disabled or left as it was.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together, and only when no audio binding exists or is pending;
        // the cache binding rides on the same check.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.mivorio.dev547329.app517555.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev547329.app517555.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so registrations do not pile up across restarts.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app517555.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app517555.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app517555.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app517555.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev547329.app517555.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app517555.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev547329.app517555.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev547329.app517555.Audio88548.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        bindPlaybackControls();
    }

    /**
     * Refreshes an expandable list after the activity comes back into view: an EXPANDED status
     * expands again, and a SAVED status reloads the file with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio88548_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Undoes onStart. The list is saved first when expandable and no save is running, then the
     * cache pass is cancelled, both services unbound, the receivers unregistered, cached views
     * dropped and the spinner stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio88548_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // serviceBinding counts too, because a binding started by playTrack or onStart must be
        // released even if its connection never arrived.
        if (serviceBound || serviceBinding) {
            // Detach the service connection.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // These views are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
        // The blinking starts again in onServiceConnected if the service is still paused.
        if (blinkHandler != null && timeCurrentView != null) {
            blinkHandler.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A running lookup is cancelled so its listener does not show a dialog for a destroyed
     * activity; the service reference is dropped as well.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
    }

    /**
     * Routes the control buttons. Play hands the local list to the service and plays its current
     * index, or 0 without a list. Pause and stop go to the service whenever it exists. Previous
     * and next go to the service when it plays this list, and otherwise only move the local
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View theButton) {
        if (theButton != null) {
            int id = theButton.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev547329.app517555.extra.TRACK_INDEX", playIndex);
                    intent.putExtra("com.mivorio.dev547329.app517555.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else {
                if (id == R.id.prev) {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if (id == R.id.next) {
                    if (isPlaylistPlaying()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceMode.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else if (id == R.id.indicator_shuffle) {
                    // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the saved
                    // mode, not the list's own field.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                else if (id == R.id.indicator_repeat) {
                    // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again,
                    // toasting each new mode.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                MenuItem subItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is preselected, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off entry.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subItem = submenu.findItem(menuId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * -1 means no swatch: the controls bar keeps its background, while applyThemeColors still runs
     * with neutralColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int neutralColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(neutralColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.checkParent(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio88548_activity_title);
    }

    /**
     * Handles options actions; handled decides whether the base class also sees the item. The
     * shuffle entries leave handled false, so their result depends on the base class. Repeat
     * entries count as handled only when a list exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case  R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before the list is rebuilt, so refreshPlaylistView can
            // restore it afterwards.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share text comes from the service's current title (unless it is the no-track text),
            // with the URL added for a stream. Without a loaded service track the local current
            // item is used, and the accent name is the fallback when nothing else yields text.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String currentTrackTitle = audioService.getTitle();
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0) {
                        if (!currentTrackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, currentTrackTitle);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isStream()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.url;
                        }
                    }
                }
                else if (playlist != null) {
                    // -1 means the local list has no current track, and the text stays empty.
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppColors.accentName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            default:
                break;
        }
        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Share is pinned to the bar with its icon or removed; refresh is kept, and its reference
     * stored, only when needRefreshAction is true, and a deferred spinner request is replayed
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the track context menu: the group id selects the action and the item id carries the
     * track index, as onTrackContextMenu sets them. An item id of -1 and unknown groups go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int selectedIndex = menuItem.getItemId();
        if (selectedIndex == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        AudioItem item = null;
        // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Permission to
        // write settings is checked first, then storage, and each step may wait on a dialog before
        // setRingtone runs.
        switch (menuItem.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetTrack(1, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, selectedIndex);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetTrack(2, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, selectedIndex);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSetTrack(3, selectedIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, selectedIndex);
                    }
                }
                break;
            // Shares one track's text; an empty text falls back to the accent name.
            case 4: // share
                if (shareEnabled) {
                    if (playlist != null) {
                        item = playlist.getItem(selectedIndex);
                        if (item != null) {
                            String shareText = buildNowPlayingText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppColors.accentName(this, themeIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Stores the track and shows the progress dialog; its onPrepareDialog branch starts
            // the actual lookup.
            case 6: // track info
                if (playlist != null) {
                    item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        item.source.isLive();
                        trackInfoItem = item;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            // Download with autoplay: through the bound cache service when available, otherwise
            // through a DOWNLOAD intent that starts it. Items that cannot be cached and live
            // streams are skipped.
            case 11: // download and play
                if (playlist != null) {
                    item = playlist.getItem(selectedIndex);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url, false, true);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev547329.app517555.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev547329.app517555.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev547329.app517555.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as group 11 without autoplay; each path returns true itself.
            case 12: // download
                if (playlist != null) {
                    item = playlist.getItem(selectedIndex);
                    if (item != null && item.isCacheable() && !item.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.url, false, false);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev547329.app517555.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev547329.app517555.extra.FROM_URI", item.url);
                        intent.putExtra("com.mivorio.dev547329.app517555.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it the action falls through to
            // return true having done nothing.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                        return true;
                    }
                }
                break;
            case 14: // play
            case 15:
                playTrack(selectedIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop reach the service only when it plays this list and the chosen track
            // is playable.
            case 16: // pause
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(selectedIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(selectedIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Restart from the start: when this list is playing and the track is playable, the
            // service seeks to 0 and the saved progress for the track's URL is reset; otherwise
            // only the saved progress is reset. Rows are redrawn when something changed.
            case 18: // restart from the beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isPlayable(selectedIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUrl(selectedIndex), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUrl(selectedIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // not bound.
            case 19: // delete cached file
                if (playlist != null) {
                    item = playlist.getItem(selectedIndex);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.url);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev547329.app517555.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev547329.app517555.extra.FROM_URI", item.url);
                        startService(intent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }


    /**
     * Builds the context menu for one row, with the row index as every entry's item id so
     * onContextItemSelected can find the track. An invalid index adds nothing. Track info appears
     * only when the item exists, and the ringtone entry only on devices with telephony.
     */
    @Override
    public void onTrackContextMenu(ContextMenu menu, int selectedIndex) {
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(selectedIndex)) {
                item = playlist.getItem(selectedIndex);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, selectedIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled) {
                    if (hasTelephony()) {
                        menu.add(1, selectedIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundEnabled) {
                    menu.add(2, selectedIndex, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled) {
                    menu.add(3, selectedIndex, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, selectedIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Creates the managed dialogs. The result dialog keeps its view in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and both its OK button and cancel clear
     * showingTrackInfo. The progress dialog's cancel stops the lookup and removes the dialog, so
     * the next request creates a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; } })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { showingTrackInfo = false; } })
                        .create();
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }

    }

    /**
     * Runs each time a managed dialog is shown. For the result dialog it fills the view from the
     * trackInfo fields; for the progress dialog it starts the lookup for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textview != null) {
                        // A null or empty title shows the track_has_no_title text instead.
                        textview.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View label = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section's heading, divider line and text are shown or hidden
                    // together, depending on whether its value has text.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoArtist);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoAlbum);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoYear);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoShoutcast);
                            textview.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }
                    label = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textview = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textview != null) {
                            textview.setText(trackInfoDescription);
                            textview.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // view has been laid out and can scroll that far.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textview != null) {
                            textview.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        else if (id == DIALOG_GET_TRACK_INFO) {
            // A null item, for example after recreation following a completed lookup, removes the
            // progress dialog through a post instead of during preparation.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // Live streams use a network stream-info lookup unless the last lookup for this
                // URL failed; then the dialog opens straight away with the title and description
                // only.
                if (item.source.isLive()) {
                    if (isNewHtml(item.url)) {
                        trackInfoItem = item;
                        ItemCallback.Listener shoutcastListener = new ItemCallback.Listener() {

                            @Override
                            public void onResult(StreamInfo result) {
                                // A null or empty result records the URL, so the next request for
                                // it skips the network.
                                if (result == null || result == StreamInfo.empty()) {
                                    lastBadHtml = item.url;
                                }
                                showTrackInfo(item, result);
                            }

                            @Override
                            public void onError(String url, int code) {
                                lastBadHtml = item.url;
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.url);
                    }
                    else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    // Non-live tracks read embedded metadata: assets through a file descriptor,
                    // other tracks by their URL. The listener clears the lookup state, removes the
                    // progress dialog and shows the result dialog.
                    TrackInfoListener metadataListener = new TrackInfoListener() {

                        @Override
                        public void onTrackInfo(TrackInfo metadata) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                            // The metadata title wins only when non-empty; album, artist and year
                            // become empty strings when there is no metadata at all.
                            trackInfoTitle = metadata != null && metadata.title != null && metadata.title.length() > 0 ? metadata.title : item.title;
                            trackInfoAlbum = metadata != null ? metadata.album : "";
                            trackInfoArtist = metadata != null ? metadata.artist : "";
                            trackInfoYear = metadata != null ? metadata.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    if (item.isAsset()) {
                        AssetTrackInfoTask task = new AssetTrackInfoTask(metadataListener);
                        trackInfoTask = task;
                        try {
                            String filename = item.url;
                            String folder = playlist != null ? playlist.folder : null;
                            // An empty or null folder, as before a restored list has loaded again,
                            // leaves the URL as the asset path. Otherwise folder "f" and URL
                            // "t.mp3" open "f/t.mp3".
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // The descriptor comes from the app's assets, so an asset track never
                            // reads the URL as a filesystem path.
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
                            task.execute(assetFileDescriptor);
                        }
                        catch (IOException exception) {
                            // When the asset cannot be opened, the lookup state is cleared and the
                            // dialog opens through a post with only the title and description.
                            exception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        LocalTrackInfoTask task = new LocalTrackInfoTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(item.url);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks a configuration-change retain in progress; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, menu and title state that onCreate reads back. The lookup item is stored only
     * while a lookup is running. The scroll offset is read from the live dialog view only while it
     * is showing; otherwise no offset is stored and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


}
