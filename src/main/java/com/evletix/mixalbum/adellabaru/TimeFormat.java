package com.evletix.mixalbum.adellabaru;

import java.util.Locale;

public final class TimeFormat {

    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes and seconds, "m:ss"; a negative time shows as "0:00".
     */
    public static String format(int millis) {
        // Whole seconds, rounded down. Minutes have no cap: 61999 gives "1:01" and 3600000 gives
        // "60:00".
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
