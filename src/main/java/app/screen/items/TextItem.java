package app.screen.items;

import app.config.parser.text.TextContent;

/**
 * A text on a screen, with the text to copy when it can be copied.
 */
public class TextItem {
    public final String id;
    public final TextContent text;
    public final String clipboardText;

    public TextItem(String id, TextContent text) {
        this(id, text, null);
    }

    public TextItem(String id, TextContent text, String clipboardText) {
        this.id = id;
        this.text = text;
        this.clipboardText = clipboardText;
    }
}
