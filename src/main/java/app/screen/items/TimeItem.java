package app.screen.items;

import app.config.parser.text.TextContent;

/**
 * A label and a date and time.
 */
public class TimeItem {
    /** The input id the time, as the user corrects it, answers under. */
    public static final int ID = 10;
    /** How the time is shown and typed, in UTC. */
    public static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public final TextContent label;
    public final long time;

    public TimeItem(TextContent label, long time) {
        this.label = label;
        this.time = time;
    }
}
