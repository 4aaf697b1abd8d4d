package com.evletix.mixalbum.adellabaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into an AudioCacheMap for AudioCacheService, one request
 * at a time in arrival order. The map is registered with AudioCacheService.putCacheMap before
 * LOADED goes out; a missing file is reported as FILE_NOT_FOUND. Each report echoes FILENAME and
 * MERGE_AND_DELETE. The file itself is left alone: the service deletes merged files.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.evletix.mixalbum.adellabaru.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        String result = "LOADED";
        // try-with-resources closes the stream on every path.
        try (InputStream in = openFileInput(filename)) {
            // Only a complete read is registered. A missing or unreadable file registers nothing.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.readFrom(in));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            // Any other read failure is ERROR, including a class that cannot be loaded, which
            // readFrom wraps as an IOException.
            result = "ERROR";
        }
        // The result is the action's suffix, so receivers filter on LOADED, FILE_NOT_FOUND or
        // ERROR.
        Intent intent = new Intent("com.evletix.mixalbum.adellabaru.AudioCacheLoader.broadcast." + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // Echoed back, defaulting to false, so the receiver knows whether this file is to be
        // merged and deleted.
        intent.putExtra(EXTRA + "MERGE_AND_DELETE", request.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
