package com.mivorio.dev645423.app654753;

import java.util.Locale;

/**
 * Playback times for the time views: "m:ss", or "h:mm:ss" from one hour on.
 */
class TimeFormat {

    private TimeFormat() {
    }

    /**
     * @param millis a position or duration in milliseconds (negative counts as 0)
     */
    static String format(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
