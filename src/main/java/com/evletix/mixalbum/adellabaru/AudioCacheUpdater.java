package com.evletix.mixalbum.adellabaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Records a finished download (KEY downloaded to PATH) in the cache file AUDIO_CACHE_FILENAME that
 * is not the service's current one, and saves that file. It uses the map the service still holds
 * for the file, so a later save of that map keeps the change, else the file itself. It reports
 * SAVED or ERROR with the request's extras (AUTOPLAY and AUTOPLAY_INTENT among them). It is
 * started as a foreground service and goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.evletix.mixalbum.adellabaru.extra.";
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uses id 2, so its notification stays apart from the saver's id 1.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra(EXTRA + "KEY");
        // The live map is preferred, so the service's next save of it keeps this change instead of
        // overwriting it.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        boolean saved;
        try {
            if (map == null) {
                try (InputStream in = openFileInput(filename)) {
                    map = AudioCacheMap.readFrom(in);
                } catch (FileNotFoundException e) {
                    // With no file yet, a fresh map is started, and the save below creates the
                    // file.
                    map = new AudioCacheMap(null);
                }
            }
            // The path is set first, so the previous download's file is deleted and a status
            // listener sees the new path and pin already in place.
            map.setPath(key, request.getStringExtra(EXTRA + "PATH"));
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            saved = AudioCacheSaver.save(this, filename, map);
        } catch (IOException e) {
            // An unreadable cache file is reported as ERROR.
            saved = false;
        }
        Intent intent = new Intent("com.evletix.mixalbum.adellabaru.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied back, so AUTOPLAY and AUTOPLAY_INTENT reach the receiver
        // unchanged.
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
