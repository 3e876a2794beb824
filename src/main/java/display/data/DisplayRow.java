/*
 * Pairs two display texts as one table row.
 */
package display.data;

/**
 * A key and its value in a secure channel message table.
 */
public class DisplayRow {
    private final DisplayText key;
    private final DisplayText value;

    public DisplayRow(DisplayText key, DisplayText value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Both getters return Object although the fields are DisplayText, so callers must cast to use
     * the text.
     */
    public Object getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
