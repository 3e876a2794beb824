/*
 * Holds a list entry's text and command id with two look flags. The shorter constructors fill in
 * defaults and pass on to the four-argument form.
 */
package app.screen.items;

import app.config.parser.view.TextValue;

/**
 * A list entry that runs its command id when chosen; it may be drawn emphasized (the main list's
 * settings link, the instance list's information entry) and a setting entry may show expanded.
 * Both are looks: every entry takes a tap.
 */
public class ScreenItem {
    public final TextValue value;
    public final int id;
    public final boolean emphasized;
    public final boolean expanded;

    public ScreenItem(TextValue value, int id) {
        // The two-argument form draws the entry emphasized and not expanded.
        this(value, id, true, false);
    }

    public ScreenItem(TextValue value, int id, boolean emphasized) {
        // Here the caller chooses emphasis; expanded stays false.
        this(value, id, emphasized, false);
    }

    public ScreenItem(TextValue value, int id, boolean emphasized, boolean expanded) {
        this.value = value;
        this.id = id;
        this.emphasized = emphasized;
        this.expanded = expanded;
    }
}
