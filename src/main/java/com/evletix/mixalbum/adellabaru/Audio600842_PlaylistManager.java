/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the latest usable playlist in a static field that other code reads and replaces
 * through package-level accessors. Each request moves a status through setStatus, which writes it
 * both to a volatile field and to private SharedPreferences, so getStatus and the isX helpers can
 * query it without a service instance. Results go out as local broadcasts carrying the filename,
 * the playlist id or the status name. A cancel request is handled on the main thread in
 * onStartCommand, which flags the reader or expander in progress so that the worker's later checks
 * report a cancelled status instead of a result.
 */
package com.evletix.mixalbum.adellabaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing Playlist files in a background thread.
 * Supports the following actions:
 * action LOAD: Load the Playlist from file and broadcast the result.
 * action SAVE: Save the Playlist to file and broadcast the result.
 * action CANCEL: Cancel the current action and stop the service.
 * action EXPAND: Expand the current Playlist and broadcast the result.
 *
 * The current status is kept in SharedPreferences so that it can be queried statically,
 * and results are reported with local broadcasts.
 */
public class Audio600842_PlaylistManager extends IntentService {

    /**
     * Action strings are compared with equals against the incoming intent action: LOAD, EXPAND and
     * SAVE are dispatched in onHandleIntent, and CANCEL in onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.action.CANCEL";

    /**
     * Extra keys are shared by request intents and result broadcasts; for example, the filename
     * read from a LOAD request is echoed back on its result.
     */
    private static final String PARAM_FILENAME =
            "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME";
    private static final String PARAM_LOAD_MAX_AGE_MILLIS =
            "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PARAM_PLAYLIST_ID =
            "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.PLAYLIST_ID";
    private static final String PARAM_STATUS =
            "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.STATUS";
    /**
     * These four extras hold string-array resource ids and are read with a default of 0.
     */
    private static final String PARAM_FILES =
            "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILES_RES_ID";
    private static final String PARAM_TITLES =
            "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PARAM_DESCRIPTIONS =
            "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PARAM_TRACK_TYPES =
            "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PARAM_SAVE_AFTER_EXPANDING =
            "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used only when a LOAD intent has no max-age extra: 24 h × 60 min × 60 s × 1000 ms =
     * 86400000. createLoadIntent always puts 0, which turns the age check off.
     */
    private static final long DEFAULT_LOAD_MAX_AGE_MILLIS = 86400000L; // One day

    /**
     * Private preferences file that holds the last status as an enum name under PREF_STATUS.
     */
    private static final String PREFS_NAME =
            "com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager; // For sending playlist status back.

    /**
     * Written by the worker thread and read on the main thread in onDestroy, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread while the worker may be busy, so volatile makes the write visible to
     * the worker's checks. Nothing here clears it, so it stays set for the rest of this service
     * instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by every load and every save; onStartCommand and onDestroy mark it cancelled by
     * writing its state field directly.
     */
    private volatile Playlist.PlaylistFile playlistFile; // Current WIP PlaylistFile
    private volatile Playlist.PlaylistExpander playlistExpander; // Current WIP PlaylistExpander
    /**
     * Static so it outlives a service instance; it is set here only after a fresh load or a
     * finished expansion, and otherwise only through setCurrentPlaylist.
     */
    private static volatile Playlist currentPlaylist; // Current AVAILABLE Playlist

