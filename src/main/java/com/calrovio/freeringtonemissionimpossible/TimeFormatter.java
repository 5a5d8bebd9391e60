package com.calrovio.freeringtonemissionimpossible;

import java.util.Locale;

final class TimeFormatter {
    private TimeFormatter() {
    }

    /** Formats milliseconds as m:ss, or h:mm:ss from one hour on; a negative time is 0:00. */
    static String format(int milliseconds) {
        int seconds = Math.max(milliseconds, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
