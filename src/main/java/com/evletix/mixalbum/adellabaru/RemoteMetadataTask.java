/*
 * Reads a track's tags from the first url passed to execute and gives the callback, from
 * onPostExecute, the TrackDetails, or null when the retriever throws a runtime exception.
 */
package com.evletix.mixalbum.adellabaru;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file that is not an asset, given by its url.
 */
public class RemoteMetadataTask extends LoadTrackInfoTask<String, TrackDetails> {

    private final TrackInfoCallback callback;

    public RemoteMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map is the one that takes a network url; an empty map
            // sends no extra headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // Runs on both the success path and the failure path; the IOException from release
                // is only logged.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        callback.onTrackDetails(details);
    }
}
