/*
 * Runs two screens' playlist manager services straight through onHandleIntent and checks the local
 * broadcasts they send back. listen registers one receiver for every broadcast name of both
 * screens, and received drains what has arrived into a short string such as
 * PLAYLIST_NOT_LOADED:STALE. The tests cover a save followed by a load, a missing file and a file
 * that is too old, expanding a podcast feed served by MediaServer into tracks, and a cancel sent
 * while the expand waits on a feed server that never answers. Each manager class sets and reads
 * the current playlist through static methods.
 */
package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of every extra name; STATUS, FILENAME and the expand resource ids are appended to it.
     */
    private static final String EXTRA = "com.evletix.mixalbum.adellabaru.PlaylistManager.extra.";
    /**
     * Filled by the receiver on the main looper and emptied by each received call.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Context context;

    @Before
    public void listen() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String screen : new String[] {"Audio600828", "Audio600842"}) {
            for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
                filter.addAction("com.evletix.mixalbum.adellabaru." + screen + ".PlaylistManager.broadcast." + b);
            }
        }
        // Lets the manager's broadcasts match if they carry the default category: an intent filter
        // matches only when it lists every category of the intent.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** The broadcast names (with the STATUS extra of errors and NOT_LOADED) since the last call. */
    private String received() {
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so queued
        // broadcasts reach the receiver only once the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        for (Intent intent : broadcasts) {
            String action = intent.getAction();
            // Keeps only the last dotted part of the action; with its status added, an error
            // broadcast reads ERROR:CANCELLED_EXPANDING.
            text.append(action.substring(action.lastIndexOf('.') + 1));
            if (intent.hasExtra(EXTRA + "STATUS")) {
                text.append(':').append(intent.getStringExtra(EXTRA + "STATUS"));
            }
            text.append(' ');
        }
        broadcasts.clear();
        return text.toString().trim();
    }

    private static Intent action(String screen, String action, String filename) {
        // filename may be null, as for the CANCEL the last test sends.
        return new Intent("com.evletix.mixalbum.adellabaru." + screen + ".PlaylistManager.action." + action)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expand() {
        return action("Audio600842", "EXPAND", "Audio600842_playlist.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio600842_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio600842_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio600842_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio600842_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** The list the screen hands over before an EXPAND: no tracks yet. */
    private Playlist skeleton() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.storagePath = "Audio600842/playlist";
        // The expanded list's id ends up equal to this name, as the expand test checks.
        builder.activityName = "com.evletix.mixalbum.adellabaru.Audio600842";
        return builder.build();
    }

    @Test
    public void savedPlaylistComesBackByLoad() {
        Playlist playlist = new Playlist.PlaylistExpander("Audio600828", "Audio600828/playlist").expand(
                new String[] {"tone.wav", "http://localhost:8089/remote.wav"}, new String[] {"Tone", "Remote"},
                new String[] {"a tone", "a file"}, new String[] {"asset", "remote"}).build();
        playlist.setCurrentIndex(1);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio600828_PlaylistManager manager = Robolectric.buildService(Audio600828_PlaylistManager.class).create().get();
        Audio600828_PlaylistManager.setCurrentPlaylist(playlist);
        manager.onHandleIntent(action("Audio600828", "SAVE", "list.json"));
        assertEquals("PLAYLIST_SAVED", received());

        // Emptying the in-memory list means the list checked below can only come from the file.
        Audio600828_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(action("Audio600828", "LOAD", "list.json"));
        assertEquals("PLAYLIST_LOADED", received());
        Playlist loaded = Audio600828_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(playlist) && loaded.hasSameOrder(playlist));
        assertEquals(1, loaded.currentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.itemAt(0).isAsset() && !loaded.itemAt(1).isAsset());
        assertEquals(PlaylistStatus.FRESH, Audio600828_PlaylistManager.getStatus(manager));
    }

    @Test
    public void missingOrStaleFileIsNotLoaded() throws Exception {
        Audio600828_PlaylistManager manager = Robolectric.buildService(Audio600828_PlaylistManager.class).create().get();
        manager.onHandleIntent(action("Audio600828", "LOAD", "missing.json"));
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", received());

        Audio600828_PlaylistManager.setCurrentPlaylist(skeleton());
        manager.onHandleIntent(action("Audio600828", "SAVE", "old.json"));
        // Reads and drops the SAVED broadcast so the next check sees only the load's answer.
        received();
        // 20 ms of sleep against a 10 ms limit: the file is at least 20 ms old when loaded, so it
        // counts as stale.
        Thread.sleep(20);
        manager.onHandleIntent(action("Audio600828", "LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", received());
    }

    @Test
    public void expandTurnsThePodcastFeedIntoTracksAndSavesThem() throws Exception {
        // The feed comes from this server, which the finally block stops even when the expand
        // fails.
        MediaServer server = MediaServer.start(MediaServer.DEFAULT_PORT);
        try {
            Audio600842_PlaylistManager manager = Robolectric.buildService(Audio600842_PlaylistManager.class).create().get();
            Audio600842_PlaylistManager.setCurrentPlaylist(skeleton());
            manager.onHandleIntent(expand());
            assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", received());
        } finally {
            server.stop();
        }
        Playlist expanded = Audio600842_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.size());
        assertEquals("http://localhost:8089/episode2.wav", expanded.uriAt(1));
        assertEquals("Episode 1", expanded.itemAt(0).title);
        assertTrue(expanded.itemAt(0).hasSource() && !expanded.itemAt(0).source.isLive());
        assertEquals("Test Tones Media stand-in Music", expanded.name + " " + expanded.author + " " + expanded.category);
        assertEquals("com.evletix.mixalbum.adellabaru.Audio600842", expanded.id);
        // SAVE_AFTER_EXPANDING wrote the list under the expand intent's filename in the app's
        // files directory.
        assertTrue(new File(context.getFilesDir(), "Audio600842_playlist.json").isFile());
    }

    @Test
    public void cancelWhileExpandingReportsCancelledExpanding() throws Exception {
        // The feed's server accepts the request and never answers until the cancel has been sent.
        try (ServerSocket feed = new ServerSocket(MediaServer.DEFAULT_PORT, 1, InetAddress.getLoopbackAddress())) {
            final Audio600842_PlaylistManager manager =
                    Robolectric.buildService(Audio600842_PlaylistManager.class).create().get();
            Audio600842_PlaylistManager.setCurrentPlaylist(skeleton());
            // The expand runs on its own thread so that this thread is free to send the cancel
            // while the expand is blocked.
            Thread worker = new Thread(new Runnable() {
                @Override
                public void run() {
                    manager.onHandleIntent(expand());
                }
            });
            worker.start();
            // Blocks until the expand has sent its feed request, so the cancel below arrives while
            // the expand is under way.
            Socket request = feed.accept();
            // Delivered through onStartCommand, with a start id of its own, while the worker is
            // still inside onHandleIntent.
            manager.onStartCommand(action("Audio600842", "CANCEL", null), 0, 2);
            // Closing the connection ends the expand's wait for an answer; join then gives the
            // worker up to 10 s to finish and broadcast.
            request.close();
            worker.join(10000);
        }
        // Only the error: no EXPANDED or SAVED broadcast comes from a cancelled expand.
        assertEquals("ERROR:CANCELLED_EXPANDING", received());
    }
}
