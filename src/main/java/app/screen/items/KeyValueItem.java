/*
 * Holds a title and its text as two plain strings.
 */
package app.screen.items;

/**
 * A titled text, such as the licence agreement.
 */
public class KeyValueItem {
    public final String key;
    public final String value;

    public KeyValueItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
