/*
 * Pairs a label with a time value, and supplies the one formatter that shows and parses such
 * times.
 */
package app.screen.items;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import app.config.parser.text.TextContent;

/**
 * A label and a date and time.
 */
public class TimeItem {
    /** The input id the time, as the user corrects it, answers under. */
    public static final int ID = 10;

    public final TextContent label;
    public final long time;

    public TimeItem(TextContent label, long time) {
        this.label = label;
        this.time = time;
    }

    /**
     * How the time is shown and typed: yyyy-MM-dd HH:mm:ss, in UTC.
     */
    public static SimpleDateFormat format() {
        // A new formatter on every call, because SimpleDateFormat keeps state while it works and
        // must not be shared. Locale.US keeps the digits plain; for example, new Date(0) formats
        // as 1970-01-01 00:00:00.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
