package app.screen.items;

import app.config.parser.text.TextContent;

/**
 * A label and a date and time.
 */
public class TimeItem {
    public final TextContent label;
    public final long time;

    public TimeItem(TextContent label, long time) {
        this.label = label;
        this.time = time;
    }
}
