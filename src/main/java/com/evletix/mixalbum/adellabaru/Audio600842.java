/*
 * Shows one audio playlist as a scrolling list with a transport bar, and keeps it in step with a
 * bound playback service, a bound cache service and a playlist manager service. The list is either
 * built at once from resource arrays or loaded or expanded by the manager, whose result comes back
 * as a local broadcast. onStart binds both services and registers four receivers, and onStop
 * unbinds and unregisters them, so each start is paired with a stop. Once both services are bound
 * and a playlist exists, a background pass reconciles each row's cache status with playback and
 * with files on disk. Row context menus lead to a track info dialog, sharing, and setting a track
 * as ringtone, notification or alarm sound after a chain of settings and storage permission
 * checks.
 */
package com.evletix.mixalbum.adellabaru;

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

public class Audio600842 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance because the field is static; isParentReachable asks
     * it about this activity with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 means the theme has not been resolved yet; onCreate fills it in from AppUtils.getThemeId,
     * and the share paths pass it to AppUtils.getAppName for their fallback text.
     */
    int appTheme = -1;
    /**
     * Holds the window colour from onToolbarSwatchReady, which paints it behind the transport
     * controls.
     */
    private int toolbarColor;
    /**
     * Last text written through setTrackTitle. It is saved in the bundle so a recreated activity
     * shows the same title, and updatePlayerUi compares it with the no_track string to decide
     * whether the title needs refreshing.
     */
    private String statusText;
    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog, so a rotation keeps the reader's place in a long description.
     */
    int trackInfoScrollY;
    /**
     * These strings are the text of the track info dialog. fillTrackInfo writes them,
     * onPrepareDialog reads them, and the bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Row whose info is being fetched. It is non-null only while progress dialog 3 is up, and it
     * is saved as a parcelable so that a recreated activity restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch. It is kept so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    LoadTrackInfoTask trackInfoTask;
    /**
     * Uri compared in isNewUri; a live stream whose uri equals this value skips the network fetch.
     * It is volatile and is carried in the bundle under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * True when the track list comes through the playlist manager (load, expand and save) rather
     * than being built once from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Asks setupAdapter or the service connection to start track 0 when playback can begin.
     * onCreate resets it to false.
     */
    private boolean playFirstPending;
    private boolean retainingInstance;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when showRefresh runs before the options menu exists; onCreateOptionsMenu reads it and
     * shows the refresh progress once refreshItem is available.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh menu item is kept. It is true only for manager-backed playlists.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the info dialog is shown until it is confirmed or cancelled. onCreate
     * uses it to skip the playlist age check while the dialog is being restored.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    private AudioService audioService;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView trackTimeCurrent;
    private TextView trackTimeTotal;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ringtone kind (1 ringtone, 2 notification, 3 alarm) and row index waiting on a permission or
     * settings answer; -1 in both means nothing is pending.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    private Toast toast = null;
    private int themeColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * bindingPending covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice and onStop still unbinds a bind that never connected.
     */
    private boolean boundToService = false;
    private boolean bindingPending = false;

    /**
     * These flags gate both the context menu entries and their handlers.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    private boolean showShareItem = true;
    /**
     * Phase of the time-label blink; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created in a field initializer, so it posts to the thread that constructed the activity.
     * showTrackInfo and the fetch error paths use it to change dialogs from callbacks.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    /**
     * Display rotation recorded at create time.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 after it is used, so a later reconnect does not start the track again.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service. On connect it reconciles the activity's list with
     * whatever list the service already holds, then starts any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service instance is read from the binder's reference; the null checks below let
            // a cleared reference skip the list handoff without failing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            boundToService = true;

            // Runs before the list reconciliation below, so the bar first reflects what the
            // service was already doing.
            updatePlayerUi();

            if (audioService != null) {
                // A service paused on this same list makes the current time blink straight away,
                // as the Paused broadcast would.
                if (isPlaylistActive() && audioService.getState() == AudioService.State.Paused) {
                    startBlink();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();

                // A service with no list, or an empty one, is given this activity's list, with
                // startIndex reset to 0 and auto-play off, the same pair that playTrack and the
                // other handoffs set.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.matches(serviceList)) {
                    // From here on the activity and the service refer to the same Playlist object,
                    // so a change to the current index or player state made by either one is seen
                    // by both.
                    playlist = serviceList;

                    // reset the index so the prepare event does not play from the previous position
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // replace the adapter playlist to match the service's playlist
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // An auto-play track from the intent wins over playFirstPending. Both are cleared,
                // so reconnecting after a later onStart starts nothing new.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateModes();
            // This connection may complete after the cache one, so both connection callbacks try
            // to start the sync; startCacheSync only proceeds once both services are bound.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            boundToService = false;
        }
    };

    private AudioCacheService audioCacheService;
    private CacheServiceHolder cacheServiceHandle;
    private boolean cacheBound;
    private boolean cacheBindingPending;
    /**
     * Connection to the cache service. On connect it selects the shared cache file and merges this
     * activity's own cache file into it, then tries the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio600842_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. Starting from
     * blinkVisible false, the first tick hides it, the second shows it, and so on. stopBlink
     * forces the label visible.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (trackTimeCurrent != null) {
                if (blinkVisible) {
                    trackTimeCurrent.setVisibility(View.VISIBLE);
                } else {
                    trackTimeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current-time label from the service once per second (1000 ms)
     * while it plays. An unknown position (-1) shows as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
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

                    // It re-posts itself only while playing, so a pause or stop ends the loop;
                    // updatePlayerUi posts it again when playback resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Runs the cache pass once both services are bound and a list is shown.
     */
    private void startCacheSync() {
        // Any earlier pass is cancelled first, and it stops at its next isCancelled check in the
        // loop, so a stale pass gives way to the new one.
        if (boundToService && cacheBound && (playlist != null)) {
            if (cacheSyncTask != null) {
                cacheSyncTask.cancel(true);
            }
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }
    }

    /**
     * Background pass that brings each row's cache record in line with the network state, the
     * files on disk and the service's current track. It returns Boolean true when any record was
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final Boolean changed = (Boolean) result;

            // The list is redrawn only when this pass was not cancelled and actually changed a
            // record.
            if (!isCancelled() && changed && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if ((playlist != null) && (audioCacheService != null)) {
                // Connectivity is sampled once per pass, so every row in the pass is judged
                // against the same wifi and online state.
                boolean wifi = NetworkUtils.isWifiConnected();
                boolean online = NetworkUtils.isOnline();

                if (audioService != null) {
                    boolean isCurrentList = playlist.matches(audioService.getPlaylist());
                    // When the service is playing another list, current is AudioItem.empty(), so
                    // isSame is judged against an empty item and no row here counts as the
                    // service's current track.
                    AudioItem current = isCurrentList ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = playlist.itemAt(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isSame = item.isSameAs(current);

                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                // A pinned row stays pinned only while on wifi with its file still
                                // on disk. For example, a pinned row checked off wifi is unpinned
                                // and marks the pass as changed.
                                if (cacheItem.pinned) {
                                    boolean cacheable = wifi && isCachedFile(cacheItem.fileName);

                                    if (!cacheable) {
                                        audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cacheable = wifi && isCachedFile(cacheItem.fileName);
                                    // downloaded but not pinned
                                    if (cacheable) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                // The status is read from the record fetched before the updates
                                // above.
                                CacheItem.CacheStatus status = cacheItem.status;

                                // A queued row starts downloading only when online and only for a
                                // non-live source.
                                if (online && (status == CacheItem.CacheStatus.QUEUED)) {
                                    // if queued, start download
                                    if (item.hasSource() && !item.source.isLive()) {
                                        audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if (!isCurrentList || !isSame) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row takes its status from the player:
                            // STREAMING or PLAYING while it plays, PAUSED while it is paused. Any
                            // other state hits continue, which leaves changed as it was.
                            if (isCurrentList && isSame) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the pin and downloaded reconciliation runs.
                    // Rows that need no change hit continue before changed is set.
                    int size = playlist.size();

                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = playlist.itemAt(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);

                                if (cacheItem.pinned) {
                                    boolean cacheable = wifi && isCachedFile(cacheItem.fileName);

                                    if (cacheable) {
                                        continue;
                                    }

                                    audioCacheService.setPinned(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean cacheable = wifi && isCachedFile(cacheItem.fileName);

                                    if (cacheable) {
                                        audioCacheService.setPinned(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The flag is boxed to match the raw AsyncTask result type, which onPostExecute casts
            // back.
            return new Boolean(changed);
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with this activity and the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the class names from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio600842_activity_title);
    }

    /**
     * windowBgColor of -1 means no window colour was found, so the controls keep their current
     * background while the title colour is still applied.
     */
    @Override
    protected void onToolbarSwatchReady(final int windowBgColor, final int titleColor) {
        if (windowBgColor != -1) {
            toolbarColor = windowBgColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio600842_activity_title);

        // The transport controls are inflated from a ViewStub. NO_ID leaves the inflated root with
        // the id from its own layout, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up and null-checked, so a layout without that control just leaves
        // it unwired, and all of them share this activity's onClick.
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

        // recyclerView is used without a null check here, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTheme == -1) {
            appTheme = AppUtils.getThemeId(this);
        }

        boolean showTrackInfo = false;

        // Restores the dialog state, the flags and the title saved by onSaveInstanceState, under
        // the same keys.
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts as showing info, so the age check below is
            // skipped for it too.
            showTrackInfo |= pendingTrackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play index is read on every create, including recreation, from the intent that
        // started the activity.
        Intent intent = getIntent();

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        playFirstPending = false;

        // The manager is idle, so the list is either requested from it (expandable) or built here
        // at once (not expandable).
        if (!Audio600842_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio600842_track_types, R.array.Audio600842_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // skip the cache age check while the track info dialog is being restored
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                // The fixed list is built from four parallel resource arrays with the saved
                // shuffle and repeat modes, then shown at once; the service receives it when it
                // connects.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storagePath = "Audio600842/playlist_1041922_845159_600842";
                Playlist.PlaylistExpander trackBuilder = builder.withTracks(this, R.array.Audio600842_track_files, R.array.Audio600842_track_titles, R.array.Audio600842_track_descriptions, R.array.Audio600842_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.activityName = getClass().getName();
                playlist = trackBuilder.build();
                setupAdapter();
            }
        } else {
            // The manager is busy with an earlier request. The expandable flags are worked out
            // again only on a fresh start, since a restore already brought them back, and a
            // running expand shows the refresh progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio600842_track_types, R.array.Audio600842_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio600842_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation is stored when a display is available; otherwise lastRotation stays -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyToolbarColors to take the title colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * titleColor -1 means the text colour is read from the toolbar theme when one is set.
     * tintColor is that theme's secondary colour derived from themeColor. The main controls get
     * themeColor, while shuffle and repeat get tintColor, their unselected look, until the icon
     * updaters recolour them.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            int themeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themeColor = ThemeAttrs.getTextColor(ThemeAttrs.createThemedContext(this, themeResId));
            }
        } else {
            themeColor = titleColor;
        }

        tintColor = themeColor;
        int themeResId = ThemeAttrs.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeResId != 0) {
            tintColor = ThemeAttrs.getSecondaryColor(ThemeAttrs.createThemedContext(this, themeResId), themeColor);
        }

        ImageView img = (ImageView) findViewById(R.id.play);

        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);

        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);

        if (text != null) {
            text.setTextColor(themeColor);
        }

        text = (TextView) findViewById(R.id.time_current);

        if (text != null) {
            text.setTextColor(themeColor);
        }

        img = (ImageView) findViewById(R.id.prev);

        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);

        if (img != null) {
            img.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(themeColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player mode is read again on each start, so a change made elsewhere takes effect
        // when the user returns.
        playerMode = PodcastPreferences.getPlayerMode(this);
        // The START action with PLAYER_TYPE 0 goes along with the bind, and bindingPending blocks
        // a second bind before onServiceConnected arrives.
        if (!boundToService && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("com.evletix.mixalbum.adellabaru.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBindingPending lets onStop unbind a cache bind that has not connected yet.
            cacheBindingPending = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null; onStop unregisters it and sets
        // it back to null, so one start makes one registration.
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
            IntentFilter filter = new IntentFilter("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.broadcast.ERROR");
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

        // Runs before either connection completes, so with no service yet the bar shows the idle,
        // no-track state.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a manager-backed list refreshes the ad and acts on the manager's status: an
        // EXPANDED list is expanded again, and a SAVED one is loaded with the one-day age limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio600842_PlaylistManager.getStatus(this);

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
    protected void onPause() {
        super.onPause();
        // The scroll position and current track are written on every pause, so setupAdapter can
        // scroll back to them later.
        savePosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is handed back to the manager for saving unless a save is already under way.
        if (playlistExpandable && !Audio600842_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The cache pass is cancelled before the cache service is unbound, because the pass calls
        // into that service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was issued but never connected, and clearing both
        // flags lets the next onStart bind again.
        if (boundToService || bindingPending) {
            unbindService(playerConnection);
            boundToService = false;
            bindingPending = false;
        }
        if (cacheBound || cacheBindingPending) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindingPending = false;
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

        // These views are dropped so the next updatePlayerUi and setTrackTitle look them up again;
        // a null trackTitleView also makes updatePlayerUi rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    protected void onDestroy() {
        // A running metadata fetch is cancelled and its item cleared, so no callback tries to show
        // a dialog on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised during a configuration-change retain; onPause resets it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes every field that onCreate reads back, under the same keys.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog view only while it is showing; otherwise
        // the last stored value is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sview = trackInfoView.findViewById(R.id.scrollview);

            if (sview != null) {
                trackInfoScrollY = sview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the manager service to rebuild the list from the resource arrays. The result
        // arrives as a PLAYLIST_EXPANDED or ERROR broadcast and is handled by
        // PlaylistManagerReceiver.
        Intent expandIntent = new Intent("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio600842_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
        playlistBuilder.storagePath = "Audio600842/playlist_1041922_845159_600842";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.activityName = getClass().getName();

        // The manager gets a playlist carrying the storage path and the current modes through its
        // static slot before the service is started.
        Audio600842_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        expandIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600842_track_files);
        expandIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600842_track_titles);
        expandIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600842_track_descriptions);
        expandIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600842_track_types);
        expandIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", "Audio600842_playlist.json");
        // SAVE_AFTER_EXPANDING is true, which is why the expanded handler, unlike the loaded one,
        // does not call savePlaylist itself.
        expandIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Shows the refresh progress, or defers it until the menu exists.
        showRefresh();
    }

    private void setupAdapter() {
        // Shows the current playlist, creating the adapter the first time and swapping its list
        // afterwards. It then starts the cache pass, scrolls to the saved row and starts a pending
        // auto-play.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio600842));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // Restores the scroll position savePosition stored under "listIndex", or row 0 when none
        // is stored.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Pending auto-play is honoured only once both a list and a service exist; otherwise the
        // pending values wait for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            boolean same = false;

            if (autoPlayTrack >= 0) {
                same = playlist.matches(audioService.getPlaylist());

                // Auto-play starts only while the service is stopped, or paused on another list,
                // so a track already playing from this list is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (playFirstPending) {
                same = playlist.matches(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            } else {
                return;
            }

            playFirstPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, for example from a click on a row that is being removed, is
        // ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
    }

    private void playTrack(int index) {
        // The list's current index is set even when no service is bound, so the row shows as
        // selected before playback can start.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? adapter.getItem(index) : null;
        // The service is sent a play intent only when the adapter has an item at that index and a
        // service reference exists. It is given this list first, so the TRACK_INDEX extra refers
        // to the rows shown here.
        if ((item != null) && (audioService != null)) {
            // hand the activity's playlist to the service
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view forces updatePlayerUi to rewrite the title for the
            // new track.
            trackTitleView = null;
            // Without a live binding, the same play intent is used to bind, and onServiceConnected
            // refreshes the UI later.
            if (!boundToService) {
                bindingPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat modes live in this named store, apart from the per-activity
        // preferences that hold the scroll position and the current track.
        return getSharedPreferences("com.evletix.mixalbum.adellabaru.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is read: the service, the local list, the repeat icon
     * and the stored preference. The toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // save the repeat mode to where the service will expect it
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so getRepeatMode called right after this sees the
                // new value.
                edit.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the local list and to the service's list, then updates the icon
     * and the stored preference. Turning shuffle on reshuffles the local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // save the shuffle mode to where the service will expect it

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;

        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // needsShuffle is true when the service list differs from this one, or when there
                // is no local list. The service list is shuffled again only then, since a shared
                // list was already shuffled above.
                boolean needsShuffle = playlist != null ? !serviceList.hasSameOrder(playlist) : true;

                if (needsShuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Reads the stored mode name, with OFF when no value is stored. Enum.valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.RepeatMode retval = null;

        if (prefs != null) {
            retval = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.repeatMode;
            } else if (audioService != null) {
                retval = audioService.getRepeatMode();
            } else {
                retval = Playlist.RepeatMode.OFF;
            }
        }

        return retval;
    }

    /**
     * Reads the stored shuffle mode name, with SEQUENTIAL when no value is stored; valueOf throws
     * for an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();

        Playlist.ShuffleMode retval = null;

        if (prefs != null) {
            retval = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    }

    /**
     * Stores the first fully visible row, the player state and the current track in the activity's
     * own preferences.
     */
    private void savePosition() {
        if (layoutManager == null) {
            return;
        }

        int position = layoutManager.findFirstCompletelyVisibleItemPosition();

        // NO_POSITION, for example with an empty list or nothing fully visible, is stored as row
        // 0.
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();

            if (ed != null) {
                ed.putInt("listIndex", position);

                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.currentIndex());
                }

                ed.commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater infl = getMenuInflater();
        infl.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced onto the toolbar with its share icon; with showShareItem false
        // it is removed from the menu.
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for manager-backed lists. A progress request that came
        // before the menu existed is honoured here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(infl, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the stored mode, so the menu always opens on the
        // current setting.
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem sel = sub.findItem(id);

                if (sel != null) {
                    sel.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu sub = item.getSubMenu();

            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                // Any mode other than ONE_TRACK and ALL_TRACKS leaves repeat_mode_off checked.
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

                MenuItem sel = sub.findItem(id);

                if (sel != null) {
                    sel.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;

        int id = item.getItemId();

        switch (id) {
            case R.id.goto_current_track:
                // Scrolls to the current row, or tells the user there is none when the index is
                // -1.
                if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.currentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                retval = true;
                break;
            case R.id.refresh:
                // Saves the scroll position before the list is rebuilt, so setupAdapter can scroll
                // back to it.
                savePosition();
                expandPlaylist();
                retval = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                retval = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists; with none, retval stays
                // false and the base class handles the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            // retval stays false for both shuffle entries, so the base class's
            // onOptionsItemSelected also runs for them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The share text comes from the service's now-playing text plus the web url of its
            // item, from the list's current row when the service has no track, or else from the
            // app name.
            case R.id.share:
                Intent intent = null;
                String shareMessage = "";

                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();

                    // A title equal to the no_track placeholder is not shared.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if ((currentItem != null) && currentItem.isWebUrl()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    AudioItem current = playlist.getCurrentItem();
                    shareMessage = describe(current);
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appTheme));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                retval = true;
                break;
            default:
                break;
        }

        return retval || super.onOptionsItemSelected(item);
    }

    private boolean isPlaylistActive() {
        // True only when a service is bound and its list matches this activity's list; transport
        // commands and broadcasts are routed to the service only then.
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem current = playlist.itemAt(index);

        if (current != null) {
            menu.setHeaderTitle(current.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, as reported by hasPhone.
        if (canSetRingtone && hasPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (canSetNotification) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (canSetAlarm) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (canShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index comes back as the item id; -1 means the item did not come from this row
        // menu.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        AudioItem current = null;

        switch (group) {
            case 6:
                // track info
                if (playlist != null) {
                    current = playlist.itemAt(index);

                    if (current != null) {
                        current.source.isLive();
                        // Dialog 3 is the progress dialog; onPrepareDialog starts the fetch for
                        // pendingTrackInfoItem.
                        pendingTrackInfoItem = current;
                        showDialog(3);
                    }
                }

                break;
            case 1:
                // Groups 1 to 3 share one path: without permission to write system settings the
                // settings screen is asked for first, otherwise storage permission. For example,
                // choosing alarm on row 5 calls requestStoragePermission(3, 5), which ends in
                // setRingtone(5, TYPE_ALARM).
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    Intent intent = null;

                    if (playlist != null) {
                        current = playlist.itemAt(index);

                        if (current != null) {
                            // describe returns an empty string for an item with no title and no
                            // uri, so the app-name fallback is used.
                            String shareMessage = describe(current);

                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to, AppUtils.getAppName(this, appTheme));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: a play intent for the row is wrapped in a PendingIntent and
            // handed to the cache service, which fires it once the download completes.
            case 11:
                // download and play
                if (playlist != null) {
                    current = playlist.itemAt(index);

                    if ((current != null) && current.hasSource() && !current.source.isLive()) {
                        // Both PendingIntents get request codes from IdGenerator.next(); Android
                        // treats PendingIntents that differ only in request code as separate ones.
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = current.title;
                        Intent intent = new Intent("com.evletix.mixalbum.adellabaru.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", index);
                        intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_ID", list.id);
                        }
                        intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_MANAGER_PREFIX", Audio600842_PlaylistManager.getActionPrefix());

                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TITLE", title);
                        }

                        // A second PendingIntent that reloads the saved playlist travels inside
                        // the play intent under PLAYLIST_LOAD_INTENT.
                        Intent loadPlaylist = Audio600842_PlaylistManager.createLoadIntent(this, "Audio600842_playlist.json");
                        intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, IdGenerator.next(), loadPlaylist, 0));

                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);

                        if (playIntent != null) {
                            // With the cache service bound it is called directly; otherwise the
                            // same request is sent as a DOWNLOAD intent with autoplay on.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(current.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.evletix.mixalbum.adellabaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", current.uri);
                                cacheIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // download and queue
                if (playlist != null) {
                    current = playlist.itemAt(index);

                    // Queues a download for non-live sources, directly through the bound cache
                    // service or as a DOWNLOAD intent with autoplay off.
                    if ((current != null) && current.hasSource() && !current.source.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(current.uri);
                        } else {
                            Intent intent = new Intent("com.evletix.mixalbum.adellabaru.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", current.uri);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    current = playlist.itemAt(index);

                    if (current != null) {
                        audioCacheService.cancelDownload(current.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start the row, the same as a click.
            case 14:
            case 15:
                playTrack(index);
                break;
            case 16:
                // pause
                if ((audioService != null) && (playlist != null)) {
                    // Pause, stop and seek reset act on the service only when it holds this list
                    // and the row is its current track.
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);

                    if (isCurrentTrack) {
                        // startIndex 0 and auto-play off go with every command handed to the
                        // service here, so a later prepare does not start from an old index.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17:
                // stop
                if ((audioService != null) && (playlist != null)) {
                    boolean isCurrentTrack = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);

                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 18:
                // clear seek position
                if ((audioService != null) && (playlist != null)) {
                    boolean seekPlayed = playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(index);

                    if (seekPlayed) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(index), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.uriAt(index), 0);
                        seekPlayed = true;
                    }

                    if (seekPlayed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // remove from cache
                if (playlist != null) {
                    current = playlist.itemAt(index);

                    if (current != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(current.uri);
                        } else {
                            Intent intent = new Intent("com.evletix.mixalbum.adellabaru.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.extra.FROM_URI", current.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Records the pending kind and row, then asks for storage permission. The request code is the
     * ringtone kind (1 to 3), so onRequestPermissionsResult can map the answer back to a ringtone
     * type.
     */
    private void requestStoragePermission(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // When the system says a rationale should be shown, the user is asked to confirm
            // first. Negative, other buttons and cancel all clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public final void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_NEGATIVE:
                                                  pendingType = -1;
                                                  pendingTrack = -1;
                                                  break;
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(
                                                          Audio600842.this,
                                                          new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                          pendingType);
                                                  break;
                                              default:
                                                  pendingType = -1;
                                                  pendingTrack = -1;
                                                  break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                      @Override
                                      public final void onCancel(DialogInterface dialog) {
                                          pendingType = -1;
                                          pendingTrack = -1;
                                      }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                                                  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  ringtoneType);
            }
        } else {
            // Permission is already granted, so the ringtone is set at once and the pending values
            // are cleared.
            switch (ringtoneType) {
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

            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * One listener handles both buttons and tells them apart by the which argument; back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending values are cleared whatever the answer, so a late callback cannot reuse
        // them.
        pendingType = -1;
        pendingTrack = -1;
    }

    /**
     * Asks the user to allow writing system settings. OK opens the system page for this package
     * with request code 50, and onActivityResult resumes the chain from the stored pending values.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        pendingType = ringtoneType;
        pendingTrack = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.evletix.mixalbum.adellabaru"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Before Android M (API 23) there is no runtime check for writing settings, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        boolean retval = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }

        return retval;
    }

    /**
     * Called when metadata is ready. The fetch state is cleared at once, and the dialog swap is
     * posted to the handler so that the progress dialog is removed and the info dialog is shown on
     * the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final FetchResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                             @Override
                             public final void run() {
                                 removeDialog(3);

                                 fillTrackInfo(item, result);
                                 // The scroll is reset for a new track; only a restore brings back
                                 // a non-zero offset.
                                 trackInfoScrollY = 0;
                                 showingTrackInfo = true;
                                 showDialog(2);
                             }
                         }
                        );
        }
    }

    /**
     * A null uri, or one equal to lastBadHtml, skips the live metadata fetch.
     */
    private boolean isNewUri(String uri) {
        return (uri != null) && !uri.equals(lastBadHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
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
                // progress while fetching track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and drops the dialog, so
                // showDialog(3) builds a fresh one next time.
                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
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
     * Fills the dialog strings from the row and an optional fetch result. An empty or null result
     * leaves only the row's title and description.
     */
    private void fillTrackInfo(final AudioItem item, final FetchResult result) {
        if ((result != null) && (result != FetchResult.empty())) {
            final String lineSeparator = System.getProperty("line.separator");

            if (result.getTitle().length() > 0) {
                // The fetched title goes under the row title after a blank line. For example, a
                // row titled T with fetched title F gives T, an empty line, then F.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The stream section lists online status, current and total listeners, peak listeners,
            // max listeners and bitrate on separate lines. result.online of 0 selects the offline
            // string.
            trackInfoShoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners,
                    result.currentListeners,
                    result.totalListeners) + lineSeparator + getString(R.string.metadata_peak_listeners,
                    result.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners,
                    result.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared here, so onPrepareDialog hides their sections
        // for a fetched track.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The fields are filled only while showingTrackInfo is set and the view exists;
            // otherwise the dialog is left as it was.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (text != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, rule and text are shown together when its string is
                // non-empty and hidden together otherwise.
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out;
                        // scrolling at once would stop at the old content height.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

            } else {
                return;
            }

        } else if (id == 3) {
            // With no pending row an error runnable is posted instead of starting a fetch.
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;

                if (item.source.isLive()) {
                    // A live stream whose uri is new is fetched in the background; one matching
                    // lastBadHtml goes straight to the dialog with an empty result.
                    if (isNewUri(item.uri)) {

                        pendingTrackInfoItem = item;
                        ShoutcastMetadataTask.FetchCallback cb = new TrackInfoFetchListener(this, item);

                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, FetchResult.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback cb = new TrackInfoReadyListener(this, item);

                    // A row stored in the app's assets is read through an AssetFileDescriptor; any
                    // other row goes to the remote fetch with its uri.
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(cb);
                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist folder when one is set. A
                            // playlist still loading after a restore gives none.
                            if ((folder != null) && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }

                            // openFd throws IOException when the path is missing from the assets;
                            // the catch clears the fetch state and posts a fallback that still
                            // shows what the row itself holds.
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask task = new RemoteMetadataTask(cb);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the settings screen from requestWriteSettings. If writing is now allowed, the
        // stored request moves on to the storage step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingType != -1) && (pendingTrack != -1)) {
                    requestStoragePermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasPhone() {
        TelephonyManager tel = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // assume a phone is present if the telephony service is unavailable
        return (tel == null) || (tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Sends the row to SetRingtoneService as the given RingtoneManager type after these checks:
     * external storage is mounted, a list exists, the index is valid, the source is not live, and
     * telephony exists when the type is a ringtone. Each failure shows its own toast.
     */
    private void setRingtone(final int index, final int ringtoneType) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem current = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    current = playlist.itemAt(index);
                }

                if (current != null) {
                    boolean live = current.source.isLive();

                    if (live) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        boolean phone = hasPhone();

                        if (!phone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The service gets the item, the playlist folder and the type; its
                            // answer arrives as a RINGTONE_SET or ERROR broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.AUDIO_ITEM", current);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws for any other value; the
     * callers here pass only those three.
     */
    private String getTypeLabel(int ringtoneType) {
        String result = "";

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return result;
    }

    /**
     * Builds share text from a row and wraps a non-empty result in listening_to. For example,
     * title T with artist A and year Y but no album gives "T (A, Y)", followed by the uri when it
     * is a web url.
     */
    private String describe(AudioItem current) {
        String shareMessage = "";

        if (current != null) {
            String currentText = current.title;

            if ((currentText != null) && (currentText.length() > 0)) {
                String artist = current.artist;
                String album = current.album;
                String year = current.year;
                boolean artistExists = (artist != null) && (artist.length() > 0);
                boolean albumExists = (album != null) && (album.length() > 0);
                boolean yearExists = (year != null) && (year.length() > 0);

                // The parenthesis holds whichever of artist, album and year are non-empty, in that
                // order and comma-separated; with none of them the title stands alone.
                if (artistExists || albumExists || yearExists) {
                    currentText += " (";

                    if (artistExists) {
                        currentText += artist;

                        if (albumExists) {
                            currentText += ", " + album;
                        }

                        if (yearExists) {
                            currentText += ", " + year;
                        }
                    } else if (albumExists) {
                        currentText += album;

                        if (yearExists) {
                            currentText += ", " + year;
                        }
                    } else if (yearExists) {
                        currentText += year;
                    }

                    currentText += ")";
                }

                shareMessage = currentText;

                if (current.isWebUrl()) {
                    if (shareMessage.length() > 0) {
                        shareMessage += " ";
                    }
                    shareMessage += current.uri;
                }
            } else {
                // A row without a title falls back to its raw uri, and stays empty when that is
                // empty too.
                currentText = current.uri;

                if ((currentText != null) && (currentText.length() > 0)) {
                    shareMessage = current.uri;
                }
            }
        }

        // The text is wrapped in listening_to; an empty one stays empty, so the caller's app-name
        // fallback applies.
        if (shareMessage.length() > 0) {
            shareMessage = getString(R.string.listening_to, shareMessage);
        }
        return shareMessage;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Starts at the list's current index, or 0 when there is no list.
                    intent.putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.evletix.mixalbum.adellabaru.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and names the new
                // state in a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it raises
     * startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // the menu has not been created yet; show the spinner once it is
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred request is cleared even when no menu exists, so a later menu creation does not
     * show stale progress.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Redraws the transport bar from the service. It is interactive only when the service holds
     * this list; otherwise everything resets to the idle no-track state and blinking stops.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if ((audioService != null) && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so its progress values are the
                    // same positions the service reports and accepts in seekTo.
                    seekBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no view is cached, no text is stored, or
                    // the stored text is the no_track placeholder, so a custom status such as an
                    // error message is kept.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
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

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Restarts the once-a-second progress loop when the service is playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag seeks only while this list is active; the time label follows the thumb in
                // any case.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                if (fromUser) {
                                    if (audioService != null) {
                                        if (isPlaylistActive()) {
                                            audioService.seekTo(progress);
                                        }
                                        setCurrentTime(TimeFormat.format(progress));
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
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
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    // triggers load of the saved playlist
    private void loadPlaylist(long maxAgeMillis) {
        // maxAgeMillis goes unchanged into MAX_AGE_MILLISECS. The answer is a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast, and the latter falls back to expandPlaylist.
        Intent loadIntent = new Intent("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.action.LOAD", null, this, Audio600842_PlaylistManager.class);
        loadIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", "Audio600842_playlist.json");
        loadIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.action.SAVE", null, this, Audio600842_PlaylistManager.class);
        saveIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", "Audio600842_playlist.json");
        // The list goes into the manager's static slot before the save intent is started, so it is
        // in place when the service is asked to save.
        Audio600842_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void updatePlayPauseButtons(boolean playing) {
        // A playing service counts only when it plays this list; otherwise the play button stays
        // visible.
        playing = playing && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable in full themeColor, while any other mode resets the
     * drawable in the dimmer tintColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. Both active modes use themeColor, and OFF
     * uses tintColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView which = (ImageView) findViewById(R.id.indicator_repeat);

        if (which != null) {
            switch (mode) {
                case OFF:
                    which.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    which.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    which.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    which.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    which.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    which.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    which.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    which.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is created and reused, so quick repeated taps replace its text instead of queuing
     * many toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String totalTimeString) {
        if (trackTimeTotal == null) {
            trackTimeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (trackTimeTotal != null) {
            trackTimeTotal.setText(totalTimeString);
        }
    }

    private void setCurrentTime(String currentTimeString) {
        if (trackTimeCurrent == null) {
            trackTimeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (trackTimeCurrent != null) {
            trackTimeCurrent.setText(currentTimeString);
        }
    }

    /**
     * The title is stored in statusText before the view is touched, so it is still saved and
     * restored when the view is missing.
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
     * Forces the label visible after stopping, so blinking never leaves the time hidden.
     */
    private void stopBlink() {
        if ((blinkController != null) && (trackTimeCurrent != null)) {
            blinkController.stop();
            trackTimeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A file counts as cached only when the cache service is bound and a non-empty path exists on
     * disk.
     */
    private boolean isCachedFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void startBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Before handing a freshly loaded or expanded list to the service, carries the service's
     * current track and player state over to it, so playback continues on the right row.
     */
    private void mergePlaylist(Playlist srcPlaylist) {
        if ((audioService != null) && (srcPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service list differs from the activity's old list but matches the new
                // one, the current row is worked out again for the new list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // the service is playing another playlist; leave it alone
                    if (!servicePlaylist.matches(srcPlaylist)) {
                        return;
                    }

                    int i = servicePlaylist.currentIndex();

                    // The service's own index is kept only if that row is still its current item.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by uri; for example, a reordered list finds the playing track at its new
                    // position.
                    if ((i == -1) || !AudioItem.areSame(servicePlaylist.itemAt(i), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            i = srcPlaylist.indexOf(item);
                            if (i == -1) {
                                // fall back to matching by uri
                                i = srcPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            i = -1;
                        }
                    }

                    // A failed lookup (-1) leaves the new list's current index unchanged.
                    if (srcPlaylist.isValidIndex(i)) {
                        srcPlaylist.setCurrentIndex(i);
                    }
                }

                srcPlaylist.playerState = audioService.getState();
            }

            // The service always receives the new list once it and the list both exist, with
            // startIndex reset to 0.
            audioService.setPlaylist(srcPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updateModes() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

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
     * Applies the manager's results. A loaded or expanded list replaces the current one and takes
     * the saved modes; not loaded triggers an expand, and errors only stop the refresh progress
     * when expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isActive;

            if ("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isActive is computed before playlist is replaced, so it compares the service's
                // list with the old list.
                isActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio600842_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Merging comes before setupAdapter, so the adapter shows the current row
                    // carried over from the service.
                    mergePlaylist(playlist);
                    setupAdapter();
                    updateModes();
                    // A loaded list is saved again right away; an expanded one is not, since the
                    // expand request already asked the manager to save.
                    savePlaylist();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null) {
                        if (isPlaylistActive()) {
                            if (audioService.getState() == AudioService.State.Paused) {
                                startBlink();
                            }
                        }
                    }
                }

            } else if ("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isActive = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio600842_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);
                    setupAdapter();
                    updateModes();

                    if (isActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefresh();
            } else if ("com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.STATUS");

                if (errorStatus != null) {
                    // valueOf throws IllegalArgumentException for a status name that matches no
                    // constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);

                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefresh();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent) {
            // A row's cache state changed, so the list is redrawn.
            if ((recyclerView != null) && (recyclerView.getAdapter() != null)) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Service broadcasts are ignored while the service plays another list, so this bar
            // does not show another list's track.
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.evletix.mixalbum.adellabaru.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.STATE");
                // The state arrives as an enum name; a missing or unknown name makes valueOf
                // throw.
                AudioService.State playerState = AudioService.State.valueOf(state);

                switch (playerState) {
                    // Preparing shows the pause button early and resets progress to 0:00 while the
                    // new track title is shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // Stopping blanks the title unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts the progress loop.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows, so per-row state follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra is read as 0.
                    int position = intent.getIntExtra("com.evletix.mixalbum.adellabaru.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.NOW_PLAYING_TEXT");

                // An empty or missing text shows the no_track placeholder.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // while stopped with a track selected, ignore the now-playing text
                    if (audioService.getState() == AudioService.State.Stopped) {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.evletix.mixalbum.adellabaru.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with the message, and updatePlayerUi then keeps
                // that text because it is not the placeholder.
                String message = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
