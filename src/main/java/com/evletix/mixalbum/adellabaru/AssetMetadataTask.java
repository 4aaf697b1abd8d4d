/*
 * Turns an asset descriptor into a TrackDetails and hands it to the callback given at
 * construction, or hands it null when the retriever cannot read the file; the ready listeners then
 * leave artist, album and year empty.
 */
package com.evletix.mixalbum.adellabaru;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the caller, and closes the descriptor.
 */
public class AssetMetadataTask extends LoadTrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset's slice of the descriptor's file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackDetails(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The finally block runs on both outcomes, so the descriptor is closed even when
            // reading fails.
            try {
                retriever.release();
                afd.close();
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
