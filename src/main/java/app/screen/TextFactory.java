/*
 * Copies a message text's value into a new screen text and applies the given style to it.
 */
package app.screen;

import app.config.parser.text.TextContent;
import app.config.parser.view.TextLayout;
import display.data.DisplayText;

/**
 * Makes screen texts from message texts.
 */
public final class TextFactory {
    private TextFactory() {
    }

    public static TextContent createContent(DisplayText text, TextLayout style) {
        TextContent content = new TextContent(text.getValue());
        content.setStyle(style);
        return content;
    }
}
