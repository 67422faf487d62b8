package com.mivorio.dev245803.app705674;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the dates that feeds give: RFC 822 (RSS pubDate) or ISO 8601.
 */
final class DateParser {

    /**
     * Tried in order and the first that parses wins. SimpleDateFormat.parse ignores trailing text,
     * so the bare date must stay last or it would cut full timestamps short.
     */
    private static final String[] FORMATS = {
            "EEE, dd MMM yyyy HH:mm:ss zzz", "dd MMM yyyy HH:mm:ss zzz", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd" };

    /** The date, or null when it is in none of the formats. */
    static Date parse(String text) {
        for (String format : FORMATS) {
            try {
                // Locale.US makes English day and month names parse whatever the device's locale.
                // A null text throws.
                return new SimpleDateFormat(format, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }
}
