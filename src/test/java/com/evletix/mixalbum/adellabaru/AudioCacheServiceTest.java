/*
 * Tests AudioCacheService as intents drive it, against a loopback HTTP server that serves a
 * 100000-byte body, a small HTML page, and a body that stalls halfway until the slowRest latch is
 * released. Every cache broadcast is recorded by the last part of its action name, so tests
 * compare event sequences. runUntil hands each queued service start to a controller, idles the
 * main looper and sleeps between polls so the download threads can progress. The tests check item
 * status, files in the cache directory, broadcasts, the end of the foreground state, and saving,
 * loading and merging of cache map files.
 */
package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs AudioCacheService as the screens start it, with a loopback HTTP server. The test plays the
 * system's part: it hands every service start to one instance per service class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every action and extra name below is built from this prefix.
     */
    private static final String PREFIX = "com.evletix.mixalbum.adellabaru.";
    /**
     * The cache map selected and saved by the tests; setUp sets its in-memory entry to null before
     * each test.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds the last part of each action in arrival order, such as DOWNLOADING then DOWNLOADED.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * One controller per service class name, all destroyed in tearDown.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Holds back the second half of /slow.wav; tests and tearDown count it down so a handler
     * thread never waits forever.
     */
    private final CountDownLatch slowRest = new CountDownLatch(1);
    /**
     * Filled with the byte of each index in setUp, so a file with dropped, duplicated or reordered
     * bytes fails the content comparison.
     */
    private final byte[] tone = new byte[100000];
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // For example an action ending in AudioCache.broadcast.DOWNLOADED is stored as
            // DOWNLOADED.
            broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };
    private HttpServer server;
    private AudioCacheService service;
    /**
     * Grows by one on each delivered start, so every start command gets a new id.
     */
    private int startId;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < tone.length; i++) {
            tone[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tone.wav", exchange -> reply(exchange, "audio/wav", tone, tone.length));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", new byte[10], 10));
        // Sends half of the file, then waits for the test before it sends the rest.
        server.createContext("/slow.wav", exchange -> reply(exchange, "audio/wav", tone, tone.length / 2));
        server.start();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is only created here; deliver finds its controller under the same class
        // name, so started intents reach this same instance.
        service = startCacheService();
    }

    @After
    public void tearDown() {
        // Released first, so a stalled /slow.wav handler can finish before the server stops.
        slowRest.countDown();
        server.stop(0);
        // LocalBroadcastManager is a process-wide singleton that outlives the test.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    /**
     * Declares the full length, writes the first bytes and flushes them so the client sees
     * progress, and only when first is smaller than the body waits on slowRest before sending the
     * rest; an interrupt leaves the body short.
     */
    private void reply(HttpExchange exchange, String type, byte[] body, int first) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, first);
            out.flush();
            if (first < body.length) {
                try {
                    slowRest.await();
                } catch (InterruptedException e) {
                    return;
                }
                out.write(body, first, body.length - first);
            }
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private AudioCacheService startCacheService() {
        // create() only, with no start command; the starts come through deliver.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        return controller.get();
    }

    /** Hands out service starts and runs the main looper until done holds. */
    private void runUntil(BooleanSupplier done) throws Exception {
        // At most 2000 rounds with a 5 ms sleep each, roughly ten seconds, before the test fails.
        for (int i = 0; i < 2000; i++) {
            // Pending starts are delivered before idling, so work they post to the main looper
            // runs in the same round.
            for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
                deliver(start);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The sleep gives the download threads time to move before the next check.
            Thread.sleep(5);
        }
        fail("timed out");
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent start) throws Exception {
        String name = start.getComponent().getClassName();
        if (!services.containsKey(name)) {
            // A service class started for the first time is looked up by name and gets a new
            // created controller.
            services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create());
        }
        // Flags 0 and a fresh start id, as the system would pass them.
        services.get(name).withIntent(start).startCommand(0, ++startId);
    }

    private void send(String action, String uri, PendingIntent autoplay) {
        // The component is set explicitly, so the start is queued for AudioCacheService whatever
        // the action.
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        // The autoplay flag is true only when a pending intent is given.
        intent.putExtra(PREFIX + "extra.AUTOPLAY", autoplay != null);
        intent.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay);
        app.startService(intent);
    }

    private CacheItem.CacheStatus status(String uri) {
        // The delete test reads READY for a uri after its entry is removed, so this lookup is
        // expected to give an item even then.
        return service.getCacheItem(uri).status;
    }

    private String download(String uri, PendingIntent autoplay) throws Exception {
        send("DOWNLOAD", uri, autoplay);
        runUntil(() -> status(uri) == CacheItem.CacheStatus.DOWNLOADED);
        return service.getCachePath(uri);
    }

    @Test
    public void downloadLandsInCacheDirectoryAndReleasesForeground() throws Exception {
        String uri = url("/tone.wav");
        String path = download(uri, null);

        // The file must lie directly in the audio_cache directory under the app's files directory.
        assertEquals(new File(app.getFilesDir(), "audio_cache"), new File(path).getParentFile());
        assertArrayEquals(tone, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        // Exactly these two broadcasts, in this order, with no others.
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), broadcasts);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadEndsCancelledAndLeavesNoFile() throws Exception {
        String uri = url("/slow.wav");
        send("DOWNLOAD", uri, null);
        // The server has sent half of the body and now waits, so the download is stuck in
        // DOWNLOADING.
        runUntil(() -> status(uri) == CacheItem.CacheStatus.DOWNLOADING);
        String path = service.getCachePath(uri);

        service.cancelDownload(uri);
        // One round only, to deliver any start the cancel queued and run the main looper once.
        runUntil(() -> true);
        // Releasing the rest lets the blocked download thread return and see the cancel.
        slowRest.countDown();
        runUntil(() -> status(uri) == CacheItem.CacheStatus.CANCELLED);

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlReplyIsRefusedAsError() throws Exception {
        String uri = url("/page.html");
        send("DOWNLOAD", uri, null);
        // The reply's Content-Type is text/html, which must end the item in ERROR.
        runUntil(() -> status(uri) == CacheItem.CacheStatus.ERROR);

        assertFalse(new File(service.getCachePath(uri)).exists());
        assertTrue(broadcasts.contains("ERROR"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayFiresAutoplayIntentAlsoWhenAlreadyCached() throws Exception {
        String uri = url("/tone.wav");
        // countPlays counts the broadcasts of this intent, so each time the service fires it adds
        // one.
        PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        String path = download(uri, play);
        assertEquals(1, countPlays());

        // The uri is already cached, so this second request must still fire the play intent,
        // report ALREADY_IN_CACHE and keep the same path.
        send("DOWNLOAD", uri, play);
        runUntil(() -> countPlays() == 2);

        assertEquals("ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1));
        assertEquals(path, service.getCachePath(uri));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private long countPlays() {
        // The shadow application records every broadcast sent through the app, including those of
        // pending intents.
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count();
    }

    @Test
    public void deleteRemovesFileAndEntry() throws Exception {
        String uri = url("/tone.wav");
        String path = download(uri, null);

        send("DELETE", uri, null);
        runUntil(() -> broadcasts.contains("DELETED"));

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // After a delete the entry reads READY again.
        assertEquals(CacheItem.CacheStatus.READY, status(uri));
    }

    @Test
    public void savedCacheFileIsLoadedBack() throws Exception {
        service.selectCache(CACHE_FILE);
        // With no saved file yet, selecting it ends in an ERROR broadcast; waiting for it keeps it
        // out of the later steps.
        runUntil(() -> broadcasts.contains("ERROR"));
        String uri = url("/tone.wav");
        String path = download(uri, null);
        // Both the file on disk and the SAVED broadcast are needed before the restart is
        // simulated.
        runUntil(() -> app.getFileStreamPath(CACHE_FILE).exists() && broadcasts.contains("SAVED"));

        // A new process: no map in memory, a new service.
        services.get(AudioCacheService.class.getName()).destroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        service = startCacheService();
        service.selectCache(CACHE_FILE);
        runUntil(() -> broadcasts.contains("LOADED"));

        assertTrue(service.isCached(uri));
        assertEquals(path, service.getCachePath(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(uri));
    }

    @Test
    public void mergeFoldsFileIntoCurrentMapAndDeletesIt() throws Exception {
        // A second cache file holding one pinned entry, written before the merge.
        String other = "Audio600828_cache.dat";
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPinned("http://example.invalid/a.wav", true);
        try (OutputStream out = app.openFileOutput(other, Context.MODE_PRIVATE)) {
            saved.writeTo(out);
        }
        service.selectCache(CACHE_FILE);
        // An entry that exists only in memory, which the merge must keep.
        service.setStatus("http://example.invalid/b.wav", CacheItem.CacheStatus.PAUSED);

        service.mergeCacheFile(other);
        runUntil(() -> broadcasts.contains("LOADED"));
        // After loading, the merged file must be removed from disk.
        runUntil(() -> !app.getFileStreamPath(other).exists());

        assertTrue(service.isCached("http://example.invalid/a.wav"));
        assertEquals(CacheItem.CacheStatus.PAUSED, status("http://example.invalid/b.wav"));
        // The merged file's map is not kept in memory under its own name.
        assertNull(AudioCacheService.getCacheMap(other));
        // Marked as merged: a second merge does not load it again.
        service.mergeCacheFile(other);
        // No new service start is queued, so the file is not loaded again.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void firstSelectionKeepsWhatIsInMemory() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setPinned("http://example.invalid/a.wav", true);
        try (OutputStream out = app.openFileOutput(CACHE_FILE, Context.MODE_PRIVATE)) {
            saved.writeTo(out);
        }
        // Set before the first selection, so this entry lives only in memory.
        service.setStatus("http://example.invalid/b.wav", CacheItem.CacheStatus.PAUSED);

        service.selectCache(CACHE_FILE);
        runUntil(() -> broadcasts.contains("LOADED"));

        assertTrue(service.isCached("http://example.invalid/a.wav"));
        // The first selection merges the saved entry with what is in memory instead of replacing
        // it.
        assertEquals(CacheItem.CacheStatus.PAUSED, status("http://example.invalid/b.wav"));
    }
}
