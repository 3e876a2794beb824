/*
 * Holds one colour, made with the object and opaque black until set.
 */
package app.config.parser.common;

import app.config.parser.view.ColorWithAlpha;

/**
 * A coloured line between list entries.
 */
public class Separator {
    private final ColorWithAlpha color = new ColorWithAlpha();

    public ColorWithAlpha getColor() {
        return color;
    }
}
