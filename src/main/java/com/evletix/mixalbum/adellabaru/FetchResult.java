package com.evletix.mixalbum.adellabaru;

/**
 * Status of a live stream as its server's status page reports it. empty() is the one shared
 * "no stream data" result, which the screens tell apart by identity.
 */
public class FetchResult {

    /**
     * The fields are all zero with an empty title. empty() returns this same instance, so ==
     * against it tells "no data" apart.
     */
    private static final FetchResult EMPTY = new FetchResult(0, 0, 0, 0, 0, 0, "");

    /** Non-zero when the stream is on the air. */
    public final int online;
    public final int currentListeners;
    public final int totalListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String title;

    /**
     * Built only inside the package.
     */
    FetchResult(int online, int currentListeners, int totalListeners, int peakListeners,
            int maxListeners, int bitrate, String title) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.totalListeners = totalListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    public static FetchResult empty() {
        return EMPTY;
    }

    /** The title now on the air; never null. */
    public String getTitle() {
        return title;
    }
}
