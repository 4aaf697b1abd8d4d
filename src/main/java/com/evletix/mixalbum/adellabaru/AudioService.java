/*
 * Intents reach onStartCommand and bound clients call the public methods, and both lead to play,
 * pause or stop. A PLAY intent plays from the held list, or, when it carries a load intent for
 * another list, fires that intent and waits for the manager's PLAYLIST_LOADED broadcast; it then
 * takes the list the manager stored through notifyPlaylistLoaded. play builds a fresh MediaPlayer
 * and prepares it asynchronously. onPrepared seeks to any stored position and starts, onCompletion
 * advances the list, and errors end in fail. Every state change goes through setState, which
 * copies the state into the playlist, broadcasts it and moves the service into or out of the
 * foreground.
 */
package com.evletix.mixalbum.adellabaru;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The player: a started and bound service that plays the tracks of the playlist the screens hand
 * it. Assets play from the playlist's asset folder, a track the audio cache holds plays from its
 * downloaded file, anything else streams from its url. It tells the screens what happens through
 * local broadcasts and runs in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is the state at creation and
     * after stop or fail.
     */
    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.evletix.mixalbum.adellabaru.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    /**
     * Sent by fail, with a message that names the track that could not be played.
     */
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /** The cache file the screens select in the audio cache. */
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL = "audio_player";
    /**
     * Every startForeground call uses this id, so each one replaces the single player
     * notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, read and written on the main thread only. */
    private static AudioService instance;

    /** The track to play when a playlist arrives while auto-play is on. */
    int startIndex;
    /**
     * Set by loadPlaylist and by setAutoPlay; the PLAYLIST_LOADED receiver takes and plays a list
     * only while it is true.
     */
    private boolean autoPlay;
    private Playlist playlist;
    /**
     * Read only while no playlist is held; while one is held, the playlist's own mode is the one
     * that counts.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private MediaPlayer player;
    private State state = State.Stopped;
    private AudioItem currentItem;
    /**
     * True only when play fell through to the url, because the track was neither an asset nor a
     * cached file.
     */
    private boolean streaming;
    private String nowPlayingText;
    private LocalBroadcastManager broadcastManager;
    /** The playlist a manager loaded last: set before its PLAYLIST_LOADED broadcast goes out. */
    private static volatile Playlist loadedPlaylist;
    /** The playlist asked for with a PLAY intent's load intent. */
    private String pendingPlaylistId;
    /**
     * At most one receiver is registered at a time: a new load unregisters the previous one, and
     * each receiver unregisters itself on the first broadcast it gets.
     */
    private BroadcastReceiver loadedReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        // onDestroy clears this only while it still points here, so a newer instance is never
        // cleared by an older one.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Channels exist only from Android O; on earlier versions the compat builder ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder around this service; bound clients use the public methods
        // below.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A missing index reads as -1, which play replaces with the list's current track or
            // the first one.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // A load is needed when a load intent is present and either no list is held or the id
            // names another list. A null id with a held list plays from the held list.
            if (loadIntent != null && (playlist == null || (id != null && !id.equals(playlist.id)))) {
                loadPlaylist(id, loadIntent, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), index);
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Unlike NEXT, PREVIOUS always plays whatever index the list is at after stepping
                // back.
                playlist.previous();
                play(playlist.currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // Nothing plays when advance reports false.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.currentIndex());
            }
        }
        // After the system kills the service it is not restarted for this command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        stopForeground(true);
        // Unregistering the pending receiver keeps a late PLAYLIST_LOADED from reaching a
        // destroyed service.
        if (loadedReceiver != null) {
            broadcastManager.unregisterReceiver(loadedReceiver);
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Fires a playlist manager's load intent and plays the track once that manager reports the
     * playlist loaded (it hands the playlist over through notifyPlaylistLoaded first).
     */
    private void loadPlaylist(String id, PendingIntent loadIntent, String managerPrefix, int index) {
        // These three values are what the receiver below reads once the broadcast arrives.
        pendingPlaylistId = id;
        startIndex = index;
        autoPlay = true;
        // Only the newest request waits; an earlier one that never got its broadcast is dropped.
        if (loadedReceiver != null) {
            broadcastManager.unregisterReceiver(loadedReceiver);
        }
        loadedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver unregisters first, so one broadcast ends the wait whether or not
                // the list matches.
                broadcastManager.unregisterReceiver(this);
                loadedReceiver = null;
                // The volatile field is read once, so the check and setPlaylist see the same list.
                Playlist loaded = loadedPlaylist;
                // Nothing is taken if auto-play was turned off meanwhile or the ids differ: a
                // request for "A" answered with list "B" plays nothing, while a null request
                // accepts any list.
                if (autoPlay && loaded != null && (pendingPlaylistId == null || pendingPlaylistId.equals(loaded.id))) {
                    setPlaylist(loaded);
                    play(startIndex);
                }
                pendingPlaylistId = null;
            }
        };
        // The action is the manager's prefix plus "broadcast.PLAYLIST_LOADED". The default
        // category lets broadcasts that carry it match.
        IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadedReceiver, filter);
        try {
            // A cancelled load intent is only logged.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    /** A playlist manager loaded a playlist: a running service that plays the old list moves to it. */
    static void notifyPlaylistLoaded(final Playlist loaded) {
        // The list is stored before the post and, per loadedPlaylist's rule, before the manager
        // broadcasts, so the receiver in loadPlaylist finds it.
        loadedPlaylist = loaded;
        // The update is posted to the main thread because instance and the service's fields are
        // only touched there.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a service whose held list matches the loaded one switches to it; any other
                // list is kept.
                if (service != null && service.playlist != null && service.playlist.matches(loaded)) {
                    service.moveTo(loaded);
                }
            }
        });
    }

    /**
     * A playlist manager expanded a list into a new one. A running service that holds the old list
     * but plays nothing lets it go, so the screen hands it the expanded list; one that plays keeps
     * its track until the screen hands the new list over.
     */
    static void notifyPlaylistExpanded(final Playlist original) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only a stopped service drops the list, so playback is never cut off by an
                // expansion.
                if (service != null && service.playlist != null && service.playlist.matches(original)
                        && service.state == State.Stopped) {
                    service.playlist = null;
                }
            }
        });
    }

    /** Takes over a new copy of the playing list, keeping the playing track current in it. */
    private void moveTo(Playlist newPlaylist) {
        // For example, if the playing uri sits at index 2 in the old list and at index 5 in the
        // new one, the new list's current index becomes 5. If the uri is not found, the new list's
        // own current index stays.
        if (currentItem != null) {
            int index = newPlaylist.indexOfUri(currentItem.uri);
            if (newPlaylist.isValidIndex(index)) {
                newPlaylist.setCurrentIndex(index);
            }
        }
        // The state is copied in directly, because setPlaylist itself does not touch playerState.
        newPlaylist.playerState = state;
        setPlaylist(newPlaylist);
    }

    private void play(int index) {
        // With no list or an empty list, play does nothing and broadcasts nothing.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // For example, index -1 with a valid current index of 3 plays track 3; if neither
            // index is valid, it plays track 0.
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        AudioItem item = playlist.itemAt(index);
        playlist.setCurrentIndex(index);
        // A paused, same track resumes in the existing player without being prepared again, and
        // keeps its position.
        if (state == State.Paused && item.isSameAs(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        releasePlayer();
        currentItem = item;
        streaming = false;
        setNowPlayingText(item.title);
        // TRACK_CHANGED goes out before preparing, so screens show the new track while it loads.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // The map is null while the cache file is not loaded; a non-asset track then always
            // streams.
            AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
            if (item.isAsset()) {
                // The asset path is the playlist's folder joined to the item uri: folder "music"
                // and uri "a.mp3" give "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed as soon as setDataSource returns.
                afd.close();
            } else if (cache != null && cache.isCached(item.uri)) {
                // isCached means the entry is pinned, so the downloaded file's path replaces the
                // url.
                player.setDataSource(cache.getPath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
            // Preparing is set before prepareAsync, so the prepared callback can only follow it.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Live streams and uris the cache does not track keep no position.
        if (cache != null && !currentItem.source.isLive() && cache.isTracked(currentItem.uri)) {
            int progress = cache.getItem(currentItem.uri).progress;
            // For example, a stored 90000 ms in a 300000 ms track seeks there; a value of 0 or one
            // at or past the duration starts from the beginning.
            if (progress > 0 && progress < mp.getDuration()) {
                mp.seekTo(progress);
            }
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The position is reset to 0 while currentItem is still the finished track, so that track
        // starts over next time.
        storeProgress(0);
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.END_OF_TRACK)) {
            currentItem = null;
            play(playlist.currentIndex());
        } else {
            // At the end of the list the player stops, which also stops the service.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void fail() {
        // The title is taken before currentItem is cleared, for the error message.
        String title = currentItem != null ? currentItem.title : "";
        releasePlayer();
        currentItem = null;
        setState(State.Stopped);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, title)));
    }

    private void pause() {
        if (state == State.Playing) {
            player.pause();
            // The position is stored on pause, so the track resumes there even after the service
            // ends.
            storeProgress(player.getCurrentPosition());
            setState(State.Paused);
        }
    }

    private void stop() {
        // Only these states have a started player whose position can be read.
        if (state == State.Playing || state == State.Paused) {
            storeProgress(player.getCurrentPosition());
        }
        releasePlayer();
        currentItem = null;
        // This check avoids a second STOPPED broadcast when the service is already stopped.
        if (state != State.Stopped) {
            setState(State.Stopped);
        }
        // This ends the started service; it is destroyed once no client is bound either.
        stopSelf();
    }

    /** Keeps the playback position of a track the audio cache tracks, so it resumes there. */
    private void storeProgress(int position) {
        AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
        // Nothing is stored for live streams, for uris the cache does not track, or when the cache
        // is not loaded.
        if (cache != null && currentItem != null && !currentItem.source.isLive() && cache.isTracked(currentItem.uri)) {
            cache.setProgress(currentItem.uri, position);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The state is mirrored into the list, so a list handed to another owner carries it
            // along.
            playlist.playerState = newState;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PREFIX + "extra.STATE", newState.name()).putExtra(PREFIX + "extra.PLAYER_TYPE", 0));
        if (newState == State.Playing) {
            // The service is in the foreground only while playing: Paused and Preparing leave the
            // foreground but keep the notification, while Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == State.Stopped);
        }
    }

    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // A tap on the notification opens the activity whose class name is the playlist id, so
            // the id must name a screen class.
            Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // With request code 0 and FLAG_UPDATE_CURRENT, the same PendingIntent is reused and
            // its extras are replaced.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The repeat mode is copied from the list; a null list keeps the previous mode.
            repeatMode = playlist.repeatMode;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Off: a playlist that arrives later is only held, not played. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** The current track plays from the network, not from a cached or bundled file. */
    public boolean isStreaming() {
        // streaming keeps its value after stop or fail, but the null currentItem makes this false.
        return currentItem != null && streaming;
    }

    public boolean hasTrack() {
        // Preparing counts as no track, so the position and duration read -1 until onPrepared
        // starts playback.
        return player != null && (state == State.Playing || state == State.Paused);
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms, -1 when no track is loaded. */
    public int getCurrentPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    /** In ms, -1 when no track is loaded or its length is unknown (a live stream). */
    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);
            // A position broadcast goes out only when a seek was applied.
            broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED)
                    .addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "extra.SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no list, playback counts as sequential.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * These getters give bound clients the actions to put in the intents they send to
     * onStartCommand.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
