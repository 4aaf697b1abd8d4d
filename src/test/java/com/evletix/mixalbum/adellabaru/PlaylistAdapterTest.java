/*
 * Checks which entries a playlist row's long-press menu offers. It builds a real RecyclerView with
 * PlaylistAdapter inside a Robolectric activity and reads the group ids of the menu each row
 * creates. setUp gives the adapter a five-track list and a cache map registered with
 * AudioCacheService. Each test then sets cache statuses, the current index or the player state,
 * and compares group lists; the two filters split those lists into cache entries and playback
 * entries.
 */
package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    /**
     * Row i plays URIS[i]: three remote files, then the live stream, then an asset, matching the
     * track types passed in setUp.
     */
    private static final String[] URIS = {"http://localhost:8089/a.wav", "http://localhost:8089/b.wav",
            "http://localhost:8089/c.wav", "http://localhost:8089/live", "d.wav"};

    private Activity activity;
    private Playlist playlist;
    private RecyclerView recycler;
    private AudioCacheMap cache;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        playlist = new Playlist.PlaylistExpander("list", "folder").expand(URIS,
                new String[]{"A", "B", "C", "Live", "D"}, new String[]{"", "", "", "", ""},
                new String[]{"remote", "remote", "remote", "live", "asset"}).build();
        cache = new AudioCacheMap(null);
        // The tests change row statuses through this same map after registering it under the cache
        // file name.
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity,
                new PlaylistAdapter.ItemClickListener() {
                    @Override
                    public void onItemClick(int index) {
                    }
                },
                new PlaylistAdapter.ItemContextMenuListener() {
                    @Override
                    public void onCreateItemContextMenu(ContextMenu menu, int index) {
                        // The item id is the row index, which rowMenu checks on every entry,
                        // including the adapter's own.
                        menu.add(6, index, Menu.NONE, "Track info");
                    }
                },
                playlist, R.layout.audio_list_row_audio600842));
        activity.setContentView(recycler);
    }

    @After
    public void tearDown() {
        // Unregisters the map so the next test does not start with this one's statuses.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void rowMenuOffersTheCacheEntriesThatFitTheRowsCacheState() {
        // Row 0 keeps no status, row 1 is downloaded and row 2 is queued.
        cache.setStatus(URIS[1], CacheItem.CacheStatus.DOWNLOADED);
        cache.setStatus(URIS[2], CacheItem.CacheStatus.QUEUED);

        assertEquals("the screen's entries come first", List.of(6, 11, 12, 14), rowMenu(0));
        assertEquals(List.of(19), cacheGroups(1));
        assertEquals(List.of(13), cacheGroups(2));
        assertEquals("no cache entries for a live stream", List.of(), cacheGroups(3));
        assertEquals("nor for an asset", List.of(), cacheGroups(4));
    }

    @Test
    public void rowMenuOffersThePlaybackEntriesThatFitTheCurrentRow() {
        playlist.setCurrentIndex(0);
        playlist.playerState = AudioService.State.Playing;
        // Playing the current row swaps 14 for 16, 17 and 18; pausing, below, swaps 16 for 15.
        assertEquals(List.of(16, 17, 18), playbackGroups(0));
        assertEquals(List.of(14), playbackGroups(1));

        playlist.playerState = AudioService.State.Paused;
        assertEquals(List.of(15, 17, 18), playbackGroups(0));

        playlist.playerState = AudioService.State.Stopped;
        // With the player stopped, a stored position of 5000 is what brings 18 back next to 14.
        cache.setProgress(URIS[0], 5000);
        assertEquals("a stored position can be reset", List.of(14, 18), playbackGroups(0));
    }

    private View row(int index) {
        // Measuring and laying out at a fixed 480 by 1600 makes the recycler create and bind
        // holders. Without this, findViewHolderForAdapterPosition finds none and the call fails.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 1600);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Group ids of the row's long-press menu, built the way the framework builds it. */
    private List<Integer> rowMenu(int index) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(index, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Keeps 11 to 13 and anything above 18; for row 0 in the first test, 6, 11, 12, 14 becomes 11,
     * 12.
     */
    private List<Integer> cacheGroups(int index) {
        List<Integer> groups = rowMenu(index);
        groups.removeIf(g -> g < 11 || (g >= 14 && g <= 18));
        return groups;
    }

    private List<Integer> playbackGroups(int index) {
        List<Integer> groups = rowMenu(index);
        // Keeps 14 to 18 only, so 6, 11, 12, 14 becomes 14.
        groups.removeIf(g -> g < 14 || g > 18);
        return groups;
    }
}
