/*
 * Handles each request on the IntentService worker thread. It chooses the public folder and media
 * store flag from the requested type, then builds the store row from the item's title and the MIME
 * type of its file name's extension. From Android Q the media store creates the file and the sound
 * is streamed into it; before Q the file is written directly and its path registered. The result
 * stays ERROR unless the default is set, and exactly one broadcast goes out per request.
 */
package com.evletix.mixalbum.adellabaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies the asset (or downloads
 * the remote file) to the public folder of that sound type, adds it to the media store flagged as
 * that type and sets it as the type's default. Broadcasts RINGTONE_SET when done, ERROR when a
 * step fails.
 */
public class SetRingtoneService extends IntentService {

    static final String AUDIO_ITEM = "com.evletix.mixalbum.adellabaru.SetRingtoneService.AUDIO_ITEM";
    static final String AUDIO_FOLDER = "com.evletix.mixalbum.adellabaru.SetRingtoneService.AUDIO_FOLDER";
    static final String RINGTONE_TYPE = "com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_TYPE";
    static final String RINGTONE_SET = "com.evletix.mixalbum.adellabaru.SetRingtoneService.RINGTONE_SET";
    static final String ERROR = "com.evletix.mixalbum.adellabaru.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing extra or any unrecognised type falls through to the ringtone branch.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        String flag;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flag = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flag = MediaStore.Audio.Media.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flag = MediaStore.Audio.Media.IS_RINGTONE;
        }
        // The file name is the uri's last segment; for example "music/song.mp3" gives "song.mp3",
        // whose extension "mp3" maps to the MIME type "audio/mpeg".
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        values.put(flag, true);
        ContentResolver resolver = getContentResolver();
        Uri uri = null;
        String result = ERROR;
        // An asset's uri is relative to the given assets folder; any other item is opened as a
        // URL. The stream is closed when the block ends.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store owns the public folders: it makes the file, and the copy goes into it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    // A null uri from insert skips the copy and is reported by the check after the
                    // branch.
                    copy(in, resolver.openOutputStream(uri));
                }
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // FileOutputStream throws and the request ends in ERROR.
                dir.mkdirs();
                copy(in, new FileOutputStream(file));
                // A file set before under the same name leaves its own entry, which would clash.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Both paths end here, so a store row that was never created counts as a failure.
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = RINGTONE_SET;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // A row that was already added is deleted, so a failed request leaves no half-finished
            // store entry.
            if (uri != null) {
                resolver.delete(uri, null, null);
            }
        }
        // Sent on both success and failure.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /**
     * Closes the output stream but not the input, which the caller's try block owns. Empty input
     * gives an empty file.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
    }
}