    // Current playlist...
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio600842_PlaylistManager() {
        // The name is given to the worker thread.
        super("Audio600842_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every send call in this class relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is marked cancelled, but while the status is SAVING the file object
        // used by savePlaylist is left untouched.
        if (status != PlaylistStatus.SAVING && playlistFile!= null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            // This runs on the main thread before the intent is queued, so a cancel reaches the
            // reader or expander even while onHandleIntent is blocked in a read or an expansion.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including CANCEL, is still handed to the superclass, which queues it for
        // onHandleIntent; the CANCEL branch there does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Intent broadcastIntent;

            // The service is monitoring for...
            if (ACTION_LOAD.equals(action)) {
                Playlist playlist;
                // LOADING is stored before the read starts, so the static isLoading reports true
                // while the read is in progress.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // If the extra is missing this falls back to one day; a value of 0 or less skips
                // the age check in loadPlaylist.
                final long maxAgeInMilliSecs = intent.getLongExtra(PARAM_LOAD_MAX_AGE_MILLIS,
                        DEFAULT_LOAD_MAX_AGE_MILLIS);

                // A null or empty filename gives ERROR_LOADING at once; broadcastError leaves the
                // filename extra out when it is null.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeInMilliSecs);
                } else {
                    // We can't load a playlist if we don't have a filename.
                    playlist = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A result is broadcast only if neither the flag nor the reader or expander
                // objects were cancelled. playlistExpander may be left over from an earlier EXPAND
                // on this instance, and its cancelled state counts here as well.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // currentPlaylist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist see the new playlist.
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PARAM_FILENAME, filename);
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Here loadPlaylist returned no playlist; the status name tells receivers
                        // why, for example STALE from the age check or NOT_FOUND from a missing
                        // file.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PARAM_STATUS, status.name());
                        broadcastIntent.putExtra(PARAM_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A cancelled load is reported through the generic error broadcast, with
                    // CANCELLED_LOADING as its status.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied into a local first, so a setCurrentPlaylist call from
                // elsewhere cannot change which playlist is expanded partway through.
                Playlist originalPlaylist = currentPlaylist;
                if (originalPlaylist == null) {
                    // There is no playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String originalPlaylistId =
                        originalPlaylist != null ? originalPlaylist.id : null;

                final int playlistFilesResourceId = intent.getIntExtra(PARAM_FILES,0);
                final int playlistTitlesResourceId = intent.getIntExtra(PARAM_TITLES,0);
                final int playlistDescriptionsResourceId = intent.getIntExtra(PARAM_DESCRIPTIONS,0);
                final int playlistTrackTypesResourceId = intent.getIntExtra(PARAM_TRACK_TYPES,0);

                final String filename = intent.getStringExtra(PARAM_FILENAME);
                // A save is requested only when the extra is true and the filename is not empty. A
                // null filename passes this test, but savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean saveAfterExpansion =
                        (!"".equals(filename)) && intent.getBooleanExtra(
                                PARAM_SAVE_AFTER_EXPANDING, false);

                // If a cancel already arrived, the expansion is skipped and the original id is
                // reported with CANCELLED_EXPANDING.
                if (!cancelled) {
                    if (originalPlaylist != null) {
                        String[] playlistFiles;
                        String[] playlistTitles;
                        String[] playlistDescriptions;
                        String[] playlistTrackTypes;

                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander is stored in the field before expand runs, so
                            // onStartCommand can cancel it mid-expansion.
                            playlistExpander =
                                    new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                            if (playlistExpander != null) {
                                // The track details come from string array resources.
                                playlistFiles = resources.getStringArray(playlistFilesResourceId);
                                playlistTitles = resources.getStringArray(playlistTitlesResourceId);
                                playlistDescriptions =
                                        resources.getStringArray(playlistDescriptionsResourceId);
                                playlistTrackTypes =
                                        resources.getStringArray(playlistTrackTypesResourceId);

                                // The original playlist's playback settings are copied onto the
                                // expander before the track arrays are expanded.
                                playlistExpander.position = originalPlaylist.position;
                                playlistExpander.repeatMode = originalPlaylist.repeatMode;
                                playlistExpander.shuffleMode = originalPlaylist.shuffleMode;
                                playlistExpander.volume = originalPlaylist.volume;

                                playlist = playlistExpander.expand(playlistFiles, playlistTitles,
                                        playlistDescriptions, playlistTrackTypes).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                // A cancel that arrived during expand is checked after expand returns, and it wins
                // even if a playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                // On success, AudioService is told about the original playlist, then
                // currentPlaylist is swapped and broadcast with the new id. An optional save runs
                // after that, so receivers see EXPANDED before SAVED.
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.notifyPlaylistExpanded(originalPlaylist);
                    if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpansion) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
                // filename ends in ERROR_SAVING.
                final String filename = intent.getStringExtra(PARAM_FILENAME);
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

                // This is done in onStartCommand() as it needs to be responsive and this
                // method can be stuck waiting on the playlist to load or expand.
            }
        }
    }

    /**
     * Handle the ACTION_LOAD of a Playlist.
     * If maxAgeInMilliSecs is positive and the saved playlist is older than that (or dated in
     * the future), no playlist is returned and the status is set to PlaylistStatus.STALE.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMilliSecs) {
        Playlist playlist = null;
        long currentTimeInMilliSecs;
        long playlistAgeInMilliSecs;

        playlistFile = new Playlist.PlaylistFile();

        if (playlistFile != null) {
            try {
                // The time is taken before the read, so the age is measured from when the request
                // was handled.
                currentTimeInMilliSecs = System.currentTimeMillis();
                playlistFile.read(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: now = 1,000,000,000 and savedAtMillis = 999,000,000 give an age of
                    // 1,000,000 ms, about 16.7 minutes. That is within the default 86,400,000, so
                    // the file is FRESH. A negative age, meaning it was saved in the future,
                    // counts as STALE.
                    playlistAgeInMilliSecs = currentTimeInMilliSecs - playlistFile.savedAtMillis;
                    if (maxAgeInMilliSecs > 0
                            && (playlistAgeInMilliSecs < 0
                            || playlistAgeInMilliSecs > maxAgeInMilliSecs)) {
                        playlist = null;
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified only for a fresh playlist, never for a stale
                        // one.
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                // FileNotFoundException must be caught before IOException because it is a
                // subclass, and a missing file needs its own NOT_FOUND status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Handle the ACTION_SAVE of a Playlist.
     * Any existing file of the same name is overwritten.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // SAVED and the broadcast follow only after write returns normally; an IOException falls
        // through to the ERROR_SAVING path at the end.
        if (playlist != null) {
            if (fileName != null && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);
                // This replaces playlistFile, and the SAVING status set just above is what keeps
                // onDestroy from marking this writer cancelled.
                playlistFile = new Playlist.PlaylistFile(playlist);
                if (playlistFile != null) {
                    try {
                        playlistFile.write(this, fileName);
                        setStatus(PlaylistStatus.SAVED);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(PARAM_FILENAME, fileName);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }


    /* Static status queries, backed by SharedPreferences */

    private void setStatus(PlaylistStatus newStatus){
        SharedPreferences sharedPref;
        SharedPreferences.Editor sharedPrefEditor;

        // The field is updated first, so a broadcastError that follows reads the new status name.
        status = newStatus;
        sharedPref =
                getSharedPreferences(PREFS_NAME,
                        Context.MODE_PRIVATE);
        if (sharedPref != null) {
            sharedPrefEditor = sharedPref.edit();
            if (sharedPrefEditor != null) {
                sharedPrefEditor.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so once setStatus returns, getStatus called from
                // another component sees the new value.
                sharedPrefEditor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref;

        sharedPref = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(
                        sharedPref.getString(PREF_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean expanding = false;

        PlaylistStatus status = getStatus(contextWrapper);
        // True only for EXPANDING.
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean loading = false;

        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here as well as LOADING.
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            loading = true;
        }

        return loading;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean saving = false;

        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as saving here as well as SAVING.
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            saving = true;
        }

        return saving;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio600842_PlaylistManager.class);
        intent.putExtra(PARAM_FILENAME, filename);
        // A max age of 0 turns the age check off, so a file of any age loads unless the read fails
        // or is cancelled.
        intent.putExtra(PARAM_LOAD_MAX_AGE_MILLIS, 0L); // No age limit

        return intent;
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name is always included, but the filename and playlist id are added only when
        // they are not null, so receivers must treat them as optional.
        broadcastIntent.putExtra(PARAM_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(PARAM_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /* Broadcast Intents - Local since we're using the LocalBroadcastManager */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * These broadcast action names are built from getActionPrefix during class initialization;
     * since it returns a literal, their values do not depend on the order of the fields.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Public so that receivers can build the same action names when they register their
     * IntentFilters.
     */
    public static String getActionPrefix() {
        return "com.evletix.mixalbum.adellabaru.Audio600842.PlaylistManager.";
    }
}
