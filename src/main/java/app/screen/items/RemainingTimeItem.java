/*
 * Holds what a countdown entry shows: its id, label, starting seconds and colour.
 */
package app.screen.items;

import app.config.parser.text.TextContent;
import app.config.parser.view.Color;

/**
 * A countdown of the seconds a code stays valid.
 */
public class RemainingTimeItem {
    public final String id;
    public final TextContent label;
    /**
     * The count the countdown starts from; this class only stores it.
     */
    public final int seconds;
    public final Color color;

    public RemainingTimeItem(String id, TextContent label, int seconds, Color color) {
        this.id = id;
        this.label = label;
        this.seconds = seconds;
        this.color = color;
    }
}
