/*
 * Holds a button's label, its action id and whether it is drawn as secondary.
 */
package app.screen.items;

/**
 * A button that runs its action id.
 */
public class ButtonItem {
    public final String text;
    public final int action;
    public final boolean secondary;

    public ButtonItem(String text, int action) {
        // The two-argument form makes a primary button (secondary false).
        this(text, action, false);
    }

    public ButtonItem(String text, int action, boolean secondary) {
        this.text = text;
        this.action = action;
        this.secondary = secondary;
    }
}
