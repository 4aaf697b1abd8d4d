/*
 * Tests the Shoutcast metadata task against real HTTP servers on loopback. fetch() runs the task
 * with a callback that records each call. It then polls, idling the main looper so results posted
 * there arrive, until a FetchResult is the latest call. The first test opens and closes listeners
 * on MediaServer's /live stream to shape its counters, then checks the parsed status values. The
 * second test checks the calls made for a port nobody listens on and for a page that is not a
 * status page.
 */
package com.evletix.mixalbum.adellabaru;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastMetadataTaskTest {

    /** What the task told its callback: "url code" strings for onBadHtml, then the FetchResult. */
    private static List<Object> fetch(String streamUrl) throws InterruptedException {
        final List<Object> calls = new ArrayList<>();
        new ShoutcastMetadataTask(new ShoutcastMetadataTask.FetchCallback() {
            @Override
            public void onTrackInfo(FetchResult result) {
                calls.add(result);
            }

            @Override
            public void onBadHtml(String url, int code) {
                calls.add(url + " " + code);
            }
        }).execute(streamUrl);
        // Up to 1000 rounds of 10 ms (about ten seconds); onBadHtml strings come before the
        // result, so the loop waits until the last entry is a FetchResult, and if one never comes
        // it returns what it has.
        for (int i = 0; i < 1000 && (calls.isEmpty() || !(calls.get(calls.size() - 1) instanceof FetchResult)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return calls;
    }

    private static HttpURLConnection listen(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The server counts a listener before it sends headers, and getInputStream waits for the
        // headers, so reading one byte guarantees this listener is counted.
        connection.getInputStream().read();
        return connection;
    }

    @Test
    public void readsTheCountsTheStandInComputed() throws Exception {
        MediaServer server = MediaServer.start(0);
        try {
            String live = "http://localhost:" + server.getPort() + "/live";
            // Three listeners make current, peak and total 3; two are then dropped.
            HttpURLConnection first = listen(live);
            HttpURLConnection second = listen(live);
            listen(live);
            first.disconnect();
            second.disconnect();
            // The server lowers its count only when a write to a dropped listener fails, so this
            // polls for up to five seconds until one current listener shows.
            for (int i = 0; i < 50 && ((FetchResult) fetch(live).get(0)).currentListeners != 1; i++) {
                Thread.sleep(100);
            }
            // A fourth listener makes current 2 and total 4, while peak stays 3.
            listen(live);

            List<Object> calls = fetch(live);
            // Exactly one call means no onBadHtml came first.
            assertEquals(1, calls.size());
            FetchResult result = (FetchResult) calls.get(0);
            // Expected from MediaServer's line: status 1, current 2, total 4, peak 3, the default
            // max of 32, bitrate 8000 * 8 / 1000 = 64, and the default title.
            assertEquals(Arrays.asList(1, 2, 4, 3, 32, 64, "Test tone 440 Hz"), Arrays.asList(result.online,
                    result.currentListeners, result.totalListeners, result.peakListeners, result.maxListeners,
                    result.bitrate, result.getTitle()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void reportsNoAnswerAndAPageThatIsNoStatusPage() throws Exception {
        int freePort;
        // Binding port 0 and closing the socket at once yields a port with nothing listening on
        // it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            freePort = socket.getLocalPort();
        }
        String silent = "http://localhost:" + freePort + "/live";
        // FetchResult has no equals: the lists match only with the one empty() object.
        assertEquals(Arrays.asList(silent + " -1", FetchResult.empty()), fetch(silent));

        // Answers every path with 200 and a page holding no status line.
        HttpServer other = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        try {
            String stream = "http://localhost:" + other.getAddress().getPort() + "/stream";
            assertEquals(Arrays.asList(stream + " -3", FetchResult.empty()), fetch(stream));
        } finally {
            other.stop(0);
        }
    }
}
