/*
 * Shows a list of audio tracks with a control bar, and drives playback through a separately
 * running AudioService. The list either comes straight from resource arrays or, when
 * Playlist.isExpandable says so, from Audio600840_PlaylistManager, which loads, expands and saves
 * it as a JSON file and reports back through local broadcasts and its static current playlist.
 * onStart binds the player and cache services and registers four broadcast receivers; onStop
 * saves, cancels the cache task, unbinds and unregisters, so code that depends on a service must
 * cope with either service being absent. Commands reach the player mostly as started-service
 * intents, plus a few direct calls. Its state comes back as broadcasts, which are ignored unless
 * the service holds this screen's playlist. Row context menus add ringtone setting behind
 * permission prompts, sharing, cache downloads and a track info dialog filled by background
 * metadata tasks.
 */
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

/**
 * Registers itself as the click listener for the control bar buttons and as both row listeners of
 * PlaylistAdapter, which is why refreshList passes this three times to the adapter constructor.
 */
public class Audio600840 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {

    /**
     * Set once in onCreate. Every receiver is registered and unregistered through this same
     * instance, so the broadcasts this class listens for must be sent through
     * LocalBroadcastManager to arrive.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getThemeId, and the share actions
     * pass it to AppUtils.getAppName for their fallback text.
     */
    int themeId = -1;

    // Handle permission requests (to write to external storage)
    private int permissionRequest = -1;
    /**
     * Together these carry a pending context-menu request across the permission dialog, the system
     * settings screen and the permission callback. permissionRequest is the menu group (1
     * ringtone, 2 notification, 3 alarm) and permissionTrack the row position; -1 in both means
     * nothing is pending.
     */
    private int permissionTrack = -1;

    /**
     * Re-read from PodcastPreferences at every onStart.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    private static boolean enabled = true;

    /**
     * One Toast reused by showToast, so quick taps on the shuffle or repeat indicator replace the
     * shown text instead of queuing a toast per tap.
     */
    private Toast toast = null;

    /**
     * Tint for active controls and indicators. applyColors replaces this starting value (0xdf
     * alpha over white) with the toolbar theme's text color or the toolbar helper's color.
     */
    private int selectedColor = 0xdfffffff;
    /**
     * Tint for inactive indicators, derived from selectedColor by ThemeAttrs.getSecondaryColor; it
     * equals selectedColor when the toolbar theme attribute is missing.
     */
    private int normalColor = 0xdfffffff;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600840_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Assigned when playerConnection connects and set to null in onDestroy. Every use is guarded
     * by a null check or by isPlayingPlaylist, because buttons and broadcasts can arrive before
     * the connection does.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private CacheServiceHolder cacheListener;
    private PlaylistCacheTask cacheTask;
    /**
     * serviceBindRequested is set as soon as bindService is called, and serviceBound only when the
     * connection arrives. onStop unbinds if either is set, so a bind still in flight is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Same pair for the cache service: onStart binds whenever cacheBound is false, and onStop
     * unbinds when either flag is set.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    /**
     * These flags gate the ringtone, notification, alarm and share context-menu entries, and each
     * is checked again when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, the first track is started once both the playlist and the service are present.
     * onCreate resets it to false, and refreshList and onServiceConnected clear it after use.
     */
    private boolean autoPlayFirst;


