/*
 * Adds a switch and a list name to a bundle. The switch comes only from the constructor or
 * setEnabled, and the list name is null until set. The one-argument constructor leaves the title
 * and the menu text null.
 */
package app.config.parser.model;

/**
 * A bundle that can be switched on, with the name of the list it shows.
 */
public class Screen extends MessageBundle {
    private boolean enabled;
    private String listName;

    public Screen(boolean enabled) {
        this.enabled = enabled;
    }

    public Screen(boolean enabled, String title, String menuItemText) {
        super(title, menuItemText);
        this.enabled = enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public String getListName() {
        return listName;
    }
}
