/*
 * Holds a menu item's text, icon and subtitle, each null unless given, with a layout made once.
 * setStyle copies a style into that layout rather than replacing it, so a reference taken from
 * getLayout stays current.
 */
package app.config.parser.view;

/**
 * A menu item: its text, icon and layout.
 */
public class TextValue {
    private String value;
    private String icon;
    private String subtitle;
    private final TextLayout layout = new TextLayout();

    public TextValue() {
    }

    public TextValue(String value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public TextLayout getLayout() {
        return layout;
    }

    public void setStyle(TextLayout style) {
        layout.applyLayout(style);
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
