/*
 * Tests a ringtone-setting service under Robolectric by checking what it broadcasts and what it
 * leaves as the system defaults. Before each test, listen() registers a local receiver for the
 * RINGTONE_SET and ERROR actions. set() builds the intent the screens send, runs the service and
 * delivers its broadcast. The first test sets ringtone, notification and alarm in turn, with
 * bundled or downloaded audio, and checks each default's media row and bytes. The second checks
 * that a missing asset ends in ERROR with no alarm default.
 */
package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String FOLDER = "Audio600828/playlist_1041922_845159_600828";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Actions pile up in arrival order; set() takes only the newest.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Runs the service as the screens start it and returns the broadcast it sent. */
    private String set(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.AUDIO_FOLDER, FOLDER);
        intent.putExtra(SetRingtoneService.RINGTONE_TYPE, type);
        // onHandleIntent is called directly on the test thread, so the service's work is done when
        // it returns.
        Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so the
        // receiver has not run until the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // If the service sent nothing, the list is empty and remove throws, failing the test;
        // removing also keeps an old action from answering a later call.
        return broadcasts.remove(broadcasts.size() - 1);
    }

    @Test
    public void eachTypeGetsTheNewFileAsItsDefault() throws Exception {
        // Port 0 takes a free port, so the remote item's URL is built from getPort().
        MediaServer server = MediaServer.start(0);
        try {
            AudioItem asset = new AudioItem("Tone", "tone_440.wav", "", AudioItem.Source.ASSET);
            AudioItem remote = new AudioItem("Remote", "http://localhost:" + server.getPort() + "/remote.wav", "",
                    AudioItem.Source.REMOTE);
            byte[] assetBytes = app.getAssets().open(FOLDER + "/tone_440.wav").readAllBytes();
            byte[] remoteBytes = Files.readAllBytes(Paths.get("stubs/media-server/files/remote.wav"));
            int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
            String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                    MediaStore.Audio.Media.IS_ALARM};
            // Parallel arrays indexed by i: ringtone and alarm come from the asset, notification
            // from the server; for example, i = 1 pairs TYPE_NOTIFICATION, IS_NOTIFICATION, the
            // remote item and remote.wav's bytes.
            AudioItem[] items = {asset, remote, asset};
            byte[][] contents = {assetBytes, remoteBytes, assetBytes};
            ContentResolver resolver = app.getContentResolver();
            for (int i = 0; i < types.length; i++) {
                assertEquals(SetRingtoneService.RINGTONE_SET, set(items[i], types[i]));
                // The default must point at a content row that the resolver can both query and
                // open.
                Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
                try (Cursor row = resolver.query(uri, new String[] {flags[i]}, null, null, null);
                        InputStream in = resolver.openInputStream(uri)) {
                    assertTrue(row.moveToFirst());
                    // The flag column matching the type must read 1; for example, IS_ALARM for the
                    // alarm.
                    assertEquals(1, row.getInt(0));
                    // The stored file must equal its source byte for byte.
                    assertArrayEquals(contents[i], in.readAllBytes());
                }
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void aMissingAssetEndsInError() {
        AudioItem missing = new AudioItem("Gone", "missing.wav", "", AudioItem.Source.ASSET);
        assertEquals(SetRingtoneService.ERROR, set(missing, RingtoneManager.TYPE_ALARM));
        // Each test gets a fresh Robolectric application, so a null default shows that the failed
        // run set none.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
