/*
 * Puts a text and its name–value rows together as one table item.
 */
package app.screen.items;

import java.util.List;

/**
 * A table under a text.
 */
public class TableItem {
    public final TextItem info;
    public final List<FieldPairItem> rows;

    public TableItem(TextItem info, List<FieldPairItem> rows) {
        this.info = info;
        this.rows = rows;
    }
}
