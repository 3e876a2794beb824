package app.screen.items;

import app.config.parser.view.TextValue;

/**
 * A list entry that runs its command id when chosen; a setting entry may show expanded.
 */
public class ScreenItem {
    public final TextValue value;
    public final int id;
    public final boolean selectable;
    public final boolean expanded;

    public ScreenItem(TextValue value, int id) {
        this(value, id, true, false);
    }

    public ScreenItem(TextValue value, int id, boolean selectable) {
        this(value, id, selectable, false);
    }

    public ScreenItem(TextValue value, int id, boolean selectable, boolean expanded) {
        this.value = value;
        this.id = id;
        this.selectable = selectable;
        this.expanded = expanded;
    }
}
