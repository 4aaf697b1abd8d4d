/*
 * Runs an audio player screen: a RecyclerView track list with play, pause, previous, next, shuffle
 * and repeat controls that drive a bound audio service, plus a bound cache service that tracks
 * downloaded files. The playlist comes from one of two sources. Lists that need expanding go
 * through a playlist manager service, which loads, expands or saves a JSON file and reports back
 * through local broadcasts. Other lists are built at once from string-array resources. onStart
 * binds both services and registers four broadcast receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters, so most callbacks run only between those two. Shuffle and repeat
 * modes persist in shared preferences, and context-menu actions cover track info, sharing, cache
 * actions and setting a track as ringtone, notification or alarm sound.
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
 * Activity that manages audio playback.
 */
public class Audio600828
        extends AndromoActivity
        implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * The palette's primary colour, when there is one, becomes the background of the control
     * strip. The toolbar colour is always passed on to applyColors, where -1 means "use the
     * toolbar theme's text colour instead".
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int toolbar) {

        if (primary != -1) {
            swatchColor = primary;
            final LinearLayout llControls = (LinearLayout) findViewById(R.id.music_controls);
            if (llControls != null) {
                llControls.setBackgroundColor(swatchColor);
            }
        }
        applyColors(toolbar);
    }

    /**
     * Derives two tints. tintColor is the given colour, or the toolbar theme's text colour when -1
     * is passed. secondaryTint is the themed secondary colour computed from tintColor, or
     * tintColor itself when the theme attribute is missing. Every lookup is null-checked, so this
     * is harmless before the controls stub is inflated. The mode indicators get secondaryTint
     * here; updateShuffleIcon and updateRepeatIcon later swap in tintColor for modes that are on.
     */
    private void applyColors(int primary) {

        // With -1 and no toolbar theme attribute, tintColor keeps whatever it held before, which
        // is the field's initial value on the first call.
        if (primary == -1) {
            int attr = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attr != 0) {
                tintColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, attr));
            }
        } else {
            tintColor = primary;
        }
        // Reset first so secondaryTint is never left from an earlier call when the theme lookup
        // below finds nothing.
        secondaryTint = tintColor;
        int attr = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryTint = ThemeAttrs.getSecondaryColor(
                    ThemeAttrs.createThemedContext(this, attr),
                    tintColor);
        }
        final ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView tvTrackTitle = (TextView) findViewById(R.id.track_title);
        if (tvTrackTitle != null) {
            tvTrackTitle.setTextColor(tintColor);
        }
        final TextView tvTimeCurrent = (TextView) findViewById(R.id.time_current);
        if (tvTimeCurrent != null) {
            tvTimeCurrent.setTextColor(tintColor);
        }
        final ImageView ivPrev = (ImageView) findViewById(R.id.prev);
        if (ivPrev != null) {
            ivPrev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView ivNext = (ImageView) findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Both indicators start in their "off" tint; updateModeIcons recolours them from the
        // stored modes once the service binds or a playlist arrives.
        final ImageView ivShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) {
            ivShuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            ivRepeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView tvTimeTotal = (TextView) findViewById(R.id.time_total);
        if (tvTimeTotal != null) {
            tvTimeTotal.setTextColor(tintColor);
        }
    }

    /**
     * Set only from a non-default palette colour in onToolbarSwatchReady and applied straight to
     * the control strip.
     */
    private int swatchColor;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600828_activity_title);
    }

    /**
     * Last text given to setTrackTitle. It is saved with the instance state, and it is compared
     * with the no_track string to decide whether service text may overwrite the title.
     */
    private String statusText;

    /**
     * Stays -1 until onCreate resolves it; the share actions use it to look up the app name for
     * their fallback text.
     */
    int themeId = -1;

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

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {

        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // <editor-fold defaultstate="collapsed" desc="Create and destroy">

    protected LinearLayoutManager layoutManager;
    /**
     * Created in onCreate and never replaced. Several methods dereference it without a null check,
     * so they rely on onCreate having run.
     */
    protected RecyclerView recycler;
    /**
     * Holds the refresh item only while the inflated menu keeps it. It is null before the menu
     * exists and when needRefreshAction removes the item, and showRefresh/hideRefresh test for
     * that.
     */
    private MenuItem refreshItem;
    /**
     * All four receivers register here, so they only see broadcasts sent inside this app process.
     */
    private LocalBroadcastManager localBroadcast;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters. The controls stub must be inflated before the play/pause/prev/next buttons
     * can be found, the recycler must exist before any playlist path calls refreshList, and the
     * saved-state flags must be read before the playlist branch uses showingTrackInfo and
     * restoredState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        // Activity title text
        setToolbarTitle(R.string.Audio600828_activity_title);

        // Music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // With View.NO_ID the inflated root keeps the id from its own layout rather than taking
        // the stub's id. If inflation yields nothing, the stub is hidden so it takes no space.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controlsVw = stub.inflate();
            if (controlsVw == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Normal controls
        if (playButton == null) {
            // Kept in fields so setPlayButtons can swap their visibility later without another
            // lookup.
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

        final ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        final ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        // Indicators
        final ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }
        final ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // Recycler view
        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The adapter only swaps whole playlists and redraws, so the row count change never needs
        // to resize the recycler itself.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Resolved once; a later onCreate on the same instance keeps the value already found.
        if (themeId == -1) {
            themeId = AppUtils.getThemeId(this);
        }
        boolean restoredState;
        // restoredState ends up true when the track-info dialog was open or a metadata fetch was
        // in progress. It only feeds the cache-age choice below.
        if (savedInstanceState != null) {

            // Track info dialog
            restoredState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // Restoring the pending item lets onPrepareDialog start the fetch again when the
            // framework re-shows the wait dialog after recreation.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Status text
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status back on screen before the service binds, so the title does not
            // flash the no-track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // These three flags drive the menu: a spinner requested before the menu existed,
            // whether the refresh item stays, and whether the list goes through the playlist
            // manager.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoredState = false;
        }

        // Check for an auto-play track on the intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request. Either refreshList or onServiceConnected consumes it,
            // whichever finds both a playlist and a bound service first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // Set up the list view
        playFirstOnConnect = false;
        // When the manager is already loading or expanding, for example after a rotation, no
        // second request is sent and the result arrives through the receiver registered in
        // onStart.
        if (!Audio600828_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio600828_track_types, R.array.Audio600828_track_files);
            // Expandable lists are loaded from the manager's JSON file. A PLAYLIST_NOT_LOADED
            // reply makes the receiver call expandPlaylist, so this request also covers the first
            // run when no file exists.
            if (playlistExpandable) {

                // Load the playlist
                needRefreshAction = true;

                // Maximum cache age: one day, or none when restoring state
                loadPlaylist(!showingTrackInfo && !restoredState ? 86400000L : 0L);
            } else {

                // Create a playlist from string array resources
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // Same storage path as the builder in expandPlaylist, so both routes describe one
                // list.
                builder.storagePath = "Audio600828/playlist_1041922_845159_600828";
                Playlist.PlaylistExpander tracks = builder.withTracks(this, R.array.Audio600828_track_files,
                        R.array.Audio600828_track_titles, R.array.Audio600828_track_descriptions,
                        R.array.Audio600828_track_types);
                // Modes come from preferences, so a list rebuilt here starts with the user's last
                // shuffle and repeat choice. activityName records this class on the list.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityName = getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
        } else {
            // On a fresh create the expandable flags are computed from resources. After a restore
            // they were already read from the bundle and are left alone.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio600828_track_types, R.array.Audio600828_track_files);
            }
            // Only expansion shows the spinner. A plain load in progress is not signalled.
            if (Audio600828_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Hardware volume keys control music playback
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ad layout
        LinearLayout llAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, llAd);

        // Detect initial orientation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Applies theme colours straight away; a palette swatch that arrives later recolours
        // through onToolbarSwatchReady.
        applyColors(-1);
    }

    /**
     * playerMode is re-read on each start, so a preference change made elsewhere applies when the
     * user returns.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerMode(this);

        // Bind to the audio service, if we're not already bound
        if (!serviceBound && !bindingPending) {
            bindingPending = true;
            Intent serviceIntent = new Intent("com.evletix.mixalbum.adellabaru.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, if we're not already bound
        if (!cacheBound) {
            // cacheBindingPending lets onStop unbind even if the connection callback has not
            // arrived yet.
            cacheBindingPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (audioReceiver == null) {
            // Receivers are created only when absent. onStop unregisters them and sets them to
            // null, so each start registers exactly one fresh set.
            IntentFilter filter = new IntentFilter(
                    "com.evletix.mixalbum.adellabaru.broadcast.STATE_CHANGED");
            filter.addAction("com.evletix.mixalbum.adellabaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.evletix.mixalbum.adellabaru.broadcast.POSITION_CHANGED");
            filter.addAction("com.evletix.mixalbum.adellabaru.broadcast.TRACK_CHANGED");
            filter.addAction("com.evletix.mixalbum.adellabaru.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.evletix.mixalbum.adellabaru.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.evletix.mixalbum.adellabaru.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.evletix.mixalbum.adellabaru.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcast.registerReceiver(cacheReceiver, filter);
        }

        // The service is usually not connected yet here, so this first pass shows the idle state;
        // onServiceConnected calls it again with real data.
        updateControls();
    }

    /**
     * True when the track types need expansion by the playlist manager. It is saved with the
     * instance state and decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;

    /**
     * Only manager-backed lists react. An EXPANDED status expands again from resources, a SAVED
     * one loads the file if it is at most a day old, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio600828_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * saveListState stores the first fully visible row, which refreshList scrolls back to when the
     * list is next set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Save the current item list selection
        saveListState();
        // Remember that we are not changing configuration
        configChanging = false;

    }

    /**
     * Cleared in onPause and set in onRetainCustomNonConfigurationInstance, which the framework
     * calls only when recreating the activity for a configuration change.
     */
    private boolean configChanging;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Load ad now
        LinearLayout llAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, llAd);
    }

    /**
     * Teardown mirrors onStart. After this no receiver callbacks arrive, and audioService keeps
     * its last reference until onDestroy clears it.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist, if it is expandable
        if (playlistExpandable) {
            // A save is skipped while the manager is still saving or expanding; the expand request
            // already saves its own result.
            if (!Audio600828_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The sync task reads cacheService and the playlist from a background thread, so it is
        // cancelled before the cache service is unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the audio service
        if (serviceBound || bindingPending) {
            // Unbinding also covers a bind still pending, which cancels that connection.
            unbindService(audioConnection);
            serviceBound = false;
            bindingPending = false;
        }

        // Unbind from the cache service
        if (cacheBound || cacheBindingPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingPending = false;
        }

        // Unregister the receivers
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcast.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Reset UI elements
        trackTitleView = null;
        // Dropping these makes the next setTrackTitle and updateControls look the views up again.
        // A null trackTitleView also lets updateControls overwrite the title with the service's
        // text.
        seekBar = null;

        // Hide refresh action
        hideRefresh();
    }

    /**
     * Cancels a metadata fetch still running and forgets its item before the activity goes away.
     */
    @Override
    protected void onDestroy() {

        // Cancel running tasks
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Clear variables to reduce leaks
        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated rather than left.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys written here must match those read back in onCreate. The pending item is written
     * only when a fetch is in progress, and the scroll position is read from the dialog at save
     * time.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Track info dialog
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key spelling differs from the field name; onCreate reads the same spelling back.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // When the dialog is not showing, no scroll value is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View svView = trackInfoView.findViewById(R.id.scrollview);
            if (svView != null) {
                trackInfoScrollY = svView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Title refresh
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="PlaylistManager calls">

    private void expandPlaylist() {

        // Sends EXPAND to the playlist manager. The builder here gets no tracks, only the path,
        // modes and activity name; the track arrays travel as resource ids in the extras.
        // SAVE_AFTER_EXPANDING makes the manager write the result to the same JSON file
        // loadPlaylist reads.
        Intent expander = new Intent(
                "com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio600828_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storagePath = "Audio600828/playlist_1041922_845159_600828";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityName = getClass().getName();
        // The playlist is handed over through a static slot on the manager. The receiver reads it
        // back with getCurrentPlaylist, so this slot is state shared between the activity and the
        // service.
        Audio600828_PlaylistManager.setCurrentPlaylist(builder.build());
        expander.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio600828_track_files);
        expander.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio600828_track_titles);
        expander.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio600828_track_descriptions);
        expander.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio600828_track_types);
        expander.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME",
                "Audio600828_playlist.json");
        expander.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The spinner starts after the request is sent; hideRefresh runs on PLAYLIST_EXPANDED, on
        // ERROR_EXPANDING and in onStop.
        startService(expander);
        showRefresh();
    }

    /**
     * Asks the manager to read the JSON file if it is no older than maxAge milliseconds. A zero
     * age from a restored onCreate is passed through unchanged. The answer comes back as
     * PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.action.LOAD", null,
                this, Audio600828_PlaylistManager.class);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME",
                "Audio600828_playlist.json");
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Passes the current playlist through the manager's static slot, then sends SAVE. The
     * PLAYLIST_SAVED reply is ignored by the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.action.SAVE", null,
                this, Audio600828_PlaylistManager.class);
        intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME",
                "Audio600828_playlist.json");
        Audio600828_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the given playlist to the audio service, keeping the current
     * track when the service already plays the same files.
     */
    private void syncServicePlaylist(Playlist pl) {
        // Nothing happens without a bound service or a playlist. When the service has no list at
        // all, pl is handed over directly.
        if (audioService != null && pl != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // An equal list needs no index recovery; only the player state is copied before
                // handing pl over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // When the service plays a list with other files, it keeps its own list and pl
                    // is not handed over.
                    if (!servicePlaylist.matches(pl)) {
                        return;
                    }
                    // The service's own index is trusted only when it still points at the item the
                    // service reports as current. Otherwise the current item is searched in pl,
                    // first as an item, then by its URI. Example: the service plays "b.mp3", its
                    // index is -1, and pl holds "b.mp3" at 1, so index becomes 1.
                    int index = servicePlaylist.currentIndex();
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = pl.indexOf(currentItem);
                            if (index == -1) {
                                index = pl.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside pl, leaves pl's current index as it was.
                    if (pl.isValidIndex(index)) {
                        pl.setCurrentIndex(index);
                    }
                }
                // Copying the state lets the list rows show whether the current track plays or is
                // paused.
                pl.playerState = audioService.getState();
            }
            // startIndex is reset on every handover, as in the other places that pass a list to
            // the service.
            audioService.setPlaylist(pl);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. It adopts the loaded or expanded list, keeps the
     * user's modes, refreshes the screen and ends the refresh spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares against the list
                // shown before this load. The service is re-pointed only when it is bound and has
                // no list or that same list; a service playing some other list is left alone.
                boolean replacePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    replacePlaylist = false;
                }

                // Save current repeat and shuffle settings
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio600828_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Set up the list view
                    refreshList();
                    updateModeIcons();
                    // Writes the loaded list straight back through the manager.
                    savePlaylist();

                    // replacePlaylist can only be true when audioService was non-null in the check
                    // above, so this dereference has a service.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // A track paused on this list makes the time text blink to draw attention.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {

                        // Show "blinking attention" in top controls
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file, either missing or older than the allowed age, so the list
                // is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
                    replacePlaylist = false;
                }

                // Save current repeat and shuffle settings
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio600828_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Set up the list view
                    refreshList();
                    updateModeIcons();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager had no playlist, so the spinner started by
                // expandPlaylist always stops on this broadcast.
                hideRefresh();
            } else if ("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing is currently needed here.
            } else if ("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the screen, by stopping the spinner. Load and save
                // errors return with nothing changed.
                final String statusText = intent.getStringExtra(
                        "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:

                            // Hide refresh action
                            hideRefresh();
                            break;
                        case ERROR_SAVING:
                            return;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    // </editor-fold>

    private void refreshList() {

        // Installs the adapter on the first call and swaps its playlist afterwards, then starts a
        // cache sync and scrolls to the row saved by saveListState. With a bound service it also
        // handles a pending auto-play or play-first request.
        if (recycler == null) {
            return;
        }

        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter == null) {
            // The activity is passed as the adapter's click and context-menu listener, which
            // routes taps to onItemClick and menus to onCreateItemContextMenu.
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio600828));
        } else {
            PlaylistAdapter pla = (PlaylistAdapter) recycler.getAdapter();
            if (pla != null) {
                pla.setPlaylist(playlist);
            }
        }
        syncCache();

        // Initial scroll to remembered selection, if any
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // getPreferences is private to this activity, unlike getPrefs, which names its own file
        // for the modes.
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // A track requested by the launching intent plays when the service is stopped, or
                // when it is paused on another list. A track paused on this same list is left
                // alone. The request is dropped after one try either way.
                if (autoPlayTrack >= 0) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(autoPlayTrack);
                    } else if (audioService.isPaused() && !sameList) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (playFirstOnConnect) {
                    boolean sameList = playlist.matches(audioService.getPlaylist());
                    if (audioService.isStopped()) {
                        playTrack(0);
                    } else if (audioService.isPaused() && !sameList) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                // Reached after handling either request, so track 0 is not started again when the
                // service connects. The early return above leaves the flag untouched when there
                // was nothing to do.
                playFirstOnConnect = false;
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="Play controls">

    /**
     * Starts the specified track by index in the current default playlist.
     *
     * @param index Track index in the playlist.
     */
    @Override
    public final void onItemClick(int index) {
        // A negative index is dropped before the playlist or service is touched.
        if (index < 0) {
            return;
        }
        playTrack(index);
    }

    /**
     * Moves the list's own cursor first, so the row highlight follows even when nothing can be
     * played. The item is then taken from the adapter to confirm the index maps to a row before
     * the service is asked to play it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Without a bound service or a row at that index, only the local current index has
        // changed.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view lets updateControls overwrite the title with the new
            // track's text.
            trackTitleView = null;
            // startService keeps the service running independently of the binding. When not bound,
            // the same intent is used to bind, and updateControls then runs from
            // onServiceConnected.
            if (!serviceBound) {
                bindingPending = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Request codes shared by the runtime-permission call and onRequestPermissionsResult. Each
     * maps to one RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE_STORAGE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_STORAGE = 2;
    private static final int PERMISSION_REQUEST_ALARM_STORAGE = 3;
    /**
     * pendingRequest and pendingIndex carry the chosen menu action and track across permission
     * dialogs and the settings screen; -1 means nothing is pending.
     */
    private int pendingRequest = -1;
    private int pendingIndex = -1;

    /**
     * Shuffle and repeat modes live in this named preferences file, separate from the
     * activity-private preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.evletix.mixalbum.adellabaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local list and the icon, then stores its enum name.
     * commit writes synchronously, so getRepeatMode reads the new value at once. An empty or null
     * message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The local list is reshuffled whenever SHUFFLE is chosen. Choosing SEQUENTIAL only changes
     * the mode field and reorders nothing here.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local variable shadows the field; this.playlist below refers to the activity's
        // list.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        // The service's list is shuffled only when its order differs from the activity's list
        // after that list was shuffled above, which keeps the two orders from being shuffled apart
        // twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean same;
                if (this.playlist == null) {
                    same = false;
                } else {
                    same = playlist.hasSameOrder(this.playlist);
                }
                if (!same) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The stored name is turned back into the enum, defaulting to OFF. valueOf throws for a name
     * that is not a RepeatMode constant. The fallbacks below run only when no preferences object
     * is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stored = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(stored);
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
     * Same scheme as getRepeatMode, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String stored = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(stored);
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
     * Saves the currently selected track for the list.
     */
    private void saveListState() {

        // Get the first visible index
        if (layoutManager == null) {
            return;
        }
        // No fully visible row gives -1, which is stored as 0 so the list later scrolls to the
        // top.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (firstVisible == -1) {
            firstVisible = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                if (playlist != null) {
                    // The player state and current index are stored by enum name and position
                    // alongside the scroll index.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.currentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Share is forced into the toolbar. The refresh item survives only for manager-backed lists,
     * and a spinner requested before the menu existed is started now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // refreshItem is set before showRefresh so the spinner has an item to expand.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each display of the menu, so the checked radio items always follow the stored
     * modes rather than the last tap.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            MenuItem item;
            SubMenu sub = shuffleMode.getSubMenu();
            if (sub != null) {
                item = sub.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            MenuItem item;
            SubMenu sub = repeatMode.getSubMenu();
            if (sub != null) {

                // Example: ONE_TRACK checks repeat_mode_single, ALL_TRACKS checks repeat_mode_all,
                // and OFF or any other value leaves repeat_mode_off checked.
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A false value lets the superclass handle the item too; the final line returns true when
     * either side handled it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {
                if (playlist != null && playlist.currentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                value = true;
                break;
            }

            // The list position is saved first, so the refreshList after expansion scrolls back to
            // the same row.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                value = true;
                break;
            }

            // The repeat items act only when a playlist exists; otherwise they report false and
            // the superclass sees the item.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    value = true;
                } else {
                    value = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    value = true;
                } else {
                    value = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    value = true;
                } else {
                    value = false;
                }
                break;
            }

            // Builds the share text in three tiers: the service's now-playing text plus the URI of
            // a web item, else a description of the list's current item, else "listening to" the
            // app name. Example: now-playing "Song" and a web item with URI "u" give
            // listening_to("Song") followed by " u".
            case R.id.share: {
                String text = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null) {
                        if (title.length() > 0) {
                            // The service's no-track text is not treated as a title.
                            if (!title.equals(getString(R.string.no_track))) {
                                text = getString(R.string.listening_to, title);
                            }
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isWebUrl()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.currentIndex() != -1) {
                    // describeItem already wraps its result in the listening_to string, or returns
                    // "" when the item has nothing to tell.
                    text = describeItem(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    String themeName = AppUtils.getAppName(this, themeId);
                    text = getString(R.string.listening_to, themeName);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                value = true;
                break;
            }

            // Both shuffle items return false, so the superclass also receives them after the mode
            // changes.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                value = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                value = false;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                value = true;
                break;
            }

            default:
                value = false;
                break;
        }
        // Unhandled ids and false values fall through to the superclass.
        return value || super.onOptionsItemSelected(item);
    }

    /**
     * True only with a bound service whose list matches the activity's list. Prev/next, the seek
     * bar and the service receiver all use it to decide whether to act on the service.
     */
    private boolean isPlayingThisPlaylist() {

        return (audioService != null && playlist != null
                && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * The group id encodes the action and the item id carries the track index;
     * onContextItemSelected reads both back. An invalid index or missing playlist adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.itemAt(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // Track info is offered only when the row has an item.
            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs both the flag and a device with telephony.
        if (ringtoneEnabled && hasPhoneCapability()) {

            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundEnabled) {

            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundEnabled) {

            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {

            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the track index, so -1 goes to the superclass. Each handled group returns
     * true even when its own guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {

            // Without permission to write system settings, the settings screen is shown first.
            // onActivityResult then continues into the storage-permission step with the stored
            // request and index.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(PERMISSION_REQUEST_RINGTONE_STORAGE, index);
                    } else {
                        requestSettingsThenSet(PERMISSION_REQUEST_RINGTONE_STORAGE, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(PERMISSION_REQUEST_NOTIFICATION_STORAGE, index);
                    } else {
                        requestSettingsThenSet(PERMISSION_REQUEST_NOTIFICATION_STORAGE, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(PERMISSION_REQUEST_ALARM_STORAGE, index);
                    } else {
                        requestSettingsThenSet(PERMISSION_REQUEST_ALARM_STORAGE, index);
                    }
                }

                break;
            }
            // The share text comes from describeItem, with the app-name text as a fallback when
            // the item has nothing to describe.
            case 4: {
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.itemAt(index);
                        if (audioItem != null) {

                            String text = describeItem(audioItem);

                            if (text.length() == 0) {
                                String themeName = AppUtils.getAppName(this, themeId);
                                text = getString(R.string.listening_to, themeName);
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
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

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }

                break;
            }
            // Only records the item and shows the wait dialog. onPrepareDialog then starts the
            // fetch that suits the item.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        audioItem.source.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAIT_METADATA);
                    }
                }
                break;
            }

            // Downloads a non-live track and plays it when the download finishes. The play request
            // travels as a PendingIntent aimed at AudioService, carrying the index, playlist id,
            // manager prefix, title and a second PendingIntent that reloads the playlist file.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.hasSource()) {
                        if (!audioItem.source.isLive()) {
                            // Fresh request codes keep each PendingIntent distinct;
                            // PendingIntent.getService with an equal intent and the same code
                            // would return the existing token instead.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.evletix.mixalbum.adellabaru.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", index);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
                            if (pl != null) {
                                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_ID", pl.id);
                            }
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio600828_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TITLE", title);
                            }
                            Intent listIntent = Audio600828_PlaylistManager.loadIntent(this,
                                    "Audio600828_playlist.json");
                            int listRequestCode = IdGenerator.next();
                            PendingIntent pendingList = PendingIntent.getService(this,
                                    listRequestCode, listIntent, 0);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_LOAD_INTENT", pendingList);

                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, intent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service takes the request directly. Otherwise a
                                // DOWNLOAD intent with the same URI and autoplay intent starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                            false, true, pendingIntent);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.evletix.mixalbum.adellabaru.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    serviceIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra(
                                            "com.evletix.mixalbum.adellabaru.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            // Queues a download of a non-live track without playing it, through the bound service
            // or a DOWNLOAD intent with autoplay off.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null && audioItem.hasSource()) {
                        if (!audioItem.source.isLive()) {
                            AudioCacheService s = cacheService;
                            if (s != null) {
                                s.queueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.evletix.mixalbum.adellabaru.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                serviceIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case 14: {
                playTrack(index);
                break;
            }

            case 15: {
                playTrack(index);
                break;
            }

            // Pauses only when the service plays this list and the chosen row is its current
            // track.
            case 16: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (isPlaying) {
                        isPlaying = playlist.isCurrent(index);
                    }
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.matches(audioService.getPlaylist());
                    if (isPlaying) {
                        isPlaying = playlist.isCurrent(index);
                    }
                    if (isPlaying) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }

            // Rewinds the chosen track. For the current track of the playing list the service
            // seeks to 0. Any other track only has its stored cache progress reset, which needs a
            // bound cache service.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        // Resetting stored progress is the only change for tracks that are not
                        // playing.
                        cacheService.setProgress(playlist.uriAt(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached copy of the track, through the bound service or a DELETE intent
            // when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.itemAt(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.evletix.mixalbum.adellabaru.AudioCache.action.DELETE", null,
                                    this.getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the request and track, then asks for storage permission. The answer arrives in
     * onRequestPermissionsResult under the same code. When the permission is already granted, the
     * sound is set at once and the pending pair is cleared.
     */
    private void requestStorageThenSet(int request, int index) {
        pendingRequest = request;
        pendingIndex = index;

        // WRITE_EXTERNAL_STORAGE is needed before SetRingtoneService is started for any sound
        // type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, so it is
                                // the request recorded when this dialog was shown.
                                ActivityCompat.requestPermissions(Audio600828.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            // With no rationale needed, the system dialog is requested directly, and the pending
            // pair stays set for the result callback.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    request);
            return;
        }

        // The code maps to a sound type: 1 to ringtone, 2 to notification and 3 to alarm.
        switch (request) {
            case PERMISSION_REQUEST_RINGTONE_STORAGE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_STORAGE:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_STORAGE:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * One listener serves both buttons, so it must switch on which; a back-press or outside tap
     * reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, confirmListener)
                .setNegativeButton(android.R.string.cancel, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * grantResults can be empty when the request is interrupted; then nothing is set. The pending
     * pair is cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_STORAGE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Kept apart from the permission codes 1 to 3 because it arrives through onActivityResult
     * instead.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Shows an explanation, then opens the system screen that grants this package permission to
     * write settings. The result code is not used; onActivityResult checks the permission itself.
     */
    private void requestSettingsThenSet(int request, int index) {
        pendingRequest = request;
        pendingIndex = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.evletix.mixalbum.adellabaru"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingRequest = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Before API level 23 the permission is granted at install time, so writing is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Track info dialog">

    volatile String lastBadHtml;

    /**
     * Ids for the framework-managed dialogs shown with showDialog. They are a separate space from
     * the permission request codes even where the numbers match.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_METADATA = 3;

    /**
     * Called when a metadata fetch completes. The pending fields are cleared straight away, and
     * all dialog work is posted to the handler, which runs it on the main thread.
     */
    void onTrackInfoFetched(final AudioItem audioItem,
            final FetchResult result) {
        final Audio600828 activity = Audio600828.this;
        // Clearing these first means the wait dialog's cancel listener no longer finds a task to
        // cancel.
        activity.pendingTask = null;
        activity.pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_WAIT_METADATA);
                    if (result != null && result != FetchResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String resultName = result.getTitle();
                        // Example: item title "Radio" and stream title "Show" give "Radio", two
                        // line separators, then "Show". An empty stream title leaves the item
                        // title alone.
                        if (resultName.length() > 0) {
                            activity.trackInfoTitle = audioItem.title
                                    + lineSeparator + lineSeparator
                                    + resultName;
                        } else {
                            activity.trackInfoTitle = audioItem.title;
                        }
                        // The stream status text has five lines: online or offline, current and
                        // total listeners, peak listeners, maximum listeners and bitrate.
                        activity.trackInfoShoutcast = getString(result.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.totalListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        activity.trackInfoTitle = audioItem.title;
                        activity.trackInfoShoutcast = "";
                    }

                    // This dialog fills only the title, stream and description sections; artist,
                    // album and year are blanked so onPrepareDialog hides them.
                    activity.trackInfoArtist = "";
                    activity.trackInfoAlbum = "";
                    activity.trackInfoYear = "";
                    activity.trackInfoDescription = audioItem.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Track-info state lives on the activity, so it can be saved in the bundle and read by
     * onPrepareDialog when the dialog is shown again.
     */
    AudioItem pendingItem;
    LoadTrackInfoTask pendingTask;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Inflated each time the framework creates the info dialog; onSaveInstanceState reads the
     * scroll position from it.
     */
    private View trackInfoView;

    /**
     * Example: with lastBadHtml null, any non-null URI counts as new; a URI equal to lastBadHtml
     * does not, and the wait dialog then shows an empty result without fetching.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null
                && !uri.equals(lastBadHtml));
    }

    /**
     * The info dialog is built once and filled in onPrepareDialog. The wait dialog's cancel stops
     * the fetch and removes the dialog, so the next show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Clearing the flag on OK or cancel stops a later restore from
                                // reopening the dialog.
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
            case DIALOG_WAIT_METADATA:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // The dialog is removed only when a task was running; otherwise the cancel just
                // dismisses it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_METADATA);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every display, including re-shows after recreation. Each section's heading, divider
     * and text are shown together when the value is non-empty and hidden together otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // After the user closed the dialog, a re-prepare does not refill it.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }

                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the description
                            // has a height to scroll within.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_WAIT_METADATA:
                // Preparing the wait dialog is what starts the fetch. It uses the stream task for
                // live items, and the asset or remote task for the rest.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A URI equal to lastBadHtml skips the network and goes straight to
                        // onTrackInfoFetched with the empty result.
                        if (isNewHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            ShoutcastMetadataTask shoutcastTask = new ShoutcastMetadataTask(
                                    new Audio600828_TrackInfoFetchListener(this, audioItem));
                            pendingTask = shoutcastTask;
                            shoutcastTask.execute(audioItem.uri);
                        } else {
                            onTrackInfoFetched(audioItem, FetchResult.empty());
                        }
                    } else {
                        // Recording pendingItem here lets a save during the fetch restart it after
                        // recreation.
                        pendingItem = audioItem;
                        TrackInfoCallback listener = new Audio600828_TrackInfoReadyListener(this, audioItem);
                        // Asset items are read through a file descriptor. The path is prefixed
                        // with the playlist folder when one is set, for example folder "music" and
                        // uri "a.mp3" give "music/a.mp3". A playlist still loading after a restore
                        // gives no folder, and the item's own fields are shown.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                            pendingTask = assetTask;

                            // Read the track file from the assets
                            try {
                                String uri = audioItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                AssetFileDescriptor afd;
                                if (folder == null || "".equals(folder)) {
                                    afd = getAssets().openFd(uri);
                                } else {
                                    String path = folder + "/" + uri;
                                    afd = getAssets().openFd(path);
                                }
                                assetTask.execute(afd);
                            } catch (IOException e) {
                                // On a missing asset the pending state is cleared and the fallback
                                // runnable is posted instead of a fetch result.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio600828_TrackInfoFallbackRunnable(this, audioItem));
                                }
                            }
                        } else {
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else {
                    // With no pending item, for example when the dialog is re-prepared after the
                    // fetch already finished, the error runnable is posted.
                    if (handler != null) {
                        handler.post(new Audio600828_TrackInfoErrorRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's results; both outcomes are currently ignored.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_SET".equals(action)) {

                // Nothing to do here now.
            } else if ("com.evletix.mixalbum.adellabaru.SetRingtoneService.ERROR".equals(action)) {

                // Nothing to do here now.
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Returning from the write-settings screen: if permission is now granted and a request is
     * pending, the storage-permission step runs. Otherwise the pending pair is cleared. The
     * superclass is called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingRequest != -1 && pendingIndex != -1) {
                        requestStorageThenSet(pendingRequest, pendingIndex);
                    }
                } else {
                    pendingRequest = -1;
                    pendingIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // </editor-fold>

    private boolean hasPhoneCapability() {
        // With no telephony manager the device is treated as having a phone; only PHONE_TYPE_NONE
        // returns false.
        TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null) {
            int phoneType = tManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {

                // Device without telephony support.
                return false;
            }
        }
        return true;
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and a phone for ringtones. The first failure shows its toast. Passing them all
     * starts SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setRingtone(final int index, final int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                    ringtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.itemAt(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                ringtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone type is refused.
                        if (!hasPhoneCapability()
                                && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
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
        }
    }

    /**
     * Maps a RingtoneManager type to its label. Every call in this class passes one of the three
     * handled types.
     */
    private String ringtoneLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                break;
        }
        // Any other type throws instead of returning a label.
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Builds "title (artist, album, year) uri", leaving out empty parts. Example: title "A",
     * artist "B", year "1999" and uri "u" give "A (B, 1999) u". Without a title the URI alone is
     * used. The result is wrapped in the listening_to string; with nothing to tell it is empty.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        boolean useArtist;
        boolean useAlbum;
        boolean useYear;
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist == null
                        || artist.length() == 0) {
                    useArtist = false;
                } else {
                    useArtist = true;
                }
                if (album == null
                        || album.length() == 0) {
                    useAlbum = false;
                } else {
                    useAlbum = true;
                }
                if (year == null
                        || year.length() == 0) {
                    useYear = false;
                } else {
                    useYear = true;
                }
                // Example: no artist, album "Al", year "2001" give "A (Al, 2001)"; with only a
                // year the brackets hold just the year.
                if (useArtist || useAlbum || useYear) {

                    text += " (";
                    if (useArtist) {
                        text += artist;
                        if (useAlbum) {
                            text += ", " + album;
                        }
                        if (useYear) {
                            text += ", " + year;
                        }
                    } else if (useAlbum) {
                        text += album;
                        if (useYear) {
                            text += ", " + year;
                        }
                    } else if (useYear) {
                        text += year;
                    }
                    text += ")";
                }

                // Only web URLs are appended; asset or local URIs stay out of the text.
                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // This untitled branch uses the URI even when it is not a web URL.
                String uri = item.uri;
                if (uri != null) {
                    if (uri.length() > 0) {
                        text = item.uri;
                    }
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Play hands the activity's list to the service and plays its current index. Pause and stop
     * are forwarded to the service. Prev and next go to the service when it plays this list;
     * otherwise only the local cursor moves and the rows are redrawn.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play needs a bound service; without one the tap does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX",
                        playlist != null ? playlist.currentIndex() : 0);
                intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Moving the local cursor only changes which row is highlighted; nothing starts
            // playing until play is tapped.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Any cache status or loaded broadcast redraws the whole list so each row shows its cache
     * state.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A row's cache state changed: the list shows it
            RecyclerView.Adapter adapter = recycler.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * cacheService is set when the cache connection arrives and is read by the sync task and by
     * the context-menu cache actions.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBindingPending;
    private CacheServiceHolder serviceHandle;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * On connect the service is taken from the binder's reference, the shared cache file is
     * selected, this activity's own cache file is merged in, and a sync runs so rows show cached
     * files.
     */
    private ServiceConnection cacheConnection
            = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                        IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                    cacheBound = true;

                    // The shared file is selected before this activity's file is merged.
                    cacheService.selectCache("audio_cache.dat");
                    cacheService.mergeCacheFile("Audio600828_cache.dat");
                    syncCache();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    // Only the bound flag and handle are dropped; cacheService keeps its last
                    // reference.
                    cacheBound = false;
                    serviceHandle = null;
                }
            };

    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * On connect, controls are refreshed and the playlists are reconciled: an empty service gets
     * this list, and a matching service list replaces the activity's own. Then any pending
     * auto-play runs, followed by a mode icon refresh and a cache sync.
     */
    private ServiceConnection audioConnection
            = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className,
                        IBinder service) {

                    audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                    serviceBound = true;

                    // Show current track
                    updateControls();

                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                // Show "blinking attention" in top controls
                                if (blinkController != null) {
                                    blinkController.start();
                                }
                            }
                        }
                    }

                    // Initialize the service with current playlist,
                    // or get playlist from service in case it was running
                    if (playlist != null && audioService != null) {
                        Playlist pl = audioService.getPlaylist();
                        // A service with no list, or an empty one, receives this activity's list.
                        // A service playing a different list is left alone, and this activity
                        // keeps its own list.
                        if (pl == null || pl.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                        } else if (playlist.matches(pl)) {
                            // Adopting the service's instance makes its current index and player
                            // state show directly in the rows.
                            playlist = pl;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Set up the list view
                            PlaylistAdapter pla = (PlaylistAdapter) recycler.getAdapter();
                            if (pla != null) {
                                pla.setPlaylist(pl);
                            }
                        }

                        // Start specified track, or first track only if requested
                        if (autoPlayTrack >= 0) {
                            // An auto-play request here takes precedence over play-first, and both
                            // flags are cleared so refreshList does not repeat the start.
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            playFirstOnConnect = false;
                        } else if (playFirstOnConnect) {
                            playTrack(0);
                            playFirstOnConnect = false;
                        }
                    }

                    updateModeIcons();
                    syncCache();
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    serviceBound = false;
                }
            };
    /**
     * -1 means nothing to auto-play; a value of 0 or more is a track index from the launching
     * intent.
     */
    private int autoPlayTrack = -1;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Initial tints, replaced by applyColors during onCreate.
     */
    private int tintColor = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;
    private PlayerMode playerMode = PlayerMode.STREAM;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Created in the field initializer on the main thread, so posts run on the UI thread;
     * onTrackInfoFetched relies on that for dialog work.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Each tick toggles the current-time text between visible and invisible. It is started when
     * this list's track is paused, and stopBlink ends it with the text left visible.
     */
    private BlinkController blinkController
            = new BlinkController(new Runnable() {

                @Override
                public void run() {
                    if (timeCurrent != null) {
                        if (blinkOn) {
                            timeCurrent.setVisibility(View.VISIBLE);
                        } else {
                            timeCurrent.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
            });

    // Updates the seek bar and time once a second while playing
    private Runnable positionUpdater = new Runnable() {
        // Reschedules itself once a second only while the service is playing, so it stops by
        // itself after a pause or stop. A -1 position shows "0:00".
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    // updateControls and this runnable both post it; a pause ends every chain at
                    // its next tick.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Audio600828.this.positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The seek bar is looked up again on each call because onStop drops it. A bound service
     * playing this list gets a live bar, times, title and the right play/pause button. Any other
     * case resets everything to the idle, no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when the view was dropped, there is no status yet, or
                // the status is the no-track text. Example: an error message set by the receiver
                // stays until the next stop or state change.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTimeTotal(TimeFormat.format(duration));
                } else {
                    setTimeTotal("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // The listener is set again on every call. It seeks only for user drags and only while
            // this list still plays, though the time text follows any drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            setPlayButtons(audioService.isPlaying());
            return;
        }
        // Idle path: controls reset, blink stopped, and rows redrawn so no row keeps a playing
        // mark.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        setPlayButtons(false);
        setTimeCurrent("0:00");
        setTimeTotal("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlink();
        RecyclerView.Adapter adapter = recycler.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one of the two buttons is visible; pause shows only when playing and the service
     * plays this list.
     */
    private void setPlayButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and only switches to the main tint. The other
     * modes reset the drawable and use the secondary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton ivShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ivShuffle != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ivShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivShuffle.setColorFilter(secondaryTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ivShuffle.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ivShuffle.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ivShuffle.setColorFilter(secondaryTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both active modes use the main tint; ONE_TRACK also swaps to the repeat-one drawable.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView ivRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (ivRepeat != null) {
            switch (mode) {
                case OFF:
                    ivRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(secondaryTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    ivRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    ivRepeat.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    ivRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(tintColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ivRepeat.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    ivRepeat.setColorFilter(secondaryTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is reused, so quick repeated taps replace its text instead of queueing several
     * toasts.
     */
    private Toast toast = null;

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

    private void setTimeTotal(String text) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotal != null) {
            timeTotal.setText(text);
        }
    }

    private void setTimeCurrent(String text) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    /**
     * statusText is updated even when no view is found, so it is still saved and compared later.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Restores visibility so the time text is not left hidden in the middle of a blink.
     */
    private void stopBlink() {
        if (blinkController != null && timeCurrent != null) {
            blinkController.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    private boolean blinkOn = false;

    /**
     * A path counts only when the cache service is bound, the path is non-empty and the file
     * exists on disk.
     */
    private boolean isCachedFilePresent(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Reconciles the cache service's per-track records with files on disk, network state and
     * current playback, on a background thread. onPostExecute redraws the list only when something
     * changed and the task was not cancelled.
     */
    final class AudioCacheSyncTask
            extends AsyncTask<Object, Object, Object> {

        Audio600828 activity;

        @Override
        protected void onPostExecute(Object value) {
            // The result is always the Boolean built at the end of doInBackground.
            Boolean changed = (Boolean) value;
            if (!isCancelled() && changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The playlist and cacheService are tested once at the start; the loops below read the
            // activity's fields directly.
            Playlist playlistRef = activity.playlist;
            boolean changed = false;
            if (playlistRef != null && activity.cacheService != null) {
                boolean wifiEnabled = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean isPlayThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
                    // When another list is playing, no row of this list is treated as the current
                    // file.
                    AudioItem audioItem = isPlayThisPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Update playback state for each track
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem ai = activity.playlist.itemAt(i);
                        if (ai != null) {
                            String key = ai.uri;
                            boolean isCurrentFile = ai.isSameAs(audioItem);
                            if (activity.cacheService.isTracked(key)) {

                                // Drop cache flags for files that are gone
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A pinned record stays pinned only while Wi-Fi is connected and
                                // its file exists. A downloaded, unpinned record becomes pinned
                                // under the same test, or drops back to NONE. Example: a
                                // downloaded file deleted from disk becomes NONE.
                                if (cacheItem.pinned) {
                                    if (!(wifiEnabled && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setPinned(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // This branch always records a change, because either outcome
                                    // writes a new pin or status.
                                    if (wifiEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // Start queued downloads, stop stale playback states
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads start only when online and never
                                // for live streams.
                                if (online && status == CacheItem.CacheStatus.QUEUED) {
                                    if (ai.hasSource() && !ai.source.isLive()) {
                                        activity.cacheService.queueDownload(ai.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayThisPlaylist || !isCurrentFile)) {
                                    // Rows still marked PLAYING or STREAMING that are not the
                                    // current track of this list are set to STOPPED.
                                    activity.cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Update current playback state
                            if (isPlayThisPlaylist && isCurrentFile) {
                                // The current row gets STREAMING, PLAYING or PAUSED from the
                                // service. Any other service state leaves it as it is.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the pin and download checks run; no playback
                    // status is written.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.itemAt(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.cacheService.isTracked(key)) {

                                // Drop cache flags for files that are gone
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // continue skips records that need no change, so changed is set
                                // only when a pin or status was written.
                                if (cacheItem.pinned) {
                                    if (wifiEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(key, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiEnabled && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setPinned(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            // Boxed so onPostExecute can unbox it from the generic Object result.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }
    }

    private AudioCacheSyncTask cacheSyncTask;

    /**
     * Runs the cache sync task once the cache service is bound, again when the audio service
     * binds and whenever the list changes.
     */
    private void syncCache() {
        if (cacheService != null && playlist != null) {
            // An earlier run is cancelled before a new one starts, so only the latest run can
            // trigger the list refresh.
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new AudioCacheSyncTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reacts to the audio service's broadcasts for play state, position, now-playing text and
     * errors.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Every broadcast is ignored unless the service plays this activity's list.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.evletix.mixalbum.adellabaru.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.STATE");

                // valueOf throws when the extra is missing or is not an AudioService.State name.
                AudioService.State state
                        = AudioService.State.valueOf(stateText);
                switch (state) {
                    // Preparing already shows the pause button and a zeroed position before
                    // playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    // On stop, a real title is cleared to "", while the no-track text is left in
                    // place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        setPlayButtons(false);
                        stopBlink();
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // updateControls picks up the new duration and restarts the position updater.
                    case Playing:
                        updateControls();
                        setPlayButtons(true);
                        stopBlink();
                        break;
                    // A pause keeps the position on screen and starts the blink.
                    case Paused:
                        setPlayButtons(false);

                        // Show "blinking attention" in top controls
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }

                // Update list view
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only while a seek bar is attached, that is between
                // updateControls and onStop.
                if (seekBar != null) {
                    int position
                            = intent.getIntExtra("com.evletix.mixalbum.adellabaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String text = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.NOW_PLAYING_TEXT");
                // Example: a non-empty text that arrives while the service is stopped and the
                // title is a real one clears the title to "". An empty or missing text shows the
                // no-track string.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.TRACK_CHANGED".equals(action)) {

                // Nothing to do here now.
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.ERROR".equals(action)) {
                // Show the error message from the intent
                String errorMessage = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Set when the spinner is requested before the menu exists; onCreateOptionsMenu replays it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set for manager-backed lists and saved
     * with the instance state.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    /**
     * When true, refreshList or the service connection starts track 0; onCreate clears it on every
     * create.
     */
    private boolean playFirstOnConnect;

    // <editor-fold defaultstate="collapsed" desc="Refresh action">

    private void showRefresh() {
        // Expands the refresh item's action view when the item exists. Otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a spinner request that is still waiting for the menu, so it does not start
     * later.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    // </editor-fold>
}
