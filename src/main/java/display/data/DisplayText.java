/*
 * Wraps one string of a displayed message; the value never changes after construction.
 */
package display.data;

/**
 * A text of a secure channel message.
 */
public class DisplayText {
    private final String value;

    public DisplayText(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
