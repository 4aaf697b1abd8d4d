/*
 * Runs the shared ScreenJobs tests on Audio600840 and adds one that checks the text shared for a
 * row whose artist and album are set.
 */
package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of ScreenJobs on Audio600840. */
@RunWith(RobolectricTestRunner.class)
public class Audio600840Test extends ScreenJobs {

    public Audio600840Test() {
        super(Audio600840.class);
    }

    @Test
    public void sharesARowWithArtistBeforeAlbum() {
        launch();
        // The tags of row 2 are set directly on the playlist the screen holds, which is read by
        // reflection.
        Playlist shown = ReflectionHelpers.getField(activity, "playlist");
        shown.itemAt(2).artist = "Artist";
        shown.itemAt(2).album = "Album";
        assertTrue(rowMenu(2, 4));
        // The shared text must hold the title, then artist and album in parentheses in that order,
        // then the file.
        assertEquals(app.getString(R.string.listening_to, titles[2] + " (Artist, Album) " + file(2)), sharedText());
    }
}
