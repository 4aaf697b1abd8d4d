package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import mediaserver.MediaServer;

/**
 * The jobs of ScreenJobs on Audio600842. Its own data is one podcast feed, so at start it shows the list its manager
 * loads from its saved file; that file here holds an asset, a remote and a live row (the tracks of Audio600841), so
 * every row job runs through 842's code. Refresh then expands the real feed.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio600842Test extends ScreenJobs {

    public Audio600842Test() {
        super(Audio600842.class);
    }

    @Override
    int res(String type, String suffix) {
        // Track arrays come from 841's resources and everything else from 842's; for example,
        // res("array", "_track_files") looks up Audio600841_track_files.
        String data = "array".equals(type) ? "Audio600841" : "Audio600842";
        return app.getResources().getIdentifier(data + suffix, type, app.getPackageName());
    }

    int rows() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        // No adapter counts as zero rows, so waitFor can poll before the list is set.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    /** The first start finds a saved list; later starts load what the screen saved. */
    @Override
    void launch() {
        // The saved file is seeded only before the first launch. A relaunch after destroy must
        // find what the screen itself saved.
        if (controller == null) {
            Playlist.PlaylistExpander saved = new Playlist.PlaylistExpander(app);
            saved.storagePath = "Audio600841/playlist_1041922_845159_600841";
            saved.activityName = Audio600842.class.getName();
            try {
                new Playlist.PlaylistFile(saved.withTracks(app, res("array", "_track_files"), res("array", "_track_titles"),
                        res("array", "_track_descriptions"), res("array", "_track_types")).build())
                        .write(app, "Audio600842_playlist.json");
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        super.launch();
        // launch returns only once the list shows at least one row.
        waitFor(() -> rows() > 0, 300);
    }

    @Test
    public void refreshExpandsThePodcastFeedIntoRowsAndSavesThem() throws Exception {
        launch();
        MediaServer server = MediaServer.start();
        try {
            shadowOf(activity).clickMenuItem(R.id.refresh);
            waitFor(() -> rows() == 2, 300);
        } finally {
            // Stopped in finally, so a failed wait does not leave the server running.
            server.stop();
        }
        assertEquals("Episode 2", rowText(1, R.id.row_title));
        // controller is not null now, so the next launch does not seed the file again. The two
        // rows must come from the screen's own save.
        controller.pause().stop().destroy();
        launch();
        assertEquals(2, rows());
        assertEquals("Episode 1", rowText(0, R.id.row_title));
    }

    @Test
    public void rotatingWhileTheInfoOfAnAssetRowIsReadShowsItsInfo() {
        launch();
        List<Runnable> reads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(reads::add); // the tag read is still running at the turn
        assertTrue(rowMenu(0, 6));
        controller.recreate(); // the list is loaded anew while the screen turns
        activity = controller.get();
        // Restores the normal executor, so the queued read never runs in this test.
        ShadowPausedAsyncTask.reset();
        // Android restores the managed wait dialog (3) of the turned screen; Robolectric keeps it out of the saved state.
        activity.showDialog(3);
        // The info shown must be row 0's title, even though its tag read never finished.
        assertEquals(titles[0], infoRow(R.id.title_text));
    }
}
