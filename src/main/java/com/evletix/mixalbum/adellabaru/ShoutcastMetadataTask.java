package com.evletix.mixalbum.adellabaru;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (/7.html) of the server of a live stream, given the stream's url. The
 * page's body is one line: current listeners, stream status, peak listeners, max listeners,
 * unique (total) listeners, bitrate, current title.
 */
public class ShoutcastMetadataTask extends LoadTrackInfoTask<String, FetchResult> {

    /**
     * Told on the main thread. A failed fetch first calls onBadHtml with the stream's url and
     * a code, -1 when nothing answered and -3 for a reply that is not a status page; then
     * onTrackInfo gets FetchResult.empty().
     */
    public interface FetchCallback {

        void onTrackInfo(FetchResult result);

        void onBadHtml(String url, int code);
    }

    private static final int NO_ANSWER = -1;
    private static final int NOT_A_STATUS_PAGE = -3;
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * At most nine digits per number, so parseInt never overflows: 999999999 is below
     * Integer.MAX_VALUE. DOTALL lets the title run over line breaks, and the reluctant group stops
     * at the first closing body tag.
     */
    private static final Pattern STATUS_LINE = Pattern.compile(
            "<body>(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final FetchCallback callback;
    private String url;
    private int error;

    public ShoutcastMetadataTask(FetchCallback callback) {
        this.callback = callback;
    }

    @Override
    protected FetchResult doInBackground(String... uris) {
        url = uris[0];
        String page;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers answer a browser only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any reply other than 200 counts as a wrong page, not as no answer.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = NOT_A_STATUS_PAGE;
                return FetchResult.empty();
            }
            try (InputStream in = connection.getInputStream()) {
                page = read(in);
            }
        } catch (IOException e) {
            // Also covers a malformed url, an unknown host and either timeout running out.
            error = NO_ANSWER;
            return FetchResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Matcher status = STATUS_LINE.matcher(page);
        if (!status.find()) {
            error = NOT_A_STATUS_PAGE;
            return FetchResult.empty();
        }
        // The arguments follow FetchResult's order, not the page's: group 2 (status) first, then
        // 1, 5, 3, 4 and 6.
        return new FetchResult(number(status, 2), number(status, 1), number(status, 5),
                number(status, 3), number(status, 4), number(status, 6), status.group(7).trim());
    }

    @Override
    protected void onPostExecute(FetchResult result) {
        // error stays 0 after a good fetch, so onBadHtml is only called for a failure, and always
        // before onTrackInfo.
        if (error != 0) {
            callback.onBadHtml(url, error);
        }
        callback.onTrackInfo(result);
    }

    private static int number(Matcher status, int group) {
        return Integer.parseInt(status.group(group));
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            page.write(buffer, 0, n);
        }
        // The body is always decoded as UTF-8, whatever charset the reply names.
        return page.toString("UTF-8");
    }
}
