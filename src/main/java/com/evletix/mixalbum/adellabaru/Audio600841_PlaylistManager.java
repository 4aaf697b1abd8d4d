/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Callers build intents with the ACTION_* strings
 * (createLoadIntent for loading), and onHandleIntent dispatches them, while onStartCommand handles
 * a cancel at once on the main thread. The current playlist lives in the static loadedPlaylist,
 * which a load or expand replaces and a save writes out. Each step records a PlaylistStatus both
 * in the volatile status field and in shared preferences, so getStatus and the isLoading, isSaving
 * and isExpanding checks can read progress from any context.
 */
package com.evletix.mixalbum.adellabaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600841_PlaylistManager  extends IntentService {

    private static final String ACTION_PFX = "com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PFX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PFX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PFX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PFX + "action.SAVE";

    private static final String EXTRA_PFX = "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PFX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PFX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PFX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PFX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PFX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PFX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING
        = EXTRA_PFX + "SAVE_AFTER_EXPANDING";

    /**
     * Broadcast actions are built on ACTION_PFX, so each of them begins with the string
     * getActionPrefix returns, while the extras use the separate EXTRA_PFX.
     */
    private static final String BROADCAST_PFX = ACTION_PFX + "broadcast.";
    public static final String BROADCAST_ERROR = BROADCAST_PFX + "ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PFX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PFX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PFX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PFX + "PLAYLIST_SAVED";

    public static final String EXTRA_STATUS = EXTRA_PFX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PFX + "PLAYLIST_ID";

    /**
     * Last status set by this instance; broadcasts copy its name into EXTRA_STATUS, and onDestroy
     * reads it to decide whether to spare the loader.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static final String PREFS_NAME = "com.evletix.mixalbum.adellabaru.Audio600841.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";

    /**
     * Set by a cancel intent on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so the playlist outlives this service instance; LOAD and EXPAND replace it, SAVE
     * writes it, and other classes in the package reach it through the getter and setter below.
     */
    private static volatile Playlist loadedPlaylist = null;
    /**
     * Holds whichever PlaylistFile was made last: the reader from loadPlaylist or the writer from
     * savePlaylist.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio600841_PlaylistManager()
    {
        super("Audio600841_PlaylistManager");
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be ready before onHandleIntent runs, since every result and error is sent through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader field holds the writer, so it is not marked cancelled
     * and a write in progress goes on; a pending or running expander is cancelled whatever the
     * status.
     */
    @Override
    public void onDestroy()
    {
        // Cancel the loader or expander because the service is going away.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null  && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * loader and expander while onHandleIntent is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            // This is an immediate operation, don't wait for another Intent from the queue.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping the service also leads to onDestroy, whose own cancellation checks then
                // apply.
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours, 24 * 60 * 60 * 1000 = 86,400,000 ms; a value of 0 or less
                // turns off the staleness check in loadPlaylist, which is what createLoadIntent
                // asks for.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, (long) 24 /* hours */ * 60 * 60 * 1000);
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // The loader and expander are member variables because we try to
                // abort them if onDestroy() is called.  If they are not null and
                // have been cancelled, we must bail out.
                if (cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Cancellation outranks any result: an expander left in the field by an
                    // earlier EXPAND in this service instance also counts, and CANCELLED_LOADING
                    // is reported even if loadPlaylist returned a playlist.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending so receivers that call getLoadedPlaylist see the
                        // new playlist.
                        loadedPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    // Here loadPlaylist has left STALE, NOT_FOUND or ERROR_LOADING in status, and
                    // the status name lets receivers tell these apart.
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from a snapshot of the static playlist; with none loaded it
                // fails at once with ERROR_EXPANDING.
                final Playlist sourcePlaylist = loadedPlaylist;
                String playlistId = null;
                Playlist playlist = null;
                // Make the expander a member variable so it's possible to cancel
                // if onDestroy() is called.
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                Resources resources = null;
                boolean save = false;
                String filename = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each id must name a string-array resource, since getStringArray throws
                    // Resources.NotFoundException for an unknown id, the default 0 included.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs a filename that is not empty and EXTRA_SAVE_AFTER_EXPANDING
                    // set; a null filename passes this test but savePlaylist then reports
                    // ERROR_SAVING.
                    save = !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // The loader and expander are member variables because we try to
                    // abort them if onDestroy() is called.  If they have been
                    // cancelled, we must bail out.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else if (sourcePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.rootPath
                            );
                            if (playlistExpander != null) {
                                final String[] filenames = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Only the id and rootPath go through the constructor, so the
                                // remaining source properties are copied here before expand runs.
                                playlistExpander.sourcePath = sourcePlaylist.sourcePath;
                                playlistExpander.name = sourcePlaylist.name;
                                playlistExpander.coverPath = sourcePlaylist.coverPath;
                                playlistExpander.artworkPath = sourcePlaylist.artworkPath;

                                playlist = playlistExpander.expand(
                                    filenames, titles, descriptions, trackTypes
                                ).build();
                            }
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // As in LOAD, a cancelled expander outranks a playlist that was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.notifyPlaylistExpanded(sourcePlaylist);
                    if (playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers that call getLoadedPlaylist
                        // see the expanded playlist.
                        loadedPlaylist = playlist;
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers get that first and
                    // a SAVED or ERROR broadcast afterwards.
                    if (save) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the static playlist; with none loaded or no filename, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                    loadedPlaylist, // playlist
                    intent.getStringExtra(EXTRA_FILENAME) // filename
                );
            } else if (ACTION_CANCEL.equals(action)) {
                // onStartCommand should have already handled this.
            }
        }
    }

    /**
     * Returns a Playlist only when the file was read without failure or cancellation and is fresh
     * enough; otherwise it returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // Taken before the read, so the time the read takes does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // The loader and expander are member variables because we try to
                // abort them if onDestroy() is called.  If they have been
                // cancelled, we must bail out.
                if (playlistLoader.isCancelled()) {
                    // Do nothing, if it's been cancelled.
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // With the 86,400,000 ms default, a file saved 90,000,000 ms ago is STALE and
                    // one saved 3,600,000 ms ago is FRESH; a savedAtMillis later than now gives a
                    // negative age and also counts as STALE.
                    long age = now - playlistLoader.savedAtMillis;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // Indicate that the loaded playlist is stale.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        // Indicate that the loaded playlist is not stale.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // The FileNotFoundException must be caught before the IOException
                // because it is a subclass of it.
                // Indicate that the playlist file was not found.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException while writing all fall through
     * to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Kept in playlistLoader, which is why onDestroy leaves the loader alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.write(this, filename);
                // Indicate that the playlist has been saved.
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction(BROADCAST_PLAYLIST_SAVED);
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(result);
                // Returning here skips the error path below.
                return;
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the shared-preference copy in step; commit blocks the calling
     * thread until the value is written.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        final SharedPreferences prefs
            = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE
            );
        SharedPreferences.Editor editor;
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status stored by setStatus, so it works without a running service; it returns
     * UNKNOWN when nothing is stored, and valueOf throws IllegalArgumentException if the stored
     * text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs
            = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE
            );
        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS_KEY)) {
                status = PlaylistStatus.valueOf(
                    prefs.getString(
                        PREFS_STATUS_KEY,
                        PlaylistStatus.UNKNOWN.name()
                    )
                );
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
     * expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(
        Context packageContext,
        String playlistFilename
    ) {
        // Explicit intent for this service; the max age of 0 turns off the staleness check, so any
        // file that is read without failure gets loaded.
        Intent loadIntent = new Intent(ACTION_LOAD, null, packageContext, Audio600841_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);

        return loadIntent;
    }

    /**
     * Always carries the current status name so receivers can tell the cause; filename and
     * playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    public static String getActionPrefix()
    {
        return ACTION_PFX;
    }
}
