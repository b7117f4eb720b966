/*
 * Formats a time for exported file names using hyphens and an underscore in place of colons.
 */
package app.time;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The time stamp in the names of exported settings files.
 */
public final class ExportTimestamp {
    public static DateTimeFormatter timestampFormat() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    }

    /**
     * Returns only the formatted time; nothing is appended here, the caller joins it to the name.
     */
    public static String appendTimestamp(LocalDateTime time, DateTimeFormatter format) {
        return time.format(format);
    }
}
