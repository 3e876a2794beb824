/*
 * Holds an on-screen text with an optional copy text, and builds a styled text from a profile
 * value when it is given one.
 */
package app.screen.items;

import app.config.parser.text.TextContent;
import app.config.parser.view.TextValue;

/**
 * A text on a screen, with the text to copy when it can be copied.
 */
public class TextItem {
    public final String id;
    public final TextContent text;
    /**
     * Null unless the three-argument constructor sets it; null means the text offers nothing to
     * copy.
     */
    public final String clipboardText;

    public TextItem(String id, TextContent text) {
        this(id, text, null);
    }

    /**
     * A text of the profile with its style.
     */
    public TextItem(String id, TextValue text) {
        this(id, styled(text));
    }

    private static TextContent styled(TextValue text) {
        // Copies the value and takes its layout as the style, so the entry looks as the profile
        // describes it.
        TextContent content = new TextContent(text.getValue());
        content.setStyle(text.getLayout());
        return content;
    }

    public TextItem(String id, TextContent text, String clipboardText) {
        this.id = id;
        this.text = text;
        this.clipboardText = clipboardText;
    }
}
