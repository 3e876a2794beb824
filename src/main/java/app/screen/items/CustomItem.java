/*
 * Wraps one separator so it can sit in a screen's item list.
 */
package app.screen.items;

import app.config.parser.common.Separator;

/**
 * A coloured line between list entries.
 */
public class CustomItem {
    public final Separator separator;

    public CustomItem(Separator separator) {
        this.separator = separator;
    }
}
