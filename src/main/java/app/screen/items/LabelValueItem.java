/*
 * Holds a labelled value as immutable fields for a screen item.
 */
package app.screen.items;

import app.config.parser.text.TextContent;
import app.config.parser.view.TextLayout;

/**
 * A label and the value shown beside it, each with its id.
 */
public class LabelValueItem {
    public final String id;
    public final TextContent label;
    /**
     * The value's own id, kept apart from the item id so the shown value can be addressed
     * separately; its text comes from value and its look from style.
     */
    public final String valueId;
    public final TextLayout style;
    public final String value;

    public LabelValueItem(String id, TextContent label, String valueId, TextLayout style, String value) {
        this.id = id;
        this.label = label;
        this.valueId = valueId;
        this.style = style;
        this.value = value;
    }
}
