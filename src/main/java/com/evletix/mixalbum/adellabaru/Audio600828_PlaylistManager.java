/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved file,
 * EXPAND builds a full playlist from resource arrays, and SAVE writes the current playlist to a
 * file. Each step records its progress with setStatus, which also stores it in shared preferences
 * so other components can read it through the static getStatus helpers. Results go out as local
 * broadcasts carrying the status, filename or playlist id. The static currentPlaylist is what
 * EXPAND and SAVE work on, and a successful load or expand replaces it. A CANCEL intent is caught
 * in onStartCommand so it can mark work that is already running.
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

public class Audio600828_PlaylistManager extends IntentService
{
  private LocalBroadcastManager broadcastManager;
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, so it is volatile.
   */
  private volatile boolean cancelled;
  /**
   * Holds the reader or writer of the load or save in progress, so CANCEL and onDestroy can mark
   * its state CANCELLED.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * getCurrentPlaylist.
   */
  private static volatile Playlist currentPlaylist = null;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Mirrors the last value passed to setStatus; broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio600828_PlaylistManager()
  {
    super("Audio600828_PlaylistManager");
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * The action and broadcast strings below start with this prefix, but the extra keys use a
   * different one.
   */
  public static String getPrefix()
  {
    return "com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.";
  }

  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it must exist before onHandleIntent runs.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  public void onDestroy()
  {
    // A save in progress is left alone here, while a pending or running load is marked CANCELLED.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null))
    {
      if ((playlistFile.isPending()) || (playlistFile.isRunning()))
      {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }

    if (expander != null)
    {
      if ((expander.isRunning()) || (expander.isPending()))
      {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Checked here because onStartCommand runs on the main thread as soon as the intent arrives,
    // whereas onHandleIntent would only reach it after the queued work ends.
    if ((intent != null) && ("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;

      if (playlistFile != null)
      {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }

      if (expander != null)
      {
        expander.cancel();
      }

      stopSelf();
    }

    // The CANCEL intent is still queued, but its branch in onHandleIntent does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
    {
      return;
    }

    String action = intent.getAction();

    if ("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);

      String filepath = intent.getStringExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME");
      // The default of 86400000 ms is 24 hours. loadIntent passes 0, which turns the age check
      // off.
      long maxAgeMillisecs = intent.getLongExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      Playlist playlist = null;

      // A null or empty filename fails at once with ERROR_LOADING.
      if ((filepath != null) && (!"".equals(filepath)))
      {
        playlist = loadPlaylist(filepath, maxAgeMillisecs);
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filepath, null);
        return;
      }

      // Cancellation wins over any result. The expander checked here may be left over from an
      // earlier EXPAND in the same service instance.
      if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) || ((expander != null) && (expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filepath, null);
      }
      else if (playlist != null)
      {
        broadcastPlaylist(playlist, filepath, "com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_LOADED");
      }
      else
      {
        // Reached with the status loadPlaylist set: STALE, NOT_FOUND or ERROR_LOADING.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", filepath);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    }
    else if ("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);

      // EXPAND works on the shared playlist; with none set it fails with ERROR_EXPANDING.
      Playlist toExpand = currentPlaylist;
      String playlistId = null;

      if (toExpand != null)
      {
        playlistId = toExpand.id;
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      // Each resource id defaults to 0 when its extra is absent.
      int filesResId = intent.getIntExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String filepath = intent.getStringExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME");
      // A null filepath passes this test, since "".equals(null) is false, but savePlaylist then
      // rejects it and reports ERROR_SAVING.
      boolean saveAfterExpanded = (!"".equals(filepath)) && (intent.getBooleanExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist playlist = null;

      if (cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, toExpand.id);
        return;
      }
      else if (toExpand != null)
      {
        Resources resources = getResources();
        
        if (resources != null)
        {
          // Kept in a field so CANCEL or onDestroy can call cancel on it while expand runs.
          expander = new Playlist.PlaylistExpander(toExpand.id, toExpand.name);
          
          if (expander != null) {
            String[] filenames = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            
            expander.author = toExpand.author;
            expander.description = toExpand.description;
            expander.category = toExpand.category;
            expander.coverImage = toExpand.coverImage;
            // The four arrays are passed in the same order as they are read above, after the
            // source playlist's metadata has been copied over.
            playlist = expander.expand(filenames, titles, descriptions, trackTypes).build();
          }
          else {
            playlist = null;
          }
        }
        else {
          playlist = null;
        }
      }

      // Checked before the result, so a cancelled expansion reports CANCELLED_EXPANDING even if it
      // built a playlist.
      if ((expander != null) && (expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
      }
      else if (playlist != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        // AudioService is given the playlist from before expansion. broadcastPlaylist then
        // replaces currentPlaylist with the expanded one.
        AudioService.notifyPlaylistExpanded(toExpand);

        broadcastPlaylist(playlist, null, "com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

        // Saving after the broadcast moves the status from EXPANDED to SAVING, then to SAVED or
        // ERROR_SAVING.
        if (saveAfterExpanded)
        {
          savePlaylist(playlist, filepath);
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    }
    else if ("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);

      // With no current playlist or no filename, savePlaylist reports ERROR_SAVING.
      savePlaylist(currentPlaylist, intent.getStringExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME"));
    }
    else if ("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.action.CANCEL".equals(action))
    {
      // Cancellation is handled in onStartCommand
    }
  }

  /**
   * Returns a playlist only when the file was read and is fresh. In every other case it returns
   * null and leaves the reason in status.
   */
  private Playlist loadPlaylist(String filepath, long maxAgeMillisecs)
  {
    Playlist playlist = null;
    playlistFile = new Playlist.PlaylistFile();

    if (playlistFile != null) {
      try
      {
        // The time is taken before the read, so the time spent reading does not count toward the
        // age.
        long currentTimeMillisecs = System.currentTimeMillis();

        playlistFile.read(this, filepath);

        if ((!playlistFile.isCancelled()) && (!playlistFile.hasFailed()))
        {
          long ageMillisecs = currentTimeMillisecs - playlistFile.savedAtMillis;
          // Example: with maxAge 86400000 and a file saved 25 hours ago, age is 90000000, so the
          // file is STALE. A save time in the future also counts as stale, and a maxAge of 0 skips
          // the check.
          if ((maxAgeMillisecs > 0L) && ((ageMillisecs < 0L) || (ageMillisecs > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.notifyPlaylistLoaded(playlist);
          }
        }
        else if (playlistFile.hasFailed())
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException e)
      {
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
   * On success, sends PLAYLIST_SAVED with status SAVED. A null playlist, a null or empty filepath,
   * or an IOException all fall through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filepath)
  {
    if ((playlist != null) && (filepath != null) && (!"".equals(filepath)))
    {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile(playlist);

      if (playlistFile == null)
      {
        return;
      }

      try
      {
        playlistFile.write(this, filepath);
        setStatus(PlaylistStatus.SAVED);

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", filepath);
        broadcastManager.sendBroadcast(broadcastIntent);

        // Returns early so the error tail below runs only on failure.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filepath, null);
  }

  private void broadcastPlaylist(Playlist playlist, String filepath, String broadcast)
  {
    if (playlist != null)
    {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(broadcast);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

      // Set before the broadcast is sent, so a receiver that looks up the id through
      // getCurrentPlaylist finds the new playlist.
      currentPlaylist = playlist;

      if (filepath != null)
      {
        broadcastIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", filepath);
      }

      broadcastIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * Sends ERROR with the current status name, and adds the filename and playlist id only when they
   * are non-null.
   */
  private void broadcastError(String filepath, String playlistId)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.STATUS", status.name());

    if (filepath != null)
    {
      broadcastIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", filepath);
    }

    if (playlistId != null)
    {
      broadcastIntent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }

    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // commit writes synchronously, so a getStatus call made from another component right after
    // this sees the new value.
    SharedPreferences prefs = getSharedPreferences("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // UNKNOWN is returned when no status has been stored yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Builds a LOAD intent with a max age of 0, so the saved file is used whatever its age.
   */
  static Intent loadIntent(Context context, String filepath)
  {
    Intent intent = new Intent("com.evletix.mixalbum.adellabaru.Audio600828.PlaylistManager.action.LOAD", null, context, Audio600828_PlaylistManager.class);
    intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.FILENAME", filepath);
    intent.putExtra("com.evletix.mixalbum.adellabaru.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
}
