package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Both tag tasks: the asset one and the one for urls. */
@RunWith(RobolectricTestRunner.class)
public class RemoteMetadataTaskTest {

    /**
     * Collects each delivery, including null.
     */
    private final List<TrackDetails> delivered = new ArrayList<>();
    private final TrackInfoCallback callback = new TrackInfoCallback() {
        @Override
        public void onTrackDetails(TrackDetails details) {
            delivered.add(details);
        }
    };

    private TrackDetails awaitDetails() throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 seconds. Results posted to the main looper arrive
        // only when it is idled. If nothing comes, remove(0) throws and the test fails.
        for (int i = 0; i < 1000 && delivered.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered.remove(0);
    }

    @Test
    public void deliversNullWhenAUrlCannotBeRead() throws Exception {
        // The shadow retriever throws for this url, so the task goes down its failure path.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://localhost:8089/gone.wav"),
                new IllegalArgumentException("no such file"));

        new RemoteMetadataTask(callback).execute("http://localhost:8089/gone.wav");
        assertNull(awaitDetails());
    }

    @Test
    public void deliversTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio600828/playlist_1041922_845159_600828/tone_440.wav");
        // The shadow finds metadata by data source, so this one is built from the same descriptor,
        // offset and length as the afd handed to the task.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        new AssetMetadataTask(callback).execute(afd);
        TrackDetails details = awaitDetails();
        assertEquals(Arrays.asList("Artist", "Album", "2024"), Arrays.asList(details.artist, details.album, details.year));
    }
}
