package com.evletix.mixalbum.adellabaru;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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

/*
    Activity used for main Audio activity.
 */
public class Audio600841 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
                                                PlaylistAdapter.ItemContextMenuListener  {

    private static boolean debugMode = true;

    /* Dialog ids */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through showDialog. The track info id shows the finished details. The
     * getting-info id shows an indeterminate progress dialog, and onPrepareDialog starts the
     * metadata fetch for pendingTrackItem when that dialog is prepared.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /* Request code for the write settings screen */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /* Sound types passed to SetRingtoneService */
    private static final int SOUND_TYPE_RINGTONE = 1;
    /**
     * These values are sent as the ringtone type extra, and getSoundTypeName maps each one to a
     * display string. Any other value passed to getSoundTypeName throws IllegalArgumentException,
     * so a new type needs a case there as well.
     */
    private static final int SOUND_TYPE_NOTIFICATION = 2;
    private static final int SOUND_TYPE_ALARM = 4;

    /* Context menu groups */
    private static final int MENUITEM_GROUP_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm group ids (1, 2 and 3) are also used as permission
     * request codes in requestPermissionAndSet and are matched again in
     * onRequestPermissionsResult. They must stay distinct from each other and from any codes the
     * base class handles in its default branch.
     */
    private static final int MENUITEM_GROUP_NOTIFICATION = 2;
    private static final int MENUITEM_GROUP_ALARM = 3;
    private static final int MENUITEM_GROUP_SHARE = 4;
    private static final int MENUITEM_GROUP_TRACK_INFO = 6;
    /**
     * For every group the menu item id is the track's list position, which onContextItemSelected
     * reads back through getItemId to find the track in the playlist.
     */
    private static final int MENUITEM_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUITEM_GROUP_DOWNLOAD = 12;
    private static final int MENUITEM_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENUITEM_GROUP_PLAY_NEXT = 14;
    private static final int MENUITEM_GROUP_PLAY_LAST = 15;
    private static final int MENUITEM_GROUP_PAUSE = 16;
    private static final int MENUITEM_GROUP_STOP = 17;
    private static final int MENUITEM_GROUP_RESET_POSITION = 18;
    private static final int MENUITEM_GROUP_DELETE = 19;

    /* Toolbar */
    private int swatchColor;

    /* Track info */
    private View trackInfoView;    // Reused by calls to removeDialog() and showDialog()
    /**
     * Track whose details are being fetched. It is non-null from the moment the track info item is
     * chosen until showTrackInfo, a cancel or a failure clears it. onSaveInstanceState stores it
     * so the fetch can start again after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata task for the pending track, held so that the progress dialog's cancel
     * listener and onDestroy can cancel it. The fetch paths reset it to null when they finish or
     * fail.
     */
    LoadTrackInfoTask trackInfoTask;
    /**
     * Vertical scroll offset of the track info dialog. It is saved only while that dialog is
     * showing, and onPrepareDialog applies it through a posted scrollTo after the description text
     * is set.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by showTrackInfo and read by onPrepareDialog. A null or
     * empty value hides that section's heading, divider and text. All of them survive recreation
     * through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel. onPrepareDialog fills the
     * dialog only while it is set, and onCreate also uses it to pick a zero max age when it loads
     * the playlist.
     */
    boolean showingTrackInfo;

    /**
     * isNewTrackInfo compares a track uri against this value, and a live track whose uri equals it
     * skips the network fetch and shows empty stream info. The value is kept across recreation
     * through the bundle, and volatile makes writes visible across threads.
     */
    volatile String lastBadHtml;

    /* The toast for showing messages */
    private Toast toast = null;

    /* Button colors */
    private int accentColor = 0xDFFFFFFF;
    /**
     * The toolbar colors start equal here. applyToolbarColors replaces them: accentColor tints the
     * play, pause, prev and next buttons and the time and title text, while dimColor tints shuffle
     * and repeat when those modes are off.
     */
    private int dimColor = 0xDFFFFFFF;

    /* Service binding */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives. onStart then
     * does not bind a second time, and onStop still unbinds a binding that has not yet connected.
     */
    private boolean bindPending = false;

    /* Playback service */
    private AudioService audioService;

    /* Receivers */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The receiver fields are created and registered in onStart only while they are null, then
     * unregistered and set back to null in onStop, so each one is registered at most once per
     * start.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /* The broadcast manager */
    private LocalBroadcastManager broadcastManager;

    /* Features */
    private boolean ringtoneEnabled = true;
    /**
     * Feature switches that decide which context menu entries are added and whether the matching
     * selections are handled. shareMenuEnabled separately controls the toolbar share action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /* Progress animation */
    private boolean blinkState = false;

    /* Player type read from preferences */
    private PlayerMode playerType = PlayerMode.STREAM;

    /* Handler */
    private final Handler handler = new Handler();

    /* Permission requests */
    private int permissionRequestCode = -1;
    /**
     * The sound action group and track index waiting on a permission or write-settings result,
     * with -1 meaning nothing is pending. Every result path and every dialog cancel resets both to
     * -1.
     */
    private int permissionTrackIndex = -1;

    /* RecyclerView */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /* Tracks */
    private Playlist playlist;
    /**
     * True when the track resources need expanding through the playlist manager service. When set,
     * the refresh action is shown, onStop saves the playlist, and onRestart reloads or re-expands
     * it.
     */
    private boolean playlistExpandable;

    /* Share features */
    int themeId = -1;

    /* Indicates a track's index to autostart on init */
    private int autoPlayTrack = -1;

    /* Cache service connection */
    private AudioCacheService audioCacheService;
    /**
     * cacheBound is true between the cache connection callbacks. cacheBindPending lets onStop
     * unbind a cache binding that has been requested but not yet connected.
     */
    private boolean cacheBound;
    private boolean cacheBindPending;
    private CacheServiceHolder cacheServiceHolder;

    /* Cache sync task */
    private CacheSyncTask cacheSyncTask;

    /*
        Set when the refresh menu item is not available yet, so the
        refresh animation is started once the menu has been created.
     */
    private boolean startProgressWhenReady;

    /* Flag indicating that the refresh action is shown */
    private boolean needRefresh;

    /* Flag indicating whether the first track should be played once the list is ready */
    private boolean playFirstPending;

    /* Refresh menu item */
    private MenuItem refreshMenuItem;

    /* Activity hierarchy check */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /* UI Widgets */
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set when the activity is being retained for a configuration change and cleared again in each
     * onPause.
     */
    private boolean configChanging;
    /**
     * Display rotation captured in onCreate, or -1 when no default display is returned.
     */
    private int rotation = -1;

    /* Handles progress bar animation */
    private BlinkController blinker = new BlinkController(new Runnable() {

        // Each run flips the current time view between visible and invisible, which makes the time
        // blink while playback is paused. blinkState changes only when the view exists, and
        // stopBlinking stops the controller and forces the view back to visible.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkState) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }

    });

    /*
        Runnable to handle progress bar updates while playing
     */
    private Runnable progressRunnable = new Runnable() {
        // Polls the service position once a second while playback runs. It reschedules itself on
        // the seek bar only while isPlaying is true, so pausing or stopping ends the loop. A
        // position of -1 means the service has no position, and the time then shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getCurrentPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormat.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /*
        Service connection to connect to AudioService,
        which provides playback functionality.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs each time the playback service connects. It reconciles the service's playlist with
        // the local one, honours any pending autoplay request, refreshes the mode icons and tries
        // to start cache syncing.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service, and get() can return null. That is
            // why every later step checks audioService before using it, and why bindPlayerUi falls
            // back to the idle "no track" state.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            bindPlayerUi();
            // If the service is paused on this same playlist, the time display resumes blinking to
            // show the paused state after reconnecting.
            if (audioService != null) {
                if (isPlayingPlaylist()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Refresh or autoplay if needed
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes the local playlist starting at
                // index 0 with autoplay off. A non-empty service list that does not match is left
                // alone, so playback of another playlist continues.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Service has no playlist, or the playlist is empty, so give it our local copy
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When the lists match, the activity adopts the service's instance. Both sides
                    // then share the same current index and state, and the adapter is pointed at
                    // that instance so the rows show it.
                    if (playlist.matches(servicePlaylist)) {
                        // Playlists match, so use the same copy as audioService
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit autoplay index from the launching intent takes priority over
                // playFirstPending, which starts from track 0. Both flags are cleared so that
                // a reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    // Track index available, so autostart
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else {
                    if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
            // Icons are refreshed from the stored preferences. startCacheSync needs both bindings,
            // so whichever of the two connections arrives second is the one that actually starts
            // the sync.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
            startCacheSync();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here. The audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /*
        Service connection to connect to AudioCacheService,
        which provides audio caching functionality.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The cache service selects its shared cache file first and then merges this screen's
            // own cache file into it. The sync runs only after both steps, so it sees the merged
            // entries.
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            String cachePath = "audio_cache.dat";
            audioCacheService.selectCache(cachePath);
            String playlistCachePath = "Audio600841_cache.dat";
            audioCacheService.mergeCacheFile(playlistCachePath);
            startCacheSync();
        }
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Clears the bound flag and the holder. Cache actions then fall back to starting the
            // cache service with intents instead of calling it directly.
            cacheBound = false;
            cacheServiceHolder = null;
        }
    };

    /*
        The BroadcastReceiver that handles broadcasts
        from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing the playlist shown here, so
         * events from another playlist never change this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.evletix.mixalbum.adellabaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.STATE");
                // The STATE extra must hold the name of an AudioService.State constant, because
                // valueOf throws for any other string.
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state) {
                    // Preparing shows the new title, shows the pause button and resets progress to
                    // 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped event that arrives after a
                        // restart finds the view again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // A title that already reads as "no track" is kept. Any other title is
                        // cleared to an empty string when playback stops.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        bindPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so that each row reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.evletix.mixalbum.adellabaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPos  = intent.getIntExtra("com.evletix.mixalbum.adellabaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPos);
                    setCurrentTime(TimeFormat.format(currentPos));
                }
            }
            else if ("com.evletix.mixalbum.adellabaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.NOW_PLAYING_TEXT");
                // An empty text shows the "no track" string. While the service is stopped and the
                // title shows anything other than "no track", a new non-empty text is replaced by
                // an empty string. For example, a stopped player showing "Song A" that receives
                // "Song B" ends up with a blank title.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else {
                    // Check if we should set a new status, or preserve the previous status
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.State.Stopped)) {
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.evletix.mixalbum.adellabaru.broadcast.ERROR".equals(action)) {
                // The error text replaces the title, and it is also recorded in statusText through
                // setTrackTitle.
                String errorMsg = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Receives the cache status-change and loaded broadcasts registered in onStart, and handles
     * both the same way.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A row's cache state changed, so the list is redrawn.
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /*
        Broadcast receiver for handling messages
        from the Ringtone Service
    */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both recognised actions are matched, but neither branch changes anything on screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set
            } else if ("com.evletix.mixalbum.adellabaru.SetRingtoneService.ERROR".equals(action)) {
                // Ringtone could not be set
            }
        }
    }

    /*
       Broadcast receiver for handling messages
       from the Playlist manager
   */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles results from the playlist manager service: loaded and expanded lists replace the
         * local playlist, a missing saved list starts an expansion, and errors may stop the
         * refresh animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the service is using the same playlist
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (servicePlaylist.matches(playlist)) {
                            samePlaylist = true;
                        }
                    }
                    else {
                        samePlaylist = true;
                    }
                }
                // The modes are read before the loaded list replaces the local one and are then
                // copied onto it, so the user's current shuffle and repeat choices override
                // whatever the saved file held.
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentMode = getShuffleMode();
                Playlist loadedList = Audio600841_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // Set repeat and shuffle mode
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentMode;
                    // Keep track state
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the merged list back through the manager service, so the stored file
                    // reflects the track state just merged.
                    savePlaylist();
                    // Now we update the service as well
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    bindPlayerUi();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays through the manager service.
                expandPlaylist();
            }
            else if ("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // See if the service is using the same playlist
                boolean samePlaylist = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (servicePlaylist.matches(playlist)) {
                            samePlaylist = true;
                        }
                    }
                    else {
                        samePlaylist = true;
                    }
                }
                Playlist.RepeatMode currentRepeat = getRepeatMode();
                Playlist.ShuffleMode currentMode = getShuffleMode();
                Playlist loadedList = Audio600841_PlaylistManager.getLoadedPlaylist();
                if (loadedList != null) {
                    playlist = loadedList;
                    // Set repeat and shuffle mode
                    playlist.repeatMode = currentRepeat;
                    playlist.shuffleMode = currentMode;
                    // Keep track state
                    mergeLoadedPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Now we update the service as well
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Save and load errors return without any change. An expansion error stops the
                // refresh animation. The STATUS extra must name a PlaylistStatus constant, because
                // valueOf throws otherwise.
                String statusString = intent.getStringExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Passes this activity and the "material" key to the shared static checker, which decides
     * whether the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600841_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets up the views, restores the saved state, and gets the playlist by one of three routes: a
     * load request to the manager service, a synchronous build from resources, or waiting on a
     * manager that is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned here, because onStart uses it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio600841_activity_title);

        // Inflate controls into the container
        ViewStub controlContainer = (ViewStub)findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. Using View.NO_ID as the inflated id means
        // the inflated view keeps its own layout id, and a null result hides the stub.
        if (controlContainer != null) {
            controlContainer.setLayoutResource(R.layout.music_controls);
            controlContainer.setInflatedId(View.NO_ID);
            View controlsView = controlContainer.inflate();
            if (controlsView == null) {
                controlContainer.setVisibility(View.GONE);
            }
        }
        // Setup click listeners for controls
        if (playButton == null) {
            // The play and pause buttons are cached in fields, and updatePlayButtons also looks
            // them up lazily. The other buttons only need their click listener.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Get recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Several methods call recyclerView.getAdapter() without a null check, so the layout must
        // contain this view. A fixed size lets adapter changes skip relayout of the RecyclerView
        // itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Get the theme id used for the app name
        if (themeId == -1) {
            // The theme id is looked up only once, and the share actions use it to get the app
            // name for their fallback text.
            themeId = AppUtils.getThemeId(this);
        }

        // Restore UI state
        boolean showTrackInfo = false;
        // Restores dialog, title and refresh-menu state. A saved pending track forces
        // showTrackInfo to true, so the playlist load below uses a zero max age.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means the metadata fetch was still running when the activity was
            // destroyed. onPrepareDialog starts it again when the progress dialog is shown.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the last title right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check if we should autoplay
        Intent intent = getIntent();
        // The launching intent may name a track index to start, and -1 means none. The index is
        // used once the playlist and the service are both ready.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // The manager is idle. An expandable playlist is requested from it, and any other playlist
        // is built here at once from the resource arrays.
        if (!Audio600841_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600841_track_types, R.array.Audio600841_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Load playlist
                if (!showingTrackInfo && !showTrackInfo) {
                    // 86400000 ms is 24 × 60 × 60 × 1000, one day. While track info is showing or
                    // pending, 0 is passed instead.
                    loadPlaylist(86400000L);
                }
                else {
                    loadPlaylist(0L);
                }
            }
            else {
                // The non-expandable path builds the playlist synchronously, with the same storage
                // path the manager uses, and the stored shuffle and repeat modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storagePath = "Audio600841/playlist_1041922_845159_600841";
                expander = expander.withTracks(
                                    this,
                                    R.array.Audio600841_track_files,
                                    R.array.Audio600841_track_titles,
                                    R.array.Audio600841_track_descriptions,
                                    R.array.Audio600841_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // The manager is busy with this playlist. On a fresh start the expandable flags are
            // worked out here because no bundle restored them, and a running expansion shows the
            // refresh animation.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio600841_track_types, R.array.Audio600841_track_files);
            }
            if (Audio600841_PlaylistManager.isExpanding(this)) {
                // Display expansion in progress
                startRefreshAnimation();
            }
        }

        // Set correct stream for volume buttons
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad layout is loaded here and again in onDelayedAdLoad.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Records the rotation at creation time, or leaves -1 when no display is returned.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the accent from the toolbar theme rather than from a
        // swatch.
        applyToolbarColors(-1);
    }

    /**
     * Works out the accent and dim colors and tints the controls with them. newColor -1 means the
     * toolbar theme's text color is used. If the theme attribute is missing, accentColor keeps its
     * earlier value. The dim color is the theme's secondary color derived from the accent, or the
     * accent itself when there is no theme.
     */
    private void applyToolbarColors(int newColor) {
        if (newColor == -1) {
            int toolbarThemeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                accentColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, toolbarThemeId));
            }
        }
        else {
            accentColor = newColor;
        }
        dimColor = accentColor;
        int toolbarThemeId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            dimColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, toolbarThemeId), accentColor);
        }
        // Apply color scheme
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        // Apply color scheme for other controls
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * A swatch of -1 means no swatch color, so the controls background is left unchanged. The
     * accent from the swatch is still passed on, so the button tints always follow it.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            final LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Binds both services, registers the four receivers, and calls bindPlayerUi. If the service is
     * not connected yet, that call shows the idle state until onServiceConnected runs.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player mode is read from preferences on every start, so changes made elsewhere take
        // effect when the user returns.
        playerType = PodcastPreferences.getPlayerMode(this);

        // Set up service binding
        if ((!serviceBound) && (!bindPending)) {
            // The action and PLAYER_TYPE 0 travel with the bind intent. BIND_AUTO_CREATE creates
            // the service if it is not running.
            bindPending = true;
            Intent intent = new Intent("com.evletix.mixalbum.adellabaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not connected yet, and the pending flag lets
        // onStop unbind it even before the callback arrives.
        if (!cacheBound) {
            cacheBindPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up receiver for AudioService state change broadcasts
        if (audioServiceReceiver == null) {
            // TRACK_CHANGED is part of the filter but has no branch in AudioServiceReceiver, so
            // those broadcasts pass through with no effect.
            IntentFilter intentFilter = new IntentFilter("com.evletix.mixalbum.adellabaru.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.evletix.mixalbum.adellabaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.evletix.mixalbum.adellabaru.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.evletix.mixalbum.adellabaru.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.evletix.mixalbum.adellabaru.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set up receiver for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.evletix.mixalbum.adellabaru.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set up receiver for playlist loading and expanding notification broadcasts
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.LOADED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }

        // Update UI if already bound
        bindPlayerUi();
    }

    /**
     * On return from the background, an expandable playlist is refreshed from the manager's last
     * status: an EXPANDED result is expanded again, and a SAVED one is reloaded with a one-day max
     * age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio600841_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the scroll position and current track each time the screen is paused, and clears the
     * configuration-change flag.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the playlist unless a save is already running, cancels the cache sync, unbinds both
     * services, removes all receivers, and clears the cached views. The reverse steps happen in
     * onStart.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio600841_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel any tasks
        if (cacheSyncTask != null) {
            // Cancelling with interrupt stops the loop at its next isCancelled check, and
            // onPostExecute is then skipped.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Clear service binding
        if (serviceBound || bindPending) {
            // The binding is released even if it never connected, because the pending flag is also
            // checked.
            unbindService(serviceConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound || cacheBindPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindPending = false;
        }

        // Clear broadcast receivers
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Clear cached views
        trackTitleView = null;
        // The title view and seek bar are found again after restart. bindPlayerUi and
        // setTrackTitle look them up when they are null.
        seekBar = null;

        // Collapses the refresh action view and clears any deferred start request.
        stopRefreshAnimation();
    }

    /**
     * Cancels a running metadata fetch and drops the service reference before the base class is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        // Clear any tasks
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clear other members
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Marks that the activity is going through a configuration change. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the dialog, title and refresh-menu state read back in onCreate. The scroll offset is
     * written only while the track info dialog is showing, so otherwise onCreate reads the default
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save value of private members
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                // Remember scroll position so it can be restored
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null){
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Start expansion service
        Intent intent = new Intent("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600841_PlaylistManager.class);
        // Unlike the build in onCreate, this expander gets no track arrays. Its playlist is
        // published as the loaded playlist, and the manager service expands the resource ids
        // passed in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storagePath = "Audio600841/playlist_1041922_845159_600841";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityName = getClass().getName();
        // Must run before startService, so the manager finds this playlist when it handles the
        // EXPAND action.
        Audio600841_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600841_track_files);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600841_track_titles);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600841_track_descriptions);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600841_track_types);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", "Audio600841_playlist.json");
        // Save the playlist as soon as it is expanded
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The result comes back as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the
        // animation started below.
        startService(intent);
        // Display expansion in progress
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, restores the scroll position and handles autoplay. Autoplay
     * starts only if the service is stopped, or paused on a different playlist. For example, with
     * autoPlayTrack 2 and the service paused on this same list, nothing restarts, yet
     * autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // Set up the adapter
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once and receives this activity as its click and context menu
            // listeners. Later calls only swap its playlist.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600841);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Starts a fresh cache sync for the new list, if both services are bound.
        startCacheSync();
        // Update recyclerview scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        // The row index saved by savePlaybackState in the activity's own preferences. It defaults
        // to row 0.
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Check if we should autoplay
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // matches handles a null service playlist. samePlaylist is false then, so a paused
                // service with no list also allows autoplay.
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending play-first request there is nothing more to do, and
                // playFirstPending is left unchanged.
                if (!playFirstPending) {
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            // Reached only after an autoplay check ran, so a repeated refresh cannot start
            // playback a second time.
            playFirstPending = false;
        }
    }

    /**
     * Negative positions are ignored, and other positions start that track.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) { return; }
        playTrack(position);
    }

    /**
     * Starts the track at this position through the playback service. It does nothing unless the
     * adapter holds an item at the position and the service reference exists.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            // The current index is set even when the service is missing, so the rows still show
            // the chosen track.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            // The service always receives this activity's playlist, replacing whatever it was
            // playing, and then gets a PLAY intent that carries the chosen index.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", position);
            startService(intent);
            // Setting the title view to null makes bindPlayerUi replace the title with the new
            // now-playing text.
            trackTitleView = null;
            // If the connection dropped, the same play intent is used to bind again. Otherwise the
            // UI is refreshed at once.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                bindPlayerUi();
            }
        }
    }

    /*
     * Gets the audio settings
     */
    private SharedPreferences getPrefs() {
        // A named preferences file that holds the repeat and shuffle modes. It is separate from
        // getPreferences, which holds the list position and player state.
        return getSharedPreferences("com.evletix.mixalbum.adellabaru.AudioActivity", Context.MODE_PRIVATE);
    }

    /*
     * Sets the repeat mode
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // Applies the repeat mode to the service, the playlist and the icon, stores it
        // synchronously with commit, and shows the toast only for a non-empty message.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Always save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /*
     * Sets the shuffle mode
     */
    private void setShuffleMode(Playlist.ShuffleMode playMode, String toastMessage) {
        // Choosing SHUFFLE reshuffles the local list on every call. Choosing SEQUENTIAL only
        // changes the mode flag and does not restore the order here.
        if (playlist != null) {
            playlist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            // Keep the service's playlist in sync with ours
            servicePlaylist.shuffleMode = playMode;
            if (playMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or when its
                // order differs from the local one, so a list already in the local order is not
                // shuffled into a different order.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playMode);
        // Always save preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", playMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null) {
            if (toastMessage.length() > 0) {
                showToast(toastMessage);
            }
        }
    }

    /*
    * Gets the repeat mode
    */
    private Playlist.RepeatMode getRepeatMode() {
        // The stored preference wins, and OFF is the default when nothing is stored. The playlist,
        // service and OFF fallbacks apply only when no preferences object is returned. valueOf
        // throws if the stored text is not a RepeatMode name.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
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

    /*
    * Gets the shuffle mode
    */
    private Playlist.ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, under the PLAYLIST_MODE key with SEQUENTIAL as the
        // default. The stored text must be a ShuffleMode name.
        Playlist.ShuffleMode playMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            playMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playMode == null) {
            if (playlist != null) {
                playMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playMode = audioService.getShuffleMode();
            }
            else {
                playMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playMode;
    }

    /*
    * Save the current playback state in preferences
    */
    private void savePlaybackState() {
        // Stores the first fully visible row, with NO_POSITION saved as 0, along with the player
        // state and current index. refreshList reads listIndex back to restore the scroll.
        if (layoutManager != null) {
            final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            final int listIndex = (index == RecyclerView.NO_POSITION ? 0 : index);
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.currentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Builds the toolbar menu. The share action is forced onto the bar when enabled, and the
     * refresh action is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Set up share button
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Set up refresh button
        if (needRefresh) {
            // Once the refresh item exists, a refresh animation that was requested earlier is
            // started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL checks "on".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int checkedItem = R.id.shuffle_mode_on;
                Playlist.ShuffleMode currentMode = getShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkedItem = R.id.shuffle_mode_off;
                }
                MenuItem item = subMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                int checkedItem = R.id.repeat_mode_off;
                Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case ONE_TRACK:
                        checkedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(checkedItem);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled;
        // Items that are handled return true. Otherwise the selection falls through to the base
        // class, and that includes the shuffle items, which set the mode and still return false.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, because refreshList uses it once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items work only once a playlist exists. Before that they count as
                // unhandled.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String messageToSend = "";
                // Priority given to the song being played
                if ((audioService != null) && (audioService.hasTrack())) {
                    // A track loaded in the service takes priority, even from another playlist.
                    // With the title "Song" and a web URL, the message is the listening-to
                    // sentence for "Song" followed by a space and the URL.
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
                        messageToSend = getString(R.string.listening_to, title);
                    }
                    AudioItem playingSong = audioService.getCurrentItem();
                    // The URL is appended only for web items, and a leading space is added only if
                    // a title came first.
                    if (playingSong != null && playingSong.isWebUrl()) {
                        if (messageToSend.length() > 0) {
                            messageToSend += " ";
                        }
                        messageToSend += playingSong.uri;
                    }
                }
                else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    // With no service track, the local current item's share text is used.
                    messageToSend = buildShareText(playlist.getCurrentItem());
                }
                // Use a stock sentence if we couldn't find a song title
                String textToSend = messageToSend.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : messageToSend;
                // An empty message falls back to the listening-to sentence with the app name. The
                // text is then sent through the plain-text share chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToSend);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends STOP to the service whenever it is connected, whichever playlist it is
            // playing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // This covers both the explicit false cases and the default branch.
        return handled || super.onOptionsItemSelected(item);
    }

    /*
     * Indicates whether the service is currently using the playlist
     * that is displayed in the UI.
     */
    private boolean isPlayingPlaylist() {
        // True only when the service and the local list both exist and the local list matches the
        // service's. Most control and broadcast handling depends on this check.
        boolean playingPlaylist = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (playlist.matches(servicePlaylist)) {
                    playingPlaylist = true;
                }
            }
        }
        return playingPlaylist;
    }

    /**
     * Adds the long-press actions for a valid row, with the row position as each item id and the
     * action as the group. The ringtone entry needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.itemAt(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENUITEM_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasTelephony()) {
                    menu.add(MENUITEM_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                menu.add(MENUITEM_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENUITEM_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENUITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes a long-press action by its group id, using the item id as the track position. An id
     * of -1 and unknown groups are passed to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int listID = item.getItemId();
        if (listID == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == MENUITEM_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem itemSelected = playlist.itemAt(listID);
                if (itemSelected != null) {
                    itemSelected.source.isLive();
                    // Setting the pending track and then showing the progress dialog starts the
                    // fetch, because onPrepareDialog reads pendingTrackItem.
                    pendingTrackItem = itemSelected;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        Intent intent = null;
        AudioItem itemSelected = null;
        switch (groupId) {
            case MENUITEM_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // On devices that require it, the write-settings grant is requested first.
                    // onActivityResult then continues to the storage permission step.
                    if (canWriteSettings()) {
                        requestPermissionAndSet(MENUITEM_GROUP_RINGTONE, listID);
                    }
                    else {
                        requestWriteSettingsAndSet(MENUITEM_GROUP_RINGTONE, listID);
                    }
                }
                break;
            case MENUITEM_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(MENUITEM_GROUP_NOTIFICATION, listID);
                    }
                    else {
                        requestWriteSettingsAndSet(MENUITEM_GROUP_NOTIFICATION, listID);
                    }
                }
                break;
            case MENUITEM_GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestPermissionAndSet(MENUITEM_GROUP_ALARM, listID);
                    }
                    else {
                        requestWriteSettingsAndSet(MENUITEM_GROUP_ALARM, listID);
                    }
                }
                break;
            // Shares the long-pressed track rather than the one playing. A missing item or a
            // missing playlist shows an error toast instead.
            case MENUITEM_GROUP_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        itemSelected = playlist.itemAt(listID);
                        if (itemSelected != null) {
                            String messageToSend = buildShareText(itemSelected);
                            // Use a stock sentence if we couldn't find a song title
                            String textToSend = messageToSend.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, themeId)) : messageToSend;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, textToSend);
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
            case MENUITEM_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    itemSelected = playlist.itemAt(listID);
                    // Only items with a non-live source can be downloaded, so live streams are
                    // skipped silently.
                    if (itemSelected != null && itemSelected.hasSource() && !itemSelected.source.isLive()) {
                        // Each request code comes from IdGenerator.next. The play and load
                        // PendingIntents therefore get separate codes and do not overwrite each
                        // other.
                        int pendingId = IdGenerator.next();
                        Playlist autoPlayPlaylist = playlist;
                        String title = itemSelected.title;
                        // Start playback once the media is downloaded
                        Intent pendingIntent = new Intent("com.evletix.mixalbum.adellabaru.audio.action.PLAY", null, this, AudioService.class);
                        // The pending play intent carries the track index, player type, playlist
                        // id, manager prefix and optional title, so that playback can start after
                        // the download completes.
                        pendingIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", listID);
                        pendingIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
                        if (autoPlayPlaylist != null) {
                            pendingIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_ID", autoPlayPlaylist.id);
                        }
                        pendingIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_MANAGER_PREFIX", Audio600841_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            pendingIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.TITLE", title);
                        }
                        // A nested PendingIntent wraps a manager load request for the saved
                        // playlist file, and its request code comes from IdGenerator.next.
                        Intent loadIntent = Audio600841_PlaylistManager.createLoadIntent(this, "Audio600841_playlist.json");
                        pendingIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // Flags 0 means an existing PendingIntent with the same request code and
                        // an equal intent would be reused, which is why each one gets a fresh
                        // code.
                        PendingIntent pendingPlay = PendingIntent.getService(this, pendingId, pendingIntent, 0);
                        if (pendingPlay != null) {
                            // When the cache service is bound it is called directly. Otherwise a
                            // DOWNLOAD intent with the autoplay extras starts the service.
                            if (audioCacheService != null) {
                                // Start download using service
                                audioCacheService.startDownload(itemSelected.uri, false, true, pendingPlay);
                            }
                            else {
                                intent = new Intent("com.evletix.mixalbum.adellabaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", itemSelected.uri);
                                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", true);
                                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENUITEM_GROUP_DOWNLOAD:
                if (playlist != null) {
                    itemSelected = playlist.itemAt(listID);
                    if (itemSelected != null && itemSelected.hasSource() && !itemSelected.source.isLive()) {
                        // Queues the download without autoplay, through the bound service or
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(itemSelected.uri);
                        }
                        else {
                            intent = new Intent("com.evletix.mixalbum.adellabaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", itemSelected.uri);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENUITEM_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs a bound cache service. There is no intent fallback, so an
                // unbound cache ignores the request.
                if (playlist != null && audioCacheService != null) {
                    itemSelected = playlist.itemAt(listID);
                    if (itemSelected != null) {
                        audioCacheService.cancelDownload(itemSelected.uri);
                    }
                }
                break;
            case MENUITEM_GROUP_PLAY_NEXT:
                // Both play-next and play-last start the chosen track at once through playTrack.
                playTrack(listID);
                break;
            case MENUITEM_GROUP_PLAY_LAST:
                playTrack(listID);
                break;
            case MENUITEM_GROUP_PAUSE:
                // Pause and stop act only when the service is playing this playlist and the
                // long-pressed row is its current track.
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listID)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case MENUITEM_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listID)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case MENUITEM_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track, the player seeks to 0 and the cached progress is
                    // cleared. For any other track, only the cached progress is cleared, which
                    // needs the cache service.
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(listID)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(listID), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(listID), 0);
                        changed = true;
                    }
                    // Rows are redrawn only if a reset actually happened.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENUITEM_GROUP_DELETE:
                if (playlist != null) {
                    itemSelected = playlist.itemAt(listID);
                    if (itemSelected != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when it is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(itemSelected.uri);
                        }
                        else {
                            intent = new Intent("com.evletix.mixalbum.adellabaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", itemSelected.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every group handled above returns true, even if its action did nothing.
        return true;
    }

    /*
     * Requests the storage permission if needed, then sets the track as a sound.
     */
    private void requestPermissionAndSet(int ringtoneType, int listID) {
        // Records the action and track before any asynchronous step, because
        // onRequestPermissionsResult and the dialog listeners read these fields instead of
        // parameters.
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = listID;
        // Without storage permission, the user is asked, with an explanation first when the
        // platform says one should be shown. The group id is the request code, and the sound is
        // set later in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Permission not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user first
                showPermissionDialog(
                                     getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            switch (which){
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                permissionRequestCode = -1;
                                                permissionTrackIndex = -1;
                                                return;
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Uses the field rather than the parameter. The
                                                // field still holds the group id, because nothing
                                                // clears it before the button is pressed.
                                                ActivityCompat.requestPermissions(
                                                                                  Audio600841.this,
                                                                                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                  permissionRequestCode
                                                                                  );
                                                return;
                                            default:
                                                permissionRequestCode = -1;
                                                permissionTrackIndex = -1;
                                                return;
                                            }
                                        }
                                     },
                                     new DialogInterface.OnCancelListener() {
                                        @Override
                                        public final void onCancel(DialogInterface dialog) {
                                            permissionRequestCode = -1;
                                            permissionTrackIndex = -1;
                                        }
                                     }
                                    );
                return;
            }
            ActivityCompat.requestPermissions(
                                              this,
                                              new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                              ringtoneType
                                             );
            return;
        }
        // Permission has already been granted
        switch (ringtoneType) {
            // Permission is already held, so the sound is set at once and the pending fields are
            // cleared.
            case MENUITEM_GROUP_RINGTONE:
                setAsSound(listID, SOUND_TYPE_RINGTONE);
                break;
            case MENUITEM_GROUP_NOTIFICATION:
                setAsSound(listID, SOUND_TYPE_NOTIFICATION);
                break;
            case MENUITEM_GROUP_ALARM:
                setAsSound(listID, SOUND_TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back-button or
     * outside-touch cancels go to the cancel listener.
     */
    private void showPermissionDialog(String alertMessage, DialogInterface.OnClickListener okDialogListener,
                                      DialogInterface.OnCancelListener cancelDialogListener) {
        new AlertDialog.Builder(this)
            .setMessage(alertMessage)
            .setPositiveButton(android.R.string.ok, okDialogListener)
            .setNegativeButton(android.R.string.cancel, okDialogListener)
            .setOnCancelListener(cancelDialogListener)
            .create()
            .show();
    }

    /**
     * requestCode is the context menu group passed to requestPermissions. The track comes from
     * permissionTrackIndex. An empty grantResults array means the request was interrupted, and
     * nothing is set then.
     */
    @Override
    public void onRequestPermissionsResult(
                                           int requestCode,
                                           String[] permissions,
                                           int[] grantResults
                                          ) {
        switch (requestCode) {
            case MENUITEM_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, SOUND_TYPE_RINGTONE);
                }
                break;
            }
            case MENUITEM_GROUP_NOTIFICATION: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, SOUND_TYPE_NOTIFICATION);
                }
                break;
            }
            case MENUITEM_GROUP_ALARM: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(permissionTrackIndex, SOUND_TYPE_ALARM);
                }
                break;
            }
            default: {
                // Codes that are not ours go to the base class.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Clear any pending request
        permissionRequestCode = -1;
        // Cleared on every result, granted or not, so a stale track index is never reused.
        permissionTrackIndex = -1;
    }

    /*
     * Asks the user to open the settings screen to grant the permission
     * to write settings.
     */
    private void requestWriteSettingsAndSet(final int ringtoneType, final int listID) {
        // Records the pending action, then offers to open the system write-settings screen for
        // this package. The result arrives in onActivityResult under REQUEST_WRITE_SETTINGS.
        permissionRequestCode = ringtoneType;
        permissionTrackIndex = listID;
        showPermissionDialog(
                             getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public final void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            permissionRequestCode = -1;
                                            permissionTrackIndex = -1;
                                            return;
                                        case DialogInterface.BUTTON_POSITIVE:
                                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                            intent.setData(Uri.parse("package:com.evletix.mixalbum.adellabaru"));
                                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                            return;
                                        default:
                                            permissionRequestCode = -1;
                                            permissionTrackIndex = -1;
                                            return;
                                     }
                                 }
                             },
                             new DialogInterface.OnCancelListener() {
                                 @Override
                                 public final void onCancel(DialogInterface dialog) {
                                     permissionRequestCode = -1;
                                     permissionTrackIndex = -1;
                                 }
                            }
                           );
    }

    /**
     * Before Android M the write-settings check is skipped and the method returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /*
     * Fills in the track info fields and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem audioItem, final FetchResult streamInfo) {
        // Clears the task and pending item at once, then does the UI work through the handler. The
        // handler was created on the activity's thread, so the dialog calls run there even when
        // this is called from a task callback.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Remove the in-progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // The empty sentinel is compared by reference, so only the shared
                    // FetchResult.empty() instance counts as "no info".
                    if ((streamInfo != null) && (streamInfo != FetchResult.empty())) {
                        // streamInfo.getTitle must not be null here, because its length is read
                        // without a check.
                        String newLine = System.getProperty("line.separator");
                        String nowPlaying = streamInfo.getTitle();
                        if (nowPlaying.length() > 0) {
                            // A non-empty now-playing text is shown under the track title after a
                            // blank line. For example "Radio" and "Song" give "Radio", an empty
                            // line, then "Song".
                            trackInfoTitle = audioItem.title + newLine + newLine + nowPlaying;
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Builds the stream section as lines for status, current/total listeners,
                        // peak, maximum and bitrate. online values other than 0 count as online.
                        trackInfoShoutcast = getString(
                                                        streamInfo.online != 0 ? R.string.metadata_status_online :
                                                                            R.string.metadata_status_offline) + newLine;
                        trackInfoShoutcast += getString(
                                                        R.string.metadata_current_listeners,
                                                        streamInfo.currentListeners,
                                                        streamInfo.totalListeners) + newLine;
                        trackInfoShoutcast += getString(
                                                        R.string.metadata_peak_listeners,
                                                        streamInfo.peakListeners) + newLine;
                        trackInfoShoutcast += getString(
                                                        R.string.metadata_max_listeners,
                                                        streamInfo.maxListeners) + newLine;
                        trackInfoShoutcast += getString(
                                                        R.string.metadata_bitrate,
                                                        streamInfo.bitrate);
                    }
                    else {
                        // Without stream info, only the title is shown and the stream section is
                        // empty, so onPrepareDialog hides it.
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared, so those sections stay hidden,
                    // and the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * A null url counts as not new. A live track with no uri then shows empty stream info instead
     * of fetching.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Creates the two managed dialogs. The track info view is stored in a field because
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                       new DialogInterface.OnClickListener() {
                           @Override
                           public final void onClick(DialogInterface dialog, int whichButton) {
                               showingTrackInfo = false;
                           }
                       })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                       @Override
                       public final void onCancel(DialogInterface dialog) {
                           showingTrackInfo = false;
                       }
                    })
                   .create();
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                dialog = loadingDialog;
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Dismiss the dialog and cancel the task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Fills the track info dialog from the fields, or, for the progress dialog, starts the
     * metadata fetch for the pending track. It runs on every showDialog call, so each showing
     * starts a new fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while showingTrackInfo is set. Otherwise the views keep
            // their previous contents.
            if (showingTrackInfo && (trackInfoView != null)) {
                // Title
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows a "no title" string instead of hiding the row.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    }
                    else {
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Artist
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section below follows the same rule: non-empty text shows the heading,
                // divider and text, and anything else hides all three.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Album
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Year
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Shoutcast
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // Description
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after the new description has been laid
                        // out. An immediate scrollTo could be cut short by the old content height.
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
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A pending item means a fetch should run. Live sources use the stream metadata task,
            // assets are read from the package assets, and other sources use the remote metadata
            // task.
            if (pendingTrackItem != null) {
                // Still waiting for info
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem.source.isLive()) {
                    // A live track whose uri is null or equals lastBadHtml shows empty stream info
                    // at once, without any network request.
                    if (!isNewTrackInfo(audioItem.uri)) {
                        showTrackInfo(audioItem, FetchResult.empty());
                        return;
                    }
                    pendingTrackItem = audioItem;
                    // The listener is built with this activity and the item, and it receives the
                    // task's results.
                    ShoutcastMetadataTask.FetchCallback callback = new Audio600841_TrackInfoFetchListener(this, audioItem);
                    ShoutcastMetadataTask streamInfoTask = new ShoutcastMetadataTask(callback);
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{audioItem.uri});
                }
                else {
                    pendingTrackItem = audioItem;
                    TrackInfoCallback callback = new Audio600841_TrackInfoReadyListener(this, audioItem);
                    // The same callback is shared by the asset and remote metadata tasks.
                    if (audioItem.isAsset()) {
                        // Read the metadata from the asset file
                        AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetMetadataTask;
                        try {
                            String assetFilename = audioItem.uri;
                            // Asset paths are made relative to the playlist folder when one is
                            // set. Example: the folder "music" with "a.mp3" opens "music/a.mp3". A
                            // playlist still loading after a restore gives no folder.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null) {
                                if (!"".equals(folder)) {
                                    assetFilename = folder + "/" + assetFilename;
                                }
                            }
                            // openFd throws IOException when the asset is missing. The asset also
                            // has to be stored uncompressed in the package for a file descriptor
                            // to be opened.
                            AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                            assetMetadataTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // On failure the task and pending item are cleared, and a fallback
                            // runnable for this track is posted instead of leaving the progress
                            // dialog open.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio600841_TrackInfoFallbackRunnable(this, audioItem));
                            }
                        }
                    } else {
                        // Read the metadata from the media uri
                        RemoteMetadataTask remoteMetadataTask = new RemoteMetadataTask(callback);
                        // Non-asset, non-live sources are read by uri in the background.
                        trackInfoTask = remoteMetadataTask;
                        remoteMetadataTask.execute(new String[]{audioItem.uri});
                    }
                }
            }
            else {
                // Dismiss dialog still in progress
                if (handler != null) {
                    // Reached when the progress dialog is prepared with no pending item, so a
                    // runnable built with this activity is posted rather than starting a fetch.
                    handler.post(new Audio600841_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen returns, a granted write permission continues to the storage
        // permission step for the recorded action. A refusal clears the pending request.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Result of settings request to write settings
            if (canWriteSettings()) {
                if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
                    requestPermissionAndSet(permissionRequestCode, permissionTrackIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        // The base class still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Detects telephony availability.
     */
    private boolean hasTelephony() {
        // A missing telephony manager counts as having telephony. Only a phone type of NONE makes
        // this false.
        boolean hasTelephony = false;
        TelephonyManager tmgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tmgr != null) {
            if (tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = true;
            }
        }
        else {
            hasTelephony = true;
        }

        return hasTelephony;
    }

    /**
     * Hands the track to the ringtone service as the requested sound type. It needs mounted
     * external storage, a playlist, a valid index and a non-live source, and a ringtone also needs
     * telephony. Each failed check shows a toast instead.
     */
    private void setAsSound(int listID, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem itemSelected = null;
                if (playlist.isValidIndex(listID)) {
                    itemSelected = playlist.itemAt(listID);
                }
                if (itemSelected != null) {
                    if (itemSelected.source.isLive()) {
                        Toast.makeText(
                                       this,
                                       getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                       Toast.LENGTH_LONG
                        ).show();
                    }
                    else {
                        if (!hasTelephony()) {
                            if (soundType == SOUND_TYPE_RINGTONE) {
                                Toast.makeText(
                                               this,
                                               R.string.unable_to_set_ringtone_on_wifi,
                                               Toast.LENGTH_LONG
                                ).show();
                                return;
                            }
                        }
                        // Start service to set sound type
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The item, the playlist folder and the numeric sound type are sent as
                        // extras, and the service reports back through broadcasts that
                        // SetRingtoneReceiver receives.
                        intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.AUDIO_ITEM", itemSelected);
                        intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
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
            Toast.makeText(
                           this,
                           getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                           Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Turns a sound type into its display name for toasts. Any value besides the three SOUND_TYPE
     * constants throws.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case SOUND_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case SOUND_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case SOUND_TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }

    /**
     * Builds the share sentence for one track. Title "Song" with artist "A" and album "B" gives
     * "Song (A, B)", a web URL is appended after a space, and the whole text is wrapped in the
     * listening-to string. A track with no title uses its uri, and a track with neither gives "".
     */
    private String buildShareText(AudioItem itemSelected) {
        String messageToSend = "";
        if (itemSelected != null) {
            String title = itemSelected.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = itemSelected.artist;
                String album = itemSelected.album;
                String year = itemSelected.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The bracket lists whichever of artist, album and year are present, in that order
                // and separated by commas.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                messageToSend = title;
                // Append URL if the item may be shared
                if (itemSelected.isWebUrl()) {
                    if (messageToSend.length() > 0) {
                        messageToSend += " ";
                    }
                    messageToSend += itemSelected.uri;
                }
            }
            else {
                String url = itemSelected.uri;
                if ((url != null) && (url.length() > 0)) {
                    messageToSend = itemSelected.uri;
                }
            }
        }
        // Only non-empty text is wrapped, so callers can detect "" and use their own fallback.
        if (messageToSend.length() > 0) {
            messageToSend = getString(R.string.listening_to, messageToSend);
        }

        return messageToSend;
    }

    /**
     * Handles the transport buttons. Prev and next go to the service when it is playing this
     * playlist. Otherwise they only move the local current index and redraw the rows, without
     * starting playback.
     */
    @Override
    public void onClick(View v) {
      if (v != null) {
        int viewID = v.getId();
        if (viewID == R.id.play) {
            playEntry();
        }
        else if (viewID == R.id.pause) {
            pauseEntry();
        }
        else if (viewID == R.id.stop) {
            stopEntry();
        }
        else if (viewID == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
        else if (viewID == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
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
        else if (viewID == R.id.indicator_shuffle) {
            toggleShuffleIcon();
        }
        else if (viewID == R.id.indicator_repeat) {
            toggleRepeatIcon();
        }
      }
    }

    /*
     * Shows a short toast, reusing the same toast instance.
     */
    private void showToast(String message) {
        // Reuses one toast, so quick repeated taps replace the text on screen instead of queueing
        // several toasts.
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

    /**
     * Plays from the local current index. The service is first given this activity's playlist, and
     * the index may be -1 when no track is selected, as the goto_current_track handler shows.
     */
    private void playEntry() {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int currentIndex = 0;
            if (playlist != null) {
                currentIndex = playlist.currentIndex();
            }
            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", currentIndex);
            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
            startService(intent);
        }
    }

    /**
     * Sends PAUSE to the connected service. Nothing happens while it is not bound.
     */
    private void pauseEntry() {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Sends STOP to the connected service. Nothing happens while it is not bound.
     */
    private void stopEntry() {
        if (audioService != null) {
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise startProgressWhenReady
     * defers the animation until onCreateOptionsMenu finds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if the menu exists, and always cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /*
     * Binds the player state to the activity UI components.
     */
    private void bindPlayerUi() {
        // Re-reads the player state into the controls. The seek bar is found again on every call,
        // because onStop sets it to null.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls are live only when the service plays this playlist. Otherwise the
            // screen is reset to the idle "no track" state.
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar range is the track duration, in the same units as
                    // getCurrentPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached yet or the title is
                    // empty or "no track", so a status or error text is kept.
                    if ((trackTitleView == null) ||
                        (statusText == null) ||
                        (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Set seekBar progress and current time
                    int currentPos = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the bar and time show zero.
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormat.format(currentPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    // Set total time
                    int trackLength = audioService.getDuration();
                    if (trackLength != -1) {
                        setTotalTime(TimeFormat.format(trackLength));
                    }
                    else {
                        setTotalTime("0:00");
                    }
                    // Progress polling is started only while playing. progressRunnable then keeps
                    // rescheduling itself until playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call. Only changes made by the user seek,
                // so setProgress calls from the code do not feed back into the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                // The time label follows the drag even if the service has switched
                                // to another playlist in the meantime.
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /*
     * Hands the loaded playlist to the service, keeping the current track
     * selected when the service is playing the same playlist.
     */
    private void mergeLoadedPlaylist(Playlist incomingList) {
        // Gives the freshly loaded list to the service. When the service plays a different
        // matching copy, the service's current track is carried over into the new list, along with
        // the player state. A service playlist that does not match the new list is left alone.
        if (audioService != null && incomingList != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // When the service already holds an equal copy of the local list, no index mapping
                // is needed.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(incomingList)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item really
                    // playing. For example, index 3 holding a different item leads to a search of
                    // the new list, by item and then by uri, which may find it at 5.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = incomingList.indexOf(currentItem);
                            if (index == -1) {
                                index = incomingList.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range is ignored, and the new list keeps its
                    // own current index.
                    if (incomingList.isValidIndex(index)) {
                        incomingList.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever a service playlist exists, even when the
                // index mapping was skipped.
                incomingList.playerState = audioService.getState();
            }
            // Reached whenever the service and the new list exist, unless the early return for a
            // non-matching service playlist was taken.
            audioService.setPlaylist(incomingList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Asks the manager to load the saved playlist file. The max age is passed through unchanged,
     * and the result arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.action.LOAD", null,
                this, Audio600841_PlaylistManager.class);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", "Audio600841_playlist.json");
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the current list as the manager's loaded playlist, then asks it to save under the
     * shared file name. The order matters, because the manager saves whatever is published when it
     * handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.action.SAVE", null,
                this, Audio600841_PlaylistManager.class);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", "Audio600841_playlist.json");
        Audio600841_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /*
     * Returns whether the cached file exists on disk.
     */
    private boolean isCachedFilePresent(String fileName) {
        // True only while the cache service is bound and the name is a non-empty path of an
        // existing file.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Runs only once both services are bound and a playlist exists. An earlier sync is cancelled
     * first, so at most one task writes cache flags at a time.
     */
    private void startCacheSync() {
        if (serviceBound && cacheBound && playlist != null) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Aligns each tracked cache entry with Wi-Fi, file presence and playback in the background,
     * and redraws the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * The task reads the activity's fields directly from its background thread, so it must be
         * set before execute.
         */
        Audio600841 activity;

        @Override
        protected final void onPostExecute(Boolean cacheChanged) {
            // Redraws only for a task that was not cancelled and that reported a change.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            // With no playlist or no cache service, the task returns false and changes nothing.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Network state is read once per run, so every entry is judged against the same
                // snapshot.
                boolean wifiConnected = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against the
                    // empty item instead of the service's current item.
                    AudioItem currentMediaItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // The loop checks isCancelled on each pass, so a new sync or onStop ends it
                    // early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentMediaItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pin stays only while on Wi-Fi and while the file still
                                // exists on disk. Otherwise the item is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(wifiConnected && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setPinned(url, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A downloaded entry that is not pinned becomes pinned on
                                    // Wi-Fi when its file exists. Otherwise its status returns to
                                    // NONE. Both cases count as a change.
                                    if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // Start queued downloads and stop items that are no longer playing
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued entries start downloading when online, except live
                                // sources. A PLAYING or STREAMING entry that is no longer the
                                // service's current item is marked STOPPED.
                                if (online && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.hasSource() && !audioItem.source.isLive()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                        || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // Reflect the playback state of the current item
                            if (samePlaylist && isCurrentItem) {
                                // The current item's status follows the player: STREAMING or
                                // PLAYING while it plays, PAUSED while paused. A stopped player
                                // leaves the status unchanged and skips the change flag.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the pin rules run, and no playback status
                    // is touched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A pinned entry stays pinned only on Wi-Fi with its file present.
                                // Otherwise it is unpinned. Of the unpinned entries, only
                                // downloaded ones are looked at further.
                                if (cacheItem.pinned) {
                                    if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setPinned(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setPinned(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxes the result for onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Shows exactly one of play or pause. It counts as playing only when the flag is true and the
     * service is playing this playlist, so playback of another list shows the play button.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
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
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in the dim color. SHUFFLE keeps the
     * current drawable and switches it to the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (playMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Flips between SEQUENTIAL and SHUFFLE based on the stored mode, and shows a toast with the
     * new state.
     */
    private void toggleShuffleIcon() {
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            // Shuffle is off, so turn it on
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
            // Shuffle is on, so turn it off
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
    }

    /*
     * Updates the imageview used for the repeat mode controller
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK is the only mode with its own drawable. OFF and unknown modes are dimmed, and
        // the others use the accent color.
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /*
     * Cycles the repeat mode: Off > One > All > Off
     */
    private void toggleRepeatIcon() {
        // Each step shows a toast naming the new mode. A mode outside the three cases leaves the
        // setting unchanged.
        Playlist.RepeatMode currentMode = getRepeatMode();
        switch (currentMode) {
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

    /**
     * Looks up the total time view once and caches it. Nothing happens when the layout lacks it.
     */
    private void setTotalTime(String timeString) {
        if (timeTotalView == null) {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(timeString);
        }
    }

    /**
     * Caches the current time view, which the blink runnable and stopBlinking also use.
     */
    private void setCurrentTime(String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * statusText is updated even when the view is missing, because save and restore and the "no
     * track" checks read statusText rather than the view.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Stops the blinker only once the time view has been found, then forces the view visible so
     * the blink never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null) {
            if (timeCurrentView != null) {
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }
}
