/*
 * Runs playlist load, expand and save requests in the background and reports each outcome to
 * in-process listeners through local broadcasts. IntentService queues start intents and handles
 * them one at a time on its worker thread in onHandleIntent, which runs loadPlaylist, the expand
 * steps or savePlaylist. ACTION_CANCEL alone is acted on at once in onStartCommand, on the main
 * thread, by flagging the running loader or expander. The playlist from the last successful load
 * or expand is kept in a static field, so a later expand or save works on it even in a new service
 * instance. Each status change goes through setStatus, which updates the field and persists it in
 * private shared preferences for getStatus and the is* helpers.
 */
package com.evletix.mixalbum.adellabaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio600840_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast constant below is built by appending to this prefix, so senders
	 * and receivers only match while the prefix stays the same.
	 */
	public static String getActionPrefix() {
	    return "com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager.";
    }
    
    // Actions handled by this service
    public static final String ACTION_LOAD = 
        getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = 
        getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = 
        getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL 
        = getActionPrefix() + "action.CANCEL";
    
    // Actions of the local broadcasts sent back to listeners, all with the
    // category android.intent.category.DEFAULT
    public static final String BROADCAST_PLAYLIST_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
        getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = 
        getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = 
        getActionPrefix() + "broadcast.ERROR";
    
    
    public static final String EXTRA_FILENAME = 
        "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = 
        "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = 
        "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
        "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = 
        "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // The current status is kept in shared preferences
    private static final String SHARED_PREFS_NAME           = 
        "com.evletix.mixalbum.adellabaru.Audio600840.PlaylistManager";
    private static final String SHARED_PREF_STATUS          = "STATUS";
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * These are volatile because onStartCommand and onDestroy read and cancel them on the main
     * thread while onHandleIntent creates and runs them on the worker thread. The loader field is
     * reused for writing as well as reading.
     */
    private volatile Playlist.PlaylistFile loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once set it is never cleared in this instance, so after a cancel each later load or expand
     * handled by the same instance reports a cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Kept equal to the value persisted by setStatus; broadcastError and the not-loaded broadcast
     * read it to tell listeners the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    // The playlist last loaded or expanded by this service
    private static volatile Playlist currentPlaylist = null;
    
    // Setters and getters for the currentPlaylist field
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audio600840_PlaylistManager () {
        // IntentService uses this name for its worker thread.
        super("Audio600840_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts sent through this manager reach only receivers registered with
        // LocalBroadcastManager in this process.
        broadcastManager =  LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // This runs on the main thread while the worker may still be busy. A loader that is
        // writing (status SAVING) is left alone so the save is not interrupted, a pending or
        // running read is marked cancelled, and any active expander is cancelled.
        if((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Handled here because onStartCommand runs right away, while queued intents wait
            // behind earlier ones on the worker. The cancel intent is still passed to super below,
            // so it later reaches onHandleIntent, which ignores it.
            if(ACTION_CANCEL.equals(action)) {
                // Regardless of what we were doing, it is now cancelled:
                // 1. We can stop the loader if it's running
                // 2. We can stop the expander if it's running
                // 3. Stop this service
                cancelled = true;
                if(loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                } // loading becomes cancelled
                if(expander != null) {
                    expander.cancel();
                } // expanding becomes cancelled
                
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a playlist saved more than a day ago counts as stale; a
                // value of 0 or less turns the age check off in loadPlaylist.
                final long maxAgeMillis = 
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist p = null;
                if((filename != null) && !"".equals(filename)) {
                    p = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes precedence over the result, because onStartCommand may
                    // set the flag during the read. An expander left over from an earlier intent
                    // in this instance also counts.
                    if(cancelled || 
                      (loader != null && loader.isCancelled()) || 
                      (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null/*playlistId*/);
                    } else if(p != null) {
                        // Tell listeners the loader has loaded the playlist:
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
                        // Stored before the broadcast, so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        Audio600840_PlaylistManager.setCurrentPlaylist(p);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
            
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // p is null
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status is the one loadPlaylist set, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so listeners can tell why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    // A null or empty filename never reaches the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding needs an earlier load or expand. With none, it ends in ERROR_EXPANDING
                // and an error broadcast that carries neither a filename nor an id.
                final Playlist working = Audio600840_PlaylistManager.getCurrentPlaylist();
                String currentPlayListID = null;
                Playlist expanded = null;
                if(working != null) {
                    currentPlayListID = working.id;
                    // Each missing extra defaults to 0, which names no resource, and
                    // Resources.getStringArray throws Resources.NotFoundException for an id it
                    // can't resolve, so the sender must supply all four string-array ids.
                    final int filesResid 
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResid  
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descrsResid 
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesResid  
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a missing (null) one does not. If
                    // the extra then asks to save, savePlaylist rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpand = 
                        (("".equals(filename)) ? false : 
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, 
                            working.id);
                        return;
                    } else {
                        if(working != null) {
                            final Resources res = getResources();
                            if(res != null) {
                                // The expander takes the working playlist's id and name and copies
                                // its artist, album, genre and artwork, then builds tracks from
                                // the four parallel arrays.
                                this.expander = new Playlist.PlaylistExpander(working.id,
                                    working.name);
                                if(this.expander != null) {
                                    String[] fileNames = 
                                        res.getStringArray(filesResid);
                                    String[] songNames = 
                                        res.getStringArray(titlesResid);
                                    String[] songDescriptions = 
                                        res.getStringArray(descrsResid);
                                    String[] songTypeNames = 
                                        res.getStringArray(typesResid);
                                    
                                    // Copy the playlist's attributes to the expander
                                    expander.artist = 
                                        working.artist;
                                    expander.album = 
                                        working.album;
                                    expander.genre = 
                                        working.genre;
                                    expander.artworkUri =    working.artworkUri;
                        
                                    // expand runs on the worker thread, so a cancel from
                                    // onStartCommand or onDestroy can stop it midway; the check
                                    // just below catches that.
                                    expanded = expander.expand(fileNames, 
                                        songNames, songDescriptions, songTypeNames).build();
                                }
                            }
                        }
                    }
                    if((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlayListID);
                    } else if(expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the playlist as it was before expansion;
                        // currentPlaylist is replaced by the expanded one only after this.
                        AudioService.notifyPlaylistExpanded(working);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
                        Audio600840_PlaylistManager
                            .setCurrentPlaylist(expanded);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
            
                        broadcastManager.sendBroadcast(expandedIntent);
                        // Saving follows the expanded broadcast, so listeners get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if(saveAfterExpand) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlayListID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                return;
                        
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, savePlaylist reports ERROR_SAVING.
                final Playlist working = Audio600840_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(working, filename);
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                // ACTION_CANCEL is handled in onStartCommand
                return;
            }
        }
    }
    
    private Playlist loadPlaylist(final String filename, 
        final long maxAgeMillis) {
        Playlist p = null;
        // Assigned before reading so the cancel paths in onStartCommand and onDestroy act on this
        // read.
        loader = new Playlist.PlaylistFile();
        if(loader != null) {
            try {
                // Taken before the read, so the time the read itself takes doesn't count toward
                // the playlist's age.
                final long timestampMillis = System.currentTimeMillis();
                loader.read(this, filename);
                // A cancelled or failed read returns null. A failed one is an ERROR_LOADING; a
                // cancelled one is reported by the caller.
                if(loader.isCancelled() || loader.hasFailed()) {
                    if(loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with the default one-day limit, a savedAtMillis 30 hours before the
                    // timestamp gives 108,000,000 ms, above 86,400,000, so the playlist is STALE
                    // and p stays null. A savedAtMillis later than the timestamp gives a negative
                    // age, which is also stale. With maxAgeMillis 0, as createLoadIntent sends,
                    // any age is accepted.
                    final long ageMillis = timestampMillis - loader.savedAtMillis;
                    if((maxAgeMillis > 0) && 
                        ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only this fresh path returns a playlist and notifies AudioService.
                        p = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.notifyPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    
    private void savePlaylist(Playlist p, String filename) {
        if((p != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader while status is SAVING makes onDestroy leave this write alone,
            // though an ACTION_CANCEL would still mark it cancelled.
            loader = new Playlist.PlaylistFile(p);
            if(loader == null) {
                return;
            }
            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
    
                broadcastManager.sendBroadcast(savedIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a write that threw.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null /*playlistId*/);
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so the stored status is in place before any broadcast that
        // follows, and a receiver calling getStatus reads the same value.
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(SHARED_PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            if(prefs.contains(SHARED_PREF_STATUS)) {
                // The stored string is always a name() written by setStatus, so valueOf resolves
                // it; if the key is absent the result stays UNKNOWN.
                status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || 
            (status == PlaylistStatus.EXPANDING));
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || 
            (status == PlaylistStatus.EXPANDING));
    }
    
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(Audio600840_PlaylistManager.ACTION_LOAD, null,
            context, Audio600840_PlaylistManager.class);
        
        loadIntent.putExtra(Audio600840_PlaylistManager.EXTRA_FILENAME, filename);
        // 0 turns off the age check in loadPlaylist, so a saved playlist of any age loads.
        loadIntent.putExtra(Audio600840_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L /*match any timestamp*/);
        
        return loadIntent;
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status the caller set just before, such as CANCELLED_LOADING or
        // ERROR_SAVING; the filename and id extras are added only when known.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        broadcastManager.sendBroadcast(errorIntent);
    }

}
