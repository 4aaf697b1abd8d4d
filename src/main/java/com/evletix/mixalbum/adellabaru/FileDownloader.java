/*
 * Runs HTTP downloads for the cache service on IntentService's single worker thread, while cancel
 * requests take effect at once on the main thread. onStartCommand marks a CANCEL's URI in the
 * shared cancelled set before the intent joins the queue; onHandleIntent then either clears that
 * mark, for a CANCEL, or streams the response body into the target file, checking the set between
 * reads. Every outcome goes out through send() as a local broadcast that result() builds from the
 * request.
 */
package com.evletix.mixalbum.adellabaru;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP for AudioCacheService, one request at a time in arrival
 * order. Each request is reported by local broadcast as DOWNLOADING, PROGRESS, then exactly one of
 * DOWNLOADED, CANCELLED or ERROR; every report carries the request's extras.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.evletix.mixalbum.adellabaru.FileDownloader.action.CANCEL";
    /**
     * Prefix of the broadcast actions; result() appends DOWNLOADING, PROGRESS, DOWNLOADED,
     * CANCELLED or ERROR to it.
     */
    private static final String BROADCAST = "com.evletix.mixalbum.adellabaru.FileDownloader.broadcast.";
    /**
     * Prefix of every extra key read from a request and added to a report.
     */
    private static final String EXTRA = "com.evletix.mixalbum.adellabaru.extra.";

    /**
     * URIs whose CANCEL has arrived. A download checks it before it starts and after each read; the
     * CANCEL's own turn in the queue, after the downloads queued before it, clears it.
     */
    private static final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread as each intent arrives, before it waits in the queue, so a CANCEL
     * marks its URI even while an earlier download of that URI is still reading.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        // The CANCEL is queued as well; its own onHandleIntent turn removes the mark, so downloads
        // queued after it are not cancelled.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        if (ACTION_CANCEL.equals(request.getAction())) {
            cancelled.remove(uri);
            return;
        }
        // A download queued before a pending CANCEL of its URI is reported as cancelled without
        // touching the network or the file.
        if (cancelled.contains(uri)) {
            send(result("CANCELLED", request));
            return;
        }
        send(result("DOWNLOADING", request));
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE an existing file is left in place and reported as an error; this
        // return comes before the try, so the catch does not delete the file.
        if (file.exists() && !request.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", "File exists: " + file));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Any status other than 200 goes to the catch below as an ERROR, including other 2xx
            // codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters and in lower case, e.g.
            // "Audio/MPEG; charset=x" becomes "audio/mpeg", so the refused list must hold
            // lower-case types.
            if (type != null && refused != null
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLengthLong gives -1 when the server sends no length; then no PROGRESS is
            // sent at all.
            long total = connection.getContentLengthLong(), done = 0, reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[16384];
                // read returns -1 at the end of the stream; a CANCEL seen between reads ends the
                // loop early and drops the chunk just read.
                for (int n = in.read(buffer); n > 0 && !cancelled.contains(uri); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    done += n;
                    // A progress report for every 64 KiB and one at the end.
                    if (total > 0 && (done - reported >= 65536 || done == total)) {
                        // E.g. with a total of 100000 and full 16384-byte reads, reports go out at
                        // 65536 and at 100000.
                        reported = done;
                        send(result("PROGRESS", request).putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // A cancel that stopped the loop, or arrived just after the last read, discards the
            // partial file.
            if (cancelled.contains(uri)) {
                file.delete();
                send(result("CANCELLED", request));
            } else {
                send(result("DOWNLOADED", request));
            }
        } catch (IOException | RuntimeException e) {
            // Also removes a partly written file; RuntimeException is caught too, e.g. the cast
            // failing for a URL that is not HTTP.
            file.delete();
            send(result("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(String action, Intent request) {
        // Copies all request extras, FROM_URI and TO_PATH included, so receivers can tell which
        // request a report belongs to.
        Intent intent = new Intent(BROADCAST + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
