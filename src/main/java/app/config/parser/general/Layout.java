/*
 * Holds the look of the app as one mutable object. The colour parts are made with the instance and
 * the getters return the same objects, so they are filled in place and are never null. A new Color
 * reads as black and a new ColorWithAlpha as opaque black. The four text layouts and the strings
 * start null and are replaced whole through their setters.
 */
package app.config.parser.general;

import app.config.parser.view.Color;
import app.config.parser.view.ColorWithAlpha;
import app.config.parser.view.TextLayout;

/**
 * Look of the app: text layouts, header, menu and progress colours.
 */
public class Layout {
    private String image;
    /**
     * Null until set, unlike the colours, so readers must allow for a missing layout.
     */
    private TextLayout titleLayout;
    private TextLayout editTextLayout;
    private TextLayout buttonLayout;
    private TextLayout navigationLayout;
    private final Color titleColor = new Color();
    /**
     * Alpha starts at 255 and each colour part at 0, so an unset background is opaque black.
     */
    private final ColorWithAlpha backgroundColor = new ColorWithAlpha();
    /**
     * Kept as the raw string given; this class does not check it.
     */
    private String backgroundResizeMode;
    private final Color logoBackgroundColor = new Color();
    private final ColorWithAlpha selectedMenuItemBackgroundColor = new ColorWithAlpha();
    private final Color menuItemBorderColor = new Color();
    private final Color progressBarColor = new Color();

    public void setImage(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }

    public void setTitleLayout(TextLayout titleLayout) {
        this.titleLayout = titleLayout;
    }

    public TextLayout getTitleLayout() {
        return titleLayout;
    }

    public void setEditTextLayout(TextLayout editTextLayout) {
        this.editTextLayout = editTextLayout;
    }

    public void setButtonLayout(TextLayout buttonLayout) {
        this.buttonLayout = buttonLayout;
    }

    public void setNavigationLayout(TextLayout navigationLayout) {
        this.navigationLayout = navigationLayout;
    }

    public Color getTitleColor() {
        return titleColor;
    }

    public ColorWithAlpha getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundResizeMode(String backgroundResizeMode) {
        this.backgroundResizeMode = backgroundResizeMode;
    }

    public String getBackgroundResizeMode() {
        return backgroundResizeMode;
    }

    public Color getLogoBackgroundColor() {
        return logoBackgroundColor;
    }

    public ColorWithAlpha getSelectedMenuItemBackgroundColor() {
        return selectedMenuItemBackgroundColor;
    }

    public Color getMenuItemBorderColor() {
        return menuItemBorderColor;
    }

    public Color getProgressBarColor() {
        return progressBarColor;
    }
}
