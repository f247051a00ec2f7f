/*
 * Formats playback positions as minutes and seconds.
 */
package com.evdenix.lagublackpinkoffline;

import java.util.Locale;

/** Playback times as shown on the screens. */
public class TimeFormat {

    /** A time in ms as m:ss, e.g. 0:05 or 12:34. */
    public static String format(int millis) {
        int seconds = millis / 1000;
        // Values are truncated, not rounded, and minutes are not capped: 1999 gives 0:01 and
        // 3725000 gives 62:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
