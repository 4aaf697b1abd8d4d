/*
 * Drives AudioService through onStartCommand with a playlist of three remote tracks titled A, B
 * and C, while ShadowMediaPlayer reports every source as one second long. A receiver turns each
 * state broadcast into the state name and each now-playing broadcast into the track title, so a
 * test compares one space-joined string of events. The tests cover next and previous, the repeat
 * modes, shuffle, playing a cached copy from its saved position, and a play intent whose playlist
 * must first be loaded through the playlist manager.
 */
package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /** Each track lasts one second. */
    private static final int LENGTH = 1000;
    /**
     * Titles and state names in arrival order; a title is one letter, a state a longer word.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Media decoding is the host's part: every data source is a one-second track.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // A duration of LENGTH and a preparation delay of 0, so a track is ready as soon
                // as the looper runs.
                return new ShadowMediaPlayer.MediaInfo(LENGTH, 0);
            }
        });
        Context context = RuntimeEnvironment.getApplication();
        // The screens' view: each state change, and the now-playing text (the track's title).
        IntentFilter filter = new IntentFilter("com.evletix.mixalbum.adellabaru.broadcast.STATE_CHANGED");
        filter.addAction("com.evletix.mixalbum.adellabaru.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String state = intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.STATE");
                // A broadcast carries either a state or a now-playing text; the state is taken
                // when present.
                events.add(state != null ? state : intent.getStringExtra("com.evletix.mixalbum.adellabaru.extra.NOW_PLAYING_TEXT"));
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Three remote URLs with titles A, B and C and empty descriptions.
        playlist = new Playlist.PlaylistExpander("Audio600828", "Audio600828/playlist").expand(
                new String[] {"http://localhost:8089/a.wav", "http://localhost:8089/b.wav", "http://localhost:8089/c.wav"},
                new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"remote", "remote", "remote"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // -1 is passed where the action needs no track; idling the looper runs the player's
        // callbacks and the broadcasts before the next call.
        service.onStartCommand(new Intent(action).putExtra("com.evletix.mixalbum.adellabaru.extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the track at index and lets the player run for the given number of track lengths. */
    private String play(int index, int tracks) {
        send(service.getPlayAction(), index);
        // For example play(1, 3) advances 3100 ms: enough for B and C to finish, plus 100 ms of
        // margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(tracks * LENGTH + 100));
        return String.join(" ", events);
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() {
        send(service.getPlayAction(), 2);
        send(service.getNextAction(), -1);
        send(service.getPreviousAction(), -1);
        // From C, next is expected to go to A and previous back to C, each time with a new
        // preparation.
        assertEquals("C Preparing Playing A Preparing Playing C Preparing Playing", String.join(" ", events));
    }

    @Test
    public void repeatOffPlaysToTheEndAndStops() {
        // With repeat off, after B and C the service stops, since C is the last track.
        assertEquals("B Preparing Playing C Preparing Playing Stopped", play(1, 3));
        assertTrue(service.isStopped());
    }

    @Test
    public void repeatOneReplaysTheTrackAndRepeatAllWrapsAround() {
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // After 1100 ms track C has ended once and is expected to start again.
        assertEquals("C Preparing Playing C Preparing Playing", play(2, 1));
        events.clear();
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Stopping first puts Stopped at the head of the events; with all tracks repeated, the end
        // of C then leads to A.
        send(service.getStopAction(), -1);
        assertEquals("Stopped C Preparing Playing A Preparing Playing", play(2, 1));
    }

    @Test
    public void shufflePlaysEveryTrackOnceThenStops() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Four lengths are enough for the three tracks and the stop.
        play(0, 4);
        HashSet<String> played = new HashSet<>();
        for (String event : events) {
            // Only the one-letter events are titles; each must be new to the set, so no track
            // plays twice.
            if (event.length() == 1) {
                assertTrue(played.add(event));
            }
        }
        assertEquals(3, played.size());
        assertEquals("Stopped", events.get(events.size() - 1));
    }

    @Test
    public void cachedCopyPlaysFromItsFileAndKeepsItsPosition() {
        String uri = playlist.uriAt(0);
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setPath(uri, "/cache/a.wav");
        cache.setPinned(uri, true);
        cache.setProgress(uri, 400);
        // The play path finds the cache map under audio_cache.dat, where track A has a file, is
        // pinned and has a saved progress of 400.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        try {
            send(service.getPlayAction(), 0);
            assertFalse(service.isStreaming());
            // The track is played from the file and starts at the stored 400 ms.
            assertEquals(400, service.getCurrentPosition());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            send(service.getPauseAction(), -1);
            // 100 ms of play after 400 gives 500, stored into the cache entry by the pause.
            assertEquals(500, cache.getItem(uri).progress);
        } finally {
            // The static map is reset so later tests do not see this cache.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void playIntentOfTheCacheLoadsTheListThenPlays() {
        Context context = RuntimeEnvironment.getApplication();
        Audio600828_PlaylistManager manager = Robolectric.buildService(Audio600828_PlaylistManager.class).create().get();
        Audio600828_PlaylistManager.setCurrentPlaylist(playlist);
        // The manager saves the playlist to list.json, the file the play intent later loads.
        manager.onHandleIntent(Audio600828_PlaylistManager.loadIntent(context, "list.json")
                .setAction(Audio600828_PlaylistManager.getPrefix() + "action.SAVE"));
        // With no playlist in the service, the play intent has to load it before it can play.
        service.setPlaylist(null);
        String extra = "com.evletix.mixalbum.adellabaru.extra.";
        // The intent names the playlist id and the manager prefix and carries a pending intent
        // that starts the manager with the load request.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(extra + "TRACK_INDEX", 1)
                .putExtra(extra + "PLAYLIST_ID", playlist.id)
                .putExtra(extra + "PLAYLIST_MANAGER_PREFIX", Audio600828_PlaylistManager.getPrefix())
                .putExtra(extra + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0,
                        Audio600828_PlaylistManager.loadIntent(context, "list.json"), 0)), 0, 1);
        // The service sent that pending intent; the test hands the started intent to the manager,
        // which loads the list, and idling lets playback begin.
        manager.onHandleIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("B Preparing Playing", String.join(" ", events));
        // The playlist equals the saved one but is a different object, so it came from the file
        // and not from memory.
        assertTrue(service.getPlaylist().matches(playlist) && service.getPlaylist() != playlist);
    }
}
