/*
 * Holds one table row as two screen texts; TableItem keeps a list of these.
 */
package app.screen.items;

import app.config.parser.text.TextContent;

/**
 * One row of a table: a name and its value.
 */
public class FieldPairItem {
    public final TextContent key;
    public final TextContent value;

    public FieldPairItem(TextContent key, TextContent value) {
        this.key = key;
        this.value = value;
    }
}
