package com.evletix.mixalbum.adellabaru;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's files,
 * one request at a time, and reports SAVED or ERROR by local broadcast. It is started as a
 * foreground service and goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.evletix.mixalbum.adellabaru.extra.";
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start, before the request is queued. This brings the service to the
        // foreground as a foreground start requires.
        startForeground(NOTIFICATION_ID, createNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra(EXTRA + "FILENAME");
        // Saves the map as it is at this moment. An unregistered filename gives null and so
        // reports ERROR.
        boolean saved = save(this, filename, AudioCacheService.getCacheMap(filename));
        Intent intent = new Intent("com.evletix.mixalbum.adellabaru.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    static boolean save(Context context, String filename, AudioCacheMap map) {
        if (map == null) {
            return false;
        }
        // MODE_PRIVATE replaces any earlier content of the file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // writeTo holds the map's lock for the whole write, so the file gets one consistent
            // snapshot.
            map.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The quiet notification of the cache channel, which AudioCacheService has created.
     */
    static Notification createNotification(Context context) {
        // The channel must exist before this notification is posted on Android 8 and later.
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_AUDIO_CACHE)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }
}
