/*
 * Holds one TextValue, made empty with the object and filled through getText.
 */
package app.config.parser.common;

import app.config.parser.view.TextValue;

/**
 * A text between list entries.
 */
public class TextSeparator {
    private final TextValue text = new TextValue();

    public TextValue getText() {
        return text;
    }
}
