/*
 * Describes one input field as immutable public fields, filled in by three constructors that pass
 * on to the longest one.
 */
package app.screen.items;

import app.config.parser.text.TextContent;

/**
 * An input field keyed by its id: its label and hint, maximum length, whether what is typed is
 * hidden, whether it takes a password, whether it is the last field of its group, and its
 * starting value.
 */
public class InputFieldItem {
    public final int id;
    public final TextContent label;
    public final int maxLength;
    public final boolean masked;
    public final boolean password;
    public final boolean last;
    public final String value;

    public InputFieldItem(int id, TextContent label, int maxLength, boolean masked, boolean password) {
        // Defaults: not the last field of its group, and no starting value (null).
        this(id, label, maxLength, masked, password, false, null);
    }

    public InputFieldItem(int id, TextContent label, int maxLength, boolean masked, boolean password, boolean last) {
        // Same as the five-argument form but sets whether the field is the last of its group; the
        // starting value stays null.
        this(id, label, maxLength, masked, password, last, null);
    }

    public InputFieldItem(int id, TextContent label, int maxLength, boolean masked, boolean password, boolean last,
            String value) {
        this.id = id;
        this.label = label;
        this.maxLength = maxLength;
        this.masked = masked;
        this.password = password;
        this.last = last;
        this.value = value;
    }
}
