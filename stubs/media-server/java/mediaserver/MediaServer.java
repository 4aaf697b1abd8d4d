/*
 * Stand-in for the media and stream host that the app's data points at (http://localhost:8089/...):
 * serves the files of its files/ folder (the remote tones, the podcast feed), a live stream at
 * /live (an endless generated 440 Hz tone) that counts its open listeners, and the stream's status
 * page /7.html computed from those counts. Settings (system properties): media.server.port
 * (8089), media.server.files (stubs/media-server/files), media.server.maxListeners (32),
 * media.server.title (the title on the air).
 */
package mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaServer {

    public static final int DEFAULT_PORT = 8089;

    /** The live stream: 8-bit mono PCM at 8000 samples a second, sent a tenth of a second at a time. */
    private static final int SAMPLE_RATE = 8000;
    private static final int BITRATE_KBPS = SAMPLE_RATE * 8 / 1000;
    private static final byte[] TENTH = new byte[SAMPLE_RATE / 10];

    static {
        for (int i = 0; i < TENTH.length; i++) {
            TENTH[i] = (byte) (128 + 100 * Math.sin(2 * Math.PI * 440 * i / SAMPLE_RATE));
        }
    }

    private final Path files = Paths.get(System.getProperty("media.server.files", "stubs/media-server/files"))
            .toAbsolutePath().normalize();
    private final int maxListeners = Integer.getInteger("media.server.maxListeners", 32);
    private final String title = System.getProperty("media.server.title", "Test tone 440 Hz");
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;
    private volatile boolean running = true;
    private int currentListeners, peakListeners, totalListeners;

    private MediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/live", this::serveLive);
        server.createContext("/7.html", this::serveStatus);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts on the port of the setting media.server.port, 8089 by default. */
    public static MediaServer start() throws IOException {
        return start(Integer.getInteger("media.server.port", DEFAULT_PORT));
    }

    /** Starts on the given loopback port; 0 takes a free one. */
    public static MediaServer start(int port) throws IOException {
        return new MediaServer(port);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = files.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(files) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = URLConnection.guessContentTypeFromName(file.toString());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file, out);
            }
        }
        exchange.close();
    }

    /** Sends the tone in real time until the listener leaves or the server stops. */
    private void serveLive(HttpExchange exchange) {
        synchronized (this) {
            currentListeners++;
            totalListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 0);
            out.write(wavHeader());
            while (running) {
                out.write(TENTH);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the server stops.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    /** One line: current listeners, status, peak, max, total (unique) listeners, bitrate, title. */
    private void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            // The second field is always 1, whereas a Shoutcast server reports 0 while no source
            // is connected; the fifth counts every connection made, not distinct listeners as a
            // Shoutcast server does.
            line = currentListeners + ",1," + peakListeners + "," + maxListeners + "," + totalListeners + ","
                    + BITRATE_KBPS + "," + title;
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
        exchange.close();
    }

    /** A WAV header whose data length is the largest there is: the stream does not end. */
    private static byte[] wavHeader() {
        int dataLength = Integer.MAX_VALUE - 36;
        return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataLength)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE)
                .putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataLength)
                .array();
    }

    public static void main(String[] args) throws IOException {
        MediaServer server = start();
        System.out.println("Media stand-in on http://localhost:" + server.getPort() + "/");
    }
}
