/*
 * Holds everything needed to render one message: its type, title, free text, key/value rows,
 * footer and a warning flag, all fixed at construction.
 */
package display.template;

import display.data.DisplayRow;
import display.data.DisplayText;

/**
 * How a secure channel message is shown: type 0 a title over a key/value table, 2 free text,
 * other types a title and a footer; with a warning or not.
 */
public class DisplayTemplate {
    private final int type;
    private final DisplayText title;
    private final DisplayText freeText;
    /**
     * The rows array is kept as given, and getRows returns that same array.
     */
    private final DisplayRow[] rows;
    private final DisplayText footer;
    private final boolean warning;

    public DisplayTemplate(int type, DisplayText title, DisplayText freeText, DisplayRow[] rows, DisplayText footer,
            boolean warning) {
        this.type = type;
        this.title = title;
        this.freeText = freeText;
        this.rows = rows;
        this.footer = footer;
        this.warning = warning;
    }

    /**
     * Whether the message has content to show beside its warning.
     */
    public boolean isTable() {
        // True when a title or free text exists, whatever the type or rows, so a template with
        // only rows and no title gives false.
        return title != null || freeText != null;
    }

    public int getType() {
        return type;
    }

    public DisplayText getTitle() {
        return title;
    }

    public DisplayText getFreeText() {
        return freeText;
    }

    public DisplayRow[] getRows() {
        return rows;
    }

    public DisplayText getFooter() {
        return footer;
    }

    public boolean hasWarning() {
        return warning;
    }
}
