package com.mivorio.dev245803.app705674;

import android.content.Context;
import android.text.format.Formatter;

/**
 * Times and byte counts as the screens show them.
 */
final class TimeFormatter {

    /** "m:ss", or "h:mm:ss" from an hour on. */
    static String formatMillis(int millis) {
        // Truncates, so 59999 ms shows as "0:59".
        return formatSeconds(millis / 1000);
    }

    static String formatSeconds(int seconds) {
        // 3725 s gives "1:02:05" and 125 s gives "2:05"; minutes are unpadded under an hour.
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format("%d:%02d", minutes, seconds % 60);
    }

    /** The format with the two sizes, such as "Downloading 1.2 MB of 3.4 MB". */
    static String formatByteProgress(Context context, long bytes, long totalBytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes),
                Formatter.formatShortFileSize(context, totalBytes));
    }

    static String formatByteCount(Context context, long bytes, String format) {
        return String.format(format, Formatter.formatShortFileSize(context, bytes));
    }

    /** A byte count in kilobytes, which a progress bar's int holds. */
    static int toProgressValue(long bytes) {
        // 1536 bytes give 1; the value is capped at Integer.MAX_VALUE.
        return (int) Math.min(bytes / 1024, Integer.MAX_VALUE);
    }
}
