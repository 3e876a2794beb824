/*
 * Adds an alpha that starts at 255, so a new instance is opaque black.
 */
package app.config.parser.view;

/**
 * An RGB colour with its alpha, 0-255; opaque until set.
 */
public class ColorWithAlpha extends Color {
    private int alpha = 255;

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }
}
