/*
 * Turns a millisecond count into minutes-and-seconds text for display.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import java.util.Locale;

/**
 * Formats a playback time for the time labels.
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", for example 83000 as "1:23".
     */
    public static String format(int millis) {
        // Integer division drops the part-second, so 83999 also gives "1:23". Minutes are not
        // wrapped into hours, so 3723000 gives "62:03".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