    /**
     * The list this screen shows. onServiceConnected may swap it for the service's own instance
     * when both match, and the playlist manager broadcasts replace it with the loaded or expanded
     * list.
     */
    private Playlist playlist;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    /**
     * needRefreshAction keeps the refresh item in the options menu (expandable playlists only).
     * progressPending records that updateRefreshAction ran before the menu item existed, so
     * onCreateOptionsMenu replays it.
     */
    private boolean needRefreshAction;
    private boolean progressPending;
    /**
     * True from the moment dialog 2 is shown until it is closed with OK or cancelled. It is saved
     * and restored, so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    private MenuItem refreshMenuItem;
    private View trackInfoView;
    /**
     * The info dialog's contents live in these fields rather than only in its views, so
     * onPrepareDialog can refill the dialog and onSaveInstanceState can keep them across
     * recreation; the scroll offset is in pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Kept across recreation under the LastBad7Html key; isNewStatus refuses a fetch when a live
     * item's uri equals it.
     */
    volatile String lastBadHtml;
    /**
     * pendingItem is the track whose info is being fetched and pendingTask the AsyncTask doing it.
     * Both are cleared by showTrackInfo, by cancelling the busy dialog and in onDestroy.
     */
    AudioItem pendingItem;
    LoadTrackInfoTask pendingTask;
    /**
     * Mirror of the last text passed to setTrackTitle, kept even when the title view is missing.
     * The receivers and updatePlaybackUi compare it with the no_track string to decide whether to
     * overwrite it.
     */
    private String statusText;
    /**
     * Whether the tracks come through the playlist manager. It is saved and restored, and
     * onRestart and onStop use it to decide whether to reload or save.
     */
    private boolean playlistIsExpandable;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Visibility state the blinker toggles. It is false at creation, so the first blink step hides
     * the current time.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Background color taken from onToolbarSwatchReady; stays 0 until a swatch other than -1
     * arrives.
     */
    private int swatchColor;
    /**
     * Display rotation constant captured in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, -1 for none. It is
     * consumed by whichever of refreshList or onServiceConnected first sees both the playlist and
     * the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Each run flips the current-time label between visible and invisible. It is started while
     * paused; stopBlinking stops it and makes the label visible again, so the label does not stay
     * hidden.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once and reposts itself 1000 ms later while the service reports playing,
     * so the loop ends on its own at pause or stop. It is posted on the seek bar, and once onStop
     * nulls seekBar a pending run does nothing and the chain stops. A position of -1 shows 0:00
     * and is passed to setProgress, which clamps it to 0.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the control bar and list, restores saved state, reads the autoplay request and then
     * picks the playlist source. The restore must come before that choice, because a restored info
     * dialog changes the age passed to loadPlaylist, and restored flags stand in when the manager
     * is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio600840_activity_title);

        // The controls layout is inflated in place of the stub. With NO_ID the inflated root keeps
        // whatever id its own layout gives it instead of taking the stub's.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            // ViewStub needs a layout res to inflate
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            // Sets an alternative ID for the inflated layout
            musicControlsStub.setInflatedId(View.NO_ID);
            // This inflates the layout; a reference to the inflated layout is returned
            View musicControlsView = musicControlsStub.inflate();
            if (musicControlsView == null) {
                // Inflation failed; remove view from the layout
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
        // later; the other buttons only need their listener.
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

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Unlike the buttons, the list view is not null-checked here or in most later adapter
        // calls, so the layout has to contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }

        // True when the info dialog was showing or a fetch was in flight when the state was saved.
        // It makes onCreate ask for the saved playlist with a maximum age of 0 instead of one day.
        boolean trackInfoPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            // Keys match those written by onSaveInstanceState; getString returns null for a
            // missing key.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title on screen straight away, before the service connects and
            // reports its own text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // getIntExtra returns -1 when the launcher did not ask for a track.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayFirst = false;

        // Only starts a load or a build when the manager is idle. If it is still loading or
        // expanding for an earlier instance, playlist stays null here and arrives later through
        // PlaylistManagerReceiver.
        if (!Audio600840_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio600840_track_types,
                    R.array.Audio600840_track_files);

            if (playlistIsExpandable) {
                // Set before the menu exists, so onCreateOptionsMenu keeps the refresh item.
                needRefreshAction = true;

                if (showingTrackInfo || trackInfoPending) {
                    loadPlaylist(0L);
                } else {
                    // 24*60*60*1000 = 86,400,000
                    loadPlaylist(24 * 60 * 60 * 1000);
                }
            } else {
                // Non-expandable case: the list is built synchronously from four parallel resource
                // arrays, with shuffle and repeat taken from the saved preferences, and shown at
                // once without involving the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storagePath = "Audio600840/playlist_1041922_845159_600840";
                Playlist.PlaylistExpander tracks = expander.withTracks(this, R.array.Audio600840_track_files,
                        R.array.Audio600840_track_titles,
                        R.array.Audio600840_track_descriptions,
                        R.array.Audio600840_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // A fresh start recomputes the flags; after recreation they were already restored from
            // the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio600840_track_types,
                        R.array.Audio600840_track_files);
            }
            // Shows expansion progress. The options menu is not built yet, so updateRefreshAction
            // only sets progressPending for onCreateOptionsMenu to replay.
            if (Audio600840_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current screen orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the theme-derived colors until onToolbarSwatchReady supplies the helper's
        // color.
        applyColors(-1);
    }

    /**
     * -1 means read the text color of the toolbar theme; any other value is used as is. Because -1
     * is also opaque white (0xFFFFFFFF), a caller passing white gets the theme lookup. If the
     * theme attribute resolves to 0, selectedColor keeps its previous value. Transport buttons,
     * title and both time labels get selectedColor, and the shuffle and repeat indicators get
     * normalColor, which updateShuffleIndicator and updateRepeatIndicator later refine by mode.
     */
    private void applyColors(int colorFromToolbarHelper) {
        if (colorFromToolbarHelper == -1) {
            int id = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (id != 0) {
                selectedColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, id));
            }
        } else {
            selectedColor = colorFromToolbarHelper;
        }

        normalColor = selectedColor;
        int id = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (id != 0) {
            normalColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, id), selectedColor);
        }

        ImageView iv;

        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(selectedColor);
        }
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the controls are recolored in
     * either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int colorFromToolbarHelper) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyColors(colorFromToolbarHelper);
    }

    /**
     * Empty override: the base class's onUserLeaveHint is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Binds the player service with BIND_AUTO_CREATE, which creates it if needed without starting
     * it, and binds the cache service. updatePlaybackUi runs before any connection arrives, so the
     * bar first shows its idle state and is refreshed again in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // Player type 0 is also the value sent by the play button and by the download-and-play
            // intent.
            Intent bindIntent = new Intent("com.evletix.mixalbum.adellabaru.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            cacheBindRequested = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null, pairing with onStop, which
        // unregisters and nulls it; a second onStart without an onStop registers nothing twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evletix.mixalbum.adellabaru.broadcast.STATE_CHANGED");
            filter.addAction("com.evletix.mixalbum.adellabaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evletix.mixalbum.adellabaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.evletix.mixalbum.adellabaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.evletix.mixalbum.adellabaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evletix.mixalbum.adellabaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's status: EXPANDED runs a new expansion and SAVED reloads the file with a one-day
     * maximum age. Any other status leaves things as they are.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio600840_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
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
     * Stores scroll position, player state and current track through savePlaybackState, then
     * clears configChanging.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        configChanging = false;
    }

    /**
     * Reloads the ad into the same content layout that onCreate filled.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Tear-down mirrors onStart. The playlist is saved first, unless the manager is already saving
     * or expanding. Then the cache task is cancelled, because it reads this activity's fields from
     * a background thread, both services are unbound and the receivers dropped. The title and seek
     * bar references are cleared so they are looked up again after a restart, and the refresh
     * action collapses.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist when leaving this activity, if not already saving.
        if (playlistIsExpandable && !Audio600840_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Checking serviceBindRequested as well releases a bind whose connection has not arrived
        // yet.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // With seekBar null, a pending progressUpdater run does nothing and does not repost.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels an info fetch still running and drops its item. When the activity is being
     * recreated, the item was already written to the bundle by onSaveInstanceState.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The activity is being recreated due to a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes everything onCreate reads back. The dialog's scroll offset is read from its live
     * ScrollView only while the dialog is showing; otherwise the offset is not written, and
     * onCreate then defaults it to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Put only when there is an item; getParcelable returns null for the missing key, which
        // onCreate treats as no fetch in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays. An empty expander
     * carrying the storage path and current modes is published as the manager's current playlist,
     * the request names the four arrays and the JSON file, and SAVE_AFTER_EXPANDING asks for the
     * result to be saved too. The receiver collapses the refresh action started here on
     * PLAYLIST_EXPANDED or on an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio600840_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storagePath = "Audio600840/playlist_1041922_845159_600840";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityName = getClass().getName();
        Audio600840_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio600840_track_files);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio600840_track_titles);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio600840_track_descriptions);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio600840_track_types);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", "Audio600840_playlist.json");
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshAction();
    }

    /**
     * Set in onCreate; refreshList returns early while it is null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then starts a
     * cache sync and scrolls back to the row stored by savePlaybackState (0 if none). When the
     * service is bound it then handles autoplay: a requested track starts only if the service is
     * stopped or paused on a different list, and the request is cleared either way. Example: with
     * autoPlayTrack 3 and the service paused on this same list, nothing plays and the request is
     * gone. With no service yet, the request is left for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return; //*** EARLY OUT ***/
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio600840));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        syncCache();

        // Restore the last saved scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an autoplay request and with autoPlayFirst false there is nothing left
                // to do.
                if (!autoPlayFirst) {
                    return;
                }
                boolean differentPlaylist = !playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && differentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Receives the player's broadcasts while registered, from onStart to onStop. Every broadcast
     * is dropped unless the service holds this screen's playlist, so playback started from another
     * list does not touch this control bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return; //*** EARLY OUT ***//
            }

            if ("com.evletix.mixalbum.adellabaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.STATE");
                // valueOf throws for a null or unknown state name, so the service has to send one
                // of the State constant names.
                switch (AudioService.State.valueOf(state)) {
                    // A track is loading: its title goes up, pause is shown, and position and
                    // blinking reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // The seek bar may not have been found yet, so it is looked up here before
                    // resetting. The title is blanked unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // A full refresh sets duration and position and restarts the once-a-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused keeps the play button and blinks the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the adapter can mark the playing
                // row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.evletix.mixalbum.adellabaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Null or empty text becomes no_track. Non-empty text is blanked when the service
                // is already stopped and the title shows something other than no_track, so a text
                // broadcast after a stop does not bring back the stopped track's title.
                String nowPlayingText = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.ERROR".equals(action)) {
                // Errors replace the title; statusText keeps the message until the next title
                // update.
                String error = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Moves this list's cursor to the index, then hands the whole list to the service and sends a
     * play command for that index as a started-service intent. The cursor moves even when the
     * adapter has no item at the index, in which case nothing is sent. If the player is not bound,
     * the same intent is also used to bind; otherwise the control bar is refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item == null) {
            return; //*** EARLY OUT ***//
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            // startIndex is reset and autoplay turned off before the explicit TRACK_INDEX play
            // command.
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", index);
            // Starting rather than only binding keeps the service running apart from this screen's
            // binding, which onStop releases.
            startService(intent);

            // null out the title view, so setTrackTitle can find it
            titleView = null;

            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * A named file distinct from getPreferences, which savePlaybackState and refreshList use for
     * the scroll row; this one holds the repeat and shuffle modes.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.evletix.mixalbum.adellabaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, this list and the indicator, then stores its enum name
     * under REPEAT_MODE with a synchronous commit, so getRepeatMode reads it back at once. The
     * toast appears only for non-empty text; menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Choosing SHUFFLE reshuffles this list every time. The service's list gets the mode as well
     * and is reshuffled only when hasSameOrder reports that its order differs from this list's, or
     * when there is no local list. The mode name is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist backgroundPlaylist = null;
        if (audioService != null) {
            backgroundPlaylist = audioService.getPlaylist();
        }
        if (backgroundPlaylist != null) {
            backgroundPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean differentPlaylist = playlist != null ? !backgroundPlaylist.hasSameOrder(playlist) : true;
                if (differentPlaylist) {
                    backgroundPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * The stored name wins, with OFF as the default; an unknown stored name makes valueOf throw.
     * The fallbacks to the list's or the service's mode run only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup for shuffle: PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getActivityPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Records the first fully visible row for refreshList to scroll back to; -1, returned when no
     * row is fully visible, is stored as 0. Example: with row 4 half shown and row 5 the first
     * complete one, 5 is stored. Player state and current index are added only when a playlist
     * exists, and nothing is written when the layout manager is missing.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Share is kept as an always-visible action while shareMenuEnabled holds. The refresh item
     * survives only for expandable lists; its reference is kept for updateRefreshAction, and
     * progress requested before the menu existed is applied now. Finishes with the base class's
     * three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.evletix.mixalbum.adellabaru.R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(com.evletix.mixalbum.adellabaru.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(com.evletix.mixalbum.adellabaru.R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(com.evletix.mixalbum.adellabaru.R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.evletix.mixalbum.adellabaru.R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.evletix.mixalbum.adellabaru.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat items follow the stored
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the correct shuffle menu item
        MenuItem shuffleModeItem = menu.findItem(com.evletix.mixalbum.adellabaru.R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu sub = shuffleModeItem.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                MenuItem item = sub.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? com.evletix.mixalbum.adellabaru.R.id.shuffle_mode_off : com.evletix.mixalbum.adellabaru.R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        // Check the correct repeat menu item
        MenuItem repeatModeItem = menu.findItem(com.evletix.mixalbum.adellabaru.R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu sub = repeatModeItem.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId = com.evletix.mixalbum.adellabaru.R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS pick their items; OFF and anything else keep
                // repeat_mode_off.
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = com.evletix.mixalbum.adellabaru.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.evletix.mixalbum.adellabaru.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = sub.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handled stays false for both shuffle entries, and for the repeat entries when there is no
     * playlist, so those items are also passed to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case com.evletix.mixalbum.adellabaru.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case com.evletix.mixalbum.adellabaru.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case com.evletix.mixalbum.adellabaru.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case com.evletix.mixalbum.adellabaru.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case com.evletix.mixalbum.adellabaru.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case com.evletix.mixalbum.adellabaru.R.id.goto_current_track:
                // currentIndex -1 means no current track and falls through to the toast.
                if (playlist != null && playlist.currentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case com.evletix.mixalbum.adellabaru.R.id.refresh:
                // The scroll row is saved before expansion because the expanded list's refreshList
                // scrolls back to the stored row.
                savePlaybackState();

                expandPlaylist();

                handled = true;
                break;

            case com.evletix.mixalbum.adellabaru.R.id.share:
                // Text comes from the service when it has a track: listening_to around the
                // now-playing text, plus the uri for web items. Otherwise it comes from this
                // list's current item via getShareText, and last from the app name.
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(
                                    getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlayingText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isWebUrl()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = getShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;

            case com.evletix.mixalbum.adellabaru.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * True when the service reference is set and holds a list matching this one; the receivers,
     * the control bar and prev/next all depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    /**
     * Each entry encodes its action in the group id and the row position in the item id, which
     * onContextItemSelected decodes. Invalid positions get no menu, and the info entry needs a
     * non-null item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem audioItem = playlist.itemAt(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, position, 0, com.evletix.mixalbum.adellabaru.R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(com.evletix.mixalbum.adellabaru.R.string.audio_context_menu_title);
        }

        // Ringtone also requires telephony; notification, alarm and share need only their flags.
        if (ringtoneEnabled && isPhoneCapable()) {
            menu.add(1, position, 0, com.evletix.mixalbum.adellabaru.R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, com.evletix.mixalbum.adellabaru.R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, com.evletix.mixalbum.adellabaru.R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, com.evletix.mixalbum.adellabaru.R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track position set in onCreateItemContextMenu; -1 means it is not
        // one of these items.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 first need write-settings access and then storage permission. When write
        // settings is missing, the settings screen runs first and onActivityResult continues with
        // the storage step.
        switch (item.getGroupId()) {
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, position);
                    } else {
                        ensureWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2: // notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, position);
                    } else {
                        ensureWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3: // alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, position);
                    } else {
                        ensureWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Falls back to the app name when the item yields no share text; a missing item or
            // playlist shows a toast instead of sharing.
            case 4: // share
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(position);
                        if (audioItem != null) {
                            String shareText = getShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Only records the item and shows the busy dialog; onPrepareDialog for dialog 3 starts
            // the actual fetch.
            case 6: // show info dialog
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download and play: the cache service gets autoPlayIntent, a PendingIntent that sends
            // AudioService a PLAY command for this position, and carries a nested PendingIntent
            // that reloads the saved playlist JSON. Live items and items without a source are
            // skipped.
            case 11: // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        if (audioItem.hasSource() && !audioItem.source.isLive()) {
                            // Fresh request codes from IdGenerator keep the PendingIntents for
                            // different tracks apart, since PendingIntent.getService hands back an
                            // existing one when request code and intent match.
                            int startRequestID = IdGenerator.next();

                            // Start the song after the cache is set
                            Playlist thisPlaylist = playlist;

                            String thisTitle = audioItem.title;

                            Intent notificationIntent = new Intent("com.evletix.mixalbum.adellabaru.audio.action.PLAY", null,
                                    this, AudioService.class);

                            notificationIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", position);

                            notificationIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);

                            if (thisPlaylist != null)
                                notificationIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_ID", thisPlaylist.id);

                            notificationIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio600840_PlaylistManager.getActionPrefix());

                            // The title extra is added only for a non-empty title.
                            if (thisTitle != null && !thisTitle.isEmpty()) {
                                notificationIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.TITLE", thisTitle);
                            }

                            // The reload intent names the same JSON file the manager saves to, and
                            // travels as its own PendingIntent under another fresh request code.
                            Intent loadPlaylistIntent = Audio600840_PlaylistManager.createLoadIntent(this,
                                    "Audio600840_playlist.json");

                            notificationIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadPlaylistIntent, 0));

                            PendingIntent autoPlayIntent = PendingIntent.getService(this, startRequestID, notificationIntent, 0);
                            if (autoPlayIntent != null) {
                                // With the cache service bound the call goes straight to it;
                                // otherwise the same request travels as a DOWNLOAD intent carrying
                                // the uri, the autoplay flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri,
                                            false, true, autoPlayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.evletix.mixalbum.adellabaru.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    downloadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(downloadIntent);
                                }
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Download only, for non-live items with a source: queued through the bound service or
            // sent as a DOWNLOAD intent with autoplay off.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        if (audioItem.hasSource() && !audioItem.source.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.evletix.mixalbum.adellabaru.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both just play the row.
            case 14:
                playTrack(position);
                break;

            case 15:
                playTrack(position);
                break;

            // Pause and stop act only when this list is the one playing and the row is its current
            // track.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // When the row is the playing track, the player seeks to 0 and its cached progress is
            // reset; for any other row only the cache service's stored progress is reset, if it is
            // bound. Rows are redrawn only when something was reset.
            case 18: // reset playback position
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.startIndex = 0;

                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(position), 0);
                        }

                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(position), 0);
                        reset = true;
                    }

                    if (reset) {
                        // Refresh currently playing icon immediately
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                }
                break;
            // Deletion goes straight to the bound cache service or as a DELETE intent carrying the
            // uri.
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.evletix.mixalbum.adellabaru.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", audioItem.uri);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Any other group goes to super; every case above returns true even when its checks
            // let nothing happen.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Storage step of setting a sound. The request is stored first so the dialog and callback
     * paths can find it. Without WRITE_EXTERNAL_STORAGE it asks, through a rationale dialog when
     * the platform suggests one, using the menu group (1 to 3) as the request code so
     * onRequestPermissionsResult maps it back to a sound type. With the permission already held,
     * it sets the sound at once and clears the request.
     */
    private void ensureStoragePermission(int requestId, int position) {
        permissionRequest = requestId;
        permissionTrack = position;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The default label is listed first, but Java still matches
                                // BUTTON_POSITIVE by value; anything other than positive just
                                // clears the request.
                                switch(which) {
                                    default:
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored permissionRequest, which still equals
                                        // the requestId passed in.
                                        ActivityCompat.requestPermissions(Audio600840.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequest);

                                        // permissionRequest and permissionTrack will be
                                        // cleared in onRequestPermissionsResult()
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequest = -1;
                                        permissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequest = -1;
                                permissionTrack = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);

                // Will be cleared in onRequestPermissionsResult()
            }
        } else {
            // Permission has already been granted
            switch(requestId) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequest = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener that tells them apart by which; back or a touch outside goes
     * to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Whether or not the permission was granted, the request state is cleared
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1 to 3 match the context-menu groups and pick the sound type; the track comes from
        // permissionTrack as stored before the request. An interrupted request delivers empty
        // grantResults, which the length checks treat as denied.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequest = -1;
        permissionTrack = -1;
    }

    // Setting a ringtone, notification or alarm sound requires the
    // Write Settings permission, which is granted on the system settings page.
    private void ensureWriteSettingsPermission(int requestId, int position) {
        // Write-settings step: on OK, the system's write-settings screen opens for this package
        // with request code 50, and onActivityResult resumes with the storage step if access was
        // granted.
        permissionRequest = requestId;
        permissionTrack = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            default:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evletix.mixalbum.adellabaru"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequest = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        permissionTrack = -1;
                    }
                });
    }

    /**
     * Before API 23 (M) the permission is granted at install, so there is nothing to check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this) : true;
    }

    /**
     * Called with a fetch result for item. The pending state is cleared at once, and the rest is
     * posted to the main-thread handler, so the dialog work runs on the UI thread whatever thread
     * delivers the result.
     */
    void showTrackInfo(final AudioItem item, final FetchResult fetchResult) {
        pendingTask = null;
        pendingItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // removeDialog dismisses the busy dialog and drops the managed instance.
                removeDialog(3);

                // FetchResult.empty() is compared by reference, so only that exact object, or
                // null, counts as no result.
                if (fetchResult != null &&
                        fetchResult != FetchResult.empty()) {

                    String newline = System.getProperty("line.separator");

                    // Example: item title "Radio" and fetched title "Song" give "Radio", a blank
                    // line, then "Song".
                    if (fetchResult.getTitle().length() > 0) {
                        trackInfoTitle = item.title
                                + newline + newline
                                + fetchResult.getTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // Builds five lines: online or offline status, current and total listeners,
                    // peak, maximum and bitrate, each from its string resource.
                    trackInfoShoutcast = getString(fetchResult.online != 0 ?
                            com.evletix.mixalbum.adellabaru.R.string.metadata_status_online :
                            com.evletix.mixalbum.adellabaru.R.string.metadata_status_offline)
                            + newline
                            + getString(com.evletix.mixalbum.adellabaru.R.string.metadata_current_listeners,
                            fetchResult.currentListeners, fetchResult.totalListeners)
                            + newline
                            + getString(com.evletix.mixalbum.adellabaru.R.string.metadata_peak_listeners,
                            fetchResult.peakListeners)
                            + newline
                            + getString(com.evletix.mixalbum.adellabaru.R.string.metadata_max_listeners,
                            fetchResult.maxListeners)
                            + newline
                            + getString(com.evletix.mixalbum.adellabaru.R.string.metadata_bitrate,
                            fetchResult.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Empty strings hide the artist, album and year rows in onPrepareDialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                // A new info result opens at the top rather than at a restored offset.
                trackInfoScrollY = 0;

                // Show the Info dialog
                showingTrackInfo = true;
                showDialog(2);
            }
        });
    }

    /**
     * True for a non-null url different from lastBadHtml; when false, onPrepareDialog skips the
     * network fetch and shows the info with an empty result.
     */
    private boolean isNewStatus(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the busy indicator shown while info is
     * fetched. The info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its child views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;

        switch (id) {
            case 2:
                // TRACK_INFO_DIALOG
                trackInfoView = LayoutInflater.from(this).inflate(com.evletix.mixalbum.adellabaru.R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                dialog = builder
                        .setTitle(com.evletix.mixalbum.adellabaru.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                // BUSY_GETTING_TRACK_INFO_DIALOG
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(com.evletix.mixalbum.adellabaru.R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the busy dialog also cancels the fetch and removes the dialog; if no
                // task is pending the dialog is only cancelled.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);

        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * fetch for pendingItem, choosing the task by the item's kind, and the paths that cannot start
     * a task post a fallback or error runnable instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // TRACK_INFO_DIALOG
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv;
                View heading;
                View line;

                // An empty or null title shows the track_has_no_title text instead of hiding the
                // row.
                tv = (TextView) trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(com.evletix.mixalbum.adellabaru.R.string.track_has_no_title));
                    }
                }
                // Each optional section follows the same rule: non-empty text shows heading,
                // divider and text; empty or null hides all three.
                heading = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.artist_heading);
                line = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.album_heading);
                line = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.year_heading);
                line = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.shoutcast_heading);
                line = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.description_heading);
                line = trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The saved offset is applied in a posted runnable, after the new text has
                        // been laid out; before layout the scroll view has no content height to
                        // scroll into.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.evletix.mixalbum.adellabaru.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // BUSY_GETTING_TRACK_INFO_DIALOG
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live items fetch stream metadata by uri unless isNewStatus rules the uri out;
                // asset files are read through a file descriptor; anything else goes to
                // RemoteMetadataTask by uri.
                if (item.source.isLive()) {
                    if (isNewStatus(item.uri)) {
                        pendingItem = item;
                        ShoutcastMetadataTask.FetchCallback callback = new Audio600840_TrackInfoFetchListener(this, item);
                        ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(callback);
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, FetchResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new Audio600840_TrackInfoReadyListener(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        pendingTask = assetTask;
                        try {
                            String filename = item.uri;
                            // Asset paths are relative to the playlist's folder when one is set. A
                            // playlist still loading after a restore gives none.
                            if (playlist != null && playlist.folder != null &&
                                    !"".equals(playlist.folder)) {
                                filename = playlist.folder + "/" + filename;
                            }

                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch clears the pending state and posts the
                            // fallback runnable.
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                handler.post(new Audio600840_TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without an item there is nothing to fetch, so an error runnable is posted.
                if (handler != null) {
                    handler.post(new Audio600840_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Request 50 is the write-settings screen, judged by canWriteSettings rather than by
     * resultCode. When access is now granted and a request is still stored, it moves on to the
     * storage step; otherwise the stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent results) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequest != -1 && permissionTrack != -1) {
                        ensureStoragePermission(permissionRequest, permissionTrack);
                    }
                } else {
                    permissionRequest = -1;
                    permissionTrack = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, results);
    }

    /**
     * PHONE_TYPE_NONE marks a device without telephony; when no TelephonyManager is returned, the
     * device is assumed phone capable.
     */
    private boolean isPhoneCapable() {
        boolean phoneCapable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // WiFi only
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                phoneCapable = false;
            }
        }
        return phoneCapable;
    }

    /**
     * Receives both outcomes from SetRingtoneService; neither branch changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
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

    /**
     * Checks, in order, mounted external storage, a playlist, a valid row, a non-live track and,
     * for ringtones only, telephony, with a toast for each failure. Then SetRingtoneService gets
     * the item, the playlist folder and the sound type. The telephony check repeats the
     * context-menu filter because this also runs from the permission callbacks.
     */
    private void setRingtone(int position, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.itemAt(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Disallow setting ringtone on WiFi-only devices
                    if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this screen have names; any other value throws.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Builds "title (artist, album, year) url", dropping empty parts; with no title only the uri
     * is used. Example: title "A", artist "B" gives "A (B)".
     */
    private String getShareText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised details go artist, album, year, with ", " between those
                // present. Example: title "A", no artist, album "C" and year "Y" give "A (C, Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;

                        if (hasAlbum) {
                            name += ", " + album;
                        }

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                // Web uris are appended after a space, so the shared text carries the link; other
                // uris are left out when there is a title.
                if (audioItem.isWebUrl()) {
                    if (name.length() > 0)
                        name += " ";
                    name += audioItem.uri;
                }
                text = name;
            } else {
                // Without a title the uri alone is used, whether or not it is a web uri; an empty
                // uri leaves the text empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Wrapped in listening_to; with nothing to tell it stays empty for the callers' fallback.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Control bar buttons. Play hands this list to the service and plays its current index (0
     * without a list). Prev and next drive the service only when it holds this list; otherwise
     * they only move this list's cursor and redraw the rows, without starting playback. Shuffle
     * toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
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
                default:
                    break;
            }
        }
    }

    /**
     * Expands the refresh item's action view while the manager works. Before onCreateOptionsMenu
     * has run the item is null, and the request waits in progressPending.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

            progressPending = false;
        } else {
            // Store for later
            progressPending = true;
        }
    }

    /**
     * Collapses it and clears any waiting request, so a later menu creation does not show progress
     * again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * On connection it refreshes the bar and blinks if the service is paused on this list, then
     * reconciles the lists. An empty or missing service list receives this one; a matching one
     * replaces this screen's copy, so both share one object; a different one is left playing.
     * Autoplay is then handled, and unlike refreshList it plays without checking the service
     * state. Indicators and a cache sync follow.
     */
    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.State.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist backgroundPlaylist = audioService.getPlaylist();
                if (backgroundPlaylist == null || backgroundPlaylist.size() == 0) {
                    // The background playlist is null or empty
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(backgroundPlaylist)) {
                    // The lists match; use the background playlist
                    playlist = backgroundPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(backgroundPlaylist);
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; audioService is left as it was.
            serviceBound = false;
        }
    };

    /**
     * Both cache actions are handled alike.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A row's cache state changed: the list shows it
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the age limit. The receiver
     * handles PLAYLIST_LOADED by adopting the list and PLAYLIST_NOT_LOADED by expanding from
     * resources instead.
     */
    private void loadPlaylist(long maxAgeInMillis) {
        Intent intent = new Intent("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.action.LOAD", null,
                this, Audio600840_PlaylistManager.class);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME",
                "Audio600840_playlist.json");
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillis);
        startService(intent);
    }

    /**
     * Publishes this list as the manager's current playlist and asks for it to be saved to the
     * same JSON file that loadPlaylist reads; the PLAYLIST_SAVED reply needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.action.SAVE", null,
                this, Audio600840_PlaylistManager.class);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME",
                "Audio600840_playlist.json");
        Audio600840_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies manager results. For a loaded or expanded list, whether the service may be updated
     * is decided before playlist is replaced, because matches compares against the list being
     * replaced. The stored shuffle and repeat modes then override the file's, the service is
     * resynced and the list redrawn.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the service only if it has no playlist or the same one
                boolean updateService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                // Modes are read before playlist changes, because getRepeatMode and getShuffleMode
                // fall back to the current list when preferences are missing.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist temp = Audio600840_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {

                    playlist = temp;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Passes the new list to the service with its current track carried over when
                    // the service is on an equal or matching list.
                    updateCachedPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the adopted list, with the restored modes, back through the manager.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.State.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, without saving here, since the expand request already
                // asked for a save.
                boolean updateService =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist temp = Audio600840_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    updateCachedPlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                }
                // Collapses the progress action whether or not a list came back.
                hideRefreshAction();
            } else if ("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Errors from saving and loading are ignored; only a failed expansion ends the
                // progress action. An unknown status name makes valueOf throw.
                String status = intent.getStringExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track
    private void updateCachedPlaylist(Playlist newPlaylist) {
        // When the service has no list, the new one is handed over directly. Otherwise, if the
        // service's list differs from this screen's but matches the new one, the service's current
        // track is located in the new list: the service's own index when its item there is the
        // playing item, or else a search by item and then by uri. Example: index 2 of the service
        // list holds Y while the service plays X, which the new list holds at 5, so the new list
        // moves to 5. A service list matching neither returns without changes.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.currentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list also takes over the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Runs on the cache task's background thread; needs the cache service bound and a non-empty
     * name of a file that exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * Refreshes the whole control bar. The seek bar is looked up again on each call; without it
     * nothing is updated. When this list is playing, the bar is enabled with the duration as
     * maximum, and the progress loop starts if playing; the title is replaced only if no title
     * view is cached yet or the status is null or no_track, so an error or broadcast text already
     * shown is kept. Otherwise the bar is reset to its idle state.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows a total of 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, since fromUser is false when progressUpdater or the
                // receivers move the bar; a drag while another list plays only updates the time
                // text.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // Refresh currently playing icon immediately
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows one of play and pause. Pause appears only when playing is true and this list is the
     * one in the service; example: the service playing another screen's list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean reallyplaying = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (reallyplaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (reallyplaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE only retints with selectedColor, keeping the current image; every other mode resets
     * the image and uses normalColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv == null) {
            return;
        }

        switch (mode) {
            case SHUFFLE:
                iv.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * ONE_TRACK gets the repeat-one image; OFF and ALL_TRACKS share the plain repeat image and
     * differ only in tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat == null) {
            return;
        }

        switch(mode) {
            case OFF:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeat.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The time views are looked up on first use and then kept for the life of the activity.
     */
    private void setTotalTime(String totalTime) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(currentTime);
        }
    }

    /**
     * statusText is updated even when no title view is found, so later checks and the saved state
     * see the latest text; onStop and playTrack clear titleView to force a new lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Needs the current-time view to have been found; it is then left visible, so a blink cut off
     * mid-cycle does not keep it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles the cache service's entries with this list and the player, off the main thread.
     * It reads the activity through the activity field that syncCache sets, and returns a Boolean
     * telling onPostExecute whether any entry changed and the rows need redrawing.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio600840 activity;

        @Override
        protected void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // Pinning follows canStream, as reported by NetworkUtils.isWifiConnected. Pinned
                // entries are unpinned when it is false or the cached file is gone; DOWNLOADED
                // entries are pinned when it is true and the file exists, and are otherwise reset
                // to NONE. Example: a DOWNLOADED track with its file present, checked while off
                // Wi-Fi, goes to NONE.
                boolean canStream = NetworkUtils.isWifiConnected();
                boolean canDownload = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    boolean isCurrentPlayer =
                            activity.playlist.matches(activity.audioService.getPlaylist());
                    // When the service holds another list, isCurrentPlayer is false and
                    // currentTrack is AudioItem.empty(), so no row is treated as playing.
                    AudioItem currentTrack = isCurrentPlayer
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;

                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                        if (activity.audioCacheService.isTracked(uriString)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uriString);
                            if (item.pinned) {
                                // Remove from the streams list if the cached file is gone
                                if (!(canStream && activity.cachedFileExists(item.fileName))) {
                                    activity.audioCacheService.setPinned(uriString, false);
                                    cacheChanged = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (canStream && activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setPinned(uriString, true);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                                }
                                cacheChanged = true;
                            }

                            CacheItem.CacheStatus status = item.status;
                            // Queued entries start downloading when online, for non-live items
                            // with a source; PLAYING or STREAMING entries that are not the playing
                            // track of this list become STOPPED.
                            if (canDownload &&
                                    status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.hasSource() && !audioItem.source.isLive()) {
                                    // Start downloading
                                    activity.audioCacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING)
                                    && (!isCurrentPlayer || !isCurrentTrack)) {
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The playing track's entry is set from the service on every pass, which
                        // also marks the result changed, so rows redraw while the track plays or
                        // is paused.
                        if (isCurrentPlayer && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the player, only the pin reconciliation runs.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uriString = audioItem.uri;

                        if (activity.audioCacheService.isTracked(uriString)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(uriString);
                            if (item.pinned) {
                                // Remove from the streams list if the cached file is gone
                                if (!(canStream && activity.cachedFileExists(item.fileName))) {
                                    activity.audioCacheService.setPinned(uriString, false);
                                    cacheChanged = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (canStream && activity.cachedFileExists(item.fileName)) {
                                    activity.audioCacheService.setPinned(uriString, true);
                                } else {
                                    activity.audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Runs the cache task once the cache service is bound, again when the player binds and
     * whenever the list changes.
     */
    private void syncCache() {
        // An AsyncTask runs only once, so each sync cancels the previous task and starts a new
        // one; nothing runs until both the cache service and a playlist exist.
        if (audioCacheService != null && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    /**
     * Once bound, the cache service is pointed at the shared audio_cache.dat, this screen's own
     * cache file is merged into it, and a sync runs. Disconnection clears the flags but keeps the
     * audioCacheService reference.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio600840_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheListener = null;
        }
    };
}
